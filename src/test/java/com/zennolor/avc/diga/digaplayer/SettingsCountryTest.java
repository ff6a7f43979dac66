/*
 * Checks that picking a country in SettingsCountry always asks for confirmation first. Yes stores
 * the country and restarts at StartActivity, while No restores the radio selection and leaves the
 * stored value unchanged. The back button appears only when a country is already stored.
 */
package com.zennolor.avc.diga.digaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The country is chosen with a radio button and confirmed with Yes; No keeps the old one. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCountryTest {

    /**
     * The stored country lives on the application object, so a test can set it before the activity
     * reads it and check it afterwards.
     */
    private final SharedObjectsApp app = (SharedObjectsApp) RuntimeEnvironment.getApplication();

    /**
     * Every radio click must bring up a confirmation dialog; the dialog is returned so the caller
     * can press Yes or No.
     */
    private AlertDialog choose(SettingsCountry activity, int radioId) {
        ((RadioButton) activity.findViewById(radioId)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void yesStoresTheCountry() {
        SettingsCountry activity = Robolectric.setupActivity(SettingsCountry.class);
        // No country is stored yet, so there is nothing to go back to and the back button is
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());

        // The tests pair c_fr with the stored value 2: Yes on c_fr stores 2, and a stored 2 checks
        // c_fr again when the screen opens.
        AlertDialog dialog = choose(activity, R.id.c_fr);
        assertEquals(activity.getString(R.string.S116_CONFIRM_COUNTRY_SETTINGS, activity.getString(R.string.S108_COUNTRY_LABEL_France)),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the Yes click posts, so the assertions below see the stored
        // value and the started activity.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, app.getCountryForRemoteRecording());
        // After storing the country, the screen restarts the app at StartActivity and finishes
        // itself.
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noKeepsTheOldCountry() {
        app.setCountryForRemoteRecording(2);
        SettingsCountry activity = Robolectric.setupActivity(SettingsCountry.class);
        RadioGroup group = activity.findViewById(R.id.countrygroup);
        assertEquals(R.id.c_fr, group.getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back).getVisibility());

        // No after choosing c_it must put the check back on c_fr, keep 2 stored and start nothing.
        choose(activity, R.id.c_it).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.c_fr, group.getCheckedRadioButtonId());
        assertEquals(2, app.getCountryForRemoteRecording());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
