/*
 * Turns a byte count per interval into a readable string in B/s, KB/s or MB/s, using 1024-based
 * units.
 */
package com.talvovan.speedmeter.speedtest4g.Utils;

import java.text.DecimalFormat;

public class SpeedFormatter {

    static DecimalFormat formatter = new DecimalFormat("#.##");

    /**
     * A null argument throws NullPointerException when it is unboxed for the first comparison.
     */
    public static String formatSpeed(Long bytes) {

        String formattedSpeed = " ";

        if (bytes < 1024) {
            formattedSpeed = bytes + " B/s";
        } else if (bytes < 1048576) {
            // The integer division runs before formatting, so KB values are truncated to whole
            // numbers: 1536 becomes "1 KB/s".
            formattedSpeed = formatter.format(bytes / 1024) + " KB/s";
        } else if (bytes >= 1048576) {
            // Dividing by a double keeps fractions, up to two decimals: 1572864 becomes "1.5
            // MB/s".
            formattedSpeed = formatter.format(bytes / 1048576.0) + " MB/s";
        }

        return formattedSpeed;
    }
}
