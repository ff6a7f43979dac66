/*
 * Shows a sign-in form and sends the ID and password through LoginDemoraClass. The sign-in button
 * stays disabled until both text fields hold text. A tap first copies both values into the
 * application-wide SharedObjectsApp. It then builds a new LoginDemoraClass and calls LoginDemora
 * with three flags, chosen from request flags kept in the same shared object. While that login
 * object reports isLock(), all touches are dropped. Pausing the screen cancels the login.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class RemoteRecordingLogin1 extends Activity {

	private SharedObjectsApp sharedObjs;

    /**
     * Stays null until the first sign-in tap, and each tap replaces it. So onPause and
     * dispatchTouchEvent only ever cancel or query the most recent login.
     */
    private LoginDemoraClass demoraClass = null;
    
    static final String TAG = "RemoteRecordingLogin1";

    @Override    
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

		setContentView( R.layout.remote_recording_login_1 );

        Button backButton = ( Button ) findViewById( R.id.back );
        Button signinButton = ( Button ) findViewById( R.id.sign );
        TextView forgetButton = ( TextView ) findViewById( R.id.forget );
        EditText editText1 = ( EditText ) findViewById( R.id.EditTextId );
        EditText editText2 = ( EditText ) findViewById( R.id.EditTextPass );
        
        sharedObjs = (SharedObjectsApp)getApplication();

        // Sets the shared ReqLoginDemora flag on every creation, before any sign-in is attempted.
        sharedObjs.setReqLoginDemora(true);
        
        // The watchers run only on edits and are attached after this. So the button stays
        // disabled, even if a field already holds text, until a field is edited while both are
        // non-empty.
        signinButton.setEnabled( false );

        // Event handle of BACK button
        backButton.setOnClickListener( new View.OnClickListener() {
        	@Override
			public void onClick(View arg0) {
        		finish();
			}});

        // Event handle of TEXT ID
        editText1.addTextChangedListener( new TextWatcher(){
           @Override
           public void afterTextChanged( Editable s ){

        	   // Each watcher reads the other field when it fires, so the button always reflects
        	   // both fields. For example, ID "a" with an empty password leaves it disabled;
        	   // typing "b" as the password then enables it.
        	   EditText passField = ( EditText )findViewById( R.id.EditTextPass );
        	   Button signbtn = ( Button ) findViewById( R.id.sign );

        	   String passText = passField.getText().toString();

        	   if ( passText.equals( "" ) || s.toString().equals( ""))
        	   {
        		   signbtn.setEnabled( false );
        	   }
        	   else
        	   {
        		   signbtn.setEnabled( true );
        	   }
           }
           @Override
           public void beforeTextChanged( CharSequence s, int start, int count, int after ){
           }
           @Override
           public void onTextChanged( CharSequence s, int start, int before, int count ){
           }
        });

        // Event handle of TEXT PW
        editText2.addTextChangedListener( new TextWatcher(){
           @Override
           public void afterTextChanged( Editable s ){

        	   EditText idField = ( EditText )findViewById( R.id.EditTextId );
        	   Button signbtn = ( Button ) findViewById( R.id.sign );

        	   String idText = idField.getText().toString();

        	   if ( idText.equals( "" ) || s.toString().equals( ""))
        	   {
        		   signbtn.setEnabled( false );
        	   }
        	   else
        	   {
        		   signbtn.setEnabled( true );
        	   }
           }
           @Override
           public void beforeTextChanged( CharSequence s, int start, int count, int after ){
           }
           @Override
           public void onTextChanged( CharSequence s, int start, int before, int count ){
           }
        });

        // Event handle of SIGNIN button
        signinButton.setOnClickListener( new View.OnClickListener() {

        	@Override
			public void onClick(View arg0) {
        		
        		// Stored first, so the shared object already holds the entered ID and password
        		// when LoginDemora is started.
        		SaveIdandPass();
        		
        		demoraClass = new LoginDemoraClass( RemoteRecordingLogin1.this );
        		
        		// ReqAddDevice is tested first. If both shared flags are true, the call is (true,
        		// false, false); if neither is true, all three flags are false.
        		if( sharedObjs.getReqAddDevice() == true ){
        			demoraClass.LoginDemora( true, false, false );       		
        		}else if(sharedObjs.getReqAddDeviceAndLoginDemora() == true){
        			demoraClass.LoginDemora( true, true, false );
        		}else{
        			demoraClass.LoginDemora( false, false, false );    		      		
        		}
        	}});

        
        // Event handle of FORGOT PASSWORD link
        forgetButton.setOnClickListener( new View.OnClickListener() {

        	@Override
			public void onClick(View arg0) {
        		sharedObjs.setDimoraUrlForInfo( SharedObjectsApp.dimoraUrlForInfoEnum.dimoraUrl_PASS );

        	    Intent intent1 = new Intent();
            	intent1.setClass( RemoteRecordingLogin1.this, DimoraBrowseForInfo.class );
        		startActivity( intent1 );
        	}});

   
    }

    /**
     * Coming back from being stopped, for example after the forgot-password page, starts a fresh
     * instance of this screen and finishes this one. The form is therefore rebuilt by onCreate.
     */
    @Override
    public void onRestart() {
        super.onRestart();
    	
		Intent intent1 = new Intent();
		intent1.setClass( RemoteRecordingLogin1.this, RemoteRecordingLogin1.class );
		startActivity( intent1 );

		finish();
    }
    
    private void SaveIdandPass(){

        // Text EDIT (ID)
        EditText idField = ( EditText )findViewById( R.id.EditTextId );
        // Text EDIT (PASSWD)
        EditText passField = ( EditText )findViewById( R.id.EditTextPass );

        // Save ID and PASS
        sharedObjs.setUserIDString( idField.getText().toString() );
        sharedObjs.setUserPassString( passField.getText().toString() );
    	
    }
    
    /**
     * Cancels a login in progress whenever the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if( demoraClass != null ){
            Log.i( TAG, "request CancelLoginDemora()" );
            demoraClass.CancelLoginDemora();
        }
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
    	
        // Returning false without calling super means no view gets the touch, so Back and Sign-in
        // cannot be pressed while the login holds its lock.
        if(demoraClass != null && demoraClass.isLock() ){
            Log.i( TAG, "demoraClass.isLock() == true" );
        	return false;
        }else
        	return super.dispatchTouchEvent( ev );
    }

}
