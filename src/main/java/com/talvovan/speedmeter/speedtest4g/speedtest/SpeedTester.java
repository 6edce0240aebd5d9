/*
 * Measures upload throughput. run starts four UploadWorker tasks on a fixed pool against one URL
 * and waits for them all to finish. It then turns the shared totalKb counter and the elapsed time
 * into finalSpeed. While the test runs, other threads can poll getCurrentSpeed for a live figure
 * taken from the same counter. isFinished turns true once run ends, whether the test worked or
 * failed.
 */
package com.talvovan.speedmeter.speedtest4g.speedtest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedTester extends Thread {
    public String url = "";
    double totalElapsed = 0;
    boolean finished = false;
    /**
     * Static so that the workers can add to it, which means every SpeedTester shares it; each run
     * resets it to 0.
     */
    public static int totalKb = 0;
    long startTime;
    double currentElapsed = 0;
    double finalSpeed = 0.0;

    public SpeedTester(String url) {
        this.url = url;
    }

    /**
     * new BigDecimal throws for NaN or infinity, for example a speed divided by zero elapsed time,
     * and that case returns 0; otherwise the value is rounded HALF_UP to the given places, so
     * 3.14159 gives 3.14.
     */
    private double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        double val = 0;
        BigDecimal bd = null;
        try {
            bd = new BigDecimal(value);
        } catch (Exception ex) {
            return val;
        }
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        val = bd.doubleValue();
        return val;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public double getCurrentSpeed() {
        if (SpeedTester.totalKb >= 0) {
            currentElapsed = (System.currentTimeMillis() - startTime) / 1000.0;
            // The count is divided by 1000, multiplied by 8 and spread over the elapsed seconds:
            // 600 after 2 s gives 0.6 * 8 / 2 = 2.4.
            return round(((double)SpeedTester.totalKb / 1000 * 8) / currentElapsed, 2);
        }
        return 0;
    }

    public double getFinalSpeed() {
        return round(finalSpeed, 2);
    }

    @Override
    public void run() {
        try {
            URL urlObj = new URL(this.url);
            SpeedTester.totalKb = 0;
            startTime = System.currentTimeMillis();

            int threadCount = 4;
            ExecutorService executor = Executors.newFixedThreadPool(threadCount);

            for (int i = 0; i < threadCount; i++) {
                executor.execute(new UploadWorker(urlObj));
            }

            // shutdown refuses new tasks but lets the four already queued run to the end; the loop
            // below polls every 100 ms until they have, ignoring interrupts.
            executor.shutdown();

            while (!executor.isTerminated()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            long uploadEndTime = System.currentTimeMillis();
            totalElapsed = (uploadEndTime - startTime) / 1000.0;
            finalSpeed = ((double)totalKb / 1000 * 8) / totalElapsed;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Set after the catch, so a bad URL or any other failure still ends with finished true and
        // finalSpeed left at its previous value.
        this.finished = true;
    }
}
