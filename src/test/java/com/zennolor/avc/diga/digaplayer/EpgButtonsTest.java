/*
 * Signs in to the remote-recording service from the channel list's EPG button and then opens
 * DimoraBrowse. The setup registers an account on the local service server and stores the
 * recorder's ID, password and name in SharedObjectsApp. The test types the account into
 * RemoteRecordingLogin1 and accepts the add-recorder dialog. It then checks that the service now
 * lists the recorder. Finally it opens the recording list and expects its EPG button to lead to
 * DimoraBrowse as well.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RemoteFixture.ID;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.PASS;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.dialogAfter;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.message;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.recorder.Content;
import standin.remote.RemoteServiceStandIn;

/** The EPG buttons of the channel and recording lists sign in, then open the service. */
@RunWith(RobolectricTestRunner.class)
public class EpgButtonsTest {

    private final SharedObjectsApp app = (SharedObjectsApp) RuntimeEnvironment.getApplication();
    private RemoteServiceStandIn service;
    private Content.Device recorder;

    @Before
    public void startStandIns() throws Exception {
        service = RemoteServiceStandIn.start();
        // The account the test signs in with.
        service.addAccount(ID, PASS, true);
        recorder = RecorderFixture.start().content().device;
        // A country must be set before the remote-recording screens are used.
        app.setCountryForRemoteRecording(1);
        app.setSignDoneBoolean(true);
        // as the device list stores them when the recorder is picked
        app.setDeviceIDString(recorder.deviceId);
        app.setDevicePassString(recorder.devicePass);
        app.setDeviceName(recorder.friendlyName);
    }

    @After
    public void stopStandIns() {
        service.close();
        RecorderFixture.stop();
    }

    @Test
    public void epgButtonsSignInThenOpenTheService() throws Exception {
        ChannelListView channels = RecorderFixture.connect();
        channels.findViewById(R.id.EPGButton).performClick();
        RemoteRecordingLogin1 login = next(RemoteRecordingLogin1.class);
        RemoteFixture.type(login, ID, PASS);
        login.findViewById(R.id.sign).performClick();
        // After signing in, the app asks whether to add the current recorder; the test accepts.
        AlertDialog add = dialogAfter(null);
        assertEquals(login.getString(R.string.S49_ADD_RECORDER), message(add));
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(DimoraBrowse.class);
        // The service stores the recorder under the account once the dialog is accepted.
        assertTrue(service.recorders(ID).containsKey(recorder.deviceId));

        channels.findViewById(R.id.recListButton).performClick();
        RecordingListView recordings = next(RecordingListView.class);
        // Waits for the recordings to load before the next button is pressed.
        RecorderFixture.waitRecordingSearch();
        recordings.findViewById(R.id.EPGButton).performClick();
        next(DimoraBrowse.class);
    }
}
