/*
 * Holds one app's identity and its data counters for today. It updates those counters either from
 * NetworkStatsManager queries over local midnight to now, or through TrafficStats by adding the
 * bytes seen since the previous call. Each update method takes a type string: "FirstTime" starts a
 * fresh list and appends, while any other value overwrites or accumulates into the existing
 * entries. AppUsageTracker creates, updates and stores these models, and equals matches them by
 * package name so saved models can be found again.
 */
package com.talvovan.speedmeter.speedtest4g.model.usage;

import android.app.usage.NetworkStatsManager;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppUsageModel implements Serializable {

    int uid;
    String packageName;
    String label;
    /**
     * Transient, so Java serialization and Gson's default settings leave the icon out; a model
     * read back from storage has a null icon until setIcon is called.
     */
    transient Drawable icon;
    String wifiText;
    String mobileText;
    /**
     * Baseline cumulative byte counts for the uid, shared by updateWifiTraffic and
     * updateMobileTraffic; 0 means not yet read.
     */
    public long lastTxBytes = 0;
    public long lastRxBytes = 0;
    /**
     * From updateWifiUsage the entries are [received plus sent, sent] bytes for today, as
     * NetworkStatsHelper returns them. From updateWifiTraffic they are [received, sent] bytes
     * added up over calls.
     */
    List<Long> wifiUsage;
    /**
     * Same layout as wifiUsage, except that a dual-SIM query appends the second SIM's pair at
     * indices 2 and 3.
     */
    List<Long> mobileUsage;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getWifiText() {
        return wifiText;
    }

    public void setWifiText(String wifiText) {
        this.wifiText = wifiText;
    }

    public String getMobileText() {
        return mobileText;
    }

    public void setMobileText(String mobileText) {
        this.mobileText = mobileText;
    }

    public void updateWifiUsage(String type, int uid, NetworkStatsManager networkStatsManager) {
        if (type.equalsIgnoreCase("FirstTime")) {
            wifiUsage = new ArrayList<>();
        }
        // Start of today in local time; with the query running from startOfDay to now it covers today
        // only, so each call yields today's running total rather than a delta.
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        List<Long> newWifiData = NetworkStatsHelper.queryWifiUsage(startOfDay, now, uid, networkStatsManager);
        try {
            Log.d("AppUsageModel", "newWifiData: " + newWifiData.get(0));
        } catch (Exception e) {

        }
        if (type.equalsIgnoreCase("FirstTime")) {
            if (newWifiData != null && newWifiData.size() > 1) {
                wifiUsage.add(newWifiData.get(0));
                wifiUsage.add(newWifiData.get(1));
            }
        } else {
            if (wifiUsage == null) {
                wifiUsage = new ArrayList<>();
            }
            if (newWifiData != null && newWifiData.size() > 1) {
                // set throws IndexOutOfBoundsException when the list has fewer than two entries,
                // for example a model saved without wifi data, and the catch then inserts the pair
                // instead.
                try {
                    wifiUsage.set(0, newWifiData.get(0));
                    wifiUsage.set(1, newWifiData.get(1));
                } catch (Exception e) {
                    wifiUsage.add(0, newWifiData.get(0));
                    wifiUsage.add(1, newWifiData.get(1));
                }
            }
        }
    }

    public void updateMobileUsage(String type, Boolean isDualSim, String imsiSimOne, String imsiSimTwo, int uid, NetworkStatsManager networkStatsManager) {
        if (type.equalsIgnoreCase("FirstTime")) {
            mobileUsage = new ArrayList<>();
        }
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Dual-SIM queries each subscriber id separately; FirstTime appends SIM one's pair and
        // then SIM two's, so a missing SIM one result shifts SIM two's pair to indices 0 and 1.
        if (isDualSim) {

            List<Long> mobileSim1 = NetworkStatsHelper.queryMobileUsage(startOfDay, now, uid, imsiSimOne, networkStatsManager);
            List<Long> mobileSim2 = NetworkStatsHelper.queryMobileUsage(startOfDay, now, uid, imsiSimTwo, networkStatsManager);
            if (type.equalsIgnoreCase("FirstTime")) {
                if (mobileSim1 != null && mobileSim1.size() > 1) {
                    mobileUsage.add(mobileSim1.get(0));
                    mobileUsage.add(mobileSim1.get(1));
                }
                if (mobileSim2 != null && mobileSim2.size() > 1) {
                    mobileUsage.add(mobileSim2.get(0));
                    mobileUsage.add(mobileSim2.get(1));
                }
            } else {
                if (mobileUsage == null) {
                    mobileUsage = new ArrayList<>();
                }
                if (mobileSim1 != null && mobileSim1.size() > 1) {
                    try {
                        mobileUsage.set(0, mobileSim1.get(0));
                        mobileUsage.set(1, mobileSim1.get(1));
                    } catch (Exception e) {
                        mobileUsage.add(0, mobileSim1.get(0));
                        mobileUsage.add(1, mobileSim1.get(1));
                    }
                }
                try {
                    if (mobileSim2 != null && mobileSim2.size() > 1) {
                        // Replaces SIM two's pair, or appends it at 2 and 3 when the list has
                        // none yet; with fewer than two entries the index is out of range and the
                        // catch drops SIM two's result.
                        try {
                            mobileUsage.set(2, mobileSim2.get(0));
                            mobileUsage.set(3, mobileSim2.get(1));
                        } catch (Exception e) {
                            mobileUsage.add(2, mobileSim2.get(0));
                            mobileUsage.add(3, mobileSim2.get(1));
                        }
                    }
                } catch (Exception e) {

                }
            }
        } else {

            List<Long> mobileUsageOnly = NetworkStatsHelper.queryMobileUsage(startOfDay, now, uid, imsiSimOne, networkStatsManager);
            if (type.equalsIgnoreCase("FirstTime")) {
                if (mobileUsageOnly != null && mobileUsageOnly.size() > 1) {
                    mobileUsage.add(mobileUsageOnly.get(0));
                    mobileUsage.add(mobileUsageOnly.get(1));
                }
            } else {
                if (mobileUsage == null) {
                    mobileUsage = new ArrayList<>();
                }
                if (mobileUsageOnly != null && mobileUsageOnly.size() > 1) {

                    try {
                        mobileUsage.set(0, mobileUsageOnly.get(0));
                        mobileUsage.set(1, mobileUsageOnly.get(1));
                    } catch (Exception e) {
                        mobileUsage.add(0, mobileUsageOnly.get(0));
                        mobileUsage.add(1, mobileUsageOnly.get(1));
                    }
                }
            }
        }
    }


    public void updateWifiTraffic(String type) {
        if (type.equalsIgnoreCase("FirstTime")) {
            wifiUsage = new ArrayList<>();
        }
        // The first call seeds the baseline, so its delta is 0: baseline 0 becomes 1000, a new
        // reading of 1000 gives 0, and a later reading of 1500 gives 500.
        if (lastRxBytes == 0) {
            lastRxBytes = TrafficStats.getUidRxBytes(uid);
        }
        if (lastTxBytes == 0) {
            lastTxBytes = TrafficStats.getUidTxBytes(uid);
        }

        // Counters below the baseline were reset by a reboot, so all of them are new bytes.
        long newRxBytes = TrafficStats.getUidRxBytes(uid);
        long receivedBytes = newRxBytes < lastRxBytes ? newRxBytes : newRxBytes - lastRxBytes;

        long newTxBytes = TrafficStats.getUidTxBytes(uid);
        long txBytes = newTxBytes < lastTxBytes ? newTxBytes : newTxBytes - lastTxBytes;

        lastRxBytes = newRxBytes;
        lastTxBytes = newTxBytes;

        if (type.equalsIgnoreCase("FirstTime")) {
            wifiUsage.add(receivedBytes);
            wifiUsage.add(txBytes);
        } else {
            // Adds the delta to the running totals, or starts them when the app was first
            // recorded on the other connection.
            if (wifiUsage == null) {
                wifiUsage = new ArrayList<>();
            }
            try {
                wifiUsage.set(0, receivedBytes + wifiUsage.get(0));
                wifiUsage.set(1, wifiUsage.get(1) + txBytes);
            } catch (Exception e) {
                wifiUsage.add(0, receivedBytes);
                wifiUsage.add(1, txBytes);
            }
        }
    }

    public void updateMobileTraffic(String type) {
        if (type.equalsIgnoreCase("FirstTime")) {
            mobileUsage = new ArrayList<>();
        }
        // Uses the same baseline fields as updateWifiTraffic, so bytes counted by either method
        // are not counted again by the other.
        if (lastRxBytes == 0) {
            lastRxBytes = TrafficStats.getUidRxBytes(uid);
        }
        if (lastTxBytes == 0) {
            lastTxBytes = TrafficStats.getUidTxBytes(uid);
        }

        // Counters below the baseline were reset by a reboot, so all of them are new bytes.
        long newRxBytes = TrafficStats.getUidRxBytes(uid);
        long receivedBytes = newRxBytes < lastRxBytes ? newRxBytes : newRxBytes - lastRxBytes;

        long newTxBytes = TrafficStats.getUidTxBytes(uid);
        long txBytes = newTxBytes < lastTxBytes ? newTxBytes : newTxBytes - lastTxBytes;

        lastRxBytes = newRxBytes;
        lastTxBytes = newTxBytes;

        if (type.equalsIgnoreCase("FirstTime")) {
            mobileUsage.add(receivedBytes);
            mobileUsage.add(txBytes);
        } else {
            if (mobileUsage == null) {
                mobileUsage = new ArrayList<>();
            }
            try {
                mobileUsage.set(0, receivedBytes + mobileUsage.get(0));
                mobileUsage.set(1, mobileUsage.get(1) + txBytes);
            } catch (Exception e) {
                mobileUsage.add(0, receivedBytes);
                mobileUsage.add(1, txBytes);
            }
        }
    }


    public List<Long> getWifiUsage() {
        return wifiUsage;
    }

    public List<Long> getMobileUsage() {
        return mobileUsage;
    }

    @Override
    public boolean equals(Object obj) {
        // True only when this model has a non-empty package name equal to the other's; labels, uid
        // and counters are ignored, and two models with null package names are not equal.
        return obj != null && obj instanceof AppUsageModel && getPackageName() != null && !getPackageName().equals("") ? getPackageName().equals(((AppUsageModel) obj).getPackageName()) : false;
    }
}
