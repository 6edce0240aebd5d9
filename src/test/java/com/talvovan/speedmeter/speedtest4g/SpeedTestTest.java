/*
 * End-to-end tests of the speed test on MainActivity's third pager page, run against
 * StubSpeedTestService. The stub's address reaches ServerFinder through a system property. The
 * test threads are separate from the activity's background work, so each test polls the start
 * button's text and idles the main looper between polls to run whatever has been posted. The last
 * two tests drive ServerFinder and PingTester as threads on their own, through start, join and
 * isFinished.
 */
package com.talvovan.speedmeter.speedtest4g;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.Service.DataService;
import com.talvovan.speedmeter.speedtest4g.speedtest.PingTester;
import com.talvovan.speedmeter.speedtest4g.speedtest.ServerFinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import speedtestservice.StubSpeedTestService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    private StubSpeedTestService service;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() throws Exception {
        // This static flag is set before any activity is built and is never reset here, so it
        // stays true for later tests in the same JVM.
        DataService.isRunning = true;
        // the client is in Paris; the closest server, Paris, is listed second
        service = new StubSpeedTestService(48.85, 2.35, new String[]{"New York", "40.71", "-74.01"},
                new String[]{"Paris", "48.86", "2.34"}, new String[]{"London", "51.51", "-0.13"});
        // The property must be set before the activity starts a search. The slow-service test
        // overwrites it, and tearDown clears it either way.
        System.setProperty(ServerFinder.SERVICE_PROPERTY, service.getAddress());
    }

    @After
    public void tearDown() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        service.stop();
        System.clearProperty(ServerFinder.SERVICE_PROPERTY);
    }

    private MainActivity openSpeedTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) activity.get().findViewById(R.id.pager)).setCurrentItem(2);
        // Idling runs the page's pending setup, so the views below can be found.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.get();
    }

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void speedTestRunsAgainstTheClosestServer() throws Exception {
        MainActivity main = openSpeedTab();
        Button start = main.findViewById(R.id.btnQuickTest);
        PointerSpeedometer speedometer = main.findViewById(R.id.speedView);
        start.performClick();
        assertEquals("Please wait...", start.getText().toString());

        boolean pingShown = false, downloadShown = false, uploadShown = false, needleMoved = false;
        // A 60-second deadline. If it passes, the loop ends and the assertion after it fails on
        // the button text.
        long end = System.currentTimeMillis() + 60000;
        while (!start.getText().toString().equals("Test again") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Each flag is OR-ed so it records whether its state was seen at any poll. The values
            // change while the test runs, and the needle returns to 0 at the end.
            pingShown |= text(main, R.id.txtPingValue).endsWith(" ms");
            downloadShown |= text(main, R.id.txtDownloadValue).endsWith(" Mbps");
            uploadShown |= text(main, R.id.txtUploadValue).endsWith(" Mbps");
            needleMoved |= speedometer.getSpeed() > 0;
        }
        assertEquals("Test again", start.getText().toString());
        assertTrue(pingShown && downloadShown && uploadShown && needleMoved);
        assertTrue(Double.parseDouble(text(main, R.id.txtPingValue).replace(" ms", "")) > 0);
        assertTrue(Double.parseDouble(text(main, R.id.txtDownloadValue).replace(" Mbps", "")) > 0);
        assertTrue(Double.parseDouble(text(main, R.id.txtUploadValue).replace(" Mbps", "")) > 0);
        assertEquals(0f, speedometer.getSpeed(), 0);
        // Only Paris (id 2) may receive download or upload requests; the two farther servers must
        // get none.
        assertTrue(service.requestsTo(2) > 0);
        assertEquals(0, service.requestsTo(1) + service.requestsTo(3));

        // a second after the result an interstitial is asked for; none is ever served
        long asked = interstitialRequests();
        // idleFor advances the looper clock by 1.1 s and runs the tasks delayed within that time.
        // That is where the "Ads num :-" log line is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(interstitialRequests() > asked);
    }

    private long interstitialRequests() {
        // Counts log entries rather than ads shown, because the ad stubs always report no fill.
        return ShadowLog.getLogsForTag("Advert random").stream().filter(item -> item.msg.startsWith("Ads num :-")).count();
    }

    @Test
    public void unreachableServiceShowsTheErrorAndTryAgain() throws Exception {
        // With the service already stopped, the config request cannot connect, so the error path
        // must show its toast and re-enable the button.
        service.stop();
        MainActivity main = openSpeedTab();
        Button start = main.findViewById(R.id.btnQuickTest);
        clickAndWaitForTryAgain(start, 30000);
        assertEquals("Can't find the best server, please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceTooSlowForAMinuteLetsTheTestBeTriedAgain() throws Exception {
        // Port 0 picks any free port. A backlog of 1 is enough for the single connection the
        // trickle thread accepts.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // answers, then sends a space every three seconds, so no read times out
            Thread trickle = new Thread(() -> {
                try (Socket client = slow.accept()) {
                    OutputStream out = client.getOutputStream();
                    // There is no Content-Length and the protocol is HTTP/1.0, so the body only
                    // ends when the socket closes. Thirty spaces three seconds apart last about 90
                    // s, longer than the 75 s wait, so the app must give up on its own overall
                    // limit.
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n".getBytes());
                    for (int i = 0; i < 30; i++) {
                        out.write(' ');
                        out.flush();
                        Thread.sleep(3000);
                    }
                } catch (Exception ignored) {
                }
            });
            trickle.start();
            System.setProperty(ServerFinder.SERVICE_PROPERTY, "http://127.0.0.1:" + slow.getLocalPort());
            MainActivity main = openSpeedTab();
            Button start = main.findViewById(R.id.btnQuickTest);
            clickAndWaitForTryAgain(start, 75000);
            // The interrupt breaks the sleep so the thread ends. try-with-resources then closes
            // the listening socket.
            trickle.interrupt();
        }
    }

    // starts a test and waits until the button offers to try again, enabled
    private void clickAndWaitForTryAgain(Button start, long millis) throws InterruptedException {
        start.performClick();
        long end = System.currentTimeMillis() + millis;
        while (!start.getText().toString().equals("Try again") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Try again", start.getText().toString());
        // Besides the text, the button must be clickable again for a retry.
        assertTrue(start.isEnabled());
    }

    @Test
    public void serverListIsParsedIntoUrlsAndDetails() throws Exception {
        ServerFinder finder = new ServerFinder();
        finder.start();
        // join waits up to 20 s. isFinished then tells whether the search completed within that
        // time or is still running.
        finder.join(20000);
        assertTrue(finder.isFinished());
        assertEquals(48.85, finder.getLatitude(), 1e-9);
        assertEquals(2.35, finder.getLongitude(), 1e-9);
        assertEquals(3, finder.getServers().size());
        // Entry 2 must be server id 2, Paris. Its details follow the order lat, lon, name,
        // country, cc, sponsor, host, taken from the attributes the stub writes.
        assertEquals(service.getAddress() + "/s2/upload.php", finder.getServers().get(2));
        assertEquals(Arrays.asList("48.86", "2.34", "Paris", "Loopback", "LO", "Stub", "127.0.0.1:8080"),
                finder.getServerDetails().get(2));
    }

    @Test
    public void pingAveragesRepliesAndGivesZeroWithoutAny() throws Exception {
        PingTester loopback = new PingTester("127.0.0.1", 2);
        loopback.start();
        loopback.join(20000);
        assertTrue(loopback.isFinished());
        assertTrue(loopback.getAvgRtt() > 0);
        assertTrue(loopback.getInstantRtt() > 0);

        // The .invalid top-level domain is reserved and never resolves, so no reply arrives and
        // the average must stay 0.0.
        PingTester nowhere = new PingTester("no-such-host.invalid", 2);
        nowhere.start();
        nowhere.join(20000);
        assertTrue(nowhere.isFinished());
        assertEquals(0.0, nowhere.getAvgRtt(), 0);
    }
}
