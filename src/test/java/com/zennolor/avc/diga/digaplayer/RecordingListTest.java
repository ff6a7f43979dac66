/*
 * Exercises the recording screens against the recorder from RecorderFixture. recordings()
 * connects, presses the channel list's recordings button and waits for the recording search, and
 * most tests start from that HDD list. From there the tests switch drive, open a group, run search
 * through the searchable config and the suggestion provider, and choose the output. The last test
 * uses RecordingListData on its own, storing titles and reading them back through the drive and
 * group filters. rows() reads one text view per list row, so the assertions compare the visible
 * texts in order.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RecorderFixture.app;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.clickRow;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.connect;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.next;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.recorder;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.rows;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.tapRow;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitFor;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitRecordingSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Recordings by drive, a recording group, search with suggestions, the output. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListTest {

    /**
     * This is the namespace of the android: attributes, which getAttributeValue needs in order to
     * read the searchable element's attributes.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Before
    public void setUp() throws Exception {
        RecorderFixture.start();
    }

    @After
    public void tearDown() {
        RecorderFixture.stop();
    }

    /** The recordings of the first drive, opened from the channel list's recordings button. */
    private static RecordingListView recordings() {
        // connect() reaches the channel list. waitRecordingSearch runs before the return, so
        // callers get a list that is already filled.
        ChannelListView channels = connect();
        channels.findViewById(R.id.recListButton).performClick();
        RecordingListView hdd = next(channels, RecordingListView.class);
        waitRecordingSearch();
        return hdd;
    }

    private static List<String> names(RecordingListView list) {
        return rows(list.getListView(), R.id.title_name);
    }

    @Test
    public void listTheRecordingsOfADriveAndChooseTheDrive() {
        RecordingListView hdd = recordings();
        // The label starts on the HDD drive, which is the first drive.
        assertEquals(hdd.getString(R.string.drive_selection_HDD), ((TextView) hdd.findViewById(R.id.listLabel)).getText().toString());
        assertEquals(List.of("Evening News", "Series", "Radio Play"), names(hdd));
        // Durations are shown as hours:minutes:seconds, in the same order as the names.
        assertEquals(List.of("0:30:00", "0:45:00", "0:55:00"), rows(hdd.getListView(), R.id.title_duration));

        // Tapping the label opens drive selection. Row 1, the second drive, then opens a new
        // RecordingListView for that drive.
        hdd.findViewById(R.id.listLabel).performClick();
        DriveSelectionView drives = next(hdd, DriveSelectionView.class);
        clickRow(drives.getListView(), 1);
        RecordingListView usb = next(drives, RecordingListView.class);
        // That list fills asynchronously, so the test waits for its one row.
        waitFor("the USB-HDD list", () -> names(usb).size() == 1);
        assertEquals(List.of("Nature Film"), names(usb));

        // A growing Search count shows that refresh asks the recorder again, and the list still
        // shows the one recording.
        int searches = recorder.served("Search");
        usb.findViewById(R.id.refreshButton).performClick();
        waitRecordingSearch();
        assertTrue(recorder.served("Search") > searches);
        assertEquals(List.of("Nature Film"), names(usb));
    }

    @Test
    public void openARecordingGroup() {
        RecordingListView hdd = recordings();
        // Row 1 is the Series group row. Tapping it opens the group screen, which is labelled with
        // the group name and lists the members with their own durations.
        tapRow(hdd.getListView(), 1);
        RecordingListViewGrouping group = next(hdd, RecordingListViewGrouping.class);
        assertEquals("Series", ((TextView) group.findViewById(R.id.listLabel)).getText().toString());
        assertEquals(List.of("Series ep1", "Series ep2"), rows(group.getListView(), R.id.title_name));
        assertEquals(List.of("0:45:00", "0:45:12"), rows(group.getListView(), R.id.title_duration));
    }

    /** Does what the system's search dialog does with xml/searchable: suggestions, then a query or a picked suggestion. */
    @Test
    public void searchRecordingsWithSuggestions() throws Exception {
        RecordingListView hdd = recordings();
        shadowOf(hdd).clickMenuItem(0);
        XmlResourceParser searchable = hdd.getResources().getXml(R.xml.searchable);
        // Advances the parser to the first start tag, the searchable element, whose attributes
        // name the suggestion authority and the intent action.
        while (searchable.next() != XmlResourceParser.START_TAG) {
        }
        String authority = searchable.getAttributeValue(ANDROID, "searchSuggestAuthority");
        String suggestionAction = searchable.getAttributeValue(ANDROID, "searchSuggestIntentAction");

        List<String> suggested = new ArrayList<>();
        String picked = null;
        try (Cursor c = hdd.getContentResolver().query(Uri.parse("content://" + authority + "/search_suggest_query/se"), null, null, null, null)) {
            while (c.moveToNext()) {
                // Each suggestion is joined into text 1, " | " and text 2, so one assertion checks
                // the titles together with their second lines.
                suggested.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " | "
                        + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
                // Keeps only the first row's intent data, which is that of Series ep1, for the
                // pick below.
                picked = picked == null ? c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) : picked;
            }
        }
        // Only the two episodes are suggested for se, not the Series group row.
        assertEquals(List.of("Series ep1 | 0:45:00     29.04.2014  19:00", "Series ep2 | 0:45:12     30.04.2014  19:00"), suggested);

        // A typed query SE, sent as ACTION_SEARCH with the QUERY extra, lists the group row and
        // ep2 but not ep1, unlike the suggestions.
        Intent query = new Intent(Intent.ACTION_SEARCH).setClass(app(), RecordingListView.class).putExtra(SearchManager.QUERY, "SE");
        RecordingListView results = Robolectric.buildActivity(RecordingListView.class, query).setup().get();
        assertEquals(List.of("Series", "Series ep2"), names(results));

        // Opening a picked suggestion plays it. After 200 ms of main-looper time, the screen has
        // started MedPlay with the episode's name and its URL under the recorder's base URL.
        Intent view = new Intent(suggestionAction).setClass(app(), RecordingListView.class).setData(Uri.parse(picked));
        RecordingListView chosen = Robolectric.buildActivity(RecordingListView.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent play = shadowOf(chosen).getNextStartedActivity();
        assertEquals(MedPlay.class.getName(), play.getComponent().getClassName());
        assertEquals("Series ep1", play.getStringExtra("contentName"));
        assertEquals(recorder.baseUrl() + "/vga/0x00000002", play.getStringExtra("contentURL"));

        // Data that matches no title makes both the list screen and the group screen finish at
        // once. The same intent is reused, with setClass switching the target.
        Intent gone = new Intent(suggestionAction).setData(Uri.parse("No Such Title"));
        assertTrue(Robolectric.buildActivity(RecordingListView.class, gone.setClass(app(), RecordingListView.class)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(RecordingListViewGrouping.class, gone.setClass(app(), RecordingListViewGrouping.class)).setup().get().isFinishing());
    }

    @Test
    public void chooseTheOutput() {
        RecordingListView hdd = recordings();
        // Menu item 1 opens output selection, whose rows are Mobile and then TV.
        shadowOf(hdd).clickMenuItem(1);
        OutputSelectionView output = next(hdd, OutputSelectionView.class);
        assertEquals(List.of(hdd.getString(R.string.output_selection_Mobile), hdd.getString(R.string.output_selection_TV)),
                rows(output.getListView(), R.id.submenu_entry));

        // The row index is the stored output source: row 1, TV, stores 1, and the screen then
        // returns to a RecordingListView.
        clickRow(output.getListView(), 1);
        assertEquals(1, app().getOutputSource());
        next(output, RecordingListView.class);
    }

    /**
     * Builds one title for the filter test. The URL is made from the name and the id from the
     * name's length, so the one-letter names here all get 0x00000001. A group number gives the
     * name "Group " plus that number; an empty group gives empty group names.
     */
    private static TitleObject title(String name, String drive, int grouping, String group, boolean visible) {
        return new TitleObject(name, visible, "0:10:00", "2014-05-01T10:00:00", "0", "", "http://127.0.0.1:55000/vga/" + name,
                drive, "0x0000000" + name.length(), TitleObject.TV, grouping, group, group.isEmpty() ? "" : "Group " + group);
    }

    private static List<String> titles(List<TitleObject> list) {
        List<String> names = new ArrayList<>();
        list.forEach(t -> names.add(t.getTitle_name()));
        return names;
    }

    @Test
    public void driveFilterAndGrouping() {
        // RecordingListData is used without a screen: the first argument is null and only the app
        // context is given.
        RecordingListData data = new RecordingListData(null, app());
        // A is visible on HDD, B and C are the main and sub rows of group 7 on USB-HDD1, D is on
        // HDD but not visible, and E is on HDD2.
        data.storeRecListAll(new ArrayList<>(List.of(title("A", "HDD", TitleObject.NO_GROUP, "", true),
                title("B", "USB-HDD1", TitleObject.MAIN_GROUP, "7", true), title("C", "USB-HDD1", TitleObject.SUB_GROUP, "7", true),
                title("D", "HDD", TitleObject.NO_GROUP, "9", false), title("E", "HDD2", TitleObject.NO_GROUP, "8", true))));
        data.loadFromNVM(); // the lists below are read back from the store, A with its empty group fields

        // Drive 0 gives only A in both lists, because D is hidden and E on HDD2 is listed under
        // neither index. Drive 1's plain list gives only B; the sub row C appears only in the all
        // list and the grouping list.
        assertEquals(List.of("A"), titles(data.getRecList(0)));
        assertEquals(List.of("B"), titles(data.getRecList(1)));
        assertEquals(List.of("A"), titles(data.getRecListAll(0)));
        assertEquals(List.of("B", "C"), titles(data.getRecListAll(1)));
        assertEquals(List.of("B", "C"), titles(data.getRecListGrouping(1, "7")));
        // The group's name comes from the group-name field stored with the titles.
        assertEquals("Group 7", data.getRecListGroupingName(1, "7"));
    }
}
