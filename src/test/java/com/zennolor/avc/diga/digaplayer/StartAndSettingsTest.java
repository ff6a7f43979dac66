/*
 * Checks start-up routing and settings against the recorder served by RecorderFixture, which is
 * started and stopped around each test. StartActivity goes to DeviceListView when no recorder is
 * stored. With a stored recorder, it reconnects and opens either a freshly searched channel list
 * or the kept list of the last chosen profile. SettingsView toggles write flags that the next
 * start reads. The file helpers are also checked on their own, to confirm they read back what they
 * wrote.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RecorderFixture.app;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.clickRow;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.connect;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.next;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.recorder;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.rows;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitChannelSearch;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitFor;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitRecordingSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reconnecting at the start, the settings, and the kept lists; the files behind them. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {

    @Before
    public void setUp() throws Exception {
        RecorderFixture.start();
    }

    @After
    public void tearDown() {
        RecorderFixture.stop();
    }

    /**
     * getNextStartedActivity returns null when nothing was started, so this then throws and fails
     * the test.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theStartReconnectsToTheStoredRecorder() {
        // With no recorder stored, the start always falls back to the device list.
        assertEquals("nothing stored yet", DeviceListView.class.getName(), started(Robolectric.buildActivity(StartActivity.class).setup().get()));

        // With a stored recorder and content storing off, the start reconnects and asks for fresh
        // lists: contentRefresh is "1" here, and "0" where a kept list is shown without searching.
        RecorderFixture.storeRecorder();
        SettingsFileHelper.saveContentStore(app(), false);
        ChannelListView channels = next(Robolectric.buildActivity(StartActivity.class).setup().get(), ChannelListView.class);
        assertEquals("1", channels.getIntent().getStringExtra("contentRefresh"));
        assertEquals(recorder.ippltvUrl("control"), app().getDevice().getIppltvControlURL());
        assertEquals(List.of("All Channels", "Favourites 1"), app().getBroadcastList());
        // The channel rows arrive from a search that runs after the screen opens, so the rows are
        // read only after it finishes.
        waitChannelSearch();
        assertEquals(List.of("News 24", "Arts Channel", "Radio One"), rows(channels.getListView(), R.id.service_name));
    }

    @Test
    public void settingsAreStoredAndUsedAtTheNextStart() {
        ChannelListView channels = connect();
        // Menu item 2 of the channel list opens SettingsView; both toggles start switched on.
        shadowOf(channels).clickMenuItem(2);
        SettingsView settings = next(channels, SettingsView.class);
        ToggleButton content = settings.findViewById(R.id.content_toggle);
        ToggleButton device = settings.findViewById(R.id.device_toggle);
        assertTrue(content.isChecked() && device.isChecked());

        // Switching content storing off clears both the flag on the app and the stored file.
        content.performClick();
        assertFalse(app().isContentStore() || SettingsFileHelper.loadContentStore(app()));
        // The channel file is deleted before storing is switched back on, so the three channels
        // found afterwards prove that switching on rewrites the lists held in memory.
        app().deleteFile("AllChannel");
        content.performClick();
        assertTrue(SettingsFileHelper.loadContentStore(app()));
        assertEquals("the lists held are written", 3, ChannelListFileHelper.load(app(), "AllChannel").size());

        // With device storing off, the next start no longer reconnects and goes to the device list
        // instead.
        device.performClick();
        assertFalse(SettingsFileHelper.loadDeviceStore(app()));
        assertEquals(DeviceListView.class.getName(), started(Robolectric.buildActivity(StartActivity.class).setup().get()));

        settings.findViewById(R.id.settings_info).performClick();
        // The info dialog shows the VERSION label, a space and the version name.
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.version_number);
        assertEquals(settings.getString(R.string.VERSION) + " 1.0", version.getText().toString());
    }

    @Test
    public void theNextStartShowsTheKeptListOfTheLastProfile() {
        // Choosing row 1 in DriveSelectionView, the USB HDD, makes it the last profile, which the
        // next start shows from its kept list.
        ChannelListView channels = connect();
        channels.findViewById(R.id.recListButton).performClick();
        RecordingListView hdd = next(channels, RecordingListView.class);
        waitRecordingSearch();
        hdd.findViewById(R.id.listLabel).performClick();
        DriveSelectionView drives = next(hdd, DriveSelectionView.class);
        clickRow(drives.getListView(), 1);
        next(drives, RecordingListView.class);

        // The Search count is taken before the restart, so an unchanged count afterwards shows the
        // list came from the file, not from the recorder.
        int searches = recorder.served("Search");
        RecordingListView kept = next(Robolectric.buildActivity(StartActivity.class).setup().get(), RecordingListView.class);
        assertEquals("0", kept.getIntent().getStringExtra("contentRefresh"));
        assertEquals(kept.getString(R.string.drive_selection_USB_HDD), ((TextView) kept.findViewById(R.id.listLabel)).getText().toString());
        // The kept list fills after the screen opens, so the rows are polled until its single
        // title is there.
        waitFor("the kept list", () -> rows(kept.getListView(), R.id.title_name).size() == 1);
        assertEquals(List.of("Nature Film"), rows(kept.getListView(), R.id.title_name));
        assertEquals("nothing searched again", searches, recorder.served("Search"));
    }

    @Test
    public void fileHelpersReadBackWhatTheyWrote() {
        // With nothing saved, both storing flags read true and the profile reads 0; deleting the
        // profile brings the read back to 0.
        assertTrue(SettingsFileHelper.loadDeviceStore(app()) && SettingsFileHelper.loadContentStore(app()));
        assertEquals(0, SettingsFileHelper.loadProfile(app()));
        SettingsFileHelper.saveDeviceStore(app(), false);
        SettingsFileHelper.saveContentStore(app(), false);
        SettingsFileHelper.saveProfile(app(), 3);
        assertFalse(SettingsFileHelper.loadDeviceStore(app()) || SettingsFileHelper.loadContentStore(app()));
        assertEquals(3, SettingsFileHelper.loadProfile(app()));
        assertTrue(SettingsFileHelper.deleteProfile(app()));
        assertEquals(0, SettingsFileHelper.loadProfile(app()));

        // Only some fields are compared after the round trip; the null device_ID comes back as the
        // string "null".
        DeviceFileHelper.save(app(), new DeviceObject("Rec", "127.0.0.1", "", "IPPLTV/1.01", "http://127.0.0.1:55000/c",
                "http://127.0.0.1:55000/e", "http://127.0.0.1:55000/s", "1", "1", null, "pw", "EB"));
        DeviceObject device = DeviceFileHelper.load(app());
        assertEquals(List.of("Rec", "127.0.0.1", "", "IPPLTV/1.01", "http://127.0.0.1:55000/c", "null", "pw", "EB"),
                List.of(device.device_name, device.device_url, device.remote_invalid, device.ippltvVersion, device.ippltvControlURL,
                        device.device_ID, device.device_Pass, device.country_code));
        assertTrue(DeviceFileHelper.deleteDevice(app()));
        // After deleteDevice, load returns null instead of an empty device.
        assertNull(DeviceFileHelper.load(app()));

        // The second channel checks that a non-zero channel type and empty event fields survive
        // the round trip.
        ArrayList<TunerChannelObject> channels = new ArrayList<>(List.of(
                new TunerChannelObject("News 24", "1", "CH-101", 0, "Evening News", "2014-05-01T20:00:00", "2014-05-01T20:30:00"),
                new TunerChannelObject("Radio One", "201", "CH-201", 1, "", "", "")));
        ChannelListFileHelper.save(app(), "Fav1", channels);
        ArrayList<TunerChannelObject> channelsBack = ChannelListFileHelper.load(app(), "Fav1");
        assertEquals(2, channelsBack.size());
        assertEquals(List.of("Radio One", "201", "CH-201", "1", ""), List.of(channelsBack.get(1).channel_name, channelsBack.get(1).channel_nr,
                channelsBack.get(1).channel_id, Integer.toString(channelsBack.get(1).channel_type), channelsBack.get(1).now_event_name));
        // The getters turn the stored ISO start and end into a day.month.year form, with two
        // spaces before the time; the end adds only its time after a dash.
        assertEquals("01.05.2014  20:00 - 20:30", channelsBack.get(0).getNow_event_start() + channelsBack.get(0).getNow_event_end());

        // The TitleObject round trip keeps every compared field; the date is reformatted the same
        // way as the channel times, and RADIO and MAIN_GROUP read back as the ints asserted below.
        ArrayList<TitleObject> titles = new ArrayList<>(List.of(new TitleObject("Series ep1", true, "0:45:00", "2014-04-29T19:00:00", "1", "",
                "http://127.0.0.1:55000/vga/0x00000002", "HDD", "0x00000002", TitleObject.RADIO, TitleObject.MAIN_GROUP, "20", "Series")));
        RecListFileHelper.save(app(), "RecList", titles);
        TitleObject t = RecListFileHelper.load(app(), "RecList").get(0);
        assertEquals(List.of("Series ep1", "true", "0:45:00", "29.04.2014  19:00", "1", "http://127.0.0.1:55000/vga/0x00000002", "HDD",
                        "0x00000002", "1", "1", "20", "Series"),
                List.of(t.getTitle_name(), Boolean.toString(t.isTitle_visible()), t.getTitle_duration(), t.getTitle_date_time(), t.getPlaybackCount(),
                        t.getTitle_url(), t.getStorage_medium(), t.getBbr_content_id(), Integer.toString(t.getTitle_type()),
                        Integer.toString(t.getTitle_grouping()), t.getGroupId(), t.getGroupTitleName()));
    }
}
