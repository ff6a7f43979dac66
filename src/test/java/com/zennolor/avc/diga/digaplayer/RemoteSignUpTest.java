/*
 * Checks signing up from the sign-in screen against a local RemoteServiceStandIn. openSignUp
 * reaches RemoteRecordingRegist the way a user does, and both tests reuse that one screen. The
 * first test checks what a successful sign-up stores in the app and on the service, and which page
 * it opens. The second sends invalid, taken and unreachable cases one after another through the
 * same form, and checks that each one shows its own dialog and stores nothing.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RemoteFixture.ID;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.PASS;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.dialogAfter;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.message;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.next;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.remote.RemoteServiceStandIn;

/** Sign up from the start menu's sign-in screen, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSignUpTest {

    private final SharedObjectsApp app = (SharedObjectsApp) RuntimeEnvironment.getApplication();
    private RemoteServiceStandIn service;
    /**
     * The same registration screen serves every case in a test, so fields typed for one case stay
     * filled until the next type call.
     */
    private RemoteRecordingRegist regist;

    @Before
    public void openSignUp() throws Exception {
        service = RemoteServiceStandIn.start();
        app.setCountryForRemoteRecording(1);
        app.setDetectedRemoteRecordingModel(true);
        app.setStartDone(true);
        StartMenu menu = Robolectric.buildActivity(StartMenu.class).setup().get();
        menu.findViewById(R.id.button2).performClick();
        // Login2 is the screen shown before any sign-in; its noaccount button is the only way into
        // registration used here.
        next(RemoteRecordingLogin2.class).findViewById(R.id.noaccount).performClick();
        regist = next(RemoteRecordingRegist.class);
    }

    @After
    public void stopService() {
        service.close();
    }

    @Test
    public void signUpOpensTheRegistrationPage() throws Exception {
        type(regist, ID, PASS);
        regist.findViewById(R.id.regist).performClick();

        // A successful sign-up does four things: it creates the account on the service, sets the
        // sign-done flag, keeps the ID and password in the app, and opens the registration page
        // for the app's language.
        DimoraBrowseSignin page = next(DimoraBrowseSignin.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.rec.zennolor.com/" + app.getLangCode() + "/app/registration/"));
        assertTrue(service.hasAccount(ID));
        assertTrue(app.getSignDoneBoolean());
        assertEquals(ID, app.getUserIDString());
        assertEquals(PASS, app.getUserPassString());
    }

    @Test
    public void signUpErrorsAreShown() throws Exception {
        service.addAccount("taken@example.com", PASS, true);
        // Each row holds an ID, a password and the message expected: an ID with no domain ending,
        // a six-character password, and the ID registered just above.
        String[][] cases = {
                {"mia@example", PASS, regist.getString(R.string.S86_INVALID_INFO_ID)},
                {ID, "short1", regist.getString(R.string.S87__INVALID_INFO_PASSWD)},
                {"taken@example.com", PASS, regist.getString(R.string.S_104_ALREADY_REGISTERED_ID)},
        };
        AlertDialog shown = null;
        for (String[] c : cases) {
            type(regist, c[0], c[1]);
            regist.findViewById(R.id.regist).performClick();
            // Passing the previous dialog makes every case wait for a dialog of its own, so a
            // stale message can't satisfy the next assertion.
            shown = dialogAfter(shown);
            // The typed ID is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[2], message(shown));
        }
        // With the service closed, the same click resends the last typed case, which now fails to
        // connect instead of being reported as already registered.
        service.close();
        regist.findViewById(R.id.regist).performClick();
        assertEquals(regist.getString(R.string.S100_CONNECTED_ERROR), message(dialogAfter(shown)));
        // None of the failing attempts set the sign-done flag or created the test ID's account.
        assertFalse(app.getSignDoneBoolean());
        assertFalse(service.hasAccount(ID));
    }
}
