/*
 * Sums a uid's received and sent bytes over a time span using NetworkStatsManager: wifi in
 * queryWifiUsage, one mobile subscriber id in queryMobileUsage. Both methods share the static
 * working fields and reset them at the start of each call. Each returns a new list, so earlier
 * results stay as they were. Callers must be on Android M or later.
 */
package com.talvovan.speedmeter.speedtest4g.model.usage;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.net.ConnectivityManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class NetworkStatsHelper {

    private static NetworkStats.Bucket bucket;
    private static long totalRxBytes = 0;
    private static NetworkStats networkStats = null;
    private static long totalTxBytes = 0;
    private static List<Long> result;

    // Result holds [received + transmitted bytes, transmitted bytes], or is empty on failure
    public static List<Long> queryWifiUsage(Calendar start, Calendar end, int uid, NetworkStatsManager networkStatsManager) {
        result = new ArrayList<>();
        try {
            try {
                bucket = null;
                networkStats = null;
                totalRxBytes = 0;
                totalTxBytes = 0;

                // Wifi stats take no subscriber id, so null is passed; query exceptions are
                // swallowed here.
                networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, null, start.getTimeInMillis(), end.getTimeInMillis(), uid);
            } catch (SecurityException e) {
            }

            if (networkStats != null) {
                // The do-while reads a bucket before asking hasNextBucket, and each bucket's bytes
                // add to the totals. Buckets of 100 in/40 out and 50 in/10 out give totals 150 and
                // 50, so the result is [200, 50].
                do {
                    bucket = new NetworkStats.Bucket();
                    networkStats.getNextBucket(bucket);
                    totalRxBytes += bucket.getRxBytes();
                    totalTxBytes += bucket.getTxBytes();
                } while (networkStats.hasNextBucket());
                // Closed and nulled straight away so the finally block does not close it twice.
                networkStats.close();
                networkStats = null;
                result.add(totalRxBytes + totalTxBytes);
                result.add(totalTxBytes);
            }
        } catch (Exception e) {

        } finally {
            try {
                if (networkStats != null) {
                    networkStats.close();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    public static List<Long> queryMobileUsage(Calendar start, Calendar end, int uid, String subscriberId, NetworkStatsManager networkStatsManager) {
        result = new ArrayList<>();
        try {
            try {
                bucket = null;
                networkStats = null;
                totalRxBytes = 0;
                totalTxBytes = 0;
                // Same as queryWifiUsage but for mobile traffic of the given subscriber id; the
                // result has the same [total, sent] layout.
                networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId, start.getTimeInMillis(), end.getTimeInMillis(), uid);
            } catch (SecurityException e) {

            }

            if (networkStats != null) {
                do {
                    bucket = new NetworkStats.Bucket();
                    networkStats.getNextBucket(bucket);
                    totalRxBytes += bucket.getRxBytes();
                    totalTxBytes += bucket.getTxBytes();
                } while (networkStats.hasNextBucket());
                networkStats.close();
                networkStats = null;
                result.add(totalRxBytes + totalTxBytes);
                result.add(totalTxBytes);
            }
        } catch (Exception e) {

        } finally {
            try {
                if (networkStats != null) {
                    networkStats.close();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }


}
