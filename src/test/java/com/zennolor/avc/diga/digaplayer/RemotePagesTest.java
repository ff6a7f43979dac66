/*
 * Checks the web-view screens of the remote service by building each one and calling its
 * WebViewClient directly with page URLs, instead of loading pages. signedIn stores a login before
 * each test. assertLeft checks that the page went to StartMenu, finished and cleared the stored
 * login, then stores the login again so one test can leave several pages in turn. infoPages
 * follows the info links and the password-reset flow, and leavingThroughTheExitPages feeds each
 * browsing screen the logout, withdrawal and error pages.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RemoteFixture.ID;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.PASS;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.message;
import static com.zennolor.avc.diga.digaplayer.RemoteFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The info pages, and leaving the service's pages, which clears the stored login. */
@RunWith(RobolectricTestRunner.class)
public class RemotePagesTest {

    /**
     * This is the prefix of the service's own pages, to which each exit path is appended.
     */
    private static final String SERVICE = "https://www.rec.zennolor.com/";
    private final SharedObjectsApp app = (SharedObjectsApp) RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() {
        app.setCountryForRemoteRecording(1);
        app.setSignDoneBoolean(true);
        app.setStartDone(true);
        app.setUserIDString(ID);
        app.setUserPassString(PASS);
    }

    private static WebView web(Activity page) {
        return page.findViewById(R.id.webView1);
    }

    /** Asserts that the page has gone back to the start menu and the stored login is cleared. */
    private void assertLeft(Activity page) throws InterruptedException {
        // Waits for the page to start StartMenu before checking that it finished and cleared the
        // login.
        next(StartMenu.class);
        assertTrue(page.isFinishing());
        assertFalse(app.getisLogin());
        assertEquals("", app.getUserIDString());
        assertEquals("", app.getUserPassString());
        // Stores the login again, so the next exit has something to clear; without this, later
        // checks would pass even if nothing were cleared.
        app.setisLogin(true);
        app.setUserIDString(ID);
        app.setUserPassString(PASS);
    }

    @Test
    public void infoPages() throws Exception {
        StartMenu menu = Robolectric.buildActivity(StartMenu.class).setup().get();
        // button2 of the start menu opens the login screen, whose forget button opens the info
        // page on the password-reset address.
        menu.findViewById(R.id.button2).performClick();
        next(RemoteRecordingLogin1.class).findViewById(R.id.forget).performClick();
        DimoraBrowseForInfo info = next(DimoraBrowseForInfo.class);
        assertEquals("https://www.service.example/forgot-password/", shadowOf(web(info)).getLastLoadedUrl());
        WebViewClient client = shadowOf(web(info)).getWebViewClient();
        // The send-mail page starting does not start a screen; only its onPageFinished leads back
        // to the start menu.
        client.onPageStarted(web(info), SERVICE + "forgot-password/send-mail/", null);
        assertNull(shadowOf(app).getNextStartedActivity());
        client.onPageFinished(web(info), SERVICE + "forgot-password/send-mail/");
        assertLeft(info);

        // The register screen's support and help buttons open the same help page, with and without
        // the support anchor.
        RemoteRecordingRegist regist = Robolectric.buildActivity(RemoteRecordingRegist.class).setup().get();
        regist.findViewById(R.id.supportdev).performClick();
        assertEquals("https://www.service.example/help/#pgSupport", shadowOf(web(next(DimoraBrowseForInfo.class))).getLastLoadedUrl());
        regist.findViewById(R.id.help).performClick();
        assertEquals("https://www.service.example/help/", shadowOf(web(next(DimoraBrowseForInfo.class))).getLastLoadedUrl());
    }

    @Test
    public void leavingThroughTheExitPages() throws Exception {
        // Every browsing screen gets both exit pages. Each round builds a fresh page because the
        // earlier one has finished.
        for (Class<? extends Activity> type : java.util.List.of(DimoraBrowse.class, DimoraBrowseSignin.class, DimoraBrowseForInfo.class)) {
            for (String exit : new String[] {"logout/", "setting/account/withdrawal/completed/"}) {
                Activity page = Robolectric.buildActivity(type).setup().get();
                shadowOf(web(page)).getWebViewClient().onPageStarted(web(page), SERVICE + exit, null);
                assertLeft(page);
            }
            Activity page = Robolectric.buildActivity(type).setup().get();
            // The error page shows the connected-error dialog. Pressing its positive button and
            // idling the looper runs the leaving step.
            shadowOf(web(page)).getWebViewClient().onPageStarted(web(page), SERVICE + "err/", null);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(page.getString(R.string.S100_CONNECTED_ERROR), message(error));
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertLeft(page);
        }
        // While the screen is paused, the error page leaves for the start menu without the
        // dialog's button being pressed.
        ActivityController<DimoraBrowse> paused = Robolectric.buildActivity(DimoraBrowse.class).setup().pause();
        shadowOf(web(paused.get())).getWebViewClient().onPageStarted(web(paused.get()), SERVICE + "err/", null);
        assertLeft(paused.get());
    }
}
