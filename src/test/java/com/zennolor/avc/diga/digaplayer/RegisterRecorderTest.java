/*
 * Registers the recorder with an account on RemoteServiceStandIn, starting from the
 * remote-recording settings, then checks that picking the same recorder again is refused as
 * already registered. startStandIns starts the service with one account and starts the recorder
 * through RecorderFixture. It also sets the app's country and done flags before any screen is
 * built, and stopStandIns closes both.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RemoteFixture.ID;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.PASS;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.dialogAfter;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.message;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.recorder.Content;
import standin.remote.RemoteServiceStandIn;

/** Register the recorder with the account, from the remote-recording settings. */
@RunWith(RobolectricTestRunner.class)
public class RegisterRecorderTest {

    /**
     * The Robolectric application is shared by the test and every screen it builds, so flags set
     * here are the ones the screens read.
     */
    private final SharedObjectsApp app = (SharedObjectsApp) RuntimeEnvironment.getApplication();
    private RemoteServiceStandIn service;
    /**
     * The recorder's device content; its deviceId, devicePass and friendlyName are what
     * registration must send and show.
     */
    private Content.Device recorder;

    @Before
    public void startStandIns() throws Exception {
        service = RemoteServiceStandIn.start();
        service.addAccount(ID, PASS, true);
        recorder = RecorderFixture.start().content().device;
        recorder.bbrVersion = 4; // a recorder that supports remote recording
        app.setCountryForRemoteRecording(1);
        app.setSignDoneBoolean(true);
        app.setStartDone(true);
    }

    @After
    public void stopStandIns() {
        service.close();
        RecorderFixture.stop();
    }

    /** Remote-recording settings → device list in remote mode → tap the recorder. */
    private static void pickTheRecorder() throws InterruptedException {
        // button3 of the settings opens the device list in remote mode. The helper waits for
        // exactly one row and taps it.
        Robolectric.buildActivity(RemoteRecordingSettings.class).setup().get().findViewById(R.id.button3).performClick();
        DeviceListView devices = next(DeviceListView.class);
        RecorderFixture.waitFor("the recorder to be listed", () -> RecorderFixture.rows(devices.getListView(), R.id.diga_name).size() == 1);
        RecorderFixture.clickRow(devices.getListView(), 0);
    }

    @Test
    public void registerTheRecorderThenItIsAlreadyRegistered() throws Exception {
        pickTheRecorder();
        RemoteRecordingLogin1 login = next(RemoteRecordingLogin1.class);
        // Signing in with the account's ID and pass registers the picked recorder and opens
        // DimoraBrowse.
        RemoteFixture.type(login, ID, PASS);
        login.findViewById(R.id.sign).performClick();
        next(DimoraBrowse.class);
        // The service must then hold exactly one recorder for the account: the device's ID with
        // its pass.
        assertEquals(Map.of(recorder.deviceId, recorder.devicePass), service.recorders(ID));

        // A second pick of the same recorder shows a dialog whose message is the
        // already-registered text followed by the friendly name. dialogAfter(null) accepts any
        // dialog that is showing.
        pickTheRecorder();
        assertEquals(app.getString(R.string.S51_ALREADY_REGIST) + recorder.friendlyName, message(dialogAfter(null)));
        // The refusal leaves the app logged in.
        assertTrue(app.getisLogin());
    }
}
