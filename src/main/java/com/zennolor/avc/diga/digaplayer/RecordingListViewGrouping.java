/*
 * Shows the recordings of one group for the current recording-list profile, and plays a title
 * either on the handset through MedPlay or, when the output source is 1, on the recorder through
 * PlayBackCtrl after a background power check. onCreate and reloadActivity build the same screen
 * from shared app state, including the search index of every title in the profile. Depending on
 * the launching intent, the screen then lists search results, plays a single named title, or lists
 * the group's titles. Taps on rows reach myOnItemClick through the gesture detector. The refresh
 * button reloads the group in a DataRefreshThread. While a recorder login from the EPG buttons
 * holds its lock, all touches are dropped.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

public class RecordingListViewGrouping extends ListActivity implements GestureDetector.OnGestureListener {

	private static final String TAGGG = "RecordingListViewGrouping";

	/**
	 * Titles of the selected group for the current profile. The adapter shows them when the screen
	 * opens without a search or view action.
	 */
	private ArrayList<TitleObject> recList = null;
	/**
	 * Every title of the current profile. It feeds the search index and is the list scanned when a
	 * view intent names a title.
	 */
	private ArrayList<TitleObject> recList4Search = null;
	private ArrayList<TitleObject> searchResultList = null;

	private DataRefreshThread dataRefresh = null;
	private SharedObjectsApp sharedObjs;

	/**
	 * Shared by the group list, the search results and the refresh path. Each path swaps its rows
	 * in when the adapter already exists.
	 */
	private TitleObjectAdapter adapter;

	/**
	 * Index of the recording-list profile read from the shared app. The drive panel marks the
	 * entry at this index and writes the clicked index back.
	 */
	private int profile = -1;
	/**
	 * 0 plays titles on this device through MedPlay, and 1 checks the recorder's power before
	 * opening PlayBackCtrl. Any other value makes a tap do nothing.
	 */
	private int outputSource;
	private TVOutputModeControl tvmode = null;

	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	private RelativeLayout gestureLayout;

	private ArrayList<SubmenuObject> broadcast_List;
	private ArrayList<SubmenuObject> drive_List;
	private ArrayList<SubmenuObject> display_List;
	private ArrayList<String> broadcastList;
	private ArrayList<String> driveList;
	private ArrayList<String> displayList;
	private String groupingID;
	private String groupingLabel;

	private SubmenuObjectAdapter broadcastListAdapter;
	private SubmenuObjectAdapter driveListAdapter;
	private SubmenuObjectAdapter displayListAdapter;

	private TextView broadcastListLabel;
	private TextView driveListLabel;
	private TextView displayListLabel;

	private TextView recordingListLabel;
	private int position;
	private ImageButton mMenuButton;
	private ImageButton refreshButton;
	private ImageButton channelListButton;
	private Button menuButton;
	private ImageButton recListButton;
	private ImageButton EPGButton;
	private ImageView EPGButtonleft;
	private RelativeLayout nowViewing;

	/**
	 * Value from the shared app. Only 0 builds the left-hand panels, and 0 or 1 limits the options
	 * menu to search.
	 */
	int devRot;

	/**
	 * Written by refreshDataSource on the background thread and read in
	 * DataRefreshThread.onPostExecute once the task finishes.
	 */
	ArrayList<TitleObject> upRecList = null;

	/**
	 * Scratch slot reused for every panel row built in getDataListLeft.
	 */
	private SubmenuObject entry = null;

	private BrowserAndParser browse = null;
	/**
	 * Kept so onPause can cancel the login and dispatchTouchEvent can see its lock.
	 */
	private LoginDemoraClass demoraClass = null;
	
    /**
     * Both runnables are posted to handlers built on the thread that creates the activity, so the
     * reload icon changes on that thread.
     */
    final Handler mRecGroupingListHandler1 = new Handler();
	public Runnable mUpdateUIReloadIconActive = new Runnable() {
		public void run() {
		updateUIReloadIconActive() ;
	}};
	
    final Handler mRecGroupingListHandler2 = new Handler();
	public Runnable mUpdateUIReloadIconInactive = new Runnable() {
		public void run() {
		updateUIReloadIconInactive() ;
	}};

    /**
     * Looks the button up again on every call, so the icon lands on the view of whichever layout
     * setContentView installed last.
     */
    private void updateUIReloadIconActive() {
		refreshButton = (ImageButton) findViewById(R.id.refreshButton);
		refreshButton.setImageResource(R.drawable.android_reload_icon_active);
    }
    
    private void updateUIReloadIconInactive() {
		refreshButton = (ImageButton) findViewById(R.id.refreshButton);
		refreshButton.setImageResource(R.drawable.android_reload_icon_inactive);
    }

	/**
	 * The configuration object belongs to the activity's resources, so it is restored straight
	 * after the super call.
	 */
	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();

		// Temporarily report a large screen so the options menu can be shown on bigger layouts
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// Only extra-large layouts take this branch, and any size up to large opens the menu
			// unchanged.
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}


	/**
	 * Rebuilds the whole screen after a configuration change. It re-reads the profile, the output
	 * source and the layout, then rewires every button and refills the list the same way onCreate
	 * does. The adapter field survives the call, so a search intent updates the existing adapter
	 * rather than creating a new one.
	 */
	public void reloadActivity() {
		this.sharedObjs = (SharedObjectsApp) this.getApplication();
		this.profile = this.sharedObjs
		.getProfile_RecList();
		outputSource = sharedObjs.getOutputSource();

		// The channel layout is chosen only when three things hold: sign-up is done, the recorder
		// version allows remote recording, and the country flag equals 1. Views found below
		// without a null check must exist in both layouts.
		if (sharedObjs.getSignDoneBoolean() == true && sharedObjs.isbbrVersionValidRemoteRecording()) {
			if(sharedObjs.isCountryEnableRemoteRecording()==1) {
				setContentView(R.layout.main_list_signdone_channel);
			} else {
				setContentView(R.layout.main_list);
			}
		} else{
			setContentView(R.layout.main_list);
		}

		gestureLayout = (RelativeLayout) findViewById(R.id.gestureLayout);
		devRot = sharedObjs.checkDeviceAndRotation();


		if (devRot == 0) {
			getDataListLeft();
		}

		nowViewing = (RelativeLayout) findViewById(R.id.nowViewing);

		Intent intent = getIntent();
		Bundle extras = getIntent().getExtras();

		// Without extras the group ID keeps its earlier value. On a first start that is null, and
		// the null is then passed to getRecListGrouping.
		if (extras != null) {

			groupingLabel = extras.getString("TitleName");
			groupingID = extras.getString("GroupID");

			recordingListLabel = (TextView) findViewById(R.id.listLabel);
			recordingListLabel.setText(groupingLabel);
		}

		mMenuButton = (ImageButton) findViewById(R.id.menuButton);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();				
			}
		});

		refreshButton = (ImageButton) findViewById(R.id.refreshButton);

		// Each click builds a new task, because an AsyncTask instance can be executed only once.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dataRefresh = new DataRefreshThread();
				dataRefresh.execute();


			}
		});

		channelListButton = (ImageButton) findViewById(R.id.channelListButton);

		// Resets the channel-list profile to 0 before switching screens, and closes this one.
		channelListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(RecordingListViewGrouping.this,
						ChannelListView.class);
				sharedObjs.setProfile_ChannelList(0);
				startActivity(intent);
				finish();
			}
		});

		recListButton = (ImageButton) findViewById(R.id.recListButton);
		recListButton
		.setImageResource(R.drawable.android_recordingslist_icon_in_active);

		EPGButton = (ImageButton) findViewById(R.id.EPGButton);
		EPGButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The request flag is set before either path. Without a login the login screen
				// opens, and otherwise LoginDemoraClass starts right away and is stored in
				// demoraClass.
				sharedObjs.setReqAddDeviceAndLoginDemora(true);
				if (!sharedObjs.getisLogin()) {

					startActivity(new Intent(RecordingListViewGrouping.this,
							RemoteRecordingLogin1.class));

				} else {
					demoraClass = new LoginDemoraClass(RecordingListViewGrouping.this);
					demoraClass.LoginDemora(true, true, true);
				}
			}
		});

		EPGButtonleft = (ImageView) findViewById(R.id.EPGButtonleft);
		EPGButtonleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sharedObjs.setReqAddDeviceAndLoginDemora(true);
				if (!sharedObjs.getisLogin()) {
					startActivity(new Intent(RecordingListViewGrouping.this,
							RemoteRecordingLogin1.class));

				} else {
					demoraClass = new LoginDemoraClass(RecordingListViewGrouping.this);
					demoraClass.LoginDemora(true, true, true);
				}
			}
		});

		menuButton = (Button) findViewById(R.id.Menu);

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(RecordingListViewGrouping.this,
						StartMenu.class);
				startActivity(intent);
				finish();

			}
		});

		recList = sharedObjs.getRecList().getRecListGrouping(
				profile, groupingID);
		recList4Search = sharedObjs.getRecList()
		.getRecListAll(profile);

		RecordingListSearch searchContent;

		String bbr_content_id;
		String storage;
		String title_name;
		String title_url;
		String title_duration;
		String title_date_time;

		int title_type;

		String contentUrl;
		// The search index is a shared singleton. It is cleared and refilled from every title of
		// the profile each time, so results never mix with another profile's titles.
		if (recList4Search != null) {
			searchContent = RecordingListSearch.getInstance();
			searchContent.clearHashMap();
			TitleObject titleObj;
			for (int i = 0; i < recList4Search.size(); i++) {

				titleObj =  recList4Search.get(i);

				searchContent.addObjToHashmap(titleObj);
			}

		}

		// Exactly one branch runs: a search lists matching titles, a view plays the named title,
		// and anything else lists the group.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			String query = intent.getStringExtra(SearchManager.QUERY);

			searchContent = RecordingListSearch.getInstance();
			searchResultList = searchContent.getObjFromHashmap(query);

			// A null result leaves the list as it was. On a first start that means no adapter is
			// set.
			if(searchResultList!=null) {

				if (adapter != null) {
					adapter.updateTitleObjects(searchResultList);

					adapter.notifyDataSetChanged();
				} else {
					adapter = new TitleObjectAdapter(this, searchResultList, true, false);
					setListAdapter(adapter);
				}

			}
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {

			String data = intent.getDataString();

			int k;
			// Linear scan that compares the intent's data string with each title name exactly. The
			// first match wins.
			for (k = 0; k < recList4Search.size(); k++) {

				if (data.equals(recList4Search.get(k).getTitle_name())) {
					break;
				}

			}
			// A title that is no longer in the list leaves nothing to play.
			if (k == recList4Search.size()) {
				finish();
				return;
			}

			bbr_content_id = recList4Search.get(k).getBbr_content_id();
			storage = recList4Search.get(k).getStorage_medium();
			title_url = recList4Search.get(k).getTitle_url();
			title_duration = recList4Search.get(k).getTitle_duration();
			// The stored URL carries a double-escaped ampersand, so "a?x=1&amp;amp;y=2" becomes
			// "a?x=1&y=2" before playback. Only this exact sequence is replaced.
			contentUrl = title_url.replace("&amp;amp;", "&");

			title_name = data;
			title_date_time = recList4Search.get(k).getTitle_date_time();

			title_type = recList4Search.get(k).getTitle_type();

			// The activity is finished before playback is queued. The handler still delivers the
			// 100 ms message, because finishing does not stop the main looper.
			if (outputSource == 0) {

				finish();
				startVideoDelayed(contentUrl, title_name, title_duration,
						title_type, "0");

			} else if (outputSource == 1) {

				// Passing true makes the power-check task close this screen after it has dealt
				// with the title.
				CheckDigaPowerThread powerCheck = new CheckDigaPowerThread(
						bbr_content_id, storage, title_name, title_duration,
						title_type, title_date_time, true);
				powerCheck.execute();
			}

		} else {

			// If the group lookup returns null, no adapter is set and the list stays empty.
			if (recList != null) {
				adapter = new TitleObjectAdapter(this, recList, false, false);
				setListAdapter(adapter);

			}
		}

		ListView recListView = getListView();
		recListView.setTextFilterEnabled(true);
		recListView.setFastScrollEnabled(true);
		// The activity serves as the gesture listener, so a single tap comes back through
		// onSingleTapUp and turns into a row click.
		gestureDetector = new GestureDetector(this);

		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// The listener returns true only when the detector reports the event as handled.
				// Otherwise the view handles the touch itself.
				if (gestureDetector.onTouchEvent(event)) {

					return gestureDetector.onTouchEvent(event);
				}
				return false;
			}
		};
		recListView.setOnTouchListener(gestureListener);
		gestureLayout.setOnTouchListener(gestureListener);

	}


	/**
	 * Builds the same screen as reloadActivity, with two differences: it stops early when the
	 * shared app or its recording list is missing, and that check runs before the EPG buttons are
	 * wired.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		sharedObjs = (SharedObjectsApp) this.getApplication();

		profile = sharedObjs
		.getProfile_RecList();
		outputSource = sharedObjs.getOutputSource();

		if (sharedObjs.getSignDoneBoolean() == true && sharedObjs.isbbrVersionValidRemoteRecording()) {
			if(sharedObjs.isCountryEnableRemoteRecording()==1) {
				setContentView(R.layout.main_list_signdone_channel);
			} else {
				setContentView(R.layout.main_list);
			}
		} else{
			setContentView(R.layout.main_list);
		}

		gestureLayout = (RelativeLayout) findViewById(R.id.gestureLayout);
		devRot = sharedObjs.checkDeviceAndRotation();


		if (devRot == 0) {
			getDataListLeft();
		}

		nowViewing = (RelativeLayout) findViewById(R.id.nowViewing);

		Intent intent = getIntent();
		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			groupingLabel = extras.getString("TitleName");
			groupingID = extras.getString("GroupID");

			recordingListLabel = (TextView) findViewById(R.id.listLabel);
			recordingListLabel.setText(groupingLabel);
		}

		mMenuButton = (ImageButton) findViewById(R.id.menuButton);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();				
			}
		});

		refreshButton = (ImageButton) findViewById(R.id.refreshButton);

		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dataRefresh = new DataRefreshThread();
				dataRefresh.execute();


			}
		});

		channelListButton = (ImageButton) findViewById(R.id.channelListButton);

		channelListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(RecordingListViewGrouping.this,
						ChannelListView.class);
				sharedObjs.setProfile_ChannelList(0);
				startActivity(intent);
				finish();
			}
		});

		recListButton = (ImageButton) findViewById(R.id.recListButton);
		recListButton
		.setImageResource(R.drawable.android_recordingslist_icon_in_active);

		if(sharedObjs == null) {
			Log.i(TAGGG, "sharedObjs is null, abnormal case -> return");
			return;
		}
		// Reached before getRecList is dereferenced below, so a missing recording list sends the
		// user back to StartActivity instead of failing later.
		if(sharedObjs.getRecList() == null) {
			Log.i(TAGGG, "Rec list is null - abnormal case, restart StartActivity ");
			startActivity(new Intent(this, StartActivity.class));
			finish();
			return;
		}

		EPGButton = (ImageButton) findViewById(R.id.EPGButton);
		EPGButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sharedObjs.setReqAddDeviceAndLoginDemora(true);
				if (!sharedObjs.getisLogin()) {

					startActivity(new Intent(RecordingListViewGrouping.this,
							RemoteRecordingLogin1.class));

				} else {
					demoraClass = new LoginDemoraClass(RecordingListViewGrouping.this);
					demoraClass.LoginDemora(true, true, true);
				}
			}
		});

		EPGButtonleft = (ImageView) findViewById(R.id.EPGButtonleft);
		EPGButtonleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sharedObjs.setReqAddDeviceAndLoginDemora(true);
				if (!sharedObjs.getisLogin()) {
					startActivity(new Intent(RecordingListViewGrouping.this,
							RemoteRecordingLogin1.class));

				} else {
					demoraClass = new LoginDemoraClass(RecordingListViewGrouping.this);
					demoraClass.LoginDemora(true, true, true);
				}
			}
		});

		menuButton = (Button) findViewById(R.id.Menu);

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(RecordingListViewGrouping.this,
						StartMenu.class);
				startActivity(intent);
				finish();

			}
		});

		// The group list and the full list both come from the profile read above. The full list
		// drives the search index and the view-intent lookup.
		recList = sharedObjs.getRecList().getRecListGrouping(profile, groupingID);
		recList4Search = sharedObjs.getRecList()
		.getRecListAll(profile);

		RecordingListSearch searchContent;

		String bbr_content_id;
		String storage;
		String title_name;
		String title_url;
		String title_duration;
		String title_date_time;

		int title_type;

		String contentUrl;
		if (recList4Search != null) {
			searchContent = RecordingListSearch.getInstance();
			searchContent.clearHashMap();
			TitleObject titleObj;
			for (int i = 0; i < recList4Search.size(); i++) {

				titleObj =  recList4Search.get(i);


				searchContent.addObjToHashmap(titleObj);
			}

		}

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			String query = intent.getStringExtra(SearchManager.QUERY);

			searchContent = RecordingListSearch.getInstance();
			searchResultList = searchContent.getObjFromHashmap(query);

			if(searchResultList!=null) {

				if (adapter != null) {
					adapter.updateTitleObjects(searchResultList);

					adapter.notifyDataSetChanged();
				} else {
					adapter = new TitleObjectAdapter(this, searchResultList, true, false);
					setListAdapter(adapter);
				}

			}
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {

			String data = intent.getDataString();

			int k;
			// Relies on recList4Search being non-null whenever a view intent arrives.
			for (k = 0; k < recList4Search.size(); k++) {

				if (data.equals(recList4Search.get(k).getTitle_name()))
					break;

			}
			// A title that is no longer in the list leaves nothing to play.
			if (k == recList4Search.size()) {
				finish();
				return;
			}

			bbr_content_id = recList4Search.get(k).getBbr_content_id();
			storage = recList4Search.get(k).getStorage_medium();
			title_url = recList4Search.get(k).getTitle_url();

			title_duration = recList4Search.get(k).getTitle_duration();
			// The stored URL carries a double-escaped ampersand, so "a?x=1&amp;amp;y=2" becomes
			// "a?x=1&y=2" before playback. Only this exact sequence is replaced.
			contentUrl = title_url.replace("&amp;amp;", "&");

			title_name = data;
			title_date_time = recList4Search.get(k).getTitle_date_time();

			title_type = recList4Search.get(k).getTitle_type();

			// With output source 0 the screen closes and the title plays locally. With 1 a
			// CheckDigaPowerThread carrying finish set to true decides what happens.
			if (outputSource == 0) {

				finish();
				startVideoDelayed(contentUrl, title_name, title_duration,
						title_type, "0");

			} else if (outputSource == 1) {

				CheckDigaPowerThread powerCheck = new CheckDigaPowerThread(
						bbr_content_id, storage, title_name, title_duration,
						title_type, title_date_time, true);
				powerCheck.execute();
			}

		} else {

			// Regular launch. A new adapter of the group's titles is created even if one already
			// exists.
			if (recList != null) {
				adapter = new TitleObjectAdapter(this, recList, false, false);
				setListAdapter(adapter);

			}
		}

		ListView recListView = getListView();
		recListView.setTextFilterEnabled(true);
		recListView.setFastScrollEnabled(true);
		gestureDetector = new GestureDetector(this);

		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (gestureDetector.onTouchEvent(event)) {

					return gestureDetector.onTouchEvent(event);
				}
				return false;
			}
		};
		recListView.setOnTouchListener(gestureListener);
		gestureLayout.setOnTouchListener(gestureListener);

	}

	/**
	 * This takes the same extras as startVideo, but the launch is queued for 100 ms. titleType
	 * 0 is RecordedTV, 1 is RecordedRadio, and any other value adds no
	 * contentProfile.
	 */
	private void startVideoDelayed(String contentUrl, String contentName,
			String contentDuration, int titleType, String contentTimeSeek) {

		Intent videoPlayerView = new Intent(this, MedPlay.class);

		videoPlayerView.putExtra("contentURL", contentUrl);
		videoPlayerView.putExtra("contentName", contentName);

		if (titleType == TitleObject.TV) {
			videoPlayerView.putExtra("contentProfile",
					SharedObjectsApp.contentType.RecordedTV.toString());

		} else if (titleType == TitleObject.RADIO) {

			videoPlayerView.putExtra("contentProfile",
					SharedObjectsApp.contentType.RecordedRadio.toString());

		}

		videoPlayerView.putExtra("contentDuration", contentDuration);
		videoPlayerView.putExtra("contentTimeSeek", contentTimeSeek);
		videoPlayerView.putExtra("contentNowViewing", "0");

		// The intent travels in the message's obj field, and mRecGroupingListHandler3 casts it
		// back to an Intent.
		Message msg = new Message();
		msg.obj = videoPlayerView;
		mRecGroupingListHandler3.sendMessageDelayed(msg, 100L);

	}

	/**
	 * Bound to the thread that constructs the activity. Any message sent here must carry an Intent
	 * in obj, because it is cast without a check.
	 */
	private Handler mRecGroupingListHandler3 = new Handler() {
		/*
		 * handleMessage() defines the operations to perform when the Handler
		 * receives a new Message to process.
		 */
		@Override
		public void handleMessage(Message inputMessage) {

			Intent videoPlayerView = (Intent) inputMessage.obj;
			startActivity(videoPlayerView);
			super.handleMessage(inputMessage);

		}
	};

	/**
	 * Same extras as startVideoDelayed, but MedPlay starts at once. It is used for row taps, where
	 * this screen stays open underneath.
	 */
	private void startVideo(String contentUrl, String contentName,
			String contentDuration, int titleType, String contentTimeSeek) {

		Intent videoPlayerView = new Intent(this, MedPlay.class);

		videoPlayerView.putExtra("contentURL", contentUrl);
		videoPlayerView.putExtra("contentName", contentName);

		if (titleType == TitleObject.TV) {
			videoPlayerView.putExtra("contentProfile",
					SharedObjectsApp.contentType.RecordedTV.toString());

		} else if (titleType == TitleObject.RADIO) {

			videoPlayerView.putExtra("contentProfile",
					SharedObjectsApp.contentType.RecordedRadio.toString());

		}

		videoPlayerView.putExtra("contentDuration", contentDuration);
		videoPlayerView.putExtra("contentTimeSeek", contentTimeSeek);
		videoPlayerView.putExtra("contentNowViewing", "0");

		startActivity(videoPlayerView);

	}

	/**
	 * Runs on the DataRefreshThread background thread. It refreshes every title held by the shared
	 * list first, so the group lookup that follows reads the new data.
	 */
	private void refreshDataSource() {
		sharedObjs.getRecList().refreshRecListAll();
		this.upRecList = this.sharedObjs.getRecList()
		.getRecListGrouping(profile, this.groupingID);
	}

	/**
	 * The position comes from pointToPosition, which returns -1 for a tap outside any row. For
	 * example, a tap below the last row fails the check and nothing happens. Output source 0 plays
	 * the row locally. Output source 1 runs a power check that leaves this screen open.
	 */
	private void myOnItemClick(int position) {

		if (position >= 0) {
			// Each value is read from the adapter, so a row tapped during a search plays the
			// search result rather than the group entry at that index.
			String bbr_content_id = adapter.getItem(position)
			.getBbr_content_id();
			String title_name = adapter.getItem(position).getTitle_name();
			String storage = adapter.getItem(position).getStorage_medium();
			String title_url = adapter.getItem(position).getTitle_url();
			String title_duration = adapter.getItem(position)
			.getTitle_duration();
			// The stored URL carries a double-escaped ampersand, so "a?x=1&amp;amp;y=2" becomes
			// "a?x=1&y=2" before playback. Only this exact sequence is replaced.
			String contentUrl = title_url.replace("&amp;amp;", "&");
			String title_date_time = adapter.getItem(position)
			.getTitle_date_time();

			int title_type = adapter.getItem(position).getTitle_type();

			if (outputSource == 0) {

				startVideo(contentUrl, title_name, title_duration, title_type,
						"0");

			} else if (outputSource == 1) {

				CheckDigaPowerThread powerCheck = new CheckDigaPowerThread(
						bbr_content_id, storage, title_name, title_duration,
						title_type, title_date_time, false);
				powerCheck.execute();
			}

		}

	}

	// *****************Handling of Gestures*******************************//

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {


		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Returning true makes the touch listener report each scroll move as consumed.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Maps the tap's coordinates to a row and returns false, so the touch listener does not
	 * consume the up event.
	 */
	public boolean onSingleTapUp(MotionEvent event) {
		myOnItemClick(getListView().pointToPosition((int)event.getX(), (int)event.getY()));
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// The IDs added here must match onOptionsItemSelected. ID 0 is search, and ID 1 is output
		// device, which is offered only when devRot is neither 0 nor 1.
		if (devRot == 1
				|| devRot == 0) {

			MenuItem item1 = menu
			.add(0, 0, 0, R.string.menu_search)
			.setIcon(R.drawable.android_search_icon);

		} else {

			MenuItem item1 = menu
			.add(0, 0, 0, R.string.menu_search)
			.setIcon(R.drawable.android_search_icon);
			MenuItem item2 = menu
			.add(0, 1, 0, R.string.menu_outputDevice)
			.setIcon(R.drawable.android_display_icon);
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (devRot == 1
				|| devRot == 0) {

			if (item.getItemId() == 0) {

				onSearchRequested();

			}

		} else {

			if (item.getItemId() == 0) {

				onSearchRequested();

			} else if (item.getItemId() == 1) {

				// The extra RootMenu 0 marks this request as coming from a recording list.
				Intent intent = new Intent(RecordingListViewGrouping.this,
						OutputSelectionView.class);

				// to identify the source of request
				intent.putExtra("RootMenu", 0);
				startActivity(intent);

			}

		}

		return true;

	}

	/**
	 * The titleType-to-contentProfile mapping is the same as in startVideo. Any value other than 0
	 * or 1 omits the extra.
	 */
	private void playbackCtrl(String contentURL, String bbr_content_id,
			String storage, String contentName, String contentDuration,
			String contentDateTime, int titleType, String contentTimeSeek) {

		Intent i = new Intent(RecordingListViewGrouping.this,
				PlayBackCtrl.class);

		i.putExtra("contentURL", contentURL);
		i.putExtra("contentName", contentName);
		if (titleType == TitleObject.TV) {
			i.putExtra("contentProfile",
					SharedObjectsApp.contentType.RecordedTV.toString());

		} else if (titleType == TitleObject.RADIO) {

			i.putExtra("contentProfile",
					SharedObjectsApp.contentType.RecordedRadio.toString());

		}
		i.putExtra("contentDuration", contentDuration);
		i.putExtra("contentDateTime", contentDateTime);
		i.putExtra("contentTimeSeek", contentTimeSeek);
		i.putExtra("contentBBR_Content_ID", bbr_content_id);

		i.putExtra("contentStorage", storage);

		startActivity(i);
	}

	/**
	 * Fills the three left-hand panels used when devRot is 0: channel profiles, drives and output
	 * device. Each panel click stores the chosen index in the shared app and restarts the matching
	 * screen.
	 */
	private void getDataListLeft() {

		String tempControlUrl = sharedObjs.getDevice().ippltvControlURL;

		broadcastListLabel = (TextView) findViewById(R.id.label_broadcast);
		broadcastListLabel.setText(getString(R.string.channel_list_selection_Label));
		broadcastList = sharedObjs.getBroadcastList();

		// With no broadcast list, the channel panel keeps no adapter and no click handler.
		if (broadcastList != null) {
			broadcast_List = new ArrayList<SubmenuObject>();
			for (int i = 0; i < broadcastList.size(); i++) {

				entry = new SubmenuObject(broadcastList.get(i), false);
				broadcast_List.add(entry);
			}
			broadcastListAdapter = new SubmenuObjectAdapter(this,
					broadcast_List);
			ListView channelListLeft = (ListView) findViewById(R.id.list_left_broadcast);

			channelListLeft.setAdapter(broadcastListAdapter);
			channelListLeft.setTextFilterEnabled(true);
			// changeMenu ignores the position. The choice reaches ChannelListView only through the
			// channel-list profile stored first.
			channelListLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int itemPosition, long id) {
					sharedObjs.setProfile_ChannelList(itemPosition);
					changeMenu(itemPosition);
				}
			});
		}

		int currentProfileLeft = sharedObjs
		.getProfile_RecList();

		driveListLabel = (TextView) findViewById(R.id.label_drive);
		driveListLabel.setText(getString(R.string.drive_selection_Label));

		driveList = new ArrayList<String>();
		// The shared drive list must be non-null, because its size is read straight away.
		driveList = sharedObjs.getDriveList();

		drive_List = new ArrayList<SubmenuObject>();
		for (int i = 0; i < driveList.size(); i++) {

			// The row whose index equals the current profile is built as selected. With profile 1,
			// only the second drive row is marked.
			if (currentProfileLeft == i) {
				entry = new SubmenuObject(driveList.get(i), true);

			} else {
				entry = new SubmenuObject(driveList.get(i), false);

			}
			drive_List.add(entry);

		}

		driveListAdapter = new SubmenuObjectAdapter(this, drive_List);
		ListView driveListLeft = (ListView) findViewById(R.id.list_left_drive);
		driveListLeft.setAdapter(driveListAdapter);
		driveListLeft.setTextFilterEnabled(true);
		// The clicked index becomes the new recording-list profile, and the plain
		// RecordingListView reopens in place of this group screen.
		driveListLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int itemPosition,
					long id) {

				sharedObjs.setProfile_RecList(itemPosition);
				updateMenu(itemPosition);

			}
		});

		displayListLabel = (TextView) findViewById(R.id.label_display);
		displayListLabel.setText(getString(R.string.output_selection_Label));
		displayList = new ArrayList<String>();

		// Row order has to match the output-source values: index 0 is mobile and index 1 is TV.
		// With output source 1, the TV row is marked.
		displayList.add(getString(R.string.output_selection_Mobile));
		displayList.add(getString(R.string.output_selection_TV));

		display_List = new ArrayList<SubmenuObject>();
		for (int i = 0; i < displayList.size(); i++) {
			if (outputSource == i) {
				entry = new SubmenuObject(displayList.get(i), true);

			} else {
				entry = new SubmenuObject(displayList.get(i), false);

			}
			display_List.add(entry);
		}

		displayListAdapter = new SubmenuObjectAdapter(this, display_List);
		ListView displayListLeft = (ListView) findViewById(R.id.list_left_display);
		displayListLeft.setAdapter(displayListAdapter);
		displayListLeft.setTextFilterEnabled(true);
		displayListLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int itemPosition,
					long id) {

				// Stores the new output source, then reopens RecordingListView, which reads it
				// from the shared app.
				sharedObjs.setOutputSource(itemPosition);

				updateMenu(itemPosition);
			}
		});

	}

	private void changeMenu(int position) {
		startActivity(new Intent(this, ChannelListView.class));

		finish();
	}

	private void updateMenu(int position) {
		startActivity(new Intent(this, RecordingListView.class));
		finish();
	}

	/**
	 * Android calls this only for changes the activity declares it handles. In that case the
	 * activity is not recreated, so the layout is rebuilt here.
	 */
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		reloadActivity();

	}

	/* Asynctask Called - Power On Thread Starts */

	public class CheckDigaPowerThread extends AsyncTask<Void, Void, Void> {

		/**
		 * Set in doInBackground and read in onPostExecute. It is true only when the control URL
		 * parsed and the recorder reported power on.
		 */
		private boolean powerOn;
		private static final String TAG = "CheckDigaPowerThread";

		public final ProgressDialog dialog = new ProgressDialog(
				RecordingListViewGrouping.this);
		private URL url = null;

		private String ippltvControlURL;
		final String bbr_content_id;
		final String storage;
		final String titleName;
		final String titleDuration;
		final int type;
		final String titleDateTime;
		/**
		 * True when the task came from a view intent, so the activity closes once the title has
		 * been handled.
		 */
		boolean finish;

		public CheckDigaPowerThread(String bbr_content_id, String storage,
				String titleName, String titleDuration, int type,
				String titleDateTime, boolean finish) {

			this.bbr_content_id = bbr_content_id;
			this.storage = storage;
			this.titleName = titleName;
			this.titleDuration = titleDuration;
			this.type = type;
			this.titleDateTime = titleDateTime;
			this.finish = finish;
		}

		@Override
		protected void onPreExecute() { // Start before the task started, UI
			// thread

			dialog.setMessage(titleName);
			dialog.setTitle(R.string.please_wait);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);			
			dialog.setCanceledOnTouchOutside(false);
			
			dialog.show();

		}

		@Override
		protected void onPostExecute(Void result) {
		

			// The check allows for the dialog already being gone before dismiss is called.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// Both paths end in playbackCtrl with seek position "0". The powered-off path reaches
			// it only after the user answers yes, and a no just closes the alert.
			if (powerOn) {

				playbackCtrl(ippltvControlURL, bbr_content_id, storage,
						titleName, titleDuration, titleDateTime, type, "0");

			} else {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						RecordingListViewGrouping.this);
				alertDialog.setMessage(R.string.POWER_ON_DIGA);
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(R.string.YES,
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int which) {

						dialogInterface.cancel();

						playbackCtrl(ippltvControlURL, bbr_content_id,
								storage, titleName, titleDuration,
								titleDateTime, type, "0");

					}
				});

				alertDialog.setNegativeButton(R.string.NO,
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int which) {

						dialogInterface.cancel();

					}
				});

				AlertDialog alert = alertDialog.create();
				if (finish) {
					// The screen closes once the user has answered.
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialogInterface) {
							// The listener is attached only when finish is true, so clearing the
							// flag below does not remove it.
							RecordingListViewGrouping.this.finish();
						}
					});
				}
				alert.show();

			}

			// finish is true only when this task was started from an ACTION_VIEW intent. With the
			// recorder on it runs straight after playback starts; otherwise the alert's answer ends
			// the screen.
			if(finish && powerOn) {
				RecordingListViewGrouping.this.finish();
			}

			// Clears the flag once it has been used. The dismiss listener attached earlier still
			// closes the screen.
			finish = false;

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the UI thread. A control URL that does not parse leaves url null, and the
			// recorder is then treated as powered off without a network check.
			ippltvControlURL = sharedObjs.getDevice().getIppltvControlURL();
			URL url = null;
			try {

				url = new URL(ippltvControlURL);

			} catch (Exception e) {



			}
			// The power query goes to the host part of the control URL only.
			powerOn = url != null && new TVOutputModeControl(url.getHost()).isDigaPowerOn();
			return null;
		}

	}

	/* Asynctask Called - Power On Thread Ends */

	public class DataRefreshThread extends AsyncTask<Void, Void, Void> {

		private static final String TAG = "DataRefreshThread";
		public final ProgressDialog dialog = new ProgressDialog(
				RecordingListViewGrouping.this);

		@Override
		protected void onPreExecute() { 
			
			// Switches the refresh icon to its active image. onPostExecute switches it back when
			// the refresh ends.
			mRecGroupingListHandler1.post(mUpdateUIReloadIconActive); // Show the active reload icon
			
			dialog.setMessage(getString(R.string.searching_in_progress));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);			
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// A null group name keeps the old label. Otherwise the label takes the refreshed name
			// of the same group ID.
			if (sharedObjs.getRecList().getRecListGroupingName(profile, groupingID) != null) {
			
			groupingLabel = sharedObjs.getRecList().getRecListGroupingName(profile, groupingID);
			recordingListLabel = (TextView) findViewById(R.id.listLabel);
			recordingListLabel.setText(groupingLabel);
			}
			// An empty refresh result, or none when no list could be had, leaves the old rows on
			// screen. With no adapter, nothing is shown. In search mode, a refresh replaces the search
			// results with the group list.
			if (upRecList != null && upRecList.size() > 0) {

				if (adapter != null) {
					adapter.updateTitleObjects(upRecList);
					adapter.notifyDataSetChanged();
				}
			} 

			// Runs whatever the refresh returned, so the icon always goes back to its inactive
			// image.
			mRecGroupingListHandler2.post(mUpdateUIReloadIconInactive);

		}

		@Override
		protected Void doInBackground(Void... params) {	
			// The group list is stored in upRecList, not in the adapter. Only onPostExecute
			// touches the views.
			refreshDataSource();
			return null;
		}

	}

	/**
	 * Any login started from the EPG buttons is cancelled whenever the activity pauses.
	 * demoraClass stays set, so later pauses cancel it again.
	 */
	public void onPause() {

		super.onPause();
		if(demoraClass != null) {
			Log.i(TAGGG, "request CancelLoginDemora()");
			demoraClass.CancelLoginDemora();
		}
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the login holds its lock, every touch is dropped before it reaches any view, the
		// list and the buttons included.
		if((demoraClass != null) && demoraClass.isLock()) {
			Log.i(TAGGG, "demoraClass.isLock() == true");
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}
}
