package com.talvovan.speedmeter.speedtest4g.speedtest;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Pings a host count times with the system's ping. getInstantRtt is the latest round trip in ms
 * while it runs; getAvgRtt the average once finished, 0.0 when no reply came.
 */
public class PingTester extends Thread {
    private final String host;
    private final int count;
    private volatile double instantRtt = 0;
    private volatile double avgRtt = 0;
    private volatile boolean finished = false;

    public PingTester(String host, int count) {
        this.host = host;
        this.count = count;
    }

    @Override
    public void run() {
        double sum = 0;
        int replies = 0;
        try {
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), host).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // a reply line: "64 bytes from ...: icmp_seq=1 ttl=64 time=0.045 ms"
                int time = line.indexOf("time=");
                if (time >= 0) {
                    instantRtt = Double.parseDouble(line.substring(time + 5).split(" ")[0]);
                    sum += instantRtt;
                    replies++;
                }
            }
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (replies > 0) {
            avgRtt = sum / replies;
        }
        finished = true;
    }

    public double getInstantRtt() {
        return instantRtt;
    }

    public double getAvgRtt() {
        return avgRtt;
    }

    public boolean isFinished() {
        return finished;
    }
}
