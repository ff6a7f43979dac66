/*
 * Checks how the channel list offers its broadcast, drive and output choices on an xlarge screen:
 * as three side lists in landscape, and inside a dialog opened from the list label in portrait.
 * Each test starts from connect(), picks a row, and builds the activity that the choice starts
 * with next(). Some expected row texts come from the recorder's fixed data and others from the
 * app's string resources.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RecorderFixture.app;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.clickRow;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.connect;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.next;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.rows;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitChannelSearch;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitRecordingSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** On a large screen: the side lists in landscape, the dialog_list_portrait dialog in portrait. */
@RunWith(RobolectricTestRunner.class)
public class LargeScreenTest {

    /**
     * A fresh recorder runs for each test and is stopped in tearDown, so no test sees another's
     * schedules or refusals.
     */
    @Before
    public void setUp() throws Exception {
        RecorderFixture.start();
    }

    @After
    public void tearDown() {
        RecorderFixture.stop();
    }

    /**
     * Reads the submenu_entry text of every row; the side lists and the dialog's lists are both
     * read this way.
     */
    private static List<String> choices(ListView list) {
        return rows(list, R.id.submenu_entry);
    }

    /**
     * Resolves the two string ids through the activity, in order, so the expected list matches
     * whatever resources the test runs with.
     */
    private static List<String> strings(ChannelListView a, int first, int second) {
        return List.of(a.getString(first), a.getString(second));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void sideListsChooseOutputCategoryAndDrive() {
        ChannelListView channels = connect();
        assertEquals(List.of("All Channels", "Favourites 1"), choices(channels.findViewById(R.id.list_left_broadcast)));
        assertEquals(strings(channels, R.string.drive_selection_HDD, R.string.drive_selection_USB_HDD), choices(channels.findViewById(R.id.list_left_drive)));
        assertEquals(strings(channels, R.string.output_selection_Mobile, R.string.output_selection_TV), choices(channels.findViewById(R.id.list_left_display)));

        // Row 1 of the output list is the TV entry. The app stores it as output source 1 and
        // answers by starting a new ChannelListView.
        clickRow(channels.findViewById(R.id.list_left_display), 1);
        assertEquals(1, app().getOutputSource());
        ChannelListView onTv = next(channels, ChannelListView.class);

        // The new list still has the side lists. Row 1 of its broadcast list is Favourites 1,
        // whose channels come from a fresh channel search.
        clickRow(onTv.findViewById(R.id.list_left_broadcast), 1);
        ChannelListView favourites = next(onTv, ChannelListView.class);
        waitChannelSearch();
        assertEquals(List.of("Arts Channel", "Radio One"), rows(favourites.getListView(), R.id.service_name));

        // Row 1 of the drive list is the USB drive, so the choice moves from channels to a
        // RecordingListView of that drive's titles.
        clickRow(favourites.findViewById(R.id.list_left_drive), 1);
        RecordingListView usb = next(favourites, RecordingListView.class);
        waitRecordingSearch();
        assertEquals(List.of("Nature Film"), rows(usb.getListView(), R.id.title_name));
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void portraitDialogChoosesTheDrive() {
        ChannelListView channels = connect();
        // In portrait the side lists give way to this label, and its click shows the choice
        // dialog.
        channels.findViewById(R.id.listLabel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(List.of("All Channels", "Favourites 1"), choices(dialog.findViewById(R.id.list_dialog_broadcast)));
        assertEquals(strings(channels, R.string.output_selection_Mobile, R.string.output_selection_TV), choices(dialog.findViewById(R.id.list_dialog_display)));

        // Choosing a drive both dismisses the dialog and starts the recording list, with no
        // separate close step.
        clickRow(dialog.findViewById(R.id.list_dialog_drive), 1);
        assertFalse(dialog.isShowing());
        RecordingListView usb = next(channels, RecordingListView.class);
        waitRecordingSearch();
        assertEquals(List.of("Nature Film"), rows(usb.getListView(), R.id.title_name));
    }
}
