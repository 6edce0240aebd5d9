/*
 * Builds and stores per-app data usage for the current day. collectAppUsage compares today's date
 * with the one kept in the "todaydata" preferences. If they match, it refreshes the saved list
 * through updateUsage; on a new day it moves the old list into "monthdata" and resets today's
 * preferences. updateUsage walks the installed apps, updates each matching saved AppUsageModel or
 * creates a new one, and writes the rebuilt list back. SIM settings come from the "MultipleSim"
 * preferences, and NetworkStatsManager is only obtained on Android M and later, with TrafficStats
 * used below that.
 */
package com.talvovan.speedmeter.speedtest4g.model.usage;

import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvovan.speedmeter.speedtest4g.Utils.NetworkUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppUsageTracker {
    private final Context context;
    private final SharedPreferences prefs;
    private final PackageManager packageManager;
    Gson gson = new Gson();
    /**
     * Element type handed to fromJson so the stored text is rebuilt as a list of AppUsageModel.
     */
    Type usageListType = new TypeToken<List<AppUsageModel>>() {
    }.getType();

    public NetworkStatsManager networkStatsManager = null;
    private Boolean dualSim;
    private Boolean simOneReady;
    private Boolean simTwoReady;
    public String imsiSimOne;
    private String imsiSimTwo;

    public AppUsageTracker(Context context) {
        this.context = context;
        packageManager = this.context.getPackageManager();

        // Left null below Android M, where updateUsage uses the TrafficStats methods instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkStatsManager = (NetworkStatsManager) this.context.getSystemService(Context.NETWORK_STATS_SERVICE);
        }
        prefs = this.context.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
        dualSim = prefs.getBoolean("IsDualSim", false);
        simOneReady = prefs.getBoolean("IsSimOneReady", false);
        simTwoReady = prefs.getBoolean("IsSimTwoReady", false);
        imsiSimOne = prefs.getString("ImsiSimOne", null);
        imsiSimTwo = prefs.getString("ImsiSimTwo", null);
    }


    public void collectAppUsage() {
        try {
            Log.d("AppDataUsage", "appWiseDataUsage: ");
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            Calendar now = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String today = dateFormat.format(now.getTime());

            final SharedPreferences todayPrefs = context.getSharedPreferences("todaydata", Context.MODE_PRIVATE);
            String savedDate = todayPrefs.getString("today_date", "empty");
            // Only an unchanged date refreshes usage; the call that detects a new day archives and
            // resets but does not collect, so the next call starts the new day's list.
            if (savedDate.equals(today)) {
                updateUsage(packages, loadSavedUsage(todayPrefs), todayPrefs);
            } else {
                // A new day started: archive the previous day's usage and reset today's data
                try {
                    ArrayList<AppUsageModel> appData = loadSavedUsage(todayPrefs);

                    SharedPreferences.Editor editor = context.getSharedPreferences("monthdata", Context.MODE_PRIVATE).edit();
                    // Archived under the old date plus ".appusage"; on the very first run the
                    // stored date is the default "empty", so that key is used.
                    editor.putString(savedDate + ".appusage", gson.toJson(appData));
                    editor.apply();

                    SharedPreferences.Editor todayEditor = todayPrefs.edit();
                    // Clearing before writing the new date removes the old "appusage" list, so
                    // loadSavedUsage returns an empty list for the new day.
                    todayEditor.clear();
                    todayEditor.putString("today_date", today);
                    todayEditor.apply();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        } catch (Exception e) {

        }
    }

    public ArrayList<AppUsageModel> loadSavedUsage(SharedPreferences prefs) {
        ArrayList<AppUsageModel> savedData;
        try {
            // A missing or empty value, or any parse failure, gives an empty list.
            if (!prefs.getString("appusage", "").equals("")) {
                savedData = gson.fromJson(prefs.getString("appusage", ""), usageListType);
            } else {
                savedData = new ArrayList<>();
            }
        } catch (Exception e) {
            savedData = new ArrayList<>();
        }
        return savedData;
    }

    /**
     * The prefs parameter is the "todaydata" store written at the end, while this.prefs is the
     * "MultipleSim" store read at the start. The SIM values are reread on each call so changes
     * made after construction are used.
     */
    public void updateUsage(List<ApplicationInfo> packages, ArrayList<AppUsageModel> savedData, SharedPreferences prefs) {
        String connection = NetworkUtils.getConnectionType(context);
        ArrayList<AppUsageModel> data = new ArrayList<>();
        dualSim = this.prefs.getBoolean("IsDualSim", false);
        simOneReady = this.prefs.getBoolean("IsSimOneReady", false);
        simTwoReady = this.prefs.getBoolean("IsSimTwoReady", false);
        imsiSimOne = this.prefs.getString("ImsiSimOne", null);
        imsiSimTwo = this.prefs.getString("ImsiSimTwo", null);


        for (ApplicationInfo packageInfo : packages) {
            // Skips preinstalled system apps unless they have been updated; the check below also
            // skips this app itself.
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (!((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))) {
                continue;
            }

            if (packageInfo == null) continue;
            if (packageInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                continue;
            }

            // An exception for one app stops only that app's handling; the loop and the final write
            // continue.
            try {

                AppUsageModel usageModel = new AppUsageModel();
                usageModel.setUid(packageInfo.uid);

                usageModel.setLabel(packageInfo.loadLabel(packageManager).toString());
                usageModel.setPackageName(packageInfo.packageName);

                AppUsageModel lookup = new AppUsageModel();
                lookup.setPackageName(packageInfo.packageName);

                // Matching uses AppUsageModel.equals, so a throwaway model carrying only the
                // package name finds the saved entry.
                if (savedData.contains(lookup)) {
                    if (savedData.indexOf(lookup) != -1) {
                        int pos = savedData.indexOf(lookup);
                        // Only apps still installed are copied into data, so entries for removed
                        // apps drop out when the list is written back. The entry is kept even if
                        // refreshing its counters below fails.
                        data.add(savedData.get(pos));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            if (connection.equals("wifi_enabled")) {
                                savedData.get(pos).updateWifiUsage("NotFirstTime", packageInfo.uid, networkStatsManager);
                            } else if (connection.equals("mobile_enabled")) {
                                savedData.get(pos).updateMobileUsage("NotFirstTime", dualSim, imsiSimOne, imsiSimTwo, packageInfo.uid, networkStatsManager);
                            }
                        } else {
                            if (connection.equals("wifi_enabled")) {
                                savedData.get(pos).updateWifiTraffic("NotFirstTime");
                            } else if (connection.equals("mobile_enabled")) {
                                savedData.get(pos).updateMobileTraffic("NotFirstTime");
                            }
                        }
                    }
                } else {
                    // New apps start with "FirstTime"; on a connection other than wifi_enabled or
                    // mobile_enabled no counters are filled, but the model is still kept.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (connection.equals("wifi_enabled")) {
                            usageModel.updateWifiUsage("FirstTime", packageInfo.uid, networkStatsManager);
                        } else if (connection.equals("mobile_enabled")) {
                            usageModel.updateMobileUsage("FirstTime", dualSim, imsiSimOne, imsiSimTwo, packageInfo.uid, networkStatsManager);
                        }
                    } else {
                        if (connection.equals("wifi_enabled")) {
                            usageModel.updateWifiTraffic("FirstTime");
                        } else if (connection.equals("mobile_enabled")) {
                            usageModel.updateMobileTraffic("FirstTime");
                        }
                    }
                    data.add(usageModel);
                }
            } catch (Exception e) {

            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Replaces the whole stored list with data, under the key loadSavedUsage reads back.
        editor.putString("appusage", gson.toJson(data));
        editor.apply();
        Log.d("AppDataUsage", "appDataUpdate: Completed...");
    }

}
