/*
 * Lists the broadcast entries held by SharedObjectsApp as selectable rows, with the row at the
 * stored channel-list profile marked. A click stores that row's position as the new profile, stops
 * ChannelListView's channel search, and opens ChannelListView with a refresh flag. The flag asks
 * for a fresh fetch only when no channel list is cached for that position. If no device is set,
 * the screen returns to StartActivity instead.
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

public class ChannelListSelectionView extends ListActivity {
	private static final String TAG = "ChannelListSelectionView";

	private TextView label;
	private SubmenuObjectAdapter adapter;
	private ArrayList<String> broadcastList;
	private ArrayList<SubmenuObject> categoryList;
	private SubmenuObject entry = null;
	private SharedObjectsApp sharedObjs;
	private BrowserAndParser browse = null;
	/**
	 * Stays -1 until onCreate reads the stored profile; -1 matches no row, so nothing is marked.
	 */
	int profile = -1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submenu);
		sharedObjs = (SharedObjectsApp)getApplication();
		if(sharedObjs == null){
			Log.i(TAG, "sharedObjs is null, abnormal case -> return");
			return;
		}
		
		//選択中のプロファイルを取得
		profile = sharedObjs.getProfile_ChannelList();
		
		// Checked before the device's control URL is read below.
		if(sharedObjs.getDevice() == null){
			Log.i(TAG, "device is null, abnormal case -> restart StartActivity");
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		String basicURL = sharedObjs.getDevice().ippltvControlURL;

		label = (TextView)findViewById(R.id.label);
		label.setText(getString(R.string.channel_list_selection_Label));
		
		broadcastList = sharedObjs.getBroadcastList();
		// With a null broadcast list, only the label is shown and no rows or click listener are
		// set.
		if(broadcastList != null){
			categoryList = new ArrayList<SubmenuObject>();
			for(int i = 0; i < broadcastList.size(); i++){
				// With profile 2, only the third row is created marked.
				if( profile == i ){
					entry = new SubmenuObject(broadcastList.get(i), true);
				}else{
					entry = new SubmenuObject(broadcastList.get(i), false);
				}
				categoryList.add(entry);
			}
			adapter = new SubmenuObjectAdapter(this, categoryList);
			setListAdapter(adapter);
			
			final ListView listView = getListView();
			listView.setTextFilterEnabled(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// position indexes broadcastList directly, because categoryList was built in the
				// same order.
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					//今選択したプロファイルをとっておく
					sharedObjs.setProfile_ChannelList(position);
					
					//ChannelListView側のチャンネルサーチを停止させておく
					ChannelListView.stopChSearch();
					
					//既にデータリスト済みか否かチェック
					if(sharedObjs.getChannelList().getChannelList(position) == null) {
						//リスト未取得
						change2ContentList(position, true);
					} else {
						//既に取得済み(リスト再取得なしでOK)
						change2ContentList(position, false);
					}
				}
			});
		}
	}
	
	/**
	 * The intent extra is a string, so true becomes "1" and false becomes "0".
	 */
	private void change2ContentList(int position, boolean refresh) {
		int contentRefresh = 0;
		if( refresh == false ){
			contentRefresh = 0;
		}else{
			contentRefresh = 1;
		}
		
		//Channel list view
		Intent intent = new Intent(this, ChannelListView.class);
		//0: no need to refresh list data, 1:need refresh list data
		intent.putExtra("contentRefresh", Integer.toString(contentRefresh));
		// finish removes this screen from the back stack, so Back from ChannelListView does not
		// return here.
		startActivity(intent);
		finish();
	}
}
