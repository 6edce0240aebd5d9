/*
 * Measures the device's traffic once a second while it runs. Each tick turns the bytes received
 * and sent since the last tick into SpeedDataStore's speeds and adds their sum to today's Wi-Fi or
 * mobile counter in the "todaydata" preferences. A new day first stores the old day's totals in
 * "monthdata" under the old date, then lets AppUsageTracker archive the per-app list. The per-app
 * list is refreshed on every tick while a usage screen has flagged itself, and once a minute
 * otherwise. While the default preference "notification_state" is on, an ongoing notification
 * shows the speeds and today's usage.
 */
package com.talvovan.speedmeter.speedtest4g.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.talvovan.speedmeter.speedtest4g.Fragments.DailyUsageFragment;
import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.Utils.NetworkUtils;
import com.talvovan.speedmeter.speedtest4g.Utils.SpeedDataStore;
import com.talvovan.speedmeter.speedtest4g.Utils.SpeedFormatter;
import com.talvovan.speedmeter.speedtest4g.Utils.TrafficMonitor;
import com.talvovan.speedmeter.speedtest4g.model.usage.AppUsageTracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DataService extends Service {
    /**
     * Static, so it outlives any one instance; onStartCommand sets it the first time and onDestroy
     * clears it. While it is true, further start commands post no second ticker chain.
     */
    public static boolean isRunning = false;
    public static boolean usageScreenOpened = false;

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "data_usage";

    /**
     * Its output is both the "today_date" value and the "monthdata" key. Changing the pattern
     * makes the stored date differ from today on the next tick, which archives the running totals
     * early.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * This handler runs on the main looper, so every measurement runs on the UI thread one at a
     * time. onDestroy removes the pending tick through this same handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppUsageTracker usageTracker;
    private NotificationManager notificationManager;
    /**
     * Counts completed measurements. Starting at 0 makes the very first tick collect app usage;
     * after that, collection runs on every tick whose count is a multiple of 60.
     */
    private int ticks = 0;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Reposting after measure spaces ticks one second from the end of the previous one, so
            // the period is one second plus the time measure takes.
            measure();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        usageTracker = new AppUsageTracker(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, a notification needs an existing channel. Low importance keeps the
        // once-a-second updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start posts the ticker. START_STICKY asks the system to recreate the
        // service if its process is killed.
        if (!isRunning) {
            isRunning = true;
            handler.post(ticker);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the ticker before cancelling keeps a pending tick from posting the notification
        // again after it is gone.
        handler.removeCallbacks(ticker);
        notificationManager.cancel(NOTIFICATION_ID);
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void measure() {
        List<Long> deltas = TrafficMonitor.getTrafficDeltas();
        // With fewer than two deltas the whole tick is skipped: speeds, counters, the tick count
        // and the notification all stay as they were.
        if (deltas.size() < 2) {
            return;
        }
        // Each delta covers about one second, so the bytes since the last tick are stored directly
        // as bytes per second.
        SpeedDataStore.downloadSpeed = deltas.get(0);
        SpeedDataStore.uploadSpeed = deltas.get(1);

        SharedPreferences todayPrefs = getSharedPreferences("todaydata", MODE_PRIVATE);
        String today = dateFormat.format(new Date());
        String savedDate = todayPrefs.getString("today_date", null);
        // savedDate is null only before the first collection, so nothing is archived then.
        // Archiving must run before collectAppUsage, which resets the counters it reads. For
        // example, a saved day with 700 Wi-Fi and 300 mobile bytes reaches monthdata first, and
        // only then do today's counters restart.
        if (!today.equals(savedDate)) {
            if (savedDate != null) {
                archiveDay(savedDate, todayPrefs);
            }
            // clears todaydata and writes the new date
            usageTracker.collectAppUsage();
        } else if (usageScreenOpened || ticks % 60 == 0) {
            // Not reached on a day-change tick, which has just collected. Otherwise it runs on
            // ticks 0, 60, 120 and so on, or on every tick while the flag is set.
            usageTracker.collectAppUsage();
        }
        ticks++;

        // Stays null when there is neither a Wi-Fi nor a mobile connection. The traffic is then
        // counted in neither total, though the speeds and the notification still update.
        String counter = null;
        String connection = NetworkUtils.getConnectionType(this);
        if (connection.equals("wifi_enabled")) {
            counter = "WIFI_DATA";
        } else if (connection.equals("mobile_enabled")) {
            counter = "MOBILE_DATA";
        }
        if (counter != null) {
            // Received plus sent: for example, 2048 + 512 = 2560 bytes are added to WIFI_DATA on a
            // Wi-Fi tick.
            long bytes = deltas.get(0) + deltas.get(1);
            // apply updates the in-memory preferences at once, so the next tick reads this sum
            // even before it reaches disk.
            todayPrefs.edit().putLong(counter, todayPrefs.getLong(counter, 0) + bytes).apply();
        }
        // Both totals are passed, not just the one counted on this tick.
        updateNotification(todayPrefs.getLong("WIFI_DATA", 0), todayPrefs.getLong("MOBILE_DATA", 0));
    }

    // stores the day's totals as {"WIFI_DATA":"<bytes>","MOBILE_DATA":"<bytes>"} under its date
    private void archiveDay(String date, SharedPreferences todayPrefs) {
        try {
            // Byte counts are stored as JSON strings, not numbers, so readers of monthdata must
            // parse them. If put throws, that day's totals are not written, and measure still goes
            // on to reset them.
            JSONObject day = new JSONObject();
            day.put("WIFI_DATA", String.valueOf(todayPrefs.getLong("WIFI_DATA", 0)));
            day.put("MOBILE_DATA", String.valueOf(todayPrefs.getLong("MOBILE_DATA", 0)));
            // Keyed by the old date, so each archived day keeps its own entry; archiving the same
            // date again overwrites it.
            getSharedPreferences("monthdata", MODE_PRIVATE).edit().putString(date, day.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateNotification(long wifiBytes, long mobileBytes) {
        // A missing setting counts as on. While it is off, cancel runs on every tick, which does
        // nothing when no notification is shown.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notification_state", true)) {
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        // Reusing NOTIFICATION_ID replaces the notification every second. setOnlyAlertOnce keeps
        // those updates from alerting again, and setOngoing keeps the user from swiping it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Download " + SpeedFormatter.formatSpeed(SpeedDataStore.downloadSpeed)
                        + "  Upload " + SpeedFormatter.formatSpeed(SpeedDataStore.uploadSpeed))
                .setContentText("Today  Wi-Fi: " + DailyUsageFragment.formatFileSize(wifiBytes)
                        + "  Mobile: " + DailyUsageFragment.formatFileSize(mobileBytes))
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
