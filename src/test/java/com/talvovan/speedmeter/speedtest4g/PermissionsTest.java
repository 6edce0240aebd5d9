/*
 * Tests the permission flow that MainActivity starts on launch and the saving of SIM details it
 * leads to, under Robolectric. Each test resets the cached SimStatus and sets usage access back to
 * not given, then changes telephony, subscription and app-op shadows before launching. The
 * expected order is: request READ_PHONE_STATE with code 101, save SIM names once it is answered as
 * granted, then show the usage-access dialog. Changing the app-op mode to allowed must then start
 * a fresh MainActivity. Results are checked in the "permission" and "MultipleSim" shared
 * preferences, along with started intents and dialogs.
 */
package com.talvovan.speedmeter.speedtest4g;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.Service.DataService;
import com.talvovan.speedmeter.speedtest4g.utils.sim.SimInfoSaver;
import com.talvovan.speedmeter.speedtest4g.utils.sim.SimStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    private Application app;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marks the data service as already running before any launch.
        DataService.isRunning = true;
        // SimStatus caches the SIM state for the process; each test starts from a new device
        Field instance = SimStatus.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its declared access.
        instance.setAccessible(true);
        // Writes null to the static field, so the next use of SimStatus reads the device state
        // again.
        instance.set(null, null);
        // as on a new device, usage access has not been given
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
    }

    @After
    public void tearDown() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
    }

    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return activity.get();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Publishes one active subscription per name, with ids from 1 and slots from 0. For example,
     * "Carrier One", "Carrier Two" become id 1 in slot 0 and id 2 in slot 1.
     */
    private void subscriptions(String... names) {
        android.telephony.SubscriptionInfo[] infos = new android.telephony.SubscriptionInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i).setDisplayName(names[i]).buildSubscriptionInfo();
        }
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(infos);
    }

    /**
     * Sets this app's GET_USAGE_STATS app-op for its own uid and package; MODE_DEFAULT means not
     * yet decided and MODE_ALLOWED means access is given.
     */
    private void setUsageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void firstLaunchAsksPhoneStateThenUsageAccess() {
        shadowOf(telephony()).setSubscriberId("208150000000001");
        subscriptions("Carrier One");
        MainActivity main = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Phone state is asked for first, with request code 101, and no dialog is shown until it
        // is answered.
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{PHONE_STATE}, request.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The shadow grant comes before the callback so later permission checks, including the SIM
        // read, see it; the callback only reports the answer.
        shadowOf(app).grantPermissions(PHONE_STATE);
        main.onRequestPermissionsResult(101, new String[]{PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs("permission").getBoolean("pref_read_phone_state_permission", false));
        // The SIM details and the usage dialog appear only after posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        // Both values come from the shadows set at the top: the subscriber id and the single
        // subscription's display name.
        assertEquals("208150000000001", prefs("MultipleSim").getString("ImsiSimOne", null));
        assertEquals("Carrier One", prefs("MultipleSim").getString("SimOneName", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.permission_required), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void deniedPhoneStateIsRecordedAndNothingMoreAsked() {
        MainActivity main = launch();
        main.onRequestPermissionsResult(101, new String[]{PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        // The default is true, so this passes only if false was actually stored.
        assertFalse(prefs("permission").getBoolean("pref_read_phone_state_permission", true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A denied answer must not lead on to saving SIM names.
        assertFalse(prefs("MultipleSim").contains("SimOneName"));
    }

    @Test
    public void usageAccessDialogGrantsCancelsAndRelaunchesOnceGranted() {
        shadowOf(app).grantPermissions(PHONE_STATE);
        MainActivity main = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system usage-access settings screen and saves no SIM
        // details yet.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        assertFalse(prefs("MultipleSim").contains("SimOneName"));
        // The positive click dismissed the dialog, so it is shown again to reach the negative
        // button.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no subscriptions set, the saved name falls back to the "SIM 1" string resource.
        assertEquals(app.getString(R.string.sim_1), prefs("MultipleSim").getString("SimOneName", null));

        // Only the mode changes here, with no further call, yet the activity is expected to
        // relaunch itself with CLEAR_TASK and store the usage flag.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(prefs("permission").getBoolean("pref_usage_permission", false));
    }

    @Test
    public void appUsageTabWithoutAccessShowsThePromptThatRunsTheSameFlow() {
        shadowOf(app).grantPermissions(PHONE_STATE);
        MainActivity main = launch();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.permission_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.appUsageLayout).getVisibility());
        // Clears the dialog that launch already showed, so the dialog found below is the one the
        // prompt's click opened.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.txt_allow_permission).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void simInfoTakesTheSingleOrDualSimPath() {
        shadowOf(app).grantPermissions(PHONE_STATE);
        // No device ids or SIM states are set, so the single-SIM path runs and names the SIM from
        // the resource string.
        SimInfoSaver.saveSimInfo(app);
        assertFalse(prefs("MultipleSim").getBoolean("IsDualSim", true));
        assertEquals(app.getString(R.string.sim_1), prefs("MultipleSim").getString("SimOneName", null));

        // Same reset as in setUp. It is wrapped because this test method declares no checked
        // exceptions, and without it the second save would reuse the cached single-SIM state.
        try {
            Field instance = SimStatus.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Two device ids, both slots ready and two subscriptions are what make the second save
        // take the dual-SIM path.
        shadowOf(telephony()).setDeviceId(0, "350000000000001");
        shadowOf(telephony()).setDeviceId(1, "350000000000002");
        shadowOf(telephony()).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony()).setSimState(1, TelephonyManager.SIM_STATE_READY);
        subscriptions("Carrier One", "Carrier Two");
        SimInfoSaver.saveSimInfo(app);
        assertTrue(prefs("MultipleSim").getBoolean("IsDualSim", false));
        assertEquals("Carrier One", prefs("MultipleSim").getString("SimOneName", null));
        assertEquals("Carrier Two", prefs("MultipleSim").getString("SimTwoName", null));
    }
}
