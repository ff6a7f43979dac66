/*
 * Shows the recordings of the drive profile chosen in the shared application object. The list
 * comes either from cached data or from a background search that fetches titles one index at a
 * time. RecSearchThread appends matching titles to the shared currRecList and posts runnables
 * through UI-thread handlers, so updateRecsInUi refreshes the adapter while the search continues.
 * CheckNowViewingThread and a Timer ask the device which title is being viewed and show or hide a
 * "now viewing" row. Static fields (profile, outputSource, recSearch, checkRecNowViewing,
 * timerTask) outlive an instance, so onCreate stops the previous search and timer task before
 * starting its own.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Taps and flings on the list are routed through gestureDetector to this activity's onSingleTapUp
 * and onFling, which take the place of an item click listener. onSingleTapUp leads to local
 * playback or remote playback control, and onFling steps between drive profiles and channel lists.
 * reloadActivity repeats the onCreate layout setup whenever the configuration changes.
 */
public class RecordingListView extends ListActivity implements OnGestureListener{
	private final static String TAGGG = "RecordingListView";
	/**
	 * Static and -1 until onCreate reads it from shared state. It indexes the drive list and,
	 * inside the search, chooses the storage filter: 0 keeps titles stored on "HDD", 1 keeps
	 * titles whose storage contains "USB-HDD". onResume compares it with the shared value to
	 * detect a profile change.
	 */
	private static int profile = -1;
    /**
     * 0 plays on this device through MedPlay and enables the now-viewing checks. 1 runs
     * CheckDigaPowerThread and then opens PlayBackCtrl.
     */
    private static int outputSource;
    private TitleObjectAdapter adapter;
    private ArrayList<TitleObject> recList = null;
    /**
     * Every title of the profile. It fills the search hash map and resolves ACTION_VIEW queries by
     * exact title name, so those paths need it to be non-null.
     */
    private ArrayList<TitleObject> recList4Search = null;
    /**
     * The title the device reports as being viewed. It is written by checkNowViewing on background
     * threads and read on the UI thread. Null hides the now-viewing row and allows the no-title
     * text to appear.
     */
    private TitleObject nowTitle = null;
    private CheckNowViewingThread checkNowRetriever = null;
    /**
     * Filled by refreshDataSource on the background thread and read by
     * DataRefreshThread.onPostExecute, which needs it to be non-null.
     */
    ArrayList<TitleObject> upRecList = null;
    private SharedObjectsApp sharedObjs;
    private RelativeLayout nowViewing;
    private TextView noTitle;
    private GestureDetector gestureDetector;
    private RelativeLayout gestureLayout;
    private OnTouchListener gestureListener; 
    private int position;
    /**
     * Static, so a new instance can cancel the task scheduled by the previous one in onCreate.
     */
    private static TimerTask timerTask;
    private ImageButton recListButton;
    private ImageButton channelListButton;
    private ImageButton EPGButton;
    private ImageView EPGButtonleft;
    private ImageButton mMenuButton;
    private Button menuButton;
    private ImageButton refreshButton;
    
    private SubmenuObjectAdapter broadcastListAdapter;
    private SubmenuObjectAdapter driveListAdapter;
    private SubmenuObjectAdapter displayListAdapter;
    private TextView broadcastListLabel;
    private TextView driveListLabel;
    private TextView displayListLabel;
    private ArrayList<String> broadcastList;
    private ArrayList<String> driveList;
    private ArrayList<String> displayList;
    private ArrayList<SubmenuObject> broadcast_List;
    private ArrayList<SubmenuObject> drive_List;
    private ArrayList<SubmenuObject> display_List;
    private TextView recordingListLabel;
    private SubmenuObject entry = null;
    private Intent intent = null;
    /**
     * The tablet selection dialog built by prepareDialog; list clicks dismiss it, and
     * onConfigurationChanged dismisses it before rebuilding the layout.
     */
    private Dialog dialog = null;
    /**
     * Created lazily by startNowViewingTimer and cancelled and cleared in onPause, so the next
     * start creates a fresh Timer.
     */
    private Timer timer = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables the timer thread
     * posts here run on the UI thread.
     */
    final Handler myHandler = new Handler();
    /**
     * Gate read by each timer tick. When it is false a tick does nothing, but the timer itself
     * keeps running.
     */
    private static boolean checkRecNowViewing;
    /**
     * A value of "1" in the launch extras forces a fresh search instead of using cached titles.
     */
    private String contentRefresh = null;
    final Handler mRecListHandler = new Handler();
	public ProgressDialog pd = null;
	/**
	 * Titles of the current search that pass the profile filter. The RecSearchThread constructor
	 * creates or clears it, the background loop appends to it, and updateRecsInUi reads it on the
	 * UI thread.
	 */
	public ArrayList<TitleObject> currRecList = null;
	private LoginDemoraClass demoraClass = null;
	/**
	 * Posted through mRecListHandler after each visible title is found and once when the search
	 * ends, so the list grows during the search.
	 */
	public Runnable mUpdateUIResults = new Runnable() {
		public void run() {
			Log.d(TAGGG, "************************** mUpdateUIResults run");
			updateRecsInUi();
		}
	};
	
	final Handler mRecListHandler2 = new Handler();
	/**
	 * Posted when a search is cancelled or ends with no matching titles.
	 */
	public Runnable mUpdateUINoTitles = new Runnable() {
		public void run() {
			updateUINoTitles();
		}
	};
	
	final Handler mRecListHandler3 = new Handler();
	/**
	 * Posted after a now-viewing query finishes, so the row is updated on the UI thread.
	 */
	public Runnable mUpdateUINowViewing = new Runnable() {
		public void run() {
			updateUINowViewing();
		}
	};
	
	final Handler mRecListHandler4 = new Handler();
	/**
	 * Posted when a search starts and when it ends, so the icon follows recSearch.isRunning().
	 */
	public Runnable mUpdateUIReloadIcon = new Runnable() {
		public void run() {
			updateUIReloadIcon();
		}
	};
    /**
     * Read from checkDeviceAndRotation. 0 shows the selection lists on the left, 1 opens them in a
     * dialog from the list label, and any other value opens DriveSelectionView and adds the
     * output-device menu item.
     */
    int devRot;

