/*
 * Runs on its own thread, fetching the sizes in turn and counting the bytes received. It stops
 * between files or in the middle of one once ten seconds have passed since run began. Other
 * threads poll getInstantDownloadRate during the run and read getFinalDownloadRate after
 * isFinished turns true; the fields they read are volatile for that reason.
 */
package com.talvovan.speedmeter.speedtest4g.speedtest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the server's test files, random350x350.jpg upward, from its folder for at most ten
 * seconds. The rates are in Mbit/s from the bytes received over the time taken; the final rate
 * stays 0.0 when a download fails.
 */
public class DownloadTester extends Thread {
    private static final int[] SIZES = {350, 500, 750, 1000, 1500, 2000, 2500, 3000, 3500, 4000};
    private static final long TIME_LIMIT_MS = 10000;

    private final String baseUrl;
    private volatile long startTime;
    private volatile long bytes = 0;
    private volatile double finalRate = 0.0;
    private volatile boolean finished = false;

    public DownloadTester(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        try {
            byte[] buffer = new byte[8192];
            for (int size : SIZES) {
                // baseUrl must end with its separator, because the file name is appended to it
                // directly.
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "random" + size + "x" + size + ".jpg").openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    int read;
                    // The time check comes after the read, so the chunk read when the limit passes
                    // is not counted.
                    while ((read = in.read(buffer)) != -1 && !timeUp()) {
                        bytes += read;
                    }
                } finally {
                    connection.disconnect();
                }
                // Also stops before the next, larger file is requested.
                if (timeUp()) {
                    break;
                }
            }
            finalRate = rate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finished = true;
    }

    private boolean timeUp() {
        return System.currentTimeMillis() - startTime >= TIME_LIMIT_MS;
    }

    private double rate() {
        // The elapsed time is at least one millisecond, so the division is never by zero. For
        // example, 12,500,000 bytes in 10 s are 100,000,000 bits, which is 100 Mbit, giving 10
        // Mbit/s.
        double seconds = Math.max(System.currentTimeMillis() - startTime, 1) / 1000.0;
        return bytes * 8 / 1000000.0 / seconds;
    }

    public double getInstantDownloadRate() {
        // startTime is 0 until run begins, so a poll made before then reads 0.0.
        return startTime == 0 ? 0.0 : rate();
    }

    public double getFinalDownloadRate() {
        return finalRate;
    }

    public boolean isFinished() {
        return finished;
    }
}
