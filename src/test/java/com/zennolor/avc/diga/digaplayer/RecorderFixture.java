/*
 * Static helpers the Robolectric tests share around one RecorderStandIn. They start and stop it,
 * run the paused main looper while the app's background threads work, and follow each activity the
 * app starts by building it from the intent Robolectric captured. connect() chains them: it saves
 * the recorder as the last chosen device, starts StartActivity, builds the ChannelListView that
 * StartActivity starts, and waits for its channel search. start() must run before the other
 * helpers, since it is the only place recorder is set, and stop() must run after each test.
 */
package com.zennolor.avc.diga.digaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.recorder.Content;
import standin.recorder.RecorderStandIn;

/**
 * Shared by the tests that need the recorder: starts and stops the recorder stand-in
 * (stubs/recorder), waits on the paused main looper while the app's own threads work, follows the
 * activities the app starts, and sets up a start with the stand-in stored as the last recorder.
 */
public final class RecorderFixture {

    /**
     * The limit for waitFor; PhonePlaybackTest.play uses its own 40 s.
     */
    private static final long TIMEOUT_MS = 30000;

    /**
     * Set by start() and read by the tests through static import; stop() does not clear it.
     */
    public static RecorderStandIn recorder;

    private RecorderFixture() {
    }

    /** Starts the stand-in and, as Splash does first, hands the application context to the app. */
    public static RecorderStandIn start() throws Exception {
        recorder = new RecorderStandIn();
        recorder.start();
        app().setContext(app().getApplicationContext());
        return recorder;
    }

    public static void stop() {
        // The searches live in static fields and outlive the activities, so they are halted before
        // the recorder stops. A search that was never started is null and is skipped.
        if (ChannelListView.channelSearch != null) {
            ChannelListView.channelSearch.halt();
        }
        if (RecordingListView.recSearch != null) {
            RecordingListView.recSearch.halt();
        }
        recorder.stop();
    }

    public static SharedObjectsApp app() {
        return (SharedObjectsApp) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // idle() runs what is due now without moving the looper clock, unlike play's idleFor.
            // The 50 ms sleep then gives the app's own threads time to post more work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the activity starts another one, checks its class and builds it from that intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        // The array hands the polled intent out of the lambda. getNextStartedActivity also removes
        // the intent from Robolectric's queue, so each start is returned once.
        waitFor(type.getSimpleName() + " to be started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** The texts of one view in each row of a list, as drawn. */
    public static List<String> rows(ListView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // getView with no recycled view builds each row afresh, so rows off screen are read
            // too; a null adapter gives an empty list.
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    /** Taps a row of a list as a finger would (down and up on it), for lists that act on the tap gesture. */
    public static void tapRow(ListView list, int position) {
        // The row must already be a laid-out child at position minus the first visible position;
        // for example, row 2 with row 0 at the top is child 2.
        waitFor("row " + position + " to be laid out", () -> list.getChildCount() > position - list.getFirstVisiblePosition());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up land at the row's centre, with the up 50 ms later, so the list sees a tap
        // rather than a drag or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a row of a list that has an item click listener. */
    public static void clickRow(ListView list, int position) {
        // performItemClick calls the item click listener directly, with the position also as the
        // id, so no touch handling or layout is needed.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the channel search the list started has ended. */
    public static void waitChannelSearch() {
        // A search that was never started (null) counts as ended.
        waitFor("the channel search", () -> ChannelListView.channelSearch == null || !ChannelListView.channelSearch.isRunning());
    }

    /** Waits until the recording search the list started has ended. */
    public static void waitRecordingSearch() {
        waitFor("the recording search", () -> RecordingListView.recSearch == null || !RecordingListView.recSearch.isRunning());
    }

    /** Stores the stand-in as the last chosen recorder, in the file the device list writes. */
    public static void storeRecorder() {
        Content.Device d = recorder.content().device;
        // The saved device names the recorder's host and its ippltv control, event and scpd.xml
        // URLs, which is what StartActivity later reads to connect.
        DeviceFileHelper.save(app(), new DeviceObject(d.friendlyName, RecorderStandIn.HOST, "", d.ippltvVersion,
                recorder.ippltvUrl("control"), recorder.ippltvUrl("event"), recorder.ippltvUrl("scpd.xml"),
                "1", "1", "null", "null", d.countryCode));
    }

    /** A start with the stand-in stored: StartActivity opens the channel list, which lists category 0. */
    public static ChannelListView connect() {
        storeRecorder();
        // StartActivity is built only for the activity it starts. The channel list is built from
        // that intent, and its first search is awaited.
        ChannelListView channels = next(Robolectric.buildActivity(StartActivity.class).setup().get(), ChannelListView.class);
        waitChannelSearch();
        return channels;
    }
}
