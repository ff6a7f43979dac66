/*
 * Loads a stored device and, if it finds one, fetches its tuner categories in the background, then
 * opens the channel list or the recording list. When no device is stored, or storing is off, it
 * goes straight to the device list. Shared state lives in the application object: device, browser,
 * list data, drive list, broadcast list and selected profiles. The AsyncTask runs doInBackground
 * off the UI thread and then onPostExecute on it. onPostExecute reads broadcastListNr and the list
 * data that startContentList prepared beforehand.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

/*
 * Diese Klasse dient zum Start des Projekts. Es wird versucht das Drive und die Broadcastchannel vom Gerät herunter zu laden. Wenn dies erfolgreich war wird entweder die Kanalliste (bei mehreren Broadcastsystemen) oder die Recordingliste angezeigt.
 * 
 */
public class StartActivity extends Activity {

	private final static String TAGG = "StartActivity";

	DeviceObject selectedDev = null;

	private SharedObjectsApp sharedObjs;


	private BrowserAndParser browse = null;
	private RecordingListData recListData = null;
	private ChannelListData channelListData = null;
	private ArrayList<String> broadcastList = null;

	private getDriveAndBroadcastDataThread getDriveAndBroadcastData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedObjs = (SharedObjectsApp)getApplication();
		sharedObjs.setOutputSource(0);

		Log.d(TAGG, "StartActivity : onCreate called ..."
				+ sharedObjs.getContext());


