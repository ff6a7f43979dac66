/*
 * Builds the start menu each time the activity resumes: it picks a layout from the country setting
 * and remote-recording state, shows a one-time first-run dialog and wires the buttons. Local
 * playback needs Wi-Fi and opens StartActivity. Remote login and settings buttons route to login
 * or settings screens based on sign-up and login flags in the shared application object. While a
 * login started here is locked, touches are ignored, and pausing cancels that login. An info
 * button opens a near-full-screen dialog with the app version and a support link.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Startmenue mit lokaler Wiedergabe, Login und Einstellungen fuer die Fernaufnahme.
 * 
 */
public class StartMenu extends Activity{

	private SharedObjectsApp sharedObjs;
	private Button supportPage;
	private TextView versionNumber;
	private Dialog dialog = null;
	private Dialog firstdialog = null;
	private LoginDemoraClass demoraClass = null;
	
	/**
	 * True from onResume or onRestart until onPause; the Wi-Fi warning is shown only while it is
	 * true.
	 */
	private boolean isCreate = false;

	@Override
	public void onResume() {
		super.onResume();
		isCreate = true;
		sharedObjs = (SharedObjectsApp)getApplication();
		sharedObjs.setContext(sharedObjs.getApplicationContext());
		
		Log.i("StartMenu onResume", "");

		// The full menu appears only when remote recording is enabled for the country and a model
		// was detected or sign-up is done; every other case uses the no-remote layout.
		int check_country=sharedObjs.isCountryEnableRemoteRecording();
		if(check_country == sharedObjs.IsEnableRemoteRecording_Enable){
			if(sharedObjs.isDetectedRemoteRecordingModel() || sharedObjs.getSignDoneBoolean())
			setContentView(R.layout.startmenu);
			else
			setContentView(R.layout.startmenu_noremote);
		}
		else{
			setContentView(R.layout.startmenu_noremote);
		}


		ImageButton infoButton = (ImageButton)findViewById(R.id.info);
		ImageView localPlayback = (ImageView)findViewById(R.id.button1);
		ImageView remoteLogin = (ImageView)findViewById(R.id.button2);
		ImageView remoteSettings = (ImageView)findViewById(R.id.button3);
		TextView LoginID = (TextView)findViewById(R.id.textViewLoginID);
		TextView LoginStatus = (TextView)findViewById(R.id.textView4);
		
		// All three pending request flags are cleared on every resume.
		sharedObjs.setReqAddDevice(false);
		sharedObjs.setReqLoginDemora(false);
		sharedObjs.setReqAddDeviceAndLoginDemora(false);


		check_country=sharedObjs.isCountryEnableRemoteRecording();
		if(check_country == sharedObjs.IsEnableRemoteRecording_Enable){
			if(sharedObjs.isDetectedRemoteRecordingModel() || sharedObjs.getSignDoneBoolean()){
				// The start-done flag is kept in the application object, so the first-run dialog
				// shows at most once while that object lives.
				if(!sharedObjs.getStartDone()){
					sharedObjs.setStartDone(true);

					
				    AlertDialog.Builder builder = new AlertDialog.Builder(StartMenu.this);
			        LayoutInflater inflater = getLayoutInflater();
			        

			        View firstdialogView;
			        if(isLowDP())
			        	firstdialogView = inflater.inflate(R.layout.first_menu_ldp, null);
			        else
				        firstdialogView = inflater.inflate(R.layout.first_menu, null);
				    builder.setView(firstdialogView);
				    firstdialog = builder.create();
				    ImageButton cancelButton = (ImageButton)firstdialogView.findViewById(R.id.cancel);
					cancelButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
				
							firstdialog.cancel();
						}
					});	
					firstdialog.show();
				}
			}
			// A logged-in user's ID is shown on one line, cut off at the end; otherwise the status
			// label is hidden.
			if(sharedObjs.getisLogin()){
				LoginID.setHorizontallyScrolling(true);
				LoginID.setEllipsize(TextUtils.TruncateAt.END);
				LoginID.setText(" " + sharedObjs.getUserIDString());
			}else{
				LoginStatus.setVisibility(View.GONE);
			}
		}
		
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayInformationScreen(v);

			}
		});

		localPlayback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StartMenu.this);
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

				// Without Wi-Fi enabled, it only shows a message and does not navigate.
				if (wifiManager.isWifiEnabled()){
						Intent intent = new Intent(StartMenu.this, StartActivity.class);
						startActivity(intent);
				}	else {
						if(isCreate){
							builder.setMessage(getString(R.string.S48_NO_CONNECT_WIFI));
							builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// do nothing
								}
							});
							builder.create().show();
						}
				}
			}
		});


		
		
		remoteLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without sign-up it opens Login2, and when signed up but not logged in it opens
				// Login1. Otherwise it logs in directly through LoginDemoraClass, which is kept in
				// the field so onPause and touch handling can reach it.
				sharedObjs.setReqLoginDemora(true);
				if(!sharedObjs.getSignDoneBoolean()){
							Intent intent = new Intent(StartMenu.this, RemoteRecordingLogin2.class);
													
							startActivity(intent);
				}
				else if(!sharedObjs.getisLogin()){
							Intent intent = new Intent(StartMenu.this, RemoteRecordingLogin1.class);
													
							startActivity(intent);
				}
				else{
						demoraClass = new LoginDemoraClass(StartMenu.this);
						demoraClass.LoginDemora(false, false, true);
					}
			}
		});
		
		remoteSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Every path opens RemoteRecordingSettings except one: remote enabled and a model
				// detected but sign-up not done, which opens Login2.
				int check_country=sharedObjs.isCountryEnableRemoteRecording();
				if(check_country == sharedObjs.IsEnableRemoteRecording_Enable){
					if(!sharedObjs.isDetectedRemoteRecordingModel() && !sharedObjs.getSignDoneBoolean()){
						Intent intent = new Intent(StartMenu.this, RemoteRecordingSettings.class);
						startActivity(intent);
						return;
					}else{
						if(!sharedObjs.getSignDoneBoolean()){
							Intent intent = new Intent(StartMenu.this, RemoteRecordingLogin2.class);
							startActivity(intent);
							return;
						}
					}
					
					Intent intent = new Intent(StartMenu.this, RemoteRecordingSettings.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(StartMenu.this, RemoteRecordingSettings.class);
					startActivity(intent);
				}
				
			}
		});
	}

	/**
	 * If the package lookup fails, the version shows as empty after the label.
	 */
	public void displayInformationScreen(View v){
		final View infoscreen = prepareDialog(v);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {

		}
		versionNumber  = (TextView)infoscreen.findViewById(R.id.version_number);
		versionNumber.setText(this.getString(R.string.VERSION) + " " + version);
		supportPage  = (Button)infoscreen.findViewById(R.id.supportPage);
		supportPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSupportPage();
			}
		});
		showDialog(infoscreen);
	}

	/**
	 * Needs prepareDialog to have created the dialog first. The title feature must be requested
	 * before the content is set. The height is 95% of the display, e.g. 1824 pixels on a
	 * 1920-pixel display.
	 */
	public void showDialog(View v){
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		 // Make the dialog as wide as the screen
		 WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		 Display display = getWindowManager().getDefaultDisplay();
		 lp.width = display.getWidth();
		 lp.height = (display.getHeight()*95)/100;
		 lp.gravity = Gravity.TOP;
		 dialog.getWindow().setAttributes(lp);
		dialog.show();
	}

	public View prepareDialog(View v){
		View infoscreen;
		Context cont = v.getContext();
		// A new dialog replaces the field each time the info screen is opened.
		dialog = new Dialog(cont);
		LayoutInflater inflater = (LayoutInflater)cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infoscreen = inflater.inflate(R.layout.infoscreen, (ViewGroup) findViewById(R.id.infoscreen));
		return infoscreen;
	}


	public void openSupportPage(){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://av.jpn.support.zennolor.com/support/global/cs/bd/app/index.html"));
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		isCreate = false;
		Log.i("StartMenu", "onPause()");
		// Cancels a login started from this menu so it does not continue while the menu is hidden.
		if(demoraClass != null){
			Log.i("StartMenu", "request CancelLoginDemora()");
			demoraClass.CancelLoginDemora();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		isCreate = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		// Returning false drops every touch while the login holds its lock.
		if(demoraClass != null){
			if(demoraClass.isLock()){
			
				Log.i("StartMenu", "demoraClass.isLock() == true");
				return false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	
	/**
	 * Takes the shorter screen side in pixels divided by scaledDensity, which includes the font
	 * scale. For example, 720 pixels at 2.0 gives 360, which is not low; 600 pixels at 2.0 gives
	 * 300, which is.
	 */
	private Boolean isLowDP(){
		DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		float dpi =0;
		if(metrics.widthPixels > metrics.heightPixels)
			dpi = metrics.heightPixels/metrics.scaledDensity;
    	else
    		dpi = metrics.widthPixels/metrics.scaledDensity;
    	
		if(dpi < 340)
			return true;
			
		return false;
	}
	
	
        
}