	/**
	 * Pushes currRecList into the list: it hides the no-title text and either updates the existing
	 * adapter or creates one on the first call. A null currRecList leaves the views unchanged.
	 */
	private void updateRecsInUi() {
		if (currRecList == null) {
			Log.d(TAGGG, "************************** currRecList=null");
		} else {
			Log.d(TAGGG, "************************** currRecList=" + currRecList.size());
		}
		if (currRecList != null) {
			if (currRecList.size() >= 0) {
				if (noTitle != null) {
					noTitle.setVisibility(View.GONE);
				}
				if (adapter != null) {
					adapter.updateTitleObjects(currRecList);
					adapter.notifyDataSetChanged();
				} else {
					adapter = new TitleObjectAdapter(this, currRecList, true, false);
					setListAdapter(adapter);
				}
			} else {
				if (nowTitle == null) {
					noTitle.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shows the cached list for the profile from shared data rather than the search list. It then
	 * shows the no-title text when the search list is empty and nothing is being viewed, so
	 * currRecList must be non-null here.
	 */
	private void updateRecsInUiEnd() {		
		recList = sharedObjs.getRecList().getRecList(profile);
        if (recList != null) {
        	if(recList.size() >=0){
    			if (noTitle != null) {
    				noTitle.setVisibility(View.GONE);
    			}
    			if (adapter != null) {
    				adapter.updateTitleObjects(recList);
    				adapter.notifyDataSetChanged();
    			} else {
            		adapter = new TitleObjectAdapter(this, recList, true, false);
                	setListAdapter(adapter);
    			}
    			if ((currRecList.size() == 0) && (nowTitle == null)) {
    				noTitle.setVisibility(View.VISIBLE);
    			}
        	}
        	else {
    			if (nowTitle == null) {
    				noTitle.setVisibility(View.VISIBLE);
    			}
            }
        }
	}

	/**
	 * Only ever shows the no-title text, never hides it. It needs an existing, empty currRecList
	 * and no viewed title; a null currRecList leaves the text as it is.
	 */
	private void updateUINoTitles() {
		boolean isCurrRecListEmpty = false;
		if (currRecList != null) {
			if (currRecList.size() == 0) {
				isCurrRecListEmpty = true;
			}
		}

		if (isCurrRecListEmpty && (nowTitle == null)) {
			noTitle.setVisibility(View.VISIBLE);
		}
    }
	
	private void updateUINowViewing() {
		setNowViewing();
    }
	
	/**
	 * Looks the button up again on each call, so it targets the view in the current content
	 * layout, which reloadActivity may have replaced.
	 */
	private void updateUIReloadIcon() {
		if ((recSearch != null) && (recSearch.isRunning())) {
			refreshButton = (ImageButton) findViewById(R.id.refreshButton);
			refreshButton.setImageResource(R.drawable.android_reload_icon_active);
		} else {
			refreshButton = (ImageButton) findViewById(R.id.refreshButton);
			refreshButton.setImageResource(R.drawable.android_reload_icon_inactive);
		}
    }

    /**
     * Does network I/O through NowViewingProto, so it is called from CheckNowViewingThread,
     * RecSearchThread and the timer thread. With no device, a null URL or an empty URL it returns
     * early and nowTitle keeps its old value.
     */
    public void checkNowViewing()
    {
    	String ippltvControlURL = null;
    	if (sharedObjs != null) {
    		DeviceObject device = sharedObjs.getDevice();
    		if (device != null) {
    			ippltvControlURL = device.getIppltvControlURL();
    		}
    	}    	
    	if (ippltvControlURL == null) {
    		return;
    	}
    	if (ippltvControlURL.equals("")) {
    		return;
    	}
    	URL url = null;
		try {
			// A malformed URL leaves url null. The next block then throws on getHost, which is
			// caught, and nowTitle is again left unchanged.
			url = new URL(ippltvControlURL);
 		} catch (Exception ex) {
		}
 		
		try {
			NowViewingProto nvp = new NowViewingProto(url.getHost(), Integer.toString(url.getPort()));
			nowTitle = nvp.getContentTitleObject();
			
			Log.d(TAGGG, " checkNowViewing : nowTitle = " + nowTitle);
		} catch (Exception ex) {
			Log.d(TAGGG, " checkNowViewing : getHost=????");
			Log.d(TAGGG, " checkNowViewing : getPort=????");
		}
    	return;
    }

    // Opens the options menu with the screen size temporarily reported as at most "large"
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // Masks out the size bits. Screens classified above large have screenLayout set to large
        // for the duration of super's call, which also clears the other screenLayout bits. The
        // value is restored right after, so the rest of the app sees the original configuration.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
             Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
    
    public void setNowViewing()
    {
    	// With local output this also makes sure the periodic check runs; startNowViewingTimer
    	// re-enables it even when the timer already exists.
    	if (outputSource == 0) {
    		startNowViewingTimer();
    	}
    	if (nowTitle == null) {
    		Log.d(TAGGG, " setNowViewing to GONE\t!!!");
    		nowViewing.setVisibility(View.GONE);
    	} else {
    		if (outputSource == 0) {
        		Log.d(TAGGG, " setNowViewing to VISIBLE\t!!!");
        		nowViewing.setVisibility(View.VISIBLE);
        		// The listener reads nowTitle when the row is clicked, not when it is set, so a
        		// later timer update changes which title plays. The playback starts flagged as now
        		// viewing and with the device's resume point.
        		nowViewing.setOnClickListener(new OnClickListener() {
    	            @Override
    				public void onClick(View v) {
    	            	String contentBBR_Content_ID = nowTitle.getBbr_content_id();
    	                String contentName = nowTitle.getTitle_name();
    	                String contentURL = nowTitle.getTitle_url();
    	                String contentDuration = nowTitle.getTitle_duration();
    	                // Turns a doubly escaped ampersand into a plain one. Example:
    	                // "a?x=1&amp;amp;y=2" becomes "a?x=1&y=2".
    	                String contentURL2 = contentURL.replace("&amp;amp;", "&");
    	                String contentResumePoint = nowTitle.getResume_point();
    	                int type = nowTitle.getTitle_type();
    	    	        if(position >= 0) {
    	    	        	startVideo(contentURL2, contentBBR_Content_ID, contentName, contentDuration, type, contentResumePoint, true);
    	                }
    				}
    	        });
    		} else {
    			nowViewing.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Runs on the UI thread through myHandler from the timer. It leaves the views alone while a
     * search runs, because the search posts its own now-viewing update when it finishes.
     */
    public void setNowViewingPeriodic()
    {
    	if ((recSearch != null) && (recSearch.isRunning())) {
    		Log.d(TAGGG, " setNowViewingPeriodic REC SEARCH IS RUNNING - DO NOT UPDATE\t!!!");
    		return;
    	}
    	if (nowTitle == null) {
    		Log.d(TAGGG, " setNowViewingPeriodic to GONE\t!!!");
    		nowViewing.setVisibility(View.GONE);
    		// With no viewed title, the no-title text appears only if the cached list for the
    		// profile exists and is empty.
    		if (sharedObjs != null && sharedObjs.getRecList() != null && sharedObjs.getRecList().getRecList(profile) != null) {
    			if (sharedObjs.getRecList().getRecList(profile).isEmpty()) {
        			noTitle.setVisibility(View.VISIBLE); 
        		}
    		}
    	} else {
    		if (outputSource == 0) {
        		Log.d(TAGGG, " setNowViewingPeriodic to visible");
        		nowViewing.setVisibility(View.VISIBLE);
        		// A visible now-viewing row hides the no-title text, so an empty drive that has a
        		// title in progress does not show both.
        		noTitle.setVisibility(View.GONE);
                    	nowViewing.setOnClickListener(new OnClickListener() {
    	            @Override
    				public void onClick(View v) {
    	            	String contentBBR_Content_ID = nowTitle.getBbr_content_id();
    	                String contentName = nowTitle.getTitle_name();
    	                String contentURL = nowTitle.getTitle_url();
    	                String contentDuration = nowTitle.getTitle_duration();
    	                String contentURL2 = contentURL.replace("&amp;amp;", "&");
    	                String contentResumePoint = nowTitle.getResume_point();
    	                int type = nowTitle.getTitle_type();
    	    	        if(position >= 0) {
                                // The empty test uses the raw URL. An empty URL shows error "9200"
                                // through ErrorHandler instead of starting MedPlay.
                                if(!contentURL.equals("")){
    	    	        	startVideo(contentURL2, contentBBR_Content_ID, contentName, contentDuration, type, contentResumePoint, true);
                                }else{
                                    Log.d(TAGGG, "NO VALID URL --> do not start playback");
                                    new ErrorHandler(RecordingListView.this).display("9200");
                                }
    	                }
    				}
    	        });
    		} else {
    			nowViewing.setVisibility(View.GONE);
    			if (sharedObjs != null && sharedObjs.getRecList() != null && sharedObjs.getRecList().getRecList(profile) != null) {
    				if (sharedObjs.getRecList().getRecList(profile).isEmpty()) {
	        			noTitle.setVisibility(View.VISIBLE); 
	        		}
    			}
    		}
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        // recSearch is static, so this halts a search left by an earlier instance. When one
        // exists, stopRecSearch sleeps one second on the UI thread.
        stopRecSearch();
        checkNowRetriever = null;
        if (timerTask != null) {
        	timerTask.cancel();
        }
        sharedObjs = (SharedObjectsApp)getApplication();
        profile = sharedObjs.getProfile_RecList();
        outputSource = sharedObjs.getOutputSource();
        // main_list is used unless sign-in is done, the version check passes and the country flag
        // equals 1.
        if(!sharedObjs.getSignDoneBoolean() || !sharedObjs.isbbrVersionValidRemoteRecording() || (sharedObjs.isCountryEnableRemoteRecording() != 1)){
            setContentView(R.layout.main_list);
        }
        else{
            setContentView(R.layout.main_list_signdone_channel);
        }
        
        gestureLayout = ((RelativeLayout)findViewById(R.id.gestureLayout));
        devRot = sharedObjs.checkDeviceAndRotation();
        
        // The rotation is only logged; layout decisions use devRot.
        int orientation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        Log.i(TAGGG,"*******************2 Device is tablet, landscape" + (orientation != 0 ? "1" : "0") + orientation);
        if (devRot == 0){
        	// Tablet: selection lists shown on the left side
        	getDataListLeft();
        }
        
        nowViewing = (RelativeLayout) findViewById(R.id.nowViewing);
        noTitle = (TextView) findViewById(R.id.noContent);
        noTitle.setText(R.string.no_title);
        intent = getIntent();
        recordingListLabel = (TextView) findViewById(R.id.listLabel);
        recordingListLabel.setHorizontallyScrolling(true);
        recordingListLabel.setEllipsize(TextUtils.TruncateAt.END);
        if(sharedObjs != null){
            ArrayList<String> drivelist = sharedObjs.getDriveList();
            if(drivelist != null){
                // profile must be a valid index into the drive list, otherwise get throws
                // IndexOutOfBoundsException.
                String title = drivelist.get(profile);
                if(title != null){
                    recordingListLabel.setText(title);
                }
            }
        }
        if(devRot != 0 && devRot != 1){
            recordingListLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	pauseNowViewingTimer();
                	Intent myIntent = new Intent(RecordingListView.this, DriveSelectionView.class);
                    startActivity(myIntent);
                }
            });
        }
        if (devRot == 1){
        	// Tablet: selection lists shown in a dialog
        	recordingListLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	getDataListDialog(v);
                }
            });
        }

        mMenuButton = (ImageButton)findViewById(R.id.menuButton);
		mMenuButton.setOnClickListener(new OnClickListener() {
    	    @Override
			public void onClick(View v) {
    	    	openOptionsMenu();
			}
        });
       
        refreshButton = (ImageButton)findViewById(R.id.refreshButton);
        // Halts any running search before starting a new one for the current profile. Storing it
        // in the static recSearch lets isRunning and stopRecSearch reach it.
        refreshButton.setOnClickListener(new OnClickListener() {
    	    @Override
			public void onClick(View v) {
    	    	stopRecSearch();
    	    	recSearch = new RecSearchThread(profile);
    	    	recSearch.execute();
			}
        });

        channelListButton = (ImageButton)findViewById(R.id.channelListButton);
        // Opens the first channel list (profile 0) and closes this screen.
        channelListButton.setOnClickListener(new OnClickListener()
        {
            @Override
			public void onClick(View v)
            {
                Intent intent = new Intent(RecordingListView.this, ChannelListView.class);
                sharedObjs.setProfile_ChannelList(0);
                startActivity(intent);
                finish();
            }
        });
        
        recListButton = (ImageButton)findViewById(R.id.recListButton);
        recListButton.setImageResource(R.drawable.android_recordingslist_icon_in_active);

        EPGButton = (ImageButton)findViewById(R.id.EPGButton);
        EPGButton.setOnClickListener(new OnClickListener()
        {
            @Override
			public void onClick(View v)
            {
            	// demoraClass is kept in a field so onPause can cancel the login and
            	// dispatchTouchEvent can drop touches while it is locked.
            	sharedObjs.setReqAddDeviceAndLoginDemora(true);
            	if(!sharedObjs.getisLogin()){
            		Intent myIntent = new Intent(RecordingListView.this, RemoteRecordingLogin1.class);
                    startActivity(myIntent);
            	}else{
            		demoraClass = new LoginDemoraClass(RecordingListView.this);
            		demoraClass.LoginDemora(true, true, true);
            	}
            }
        });
        
        EPGButtonleft = (ImageView)findViewById(R.id.EPGButtonleft);
        EPGButtonleft.setOnClickListener(new OnClickListener()
        {
            @Override
			public void onClick(View v)
            {
            	sharedObjs.setReqAddDeviceAndLoginDemora(true);
            	if(!sharedObjs.getisLogin()){
            		Intent myIntent = new Intent(RecordingListView.this, RemoteRecordingLogin1.class);
                    startActivity(myIntent);
            	}else{
            		demoraClass = new LoginDemoraClass(RecordingListView.this);
            		demoraClass.LoginDemora(true, true, true);
            	}
            }
        });
        
        menuButton = (Button) findViewById(R.id.Menu);
        menuButton.setOnClickListener(new OnClickListener()
        {
            @Override
			public void onClick(View v)
            {
                Intent intent = new Intent(RecordingListView.this, StartMenu.class);
				startActivity(intent);
				RecordingListView.this.finish();
            }
        });

        contentRefresh = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	contentRefresh = extras.getString("contentRefresh");
        }

        // Integer.parseInt throws NumberFormatException for a non-numeric extra. A value of 1
        // skips all search-intent handling and fetches afresh.
        if ((contentRefresh != null) && (Integer.parseInt(contentRefresh) == 1)) {
        	stopRecSearch();
            recSearch = new RecSearchThread(profile);
            recSearch.execute();
        } else {
	        // Check if this is a search intent
	        if (intent != null) {
	            // Fills the search hash map from every title of the profile before the query below
	            // is looked up in it.
	            initSearchFunction(intent);
	        }
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        	// A search intent arriving without drive data sends the user back to
	        	// StartActivity.
	        	if (sharedObjs.getDriveList() == null) {
	        		// No drive data available, restart from the start screen
	        		startActivity(new Intent(RecordingListView.this, StartActivity.class));
	        		finish();
	        		return;
	        	}
	        	String query = intent.getStringExtra(SearchManager.QUERY);
	        	// A null result leaves the list without data, and no adapter is set.
	        	ArrayList<TitleObject> searchResults = RecordingListSearch.getInstance().getObjFromHashmap(query);
	        	if (searchResults != null) {
		        	if (adapter != null) {
						adapter.updateTitleObjects(searchResults);
						adapter.notifyDataSetChanged();
					} else {
		        		adapter = new TitleObjectAdapter(this, searchResults, true, false);
	    	        	setListAdapter(adapter);
					}
	        	}
		    } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
		        String query = intent.getDataString();
		        int i;
		        // Stops at the first title whose name equals the query. A query that matches none
		        // of the titles leaves nothing to play.
		        for (i = 0; i < recList4Search.size() && !query.equals(recList4Search.get(i).getTitle_name()); i++) {
		        }
		        // The loop leaves i equal to the list size only when no name matched.
		        if (i == recList4Search.size()) {
		        	finish();
		        	return;
		        }
		        String contentBBR_Content_ID = recList4Search.get(i).getBbr_content_id();
                String storage = recList4Search.get(i).getStorage_medium();
		        String contentURL = recList4Search.get(i).getTitle_url();
		        String contentDuration = recList4Search.get(i).getTitle_duration();
		        String contentURL2 = contentURL.replace("&amp;amp;", "&");
		        String contentDateTime = recList4Search.get(i).getTitle_date_time();
		        int type = recList4Search.get(i).getTitle_type();

		        // With local output the screen finishes first and the player starts 100 ms later
		        // through mRecListHandler5. With TV output the power check runs with finish set,
		        // so this screen closes once playback control starts or the prompt is answered.
		        if (outputSource == 0){
		        	finish();
    		        startVideoDelayed(contentURL2, contentBBR_Content_ID, query, contentDuration, type, "0", false);
		        } else if (outputSource == 1){
		        	new CheckDigaPowerThread(contentBBR_Content_ID, storage, query, contentDuration, type, contentDateTime, true).execute();
		        }

		    } else {
		    	if (sharedObjs != null) {
		        	RecordingListData recordingListData = sharedObjs.getRecList();
			        if (recordingListData != null) {
			        	recList = recordingListData.getRecList(profile);
			        }
	        	}
		    	// With no cached list a search is started. Otherwise only the now-viewing check
		    	// runs, and its onPostExecute shows the cached list.
		    	if (recList == null) {
		    		stopRecSearch();
		    		recSearch = new RecSearchThread(profile);
		    		recSearch.execute();
		    	} else {
		    		checkNowRetriever = new CheckNowViewingThread();
		        	checkNowRetriever.execute();
		    	}
		    }
        }