		// The device-store setting decides whether a saved device is reused at all.
		boolean deviceStore = SettingsFileHelper.loadDeviceStore(sharedObjs
				.getContext());
		sharedObjs.setDeviceStore(deviceStore);
		if (deviceStore) {

			Log.i(TAGG,
					"************* try to load device from flash");
			selectedDev = DeviceFileHelper.load(sharedObjs.getContext());
			if (selectedDev != null) {
				startContentList(selectedDev);
			} else {
				Intent intent = new Intent(this, DeviceListView.class);
				startActivity(intent);
				finish();
			}
		} else {
			// The content-store flag is saved to shared state here too, so later screens see it
			// even though no content is loaded.
			boolean contentStore = SettingsFileHelper
					.loadContentStore(sharedObjs.getContext());
			sharedObjs.setContentStore(contentStore);
			Intent intent = new Intent(this, DeviceListView.class);
			startActivity(intent);
			finish();
		}

	}




	/*
	 * startContentList is called when a device was found
	 */
	private void startContentList(DeviceObject device) {

		// Reuses the shared browser if one exists and creates the list data only once per
		// activity; both lists go into shared state before the task runs.
		sharedObjs.setDevice(device);
		browse = sharedObjs.getBrowser();
		if (browse == null) {
			browse = new BrowserAndParser(device.ippltvControlURL);
			sharedObjs.setBrowser(browse);
		}
		if (recListData == null) {
			recListData = new RecordingListData(browse, sharedObjs);
		}
		if (channelListData == null) {
			channelListData = new ChannelListData(browse, sharedObjs.getContext());

		}
		sharedObjs.setChannelList(channelListData);
		sharedObjs.setRecList(recListData);

		boolean contentStore = SettingsFileHelper.loadContentStore(sharedObjs
				.getContext());
		sharedObjs.setContentStore(contentStore);

		getDriveAndBroadcastData = new getDriveAndBroadcastDataThread(
				contentStore);
		getDriveAndBroadcastData.execute();

	}

	private void change2ChannelList(boolean contentRefresh) {

		int result = 0;
		// The refresh flag reaches the next screen as a decimal string, "1" for refresh and "0"
		// otherwise.
		final int CONTENT_REFRESH_ALL = 0x1;

		if (contentRefresh == true)
			result |= CONTENT_REFRESH_ALL;

		Intent intent = new Intent(this, ChannelListView.class);
		intent.putExtra("contentRefresh", Integer.toString(result));
		startActivity(intent);
		finish();
	}

	private void change2RecList(boolean contentRefresh) {

		int result = 0;
		final int CONTENT_REFRESH_ALL = 0x1;

		if (contentRefresh == true)
			result |= CONTENT_REFRESH_ALL;

		Intent intent = new Intent(this, RecordingListView.class);
		intent.putExtra("contentRefresh", Integer.toString(result));
		startActivity(intent);
		finish();
	}



	public class getDriveAndBroadcastDataThread extends
			AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog = null;
		/**
		 * Written in doInBackground and read in onPostExecute; 0 when no category list was
		 * fetched.
		 */
		private int broadcastListNr;

		private boolean contentStore;

		public getDriveAndBroadcastDataThread(boolean store) {
			contentStore = store;
		}

		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled, and cancelling finishes the activity.
			dialog = ProgressDialog.show(StartActivity.this, "", StartActivity.this.getString(R.string.searching_in_progress), false, true,
					null);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					StartActivity.this.finish();
				}
			});
		}

		/*
		 * onPostExecute(Void none) is called after in background running part
		 * is done This method is called in UiThread
		 */
		@Override
		protected void onPostExecute(Void none) {

			// If the user cancelled the dialog, it is no longer showing, so no next screen is
			// opened.
			if (dialog.isShowing()) {
				
				if (contentStore) {
					Log.i(
							TAGG,
							"************* try to load content from flash");
					// Passes the category count minus one, which is -1 when no list was fetched.
					channelListData.loadAllFromNVM(broadcastListNr-1);
					recListData.loadFromNVM();

					// check if something is available in flash


					if (recListData.checkRecListAll() == null
							&& channelListData.checkChannelList() == null) {

						Log.i(TAGG, "************* no content in flash");

						sharedObjs.setProfile_RecList(0);
						sharedObjs.setProfile_ChannelList(0);

						change2ChannelList(true);

					}
					// something was found now check which it was
					else {
						Log.i(TAGG, "************* content available in flash");
						// The saved profile counts channel lists first, then recording lists. With
						// 3 categories, a saved 2 selects channel profile 2, and a saved 4 selects
						// recording profile 4−3=1.
						int loadedPosition = SettingsFileHelper
								.loadProfile(sharedObjs.getContext());
						Log.i(TAGG, "************* last selected profile:"
								+ loadedPosition);
						int listPosition = 0;
						if(sharedObjs.getBroadcastList()!= null)
							listPosition = sharedObjs.getBroadcastList().size();

						// Without categories, only recording lists are possible, so it shows those
						// and resets both profiles.
						if (listPosition == 0) {
							sharedObjs.setProfile_ChannelList(0);
							sharedObjs.setProfile_RecList(0);
							change2RecList(false);
						} else if (loadedPosition < listPosition) {
							sharedObjs.setProfile_RecList(0);
							sharedObjs.setProfile_ChannelList(loadedPosition);
							change2ChannelList(false);
						} else {
							sharedObjs.setProfile_ChannelList(0);
							sharedObjs.setProfile_RecList(loadedPosition
									- listPosition);
							change2RecList(false);
						}


					}

				}

				// no store activated then start standard activity
				else {
					Log.i(TAGG, "************* get new content");

					sharedObjs.setProfile_RecList(0);
					sharedObjs.setProfile_ChannelList(0);

					change2ChannelList(true);

				}
				dialog.dismiss();
			}

		}

		@Override
		protected Void doInBackground(Void... none) {
			// The drive list always holds two entries, internal HDD and USB HDD, taken from string
			// resources.
			ArrayList<String> driveList = new ArrayList<String>();
			driveList.add(getString(R.string.drive_selection_HDD));
			driveList.add(getString(R.string.drive_selection_USB_HDD));
			sharedObjs.setDriveList(driveList);
			// A fresh browser is built from the stored device's control URL for this fetch.
			BrowserAndParser browser = new BrowserAndParser(
					sharedObjs.getDevice().getIppltvControlURL());
			broadcastList = browser.getTunerCategoryTitles();
			// Tries up to three times and waits 2 seconds before the last try; the result may
			// still be null.
			if (broadcastList == null) {
				broadcastList = browser.getTunerCategoryTitles();
				if (broadcastList == null) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					broadcastList = browser.getTunerCategoryTitles();
				}
			}
			sharedObjs.setBroadcastList(broadcastList);
			broadcastListNr = broadcastList == null ? 0 : broadcastList.size();
			return null;
		}

	}


}
