/*
 * Checks when the service page shows its guide icon and what the icon opens. Each call to icon()
 * builds a new DimoraBrowse, so every check reads the settings as they are at that moment. The
 * icon's target activity is then built from the started intent, and it must hand an ACTION_VIEW
 * intent to the system and finish.
 */
package com.zennolor.avc.diga.digaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Freeview icon of the service page, shown for New Zealand, opens the TV guide. */
@RunWith(RobolectricTestRunner.class)
public class FreeviewTest {

    private final SharedObjectsApp app = (SharedObjectsApp) RuntimeEnvironment.getApplication();

    private View icon() {
        return Robolectric.buildActivity(DimoraBrowse.class).setup().get().findViewById(R.id.freeview);
    }

    @Test
    public void freeviewGuideForNewZealand() {
        app.setCountryForRemoteRecording(1);
        // Country 1 with no country code keeps the icon hidden.
        assertEquals(View.GONE, icon().getVisibility());
        // The country code "NZ" alone is enough to show the icon.
        app.setCountryCode("NZ");
        assertEquals(View.VISIBLE, icon().getVisibility());
        app.setCountryCode("");
        // Country setting 6 with an empty code also shows it, so either condition shows the icon.
        app.setCountryForRemoteRecording(6);
        View freeview = icon();
        assertEquals(View.VISIBLE, freeview.getVisibility());

        freeview.performClick();
        Intent guide = shadowOf(app).getNextStartedActivity();
        FreeviewBrowse browse = Robolectric.buildActivity(FreeviewBrowse.class, guide).setup().get();
        Intent view = shadowOf(browse).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.freeviewnz.tv/tvguide/whats-on/", view.getDataString());
        // The guide activity finishes once it has passed the link on.
        assertTrue(browse.isFinishing());
    }
}
