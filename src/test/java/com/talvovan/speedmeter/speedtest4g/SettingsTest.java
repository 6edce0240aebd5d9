/*
 * Robolectric tests of the Settings activity. setUp checks that an ACTION_MANAGE_NETWORK_USAGE
 * intent limited to this package resolves to Settings, then builds the activity from that intent
 * through create, start and resume. Each test clicks a row and checks the result in several
 * places: the default SharedPreferences, the "todaydata" and "monthdata" preference files, the
 * latest dialog and the latest toast.
 */
package com.talvovan.speedmeter.speedtest4g;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.talvovan.speedmeter.speedtest4g.Activity.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private Settings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the system's data-usage screen opens Settings through MANAGE_NETWORK_USAGE
        Intent manage = new Intent(Intent.ACTION_MANAGE_NETWORK_USAGE).setPackage(app.getPackageName());
        // resolveActivity returns null when no activity declares a matching filter, so a missing
        // manifest entry fails here with a NullPointerException rather than at the assertion.
        ResolveInfo target = app.getPackageManager().resolveActivity(manage, 0);
        assertEquals(Settings.class.getName(), target.activityInfo.name);
        settings = Robolectric.buildActivity(Settings.class, manage).setup().get();
    }

    /**
     * Robolectric's drawable shadow records the resource id the drawable was inflated from, so the
     * switch state is compared as R.drawable ids, not as pixels.
     */
    private int switchImage() {
        return shadowOf(((ImageView) settings.findViewById(R.id.switchonoff)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationRowFlipsTheSettingAndTheSwitch() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        // No notification_state value is stored yet, so the switch starts on.
        assertEquals(R.drawable.switchon, switchImage());
        settings.findViewById(R.id.setting_notification).performClick();
        // Reading with a default of true makes this pass only if the click actually wrote false.
        assertFalse(defaults.getBoolean("notification_state", true));
        assertEquals(R.drawable.switchoff, switchImage());
        settings.findViewById(R.id.setting_notification).performClick();
        // The default is now false, so this passes only if the second click wrote true back.
        assertTrue(defaults.getBoolean("notification_state", false));
        assertEquals(R.drawable.switchon, switchImage());
    }

    @Test
    public void clearDataAsksFirstThenWipesTheUsageAndOffersRating() {
        // commit writes synchronously, so the values are stored before Settings reads them on the
        // click.
        app.getSharedPreferences("todaydata", Context.MODE_PRIVATE).edit().putLong("WIFI_DATA", 5).commit();
        app.getSharedPreferences("monthdata", Context.MODE_PRIVATE).edit().putString("01-Dec-2026", "{}").commit();

        settings.findViewById(R.id.setting_clear_data).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancelling must close the dialog and leave the stored usage untouched, as the next two
        // checks show.
        confirm.findViewById(R.id.cancel).performClick();
        assertFalse(confirm.isShowing());
        assertEquals(5, app.getSharedPreferences("todaydata", Context.MODE_PRIVATE).getLong("WIFI_DATA", 0));

        settings.findViewById(R.id.setting_clear_data).performClick();
        // getLatestDialog is the confirmation just opened by the second click, not the cancelled
        // one.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        assertTrue(app.getSharedPreferences("todaydata", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("monthdata", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("Data Clear", ShadowToast.getTextOfLatestToast());
        // After the wipe, the newest dialog is a different one that contains a rating button.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_rating));
    }

    @Test
    public void backAndHomeCloseTheScreen() {
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // Built without an intent, because the first activity is already finishing; the home item
        // is the action-bar up button.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(again.isFinishing());
    }
}
