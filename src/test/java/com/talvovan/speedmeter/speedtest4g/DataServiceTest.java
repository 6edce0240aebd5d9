/*
 * Robolectric tests that drive DataService and the usage screens through a fake clock, fake
 * traffic totals and a fake active network. setUp fixes the connection to Wi-Fi and both totals at
 * 10000 bytes. launch starts MainActivity, then starts the service from the intent the activity
 * sent. tick moves the main looper on one second so the service measures, and feed raises the
 * totals so the next tick sees them as that second's traffic. Screens that refresh on their own
 * threads get real time through waitForScreens before their views are read.
 */
package com.talvovan.speedmeter.speedtest4g;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.Fragments.AppUsageFragment;
import com.talvovan.speedmeter.speedtest4g.Fragments.DailyUsageFragment;
import com.talvovan.speedmeter.speedtest4g.Service.DataService;
import com.talvovan.speedmeter.speedtest4g.Utils.NetworkUtils;
import com.talvovan.speedmeter.speedtest4g.Utils.TrafficMonitor;
import com.talvovan.speedmeter.speedtest4g.adapter.MonthlyUsageAdapter;
import com.talvovan.speedmeter.speedtest4g.model.usage.AppUsageModel;
import com.talvovan.speedmeter.speedtest4g.model.usage.AppUsageTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    private Application app;
    private ActivityController<MainActivity> activity;
    private ServiceController<DataService> service;
    /**
     * Running totals handed to ShadowTrafficStats. feed only adds to them, so within a test they
     * never fall.
     */
    private int rx = 10000;
    private int tx = 10000;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static flags can outlast a test. A stale isRunning would keep onStartCommand from
        // posting the ticker, and a stale usageScreenOpened would change how often app usage is
        // collected.
        DataService.isRunning = false;
        DataService.usageScreenOpened = false;
        FakeNetworkStats.install();
        connect(ConnectivityManager.TYPE_WIFI);
        // Sets the totals, then reads the deltas once, before the service does, against these
        // totals.
        feed(0, 0);
        TrafficMonitor.getTrafficDeltas();
    }

    @After
    public void tearDown() {
        // Destroying the service runs onDestroy, which removes the ticker and clears isRunning.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    private void connect(int type) {
        // A connected network of the given type becomes the active one, and NetworkUtils maps it
        // to the counter name.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private void feed(int received, int sent) {
        rx += received;
        tx += sent;
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
    }

    // launches MainActivity and starts DataService from the intent it sent, as Android would
    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records started services without running them, so the test builds
        // DataService from the recorded intent and delivers the start command itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainActivity.startForegroundAction, started.getAction());
        service = Robolectric.buildService(DataService.class, started).create().startCommand(0, 1);
        return activity.get();
    }

    private void tick() {
        // The looper is paused, so posted ticks run only when its clock is moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // lets the usage screens' one-second and five-second threads post, then runs what they posted
    private void waitForScreens(long millis) throws InterruptedException {
        // A real sleep, because those threads run on the wall clock rather than on the looper's
        // clock. idle then runs the updates they posted to the main thread.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Uses the same pattern as the service's dateFormat, so the result matches the keys the
     * service writes.
     */
    private static String day(int daysBack) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysBack);
        return new SimpleDateFormat("dd-MMM-yyyy").format(calendar.getTime());
    }

    @Test
    public void speedLabelsShowTheTrafficOfTheLastSecond() throws Exception {
        MainActivity main = launch();
        assertTrue(DataService.isRunning);
        // The first tick reads a zero delta. All the bytes fed after it fall into the second
        // tick's delta, 2048 received and 512 sent, which show as 2 KB/s and 512 B/s.
        tick();
        feed(2048, 512);
        tick();
        waitForScreens(2100);
        assertEquals("2 KB/s", text(main, R.id.text_download));
        assertEquals("512 B/s", text(main, R.id.text_upload));
    }

    @Test
    public void dataUsageTabShowsTodayAndStoredDays() throws Exception {
        // 5242880 bytes is 5 MB and 1048576 is 1 MB, stored two days back as strings, the way
        // archiveDay writes them.
        app.getSharedPreferences("monthdata", Context.MODE_PRIVATE).edit()
                .putString(day(2), "{\"WIFI_DATA\":\"5242880\",\"MOBILE_DATA\":\"1048576\"}").commit();
        MainActivity main = launch();
        tick();
        feed(3 * 1024 * 1024, 0);
        tick();
        // The network is switched before the feed, so the tick that measures these bytes adds 1 MB
        // + 1 MB = 2 MB to MOBILE_DATA. The 3 MB before it went to WIFI_DATA.
        connect(ConnectivityManager.TYPE_MOBILE);
        feed(1024 * 1024, 1024 * 1024);
        tick();
        waitForScreens(2100);

        RecyclerView rows = main.findViewById(R.id.monthly_usage_recyclerView);
        layOut(rows);
        // Today is 3 MB Wi-Fi and 2 MB mobile, 5 MB in all. The overall totals add the stored day:
        // Wi-Fi 3 + 5 = 8, mobile 2 + 1 = 3, total 11.
        assertRow(rows, 1, "Today", "3 MB", "2 MB", "5 MB");
        assertRow(rows, 3, day(2), "5 MB", "1 MB", "6 MB");
        assertEquals("8 MB", main.wifiUsageView.getText().toString());
        assertEquals("3 MB", main.mobileUsageView.getText().toString());
        assertEquals("11 MB", main.totalUsageView.getText().toString());
        assertEquals("11 MB", text(main, R.id.total_usage));
    }

    @Test
    public void dataUsageTabAfterMidnightShowsTheNewDayAndTheArchivedOne() throws Exception {
        MainActivity main = launch();
        tick();
        feed(3 * 1024 * 1024, 0);
        tick();
        waitForScreens(2100);

        // midnight: what was counted so far belongs to yesterday, for the service and for the tab
        app.getSharedPreferences("todaydata", Context.MODE_PRIVATE).edit().putString("today_date", day(1)).commit();
        // On this tick the saved date differs from today, so measure stores the 3 MB under
        // yesterday's key and the counters restart.
        tick();
        // The tab keeps its own copy of the day it started on. Setting that private field to
        // yesterday makes it behave as if it had stayed open across midnight.
        Field shownDay = DailyUsageFragment.class.getDeclaredField("todayDate");
        shownDay.setAccessible(true);
        for (android.support.v4.app.Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof DailyUsageFragment) {
                shownDay.set(page, day(1));
            }
        }
        waitForScreens(2100);

        RecyclerView rows = main.findViewById(R.id.monthly_usage_recyclerView);
        layOut(rows);
        assertTrue(((MonthlyUsageAdapter) rows.getAdapter()).items.get(0).selected);
        // Today starts empty after the reset. The 3 MB now sits in yesterday's row, and the Wi-Fi
        // total counts it once.
        assertRow(rows, 1, "Today", "0 MB", "0 MB", "0 MB");
        assertRow(rows, 2, day(1), "3 MB", "0 MB", "3 MB");
        assertEquals("3 MB", main.wifiUsageView.getText().toString());
    }

    // the layout pass that makes a list bind its rows
    private void layOut(RecyclerView list) {
        // Without a measure and layout pass the list creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
    }

    private void assertRow(RecyclerView rows, int position, String date, String wifi, String mobile, String total) {
        android.view.View row = rows.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(date, ((TextView) row.findViewById(R.id.id_date)).getText().toString());
        assertEquals(wifi, ((TextView) row.findViewById(R.id.id_wifi)).getText().toString());
        assertEquals(mobile, ((TextView) row.findViewById(R.id.mobile)).getText().toString());
        assertEquals(total, ((TextView) row.findViewById(R.id.total)).getText().toString());
    }

    @Test
    public void aNewDayArchivesTheOldDayIntoMonthData() {
        app.getSharedPreferences("todaydata", Context.MODE_PRIVATE).edit()
                .putString("today_date", day(1)).putLong("WIFI_DATA", 700).putLong("MOBILE_DATA", 300)
                .putString("appusage", "[]").commit();
        launch();
        // One tick on the new day archives the old totals, 700 and 300, as strings under
        // yesterday's date. The app list "[]" goes under yesterday plus ".appusage", and
        // today_date moves to today.
        tick();
        assertEquals("{\"WIFI_DATA\":\"700\",\"MOBILE_DATA\":\"300\"}",
                app.getSharedPreferences("monthdata", Context.MODE_PRIVATE).getString(day(1), null));
        assertEquals("[]", app.getSharedPreferences("monthdata", Context.MODE_PRIVATE).getString(day(1) + ".appusage", null));
        assertEquals(dateFormat.format(Calendar.getInstance().getTime()),
                app.getSharedPreferences("todaydata", Context.MODE_PRIVATE).getString("today_date", null));
        // MOBILE_DATA is checked because this Wi-Fi tick adds its zero delta to WIFI_DATA after
        // the reset.
        assertEquals(0, app.getSharedPreferences("todaydata", Context.MODE_PRIVATE).getLong("MOBILE_DATA", 0));
    }

    @Test
    public void connectionTypesChooseTheCounter() {
        connect(ConnectivityManager.TYPE_WIFI);
        assertEquals("wifi_enabled", NetworkUtils.getConnectionType(app));
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals("mobile_enabled", NetworkUtils.getConnectionType(app));
        // With no active network the type is "no_connection", and it stays that way for the
        // service launched below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("no_connection", NetworkUtils.getConnectionType(app));

        launch();
        tick();
        feed(4096, 0);
        tick();
        // The 4096 received bytes were measured but counted in neither total.
        assertEquals(0, app.getSharedPreferences("todaydata", Context.MODE_PRIVATE).getLong("WIFI_DATA", 0));
        assertEquals(0, app.getSharedPreferences("todaydata", Context.MODE_PRIVATE).getLong("MOBILE_DATA", 0));
    }

    @Test
    public void appUsageTabListsAppsLargestFirst() throws Exception {
        installApp("com.example.small", 10001);
        installApp("com.example.big", 10002);
        FakeNetworkStats.setUsage(10001, 2 * 1024 * 1024, 0, 0, 0);
        // The second and third numbers are an app's Wi-Fi received and sent bytes, as the rows
        // below show: 3 MB + 1 MB = 4.00 MB for the big app, against 2.00 MB for the small one.
        FakeNetworkStats.setUsage(10002, 3 * 1024 * 1024, 1024 * 1024, 0, 0);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        MainActivity main = launch();
        tick();
        tick();

        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.appUsageLayout).getVisibility());
        RecyclerView list = main.findViewById(R.id.app_usage_recyclerView);
        // The list stays empty until a refresh, even after two ticks.
        assertEquals(0, list.getAdapter().getItemCount());
        swipeToRefresh(main.findViewById(R.id.swipe_refresh));
        assertEquals(2, list.getAdapter().getItemCount());
        layOut(list);
        assertAppRow(list, 0, "com.example.big", "Wifi : 4.00 MB");
        assertAppRow(list, 1, "com.example.small", "Wifi : 2.00 MB");

        // the five-second reload starts five seconds after the tab was set up
        FakeNetworkStats.setUsage(10001, 8 * 1024 * 1024, 0, 0, 0);
        // Together with the two ticks above, these three move the looper clock five seconds past
        // launch.
        tick();
        tick();
        tick();
        waitForScreens(1000);
        layOut(list);
        // The small app's 8.00 MB now tops the big app's 4.00 MB, so the order flips without a
        // swipe.
        assertAppRow(list, 0, "com.example.small", "Wifi : 8.00 MB");

        // on mobile data the figures of the SIM's subscriber id are read
        app.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).edit().putString("ImsiSimOne", "208150000000001").commit();
        connect(ConnectivityManager.TYPE_MOBILE);
        // The fourth and fifth numbers are the mobile pair: 5 MB + 1 MB is shown as Mobile : 6.00
        // MB.
        FakeNetworkStats.setUsage(10002, 3 * 1024 * 1024, 1024 * 1024, 5 * 1024 * 1024, 1024 * 1024);
        tick();
        swipeToRefresh(main.findViewById(R.id.swipe_refresh));
        layOut(list);
        assertAppRow(list, 0, "com.example.big", "Wifi : 4.00 MB");
        assertEquals("Mobile : 6.00 MB", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.mobile_usage)).getText().toString());
    }

    @Test
    public void appUsageLiveReloadStopsWhenTheScreenIsLeftEarlyAndRestartsOnReturn() throws Exception {
        MainActivity main = launch();
        // The screen is paused right after launch, and five seconds pass on the looper. The live
        // thread must then end by itself within eight seconds.
        activity.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread live = appUsageLiveThread(main);
        live.join(8000);
        assertFalse(live.isAlive());
        activity.resume();
        // Resuming must leave a running thread in the same field.
        assertTrue(appUsageLiveThread(main).isAlive());
    }

    private Thread appUsageLiveThread(MainActivity main) throws Exception {
        // Reads the tab's private liveThread field; returns null when there is no AppUsageFragment
        // page.
        Field live = AppUsageFragment.class.getDeclaredField("liveThread");
        live.setAccessible(true);
        for (android.support.v4.app.Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof AppUsageFragment) {
                return (Thread) live.get(page);
            }
        }
        return null;
    }

    @Test
    public void dualSimRefreshesKeepTheAppAndOnePairPerSim() {
        installApp("com.example.big", 10002);
        // Wi-Fi 1024 received and 0 sent; mobile 4096 received and 1024 sent.
        FakeNetworkStats.setUsage(10002, 1024, 0, 4096, 1024);
        SharedPreferences today = app.getSharedPreferences("todaydata", Context.MODE_PRIVATE);
        // Today's date is saved first, as the service would have done before any collection.
        today.edit().putString("today_date", day(0)).commit();
        AppUsageTracker tracker = new AppUsageTracker(app);
        tracker.collectAppUsage();

        // the app was first seen on wifi; now a dual-SIM phone is on mobile data
        app.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).edit().putBoolean("IsDualSim", true)
                .putString("ImsiSimOne", "208150000000001").putString("ImsiSimTwo", "208150000000002").commit();
        connect(ConnectivityManager.TYPE_MOBILE);
        tracker.collectAppUsage();
        // A second collection on mobile must not add a second entry for the app or more SIM pairs.
        // The expected result is one app, its Wi-Fi pair unchanged, and one received and sent pair
        // for each of the two SIMs.
        tracker.collectAppUsage();
        List<AppUsageModel> saved = tracker.loadSavedUsage(today);
        assertEquals(1, saved.size());
        assertEquals(Arrays.asList(1024L, 0L), saved.get(0).getWifiUsage());
        assertEquals(Arrays.asList(5120L, 1024L, 5120L, 1024L), saved.get(0).getMobileUsage());
    }

    // what TrafficStats reports for an app's uid, which below Android M is where its bytes come from
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        /**
         * Shared by every uid, so each app reads the same totals, which the test sets directly.
         */
        static long rx;
        static long tx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx;
        }
    }

    @Test
    @Config(shadows = UidTraffic.class)
    public void trafficCountsBelowAndroidMStartAMissingListAndSurviveAReboot() {
        AppUsageModel model = new AppUsageModel();
        UidTraffic.rx = 5000;
        UidTraffic.tx = 1000;
        // Records 5000 and 1000 as the starting counts. The Wi-Fi update then adds 7000 − 5000 =
        // 2000 and 1500 − 1000 = 500 to a list that did not exist before.
        model.updateMobileTraffic("FirstTime");
        UidTraffic.rx = 7000;
        UidTraffic.tx = 1500;
        model.updateWifiTraffic("NotFirstTime");
        assertEquals(Arrays.asList(2000L, 500L), model.getWifiUsage());

        // after a reboot the counters start again from zero
        UidTraffic.rx = 300;
        UidTraffic.tx = 100;
        // Counts below the last ones are taken whole: 2000 + 300 = 2300 and 500 + 100 = 600.
        model.updateWifiTraffic("NotFirstTime");
        assertEquals(Arrays.asList(2300L, 600L), model.getWifiUsage());
    }

    private void installApp(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // The uid set here is what ties the package to its FakeNetworkStats figures.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // what a swipe-down gesture ends in: the layout's refresh listener is called
    private void swipeToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads the listener the screen registered. If none was set, the value is null and
        // onRefresh throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private void assertAppRow(RecyclerView list, int position, String label, String wifi) {
        android.view.View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(label, ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        assertEquals(wifi, ((TextView) row.findViewById(R.id.wifi_usage)).getText().toString());
    }

    @Test
    public void bootStartsTheServiceUnlessItRuns() {
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // started service is checked.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the flag already set, the same broadcast must start nothing.
        DataService.isRunning = true;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationFollowsTheSetting() {
        launch();
        tick();
        feed(2048, 0);
        tick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // 2048 bytes received in one second appear as 2 KB/s in the title.
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString().contains("2 KB/s"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_state", false).commit();
        // The next tick finds the setting off and cancels the notification.
        tick();
        assertEquals(0, shadowOf(notifications).size());
    }
}
