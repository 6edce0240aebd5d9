/*
 * Shared static history of download and upload samples, kept as two parallel lists that start with
 * 300 zero entries, and the latest second's download and upload speed in bytes per second, which
 * DataService writes.
 */
package com.talvovan.speedmeter.speedtest4g.Utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SpeedDataStore {
    public static List<Long> downloadSpeeds = new ArrayList<>();
    public static List<Long> uploadSpeeds = new ArrayList<>();
    public static long storedCounterC = 0;
    public static long storedCounterD = 0;
    public static boolean initialized = false;
    public static Long downloadSpeed = 0L;
    public static Long uploadSpeed = 0L;

    // fills both speed lists with 300 zero samples
    public static void initStoredData() {
        Log.e("storeddata", "hello");
        initialized = true;
        for (int i = 0; i < 300; i++) {
            downloadSpeeds.add(0L);
            uploadSpeeds.add(0L);
        }
    }

}
