package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Starts FreeViewNZ External Web Browser
 */
public class FreeviewBrowse extends Activity {
    
	private static final String URL_FREEVIEW = "https://www.freeviewnz.tv/tvguide/whats-on/";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Hands the URL to whichever app handles ACTION_VIEW. finish() then drops this activity so
        // that Back does not return to a blank screen.
        Uri uri = Uri.parse(URL_FREEVIEW);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        finish();
    }
}
