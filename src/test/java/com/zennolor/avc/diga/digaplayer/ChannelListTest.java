/*
 * Tests the channel list against the local recorder server started by RecorderFixture. It checks
 * the rows shown for the default category and switching categories through the selection list or a
 * swipe. It also checks refresh and sorting through the options menu, and the parser's handling of
 * changed replies. Each test opens the list with connect() and reads the visible rows by view id.
 * Counting the recorder's served "Browse" requests shows whether the app asked again or reused a
 * list it already had.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RecorderFixture.clickRow;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.connect;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.next;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.recorder;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.rows;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitChannelSearch;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channels of a broadcast category, choosing the category, refresh and sort. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    /**
     * Names in the order the recorder serves them, which is also the unsorted order.
     */
    private static final List<String> ALL = List.of("News 24", "Arts Channel", "Radio One");

    @Before
    public void setUp() throws Exception {
        RecorderFixture.start();
    }

    @After
    public void tearDown() {
        RecorderFixture.stop();
    }

    private static List<String> names(ChannelListView channels) {
        return rows(channels.getListView(), R.id.service_name);
    }

    private static String label(ChannelListView channels) {
        return ((TextView) channels.findViewById(R.id.listLabel)).getText().toString();
    }

    @Test
    public void listsTheChannelsOfACategory() {
        ChannelListView channels = connect();

        assertEquals("All Channels", label(channels));
        assertEquals(ALL, names(channels));
        // Channel numbers are shown as plain text in the recorder's order.
        assertEquals(List.of("1", "2", "201"), rows(channels.getListView(), R.id.service_number));
        assertEquals("Evening News", rows(channels.getListView(), R.id.event_name).get(0));
        assertEquals("01.05.2014  20:00 - 20:30", rows(channels.getListView(), R.id.event_start_end_time).get(0));
    }

    @Test
    public void chooseTheCategoryFromTheListOrBySwiping() {
        ChannelListView channels = connect();
        channels.findViewById(R.id.listLabel).performClick();
        ChannelListSelectionView selection = next(channels, ChannelListSelectionView.class);
        // Row 1 of the selection list is "Favourites 1", clicked below.
        assertEquals(List.of("All Channels", "Favourites 1"), rows(selection.getListView(), R.id.submenu_entry));

        clickRow(selection.getListView(), 1);
        ChannelListView favourites = next(selection, ChannelListView.class);
        waitChannelSearch();
        assertEquals("Favourites 1", label(favourites));
        assertEquals(List.of("Arts Channel", "Radio One"), names(favourites));

        // Browse count before the swipe, to show that returning to the full list makes no new
        // request.
        int browses = recorder.served("Browse");
        // A fling from x=100 to x=400 at 1000 px/s moves from the favourites back to all channels.
        favourites.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0),
                MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 400, 300, 0), 1000, 0);
        ChannelListView all = next(favourites, ChannelListView.class);
        // Waits until all three rows are shown, since the list is filled after the activity
        // starts.
        waitFor("the kept list", () -> names(all).size() == 3);
        assertEquals(ALL, names(all));
        assertEquals("the kept list is not browsed again", browses, recorder.served("Browse"));
    }

    @Test
    public void refreshAndSortTheChannels() {
        ChannelListView channels = connect();
        int browses = recorder.served("Browse");
        channels.findViewById(R.id.refreshButton).performClick();
        waitChannelSearch();
        // The refresh button must send at least one more Browse request.
        assertTrue(recorder.served("Browse") > browses);
        assertEquals(ALL, names(channels));

        // The first menu item sorts the list by name; a second click restores the recorder's
        // order.
        shadowOf(channels).clickMenuItem(0);
        assertEquals(List.of("Arts Channel", "News 24", "Radio One"), names(channels));
        shadowOf(channels).clickMenuItem(0);
        assertEquals(ALL, names(channels));
    }

    /** Items the parser must leave out, from real replies of the stand-in changed in one place each. */
    @Test
    public void itemsTheParserMustSkip() throws Exception {
        // Asks the recorder directly through BrowserAndParser, without any activity.
        BrowserAndParser browser = new BrowserAndParser(recorder.ippltvUrl("control"));
        String channel = browser.requestBrowse("0/TUNER/ALL", 0, 1, browser.IP, browser.Port);
        assertEquals("News 24", browser.getOneChannelByBrowse(channel).getChannel_name());
        // Asks for the item at index 2 alone, one item from start 2.
        assertNull("not offered for IP playback", browser.getOneChannelByBrowse(browser.requestBrowse("0/TUNER/ALL", 2, 1, browser.IP, browser.Port)));
        // Each replace renames one tag so that the parser no longer finds it.
        assertNull("no channel number", browser.getOneChannelByBrowse(channel.replace("upnp:channelNr", "upnp:x")));

        String groupTop = browser.requestSearch(1, 1, browser.IP, browser.Port);
        assertEquals(TitleObject.MAIN_GROUP, BrowserAndParser.getOneRecContentBySearch(groupTop).getTitle_grouping());
        assertNull("no play count", BrowserAndParser.getOneRecContentBySearch(groupTop.replace("upnp:playbackCount", "upnp:x")));
        assertNull("group top without member count", BrowserAndParser.getOneRecContentBySearch(groupTop.replace("pxn:groupMemberNum", "pxn:x")));
        // A reply holding the same title twice is rejected as a whole.
        assertNull("two titles in one reply", BrowserAndParser.getOneRecContentBySearch(groupTop + groupTop));
        // A title without a stream URI is still parsed but marked not visible.
        assertFalse("no stream URL: kept, not shown", BrowserAndParser.getOneRecContentBySearch(groupTop.replace("pxn:VgaContentUri", "pxn:x")).isTitle_visible());
    }
}
