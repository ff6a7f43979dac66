/*
 * Drives signing in to the remote-recording service from StartMenu against a local
 * RemoteServiceStandIn, which is started fresh before each test and closed after it. The setup
 * puts the app past its first-run steps, so that the start menu's button2 leads into remote
 * recording. One test follows a first sign-in to the service page, then checks that a new start
 * menu signs in without asking again. The other walks through the error dialogs in order: an
 * unconfirmed account, a wrong stored password, and a service that can no longer be reached.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RemoteFixture.ID;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.PASS;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.await;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.dialogAfter;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.message;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.remote.RemoteServiceStandIn;

/** Sign in from the start menu, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSignInTest {

    /**
     * The application object holds the state the screens read, such as country, login flags and
     * the stored ID and password, so the tests set that state directly instead of going through
     * the screens.
     */
    private final SharedObjectsApp app = (SharedObjectsApp) RuntimeEnvironment.getApplication();
    private RemoteServiceStandIn service;

    @Before
    public void startService() throws Exception {
        // A new service for every test, so accounts and recorders added by one test never reach
        // another; stopService closes it.
        service = RemoteServiceStandIn.start();
        // These three flags together put the app past country choice, model detection and the
        // start screen, so StartMenu offers sign-in right away.
        app.setCountryForRemoteRecording(1);
        app.setDetectedRemoteRecordingModel(true);
        app.setStartDone(true);
    }

    @After
    public void stopService() {
        service.close();
    }

    @Test
    public void signInOpensTheServiceAndLaterSignsInByItself() throws Exception {
        // The last argument marks the account confirmed; signInErrorsAreShown passes false and
        // gets the mail-confirmation message until confirm is called.
        service.addAccount(ID, PASS, true);
        service.addRecorder(ID, "DMR0001", "rec-pass");
        StartMenu menu = Robolectric.buildActivity(StartMenu.class).setup().get();
        menu.findViewById(R.id.button2).performClick();
        // With no earlier sign-in, button2 leads to RemoteRecordingLogin2; once
        // setSignDoneBoolean(true) is set, it leads to RemoteRecordingLogin1 instead, as the
        // second test shows.
        RemoteRecordingLogin2 login = next(RemoteRecordingLogin2.class);
        RemoteFixture.type(login, ID, PASS);
        login.findViewById(R.id.sign).performClick();

        DimoraBrowse browse = next(DimoraBrowse.class);
        String page = shadowOf((WebView) browse.findViewById(R.id.webView1)).getLastLoadedUrl();
        // The URL is also the assertion message, so a failure shows the page that was really
        // loaded; it must carry the app's language code and the login path.
        assertTrue(page, page.startsWith("https://www.rec.zennolor.com/" + app.getLangCode() + "/app/login/"));
        assertTrue(app.getisLogin());

        // A new StartMenu reads the stored login, and its label shows the ID after a single
        // leading space.
        menu = Robolectric.buildActivity(StartMenu.class).setup().get();
        assertEquals(" " + ID, ((TextView) menu.findViewById(R.id.textViewLoginID)).getText().toString());
        menu.findViewById(R.id.button2).performClick();
        browse = next(DimoraBrowse.class);
        String again = shadowOf((WebView) browse.findViewById(R.id.webView1)).getLastLoadedUrl();
        // The second visit must load a different page from the login page, showing that the stored
        // credentials were used without typing them again.
        assertTrue(again, again.startsWith("https://www.rec.zennolor.com/") && !again.equals(page));
    }

    @Test
    public void signInErrorsAreShown() throws Exception {
        service.addAccount(ID, PASS, false);
        app.setSignDoneBoolean(true);
        StartMenu menu = Robolectric.buildActivity(StartMenu.class).setup().get();
        menu.findViewById(R.id.button2).performClick();
        RemoteRecordingLogin1 login = next(RemoteRecordingLogin1.class);
        RemoteFixture.type(login, ID, PASS);
        login.findViewById(R.id.sign).performClick();
        // Null means there is no earlier dialog to tell apart; later calls pass the last dialog
        // seen, so each check reads a newly shown one.
        AlertDialog shown = dialogAfter(null);
        assertEquals(login.getString(R.string.S50_GO_TO_MAIL, ID), message(shown));

        // Once the account is confirmed, the same click succeeds; the device list is awaited
        // instead of read once, because it starts only after the sign-in answer.
        service.confirm(ID);
        login.findViewById(R.id.sign).performClick();
        Intent devices = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(DeviceListView.class.getName(), devices.getComponent().getClassName());
        assertTrue(devices.getBooleanExtra("RemoteRecordingMode", false));

        // This fakes a signed-in state with a password the service rejects, so the menu's
        // automatic sign-in fails with S52, and its positive button sends the user back to Login1
        // and finishes the menu.
        app.setisLogin(true);
        app.setUserPassString("Wrong#123");
        menu = Robolectric.buildActivity(StartMenu.class).setup().get();
        menu.findViewById(R.id.button2).performClick();
        shown = dialogAfter(shown);
        assertEquals(menu.getString(R.string.S52_CANNOT_LOGIN), message(shown));
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(RemoteRecordingLogin1.class);
        assertTrue(menu.isFinishing());

        // Closing the service here makes the next automatic sign-in fail to connect, which must
        // show S100 rather than the wrong-password message.
        service.close();
        menu = Robolectric.buildActivity(StartMenu.class).setup().get();
        menu.findViewById(R.id.button2).performClick();
        assertEquals(menu.getString(R.string.S100_CONNECTED_ERROR), message(dialogAfter(shown)));
    }
}
