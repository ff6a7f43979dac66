/*
 * Lets the user pick a country for remote recording from a radio group and confirms each pick with
 * a dialog. Yes stores the country through SharedObjectsApp, opens StartActivity or StartMenu and
 * finishes; No or cancel posts a message to the handler, which puts the radio selection back on
 * the stored country. isuserchange is cleared before that message so the restoring check does not
 * raise another dialog, and the handler sets it back afterwards.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SettingsCountry extends Activity {

	private SharedObjectsApp	sharedObjs = null;
    /**
     * Set true in onCreate, onRestart and onResume and false in onPause, so the listener acts on
     * changes only while the screen is in the foreground.
     */
    private boolean   isCreate = false;           //settingCountry activity on create or not
	/**
	 * Read once in onCreate; the handler restores this value and the Yes handler uses it to choose
	 * the next screen.
	 */
	private int countryid_cur = 0;
	/**
	 * Country of the most recently checked button, kept for the Yes handler.
	 */
	private int countryid_req = 0;
	private RadioGroup localgroup = null;
	/**
	 * Cleared by No and cancel just before the handler changes the selection itself.
	 */
	private boolean isuserchange = true;  //User change country not by local group change
	
    // Restores the radio selection to the current country after the change was declined
    private Handler handler = new Handler() {
		public void handleMessage(Message msg){
			if(sharedObjs != null && localgroup != null){
				// 0: no country set yet
				if(countryid_cur == sharedObjs.Country_None)
					localgroup.clearCheck();
				else
					localgroup.check(sharedObjs.Countryid_to_Rid(countryid_cur));
			}
			// RadioGroup.check and clearCheck call the listener right away, so the flag is set
			// back only after they return; setting it earlier would show the dialog again.
			isuserchange = true;
			super.handleMessage(msg);
		}
	};
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        isCreate = true;
        setContentView(R.layout.setting_country);
    		
		Button backbutton               = (Button)findViewById(R.id.back);
    	localgroup               = (RadioGroup)findViewById(R.id.countrygroup);
    	
    	sharedObjs = (SharedObjectsApp)getApplication();
    	countryid_cur = sharedObjs.getCountryForRemoteRecording();
    	if(countryid_cur != sharedObjs.Country_None)
    		localgroup.check(sharedObjs.Countryid_to_Rid(countryid_cur));

    	// With no country stored yet the back button is hidden, so the user has to choose one.
    	if(countryid_cur == sharedObjs.Country_None)
    		backbutton.setVisibility(android.view.View.GONE);
    	
    	backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}		
		});
        
        localgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {         
            public void onCheckedChanged(RadioGroup group, int checkedId) {
	    		// Also filters clearCheck from the handler, which reports an id of -1 that
	    		// findViewById could not resolve.
	    		if(!isuserchange){
	    			return;
	    		}
                if (isCreate) {
	                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsCountry.this);
	                // A checked-change for a button that is not checked is ignored.
	                if (((RadioButton) findViewById(checkedId)).isChecked() == false) {
                		return;
                	}
	                countryid_req = sharedObjs.Rid_to_Countryid(checkedId);
	                dialogBuilder.setMessage(getString(R.string.S116_CONFIRM_COUNTRY_SETTINGS, sharedObjs.getCountryNameForRemoteRecording(countryid_req)));
	                dialogBuilder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            Intent intent;
	                            sharedObjs.setCountryForRemoteRecording(countryid_req);
	                            // First-time choice: enabled country with neither a detected model
	                            // nor sign done goes to StartActivity, enabled with either goes to
	                            // StartMenu, not enabled goes to StartActivity; a changed country
	                            // always goes to StartMenu.
	                            if(countryid_cur == sharedObjs.Country_None){
	                            	// 1: remote recording is enabled for the chosen country
	                            	if(sharedObjs.isCountryEnableRemoteRecording() == sharedObjs.IsEnableRemoteRecording_Enable){
	                            		if(!sharedObjs.isDetectedRemoteRecordingModel() && !sharedObjs.getSignDoneBoolean())
	                            			intent = new Intent(SettingsCountry.this, StartActivity.class);
	                            		else
	                            			intent = new Intent(SettingsCountry.this, StartMenu.class);
	                            	}
	                            	else
	                            		intent = new Intent(SettingsCountry.this, StartActivity.class);
	                            }
	                            else
	                            	intent = new Intent(SettingsCountry.this, StartMenu.class);
	                            startActivity(intent);
	                            // Finishing removes this screen, so Back from the next one does
	                            // not return here.
	                            finish();
	                        }
	                    });
	                dialogBuilder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
	                    		isuserchange = false;
                                // Posting instead of calling keeps the restore out of the dialog
                                // callback; it runs on the thread that created the handler.
                                Message.obtain(handler).sendToTarget();
                            }
                        });
	                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
	                		isuserchange = false;
                            Message.obtain(handler).sendToTarget();
                        }
                    });
	                AlertDialog dialog = dialogBuilder.create();         
	                // Touching outside does nothing, but the back key still cancels and reaches
	                // the cancel listener.
	                dialog.setCanceledOnTouchOutside(false);
	                dialog.show();
	                return;
	            }
            }
        });
	}
    
    @Override
    public void onPause() {
        super.onPause();
        isCreate = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        isCreate = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isCreate = true;
    }    
}
