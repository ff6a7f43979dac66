/*
 * Tests the rules that the remote-recording screens rest on, without a network. It checks stored
 * credentials read back through SharedObjectsApp, and how HTTPAccessDimora handles replies and the
 * form it posts. Replying overrides postHTTPSClienttoTarget, so HTTPLoginDemora and
 * HTTPRegisterDemora run their own parsing over a reply the test sets and leave behind the body
 * they posted. The last test shifts the default time zone for its duration and then restores it.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.privora.Android.DIGAremote.http.HTTPAccessDimora.LoginRetCode.LoginRetCode_ERR_AUTH;
import static com.privora.Android.DIGAremote.http.HTTPAccessDimora.LoginRetCode.LoginRetCode_ERR_SYS;
import static com.privora.Android.DIGAremote.http.HTTPAccessDimora.LoginRetCode.LoginRetCode_STS_AUTH;
import static com.privora.Android.DIGAremote.http.HTTPAccessDimora.LoginRetCode.LoginRetCode_STS_REGIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privora.Android.DIGAremote.http.HTTPAccessDimora;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that remote recording rests on: stored credentials, the service's replies. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest {

    private final SharedObjectsApp app = (SharedObjectsApp) RuntimeEnvironment.getApplication();

    /** HTTPAccessDimora with the service's reply given, keeping the form body it posts. */
    private static final class Replying extends HTTPAccessDimora {
        /**
         * This reply is returned for every post until the test changes it.
         */
        String reply;
        /**
         * Holds the content of the last post.
         */
        String body;

        @Override
        public String postHTTPSClienttoTarget(String host, String path, String content) {
            body = content;
            return reply;
        }
    }

    @Test
    public void storedCredentialsRoundTripThroughTheCipher() {
        app.setUserIDString(RemoteFixture.ID);
        app.setUserPassString(RemoteFixture.PASS);
        app.setDeviceIDString("DMR0001");
        app.setDevicePassString("rec-pass");
        assertEquals(RemoteFixture.ID, app.getUserIDString());
        assertEquals(RemoteFixture.PASS, app.getUserPassString());
        assertEquals("DMR0001", app.getDeviceIDString());
        assertEquals("rec-pass", app.getDevicePassString());
        // The value stored under DEMORA_PASS is not empty and does not contain the plain password,
        // so the getter must turn it back into the password.
        String stored = app.getSharedPreferences("Preferences_file", Context.MODE_PRIVATE).getString("DEMORA_PASS", "");
        assertTrue(stored.length() > 0 && !stored.contains(RemoteFixture.PASS));

        // Setting an empty pass reads back as empty.
        app.setUserPassString("");
        assertEquals("", app.getUserPassString());
        // Without the DimoraASK file, the user ID reads back as empty instead of failing.
        app.deleteFile("DimoraASK");
        assertEquals("", app.getUserIDString());
    }

    @Test
    public void aReplyTagCountsOnlyWhenItOccursOnce() {
        Replying service = new Replying();
        // One OK status and one status_code give STS_REGIST, and the single one-time URL is kept.
        service.reply = "<status>OK</status><status_code>N1010002</status_code><url_onetime_lang>https://a/</url_onetime_lang>";
        assertEquals(LoginRetCode_STS_REGIST, service.HTTPLoginDemora("a", "b", false, "", "", "eng"));
        assertEquals("https://a/", service.getLogintUrlOnetimeKey());
        // With status_code and the URL tag each doubled, the reply gives STS_AUTH and the URL from
        // the first reply stays.
        service.reply = "<status>OK</status><status_code>N1010002</status_code><status_code>N1010002</status_code>"
                + "<url_onetime_lang>https://b/</url_onetime_lang><url_onetime_lang>https://c/</url_onetime_lang>";
        assertEquals(LoginRetCode_STS_AUTH, service.HTTPLoginDemora("a", "b", false, "", "", "eng"));
        assertEquals("https://a/", service.getLogintUrlOnetimeKey());
        // A doubled status with one error_code gives ERR_AUTH.
        service.reply = "<status>OK</status><status>OK</status><error_code>F3020007</error_code>";
        assertEquals(LoginRetCode_ERR_AUTH, service.HTTPLoginDemora("a", "b", false, "", "", "eng"));
        // An NG status with a doubled error_code gives ERR_SYS.
        service.reply = "<status>NG</status><error_code>F3020007</error_code><error_code>F3020007</error_code>";
        assertEquals(LoginRetCode_ERR_SYS, service.HTTPLoginDemora("a", "b", false, "", "", "eng"));
        // Replies with no tags, such as a bare 500 or an empty string, give ERR_SYS.
        for (String failed : new String[] {"500", ""}) {
            service.reply = failed;
            assertEquals(LoginRetCode_ERR_SYS, service.HTTPLoginDemora("a", "b", false, "", "", "eng"));
        }
        // Registration stores its own one-time URL and leaves the login URL unchanged.
        service.reply = "<status>OK</status><url_onetime_lang>https://r/</url_onetime_lang>";
        assertEquals(HTTPAccessDimora.RegistRetCode.RegistRetCode_OK, service.HTTPRegisterDemora("a", "b", "eng"));
        assertEquals("https://r/", service.getRegistUrlOnetimeKey());
        assertEquals("https://a/", service.getLogintUrlOnetimeKey());
    }

    @Test
    public void theFormBodyIsEncodedAndStampedWithTheTimeOfDay() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks an offset that makes the local hour 15. With UTC hour 3, the offset is 15 − 3 =
        // 12, so GMT+12:00. With UTC hour 0, 15 > 14, so GMT-09:00 gives 15 on the previous day.
        // %+03d always writes a sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - utcHour > 14 ? -9 : 15 - utcHour)));
        try {
            Replying service = new Replying();
            service.reply = "";
            service.HTTPLoginDemora(RemoteFixture.ID, RemoteFixture.PASS, true, "DMR 01", "p&q", "eng");
            // The body starts with c_time=, and the hour is the two characters at offsets 8 and 9
            // of the stamp.
            int hour = Integer.parseInt(service.body.substring("c_time=".length() + 8, "c_time=".length() + 10));
            // The three int arguments use the delta form of assertEquals, so a one-hour boundary
            // crossed between the two readings is allowed.
            assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), hour, 1);
            // Every field from param1 onward is form encoded: + becomes %2B, @ becomes %40, &
            // becomes %26, and a space becomes %20 rather than +.
            assertEquals("param1=mia%2Btv%40example.com&param2=Rec%26Tv%2B42&param3=DMR%2001&param4=p%26q&langCode=eng",
                    service.body.substring(service.body.indexOf("param1=")));
        } finally {
            // Restores the default zone, so later tests in the same JVM do not run shifted.
            TimeZone.setDefault(zone);
        }
    }
}
