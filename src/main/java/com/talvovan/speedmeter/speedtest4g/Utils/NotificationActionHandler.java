/*
 * Callback registered in AppController.onCreate. When invoked, it reads an optional JSON payload
 * and logs any "customkey" string it finds.
 */
package com.talvovan.speedmeter.speedtest4g.Utils;

import android.util.Log;

import com.onesignal.p;
import com.onesignal.y;

import org.json.JSONObject;

public class NotificationActionHandler implements y.g {

    @Override
    public void a(p result) {
        JSONObject data = result.d.d;
        String customKey;

        if (data != null) {
            // Passing null as the fallback makes a missing key return null, so nothing is logged.
            customKey = data.optString("customkey", null);
            if (customKey != null)
                Log.i("OneSignalExample", "customkey set with value: " + customKey);
        }
    }
}
