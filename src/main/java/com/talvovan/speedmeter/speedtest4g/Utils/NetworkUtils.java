/*
 * Names the kind of the active network connection, in the terms AppUsageTracker and DataService
 * compare against.
 */
package com.talvovan.speedmeter.speedtest4g.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * "wifi_enabled" on Wi-Fi, "mobile_enabled" on mobile data, "no_connection" otherwise.
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi_enabled";
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile_enabled";
            }
        }
        return "no_connection";
    }
}
