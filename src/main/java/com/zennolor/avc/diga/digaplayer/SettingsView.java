/*
 * Shows two toggles that set the content-store and device-store flags in SharedObjectsApp and save
 * them through SettingsFileHelper, and an info button that opens a version and support dialog.
 * displayInformationScreen first calls prepareDialog, which creates the Dialog in the field and
 * inflates its layout, then fills the view and calls showDialog, which sizes the window to full
 * width and 95% of the height at the top. showDialog needs prepareDialog to have set the field
 * first, and onConfigurationChanged applies the same sizing again while the dialog shows.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class SettingsView extends Activity {
	private ImageButton settings_info = null;
	private Dialog dialog = null;
	private Context context = null;
	
	private TextView versionNumber;
	private Button supportPage;

	private ToggleButton content_toggle;
	private ToggleButton device_toggle;
	private SharedObjectsApp sharedObjs;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		
		sharedObjs = (SharedObjectsApp)getApplication();
		
		settings_info = (ImageButton)findViewById(R.id.settings_info);	
		
		content_toggle = (ToggleButton)findViewById(R.id.content_toggle);
		content_toggle.setChecked(sharedObjs.isContentStore());
		// Both toggle listeners save through this context.
		context = sharedObjs.getContext();
		content_toggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (content_toggle.isChecked()) {
					sharedObjs.setContentStore(true);
					SettingsFileHelper.saveContentStore(context, true);
					// Without a broadcast list the plan number stays 6; with a list it is its
					// size, and one less is passed on, so a list of 4 gives storeAllToNVM(3).
					int temp_plan_no = 6;
					ArrayList<String> temp_broadcast_list = sharedObjs.getBroadcastList();
					if (temp_broadcast_list != null) {
						temp_plan_no = temp_broadcast_list.size();
					}
					// Turning the store on writes the channel and recording lists at once.
					sharedObjs.getChannelList().storeAllToNVM((temp_plan_no-1));
					sharedObjs.getRecList().storeToNVM();
				} else {
					sharedObjs.setContentStore(false);
					// Turning it off only clears and saves the flag; nothing stored before is
					// removed.
					SettingsFileHelper.saveContentStore(context, false);
				}
			}
		});
		
		device_toggle = (ToggleButton)findViewById(R.id.device_toggle);
		device_toggle.setChecked(sharedObjs.isDeviceStore());
		device_toggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (device_toggle.isChecked()) {
					sharedObjs.setDeviceStore(true);
					SettingsFileHelper.saveDeviceStore(context, true);
				} else {
					sharedObjs.setDeviceStore(false);
					SettingsFileHelper.saveDeviceStore(context, false);
				}
			}
		});
		
		settings_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayInformationScreen(v);
				
			}
		});	
	}
	
	private void displayInformationScreen(View view){
		View popupView = prepareDialog(view);
		String version_str = "";
		// If the lookup throws, version_str stays blank and only the label is shown.
		try {
			PackageInfo pack_info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version_str = pack_info.versionName;
		} catch (Exception e) {
			// do nothing
		}
		versionNumber = (TextView) popupView.findViewById(R.id.version_number);
		versionNumber.setText(getString(R.string.VERSION)+ " " +version_str);
		supportPage = (Button) popupView.findViewById(R.id.supportPage);
		supportPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSupportPage();
			}
		});
		showDialog(popupView);
	}
	public void showDialog(View popUpView)
	{
		// A window feature has to be requested before content is set on the dialog.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(popUpView);
		
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		
		Display display = getWindowManager().getDefaultDisplay(); 
		wmlp.width = display.getWidth();
	    // Multiplying before dividing keeps the integer precision: a height of 1280 gives
	    // 1280*95/100 = 1216.
	    int height = display.getHeight()*95/100;

	    wmlp.height = height;
	    wmlp.gravity = Gravity.TOP;
		dialog.getWindow().setAttributes(wmlp);
		dialog.show();
	}
	public View prepareDialog(View view)
	{
		Context mContext = view.getContext();
		// Each opening builds a new Dialog and replaces the field, so onConfigurationChanged only
		// resizes the latest one.
		dialog = new Dialog(mContext);
		
		LayoutInflater li = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popUpView = li.inflate(R.layout.infoscreen, (ViewGroup) findViewById(R.id.infoscreen));
		
		return popUpView;
	}
	public void openSupportPage(){
		// Any app that handles ACTION_VIEW for the address opens it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/app/index.html")));
	}
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Does nothing when no dialog has been made or when it is not showing.
		if (dialog != null && dialog.isShowing()) {
			WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
			
			Display display = getWindowManager().getDefaultDisplay(); 
			wmlp.width = display.getWidth();
		    int height = display.getHeight()*95/100;
		    wmlp.height = height;
		    wmlp.gravity = Gravity.TOP;
			// Recomputed from the display's new size and applied to the window that is already
			// showing.
			dialog.onWindowAttributesChanged(wmlp);
		}
	}
}
