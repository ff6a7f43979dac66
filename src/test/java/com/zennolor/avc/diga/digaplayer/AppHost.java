/*
 * Runs the app screen by screen under Robolectric with native graphics. Starting from the
 * package's launch intent, it builds each activity, lets the main looper run and saves the screen
 * as a numbered PNG. It then waits for the app to start the next activity. The loop ends when no
 * new activity has started within QUIET_STEPS waits, so the run follows whatever chain of screens
 * the app opens by itself. The local recorder and service servers are started before the test and
 * stopped after it.
 */
package com.zennolor.avc.diga.digaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.recorder.RecorderStandIn;
import standin.remote.RemoteServiceStandIn;

/**
 * The start: runs the app as its host would, under Robolectric. It starts the launcher activity
 * of the manifest, then each activity the app starts, prints each screen's class and writes each
 * screen to target/screens/. The recorder stand-in (stubs/recorder) and the remote-recording service
 * stand-in (stubs/remote) run beside it on 127.0.0.1.
 * Run it with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** Looper time the host waits for the app's own timers before it looks for the next screen. */
    private static final Duration STEP = Duration.ofSeconds(1);
    /**
     * With STEP at one second, the host gives up after about 10 quiet seconds.
     */
    private static final int QUIET_STEPS = 10;

    private final RecorderStandIn recorder = new RecorderStandIn();
    private RemoteServiceStandIn service;

    @Before
    public void startStandIns() throws Exception {
        recorder.start();
        service = RemoteServiceStandIn.start();
    }

    @After
    public void stopStandIns() {
        recorder.stop();
        service.close();
    }

    @Test
    public void run() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        int count = 0;
        while (next != null) {
            // The next class to build comes from the started intent's component.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so it is visible before
            // the capture.
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            count++;
            System.out.println("screen " + count + ": " + type.getSimpleName());
            // Runs the work already posted to the main looper so the first frame shows its
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            save(activity, new File(screens, String.format("%02d-%s.png", count, type.getSimpleName())));
            next = null;
            // Each step advances the looper clock by STEP and then checks whether the app started
            // an activity.
            for (int quiet = 0; quiet < QUIET_STEPS && next == null; quiet++) {
                shadowOf(Looper.getMainLooper()).idleFor(STEP);
                // getNextStartedActivity consumes the intent it returns, so each screen is taken
                // only once.
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) {
                    // idleFor only moves the looper's clock; this real sleep gives the app's other
                    // threads, such as network work, real time to finish.
                    Thread.sleep(STEP.toMillis()); // background work of the app goes on meanwhile
                }
            }
        }
        System.out.println("no further screen was started; screens are in " + screens.getPath());
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // A window that was never laid out has zero size, and no image is written for it.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
