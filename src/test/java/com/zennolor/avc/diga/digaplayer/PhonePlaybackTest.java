/*
 * Drives MedPlay end to end on a normal screen. A list row or the now-viewing bar starts it, the
 * test builds the started activity itself, and then lets real time pass until the stream reports
 * that it has started. Assertions read the player's views (play/pause enablement, time texts,
 * surface size) and the recorder's record of what it served and which schedules it holds. Every
 * MedPlay built goes into players, so tearDown can end those the test did not close before the
 * recorder is stopped. PlaybackRulesTest also uses the static play and playFor helpers.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RecorderFixture.connect;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.next;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.recorder;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.tapRow;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitRecordingSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import standin.recorder.TvControl;

/**
 * Playing on the phone, from the lists through MedPlay and the app's
 * relay (or HLS proxy) into the player stand-in; and the live restart the error handler drives.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePlaybackTest {

    /**
     * The aspect of a 720 by 576 picture, 1.25; each test compares the surface's width over height
     * with it, within 0.01.
     */
    private static final float VIDEO_ASPECT = 720f / 576f;
    /**
     * Controllers of the MedPlay instances still alive. close() removes one, so an activity is
     * never destroyed twice.
     */
    private final List<ActivityController<MedPlay>> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        RecorderFixture.start();
    }

    @After
    public void tearDown() {
        // Players are taken down before the recorder stops, in the order the system uses: pause,
        // stop, destroy.
        for (ActivityController<MedPlay> player : players) {
            player.pause().stop().destroy();
        }
        RecorderFixture.stop();
    }

    /** Lets the main looper's clock run with real time (the player and the time display count on it) until the condition holds. */
    static void play(String what, BooleanSupplier condition) {
        // Unlike RecorderFixture.waitFor, each round advances the looper clock by 100 ms and
        // sleeps 100 ms of wall time, so looper-timed work keeps pace with the app's threads. The
        // limit is 40 s rather than 30 s. The condition is tested before any idling, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void playFor(long ms) {
        // The end is fixed before the wait starts, so playFor(500) returns after about five 100 ms
        // rounds.
        long end = System.currentTimeMillis() + ms;
        play(ms + " ms", () -> System.currentTimeMillis() >= end);
    }

    /** Builds the MedPlay the activity starts; it is destroyed when closed or at the end. */
    private MedPlay open(Activity from) {
        // A one-element array lets the lambda hand out the intent it polled, since a lambda cannot
        // assign a local variable. play is used instead of waitFor so the looper clock moves while
        // the list starts the player.
        Intent[] started = new Intent[1];
        play("MedPlay to be started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(MedPlay.class.getName(), started[0].getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent the app
        // sent, so extras such as contentName are present as in the app.
        ActivityController<MedPlay> player = Robolectric.buildActivity(MedPlay.class, started[0]).setup();
        players.add(player);
        return player.get();
    }

    /** Ends a MedPlay that has finished, as the system does. */
    private void close(MedPlay player) {
        assertTrue(player.isFinishing());
        // Returning right after remove ends the loop before the iterator could throw
        // ConcurrentModificationException. A player that is not in the list is left alone.
        for (ActivityController<MedPlay> c : players) {
            if (c.get() == player) {
                c.pause().stop().destroy();
                players.remove(c);
                return;
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The controls are on once the control reports the stream started. */
    private static boolean started(MedPlay player) {
        return player.findViewById(R.id.mp_BtPlayPause).isEnabled();
    }

    /** The video size the player read from the stream's sequence header, as MedPlay sized the surface to it. */
    private static float videoAspect(MedPlay player) {
        View surface = player.findViewById(R.id.mp_Surface);
        return (float) surface.getLayoutParams().width / surface.getLayoutParams().height;
    }

    private static RecordingListView recordings() {
        // Opens the channel list and then its recordings button. It waits for the search so the
        // rows are filled before a test taps one.
        ChannelListView channels = connect();
        channels.findViewById(R.id.recListButton).performClick();
        RecordingListView hdd = next(channels, RecordingListView.class);
        waitRecordingSearch();
        return hdd;
    }

    @Test
    public void watchALiveChannelOnThePhone() {
        ChannelListView channels = connect();
        // Row 0 plays live TV on CH-101. The app creates a schedule for it on the recorder, so the
        // first schedule names that channel.
        tapRow(channels.getListView(), 0);
        MedPlay tv = open(channels);
        play("the live channel to play", () -> started(tv));
        assertEquals(VIDEO_ASPECT, videoAspect(tv), 0.01f);
        // A live stream cannot be sought, and the scrub bar is hidden as INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, tv.findViewById(R.id.mp_Scrubbar).getVisibility());
        assertEquals("CH-101", recorder.content().schedules.get(0).channelId);
        assertEquals(1, recorder.served("BrowseRecordTasks"));
        // The list button finishes MedPlay, which close() checks before destroying it.
        tv.findViewById(R.id.mp_BtListRec).performClick();
        close(tv);

        // Row 2 is the radio channel CH-201. Its surface is gone and a radio picture is shown in
        // its place.
        tapRow(channels.getListView(), 2);
        MedPlay radio = open(channels);
        play("the live radio to play", () -> started(radio));
        assertEquals(R.drawable.radio_v111125,
                shadowOf(((ImageView) radio.findViewById(R.id.mp_RadioImage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, radio.findViewById(R.id.mp_Surface).getVisibility());
        assertEquals("CH-201", recorder.content().schedules.get(1).channelId);
        radio.findViewById(R.id.mp_BtListRec).performClick();
        close(radio);

        // the channel's schedule is still on: the app's create is refused as already executed (9200)
        tapRow(channels.getListView(), 2);
        MedPlay again = open(channels);
        play("the live radio to play again", () -> started(again));
        assertTrue("the refused schedule is deleted by its id", recorder.content().schedules.get(1).deleted);
        again.findViewById(R.id.mp_BtListRec).performClick();
        close(again);

        // the radio's schedule ended the first channel's, so the first channel plays again
        tapRow(channels.getListView(), 0);
        MedPlay first = open(channels);
        play("the first channel to play again", () -> started(first));
        first.findViewById(R.id.mp_BtListRec).performClick();
        close(first);

        // the recorder refuses the channel's schedule for its rating (9101): the list says so
        recorder.content().refusals.put("CH-102", ErrorHandler.CANNOT_SEND_STREAM_PARENTAL_RATING);
        tapRow(channels.getListView(), 1);
        String expected = channels.getString(R.string.CANNOT_SEND_STREAM_PARENTAL_RATING);
        // The message is matched against the resource string for the code, so this shows the app
        // turns the refusal code into its own text on the channel list.
        play("the recorder's refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(channels).getNextStartedActivity());
    }

    /** CHST names the channel the recorder is tuned to; the channel list's bar plays it. */
    @Test
    public void watchTheTunedChannelFromTheNowViewingBar() {
        ChannelListView channels = connect();
        View bar = channels.findViewById(R.id.nowViewing);
        play("the now viewing bar", () -> bar.getVisibility() == View.VISIBLE);
        bar.performClick();
        MedPlay tv = open(channels);
        play("the tuned channel to play", () -> started(tv));
        assertEquals(VIDEO_ASPECT, videoAspect(tv), 0.01f);
        assertEquals(TvControl.of(recorder).tuned(), recorder.content().schedules.get(0).channelId);
    }

    @Test
    public void playARecordingOnThePhone() {
        RecordingListView hdd = recordings();
        tapRow(hdd.getListView(), 0);
        MedPlay player = open(hdd);
        // The time text leaving 00:00:00 shows the count has begun, not only that the controls
        // came on.
        play("the recording to play", () -> started(player) && !text(player, R.id.mp_CurrentPlaybackTime).equals("00:00:00"));
        assertEquals(VIDEO_ASPECT, videoAspect(player), 0.01f);

        player.findViewById(R.id.mp_BtPlayPause).performClick();
        // Waiting 500 ms after the pause lets any update already under way land before the time
        // text is taken as the paused value.
        playFor(500);
        String paused = text(player, R.id.mp_CurrentPlaybackTime);
        playFor(1500);
        assertEquals("no count while paused", paused, text(player, R.id.mp_CurrentPlaybackTime));
        player.findViewById(R.id.mp_BtPlayPause).performClick();
        play("the count to go on", () -> !text(player, R.id.mp_CurrentPlaybackTime).equals(paused));

        SeekBar bar = player.findViewById(R.id.mp_Scrubbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The drag is replayed through the bar's own listener (start, progress 1796, stop) as a
        // finger would give it. After the stop the recording starts again, which is why started()
        // is awaited again.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(1796);
        drag.onStopTrackingTouch(bar);
        play("the recording to start again near its end", () -> started(player));
        play("the end of the stream", player::isFinishing);
        // 00:29:5 covers 1790 to 1799 s elapsed, and 00:00:0 means less than 10 s left, so
        // playback went on from near 1796 until the stream ended.
        assertTrue(text(player, R.id.mp_CurrentPlaybackTime).startsWith("00:29:5"));
        assertTrue(text(player, R.id.mp_RemainingPlaybackTime).startsWith("00:00:0"));
        close(player);

        // With REC-0001 refused, the same row still opens MedPlay, and MedPlay itself shows the
        // recorder's error.
        recorder.content().refusals.put("REC-0001", ErrorHandler.CANNOT_SEND_STREAM_PARENTAL_RATING);
        tapRow(hdd.getListView(), 0);
        MedPlay refused = open(hdd);
        String expected = refused.getString(R.string.CANNOT_SEND_STREAM_PARENTAL_RATING);
        play("the recorder's error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The neutral button closes the error, and the idle runs what it posts. The controls must
        // still be off afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(started(refused));
        close(refused);
    }

    /** The recorder plays a title (PST, REVIEW, ttl_get_dlna_id, Browse): the recording list's bar plays it on from there. */
    @Test
    public void continueOnThePhoneWhatTheRecorderPlays() {
        // The recorder is set playing a title before the app connects, so the recording list finds
        // something playing.
        TvControl.of(recorder).play("0x00000002");
        RecordingListView hdd = recordings();
        View bar = hdd.findViewById(R.id.nowViewing);
        play("the now viewing bar", () -> bar.getVisibility() == View.VISIBLE);
        // The position is read just before the click, so the resume time the app sends may differ
        // from it by the seconds that pass meanwhile; the check allows 2.
        int position = TvControl.of(recorder).position();
        bar.performClick();
        MedPlay player = open(hdd);
        assertEquals("Series ep1", player.getIntent().getStringExtra("contentName"));
        int resume = Integer.parseInt(player.getIntent().getStringExtra("contentTimeSeek"));
        assertTrue(resume > 0 && Math.abs(resume - position) <= 2);
        play("the title to play on", () -> started(player));
        // Fixed-width HH:MM:SS texts compare as strings in time order. For example, a resume of 7
        // gives 00:00:07, and the display must not show less. The format holds for resumes under a
        // minute.
        String from = String.format("00:00:%02d", resume);
        assertTrue(text(player, R.id.mp_CurrentPlaybackTime).compareTo(from) >= 0);
        assertEquals(VIDEO_ASPECT, videoAspect(player), 0.01f);
    }

    /** The ICS HLS workaround check picks HLS for one model: live radio plays and pauses; the proxy segments the recorder's stream and the player reads the playlists and segments. */
    @Test
    public void playOverHlsOnTheModelThatNeedsIt() throws Exception {
        // The model and manufacturer are read from the check's own source, so the test always uses
        // the pair that class compares against.
        Matcher model = Pattern.compile("MODEL\\.toString\\(\\)\\.equals\\(\"([^\"]+)\"\\) && Build\\.MANUFACTURER\\.toString\\(\\)\\.equals\\(\"([^\"]+)\"")
                .matcher(Files.readString(Paths.get("src/main/java/com/zennolor/avc/diga/digaplayer/MedPlay_ICS_HLS_workaround_check.java")));
        assertTrue(model.find());
        // ShadowBuild changes Build.MODEL and Build.MANUFACTURER for this test only; Robolectric
        // resets them afterwards.
        ShadowBuild.setModel(model.group(1));
        ShadowBuild.setManufacturer(model.group(2));

        // live radio is audio only: once it plays, the play/pause button pauses it
        ChannelListView channels = connect();
        tapRow(channels.getListView(), 2);
        MedPlay radio = open(channels);
        play("the live radio to play over HLS", () -> started(radio));
        // the handler reports the start once audio is buffered; the tap pauses once the player plays
        play("the live radio to pause", () -> {
            radio.findViewById(R.id.mp_BtPlayPause).performClick();
            return shadowOf(((ImageView) radio.findViewById(R.id.mp_BtPlayPause)).getDrawable()).getCreatedFromResId()
                    == R.drawable.android_play_icon;
        });
        radio.findViewById(R.id.mp_BtListRec).performClick();
        close(radio);

        // The recordings button of the same channel list leads to the HDD list, whose first title
        // also plays over HLS under this model.
        channels.findViewById(R.id.recListButton).performClick();
        RecordingListView hdd = next(channels, RecordingListView.class);
        waitRecordingSearch();
        tapRow(hdd.getListView(), 0);
        MedPlay player = open(hdd);
        play("the recording to play over HLS", () -> started(player) && !text(player, R.id.mp_CurrentPlaybackTime).equals("00:00:00"));
        assertEquals(VIDEO_ASPECT, videoAspect(player), 0.01f);
        // A new check, built after the Build values were set, picks HLS, which ties the HLS
        // playback above to this model.
        assertEquals(MedPlay_Control.supported_streaming_protocols.HTTP_LIVE_STREAMING,
                new MedPlay_ICS_HLS_workaround_check().getStreaming_protocol());
    }

    /** The recorder moves its live item on: the stream ends, the error handler finds the new PI and MedPlay plays on with it. */
    @Test
    public void aBrokenLiveStreamRestartsWithTheNewPlayItem() {
        ChannelListView channels = connect();
        tapRow(channels.getListView(), 0);
        MedPlay tv = open(channels);
        play("the live channel to play", () -> started(tv));
        // The number of /live/ requests before the play item moves; the wait below needs at least
        // two more.
        int streams = recorder.served("/live/");

        // Moving the schedule to play item 2 ends the stream the player reads, which sets off the
        // error handler's restart.
        recorder.content().schedules.get(0).playItem = 2;
        play("the stream to start again", () -> recorder.served("/live/") >= streams + 2 && started(tv));
        // Two CreateRecordSchedule calls were served, yet the recorder still holds only one
        // schedule.
        assertEquals(2, recorder.served("CreateRecordSchedule"));
        assertEquals(1, recorder.content().schedules.size());
    }
}
