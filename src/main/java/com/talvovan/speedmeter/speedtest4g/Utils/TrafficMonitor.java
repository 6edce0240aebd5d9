/*
 * Measures device-wide bytes received and sent since the previous call, using static counters as
 * the baseline. Each call returns the two deltas and moves the baseline forward, so the interval
 * between calls sets the time unit of the values.
 */
package com.talvovan.speedmeter.speedtest4g.Utils;

import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.List;

public class TrafficMonitor {
    static long lastTxBytes = 0;
    static long lastRxBytes = 0;
    static long reservedCounterC = 0;
    static long reservedCounterD = 0;


    /**
     * get download and upload speed in bytes per measurement interval (dlCounter and upCounter updates each period)
     *
     * @return - List of two long values: download speed and upload speed
     */
    public static List<Long> getTrafficDeltas() {
        List<Long> speeds = new ArrayList<>();
        try {
            // Zero marks "no baseline yet". The first call seeds the baseline from the current
            // totals, so it reports deltas near 0.
            if (lastRxBytes == 0) {
                lastRxBytes = TrafficStats.getTotalRxBytes();
            }
            if (lastTxBytes == 0) {
                lastTxBytes = TrafficStats.getTotalTxBytes();
            }

            long totalRxBytes = TrafficStats.getTotalRxBytes();
            // Example: with a baseline of 5000 and a current total of 7048, dlCounter is 2048.
            long dlCounter = totalRxBytes - lastRxBytes;

            long totalTxBytes = TrafficStats.getTotalTxBytes();
            long upCounter = totalTxBytes - lastTxBytes;

            lastRxBytes = totalRxBytes;
            lastTxBytes = totalTxBytes;

            speeds.add(dlCounter);
            speeds.add(upCounter);

        } catch (Exception e) {
        }
        // Normally holds download then upload. If an exception occurs, the list may be empty, so
        // callers should check its size.
        return speeds;
    }
}
