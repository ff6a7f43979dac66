/*
 * Lists the drives held by the shared application object and lets the user pick one. onCreate
 * reads the stored drive index and the drive names from SharedObjectsApp. It wraps each name in a
 * SubmenuObject, flagged when its position equals that index, and hands the list to
 * SubmenuObjectAdapter. A tap writes the tapped position back as the new index, opens
 * RecordingListView and closes this screen. With no drive list it sends the user back to
 * StartActivity instead.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity to show list of HDD
 */
public class DriveSelectionView extends ListActivity {

	private static final String TAG = "DriveSelectionView";

	private TextView label;
	private SubmenuObjectAdapter adapter;
	private ArrayList<String> list;
	private ArrayList<SubmenuObject> driveList;
	private SubmenuObject entry = null;
    private SharedObjectsApp sharedObjs;
	/**
	 * Index of the drive marked as chosen; the -1 default matches no list position, so no entry is
	 * marked unless a stored index is read in onCreate.
	 */
	int profile = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submenu);

		sharedObjs = (SharedObjectsApp) getApplication();
		if (sharedObjs == null) {
			Log.i(TAG, "sharedObjs is null, abnormal case -> return");
			return;
		}

		// currently selected drive
		profile = sharedObjs.getProfile_RecList();

        label = (TextView) findViewById(R.id.label);
		label.setText(getString(R.string.drive_selection_Label)); 

		// get the list of drives
		list = sharedObjs.getDriveList();
		if (list != null) {
			driveList = new ArrayList<SubmenuObject>();

			for (int i = 0; i < list.size(); i++) {
				// Example: with a stored index of 1 and three drives, only the second entry is
				// created with true.
				if (profile == i) {
					entry = new SubmenuObject(list.get(i), true);
				} else {
					entry = new SubmenuObject(list.get(i), false);
				}
				driveList.add(entry);
			}

			adapter = new SubmenuObjectAdapter(DriveSelectionView.this, driveList);
			setListAdapter(adapter);

			ListView lv = getListView();
			lv.setTextFilterEnabled(true);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// update the drive index
					sharedObjs.setProfile_RecList(position);
					// change mode
					changeMenu(position);
				}
			});
		} else {
			// abnormal case
			Log.i(TAG, "list is null - abnormal case, restart StartActivity ");
			Intent next = new Intent(DriveSelectionView.this, StartActivity.class);
			startActivity(next);
			finish();
		}
	}

	/**
	 * Start the RecordingListView activity
	 * 
	 * @param index index of the selected entry
	 */
	private void changeMenu(int index) {
		Intent next = new Intent(DriveSelectionView.this, RecordingListView.class);
		startActivity(next);
		finish();
	}
}
