/*
 * Checks the Splash launcher: it starts nothing while the logo shows and, after three seconds,
 * routes by the state stored on the app. Without a country, it goes to SettingsCountry. With a
 * country, it goes to StartMenu only when remote recording is possible (a detected model, or an
 * earlier sign-up), and to StartActivity otherwise. Back during the logo cancels the routing.
 */
package com.zennolor.avc.diga.digaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher activity shows the logo, then routes by the stored state. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final SharedObjectsApp app = (SharedObjectsApp) RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new Splash from the real launch intent. It checks that nothing starts
     * before three seconds of main-looper time pass, then returns the route and checks that the
     * splash finished.
     */
    private Intent routeFromSplash() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.get().isFinishing());
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void firstStartAsksForTheCountry() {
        assertEquals(SettingsCountry.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    @Test
    public void backDuringTheLogoOpensNothing() {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        splash.get().onBackPressed();
        // Destroying the splash after Back must cancel the delayed route, so nothing starts once
        // the delay has passed.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void laterStartOpensStartMenuOnlyForRemoteRecording() {
        // A country alone leads to StartActivity; either a detected model or a done sign-up then
        // leads to StartMenu.
        app.setCountryForRemoteRecording(1);
        assertEquals(StartActivity.class.getName(), routeFromSplash().getComponent().getClassName());

        app.setDetectedRemoteRecordingModel(true);
        assertEquals(StartMenu.class.getName(), routeFromSplash().getComponent().getClassName());

        app.setDetectedRemoteRecordingModel(false);
        app.setSignDoneBoolean(true);
        assertEquals(StartMenu.class.getName(), routeFromSplash().getComponent().getClassName());
    }
}
