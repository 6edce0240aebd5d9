/*
 * Builds the list of installed non-system apps that request INTERNET, each marked with whether it
 * is kept off the kill list. It walks every installed package with its requested permissions and
 * stops scanning a package's permissions at the first INTERNET entry. System apps and this app are
 * skipped. For the rest it asks KillAppDbHelper whether the package is killed: killed packages get
 * granted false and the others get true.
 */
package com.talvovan.speedmeter.speedtest4g.InternetController.data;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AppScanner {

    KillAppDbHelper db;
    Context context;

    public AppScanner(Context context) {
        this.context = context;
        this.db = new KillAppDbHelper(this.context);
    }

    public List<AppInfo> loadInternetApps() {

        List<AppInfo> internetApps = new ArrayList<AppInfo>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = context.getPackageManager();
        // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
        for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            // requestedPermissions is null for a package that requests no permissions, so such
            // packages are skipped.
            if (p.requestedPermissions != null) {
                for (String permInfo : p.requestedPermissions) {
                    if (TextUtils.equals(permInfo, Manifest.permission.INTERNET)) {
                        try {
                            ApplicationInfo ai = pm.getApplicationInfo(p.packageName, 0);
                            String myPackage = this.context.getPackageName();
                            // System apps and this app itself are not listed
                            if (((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || (p.packageName.equals(myPackage))) {
                                // break leaves the permission loop, so the package is dropped
                                // without being added.
                                break;
                            } else if (this.db.isKilled(p.packageName)) {
                                Drawable icon = null;
                                try {
                                    icon = p.applicationInfo.loadIcon(context.getPackageManager());
                                } catch (Exception e) {
                                }
                                internetApps.add(new AppInfo(pm.getApplicationLabel(ai).toString(), p.packageName, false, icon));
                                // Each add is followed by a break, so a package that lists
                                // INTERNET more than once is still added only once.
                                break;

                            }

                            // Reached only for packages that are not killed. If loading fails, the
                            // icon stays null.
                            Drawable icon = null;
                            try {
                                icon = p.applicationInfo.loadIcon(context.getPackageManager());
                            } catch (Exception e) {
                            }

                            // If getApplicationLabel throws, the label stays empty and the app is
                            // still listed.
                            String application_label = "";
                            try {
                                application_label = pm.getApplicationLabel(ai).toString();
                            } catch (Exception e) {

                            }

                            internetApps.add(new AppInfo(application_label, p.packageName, true, icon));
                            break;

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }
        }

        return internetApps;
    }
}
