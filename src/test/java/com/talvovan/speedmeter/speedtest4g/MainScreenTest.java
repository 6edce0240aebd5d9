/*
 * Tests MainActivity's main screen under Robolectric, from launch through tabs, drawer rows,
 * outgoing intents, the rating dialog, the banner and push-notification handling. setUp finds the
 * launcher intent, builds the activity with the phone-state permission already granted, and idles
 * the main looper so posted work has run before each test starts. The helpers click a view and
 * idle, or take the next intent the activity started; each call to started() takes one intent, so
 * a test reads starts in the order they happened. Some checks read Robolectric's captured log tags
 * instead of views, for example ad requests and analytics events.
 */
package com.talvovan.speedmeter.speedtest4g;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.Service.DataService;
import com.talvovan.speedmeter.speedtest4g.Utils.AppController;
import com.talvovan.speedmeter.speedtest4g.Utils.NotificationActionHandler;
import com.talvovan.speedmeter.speedtest4g.ads.AdManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Prefix of a store page address; the tests append a package name and compare the result with
     * intent data.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private Application app;
    private ActivityController<MainActivity> activity;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // False, so the launch below is expected to start DataService, which the first test
        // asserts.
        DataService.isRunning = false;
        // Granted before launch; PermissionsTest shows that without it the activity first requests
        // this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry resolves to MainActivity, so the test launches
        // the activity users reach.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        main = activity.get();
        // Runs work the activity posted during setup, so tab and drawer state is settled before
        // any test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        activity.pause().stop().destroy();
    }

    private ViewPager pager() {
        return main.findViewById(R.id.pager);
    }

    /**
     * Idles after the click so any work the click posted, such as starting an activity, has
     * happened before assertions.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call takes and removes the next started intent, so repeated calls walk through the
     * starts in order.
     */
    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void launchShowsFourTabsBoundToThePagerAndTheDrawerRows() {
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ViewGroup tabs = main.findViewById(R.id.viewpagertab);
        String[] titles = new String[tabs.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) tabs.getChildAt(i).findViewById(R.id.title)).getText().toString();
        }
        // Tab titles are read from each tab's title view and must match this order, which is also
        // the pager's page order.
        assertArrayEquals(new String[]{"Data Usage", "App Usage", "Speed", "Internet"}, titles);
        assertTrue(tabs.getChildAt(0).isSelected());

        // Clicking the fourth tab must both move the pager to page 3 and move the selected state
        // from tab 0 to tab 3.
        tabs.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager().getCurrentItem());
        assertTrue(tabs.getChildAt(3).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());

        for (int row : new int[]{R.id.layout_datausage, R.id.layout_appusage, R.id.layout_gallery, R.id.layout_share,
                R.id.layout_suggestion, R.id.layout_contactus, R.id.layout_rateus}) {
            assertEquals(View.VISIBLE, main.findViewById(row).getVisibility());
        }
        // Version label and total usage as shown at launch, with no usage recorded.
        assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.txt_app_version)).getText().toString());
        assertEquals("0 MB", main.totalUsageView.getText().toString());
    }

    @Test
    public void usageRowsSwitchPagesAndCloseTheDrawer() {
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // Opens the drawer at once without animation, so the row click below starts from a fully
        // open drawer.
        drawer.openDrawer(Gravity.START, false);
        click(R.id.layout_appusage);
        assertEquals(1, pager().getCurrentItem());
        // the frames that Robolectric does not draw: each one lets the drawer's slide go on
        for (int frame = 0; frame < 60; frame++) {
            // 60 frames of 16 ms each is just under one second; calling computeScroll by hand
            // moves the drawer's closing slide one step per frame until it reports closed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        click(R.id.layout_datausage);
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void promotedRowOpensTheShownAppAndHidesItsBadgeForGood() {
        View badge = main.findViewById(R.id.txtNewGallery);
        assertEquals(View.VISIBLE, badge.getVisibility());
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        String shown = main.adText.getText().toString();
        // The drawer row shows one of two promoted apps. The label the activity chose decides
        // which package the store link must name, and any label other than the gallery one must be
        // the assistive-touch label.
        String promoted = shown.equals(app.getString(R.string.str_menu_gallery)) ? "com.creative.gallery" : "com.easy.touch.assistivetouch";
        if (!shown.equals(app.getString(R.string.str_menu_gallery))) {
            assertEquals(app.getString(R.string.str_menu_assistivetouch), shown);
        }

        click(R.id.layout_gallery);
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(STORE + promoted, started().getDataString());
        // The click must also log the shown label under the "Answers" tag as the first entry.
        assertEquals(shown + " App Clicked", ShadowLog.getLogsForTag("Answers").get(0).msg);

        // A new activity is built after the old one is destroyed; the badge stays hidden, so the
        // hidden state outlives the activity instance.
        activity.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        main = activity.get();
        assertEquals(View.GONE, main.findViewById(R.id.txtNewGallery).getVisibility());
    }

    @Test
    public void shareRowAndMenuShareTheStoreLink() {
        click(R.id.layout_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and that intent's text must end
        // with this app's store link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE + app.getPackageName()));

        // The options-menu share item must start a chooser too.
        shadowOf(main).clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test
    public void feedbackRowsWriteAnEmailAndRateOpensTheStore() {
        click(R.id.layout_suggestion);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The feedback mail has exactly one recipient in EXTRA_EMAIL.
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(app.getString(R.string.suggestion)));
        // The body carries device details that include the SDK version line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("SDK Version: "));

        click(R.id.layout_contactus);
        // Contact us sends the same kind of mail, told apart only by its subject prefix.
        assertTrue(started().getStringExtra(Intent.EXTRA_SUBJECT).startsWith(app.getString(R.string.contactus)));

        click(R.id.layout_rateus);
        Intent rate = started();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE + app.getPackageName(), rate.getDataString());
    }

    @Test
    public void ratingDialogOpensTheStoreAndIsNotOfferedAgain() {
        AdManager ads = new AdManager(main);
        // One call need not show the dialog, so this calls up to 40 times and stops as soon as any
        // dialog exists.
        for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) {
            ads.maybeShowRatingInterstitial(2);
        }
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.btn_rating).performClick();
        // Pressing rate must dismiss the dialog, open this app's store page and set the flag
        // checked below.
        assertFalse(rating.isShowing());
        assertEquals(STORE + app.getPackageName(), started().getDataString());
        assertTrue(AppController.hasRateUsDialogBeenOpened());

        // Clears the remembered dialog, so a null below means none of the next 40 calls showed
        // one.
        ShadowDialog.reset();
        for (int i = 0; i < 40; i++) {
            ads.maybeShowRatingInterstitial(2);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerIsAskedForOnUsagePagesAndHiddenOnSpeedButNothingIsServed() {
        View banner = main.adView;
        // The banner starts hidden and stays hidden on the Speed page (index 2).
        assertEquals(View.GONE, banner.getVisibility());
        pager().setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        long asked = bannerRequests();
        pager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving to the App Usage page must log at least one more banner request than were counted
        // on the Speed page.
        assertTrue(bannerRequests() > asked);
        new AdManager(main).loadBanner(main.adView);
        shadowOf(Looper.getMainLooper()).idle();
        // Even after an explicit load, no ad is served in the test, so the banner stays hidden
        // with no child views.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, main.adView.getChildCount());
    }

    private long bannerRequests() {
        // Counts log entries under the "Advert random" tag that start with "Ads num Banner", one
        // per banner request the activity made.
        return ShadowLog.getLogsForTag("Advert random").stream().filter(item -> item.msg.startsWith("Ads num Banner")).count();
    }

    @Test
    public void openedPushNotificationLogsItsCustomKey() throws Exception {
        // The app must have registered its own handler with OneSignal by the time the activity is
        // running.
        assertTrue(OneSignal.notificationOpenedHandler instanceof NotificationActionHandler);
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        // A payload without "customkey" must log nothing under the handler's tag.
        result.notification.payload.additionalData = new JSONObject().put("other", "x");
        OneSignal.notificationOpenedHandler.notificationOpened(result);
        assertTrue(ShadowLog.getLogsForTag("OneSignalExample").isEmpty());

        // With "customkey" present, its value is logged in this exact message.
        result.notification.payload.additionalData = new JSONObject().put("customkey", "summer-offer");
        OneSignal.notificationOpenedHandler.notificationOpened(result);
        assertEquals("customkey set with value: summer-offer", ShadowLog.getLogsForTag("OneSignalExample").get(0).msg);
    }
}
