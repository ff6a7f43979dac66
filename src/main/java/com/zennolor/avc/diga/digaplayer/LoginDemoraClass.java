/*
 * Runs a Dimora server login off the UI thread and reacts to its result for a host Activity.
 * LoginDemora sets both static flags and starts AsyncLoginDemora on the thread pool with three
 * booleans. doInBackground passes the credentials and device details from SharedObjectsApp to
 * HTTPAccessDimora, and onPostExecute turns the returned code into a dialog or a new screen
 * launched from the host. CancelLoginDemora clears the flags so that a late result is dropped.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.privora.Android.DIGAremote.http.HTTPAccessDimora;

public class LoginDemoraClass extends Activity{
	private Activity localcont = null;
	private SharedObjectsApp sharedObjs;
	private AsyncLoginDemora thread = null;
	
	/**
	 * Both flags are static and so shared by every instance: a cancel on one instance stops
	 * another instance's pending result from showing, and isLock reflects the last login started
	 * anywhere.
	 */
	private static boolean isCreated = false;
	private static boolean isLocked = false;
	
	public LoginDemoraClass(Activity con) {
		
		localcont = con;
		sharedObjs = (SharedObjectsApp) localcont.getApplication();
	}

	public void LoginDemora(boolean needdevid, boolean needcheckadddev, boolean neednewlogin) {
		Log.i("LoginDemoraClass", "Do LoginDemora");
		isCreated = true;
		isLocked = true;
		
		thread = new AsyncLoginDemora();
		// Arguments must be passed in this order, because doInBackground reads need[0], need[1]
		// and need[2] by position.
		thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,needdevid, needcheckadddev, neednewlogin);
	}
	public void CancelLoginDemora() {
		if(thread != null) {
			thread.cancel(true);		
			Log.i("LoginDemoraClass", "Do CancelLoginDemora");
		}
		else {
			Log.i("LoginDemoraClass", "Ignore CancelLoginDemora");
		}
		
		isCreated = false;
		isLocked = false;
	}
	/**
	 * True from LoginDemora until the task finishes, the task is cancelled, or CancelLoginDemora
	 * runs.
	 */
	public boolean isLock() {
		return isLocked;
	}

	
	// Logs in to the Dimora server in the background and shows the result
	public class AsyncLoginDemora extends AsyncTask<Boolean, Void, HTTPAccessDimora.LoginRetCode>{
		private boolean needdevid;
		private boolean needcheckadddev;
		private boolean neednewlogin;

		@Override
		protected HTTPAccessDimora.LoginRetCode doInBackground(Boolean... need) {
			needdevid = need[0];
			needcheckadddev = need[1];
			neednewlogin = need[2];
			
			Log.i("AsyncLoginDemora", "[0]="+need[0]+",[1]="+need[1]+",[2]="+need[2]);
			return(new HTTPAccessDimora().HTTPLoginDemora(sharedObjs.getUserIDString(), 
														  sharedObjs.getUserPassString(),
														  needdevid,
														  sharedObjs.getDeviceIDString(), 
														  sharedObjs.getDevicePassString(),
														  sharedObjs.getLangCode()));
		}
		@Override
		protected void onCancelled() {
			Log.i("AsyncLoginDemora", "onCancelled()");
			isLocked = false;
		}
		@Override
		protected void onPreExecute() {
			Log.i("AsyncLoginDemora", "onPreExecute()");
			
		}
		@Override
		protected void onPostExecute(HTTPAccessDimora.LoginRetCode RetCode) {
			Log.i("AsyncLoginDemora", "Do onPostExecute");
			isLocked = false;
			
			// isCreated is false once CancelLoginDemora has run on any instance, so the result is
			// discarded without touching the UI.
			if(!isCreated) {
				Log.i("AsyncLoginDemora", "isCreated == false at onPostExecute");
				return;
			}
				
			AlertDialog.Builder dialog = new AlertDialog.Builder(localcont);
			Intent next;
			
			// show the result of the login
			switch (RetCode){
				case LoginRetCode_STS_AUTH:
					// Already authenticated: when a device ID was sent and no add-device check was
					// asked for, the user is told the recorder is registered, naming it; otherwise
					// the Dimora browser opens.
					if(!needcheckadddev && needdevid){
						dialog.setMessage(localcont.getString(R.string.S51_ALREADY_REGIST) + sharedObjs.getDeviceName());
						dialog.setPositiveButton(localcont.getString(R.string.OK), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
							}
						});
						dialog.create().show();
						break;
					}
					next = new Intent(localcont, DimoraBrowse.class);
					localcont.startActivity(next);
					break;
					
				case LoginRetCode_ERR_TEMP:
					dialog.setMessage(localcont.getString(R.string.S50_GO_TO_MAIL, sharedObjs.getUserIDString()));
					dialog.setPositiveButton(localcont.getString(R.string.OK), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
						}
					});
					dialog.create().show();
					break;
					
				case LoginRetCode_ERR_NOTREGDEV:
					//Devicelist
					WifiManager wifi = (WifiManager)localcont.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if(wifi.isWifiEnabled()) {
						next = new Intent(localcont, DeviceListView.class);
						next.putExtra("RemoteRecordingMode", true);
						localcont.startActivity(next);
					}
					else {
						dialog.setMessage(localcont.getString(R.string.S48_NO_CONNECT_WIFI));
						dialog.setPositiveButton(localcont.getString(R.string.OK), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
							}
						});
						dialog.create().show();
					}
					break;
					
				case LoginRetCode_STS_REGIST:
					// ask before adding the recorder
					if (needcheckadddev){
						dialog.setMessage(localcont.getString(R.string.S49_ADD_RECORDER));
						dialog.setPositiveButton(localcont.getString(R.string.YES), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
								Intent next = new Intent(localcont, DimoraBrowse.class);
								localcont.startActivity(next);
							}
						});
						dialog.setNegativeButton(localcont.getString(R.string.NO), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
							}
						});
						dialog.create().show();
						break;
					}
					next = new Intent(localcont, DimoraBrowse.class);
					localcont.startActivity(next);
					break;
					
					
				case LoginRetCode_ERR_AUTH:
				case LoginRetCode_ERR_ID_CHARA:
				case LoginRetCode_ERR_PW_CHARA:
				case LoginRetCode_ERR_ID_LEN:
				case LoginRetCode_ERR_PW_LEN:
				case LoginRetCode_ERR_ID_FORM:
				case LoginRetCode_ERR_PW_FORM:
					dialog.setMessage(localcont.getString(R.string.S52_CANNOT_LOGIN));
					dialog.setPositiveButton(localcont.getString(R.string.OK), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							// For any credential or format error, OK reopens the first login
							// screen only when neednewlogin is set, and finishes the host Activity
							// in both cases.
							if(neednewlogin) {
								Intent next = new Intent(localcont, RemoteRecordingLogin1.class);
								localcont.startActivity(next);
							}
							localcont.finish();
						}
					});
					dialog.create().show();
					break;
					
				default:
					dialog.setMessage(localcont.getString(R.string.S100_CONNECTED_ERROR));
					dialog.setPositiveButton(localcont.getString(R.string.OK), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
						}
					});
					dialog.create().show();
					break;
			}
		}
	
	}

}
