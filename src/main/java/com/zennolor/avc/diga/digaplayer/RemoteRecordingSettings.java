/*
 * Provides the remote-recording settings menu. onCreate picks between two layouts. The full layout
 * is used only when the country check returns IsEnableRemoteRecording_Enable and either a
 * remote-recording model has been detected or a sign-up has completed. In that case it also sets
 * the shared ReqAddDevice and ReqLoginDemora flags that the login screens read. Both layouts are
 * expected to contain the same back, button2, button3, setcountry and dispcountry views, since
 * they are looked up and wired unconditionally. isCreate keeps the Wi-Fi warning dialog from
 * appearing while the screen is paused.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class RemoteRecordingSettings extends Activity{
    /**
     * True after onCreate or onRestart and false after onPause. The Wi-Fi warning is shown only
     * while this is true.
     */
    private boolean isCreate = false;
	private SharedObjectsApp sharedObjs;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isCreate = true;
        
        sharedObjs = (SharedObjectsApp)getApplication();

    	if( sharedObjs.isCountryEnableRemoteRecording() == sharedObjs.IsEnableRemoteRecording_Enable ){
	        if( sharedObjs.isDetectedRemoteRecordingModel() || sharedObjs.getSignDoneBoolean() ){
				setContentView( R.layout.remote_recording_settings );

				// With ReqAddDevice true, RemoteRecordingLogin1 calls LoginDemora with flags
				// (true, false, false).
				sharedObjs.setReqAddDevice( true );
				sharedObjs.setReqLoginDemora( true );
	        }else{
	        	setContentView( R.layout.no_remote_recording_settings );
	        }
    	}else{
        	setContentView( R.layout.no_remote_recording_settings );    		
    	}

		Button backButton = ( Button ) findViewById( R.id.back );
		Button settingsButton1 = ( Button ) findViewById( R.id.button2 );
		Button settingsButton2 = ( Button ) findViewById( R.id.button3 );

		Button countrySelButton = ( Button ) findViewById( R.id.setcountry );
	    TextView countryText = ( TextView ) findViewById( R.id.dispcountry );
	    // The country name is filled once, here, from the country currently stored in the shared
	    // object.
	    countryText.setText( sharedObjs.getCountryNameForRemoteRecording( sharedObjs.getCountryForRemoteRecording() ) );

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});

		countrySelButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
		        Intent intent = new Intent( RemoteRecordingSettings.this, SettingsCountry.class );
		        RemoteRecordingSettings.this.startActivity( intent );
			}
		});
		
		settingsButton1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent( RemoteRecordingSettings.this, RemoteRecordingRegist.class );
				startActivity(intent);
			}
		});

        settingsButton2.setOnClickListener(new View.OnClickListener() {
            // The builder and WifiManager are created once, when the listener is built in
            // onCreate, and reused on each tap. Each tap's setMessage and setPositiveButton
            // overwrite the values set before.
            AlertDialog.Builder alartDialogBuilder = new AlertDialog.Builder(RemoteRecordingSettings.this);
            WifiManager wifi = (WifiManager) RemoteRecordingSettings.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            @Override
            public void onClick(View v) {
                if (wifi.isWifiEnabled()) {
                    Intent intent = new Intent(RemoteRecordingSettings.this, DeviceListView.class);
                    // The extra tells DeviceListView that it was opened for remote recording.
                    intent.putExtra( "RemoteRecordingMode", true );
                    startActivity(intent);
                } else {
					// This check prevents a dialog being shown while the activity is paused.
					if( isCreate == true ){
						alartDialogBuilder.setMessage( getString( R.string.S48_NO_CONNECT_WIFI ) );

						alartDialogBuilder.setPositiveButton( getString( R.string.OK ), new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
							}
						} );
						alartDialogBuilder.create().show();
					}
                }
            }
        });
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isCreate = false;		
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Re-enables the Wi-Fi dialog after the screen comes back from being stopped. onCreate
		// does not run again here.
		isCreate = true;		
	}
}
