/*
 * Searches for the recorder that RecorderFixture starts and checks which recorder DeviceListView
 * offers and what picking it does. setUp starts the fixture before every test and tearDown stops
 * it. The tests read the static recorder's served counts to see what the app fetched. The first
 * test walks from Splash through StartActivity to the list, then refreshes and cancels. The second
 * picks the recorder and checks what the app stores, and the third edits the recorder's device
 * content between searches and expects each edit to keep it off the list.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RecorderFixture.app;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.next;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.recorder;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.rows;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.recorder.Content;
import standin.recorder.RecorderStandIn;

/** Search for recorders and pick one; the rules that decide which recorder is offered. */
@RunWith(RobolectricTestRunner.class)
public class RecorderSearchTest {

    @Before
    public void setUp() throws Exception {
        RecorderFixture.start();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so stop is called after every start.
        RecorderFixture.stop();
    }

    /**
     * Returns the R.id.diga_name text of each row, in list order, which is the recorder names as
     * shown.
     */
    private static List<String> listed(DeviceListView devices) {
        return rows(devices.getListView(), R.id.diga_name);
    }

    private static void waitListed(DeviceListView devices) {
        // The wait is met only when exactly one row is listed; no rows, or a second recorder, keep
        // it waiting.
        waitFor("the recorder to be listed", () -> listed(devices).size() == 1);
    }

    @Test
    public void searchFromTheStartListsTheRecorderAndCanBeRefreshedOrCancelled() {
        app().setCountryForRemoteRecording(1);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Advances the main looper's clock by three seconds, so work that Splash posts with a
        // delay runs before the started screens are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Splash must start StartActivity, and that screen must in turn start DeviceListView.
        DeviceListView devices = next(next(splash, StartActivity.class), DeviceListView.class);

        waitListed(devices);
        assertEquals(List.of("Stand-in Recorder"), listed(devices));
        assertFalse("the search ends at the first recorder", devices.dlnaSearch.dialog.isShowing());
        ListView list = devices.getListView();
        // With a null convertView the adapter builds a new row. Disabling that row and passing it
        // back as convertView checks that reuse enables it again.
        View recycled = list.getAdapter().getView(0, null, list);
        recycled.setEnabled(false); // as a row that showed an unsupported recorder is left
        assertTrue("a recycled row is enabled for a supported recorder", list.getAdapter().getView(0, recycled, list).isEnabled());

        // Refresh starts a new search and shows its dialog, which is cancelled at once.
        devices.findViewById(R.id.refreshButton).performClick();
        devices.dlnaSearch.dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle(); // the cancel reaches the search before its first round
        // The empty list after the cancelled search shows that refresh drops the earlier rows and
        // that the cancelled search adds none.
        waitFor("the cancelled search to end", () -> devices.dlnaSearch.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(List.of(), listed(devices));

        // Counting description fetches before the second refresh proves that refresh queries the
        // recorder again instead of reusing the listed entry.
        int descriptions = recorder.served(RecorderStandIn.DESCRIPTION_PATH);
        devices.findViewById(R.id.refreshButton).performClick();
        waitListed(devices);
        assertTrue(recorder.served(RecorderStandIn.DESCRIPTION_PATH) > descriptions);
    }

    @Test
    public void pickingTheRecorderStoresItAndOpensItsChannels() {
        // An earlier recording list and profile 3 are stored first, so the checks at the end can
        // see that picking a recorder removes the list and resets the profile to 0.
        RecListFileHelper.save(app(), "RecList", new ArrayList<TitleObject>());
        SettingsFileHelper.saveProfile(app(), 3);
        DeviceListView devices = Robolectric.buildActivity(DeviceListView.class).setup().get();
        waitListed(devices);

        ListView list = devices.getListView();
        // Clicks position 0 with id 0, passing a fresh row view as the clicked view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ChannelListView channels = next(devices, ChannelListView.class);

        assertEquals("1", channels.getIntent().getStringExtra("contentRefresh"));
        DeviceObject stored = DeviceFileHelper.load(app());
        assertEquals("Stand-in Recorder", stored.getDevice_name());
        assertEquals(RecorderStandIn.HOST, stored.getDevice_url());
        assertEquals(recorder.ippltvUrl("control"), stored.getIppltvControlURL());
        assertEquals("EB", stored.country_code);
        assertEquals(List.of("All Channels", "Favourites 1"), app().getBroadcastList());
        assertFalse("lists of the earlier recorder are dropped", app().getFileStreamPath("RecList").exists());
        assertEquals(0, SettingsFileHelper.loadProfile(app()));
    }

    /** Each case changes the stand-in's device, searches again and waits until the app has judged it. */
    @Test
    public void unsupportedOrTooOldRecordersAreNotOffered() {
        // d is the recorder's device content, and each case below edits it so that the next search
        // receives the changed values.
        Content.Device d = recorder.content().device;
        DeviceListView devices = Robolectric.buildActivity(DeviceListView.class).setup().get();
        waitListed(devices);

        // Each case sets one bad value, asserts that the recorder is not offered and then restores
        // the good value, so only one field is wrong at a time.
        d.deviceType = "urn:schemas-upnp-org:device:MediaRenderer:1";
        assertNotOffered(devices, RecorderStandIn.DESCRIPTION_PATH);
        d.deviceType = "urn:schemas-upnp-org:device:MediaServer:1";

        d.ippltvVersion = "IPPLTV/1.00";
        // The version cases wait on the getallowedvalue.cgi fetch instead of the description, so
        // the app has made that request before the list is checked.
        assertNotOffered(devices, "/WAN/getallowedvalue.cgi");
        d.ippltvVersion = "IPPLTV/1.01";

        d.bbrVersion = 1;
        assertNotOffered(devices, "/WAN/getallowedvalue.cgi");
        d.bbrVersion = 2;

        // With every field restored, a last refresh lists the recorder again. This shows the
        // earlier cases kept it off only because of their edits.
        devices.findViewById(R.id.refreshButton).performClick();
        waitListed(devices);
    }

    /** Searches again; once the app has fetched `judged` for the device, two more search rounds pass unlisted. */
    private static void assertNotOffered(DeviceListView devices, String judged) {
        // Takes the served count before the refresh, because the wait below needs that count to
        // grow.
        int before = recorder.served(judged);
        devices.findViewById(R.id.refreshButton).performClick();
        waitFor(judged, () -> recorder.served(judged) > before);
        // After the judged fetch, two more M-SEARCH rounds give the app time to list the recorder
        // if it were going to. With 5 rounds served so far, the wait ends at 7.
        int rounds = recorder.served("M-SEARCH");
        waitFor("two more search rounds", () -> recorder.served("M-SEARCH") >= rounds + 2);
        assertEquals(List.of(), listed(devices));
    }
}
