/*
 * Stand-in for Fabric's start-up call: no crash-reporting service is reachable here, so the kits
 * handed in are not started and nothing is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
