/*
 * Collects SIM details and stores them in the "MultipleSim" SharedPreferences: whether the device
 * is dual SIM, each slot's ready flag, and each SIM's subscriber ID and display name. It starts
 * from the flags cached by SimStatus, then reads the active subscription list and
 * TelephonyManager. When two subscriptions are active it reaches getSubscriberId(int) by
 * reflection. The four strings live in static fields, so a branch that leaves one unassigned
 * writes the value from the previous call, or null on the first call. IsDualSim ends up true only
 * when both SIMs were ready.
 */
package com.talvovan.speedmeter.speedtest4g.utils.sim;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.talvovan.speedmeter.speedtest4g.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class SimInfoSaver {
    private static String imsiSimOne;
    private static String imsiSimTwo;

    private static String simOneName;
    private static String simTwoName;

    public SimInfoSaver() {
    }

    public static void saveSimInfo(Context context) {
        // One editor collects every put. The early apply calls inside the catch blocks commit what
        // is pending so far, and the final apply commits everything again, including later puts.
        SharedPreferences.Editor pref = context.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).edit();

        // get information from the singleton
        SimStatus mSimStatus = SimStatus.getInstance(context);

        boolean isDualSim = mSimStatus.isDualSim();
        boolean isSimOneReady = mSimStatus.isSimOneReady();
        boolean isSimTwoReady = mSimStatus.isSimTwoReady();

        // These flags are SimStatus's view; IsDualSim may be overwritten below depending on the
        // subscription list.
        pref.putBoolean("IsDualSim", isDualSim);
        pref.putBoolean("IsSimOneReady", isSimOneReady);
        pref.putBoolean("IsSimTwoReady", isSimTwoReady);

        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        List<SubscriptionInfo> subs = subscriptionManager.getActiveSubscriptionInfoList();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Single-SIM path: it uses the default subscriber ID and the first subscription's display
        // name, or the sim_1 string when no subscription is active. simTwoName is not assigned
        // here.
        if (!isDualSim) {
            try {
                imsiSimOne = telephonyManager.getSubscriberId();
                imsiSimTwo = "";
                if (subs != null && subs.size() > 0) {
                    simOneName = (String) subs.get(0).getDisplayName();
                } else {
                    simOneName = context.getResources().getString(R.string.sim_1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // This path needs two active subscriptions; otherwise the final else treats the device
            // as single SIM, even though SimStatus reported two.
            if (subs != null && subs.size() > 1) {
                Method getSubscriberId = null;
                try {
                    // Looks up getSubscriberId(int) on TelephonyManager's runtime class. When the
                    // lookup fails, the catch stores empty IDs and n_a names at once, and
                    // getSubscriberId stays null for the branches below.
                    getSubscriberId = Class.forName(telephonyManager.getClass().getName())
                            .getMethod("getSubscriberId", int.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    imsiSimOne = "";
                    imsiSimTwo = "";
                    pref.putBoolean("IsDualSim", false);
                    simOneName = context.getResources().getString(R.string.n_a);
                    simTwoName = context.getResources().getString(R.string.n_a);

                    pref.putString("ImsiSimOne", imsiSimOne);
                    pref.putString("ImsiSimTwo", imsiSimTwo);
                    pref.putString("SimOneName", simOneName);
                    pref.putString("SimTwoName", simTwoName);
                    pref.apply();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    imsiSimOne = "";
                    imsiSimTwo = "";
                    pref.putBoolean("IsDualSim", false);
                    simOneName = context.getResources().getString(R.string.n_a);
                    simTwoName = context.getResources().getString(R.string.n_a);

                    pref.putString("ImsiSimOne", imsiSimOne);
                    pref.putString("ImsiSimTwo", imsiSimTwo);
                    pref.putString("SimOneName", simOneName);
                    pref.putString("SimTwoName", simTwoName);
                    pref.apply();
                }

                // Both SIMs ready: the subscriber IDs come from subscriptions 0 and 1 by their
                // subscription IDs, and the names from their display names. Only this branch sets
                // IsDualSim back to true.
                if (isSimOneReady && isSimTwoReady) {
                    if (getSubscriberId != null) {
                        try {
                            imsiSimOne = (String) getSubscriberId.invoke(telephonyManager, subs.get(0).getSubscriptionId());
                            imsiSimTwo = (String) getSubscriberId.invoke(telephonyManager, subs.get(1).getSubscriptionId());
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                            pref.putString("ImsiSimOne", imsiSimOne);
                            pref.putString("ImsiSimTwo", imsiSimTwo);
                            pref.putString("SimOneName", simOneName);
                            pref.putString("SimTwoName", simTwoName);
                            pref.apply();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            pref.putString("ImsiSimOne", imsiSimOne);
                            pref.putString("ImsiSimTwo", imsiSimTwo);
                            pref.putString("SimOneName", simOneName);
                            pref.putString("SimTwoName", simTwoName);
                            pref.apply();
                        }
                    }

                    simOneName = (String) subs.get(0).getDisplayName();
                    simTwoName = (String) subs.get(1).getDisplayName();
                    pref.putBoolean("IsDualSim", true);
                } else if (isSimOneReady && !isSimTwoReady) {
                    try {
                        if (getSubscriberId != null) {
                            imsiSimOne = (String) getSubscriberId.invoke(telephonyManager, subs.get(0).getSubscriptionId());
                        }
                        imsiSimTwo = "";
                        simOneName = (String) subs.get(0).getDisplayName();
                        pref.putBoolean("IsDualSim", false);
                    } catch (Exception ex) {

                    }
                } else if (!isSimOneReady && isSimTwoReady) {
                    try {
                        imsiSimOne = (String) getSubscriberId.invoke(telephonyManager, subs.get(1).getSubscriptionId());
                        simOneName = (String) subs.get(1).getDisplayName();
                        pref.putBoolean("IsDualSim", false);
                    } catch (Exception ex) {

                    }
                } else {
                    // Neither SIM ready: empty IDs and n_a names.
                    imsiSimOne = "";
                    imsiSimTwo = "";
                    pref.putBoolean("IsDualSim", false);
                    simOneName = context.getResources().getString(R.string.n_a);
                    simTwoName = context.getResources().getString(R.string.n_a);
                }

            } else {
                // Same as the single-SIM path above, but it also clears IsDualSim because fewer
                // than two subscriptions are active.
                try {
                    imsiSimOne = telephonyManager.getSubscriberId();
                    imsiSimTwo = "";
                    pref.putBoolean("IsDualSim", false);
                    if (subs != null && subs.size() > 0) {
                        simOneName = (String) subs.get(0).getDisplayName();
                    } else {
                        simOneName = context.getResources().getString(R.string.sim_1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Written on every path, so these values override anything stored by the early apply
        // calls.
        pref.putString("ImsiSimOne", imsiSimOne);
        pref.putString("ImsiSimTwo", imsiSimTwo);
        pref.putString("SimOneName", simOneName);
        pref.putString("SimTwoName", simTwoName);
        pref.apply();
    }
}
