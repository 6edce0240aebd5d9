/*
 * Tests the app's list of apps with Internet access and the switch that revokes or grants each
 * app's background Internet, under Robolectric. setUp installs four fake packages that differ in
 * permissions and the system flag, so each test can check which ones are listed. The UI test
 * drives MainActivity to the fourth page, finds the list, clicks one app's switch and then reads
 * the result back through AppScanner. KillAppDbHelper is the store shared by the UI and the
 * scanner: an app with a row there is reported as not granted. The other two tests call the
 * scanner and the helper directly, with no activity.
 */
package com.talvovan.speedmeter.speedtest4g;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.InternetController.data.AppInfo;
import com.talvovan.speedmeter.speedtest4g.InternetController.data.AppScanner;
import com.talvovan.speedmeter.speedtest4g.InternetController.data.KillAppDbHelper;
import com.talvovan.speedmeter.speedtest4g.Service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InternetControllerTest {
    private Application app;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks the data service as already running; MainScreenTest sets this to false and then
        // sees launch start DataService.
        DataService.isRunning = true;
        // Of the four packages, only chat and browser are both non-system and request INTERNET,
        // which is why the list test expects exactly two rows. Notes lacks INTERNET, and the
        // system-flagged package is left out despite requesting it.
        install("com.example.chat", "Chat", 0, Manifest.permission.INTERNET);
        install("com.example.browser", "Browser", 0, Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        install("com.example.notes", "Notes", 0, Manifest.permission.CAMERA);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        // Only the first test builds an activity, so the other tests leave this null.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
    }

    /**
     * Registers a package with the shadow PackageManager. nonLocalizedLabel is the label the
     * scanner reads, and flags decides whether the package counts as a system app.
     */
    private void install(String packageName, CharSequence label, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Turns scanner results into comparable strings, for example a not-granted browser becomes
     * "com.example.browser (revoked)". Sorting makes the assertion independent of the order the
     * scanner returns.
     */
    private List<String> packages(List<AppInfo> apps) {
        List<String> names = new ArrayList<>();
        for (AppInfo info : apps) {
            names.add(info.packageName + (info.granted ? "" : " (revoked)"));
        }
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void fourthTabListsInternetAppsAndRecordsTheirSwitches() throws Exception {
        // Browser starts in the kill list, so its row must show the off switch from the first
        // bind.
        new KillAppDbHelper(app).addKillApp("com.example.browser");
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = activity.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        RecyclerView list = null;
        // The page and its adapter can appear only after later work, so this idles the main looper
        // and sleeps, up to 100 × 50 ms = 5 s, until findList returns a list that has an adapter.
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            list = findList(main);
        }
        // this app asks for INTERNET too, yet only the two user apps that do are listed
        assertTrue(java.util.Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.INTERNET));
        assertEquals(2, list.getAdapter().getItemCount());
        // RecyclerView creates and binds row views only during measure and layout, so without
        // these two calls getChildCount is 0 and rowOf would throw. The 2000-pixel height gives
        // both rows room to be bound.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        View chat = rowOf(list, "com.example.chat");
        assertEquals("Chat", ((TextView) chat.findViewById(R.id.tvAppName)).getText().toString());
        assertNotNull(((ImageView) chat.findViewById(R.id.icon)).getDrawable());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.switchon).getVisibility());
        assertEquals(View.VISIBLE, rowOf(list, "com.example.browser").findViewById(R.id.switchoff).getVisibility());

        // One click on the row's switch area flips chat from granted to revoked. It also writes to
        // the kill list, which a fresh AppScanner then reports.
        chat.findViewById(R.id.switchrel).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.switchoff).getVisibility());
        assertEquals("Chat has revoked background Internet Permission!", ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Arrays.asList("com.example.browser (revoked)", "com.example.chat (revoked)"),
                packages(new AppScanner(app).loadInternetApps()));

        // A second click flips chat back: its row leaves the kill list, while browser stays
        // revoked.
        chat.findViewById(R.id.switchrel).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.switchon).getVisibility());
        assertEquals("Chat has granted background Internet Permission!", ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Arrays.asList("com.example.browser (revoked)", "com.example.chat"),
                packages(new AppScanner(app).loadInternetApps()));
    }

    private RecyclerView findList(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages are matched by type and id, because the pager may hold several page views at
            // once.
            if (page instanceof RecyclerView && page.getId() == R.id.app_usage_recyclerView) {
                return (RecyclerView) page;
            }
        }
        return null;
    }

    private View rowOf(RecyclerView list, String packageName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are found by the package-name text rather than by position, so the test does
            // not depend on the adapter's order.
            if (((TextView) row.findViewById(R.id.tvPackge)).getText().toString().equals(packageName)) {
                return row;
            }
        }
        throw new AssertionError(packageName + " is not listed");
    }

    @Test
    public void revokedAppWithAStyledLabelIsListedByItsText() {
        // The label is a SpannableString rather than a plain String.
        install("com.example.styled", new android.text.SpannableString("Styled"), 0, Manifest.permission.INTERNET);
        new KillAppDbHelper(app).addKillApp("com.example.styled");
        for (AppInfo info : new AppScanner(app).loadInternetApps()) {
            if (info.packageName.equals("com.example.styled")) {
                // assertEquals calls String.equals, which only matches another String, so this
                // passes only if label holds the plain text and not the spannable.
                assertEquals("Styled", info.label);
                assertFalse(info.granted);
                return;
            }
        }
        throw new AssertionError("com.example.styled is not listed");
    }

    @Test
    public void killListKeepsOneRowPerPackage() {
        KillAppDbHelper db = new KillAppDbHelper(app);
        db.addKillApp("com.example.chat");
        // Adding the same package twice must still leave a single row, as the count check below
        // shows.
        db.addKillApp("com.example.chat");
        // db.database is read directly next, so the writable database is opened first.
        db.openWritableDatabase();
        Cursor rows = db.database.rawQuery("select * from Killapps where Package=?", new String[]{"com.example.chat"});
        assertEquals(1, rows.getCount());
        rows.close();
        assertTrue(db.isKilled("com.example.chat"));

        db.removeKillApp("com.example.chat");
        assertFalse(db.isKilled("com.example.chat"));
    }
}
