/*
 * Checks and requests the phone-state and usage-stats permissions for one Context. Both checks
 * return true right away below API 23. requestUsageStatsPermission either reports an existing
 * grant or starts an asynchronous flow and returns false. That flow registers an app-ops watcher,
 * then shows a dialog that sends the user to system settings. When the grant arrives, the watcher
 * saves SIM info if phone-state access is also held and relaunches MainActivity. Grants are
 * recorded through AppController.
 */
package com.talvovan.speedmeter.speedtest4g.Utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.utils.sim.SimInfoSaver;

public class PermissionHelper {

    /**
     * Used for system services, resources, dialogs and starting activities.
     * checkPhoneStatePermission also casts it to AppCompatActivity.
     */
    public final Context context;

    // create a new PermissionHelper
    // context should be this if in an Activity
    public PermissionHelper(Context context) {
        this.context = context;
    }

    // true while the phone-state permission or usage access is missing
    public boolean shouldCheckPermission() {
        boolean phoneStateMissing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
        return phoneStateMissing || !hasUsageStatsPermission();
    }

    /**
     * Asks for phone-state first; its answer comes back to MainActivity, which calls this again.
     * Once phone-state is held, asks for usage access.
     */
    public void checkPermission() {
        if (checkPhoneStatePermission()) {
            requestUsageStatsPermission();
        }
    }


    /**
     * Returns false whenever the permission is not yet held, even though a request is then
     * started. The user's answer arrives later through the activity's permission callback with
     * request code 101.
     */
    public boolean checkPhoneStatePermission() {
        boolean permission = false;
        // permissions only handled 6.0 upwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("READ_PHONE_STATE", "Permission is granted");
                permission = true;
            } else {
                Log.v("READ_PHONE_STATE", "Permission is revoked");
                ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
            }
        }
        // permission is automatically granted on sdk<23 upon installation
        else {
            permission = true;
        }

        return permission;
    }

    // check if permission for usage stats has been granted
    public boolean hasUsageStatsPermission() {
        boolean hasPermission = false;
        // permissions only handled 6.0 upwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            assert appOps != null;
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
            if (mode == AppOpsManager.MODE_ALLOWED) {
                AppController.setUsagePermission(true);
                hasPermission = true;
            }
        }
        // permission is automatically granted on sdk<23 upon installation
        else {
            hasPermission = true;
        }

        return hasPermission;
    }


    /**
     * This method will request the  permission if the Android Version >= 6.0.
     *
     * @return true if granted, false otherwise.
     */
    public boolean requestUsageStatsPermission() {
        boolean permissionRes = false;
        // permissions only handled 6.0 upwards
        // permission is automatically granted on sdk<23 upon installation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            assert appOpsManager != null;
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
            // permission is already granted
            if (mode == AppOpsManager.MODE_ALLOWED) {
                AppController.setUsagePermission(true);
                permissionRes = true;
            } else {
                // once the user grants access in settings, restart MainActivity
                appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context.getPackageName(), new AppOpsManager.OnOpChangedListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onOpChanged(String op, String packageName) {
                        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
                        if (mode == AppOpsManager.MODE_ALLOWED) {
                            if (checkPhoneStatePermission()) {
                                SimInfoSaver.saveSimInfo(context);
                            }
                            // Unregistering here stops a second relaunch if the mode changes
                            // again.
                            appOpsManager.stopWatchingMode(this);
                            AppController.setUsagePermission(true);
                            Log.d("Permission", "onOpChanged: True");
                            Intent relaunch = new Intent(context, MainActivity.class);
                            // Clearing the task replaces the existing screens, so MainActivity
                            // starts fresh and picks up the new permission state.
                            relaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            relaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(relaunch);
                        }
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.permission_required));
                builder.setMessage(context.getResources().getString(R.string.usage_access_permission));
                builder.setPositiveButton(context.getResources().getString(R.string.grant), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = null;
                        // Inside this branch SDK_INT is already at least 23, so this check always
                        // passes and the intent is never null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        }
                        context.startActivity(intent);

                    }
                });
                builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Declining usage access still lets SIM info be saved when the phone-state
                        // permission is held.
                        if (checkPhoneStatePermission()) {
                            SimInfoSaver.saveSimInfo(context);
                        }

                    }
                });

                // If the dialog cannot be shown, the error is ignored. The method still returns
                // false and the watcher stays registered.
                try {
                    builder.show();
                } catch (Exception e) {

                }

            }

        }
        // permission is automatically granted on sdk<23 upon installation
        else {
            permissionRes = true;
        }

        return permissionRes;
    }

}
