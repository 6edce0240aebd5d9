/*
 * Sets up app-wide services when the process starts and exposes static helpers that the rest of
 * the app calls without holding a reference. onCreate fills the static preference handles, so
 * every getter and setter here depends on it having run first. Each setter writes one boolean to
 * the "permission" preferences file and commits synchronously. scaleToScreen converts sizes from a
 * 720-pixel-wide reference layout to the real width that other code stores in screenWidth.
 */
package com.talvovan.speedmeter.speedtest4g.Utils;

import android.app.Application;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

public class AppController extends Application {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    public static int screenHeight;
    private static AppController instance;
    public static int screenWidth;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        instance = this;
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None).init();
        OneSignal.startInit(this).setNotificationOpenedHandler(new NotificationActionHandler()).init();

        // The preference handles are created once per process. Every static accessor below reuses
        // this one editor instead of calling edit() again.
        prefs = getSharedPreferences("permission", MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    // help scaling ui elements to screen
    public static int scaleToScreen(int px) {
        // Multiplying before dividing keeps integer precision. With screenWidth 1080 and px 100,
        // the result is 108000 / 720 = 150. Until screenWidth is assigned, it is 0, so every
        // result is 0.
        return (screenWidth * px) / 720;
    }

    // put usage permission status in shared prefs
    public static void setUsagePermission(Boolean permission) {
        prefsEditor.putBoolean("pref_usage_permission", permission).commit();
    }

    // put phone state permission status in shared prefs
    public static void setPhoneStatePermission(Boolean permission) {
        prefsEditor.putBoolean("pref_read_phone_state_permission", permission).commit();
    }

    // check if rate dialog has been opened
    public static boolean hasRateUsDialogBeenOpened() {
        // The key name suggests a date, but the value stored under it is a plain boolean. It
        // defaults to false when nothing has been written yet.
        return prefs.getBoolean("lastrateusdialogopendate", false);
    }

    // set rate dialog is opened
    public static void setRateUsDialogOpened(boolean opened) {
        prefsEditor.putBoolean("lastrateusdialogopendate", opened).commit();
    }

    public static boolean isGalleryClicked() {
        return prefs.getBoolean("gallery_clicked", false);
    }

    public static void setGalleryClicked(boolean opened) {
        prefsEditor.putBoolean("gallery_clicked", opened).commit();
    }
}
