/*
 * Uploads a fixed 150 KiB block of zero bytes to one URL by repeated POST requests for about ten
 * seconds. It adds 150 to SpeedTester.totalKb after each request that gets a response. SpeedTester
 * runs four of these at once on a thread pool.
 */
package com.talvovan.speedmeter.speedtest4g.speedtest;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class UploadWorker extends Thread {

    URL url;

    public UploadWorker(URL url){
        this.url = url;
    }

    @Override
    public void run() {
        int length = 150 * 1024;
        byte[] bytes = new byte[length];

        long uploadStartTime = System.currentTimeMillis();
        // The time limit is checked only after each request, so the last upload can run past 10 s.
        while (true) {
            try {
                HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
                httpConnection.setDoOutput(true);
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Connection", "Keep-Alive");

                DataOutputStream outputStream = new DataOutputStream(httpConnection.getOutputStream());
                outputStream.write(bytes, 0, bytes.length);
                outputStream.flush();

                // Blocks until the server answers, so the count grows only once a request has
                // fully completed.
                httpConnection.getResponseCode();
                // 153600 / 1024 = 150.0, and the compound assignment narrows the sum back to int.
                SpeedTester.totalKb += ((double)bytes.length / 1024);

                outputStream.close();
                httpConnection.disconnect();

                long uploadTime = System.currentTimeMillis();
                double uploadElapsed = (uploadTime - uploadStartTime) / 1000.0;
                if (uploadElapsed >= 10) {
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // stop after the time limit even when every upload fails
                if ((System.currentTimeMillis() - uploadStartTime) / 1000.0 >= 10) {
                    break;
                }
            }
        }
    }
}
