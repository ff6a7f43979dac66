/*
 * Provides an account registration form. The register button is enabled only while both the ID and
 * password fields hold text. A tap hands the two values to AsyncRegisterDemora, which calls
 * HTTPAccessDimora.HTTPRegisterDemora off the UI thread with the shared language code. While that
 * runs, isLocked makes dispatchTouchEvent drop every touch. On the UI thread, onPostExecute turns
 * the return code into either a successful sign-up (flag set, credentials saved,
 * DimoraBrowseSignin opened) or one alert dialog. onPause cancels the task and clears isCreated,
 * so a result that arrives late shows nothing.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privora.Android.DIGAremote.http.HTTPAccessDimora;

public class RemoteRecordingRegist extends Activity {

	private SharedObjectsApp sharedObjs;
	/**
	 * True from onCreate until onPause. onPostExecute only shows a dialog or starts an activity
	 * while this is true.
	 */
	private boolean isCreated = false;
	/**
	 * Set by RegisterDemora. It is cleared when the task finishes, is cancelled, or the screen
	 * pauses.
	 */
	private boolean isLocked  = false;
	/**
	 * Only the most recently started task is kept here, so only that one is cancelled in onPause.
	 */
	private AsyncRegisterDemora thread = null;
    /**
     * Context supplied to RegisterDemora. It is used later, in onPostExecute, for dialogs, strings
     * and the sign-in intent.
     */
    private Context localcont = null;
	
    @Override    
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        isCreated = true;
        isLocked = false;
		setContentView( R.layout.remote_recording_regist );

		Button backButton = ( Button ) findViewById( R.id.back );
        Button registButton = ( Button ) findViewById( R.id.regist );
        Button devButton = ( Button ) findViewById( R.id.supportdev );
        Button helpButton = ( Button ) findViewById( R.id.help );
        EditText editText1 = ( EditText ) findViewById( R.id.EditTextId );
        EditText editText2 = ( EditText ) findViewById( R.id.EditTextPass );
        
        sharedObjs = (SharedObjectsApp)getApplication();

        // Every time this form is created, the shared ReqLoginDemora flag is set to true.
        sharedObjs.setReqLoginDemora(true);    

        // Disabled until a field edit leaves both fields non-empty, since the watchers fire only
        // on changes.
        registButton.setEnabled( false );

        // Text Changed Event handle of TEXT ID
        editText1.addTextChangedListener( new TextWatcher(){
           @Override
           public void afterTextChanged( Editable s ){

        	   // The password field is re-read here so the button reflects both fields. For
        	   // example, ID "abc" with an empty password stays disabled.
        	   EditText passField = ( EditText )findViewById( R.id.EditTextPass );
        	   Button regbtn = ( Button ) findViewById( R.id.regist );
        	   
        	   String passText = passField.getText().toString();

        	   if ( passText.equals( "" ) || s.toString().equals( "" ) )
        	   {
        		   regbtn.setEnabled( false );
        	   }
        	   else
        	   {
        		   regbtn.setEnabled( true );
        	   }
           }
           @Override
           public void beforeTextChanged( CharSequence s, int start, int count, int after ){
           }
           @Override
           public void onTextChanged( CharSequence s, int start, int before, int count ){
           }
        });

        // Text Changed Event handle of TEXT PW
        editText2.addTextChangedListener( new TextWatcher(){
           @Override
           public void afterTextChanged( Editable s ){

        	   EditText idField = ( EditText )findViewById( R.id.EditTextId );
        	   Button regbtn = ( Button ) findViewById( R.id.regist );
        	   
        	   String idText = idField.getText().toString();

        	   if ( idText.equals( "" ) || s.toString().equals( "" ) )
        	   {
        		   regbtn.setEnabled( false );
        	   }
        	   else
        	   {
        		   regbtn.setEnabled( true );
        	   }
           }
           @Override
           public void beforeTextChanged( CharSequence s, int start, int count, int after ){
           }
           @Override
           public void onTextChanged( CharSequence s, int start, int before, int count ){
           }
        });

        
        // Event handle of BACK button
        backButton.setOnClickListener( new View.OnClickListener() {
        	@Override
			public void onClick(View arg0) {
        		finish();
			}});

        // Event handle of REGIST button
        registButton.setOnClickListener( new View.OnClickListener() {
        	@Override
			public void onClick(View arg0) {

               // Text EDIT (ID)
               EditText idField = ( EditText )findViewById( R.id.EditTextId );
               // Text EDIT (PASSWD)
               EditText passField = ( EditText )findViewById( R.id.EditTextPass );

        		// The field values are passed straight through and are not stored in the shared
        		// object yet. They are saved only if the server reports success.
        		RegisterDemora(RemoteRecordingRegist.this, idField.getText().toString(), passField.getText().toString() );
        		
        	}});
        
        // Event handle of SUPPORTED DEVICES button
        devButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // DimoraBrowseForInfo picks its page from the URL choice stored in the shared
                // object, so it is set before the start. HELP below does the same with its own
                // value.
                sharedObjs.setDimoraUrlForInfo( SharedObjectsApp.dimoraUrlForInfoEnum.dimoraUrl_DEV );

                Intent intent1 = new Intent();
            	intent1.setClass( RemoteRecordingRegist.this, DimoraBrowseForInfo.class );
        		startActivity( intent1 );				
			}
        });
 
        // Event handle of HELP button
        helpButton.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ){
                sharedObjs.setDimoraUrlForInfo( SharedObjectsApp.dimoraUrlForInfoEnum.dimoraUrl_HELP );

                Intent intent1 = new Intent();
            	intent1.setClass( RemoteRecordingRegist.this, DimoraBrowseForInfo.class );
        		startActivity( intent1 );				
			}
        });

    }
    
    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no result is
        // handled for that run.
        if( thread != null )
        	thread.cancel(true);
        // Cleared so that a task result delivered after pausing is ignored, not shown on a screen
        // in the background.
        isCreated = false;
        isLocked = false;
        Log.i( "RemoteRecordingRegist", "onPause()" );
    }

    @Override
    public void onRestart() {
        super.onRestart();
    	
		// A return from the stopped state starts a fresh copy of this screen and finishes this
		// one. That gives a new form with isCreated true again.
		Intent intent1 = new Intent();
		intent1.setClass( RemoteRecordingRegist.this, com.zennolor.avc.diga.digaplayer.RemoteRecordingRegist.class );
		startActivity( intent1 );

		finish();
    }
    
    private void SaveIdandPass(String uid, String upw){

        // Save ID and PASS
        sharedObjs.setUserIDString( uid );
        sharedObjs.setUserPassString( upw );
    	
    }

    
    /**
     * Performs one registration request per instance. The ID and password arrive as args[0] and
     * args[1], in the order RegisterDemora passes them. They are kept in fields so that
     * onPostExecute can save them on success.
     */
    public class AsyncRegisterDemora extends AsyncTask<String, Void, HTTPAccessDimora.RegistRetCode>{

    	private String uid = "";
    	private String upw = "";

		@Override
		protected HTTPAccessDimora.RegistRetCode doInBackground( String... args ) {

			uid = args[ 0 ];
			upw = args[ 1 ];
			
            HTTPAccessDimora as = new HTTPAccessDimora();
            // The blocking HTTP call runs here on the background thread, together with the
            // language code from the shared object.
            HTTPAccessDimora.RegistRetCode err = as.HTTPRegisterDemora( uid, upw, sharedObjs.getLangCode() );   
            
            return err;
		}

		@Override
		protected void onCancelled()
		{
			Log.i( "AsyncRegisterDemora", "onCancelled()" );
			// Releases the touch lock when a cancelled task ends, because onPostExecute will not
			// run.
			isLocked = false;
		}
		
		@Override
		protected void onPostExecute( HTTPAccessDimora.RegistRetCode ret )
		{
			
  		    // The lock is released before the isCreated check, so it is cleared even when the
  		    // result is then ignored.
  		    isLocked = false;
			if( isCreated == false ){
				Log.i( "AsyncRegisterDemora", "isCreated == false at onPostExecute" );
				return;
			}

	        AlertDialog.Builder builder = new AlertDialog.Builder(localcont);		
            
            switch( ret )
            {
            case RegistRetCode_OK:

            	// RemoteRecordingSettings reads this flag when choosing to show its full
            	// remote-recording layout.
            	sharedObjs.setSignDoneBoolean( true );

                // Save ID and PASS
                SaveIdandPass( uid, upw );

                Intent intent1 = new Intent();
        		intent1.setClass( localcont, com.zennolor.avc.diga.digaplayer.DimoraBrowseSignin.class );
        		startActivity( intent1 );
                break;

            // The three ID error codes share one "invalid ID" message; the three password codes
            // below share the password message.
            case RegistRetCode_ERR_ID_CHARA:
            case RegistRetCode_ERR_ID_LEN:
            case RegistRetCode_ERR_ID_FORM:
            	builder.setMessage(localcont.getString(R.string.S86_INVALID_INFO_ID));
            	builder.setPositiveButton(localcont.getString(R.string.OK), new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            		}
            	});
            	builder.create().show();   
                break;

            case RegistRetCode_ERR_PW_CHARA:
            case RegistRetCode_ERR_PW_LEN:
            case RegistRetCode_ERR_PW_FORM:       
            	builder.setMessage(localcont.getString(R.string.S87__INVALID_INFO_PASSWD));
            	builder.setPositiveButton(localcont.getString(R.string.OK), new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            		}
            	});
            	builder.create().show();   
                break;

            case RegistRetCode_ERR_DONE:            
            	builder.setMessage(localcont.getString(R.string.S_104_ALREADY_REGISTERED_ID));
            	builder.setPositiveButton(localcont.getString(R.string.OK), new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            		}
            	});
            	builder.create().show();   
                break;
            		
            // Any code not listed above, including ones added to RegistRetCode later, is reported
            // as a connection error.
            default:
            	builder.setMessage(localcont.getString(R.string.S100_CONNECTED_ERROR));

            	// The empty listener only gives the dialog an OK button. Pressing it simply
            	// dismisses the dialog.
            	builder.setPositiveButton(localcont.getString(R.string.OK), new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            		}
            	});
            	builder.create().show();   
            	break;
            }		
		}		


    }
    
    public void RegisterDemora( Context localContext, String uid, String upw ){

    	localcont = localContext;
    	
    	// Touches are blocked before the task starts, so no further tap reaches the button until
    	// the result or a cancel clears the lock.
    	isLocked = true;
    	thread = new AsyncRegisterDemora();
    	thread.execute( uid, upw );
    }
    
    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {

        // Returning false without calling super stops every view from receiving the touch while a
        // registration is in progress.
        if( isLocked == true ){
            Log.i( "RemoteRecordingRegist", "demoraClass.isLock() == true" );
        	return false;
        }else
        	return super.dispatchTouchEvent( ev );
    }

}
