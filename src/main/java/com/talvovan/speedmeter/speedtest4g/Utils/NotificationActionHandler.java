/*
 * Callback registered in AppController.onCreate. When invoked, it reads an optional JSON payload
 * and logs any "customkey" string it finds.
 */
package com.talvovan.speedmeter.speedtest4g.Utils;

import android.util.Log;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class NotificationActionHandler implements OneSignal.NotificationOpenedHandler {

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;
        String customKey;

        if (data != null) {
            // Passing null as the fallback makes a missing key return null, so nothing is logged.
            customKey = data.optString("customkey", null);
            if (customKey != null)
                Log.i("OneSignalExample", "customkey set with value: " + customKey);
        }
    }
}
