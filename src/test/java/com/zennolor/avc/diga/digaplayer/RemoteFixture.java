/*
 * Provides shared helpers for the remote-recording tests, built on one polling loop. await idles
 * the main looper, asks a supplier and sleeps, so results that the app's threads post back get
 * delivered and seen. next and dialogAfter are await with a supplier for the next started screen
 * or for a newer showing dialog. message and type read and fill screens.
 */
package com.zennolor.avc.diga.digaplayer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers for the remote-recording tests: bounded waits, the next screen, the latest dialog. */
final class RemoteFixture {

    static final String ID = "mia+tv@example.com";
    static final String PASS = "Rec&Tv+42";

    private RemoteFixture() {
    }

    /** Runs the main looper until the app's threads give a value, for at most 15 s. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // 300 rounds of idle, check and a 50 ms sleep give about 300 × 50 = 15 000 ms of waiting.
        // A null result means "not yet".
        for (int i = 0; i < 300; i++) {
            // Idling first delivers whatever the app has posted to the main looper, so the check
            // sees the latest results.
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        // Callers never receive null, because running out of rounds fails the test.
        throw new AssertionError("the app gave no result in time");
    }

    /** The next screen the app starts (waiting for it), built as Robolectric builds activities. */
    static <A extends Activity> A next(Class<A> type) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call takes the next
        // started screen in order.
        Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Fails if the app started a different screen.
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A dialog shown after the given one (waiting for it). */
    static AlertDialog dialogAfter(AlertDialog before) throws InterruptedException {
        return await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog must differ from before, exist and be showing. With before set to null,
            // any showing dialog counts.
            return latest != before && latest != null && latest.isShowing() ? latest : null;
        });
    }

    static String message(AlertDialog dialog) {
        // When no dialog was shown, this fails as an assertion instead of a NullPointerException.
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    static void type(Activity screen, String id, String pass) {
        ((EditText) screen.findViewById(R.id.EditTextId)).setText(id);
        ((EditText) screen.findViewById(R.id.EditTextPass)).setText(pass);
    }
}
