/*
 * Starts the background DataService on any broadcast this receiver gets, unless the service's
 * static isRunning flag shows it is already running.
 */
package com.talvovan.speedmeter.speedtest4g.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvovan.speedmeter.speedtest4g.Service.DataService;

public class DataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!DataService.isRunning) {
            context.startService(new Intent(context, DataService.class));
        }
    }
}
