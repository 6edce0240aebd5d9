/*
 * The start: Robolectric plays the Android host. It creates the Application, launches MainActivity
 * through its launcher intent, hands each service the app starts to Robolectric, keeps the main
 * looper running for -Dstart.seconds (default 10) and writes what the screen shows to
 * -Dstart.png (default target/screen.png). The stub speed-test service runs on 127.0.0.1 and the
 * app's "speedtest.service" setting points at it. Run: mvn -B test -Dtest=StartApp
 */
package com.talvovan.speedmeter.speedtest4g;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.talvovan.speedmeter.speedtest4g.speedtest.ServerFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import speedtestservice.StubSpeedTestService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        int seconds = Integer.getInteger("start.seconds", 10);
        String png = System.getProperty("start.png", "target/screen.png");

        StubSpeedTestService speedTestService = new StubSpeedTestService(48.85, 2.35,
                new String[]{"Paris", "48.86", "2.34"}, new String[]{"London", "51.51", "-0.13"},
                new String[]{"New York", "40.71", "-74.01"});
        System.setProperty(ServerFinder.SERVICE_PROPERTY, speedTestService.getAddress());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();

        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started)
                        .create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        speedTestService.stop();
        System.out.println("Screen written to " + png);
    }
}
