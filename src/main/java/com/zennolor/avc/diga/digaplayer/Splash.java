/*
 * Shows a logo whose side padding depends on screen size class and rotation, then, after a fixed
 * delay, opens one of three screens and closes itself. The delay runs through a message posted to
 * a handler, and onDestroy drops that message. The handler reads the country setting and
 * remote-recording flags from the shared application object to pick the next screen.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

public class Splash extends Activity {

	/**
	 * Time between onCreate and the handler opening the next screen.
	 */
	private static final long DURATION = 3000; // in Millisekunden
	private ImageView logo;
	private SharedObjectsApp sharedObjs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);


		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		int rotation = this.getWindowManager().getDefaultDisplay().getRotation();

		Configuration config = getResources().getConfiguration();
		boolean isTablet = false;

		// everything except normal and small screens is treated as a tablet
		if (
				((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
				((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) ||
				(((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL) &&
				((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL))
				) {
					isTablet = true;
				}

		// Factor per case: tablet portrait 5.5, tablet landscape 3.5, phone portrait 1.5, phone
		// landscape 4.
		double factor = 4;
		if(isTablet == true){
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
				factor = 5.5;
			}else{
				factor = 3.5;
			}
		}else{
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
				factor = 1.5;
			}else{
				factor = 4;
			}
		}
		// Each side gets factor/(6.7+2·factor) of the width, so the logo keeps 6.7/(6.7+2·factor)
		// of it; e.g. a 1080-pixel-wide phone in portrait gets 1080/9.7·1.5 ≈ 167 pixels per side.
		double padding = ((double)width/(6.7 + 2*factor))*factor;
		logo = (ImageView)findViewById(R.id.splash);
		logo.setPadding((int)padding, 0, (int)padding, 0);
		Message msg = new Message();
		// An empty message is enough; the handler only uses the delay as a trigger.
		handler.sendMessageDelayed(msg, DURATION);

	}


	@Override
	protected void onDestroy() {
		// Back or a rotation during the logo drops the pending message, so no next screen opens.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Created while the activity is being constructed, so it runs on the UI thread and may touch
	 * views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			logo.setVisibility(View.GONE);
			sharedObjs = (SharedObjectsApp)getApplication();
			sharedObjs.setContext(sharedObjs.getApplicationContext());
			Intent intent =null;
			
			int check_country=sharedObjs.isCountryEnableRemoteRecording();
			
			// Invalid country opens the country settings, and disabled opens StartActivity.
			// Otherwise StartMenu opens when a remote-recording model was detected or sign-up is
			// done, and StartActivity opens if not.
			if(check_country == sharedObjs.IsEnableRemoteRecording_CountryInvalid)
				intent = new Intent(Splash.this, SettingsCountry.class);
			else if(check_country == sharedObjs.IsEnableRemoteRecording_Disable){
				intent = new Intent(Splash.this, StartActivity.class);
			}
			else{
				if(sharedObjs.isDetectedRemoteRecordingModel() || sharedObjs.getSignDoneBoolean())
					intent = new Intent(Splash.this, StartMenu.class);
				else
					intent = new Intent(Splash.this, StartActivity.class);
			}
			startActivity(intent);
			// Finishing removes the splash from the back stack.
			finish();
			super.handleMessage(msg);
		}
	};


}
