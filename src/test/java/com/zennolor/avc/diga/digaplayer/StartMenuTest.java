/*
 * Walks the start menu through its first run. The intro dialog shows once and stays closed across
 * pause and resume. Local playback, on button1, needs Wi-Fi: without it a message is shown and
 * nothing starts, and with it StartActivity opens. The info dialog shows the version and opens the
 * support page in a browser intent.
 */
package com.zennolor.avc.diga.digaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start menu: the first-run intro once, local playback by Wi-Fi, the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartMenuTest {

    private final SharedObjectsApp app = (SharedObjectsApp) RuntimeEnvironment.getApplication();

    @Test
    public void startMenu() {
        // These flags make the menu offer remote recording; on the first setup the intro dialog is
        // shown.
        app.setCountryForRemoteRecording(1);
        app.setDetectedRemoteRecordingModel(true);
        ActivityController<StartMenu> controller = Robolectric.buildActivity(StartMenu.class).setup();
        StartMenu menu = controller.get();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(intro.isShowing());
        intro.findViewById(R.id.cancel).performClick();
        // Idling lets the cancel click's dismissal run before checking that the intro is closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(intro.isShowing());
        controller.pause().resume();
        // After pause and resume, the latest dialog is still the closed intro, so no second intro
        // was created.
        assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched through the shadowed WifiManager, which the menu reads when button1 is
        // pressed.
        wifi.setWifiEnabled(false);
        menu.findViewById(R.id.button1).performClick();
        assertEquals(menu.getString(R.string.S48_NO_CONNECT_WIFI),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(menu).getNextStartedActivity());
        wifi.setWifiEnabled(true);
        menu.findViewById(R.id.button1).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.VERSION) + " 1.0",
                ((TextView) info.findViewById(R.id.version_number)).getText().toString());
        // The support button starts an ACTION_VIEW intent for the support page instead of showing
        // it inside the app.
        info.findViewById(R.id.supportPage).performClick();
        Intent support = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://av.jpn.support.zennolor.com/support/global/cs/bd/app/index.html", support.getDataString());
    }
}
