/*
 * Checks output to the TV: tuning the recorder from ChannelListView, and controlling playback in
 * PlayBackCtrl. The tests run against the recorder from RecorderFixture, and TvControl both reads
 * the recorder's TV state (power, tuned channel, playing title, state, position) and changes it or
 * injects refusals. The app talks to the recorder off the main thread, so results are polled with
 * waitFor, and the main looper is idled after clicks so that posted UI updates land. Each
 * PlayBackCtrl the test builds is kept in screens and destroyed in tearDown, before the recorder
 * stops.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.RecorderFixture.clickRow;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.connect;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.next;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.recorder;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.tapRow;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitChannelSearch;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitFor;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.waitRecordingSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.recorder.Content;
import standin.recorder.TvControl;

/** Tuning the recorder to a channel, and PlayBackCtrl playing a recording on the TV. */
@RunWith(RobolectricTestRunner.class)
public class TvOutputTest {

    /**
     * Holds every PlayBackCtrl controller made by screen(); closes() and tearDown both destroy
     * through close(), which skips controllers already destroyed.
     */
    private final List<ActivityController<PlayBackCtrl>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        RecorderFixture.start();
    }

    @After
    public void tearDown() {
        // Screens are closed before the recorder stops, so their polling doesn't run against a
        // stopped recorder.
        screens.forEach(TvOutputTest::close);
        RecorderFixture.stop();
    }

    private static TvControl tv() {
        return TvControl.of(recorder);
    }

    /** Output TV chosen from the list's menu, as the user does; the list opens again. */
    private static <T extends Activity> T outputTv(Activity list, Class<T> type) {
        // Menu item 1 opens OutputSelectionView, and row 1 there is the TV choice; the list then
        // opens again and is returned as the given type.
        shadowOf(list).clickMenuItem(1);
        OutputSelectionView output = next(list, OutputSelectionView.class);
        clickRow(output.getListView(), 1);
        return next(output, type);
    }

    /**
     * Builds each row's view from the adapter and returns the first index whose service_selected
     * marker is visible, or -1 if none is; with the marker on the second row, for example, the
     * result is 1.
     */
    private static int marked(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.service_selected).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Polls until the latest alert dialog is showing with exactly this message. The one-element
     * array carries the dialog out of the lambda, and String.valueOf turns a missing message into
     * "null" instead of throwing.
     */
    private static AlertDialog dialog(String message) {
        AlertDialog[] shown = new AlertDialog[1];
        waitFor("the dialog " + message, () -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && shown[0].isShowing() && message.equals(String.valueOf(shadowOf(shown[0]).getMessage())));
        return shown[0];
    }

    @Test
    public void tuneTheRecorderToAChannel() {
        ChannelListView channels = outputTv(connect(), ChannelListView.class);
        waitChannelSearch();
        ListView list = channels.getListView();
        waitFor("the stored list with the channel now viewed", () -> list.getAdapter() != null); // CheckNowViewingThread sets it
        // The recorder starts out tuned to the first channel, so row 0 carries the marker.
        assertEquals("the channel the recorder is tuned to", 0, marked(list));

        // With the recorder off, tapping a channel asks to power it on; Yes powers it and tunes
        // CH-102. The first TUNE gets a busy answer while it powers on and the second succeeds,
        // giving two.
        tv().power(false);
        tapRow(list, 1);
        dialog(channels.getString(R.string.POWER_ON_DIGA)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the tuned row", () -> marked(list) == 1);
        assertTrue(tv().isOn());
        assertEquals("CH-102", tv().tuned());
        assertEquals("busy while it powers on, then tuned", 2, recorder.served("TUNE"));

        // refuseNext makes only the next request fail; the tap must show OTHER_ERRORS and leave
        // CH-102 tuned.
        tv().refuseNext(TvControl.REFUSED);
        tapRow(list, 2);
        dialog(channels.getString(R.string.OTHER_ERRORS));
        assertEquals("CH-102", tv().tuned());
    }

    // ---- PlayBackCtrl ----

    private PlayBackCtrl screen(Intent intent) {
        // setup() runs the screen through to resumed; the controller is kept so tearDown can
        // destroy the screen.
        ActivityController<PlayBackCtrl> c = Robolectric.buildActivity(PlayBackCtrl.class, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** PlayBackCtrl as RecordingListView starts it for a recording of the stand-in. */
    private PlayBackCtrl playOnTv(String bbrContentId) {
        // Builds the same extras RecordingListView passes, from the recorder's entry for this ID;
        // contentTimeSeek "0" starts playback at the beginning.
        Content.Recording r = recorder.content().recording(bbrContentId);
        return screen(new Intent(RecorderFixture.app(), PlayBackCtrl.class).putExtra("contentURL", recorder.ippltvUrl("control"))
                .putExtra("contentName", r.title).putExtra("contentProfile", SharedObjectsApp.contentType.RecordedTV.toString())
                .putExtra("contentDuration", r.duration).putExtra("contentDateTime", r.recorded).putExtra("contentTimeSeek", "0")
                .putExtra("contentBBR_Content_ID", r.bbrContentId).putExtra("contentStorage", r.drive));
    }

    private static PlayBackCtrl started(PlayBackCtrl screen) {
        // The stop button is enabled only once playback has started, so it serves as the start
        // signal.
        waitFor("the playback start", () -> screen.findViewById(R.id.pc_BtStop).isEnabled());
        return screen;
    }

    private static void close(ActivityController<PlayBackCtrl> c) {
        if (!c.get().isDestroyed()) {
            c.pause().stop().destroy();
        }
    }

    /** Waits until the screen finishes itself, then lets it be destroyed as the system does. */
    private void closes(String why, PlayBackCtrl screen) {
        // The screen's controller is destroyed only after the screen finishes itself, and close()
        // then skips it in tearDown.
        waitFor(why, screen::isFinishing);
        screens.stream().filter(c -> c.get() == screen).forEach(TvOutputTest::close);
    }

    private static void click(PlayBackCtrl screen, int button) {
        screen.findViewById(button).performClick();
        // Idling runs whatever the click posted before the test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One tick of the screen's own counter; after a button it reads the position from the recorder. */
    private static int shown(PlayBackCtrl screen) {
        // Idles one second of the screen's counter, then turns H:MM:SS into seconds; for example
        // "0:15:00" gives 0 + 900 + 0 = 900.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String[] t = ((TextView) screen.findViewById(R.id.pc_CurrentPlaybackTime)).getText().toString().split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    private static void assertNear(int expected, int actual) {
        // A three-second tolerance covers counter ticks and the time between the request and the
        // recorder's reply.
        assertTrue(expected + " expected, " + actual + " seen", Math.abs(expected - actual) <= 3);
    }

    private static int icon(PlayBackCtrl screen) {
        // Reads back the drawable resource the button was given, which tells the play icon from
        // the pause icon.
        return shadowOf(((ImageButton) screen.findViewById(R.id.pc_BtPausePlay)).getDrawable()).getCreatedFromResId();
    }

    /** Waits until StreamCheck has asked for the status twice more, so one whole answer was acted on. */
    private static void polled() {
        // Two more polls are awaited because the first may already have been in flight before the
        // change; the idle then lets the answer reach the screen.
        int asked = recorder.served("PST");
        waitFor("two status polls", () -> recorder.served("PST") >= asked + 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playARecordingOnTheTv() {
        ChannelListView channels = connect();
        channels.findViewById(R.id.recListButton).performClick();
        RecordingListView hdd = next(channels, RecordingListView.class);
        waitRecordingSearch();
        RecordingListView recordings = outputTv(hdd, RecordingListView.class);
        waitRecordingSearch();
        tapRow(recordings.getListView(), 0);
        Intent[] intent = new Intent[1];
        waitFor("PlayBackCtrl", () -> (intent[0] = shadowOf(recordings).getNextStartedActivity()) != null);
        PlayBackCtrl pbc = started(screen(intent[0]));
        assertEquals("Evening News", ((TextView) pbc.findViewById(R.id.pc_Title)).getText().toString());
        // tv().state() reads 1 while playing, 2 when paused, 3 at 1.3x and 0 when stopped, as the
        // assertions below show.
        assertEquals("0x00000001", tv().playing());
        assertEquals(1, tv().state());

        // Forward 60 seconds, then back 10: the recorder should end at about 50, and the screen's
        // counter should match it.
        click(pbc, R.id.pc_BtSkipFwd60s);
        assertNear(60, tv().position());
        assertNear(tv().position(), shown(pbc));
        click(pbc, R.id.pc_BtSkipRwd10s);
        assertNear(50, tv().position());
        assertNear(tv().position(), shown(pbc));

        SeekBar bar = pbc.findViewById(R.id.pc_Scrubbar);
        // A drag is played through the listener: start tracking, move to 900, stop tracking. The
        // recorder is expected at about 900 seconds afterwards.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(900);
        drag.onStopTrackingTouch(bar);
        assertNear(900, tv().position());
        assertNear(tv().position(), shown(pbc));

        // One press sets 1.3x, and two status polls must not reset the speed button; a second
        // press returns to 1x.
        click(pbc, R.id.pc_BtPlaybackSpeed);
        assertEquals("1.3x", 3, tv().state());
        polled();
        assertFalse("1.3x kept by the status", pbc.getButtonSpeed());
        click(pbc, R.id.pc_BtPlaybackSpeed);
        assertEquals("1x", 1, tv().state());

        click(pbc, R.id.pc_BtPausePlay);
        // The button stays disabled until the recorder confirms, so the test waits for both the
        // re-enabled button and the swapped icon.
        waitFor("paused", () -> pbc.findViewById(R.id.pc_BtPausePlay).isEnabled() && icon(pbc) == R.drawable.android_play_icon);
        assertEquals(2, tv().state());
        click(pbc, R.id.pc_BtPausePlay);
        waitFor("playing", () -> pbc.findViewById(R.id.pc_BtPausePlay).isEnabled() && icon(pbc) == R.drawable.android_pause_icon);
        assertEquals(1, tv().state());

        click(pbc, R.id.pc_BtRwd);
        assertNear(0, tv().position());
        assertNear(tv().position(), shown(pbc));

        // Back must finish the screen and also stop playback on the recorder.
        pbc.onBackPressed();
        closes("Back", pbc);
        assertNull("Back stops playback on the recorder", tv().playing());
    }

    @Test
    public void statusStatesPlayBackCtrlActsOn() {
        // A PAUSE from the recorder's own remote must flip the icon through the status polls
        // alone, without any click; Stop then sets state 0 and finishes the screen.
        PlayBackCtrl pbc = started(playOnTv("0x00000002"));
        tv().remote("PAUSE");
        waitFor("paused on the recorder", () -> icon(pbc) == R.drawable.android_play_icon);
        tv().remote("PAUSE");
        waitFor("playing again", () -> icon(pbc) == R.drawable.android_pause_icon);
        click(pbc, R.id.pc_BtStop);
        assertEquals(0, tv().state());
        closes("stop", pbc);

        PlayBackCtrl other = started(playOnTv("0x00000002"));
        // Another title starting on the recorder must make the screen close itself.
        tv().play("0x00000003");
        closes("another title playing", other);

        PlayBackCtrl end = started(playOnTv("0x00000004"));
        assertEquals("USB-HDD", "0x00000004", tv().playing());
        // Skipping forward on the USB-HDD title runs it to its end, so state 0 follows and the
        // screen finishes.
        click(end, R.id.pc_BtFwd);
        assertEquals("skipped to the end", 0, tv().state());
        closes("the finished title", end);
    }

    /** Back while the start waits out a busy recorder: the start is given up, nothing plays. */
    @Test
    public void backWhileTheStartWaits() throws Exception {
        // busy(1) makes the recorder answer busy once; the test waits until exactly that START has
        // been served before pressing Back.
        tv().busy(1);
        int starts = recorder.served("START");
        PlayBackCtrl waiting = playOnTv("0x00000002");
        waitFor("the busy answer", () -> recorder.served("START") == starts + 1);
        waiting.onBackPressed();
        closes("Back", waiting);
        // Real time, not looper time, long enough for a retried start to reach the recorder if one
        // were still pending.
        Thread.sleep(11000);
        assertNull(tv().playing());
    }

    /** A recording picked from the search with output TV and the recorder off: the screen waits for the answer. */
    @Test
    public void pickedRecordingWithTheRecorderOff() {
        ChannelListView channels = connect();
        channels.findViewById(R.id.recListButton).performClick();
        next(channels, RecordingListView.class);
        waitRecordingSearch();
        // The output is set on the app directly and the recorder powered off before the search
        // intent arrives.
        RecorderFixture.app().setOutputSource(1);
        tv().power(false);
        // The title arrives as ACTION_VIEW data, as a pick from the search would send it; the
        // screen must wait on the power prompt, then finish and start PlayBackCtrl after Yes.
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(RecorderFixture.app(), RecordingListView.class).setData(Uri.parse("Evening News"));
        RecordingListView chosen = Robolectric.buildActivity(RecordingListView.class, view).setup().get();
        AlertDialog prompt = dialog(chosen.getString(R.string.POWER_ON_DIGA));
        assertFalse(chosen.isFinishing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chosen.isFinishing());
        assertEquals(PlayBackCtrl.class.getName(), shadowOf(chosen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorCodesItShows() {
        // A refused start must show URL_CONTENT_NOT_AVAILABLE, and its neutral button finishes the
        // screen.
        tv().refuseNext(TvControl.REFUSED);
        PlayBackCtrl refused = playOnTv("0x00000001");
        dialog(refused.getString(R.string.URL_CONTENT_NOT_AVAILABLE)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());

        PlayBackCtrl lost = started(playOnTv("0x00000001"));
        // Cutting the recorder off during playback must show the network message.
        tv().reachable(false);
        dialog(lost.getString(R.string.CANNOT_CONNECT_CONFIRM_NETWORK));
    }
}
