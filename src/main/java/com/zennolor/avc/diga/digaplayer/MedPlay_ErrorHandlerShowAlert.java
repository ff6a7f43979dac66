/*
 * Shows the text for an error code in a modal dialog and decides what closing it means: recorded
 * content ends the activity, while other content may ask the player to stop. The dialog builder
 * and the code-to-text lookup come from ErrorHandler. The latest dialog is kept in alertBox so
 * that removeAlert() can take it down.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.contentType;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageCode;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageTransmitter;

public class MedPlay_ErrorHandlerShowAlert extends ErrorHandler {
	private final static String TAG = MedPlay_ErrorHandlerShowAlert.class.getSimpleName();
	private Activity context = null;

	/**
	 * Only the most recent dialog is kept; an earlier one that is still showing can no longer be
	 * reached through removeAlert().
	 */
	AlertDialog alertBox = null;
	
	private String contentProfile = null;
	private Handler medPlayMessageHandler = null;
	private MedPlay_Message messageToMedPlay = null;
	
	//constructor
	public MedPlay_ErrorHandlerShowAlert(Activity context, Handler medPlayMessageHandler, String contentProfile) {
		super (context);
		this.context = context;
		this.contentProfile = contentProfile;
		this.medPlayMessageHandler = medPlayMessageHandler;
		messageToMedPlay = new MedPlay_Message(medPlayMessageHandler);
		Log.d(TAG, "MedPlayErrorHandlerShowAlert()");
	}
	
	//my methods
	public void displayVideoView(String errorCode) {
		Log.d(TAG, "displayVideoView(), errorCode: " + errorCode);
		builder = new AlertDialog.Builder(context);
		final String errorMessage = getTextForErrorCode(errorCode);
		
		builder.setMessage(errorMessage);
		
		// Not cancelable, so the back key does not close it; only OK or removeAlert() do.
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.OK,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Log.d(TAG, "errorCode: " + errorCode);
				if ((contentProfile.contentEquals(contentType.RecordedTV.toString()) == true) || 
						(contentProfile.contentEquals(contentType.RecordedRadio.toString()) == true)) {
					context.finish();
				} 
					//for all other content
					else{
						//call error handler
						//TODO: only if really proper error code
						if ((Integer.parseInt(errorCode) < 9100) || (Integer.parseInt(errorCode) > 9200)){
							// Codes from 9100 to 9200 inclusive only close the dialog. Any other
							// code, e.g. 9001 or 9202, asks the player to finish. A non-numeric
							// code throws here.
							sentMessageByEnum(medPlayMessageCode.MedPlayErrorHandlerFinishImmediately);
						}
					}
				}
		});
		
		alertBox = builder.create();
		if (null != alertBox) {
			if (alertBox.isShowing() != true) {
				//show screen
				alertBox.show();
			}
		}
	}
	
	public void removeAlert(){
		Log.d(TAG, "removeAlert()");
		if (null != alertBox) {
			if (alertBox.isShowing() == true) {
				alertBox.dismiss();
				alertBox.cancel();
			}
		}
	}
	
	private void sentMessageByEnum(medPlayMessageCode val) {
		Log.d(TAG, "sentMessageByEnum(), " + val);
		messageToMedPlay.sentMessageByEnum(medPlayMessageTransmitter.MedPlayErrorHandlerByEnum, val);
	}
	
}
