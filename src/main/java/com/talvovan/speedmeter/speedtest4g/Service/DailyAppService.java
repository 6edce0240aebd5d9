/*
 * An IntentService that handles each intent on its worker thread. It reads installed applications
 * with metadata and builds an AppUsageModel with uid, label and package name for each non-system
 * or updated system app. It also fetches NetworkStatsManager on each intent. Any exception in the
 * scan is caught and ignored, which ends that pass.
 */
package com.talvovan.speedmeter.speedtest4g.Service;

import android.app.IntentService;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talvovan.speedmeter.speedtest4g.model.usage.AppUsageModel;

import java.util.ArrayList;
import java.util.List;

public class DailyAppService extends IntentService {

    NetworkStatsManager networkStatsManager;
    List<ApplicationInfo> appList;
    private PackageManager packageManager;

    public DailyAppService() {
        // IntentService uses this name for its worker thread.
        super("DailyAppService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        packageManager = this.getPackageManager();
        networkStatsManager = (NetworkStatsManager) getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);


        try {
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            // appList is rebuilt empty on every intent.
            appList = new ArrayList<>();
            for (ApplicationInfo packageInfo : packages) {

                // Skips system apps unless they have been updated. For example, a preinstalled app
                // that has received an update has FLAG_UPDATED_SYSTEM_APP set and is kept.
                if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                    continue;
                }

                if (packageInfo == null) {
                    continue;
                }

                AppUsageModel appUsageModel = new AppUsageModel();
                appUsageModel.setUid(packageInfo.uid);
                appUsageModel.setLabel(packageInfo.loadLabel(packageManager).toString());
                appUsageModel.setPackageName(packageInfo.packageName);
                // NetworkStatsManager exists only from API 23 (M) on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                }
            }


        } catch (Exception e) {
        }
    }
}
