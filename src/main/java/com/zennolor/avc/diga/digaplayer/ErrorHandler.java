/*
 * Turns a numeric error code, received as a string, into a localized message and shows it in a
 * modal dialog. display builds the dialog on the Activity given to the constructor and gets its
 * text from getTextForErrorCode. That method parses the code and maps it, through the constants at
 * the end of the class, to string resources. Codes that are null, not numeric or not listed yield
 * an empty message, so the dialog still appears but with no text.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 *  Input Error code 
 *
 */
public class ErrorHandler {
    private Activity context;
    /**
     * Public, and replaced on every display call, so it always refers to the builder of the most
     * recent dialog.
     */
    public AlertDialog.Builder builder;
    AlertDialog alert;

    public ErrorHandler(Activity currentcontext){
        context = currentcontext;
    }

    public void display(String code){

        builder = new AlertDialog.Builder(context);
        String msg=getTextForErrorCode(code);
        // Not cancelable means the back key or an outside tap cannot close the dialog; only the OK
        // button, which cancels it, does.
        builder.setMessage(msg)        
        .setCancelable(false)
        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert = builder.create();
        alert.show();
    }

    /**
     * Returns the string resource text for Code. Returns an empty string when Code is null, when
     * Integer.parseInt rejects it (for example "abc" or " 9001" with a leading space), or when it
     * matches no case.
     */
    protected String getTextForErrorCode(String Code){
        int code_int=0;
        String errortext = "";
        if (Code == null) return "";
        try{
            code_int=Integer.parseInt(Code);
        }catch(Exception e){
            return "";
        }
        switch (code_int){
        case RECORDING_IN_PROGRESS:
        	errortext=  context.getString(R.string.RECORDING_IN_PROGRESS);
        	break;
        case TVSYSTEM_OF_CONTENT_NOT_MATCH:
        	errortext=  context.getString(R.string.TVSYSTEM_OF_CONTENT_NOT_MATCH);
        	break;
        case PLAYBACK_OF_BD_IN_PROGRESS:
        	errortext=  context.getString(R.string.PLAYBACK_OF_BD_IN_PROGRESS);
        	break;
        case NETWORK_FUNCTION_IN_USE:
        	errortext=  context.getString(R.string.NETWORK_FUNCTION_IN_USE);
        	break;
        case AUDIO_DESCRIPTION_IN_USE:
        	errortext= context.getString(R.string.AUDIO_DESCRIPTION_IN_USE);
        	break;
        case OTHER_ERRORS:
        	errortext= context.getString(R.string.OTHER_ERRORS);
        	break;
        case CANNOT_SEND_STREAM_COPY_PROTECTED:
        	errortext= context.getString(R.string.CANNOT_SEND_STREAM_COPY_PROTECTED);
        	break;
        case CANNOT_SEND_STREAM_PARENTAL_RATING:
        	errortext= context.getString(R.string.CANNOT_SEND_STREAM_PARENTAL_RATING);
        	break;
        case CANNOT_SEND_STREAM_ANTENNA_DISCONNECT_OR_DECRYPT_FAILED:
        	errortext= context.getString(R.string.CANNOT_SEND_STREAM_ANTENNA_DISCONNECT_OR_DECRYPT_FAILED);
        	break;
        case RECORDING_STOP_OPERATION_LIMIT:
        	errortext= context.getString(R.string.RECORDING_STOP_OPERATION_LIMIT);
        	break;
        case REMAINING_HDD_SHORT:
        	errortext= context.getString(R.string.REMAINING_HDD_SHORT);
        	break;
        case URL_CONTENT_NOT_AVAILABLE:
        	errortext= context.getString(R.string.URL_CONTENT_NOT_AVAILABLE);
        	break;
        case CHANNEL_ID_SERVICE_NOT_AVAILABLE:
        	errortext= context.getString(R.string.CHANNEL_ID_SERVICE_NOT_AVAILABLE);
        	break;
        case ALREADY_EXECUTED:
        	errortext= context.getString(R.string.ALREADY_EXECUTED);
        	break;
        case CANNOT_CONNECT_CONFIRM_NETWORK:
        	errortext= context.getString(R.string.CANNOT_CONNECT_CONFIRM_NETWORK);
        	break;
        // Codes 9201, 9202 and 9203 reuse the 9199 message, so all four show the same text to the
        // user.
        case NETWORK_CONNECTION_LOST:
            errortext= context.getString(R.string.CANNOT_CONNECT_CONFIRM_NETWORK);
            break;
        case HTTP_ERROR_SERVICE_UNAVAILABLE:
            errortext= context.getString(R.string.CANNOT_CONNECT_CONFIRM_NETWORK);
            break;
        case DEVICE_COMMUNICATION_ERROR:
            errortext= context.getString(R.string.CANNOT_CONNECT_CONFIRM_NETWORK);
            break;
        default:
		}
		return errortext;
	}

	/**
	 * Each code needs a matching case in getTextForErrorCode to produce text; a code added here
	 * without one yields an empty message. Example: "9104" parses to REMAINING_HDD_SHORT and
	 * returns that resource's text.
	 */
	public static final int RECORDING_IN_PROGRESS = 9001;
	public static final int TVSYSTEM_OF_CONTENT_NOT_MATCH = 9002;
	public static final int PLAYBACK_OF_BD_IN_PROGRESS = 9003;
	public static final int NETWORK_FUNCTION_IN_USE = 9004;
	public static final int AUDIO_DESCRIPTION_IN_USE = 9005;
	public static final int OTHER_ERRORS = 9009;
	public static final int CANNOT_SEND_STREAM_COPY_PROTECTED = 9100;
	public static final int CANNOT_SEND_STREAM_PARENTAL_RATING = 9101;
	public static final int CANNOT_SEND_STREAM_ANTENNA_DISCONNECT_OR_DECRYPT_FAILED = 9102;
	public static final int RECORDING_STOP_OPERATION_LIMIT = 9103;
	public static final int REMAINING_HDD_SHORT = 9104;
	public static final int URL_CONTENT_NOT_AVAILABLE = 9105;
	public static final int CHANNEL_ID_SERVICE_NOT_AVAILABLE = 9106;
    public static final int CANNOT_CONNECT_CONFIRM_NETWORK = 9199;
    public static final int ALREADY_EXECUTED = 9200;
    public static final int NETWORK_CONNECTION_LOST = 9201;
    public static final int HTTP_ERROR_SERVICE_UNAVAILABLE = 9202;
    public static final int DEVICE_COMMUNICATION_ERROR = 9203;

}