        ListView lv = getListView();
        //Enables filtering for the contents of the given ListView.
        lv.setTextFilterEnabled(true);
        //Enables or disables fast-scroll feature on vertically scrolling ListViews.
        lv.setFastScrollEnabled(true);
        
        // Gesture detection
        gestureDetector = new GestureDetector(this);
        // Touches on both the list and the surrounding layout feed the same detector. The listener
        // returns true only when the detector consumed the event, so other touches reach the
        // ListView's own scrolling.
        gestureListener = new OnTouchListener() {
            @Override
			public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                	return gestureDetector.onTouchEvent(event);
                }
                return false;
            }
        };
        lv.setOnTouchListener(gestureListener);
        gestureLayout.setOnTouchListener(gestureListener);
        
        // Pause channel list now viewing timer to avoid multiple searches !
        ChannelListView.pauseNowViewingTimer();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();    	
		// profile is static, so a profile change made in shared state by another screen while this
		// one was paused shows up here. Example: profile 0 with a shared value of 1 starts a new
		// instance, whose onCreate reads 1.
		if (profile != sharedObjs.getProfile_RecList()) {
			// if for some reason this activity is not restarted, restart it!
			Intent myIntent = new Intent(RecordingListView.this, RecordingListView.class);
			startActivity(myIntent);
			finish();
		}
    }
    
    /**
     * Rebuilds the singleton search map from every title of the profile. Without shared list data,
     * recList4Search keeps its previous value and the map is left untouched.
     */
    public void initSearchFunction(Intent intent) {
    	if (sharedObjs != null) {
    		if (sharedObjs.getRecList() != null) {
	        	recList4Search = sharedObjs.getRecList().getRecListAll(profile);
	        }
    	}
    	TitleObject title = null;
    		    	
        if (recList4Search != null) {
        	RecordingListSearch.getInstance().clearHashMap();
        	for (int ii = 0; ii < recList4Search.size(); ii++) {
        		title = recList4Search.get(ii);
        		RecordingListSearch.getInstance().addObjToHashmap(title);
        	}
        }
    }

	/**
	 *  Starts the timer that periodically checks the now viewing recording
	 */
	public void startNowViewingTimer() {
		// Runs before the null test, so calls made while a timer already exists still re-enable
		// the checks (for local output only).
		resumeNowViewingTimer();
		// Only one timer per instance. onPause clears the field, so a new Timer is created after
		// the activity resumes.
		if (timer == null) {
			Log.d(TAGGG, "************************** START TIMER TASK TO CHECK RECORDING NOW VIEWING");
			// Start looking for now viewing recording to continue with its updates
			timer = new Timer();
			timerTask = new TimerTask() {
				public void run() {
					Log.d(TAGGG, "************************** CHECK RECORDING NOW VIEWING = " + checkRecNowViewing);
					// While the flag is false the tick neither queries the device nor touches the
					// UI.
					if (checkRecNowViewing) {
						checkNowViewing();
						// The device query runs on the timer thread and only the view update is
						// posted to the UI thread.
						myHandler.post(new Runnable() {
		        			public void run() {
		        				setNowViewingPeriodic();
		        				// The timer is cancelled after its first posted update. The field
		        				// stays non-null, so startNowViewingTimer schedules no new timer
		        				// until onPause clears it.
		        				if (timer != null) {
		        					timer.cancel();
		        				}
		        			}
		        		});
					}
	            }
	        };
	        // Timer activated after 10 sec, repeated every 5 sec
			if (timerTask != null) {
				timer.schedule(timerTask, 10000, 5000);
			}
        }
	}
	
    /**
     * Static so other screens and background threads can call it. It only clears the flag; the
     * timer keeps firing.
     */
    public static void pauseNowViewingTimer() {
        Log.d(TAGGG, "PAUSE TIMER TASK TO CHECK RECORDING NOW VIEWING timer");
        checkRecNowViewing = false;
    }
    
    /**
     * Only local output re-enables the checks. With output 1 the flag keeps whatever value it had.
     */
    public void resumeNowViewingTimer() {
    	if (outputSource == 0) {
    		Log.d(TAGGG, "RESUME TIMER TASK TO CHECK RECORDING NOW VIEWING timer = " + timer);
    		checkRecNowViewing = true;
    	}
    }

    /**
     * Builds the MedPlay intent. contentProfile is added only for TV or RADIO titles and is absent
     * for other types. The boolean travels as "1" or "0". The timer is paused after launch so no
     * check runs during playback.
     */
    private void startVideo(String ContentURL, String ContentBBR_Content_ID, String ContentName, String ContentDuration, int ContentType, String ContentResumePoint, boolean nowViewing) {
        Intent intent = new Intent(RecordingListView.this, MedPlay.class);
        intent.putExtra("contentURL",ContentURL);
        intent.putExtra("contentBBR_Content_ID",ContentBBR_Content_ID);
        intent.putExtra("contentName",ContentName);
        if (ContentType == TitleObject.TV) {
            intent.putExtra("contentProfile", SharedObjectsApp.contentType.RecordedTV.toString());    	
        } else if (ContentType == TitleObject.RADIO) {
            intent.putExtra("contentProfile", SharedObjectsApp.contentType.RecordedRadio.toString());    	
        }       	
        intent.putExtra("contentDuration",ContentDuration);
        intent.putExtra("contentTimeSeek", ContentResumePoint);
        intent.putExtra("contentNowViewing", nowViewing ? "1" : "0");
        startActivity(intent);
        // Pause recording now viewing timer to avoid multiple searches !
        pauseNowViewingTimer();
    }

    /**
     * Created on the UI thread. It starts the Intent carried in msg.obj, which is how
     * startVideoDelayed defers the player launch.
     */
    private Handler mRecListHandler5 = new Handler() { 
     @Override 

     public void handleMessage(Message msg) 
     { 
            super.handleMessage(msg); 
            Intent newIntent = (Intent)msg.obj;
            startActivity(newIntent);
     } 
    }; 
	
    /**
     * Same extras as startVideo, but the launch is queued 100 ms ahead. finish() does not remove
     * queued messages, so the player still starts after the ACTION_VIEW path has finished this
     * screen.
     */
    private void startVideoDelayed(String ContentURL, String ContentBBR_Content_ID, String ContentName, String ContentDuration, int ContentType, String ContentResumePoint, boolean nowViewing) {
        final Intent intent = new Intent(RecordingListView.this, MedPlay.class);
        intent.putExtra("contentURL",ContentURL);
        intent.putExtra("contentBBR_Content_ID",ContentBBR_Content_ID);
        intent.putExtra("contentName",ContentName);
        if (ContentType == TitleObject.TV) {
            intent.putExtra("contentProfile", SharedObjectsApp.contentType.RecordedTV.toString());    	
        } else if (ContentType == TitleObject.RADIO) {
            intent.putExtra("contentProfile", SharedObjectsApp.contentType.RecordedRadio.toString());    	
        }       	
        intent.putExtra("contentDuration",ContentDuration);
        intent.putExtra("contentTimeSeek", ContentResumePoint);
        intent.putExtra("contentNowViewing", nowViewing ? "1" : "0");
        // Start the Activity after 100ms.
        Message mMsg = new Message();
        mMsg.obj = intent;
        mRecListHandler5.sendMessageDelayed(mMsg, 100);
        // Pause recording now viewing timer to avoid multiple searches !
        pauseNowViewingTimer();
    }
    
    /**
     * Opens PlayBackCtrl for TV output. The device control URL goes in as contentURL, along with
     * storage and date-time, and there is no now-viewing extra.
     */
    private void playbackCtrl(String ContentURL, String ContentBBR_Content_ID, String ContentStorage, String ContentName, String ContentDuration, String ContentDateTime, int ContentType, String ContentResumePoint) {
        Intent intent = new Intent(RecordingListView.this, PlayBackCtrl.class);

        intent.putExtra("contentURL",ContentURL);
        intent.putExtra("contentName",ContentName);
        if (ContentType == TitleObject.TV) {
            intent.putExtra("contentProfile", SharedObjectsApp.contentType.RecordedTV.toString());    	
        } else if (ContentType == TitleObject.RADIO) {
            intent.putExtra("contentProfile", SharedObjectsApp.contentType.RecordedRadio.toString());    	
        }       	
        intent.putExtra("contentDuration",ContentDuration);
        intent.putExtra("contentDateTime", ContentDateTime);
        intent.putExtra("contentTimeSeek", ContentResumePoint);
        intent.putExtra("contentBBR_Content_ID", ContentBBR_Content_ID);
        intent.putExtra("contentStorage", ContentStorage);
        startActivity(intent);
    }
    
    /**
     * Runs on DataRefreshThread's background thread. The timer is paused while the shared data is
     * refreshed, the lists are re-read, the search map is rebuilt and the data is optionally
     * stored, then resumed for local output.
     */
    private void refreshDataSource() {
    	pauseNowViewingTimer();
    	Log.d(TAGGG, "REFRESH FOR CONTENT STARTED ...");
    	sharedObjs.getRecList().refreshRecListAll();
    	upRecList = sharedObjs.getRecList().getRecList(profile);
    	recList4Search = sharedObjs.getRecList().getRecListAll(profile);
    	
    	if (recList4Search != null) {
        	RecordingListSearch.getInstance().clearHashMap();
        	for (int ii = 0; ii < recList4Search.size(); ii++) {
        		TitleObject title = recList4Search.get(ii);
        		RecordingListSearch.getInstance().addObjToHashmap(title);
        	}
        }
        // TODO: Make store async...
        if (sharedObjs.isContentStore() == true) {
        	sharedObjs.getRecList().storeToNVM();
        }
        resumeNowViewingTimer();
    }
    
    /**
     * position comes from pointToPosition. Grouped entries open RecordingListViewGrouping with the
     * group title and id; other entries play. stopRecSearch runs on the UI thread and sleeps one
     * second when a search is running.
     */
    private void myOnItemClick(int position) {
        if(position >= 0)
        {
        	pauseNowViewingTimer();
        	stopRecSearch();
        	if (adapter.getItem(position).getTitle_grouping() == TitleObject.MAIN_GROUP) {
        		Intent intent = new Intent(RecordingListView.this, RecordingListViewGrouping.class);
                intent.putExtra("TitleName", adapter.getItem(position).getGroupTitleName());
                intent.putExtra("GroupID", adapter.getItem(position).getGroupId());
                startActivity(intent);
           	} else {
           	
	            String contentName = adapter.getItem(position).getTitle_name();
	            String contentBBR_Content_ID = adapter.getItem(position).getBbr_content_id();
                String storage = adapter.getItem(position).getStorage_medium();
	            String contentURL = adapter.getItem(position).getTitle_url();
	            String contentDuration = adapter.getItem(position).getTitle_duration();
	            String contentURL2 = contentURL.replace("&amp;amp;", "&");
	            String contentDateTime = adapter.getItem(position).getTitle_date_time();
	            int type = adapter.getItem(position).getTitle_type();
	
	            // Local output plays from the start ("0") without now viewing. TV output first
	            // checks the device power without closing this screen.
	            if (outputSource == 0){
	            	startVideo(contentURL2, contentBBR_Content_ID, contentName, contentDuration, type, "0", false);
	            } else if (outputSource == 1){
	            	new CheckDigaPowerThread(contentBBR_Content_ID, storage, contentName, contentDuration, type, contentDateTime, false).execute();
	            }
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 != null && e2 != null) {
            ArrayList<String> broadcastList = sharedObjs.getBroadcastList();
            int broadcastCount = broadcastList != null ? broadcastList.size() : 0;
            float distanceY;
            // Takes the absolute vertical travel so that upward and downward drags are treated
            // alike.
            if (e1.getY() - e2.getY() >= 0.0f) {
                distanceY = e1.getY() - e2.getY();
            } else {
                distanceY = e2.getY() - e1.getY();
            }
            // Needs more than 100 px of horizontal travel and less than 100 px of vertical travel.
            // Example: x from 400 to 250 and y from 300 to 330 gives 150 and 30, a left swipe.
            if (e1.getX() - e2.getX() > 100.0f && distanceY < 100.0f) {
                // Swipe to the left: next drive, or the first channel list after the last drive
                if (profile + 1 < sharedObjs.getDriveList().size()) {
                    int nextProfile = profile + 1;
                    stopRecSearch();
                    Intent intent = new Intent(RecordingListView.this, RecordingListView.class);
                    sharedObjs.setProfile_RecList(nextProfile);
                    startActivity(intent);
                    finish();
                } else {
                    stopRecSearch();
                    Intent intent = new Intent(RecordingListView.this, ChannelListView.class);
                    sharedObjs.setProfile_ChannelList(0);
                    // Asks the channel list to refresh ("1") only when no channel data is cached
                    // for that profile.
                    intent.putExtra("contentRefresh",
                            Integer.toString(sharedObjs.getChannelList().getChannelList(0) == null ? 1 : 0));
                    startActivity(intent);
                    finish();
                }
            } else if (e2.getX() - e1.getX() > 100.0f && distanceY < 100.0f) {
                // Swipe to the right: previous drive, or the last channel list before the first drive
                if (profile == 0) {
                    // Jumps to the last channel list. Example: three broadcast lists give profile
                    // 2, and an empty or missing list is clamped to 0.
                    int channelProfile = broadcastCount - 1;
                    if (channelProfile < 0) {
                        channelProfile = 0;
                    }
                    stopRecSearch();
                    Intent intent = new Intent(RecordingListView.this, ChannelListView.class);
                    sharedObjs.setProfile_ChannelList(channelProfile);
                    intent.putExtra("contentRefresh",
                            Integer.toString(sharedObjs.getChannelList().getChannelList(channelProfile) == null ? 1 : 0));
                    startActivity(intent);
                    finish();
                } else {
                    stopRecSearch();
                    Intent intent = new Intent(RecordingListView.this, RecordingListView.class);
                    sharedObjs.setProfile_RecList(profile - 1);
                    startActivity(intent);
                    finish();
                }
            }
        }
        // Every path returns true, including flings that match neither direction.
        return true;
    }
    
    /**
     * Shows a modal spinner while the device is asked for the viewed title. onPostExecute sets the
     * row and shows the cached recList in a new adapter, replacing any existing one. The dialog is
     * built when the task is constructed, so the task must be created on the UI thread.
     */
    public class CheckNowViewingThread extends AsyncTask<Void, Void, Void> {
        public final ProgressDialog dialog = new ProgressDialog(RecordingListView.this);

        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.searching_in_progress));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        protected void onPostExecute(final Void unused) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            mRecListHandler3.post(mUpdateUINowViewing);
            if ((recList != null) && (recList.size() > 0)) {
            	adapter = new TitleObjectAdapter(RecordingListView.this, recList, true, false);
	        	setListAdapter(adapter);
            } else {
            	if (nowTitle == null) {
	    			noTitle.setVisibility(View.VISIBLE);
            	}
            }
        }

        @Override
        protected Void doInBackground(final Void... unused) {
        	checkNowViewing();
        	return null;
        }
    }

    /**
     * A cancelable spinner runs while refreshDataSource reloads shared data. Afterwards upRecList
     * goes only into an existing adapter; without an adapter nothing is displayed.
     */
    public class DataRefreshThread extends AsyncTask<Void, Void, Void> {
    	private static final String TAG = "DataRefreshThread";
        public final ProgressDialog dialog = new ProgressDialog(RecordingListView.this);

        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.searching_in_progress));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(true);
            dialog.setIndeterminate(true);
            dialog.show();
        }

        protected void onPostExecute(final Void unused) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (upRecList.size() > 0) {
            	if (adapter != null) {
					adapter.updateTitleObjects(upRecList);
					adapter.notifyDataSetChanged();
				}
            } else {
            	if (nowTitle == null) {
        			noTitle.setVisibility(View.VISIBLE);
        		}
            }
        }

        @Override
        protected Void doInBackground(final Void... unused) {
        	Log.d(TAG, " REFRESH DATA LIST ");
            // refresh the ListData
        	refreshDataSource();
        	return null;
        }
    }

    /**
     * Checks the device power off the UI thread before remote playback. The fields carry the
     * chosen title to playbackCtrl. finish decides whether this screen closes afterwards.
     */
    public class CheckDigaPowerThread extends AsyncTask<Void, Void, Void> {
        private boolean powerOn;
        private String ippltvControlURL;
        private URL url;
        private static final String TAG = "CheckDigaPowerThread";
        public final ProgressDialog dialog = new ProgressDialog(RecordingListView.this);
        final String bbr_content_id;
        final String storage;
        final String titleName;
        final String titleDuration;
        final int type;
        final String titleDateTime;
        boolean finish;

        public CheckDigaPowerThread(String bbr_content_id, String storage, String titleName, String titleDuration, int type, String titleDateTime, boolean finish) {
            super();
            this.bbr_content_id = bbr_content_id;
            this.storage = storage;
            this.titleName = titleName;
            this.titleDuration = titleDuration;
            this.type = type;
            this.titleDateTime = titleDateTime;
            this.finish = finish;
        }
        protected void onPreExecute() {
            dialog.setMessage(titleName);
            dialog.setTitle(R.string.please_wait);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        protected void onPostExecute(final Void unused) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // A powered-on device opens playback control at once. Otherwise the user is asked: YES
            // still opens playback control and NO only closes the prompt.
            if (powerOn) {
                playbackCtrl(ippltvControlURL, bbr_content_id, storage, titleName, titleDuration, titleDateTime, type, "0");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordingListView.this);
       		    builder.setMessage(R.string.POWER_ON_DIGA);
       		    builder.setCancelable(false);
       		    builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
   		            public void onClick(DialogInterface dialog, int id) {
  		                dialog.cancel();
                        playbackCtrl(ippltvControlURL, bbr_content_id, storage, titleName, titleDuration, titleDateTime, type, "0");
   		            }
   		        });
   		        builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
   		            public void onClick(DialogInterface dialog, int id) {
   		                dialog.cancel();
   		            }
   		        });
   		        AlertDialog alert = builder.create();
   		        if (finish) {
   		            // The screen closes once the user has answered.
   		            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
   		                public void onDismiss(DialogInterface dialog) {
   		                    RecordingListView.this.finish();
   		                }
   		            });
   		        }
   		        alert.show();
            }
            // When finish is true, this screen closes right after playback starts, or once the
            // power prompt is answered.
            if (finish && powerOn) {
                finish();
            }
            finish = false;
        }
        @Override
        protected Void doInBackground(final Void... unused) {
            // Requires a device. A malformed control URL leaves url null, which counts as off.
            ippltvControlURL = sharedObjs.getDevice().getIppltvControlURL();
            url = null;
            try {
                url = new URL(ippltvControlURL);
            } catch (Exception ex) {
            }
            // The && stops the power query when url is null, and such a device counts as off.
            powerOn = url != null && new TVOutputModeControl(url.getHost()).isDigaPowerOn();
        	Log.d(TAGGG, " DIGA POWER STATE IS " + powerOn);
            return null;
        }
    }
    
	/**
	 * Fetches titles one index at a time. Item 0 comes first and its response gives the total
	 * match count. Each item gets up to three requests, the last after a 2 s pause. Titles passing
	 * the profile filter go into currRecList, and all titles go into recListAll. halt_ is checked
	 * after each request and after each 200 ms pause.
	 */
	public class RecSearchThread extends AsyncTask<Void, Void, Void> {
	    private static final String TAG = "RecSearchThread";
	    public final ProgressDialog dialog = new ProgressDialog(RecordingListView.this);
	    
	    private ArrayList<TitleObject> recListAll;
	    /**
	     * Shadows the static profile and is fixed at construction, so a later profile change does
	     * not alter the filter of a search in progress.
	     */
	    private int profile;
	    /**
	     * False until halt() or onPostExecute sets it. isRunning returns its negation, so a
	     * finished search also reports not running.
	     */
	    private boolean halt_ = false;
	    
	    /**
	     * Runs on the creating thread before execute and resets the shared currRecList, so the UI
	     * shows only this search's results.
	     */
	    public RecSearchThread(int profile) {
            this.profile = profile;
            recListAll = new ArrayList<TitleObject>();
            if (currRecList == null) {
            	currRecList = new ArrayList<TitleObject>(); 
            } else {
            	currRecList.clear();
			}
        }

	    protected void onPreExecute() {
	    	Log.d(TAGGG, "************************** RecSearchThread onPreExecute");
	    	mRecListHandler4.post(mUpdateUIReloadIcon);
	    	if (currRecList != null) {
            	currRecList.clear();
			}
	        dialog.setMessage(getString(R.string.searching_in_progress));
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        dialog.setCancelable(true);
	        dialog.setIndeterminate(true);
	        dialog.show();
	        // The dialog is cancelable. Cancelling it halts the search, empties the results and
	        // shows the no-title text.
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
				public void onCancel(DialogInterface dialog) {
                	stopRecSearch();
                	currRecList.clear();
                	mRecListHandler2.post(mUpdateUINoTitles);
                }
            });
	        // Pause recording now viewing timer to avoid multiple searches !
	        pauseNowViewingTimer();
	    }

	    /**
	     * Stores every title fetched so far into shared data, even after a halt. The UI refresh is
	     * posted here only if the spinner is still showing, which means no visible title dismissed
	     * it during the loop. The search is then marked halted and the reload icon set inactive.
	     */
	    protected void onPostExecute(final Void unused) {
	    	Log.d(TAGGG, "************************** RecSearchThread onPostExecute");
	    	if (sharedObjs != null) {
	        	RecordingListData recordingListData = sharedObjs.getRecList();
		        if (recordingListData != null) {
		        	if (recListAll != null) {
		        		recordingListData.storeRecListAll(recListAll);
		        	}
		        }
        	}
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	            // "currRecList" available
		        mRecListHandler.post(mUpdateUIResults);
	        }
	        if (intent != null) {
	            initSearchFunction(intent);
	        }
	        halt_ = true;
	        if (currRecList.isEmpty()) {
				// No recordings for selected profile = USB/HDD
	        	mRecListHandler2.post(mUpdateUINoTitles);
	        }
	        mRecListHandler4.post(mUpdateUIReloadIcon);
	    }

	    @Override
	    protected Void doInBackground(final Void... unused) {
	    	Log.d(TAGGG, "************************** RecSearchThread doInBackground");
	    	BrowserAndParser browser = sharedObjs.getBrowser();
	    	// Without a browser the app returns to StartActivity. stopRecSearch runs here on the
	    	// background thread and sleeps one second.
	    	if(browser == null) {
	    		Log.i("RecSearchThread", "browser == null restarting StartActivity");
				stopRecSearch();
                Intent newIntent = new Intent(RecordingListView.this, StartActivity.class);
                startActivity(newIntent);
                finish();
		        return null;
	    	}
	    	// A search halted before it began only refreshes the now-viewing state.
	    	if (halt_) {
	        	checkNowViewing();
	        	mRecListHandler3.post(mUpdateUINowViewing);
	        	return null;
	    	}
	    	Log.i("RecSearchThread", "REC SEARCH STARTED !!!!!!!!!!!!!!!!!");
	    	int index = 0;
	    	String res = browser.requestSearch(index, 1, browser.IP, browser.Port);
	    	TitleObject t = BrowserAndParser.getOneRecContentBySearch(res);
	    	// Item 0 is retried at once when its response is corrupt or yields no title. A third
	    	// request follows after 2 s. Later items are retried only when no title is parsed.
	    	if (BrowserAndParser.isSearchResultCorrupt(res) || t == null) {
	    		Log.d(TAG, " !!!!!!!!!!!!!!!! RETRY ITEM NR " + index);			
	            res = browser.requestSearch(index, 1, browser.IP, browser.Port);
	            boolean corrupt = BrowserAndParser.isSearchResultCorrupt(res);
				t = BrowserAndParser.getOneRecContentBySearch(res);
				if (corrupt || t == null) {
					// Corrupted XML or not fetched at all, retry again
					Log.d(TAG, " !!!!!!!!!!!!!!!! SECOND RETRY ITEM NR " + index);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
	                res = browser.requestSearch(index, 1, browser.IP, browser.Port);
					t = BrowserAndParser.getOneRecContentBySearch(res);
				}
	    	}
        	if (t != null)
        	{
    			recListAll.add(t);
				String storage = t.getStorage_medium();
			    // Profile 0 needs storage equal to "HDD", while profile 1 needs "USB-HDD" anywhere
			    // in it. Example: "USB-HDD 1" matches only profile 1. Other profiles collect
			    // titles into recListAll alone, and RecordingListData.visibleInMainList can still
			    // exclude a matching title.
			    if (profile == 0) {
					if (storage.equals("HDD")) {
						if (RecordingListData.visibleInMainList(t)) {
							currRecList.add(t);
						}
					}
				} else if (profile == 1) {
					if (storage.indexOf("USB-HDD") != -1) {
						if (RecordingListData.visibleInMainList(t)) {
							currRecList.add(t);
						}
					}
				}
        	}

	    	// The count is read from the item-0 response. With a count of 0 or 1 the loop below
	    	// does not run.
	    	int totalMatches = BrowserAndParser.getTotalMatches(res);
	    	Log.i(TAG, "TOTAL MATCHES = " + totalMatches);

	    	// Starts at 1 because item 0 was handled above.
	    	for (int i = 1; i < totalMatches; i++) {
	    		String res2 = browser.requestSearch(i, 1, browser.IP, browser.Port); // this can take time
	    		// Checked right after the slow request. Returning here skips resumeNowViewingTimer
	    		// and the final now-viewing check, but onPostExecute still runs.
	    		if (halt_) {
	    			// To avoid UI while search is canceled 
	    			return null;
	    		}
	    		t = BrowserAndParser.getOneRecContentBySearch(res2);
	        	if (t == null)
	        	{
	        		Log.d(TAG, "!!!!!!!!!!!!!!  RETRY ITEM NR " + i);

	        		res2 = browser.requestSearch(i, 1, browser.IP, browser.Port);
	        		t = BrowserAndParser.getOneRecContentBySearch(res2);
	        		if (t == null) {
	        			// Not fetched at all, retry again
	        			try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
						}
	        			Log.d(TAG, "!!!!!!!!!!!!!! SECOND RETRY ITEM NR " + i);
	        			res2 = browser.requestSearch(i, 1, browser.IP, browser.Port);
	        			t = BrowserAndParser.getOneRecContentBySearch(res2);
	        		}
	        	}
	        	if (t != null)
	        	{
	        		recListAll.add(t);
					String storage = t.getStorage_medium();
				    if (profile == 0) {
						if (storage.equals("HDD")) {
							if (RecordingListData.visibleInMainList(t)) {
								currRecList.add(t);
								// The first visible title dismisses the spinner. Each visible
								// title posts a refresh, so the list grows while the search
								// continues.
								if (dialog.isShowing()) {
                                    dialog.dismiss();
		    				    }
						        mRecListHandler.post(mUpdateUIResults);
							}
						}
					} else if (profile == 1) {
						if (storage.indexOf("USB-HDD") != -1) {
							if (RecordingListData.visibleInMainList(t)) {
								currRecList.add(t);
								if (dialog.isShowing()) {
	                                dialog.dismiss();
			    				}
						        mRecListHandler.post(mUpdateUIResults);
							}
						}
					}
	        	}
	    		// Short sleep time between attempts to know if HALT_REQ is changing
	        	try {
					Thread.sleep(200);
				} catch (Exception ex) {
				}
	        	if (halt_) {
	    			// To avoid UI while search is canceled 
	    			return null;
	    		}
	    	}
	    	
	    	// Reached only after every index has been fetched without a halt.
	    	resumeNowViewingTimer();
        	checkNowViewing();
        	mRecListHandler3.post(mUpdateUINowViewing);
        	return null;
	    }
	    
	    /**
	     * Only sets the flag. The loop notices it after its current request or pause, so a pending
	     * request still completes.
	     */
	    public void halt() {
			halt_ = true;
		}
	    
	    public boolean isRunning() {
	    	return !halt_;
	    }
	}
	/**
	 * Static so a new instance, or a tap in any screen state, can stop a search started by an
	 * earlier instance.
	 */
	public static RecSearchThread recSearch = null;
	
	/**
	 * Halts the search and sleeps one second on the calling thread, which is longer than the
	 * loop's 200 ms pause, before dropping the reference. It does not wait for the task to finish.
	 */
	public void stopRecSearch() {
		Log.d(TAGGG, " REC TITLE SEARCH STOPPED !!!");
		if (recSearch != null) {
			recSearch.halt();
			// Signal/UI will be fixed after thread halted in onPostExecute 
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
			recSearch = null;
		}
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
        
		// Only re-enables the flag. After onPause has cleared the timer, ticks resume once
		// setNowViewing calls startNowViewingTimer again.
		resumeNowViewingTimer();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	   public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// dialog is the selection dialog from prepareDialog. Its layout belongs to the old
		// configuration, so it is dismissed before the views are rebuilt.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		reloadActivity();
	   }
		   
	/**
	 * Rebuilds the views after a configuration change, as onCreate does, with these differences. A
	 * forced refresh searches only when the cached list is missing or empty. The channel and EPG
	 * buttons also stop the search and pause the timer. The drive list is read without null
	 * checks, so getDriveList must be non-null here.
	 */
	public void reloadActivity(){
			sharedObjs = (SharedObjectsApp)getApplication();
			profile = sharedObjs.getProfile_RecList();
			outputSource = sharedObjs.getOutputSource();
			if(!sharedObjs.getSignDoneBoolean() || !sharedObjs.isbbrVersionValidRemoteRecording() || (sharedObjs.isCountryEnableRemoteRecording() != 1)){
	            setContentView(R.layout.main_list);
	        }
			else{
				setContentView(R.layout.main_list_signdone_channel);
			}		
		
		    gestureLayout = ((RelativeLayout)findViewById(R.id.gestureLayout));
	        devRot = sharedObjs.checkDeviceAndRotation();
	        
	        if (devRot == 0){
	        	// Tablet: selection lists shown on the left side
	        	getDataListLeft();
	        }
	        
	        nowViewing = (RelativeLayout) findViewById(R.id.nowViewing);
	        noTitle = (TextView) findViewById(R.id.noContent);
	        noTitle.setText(R.string.no_title);
	        intent = getIntent();
	        recordingListLabel = (TextView) findViewById(R.id.listLabel);
	        recordingListLabel.setHorizontallyScrolling(true);
	        recordingListLabel.setEllipsize(TextUtils.TruncateAt.END);
	        recordingListLabel.setText(sharedObjs.getDriveList().get(profile));
	        
	        if(devRot != 0 && devRot != 1){
	            recordingListLabel.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	pauseNowViewingTimer();
	                	Intent myIntent = new Intent(RecordingListView.this, DriveSelectionView.class);
	                    startActivity(myIntent);
	                }
	            });
	        }
	        if (devRot == 1){
	        	// Tablet: selection lists shown in a dialog
	        	recordingListLabel.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	getDataListDialog(v);
	                }
	            });
	        }

	        
	        mMenuButton = (ImageButton)findViewById(R.id.menuButton);
			mMenuButton.setOnClickListener(new OnClickListener() {
	    	    @Override
				public void onClick(View v) {
	    	    	openOptionsMenu();
				}
	        });
	       
	        refreshButton = (ImageButton)findViewById(R.id.refreshButton);
	        refreshButton.setOnClickListener(new OnClickListener() {
	    	    @Override
				public void onClick(View v) {
	    	    	stopRecSearch();
	    	    	recSearch = new RecSearchThread(profile);
	    	    	recSearch.execute();
				}
	        });

	        channelListButton = (ImageButton)findViewById(R.id.channelListButton);
	        channelListButton.setOnClickListener(new OnClickListener()
	        {
	            @Override
				public void onClick(View v)
	            {
                        stopRecSearch();
					Intent myIntent = new Intent(RecordingListView.this, ChannelListView.class);
					sharedObjs.setProfile_ChannelList(0);
	                startActivity(myIntent);
	                finish();
	            }
	        });
	        
	        recListButton = (ImageButton)findViewById(R.id.recListButton);
	        recListButton.setImageResource(R.drawable.android_recordingslist_icon_in_active);

            EPGButton = (ImageButton)findViewById(R.id.EPGButton);
            EPGButton.setOnClickListener(new OnClickListener()
            {
                @Override
				public void onClick(View v)
                {
                	stopRecSearch();
                	pauseNowViewingTimer();
                	sharedObjs.setReqAddDeviceAndLoginDemora(true);
                	if(!sharedObjs.getisLogin()){
                		Intent myIntent = new Intent(RecordingListView.this, RemoteRecordingLogin1.class);
                        startActivity(myIntent);
                	}else{
                		demoraClass = new LoginDemoraClass(RecordingListView.this);
                		demoraClass.LoginDemora(true, true, true);
                	}
                }
            });
            
            EPGButtonleft = (ImageView)findViewById(R.id.EPGButtonleft);
            EPGButtonleft.setOnClickListener(new OnClickListener()
            {
                @Override
				public void onClick(View v)
                {
                	stopRecSearch();
                	pauseNowViewingTimer();
                	sharedObjs.setReqAddDeviceAndLoginDemora(true);
                	if(!sharedObjs.getisLogin()){
                		Intent myIntent = new Intent(RecordingListView.this, RemoteRecordingLogin1.class);
                        startActivity(myIntent);
                	}else{
                		demoraClass = new LoginDemoraClass(RecordingListView.this);
                		demoraClass.LoginDemora(true, true, true);
                	}
                }
            });
            
            menuButton = (Button) findViewById(R.id.Menu);
            menuButton.setOnClickListener(new OnClickListener()
            {
                @Override
				public void onClick(View v)
                {
                    Intent intent = new Intent(RecordingListView.this, StartMenu.class);
					startActivity(intent);
					RecordingListView.this.finish();
                }
            });

	        if ((contentRefresh != null) && (Integer.parseInt(contentRefresh) == 1)) {
	        	if (sharedObjs != null) {
		        	RecordingListData recordingListData = sharedObjs.getRecList();
			        if (recordingListData != null) {
			        	recList = recordingListData.getRecList(profile);
			        }
	        	}
	        	// When contentRefresh asks for a refresh, a cached non-empty list is kept and no
	        	// new search starts.
	        	if ((recList == null) || (recList.isEmpty())) {
	        		stopRecSearch();
	                recSearch = new RecSearchThread(profile);
	                recSearch.execute();
	        	}
	        } else {
	        	// Check if this is a search intent
		        if (intent != null) {
		            initSearchFunction(intent);
		        }
		        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		        	String query = intent.getStringExtra(SearchManager.QUERY);
		        	ArrayList<TitleObject> searchResults = RecordingListSearch.getInstance().getObjFromHashmap(query);
		        	if (searchResults != null) {
			        	if (adapter != null) {
							adapter.updateTitleObjects(searchResults);
							adapter.notifyDataSetChanged();
						} else {
			        		adapter = new TitleObjectAdapter(this, searchResults, true, false);
		    	        	setListAdapter(adapter);
						}
		        	}
			    } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			        String query = intent.getDataString();
			        int i;
			        for (i = 0; i < recList4Search.size() && !query.equals(recList4Search.get(i).getTitle_name()); i++) {
			        }
			        String contentBBR_Content_ID = recList4Search.get(i).getBbr_content_id();
                    String storage = recList4Search.get(i).getStorage_medium();
			        String contentURL = recList4Search.get(i).getTitle_url();
			        String contentDuration = recList4Search.get(i).getTitle_duration();
			        String contentURL2 = contentURL.replace("&amp;amp;", "&");
			        String contentDateTime = recList4Search.get(i).getTitle_date_time();
			        int type = recList4Search.get(i).getTitle_type();

			        if (outputSource == 0){
			        	finish();
	    		        startVideoDelayed(contentURL2, contentBBR_Content_ID, query, contentDuration, type, "0", false);
			        } else if (outputSource == 1){
			        	new CheckDigaPowerThread(contentBBR_Content_ID, storage, query, contentDuration, type, contentDateTime, true).execute();
			        }

			    } else {
			    	if (sharedObjs != null) {
			        	RecordingListData recordingListData = sharedObjs.getRecList();
				        if (recordingListData != null) {
				        	recList = recordingListData.getRecList(profile);
				        }
		        	}
			    	// The order matches onCreate: a non-empty cache only triggers the now-viewing
			    	// check, and anything else starts a search.
			    	if ((recList != null) && (!recList.isEmpty())) {
			    		checkNowRetriever = new CheckNowViewingThread();
			        	checkNowRetriever.execute();
			    	} else {
			    		stopRecSearch();
			    		recSearch = new RecSearchThread(profile);
			    		recSearch.execute();	        	
			    	}
			    }		        
	        }
	        ListView lv = getListView();
	        //Enables filtering for the contents of the given ListView.
	        lv.setTextFilterEnabled(true);
	        //Enables or disables fast-scroll feature on vertically scrolling ListViews.
	        lv.setFastScrollEnabled(true);
	        
	        // Gesture detection
	        gestureDetector = new GestureDetector(this);
	        gestureListener = new OnTouchListener() {
	            @Override
				public boolean onTouch(View v, MotionEvent event) {
	                if (gestureDetector.onTouchEvent(event)) {
	                	return gestureDetector.onTouchEvent(event);
	                }
	                return false;
	            }
	        };
	        lv.setOnTouchListener(gestureListener);
	        gestureLayout.setOnTouchListener(gestureListener);
	        
	        // Pause channel list now viewing timer to avoid multiple searches !
	        ChannelListView.pauseNowViewingTimer();
	}
	
	@Override
    public boolean onSingleTapUp(MotionEvent e) {
        // pointToPosition returns -1 (ListView.INVALID_POSITION) for points outside any row, and
        // those taps are ignored.
        final ListView alv = getListView();
        int pos = alv.pointToPosition((int)e.getX(),(int)e.getY());
        if(pos >= 0) {
        	// On single tap on recording list pos is the index of recording.
        	myOnItemClick(pos);
        }
		// Returns false, so the tap is not reported as consumed.
		return false;     
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    /**
     * Unused GestureDetector.onLongPress parent method
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }
    /**
     * Unused GestureDetector.onScroll parent method
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Phones (devRot other than 0 or 1) get four items with the output device at id 1. Tablets
    	// get three, because their side lists or dialog hold the output choice, so settings moves
    	// from id 2 to id 1.
    	if(devRot != 0 && devRot != 1){
	        menu.add(0, 0, 0, R.string.menu_search).setIcon(R.drawable.android_search_icon);
	        menu.add(0, 1, 0, R.string.menu_outputDevice).setIcon(R.drawable.android_display_icon);
	        menu.add(0, 2, 0, R.string.menu_settings).setIcon(R.drawable.android_settings_icon);
	        menu.add(0, 3, 0, R.string.menu_startDeviceSearch).setIcon(R.drawable.android_recorder_list_icon);
    	}
    	else {
    		menu.add(0, 0, 0, R.string.menu_search).setIcon(R.drawable.android_search_icon);
	        menu.add(0, 1, 0, R.string.menu_settings).setIcon(R.drawable.android_settings_icon);
	        menu.add(0, 2, 0, R.string.menu_startDeviceSearch).setIcon(R.drawable.android_recorder_list_icon);
    	}
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The id checks must follow the same devRot split as onCreateOptionsMenu, because the same
    	// id means a different item in each branch.
    	if(devRot != 0 && devRot != 1){
	        if (item.getItemId() == 0) {
	        	stopRecSearch();
	            onSearchRequested();
	        } else if (item.getItemId() == 1) {
	        	Intent intent = new Intent(RecordingListView.this, OutputSelectionView.class);
	            intent.putExtra("RootMenu", 0);
	            startActivity(intent);
	        } else if (item.getItemId() == 2) {
	        	Intent intent = new Intent(RecordingListView.this, SettingsView.class);
	            startActivity(intent);
	        } else if (item.getItemId() == 3) {
	        	stopRecSearch();
	        	Intent intent = new Intent(RecordingListView.this, DeviceListView.class);
	            startActivity(intent);
	        }
    	} else {
    		 if (item.getItemId() == 0) {
    			 stopRecSearch();
		            onSearchRequested();
		        }  else if (item.getItemId() == 1) {
		        	Intent intent = new Intent(RecordingListView.this, SettingsView.class);
		            startActivity(intent);
		        } else if (item.getItemId() == 2) {
		        	stopRecSearch();
		        	Intent intent = new Intent(RecordingListView.this, DeviceListView.class);
		            startActivity(intent);
		        }
    	}
        return true;
    }
    
    /**
     * Fills the three left-hand lists: channel lists, drives (the current profile marked) and
     * output (Mobile or TV, the entry at outputSource marked). A selection writes the choice to
     * shared state and restarts the matching activity, whose onCreate reads it.
     */
    private void getDataListLeft(){
    	broadcastListLabel = (TextView) findViewById(R.id.label_broadcast);
    	broadcastListLabel.setText(getString(R.string.channel_list_selection_Label));
        broadcastList = sharedObjs.getBroadcastList();
        if(broadcastList != null){
        	broadcast_List = new ArrayList<SubmenuObject>();
        	for(int i = 0; i < broadcastList.size(); i++){
        		entry = new SubmenuObject(broadcastList.get(i), false);
        		broadcast_List.add(entry);
        	}
        	broadcastListAdapter = new SubmenuObjectAdapter(this, broadcast_List);
            ListView broadcastListView = (ListView)findViewById(R.id.list_left_broadcast);
            broadcastListView.setAdapter(broadcastListAdapter);
            broadcastListView.setTextFilterEnabled(true);
            broadcastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                	stopRecSearch();
                	sharedObjs.setProfile_ChannelList(position);
                	changeMenu();
                }
            });
        }
        
        // Read from shared state; in onCreate this is the same value just stored into profile.
        int ID_List = sharedObjs.getProfile_RecList();
        driveListLabel = (TextView) findViewById(R.id.label_drive);
        driveListLabel.setText(getString(R.string.drive_selection_Label));
        driveList = new ArrayList<String>();
        driveList = sharedObjs.getDriveList();
        drive_List = new ArrayList<SubmenuObject>();
        // getDriveList must return non-null here.
        for(int i = 0; i < driveList.size(); i++){
        	if(ID_List == i)
            	entry = new SubmenuObject(driveList.get(i), true);
        	else
        		entry = new SubmenuObject(driveList.get(i), false);
        	drive_List.add(entry);
        }
        driveListAdapter = new SubmenuObjectAdapter(this, drive_List);

        ListView driveListView = (ListView)findViewById(R.id.list_left_drive);
        driveListView.setAdapter(driveListAdapter);
        driveListView.setTextFilterEnabled(true);
        driveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	stopRecSearch();
            	sharedObjs.setProfile_RecList(position);
            	updateMenu();
            }
        });
                
        displayListLabel = (TextView) findViewById(R.id.label_display);
        displayListLabel.setText(getString(R.string.output_selection_Label));
        displayList = new ArrayList<String>();
        displayList.add(getString(R.string.output_selection_Mobile));
        displayList.add(getString(R.string.output_selection_TV));
        display_List = new ArrayList<SubmenuObject>();
        // Example: outputSource 1 marks the TV entry and leaves Mobile unmarked.
        for(int i = 0; i < displayList.size(); i++){
        	if(outputSource == i)
        		entry = new SubmenuObject(displayList.get(i), true);
        	else
        		entry = new SubmenuObject(displayList.get(i), false);
        	display_List.add(entry);
        }
        displayListAdapter = new SubmenuObjectAdapter(this, display_List);

        ListView displayListView = (ListView)findViewById(R.id.list_left_display);
        displayListView.setAdapter(displayListAdapter);
        displayListView.setTextFilterEnabled(true);
        displayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// The search is not stopped here. updateMenu finishes this instance, and its
            	// onPause calls stopRecSearch.
            	sharedObjs.setOutputSource(position);
            	updateMenu();
            }
        });
    }
    
    /**
     * The new ChannelListView reads the channel profile the caller has just stored.
     */
    private void changeMenu(){
    	Intent myIntent = new Intent(RecordingListView.this, ChannelListView.class);
    	startActivity(myIntent);
    	finish();
	}
    
    private void updateMenu(){
    	Intent myIntent = new Intent(RecordingListView.this, RecordingListView.class);
    	startActivity(myIntent);
    	finish();
	}
    
    /**
     * Builds the same three lists as getDataListLeft, inside a dialog anchored top-left. Each
     * click dismisses the dialog before switching. prepareDialog must run first because it creates
     * the dialog that the listeners and showDialog use.
     */
    private void getDataListDialog(View view){
    	View dialogLayout = prepareDialog(view);
    	
    	broadcastListLabel = (TextView) dialogLayout.findViewById(R.id.dialog_label_broadcast);
    	broadcastListLabel.setText(getString(R.string.channel_list_selection_Label));
    	ArrayList<String> broadcastList = sharedObjs.getBroadcastList();
        if(broadcastList != null){
        	ArrayList<SubmenuObject> broadcast_List = new ArrayList<SubmenuObject>();
        	for(int i = 0; i < broadcastList.size(); i++){
        		SubmenuObject entry = new SubmenuObject(broadcastList.get(i), false);
        		broadcast_List.add(entry);
        	}
        	SubmenuObjectAdapter broadcastListAdapter = new SubmenuObjectAdapter(this, broadcast_List);

            ListView broadcastListView = (ListView)dialogLayout.findViewById(R.id.list_dialog_broadcast);
            broadcastListView.setAdapter(broadcastListAdapter);
            broadcastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                	stopRecSearch();
                	dialog.dismiss();
                	sharedObjs.setProfile_ChannelList(position);
                	changeMenu();
                }
            });
        }

        driveListLabel = (TextView) dialogLayout.findViewById(R.id.dialog_label_drive);
        driveListLabel.setText(getString(R.string.drive_selection_Label));
        ArrayList<SubmenuObject> drive_List = new ArrayList<SubmenuObject>();
        ArrayList<String> driveList = new ArrayList<String>();
        driveList = sharedObjs.getDriveList();
        for(int i = 0; i < driveList.size(); i++){
        	SubmenuObject entry = (profile == i) ? new SubmenuObject(driveList.get(i), true) : new SubmenuObject(driveList.get(i), false);
        	drive_List.add(entry);
        }
        SubmenuObjectAdapter driveListAdapter = new SubmenuObjectAdapter(this, drive_List);

        ListView driveListView = (ListView)dialogLayout.findViewById(R.id.list_dialog_drive);
        driveListView.setAdapter(driveListAdapter);
        driveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	stopRecSearch();
            	dialog.dismiss();
            	sharedObjs.setProfile_RecList(position);
            	updateMenu();
            }
        });
                
        displayListLabel = (TextView) dialogLayout.findViewById(R.id.dialog_label_display);
        displayListLabel.setText(getString(R.string.output_selection_Label));
        ArrayList<String>displayList = new ArrayList<String>();
        displayList.add(getString(R.string.output_selection_Mobile));
        displayList.add(getString(R.string.output_selection_TV));
        ArrayList<SubmenuObject> display_List = new ArrayList<SubmenuObject>();
        for(int i = 0; i < displayList.size(); i++){
        	SubmenuObject entry = (outputSource == i) ? new SubmenuObject(displayList.get(i), true) : new SubmenuObject(displayList.get(i), false);
        	display_List.add(entry);
        }
        SubmenuObjectAdapter displayListAdapter = new SubmenuObjectAdapter(this, display_List);

        ListView displayListView = (ListView)dialogLayout.findViewById(R.id.list_dialog_display);
        displayListView.setAdapter(displayListAdapter);
        displayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	dialog.dismiss();
            	sharedObjs.setOutputSource(position);
            	updateMenu();
            }
        });
        
        showDialog(dialogLayout);
    }
    
    public void showDialog(View dialogLayout){
    	// Android requires requestWindowFeature before setContentView.
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(dialogLayout);	      	    
	    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
	    // One third of the display width in integer pixels. Example: 1280 gives 426.
	    wmlp.width = getWindowManager().getDefaultDisplay().getWidth()/3;
	    wmlp.gravity = Gravity.TOP | Gravity.LEFT;
	    dialog.getWindow().setAttributes(wmlp);
	   	dialog.show();
    }
    
    public View prepareDialog(View v){
    	Context context = v.getContext();
    	// Replaces the dialog field on every call, so listeners and showDialog use the newest
    	// dialog.
    	dialog = new Dialog(context);
    	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.dialog_list_portrait,  (ViewGroup)findViewById(R.id.dialog_list_portrait));
    	
    	return layout;
    }
    
    @Override
    public void onPause(){
	 	// Cancels a pending login and stops the search, which sleeps one second if one is running.
	 	// The timer is cancelled and cleared so the next start creates a new one. Dropping
	 	// checkNowRetriever does not cancel that task.
	 	super.onPause();
	 	if(demoraClass != null){
	 		Log.i("RemoteRecordingListView", "request CancelLoginDemora()");
	 		demoraClass.CancelLoginDemora();
	 	}
	 	stopRecSearch();
	 	if (timer != null) {
			timer.cancel();
	    }
	 	timer = null;
	 	checkNowRetriever = null;
	}
    
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev){
	 	// While the login helper reports a lock, every touch is dropped before any view sees it.
	 	if(demoraClass != null && demoraClass.isLock()){
	 		Log.i("RemoteRecordingListView", "demoraClass.isLock() == true");
	 		return false;
	 	}
	 	else{
	 		return super.dispatchTouchEvent(ev);
	 	}
	}
}
