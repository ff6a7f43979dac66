/*
 * Shows a blocking alert with the text that ErrorHandler's getTextForErrorCode gives for an error
 * code; pressing OK closes the dialog and finishes the owning Activity. removeAlert closes the
 * most recent dialog if it is still showing.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

public class PlayBackCtrlErrorHandlerShowAlert extends ErrorHandler {
	private static final String TAG = "PlayBackCtrlErrorHandlerShowAlert";		
	private Activity context = null;
	
	private AlertDialog alertBox = null;
	
	public PlayBackCtrlErrorHandlerShowAlert(Activity context, Handler activityHandler) {
		super(context);
		this.context = context;
		Log.d(TAG, "PlayBackCtrlErrorHandlerShowAlert()");
	}
	
	public void displayVideoView(String _errorCode) {
		Log.d(TAG, "displayVideoView(), errorCode: " + _errorCode);
	    // builder is not declared in this class, so it comes from ErrorHandler.
	    builder = new AlertDialog.Builder(context);
		/*
		 * Prepare show error message
		 */	
		String alertMessage = getTextForErrorCode(_errorCode);
		
		builder.setMessage(alertMessage);
		// Not cancelable, so back or an outside tap does not close the dialog; only OK does, and
		// OK finishes the Activity.
		builder.setCancelable(false);
		
		builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void  onClick(DialogInterface dialog, int id) {
					dialog.cancel();				 
					Log.d(TAG, "errorCode: " + _errorCode);
					
					context.finish();
				}
			});	
	
		

        alertBox = builder.create();
   	    // Each call builds a new dialog and replaces alertBox, so removeAlert can only reach the
   	    // latest one.
   	    if (alertBox != null) {
	    	if (alertBox.isShowing() == false) {
	    		alertBox.show();
	    	}
   	    }
	}
	
	/*
	 * This method remove alert dialog if showing
	 */
	public void removeAlert() {
		Log.d(TAG, "removeAlert()");
		if (alertBox != null) {
			if (alertBox.isShowing()) {
				alertBox.dismiss();
				alertBox.cancel();
			}				
		}
	}
}
