/*
 * Shows the tuner channels of the selected channel-list profile and plays one on the phone or
 * tunes it on the device at the shared control URL. ChannelSearchThread browses one channel per
 * request into the shared chList and posts runnables so the adapter redraws as items arrive; when
 * it finishes it stores the list in the shared ChannelListData. A tap runs URLRetrieverThread,
 * which sets up a record schedule and opens MedPlay, or CheckDigaPowerThread, which powers on and
 * tunes. A Timer gated by a static flag polls the now-viewing channel id, and profile, output and
 * sort choices go through SharedObjectsApp, often by restarting this activity.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

// What it is:
//   View class for the channel list.
// 
public class ChannelListView extends ListActivity implements OnGestureListener {
    
    /**
     * Log tag used by the outer class and by every nested task. It is static so the static helpers
     * pauseNowViewingTimer and stopChSearch can log too.
     */
    private static final String TAGGG = "ChannelListView";
    
    // HANDLE TO CHL SEARCH THREAD - HALT CHANNEL SEARCH WHEN SWITCHING TO ANOTHER MAIN MENU
    public static ChannelSearchThread channelSearch;

    // OBJECT ADAPTER
    private TunerChannelAdapter adapter = null;
    // OBJECT ADAPTER SORTING 
    private TunerChannelAdapter sortedAdapter = null;
    // AVAILABLE LIST OF ITEMS 
    private ArrayList<TunerChannelObject> tunerList = null; 
    /**
     * Copy of the channel list ordered by ChannelListComparable and backing sortedAdapter. It is
     * rebuilt from scratch each time a sorted view is drawn, so the source list keeps its received
     * order.
     */
    private ArrayList<TunerChannelObject> sortedTunerList = null;
 
    String[] urls = null;

    String[] URLS = null;

    // Current order of sorting.
    int listSorting = 0;
    
    // get channelID of current Channel
    private String nowViewingChannelId =null;
    
    // nowViewing Bar
    private RelativeLayout nowViewing;
    
    int nowViewingHeight = 0;
    
    static String [] names;
    static String [] durations;
    static String [] dates;
    
    // gesture Detector
    private GestureDetector gestureDetector;
    /**
     * Touch listener that feeds events to gestureDetector. The same instance is set on both the
     * ListView and gestureLayout, so a swipe over either one changes profile.
     */
    private OnTouchListener gestureListener;
    private RelativeLayout gestureLayout;
    
    private ChannelListData channelListData = null;
    private RecordingListData recListData = null;
    
    /**
     * Index into the broadcast list naming the channel list shown here. It is static, is -1 until
     * onCreate reads the shared profile, and onResume compares it with the shared value to decide
     * on a restart.
     */
    private static int profile = -1;
    /**
     * Output target read from the shared objects: 0 plays on this phone through URLRetrieverThread
     * and 1 tunes the TV through CheckDigaPowerThread. These match the Mobile and TV rows at
     * indices 0 and 1 of the display lists.
     */
    private static int outputSource;
    
    // SHARED OBJECTS
    private SharedObjectsApp sharedObjs;
    
    // DEVICE / ROTATION
    int devRot;
    /**
     * Views and data for the left side panel that getDataListLeft builds when devRot is 0.
     * getDataListDialog uses locals of the same names for its dialog version.
     */
    private TextView broadcastListLabel;
    private ArrayList<String> broadcastList;
    private SubmenuObjectAdapter broadcastListAdapter;
    private ArrayList<SubmenuObject> broadcast_List;
    
    private TextView displayListLabel;
    private ArrayList<String> displayList;
    private SubmenuObjectAdapter displayListAdapter;
    private ArrayList<SubmenuObject> display_List;
    
    private TextView driveListLabel;
    private ArrayList<String> driveList;
    private SubmenuObjectAdapter driveListAdapter;
    private ArrayList<SubmenuObject> drive_List;
    
    /**
     * Scratch row reused while the side-panel lists are built; each new SubmenuObject is added to
     * its list and then replaced.
     */
    private SubmenuObject entry = null;
    /**
     * Dialog created by prepareDialog for the portrait selection lists. Its item listeners dismiss
     * it, and onConfigurationChanged closes it before the views are rebuilt.
     */
    private Dialog dialog = null; 
    /**
     * Polling timer created by startNowViewingTimer. While it is non-null no new one is made, and
     * onPause cancels it and sets it back to null.
     */
    private Timer timer = null;
    /**
     * Static, so a new instance's onCreate can cancel the task left by an earlier instance before
     * it schedules its own.
     */
    private static TimerTask timerTask;
    /**
     * Built while the activity is constructed, so its runnables run on the UI thread. The timer
     * thread posts the now-viewing UI update through it.
     */
    final Handler myHandler = new Handler();
    
    /**
     * Gate read by each timer tick. resumeNowViewingTimer sets it only in mobile mode, and the
     * static pauseNowViewingTimer clears it. It is static so the pause works without an instance.
     */
    private static boolean checkChNowViewing;
    
    // NO SERVICE TEXT
    private TextView noService;
    
    private ImageButton channelListButton;
    private ImageButton recListButton;
    
    private ImageButton EPGButton;
    private ImageView EPGButtonleft;
    
    private ImageButton mMenuButton;
    private ImageButton refreshButton;
    private Button menuButton;
    
    private TextView channelListLabel;
    
    /**
     * The activity's ListView. Fast scroll is enabled, and the gesture listener is attached so
     * that taps and swipes are handled by this class.
     */
    private ListView lv;
    
    // REFRESH FLAG PASSED BY INTENT
    private String contentRefresh=null;
    
    // HANDLER TO MANAGE CHEANNEL LIST VIEW 
    final Handler mChListHandler = new Handler();
    
    // DIALOG TO MANAGE TUNER LIST VIEW
    public ProgressDialog pd = null;
    
    // CHANNEL LIST
    public ArrayList<TunerChannelObject> chList = null;
    
    // DEMORA CLASS
    private LoginDemoraClass demoraClass=null;

    // THREAD TO CHECK NOW VIEWING
    private CheckNowViewingThread checkNowRetriever = null;

    ArrayList<TunerChannelObject> upTunerList = null;
    
    /*****************************************************************************************************/
    /*                                    HANDLER RUNNABLES                                              */
    /*****************************************************************************************************/

    // NEED A HANDLER SINCE UI CANNOT BE UPDATED FROM OUTSIDE UI THREAD
    public Runnable mUpdateUIResults = new Runnable() {
        // Posted by ChannelSearchThread after each fetched channel and once at its start. The
        // handler runs the adapter update on the UI thread while the search keeps filling chList
        // in the background.
        public void run() {
            updateChannelsInUi();
        }
    };

    // NO SERVICE - RUNNABLE HANDLER
    final Handler mChListHandler2 = new Handler();
    public Runnable mUpdateUINoService = new Runnable() {
        // Posted when a search is cancelled or ends with no channels, so the no-service text can
        // be shown from the UI thread.
        public void run() {
            updateUINoService();
        }
    };

    // NOW VIEWING - RUNNABLE HANDLER
    final Handler mChListHandler3 = new Handler();
    public Runnable mUpdateUINowViewing = new Runnable() {
        // Posted when a now-viewing check finishes. setNowViewing then updates the bar and, in
        // mobile mode, starts or resumes polling.
        public void run() {
            updateUINowViewing();
        }
    };

    // RELOAD ICON - RUNNABLE HANDLER
    final Handler mChListHandler4 = new Handler();
    public Runnable mUpdateUIReloadIcon = new Runnable() {
        // Posted at the start and end of a search so the reload icon shows whether the current
        // search still counts as running.
        public void run() {
            updateUIReloadIcon();
        }
    };

    /*****************************************************************************************************/
    /*                                      UI UPDATE METHODS                                            */
    /*****************************************************************************************************/
    private void updateChannelsInUi() {

        // The size test lets an empty list through as well, so an empty or just-cleared chList
        // still hides the no-service text and empties the adapter.
        if ((chList != null) && (chList.size() >= 0)) {
            
            if (noService != null) {
                noService.setVisibility(View.GONE);
            }
         
            // listSorting 0 shows chList in its received order. Any other value shows a sorted
            // copy through sortedAdapter.
            if (listSorting == 0) { // PRINT UNSORTED LIST
                
                if (adapter != null) { // UPDATE LIST ADAPTER              

                    // An adapter that already exists gets the new list and the now-viewing
                    // position instead of being replaced. getCurrentChannelPos gives -1 unless the
                    // output is the TV.
                    adapter.updateChannelObjects(chList, getCurrentChannelPos(chList));
                    adapter.notifyDataSetChanged();

                } else { // CREATE NEW LIST ADAPTER

                    adapter = new TunerChannelAdapter(this, chList, getCurrentChannelPos(chList), false);
                    setListAdapter(adapter);
                }

            } else { // PRINT SORTED LIST

                // COPY ARRAY
                sortedTunerList = new ArrayList<TunerChannelObject>();
                // The copy is sorted, not chList itself, because the search thread keeps appending
                // to chList and its order must stay as received.
                for (int i = 0; i < chList.size(); i++) {
                    sortedTunerList.add(chList.get(i));
                }

                // SORT CHANNELS IN LIST
                Collections.sort(sortedTunerList, new ChannelListComparable());
                
                if (sortedAdapter != null) { // UPDATE LIST ADAPTER              

                    // The sorted adapter is updated in place the same way. Its position is
                    // computed against the sorted copy, because indices differ between the two
                    // orders.
                    sortedAdapter.updateChannelObjects(sortedTunerList, getCurrentChannelPos(sortedTunerList));
                    sortedAdapter.notifyDataSetChanged();

                } else { // CREATE NEW LIST ADAPTER
                    sortedAdapter = new TunerChannelAdapter(this, sortedTunerList, getCurrentChannelPos(sortedTunerList), false);
                    setListAdapter(sortedAdapter);
                }
                
                
            }

        }
        return;

    }

    /**
     * Redraws the unsorted adapter from the list stored for the current profile rather than from
     * the search's chList. It ignores listSorting and sets the unsorted adapter on the list.
     */
    private void updateChannelsInUiEnd() {
        
        if (sharedObjs != null) {
            ChannelListData channelList = sharedObjs.getChannelList();
            if (channelList != null) {
                tunerList = channelList.getChannelList(profile);
            }
        }
        
        if ((tunerList != null) && (tunerList.size() >= 0)) {
            
            if (noService != null) {
                noService.setVisibility(View.GONE);
            }

            if (adapter != null) {                

                adapter.updateChannelObjects(tunerList, getCurrentChannelPos(tunerList));
                adapter.notifyDataSetChanged();

            } else {

                adapter = new TunerChannelAdapter(this, tunerList, getCurrentChannelPos(tunerList), false);
                setListAdapter(adapter);
            }

        } else {
            // Without a stored list, the no-service text appears only when the now-viewing id is
            // the string "-1". A null id leaves the text as it is.
            if (nowViewingChannelId != null) {
                if (nowViewingChannelId.equals("-1")) {
                    noService.setVisibility(View.VISIBLE);
                }
            }
        }
        
    }

    private void updateUINoService() {

        // Both conditions must hold: a list that exists but is empty, and a now-viewing id of
        // "-1". A null chList or any other id changes nothing.
        if ((chList != null) && (chList.size() == 0)) {
            if (nowViewingChannelId != null) {
                if (nowViewingChannelId.equals("-1")) {
                    noService.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void updateUINowViewing() {
        setNowViewing();
    }

    private void updateUIReloadIcon() {

        // STEP1: CHECK IF CH SEARCH IS RUNNING AND UPDATE ICON
        if ((channelSearch != null) && (channelSearch.isRunning())) {
            // Picks the active or inactive reload icon from channelSearch.isRunning(). A search
            // that has been halted or has finished reports false, so the icon goes inactive once
            // it completes.
            refreshButton = (ImageButton) findViewById(R.id.refreshButton);
            refreshButton.setImageResource(R.drawable.android_reload_icon_active);
        } else {
            refreshButton = (ImageButton) findViewById(R.id.refreshButton);
            refreshButton.setImageResource(R.drawable.android_reload_icon_inactive);
        }
    }

    
    /**
     * Class of a task to check the content online and launch the playback.
     *
     */
    
    private class URLRetrieverThread extends AsyncTask<Void, Void, Void>
    {
        private static final String TAG = "URLRetrieverThread";
        /**
         * The channel id to request playback for and its display name. The name is used as the
         * spinner message and as the player title.
         */
        private String channelId; 
        private String name;

        public URLRetrieverThread(String id, String title)
        {
            this.channelId = id;
            this.name = title;
        }
        
        /**
         * Filled by doInBackground from getOriginalContentURL and read in onPostExecute on the UI
         * thread. AsyncTask makes the background writes visible to that callback.
         */
        private String originalURL;
        private String errorCode;
        private String serviceType;
        private String PI;
        
        // FLAG INFO COULD NOT GET CONTENT - RETRY TO GET CONTENT INFO
        boolean retry = false;

        /**
         * Created with the activity as context when the task object is built. It is shown in
         * onPreExecute and dismissed in onPostExecute.
         */
        public final ProgressDialog dialog = new ProgressDialog(ChannelListView.this);
        
        protected void onPreExecute()
        {
            // A null name becomes an empty string so setMessage and the later contentName extra
            // get a value.
            if(name == null){ name = ""; }
            dialog.setMessage(name);
            dialog.setTitle(R.string.please_wait);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The spinner cannot be cancelled by back or an outside touch, so it stays up for the
            // whole two-second wait and the network steps.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
              
        protected void onPostExecute(Void v)
        {
            // All results are handled only while the spinner is still showing. Otherwise the task
            // ends without launching or reporting anything.
            if(dialog.isShowing()){
                
                // The success path needs both a URL and a service type. The PI value is appended
                // to the URL as a query parameter: a URL ending "?a=b" with PI "5" becomes
                // "?a=b&PI=5".
                if(originalURL != null && serviceType != null){

                    Intent intent = new Intent(ChannelListView.this, MedPlay.class);
                    // contentURL
                    intent.putExtra("contentURL", originalURL + "&PI=" + PI);
               
                    // contentName
                    if(name != null){ intent.putExtra("contentName", name); }
                    else{ intent.putExtra("contentName", ""); }
                    
                    // contentType + contentIndex
                    if (serviceType.equals("Radio")) {
                        // Only the exact service type "Radio" selects the live radio profile. Any
                        // other value, including an unknown one, is sent to the player as live TV.
                        intent.putExtra("contentProfile", SharedObjectsApp.contentType.LiveRadio.toString());
                    } else { // TV CHANNEL
                        intent.putExtra("contentProfile", SharedObjectsApp.contentType.LiveTV.toString());
                    }
                    
                    // DURATION for TimeSeek
                    intent.putExtra("contentDuration", "00:00:00");
                    // DURATION for file
                    intent.putExtra("contentTimeSeek", "0");
                    // PASS CHANNEL ID
                    intent.putExtra("channelId", channelId);
                    
                    // contentNowViewing
                    intent.putExtra("contentNowViewing",  "0");
                   
                   // Polling is paused after the player starts so that no now-viewing checks run
                   // while the player is in front. onRestart turns it back on.
                   startActivity(intent);
                   pauseNowViewingTimer();
                }
                else{
                    
                    // When neither a usable URL nor an error code came back, nothing is shown. The
                    // now-viewing check that the tap paused stays paused until onRestart or
                    // another resume.
                    if(errorCode != null){
                        // For an error other than 9101, or 9101 without a URL, the error is shown
                        // and the check paused at the tap is resumed.
                        if(Integer.parseInt(errorCode) != 9101 || originalURL == null){
                            ErrorHandler error = new ErrorHandler(ChannelListView.this);
                            error.display(errorCode);
                            resumeNowViewingTimer();
                        }
                        
                        // Error 9101 with a URL still launches playback, with the URL passed
                        // unchanged and no PI appended.
                        if(Integer.parseInt(errorCode) == 9101 && originalURL != null){
                            
                            Intent intent = new Intent(ChannelListView.this, MedPlay.class);
                            
                            // contentURL
                            intent.putExtra("contentURL", originalURL);
                            
                            //TITLE
                            intent.putExtra("contentName", name);
                            
                            // contentType + contentIndex
                            if (serviceType.equals("Radio")) {
                                intent.putExtra("contentProfile", SharedObjectsApp.contentType.LiveRadio.toString());
                            } else { // TV CHANNEL
                                intent.putExtra("contentProfile", SharedObjectsApp.contentType.LiveTV.toString());
                            }
                            
                            // DURATION for TimeSeek
                            intent.putExtra("contentDuration", "00:00:00");
                            
                            // DURATION for file
                            intent.putExtra("contentTimeSeek", "0");
                            
                            // PASS CHANNEL ID
                            intent.putExtra("channelId", channelId);
    
                            // contentNowViewing
                            intent.putExtra("contentNowViewing",  "0");
                            
                            // launch activity
                            startActivity(intent);
                        } else {
                            
    
                            // STEP 4 - CALL DELETE RECORD SCHEDULE ONLY ONCE
                            if(retry)
                            {
                                // This branch covers every case except error 9101 with a URL. The
                                // schedule is deleted only when doInBackground took its retry
                                // path, and the deletion runs in its own task so the network call
                                // stays off the UI thread.
                                Log.w(TAGGG, "COULD NOT RECOVER - CALL DeleteRecordSchedule ");
                                DeleteRecSchThread delSchThread = new DeleteRecSchThread();
                                delSchThread.execute();
                            }
                        }
                      
                    } 
                }
                
                // The spinner is closed last, after the player has been started or the error
                // shown.
                dialog.dismiss();
            }
              
        }
      
        protected Void doInBackground(Void... voids)
        {
            // WAIT 2 SECONDS
            try { Thread.sleep(2000); 
            } catch (InterruptedException e) { }
            
            // The returned array holds five slots in fixed order: original URL, service type,
            // error code, PI, and HTTP response code of the last step reached.
            String[] responses = getOriginalContentURL(channelId);
            originalURL = responses[0];
            serviceType = responses[1];
            errorCode = responses[2];
            PI = responses[3];
            String respCode = responses[4];
            // Marks the first attempt. Only the retry branch below sets it to true, and
            // onPostExecute reads it to decide on the final schedule deletion.
            retry = false;
            
            Log.i(TAGGG,"HTTP RESPONSE CODE = "+ respCode);
            Log.i(TAGGG,"ORIGINAL URL = "+ originalURL);
            Log.i(TAGGG,"SERVICE TYPE = "+ serviceType);
            Log.i(TAGGG,"ERROR CODE = "+ errorCode);
            Log.i(TAGGG,"PI = "+ PI);

            // The retry happens only when there is no URL but some response code came back. A null
            // response code skips it, and the first attempt's results stand.
            if ((originalURL == null) && (respCode != null)) {
                
                // The parsed value is not used. A response code that is not a number throws
                // NumberFormatException here, which ends the task before the retry.
                Integer.parseInt(respCode);
                
                // STEP 2 - INCASE GETTING ORIGINAL URL FAILED - CALL DELETE RECORD SCHEDULE
                Log.i(TAGGG, "1: CALL DeleteRecordSchedule ");
                // Deletes the schedule id that getOriginalContentURL just stored on the shared
                // handler, so the second attempt starts by creating a fresh schedule.
                sharedObjs.getHandler().requestDeleteRecordSchedule(sharedObjs.getHandler().getCurrentRecordScheduleId());
                
                // STEP 3 - RETRY GETTING CONTENT
                Log.i(TAGGG, "2: RETRY  getOriginalContentURL");
                
                // The second attempt overwrites every result from the first. Its outcome alone
                // decides what onPostExecute shows or launches.
                String[] responses2 = getOriginalContentURL(channelId);
                originalURL = responses2[0];
                serviceType = responses2[1];
                errorCode = responses2[2];
                PI = responses2[3];
                respCode = responses2[4];
                retry = true;
               
                Log.i(TAGGG,"RETRY HTTP RESPONSE CODE = "+ respCode);
                Log.i(TAGGG,"RETRY ORIGINAL URL = "+ originalURL);
                Log.i(TAGGG,"RETRY SERVICE TYPE = "+ serviceType);
                Log.i(TAGGG,"RETRY CODE = "+ errorCode);
                Log.i(TAGGG,"RETRY PI = "+ PI);
                
            }
            
            return null;
            
        }
    }

    // check up if DIGA is ready for IPPL
    public class CheckDigaPowerThread extends AsyncTask<String, Void, String> {
        /**
         * Runs when a channel is tapped in TV output mode. It checks the device's power state,
         * asks the user to switch it on if needed, then requests a tune to newId and reports the
         * tune's error code to onPostExecute.
         */
        private static final String TAG = "CheckDigaPowerThread";
        
        // DIGA POWER STATE
        private boolean powerOn;
        private String ippltvControlURL;
        /**
         * Written on the UI thread by the power dialog's buttons and polled by the background
         * thread. The value "invalid" means no answer yet; volatile makes the write seen by the
         * polling loop.
         */
        private volatile String dialogResult = "invalid";
        TVOutputModeControl tvmode;

        final String channelName;

        private String newId;

        /**
         * Shadows the outer static profile. onPostExecute uses it to reload the stored channel
         * list that was on screen when the tap happened.
         */
        int profile;
 
        public final ProgressDialog dialog = new ProgressDialog(ChannelListView.this);
        
        protected void onPreExecute() {
            
            dialog.setMessage(channelName);
            dialog.setTitle(R.string.please_wait);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);                 
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
 
        
        /**
         * Argument order is display name, channel id, profile; myOnItemClick passes them in that
         * order.
         */
        public CheckDigaPowerThread (String channelName, String newId, int profile) { 
            this.channelName = channelName;
            this.newId = newId;
            this.profile = profile;
        }
        
        
        @Override
        protected String doInBackground(String... params) {
           
            // "NO" is returned when the user declines power-on, because the tune loop below then
            // never runs. onPostExecute treats it as a request to leave the screen untouched.
            String rc = "NO";
            
            ippltvControlURL = sharedObjs.getDevice().getIppltvControlURL();
            URL url = null; 
            try { url = new URL(ippltvControlURL); }
            catch (Exception e) { }
            
            tvmode = new TVOutputModeControl(url.getHost());
            // The host of the shared control URL is the target for both the power query and the
            // tune request.
            powerOn = tvmode.isDigaPowerOn();
            Log.d(TAGGG, " DIGA POWER STATE IS " + powerOn);
            
            // DIGA NOT READY - SHOW DIALOG TO SWITCH IT ON
            if (!powerOn) {

                // The alert must be built on the UI thread, so it is posted through a handler
                // created together with this task. The background thread then waits for the answer
                // below.
                power_handler4.post(getPowerDialog);
            
                // WAIT FOR USER RESPONSE
                while(dialogResult.equals("invalid")) {
                    // Polls every 500 ms until a button writes "Yes" or "No". The dialog cannot be
                    // cancelled, so one of the two buttons has to end this loop.
                    try { Thread.sleep(500);
                    } catch (InterruptedException e) { }
                }
                
                Log.d(TAGGG, "user selected " + dialogResult);
                
                // Allows at most ten tune attempts after a "Yes". If all ten return "16", about 50
                // s of sleeps pass and "16" is returned. Other codes besides "00" retry at once,
                // and the last code is returned when the attempts run out.
                int retry = 10;
                
                // USER REQUESTED SWITCH ON - DO CH TUNE 
                while (dialogResult.equals("Yes") && retry-- > 0)
                {
                    String[] status = tvmode.requestChannelTune(newId);
                    String powerState = status[0];
                    String errorCode = status[1];
                    rc = errorCode;

                    Log.d(TAGGG, "SWITCH ON status: " + powerState + "  ::  error code " +errorCode);
                    
                    // A null error code ends the task with the string "null", which onPostExecute
                    // handles like a declined power-on.
                    if ( errorCode == null ) {          
                        // DIGA not available
                        return "null";
                        
                    } else { 
                        if (errorCode.equals("00")) {   
                            // switched on successful
                            return errorCode;
                            
                        } 
                        else if (errorCode.equals("16")) {
                                // DIGA busy
                                try {
                                    // Only code "16" waits five seconds before the next attempt.
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) { }
                        }
                    }
                }
  
            } else { // DIGA IS ON - DO A TUNE 
                
                // When the device is already on, a single tune is made and its error-code slot is
                // the result, which may be null.
                rc = tvmode.requestChannelTune(newId)[1];
            }
                                    
            return rc;
        }
        

        protected void onPostExecute(String errorCode) {
            
            // Reloads the stored list for this task's profile so the adapter refresh below uses
            // the current data.
            if(sharedObjs != null){
                ChannelListData channelList = sharedObjs.getChannelList();
                if(channelList != null){
                    tunerList = channelList.getChannelList(profile);
                }
            }
            
            Log.i(TAGGG,  "postExecute :" + errorCode + " :: nowViewingChannelId = " +  nowViewingChannelId + " :: newId = " + newId);
            
            // HIDE DIALOG
            if (dialog.isShowing())  {
                dialog.dismiss();
            }
             
            // Null, "NO" and "null" leave the now-viewing id and the list as they were.
            if ( (errorCode == null) || (errorCode.equals("NO")) || (errorCode.equals("null")) ) {
                
                // PROBABLY HALT BY THE USER INTERACTION - DO NOTHING !!!
            }

            else {    
                
                // ASSUME TUNE WAS SUCCESSFUL - NOT CHECKING RESPONSE !!!!!
                nowViewingChannelId = newId;
                
                // For every other code, newId was set as the now-viewing channel just above. "00"
                // and any code other than "FE" refresh whichever adapter matches listSorting, so
                // in TV mode the position passed to it follows the new channel. "FE" shows an
                // error alert instead.
                if (errorCode.equals("00"))
                {
                    if (listSorting == 0)
                    {
                        if (tunerList != null)
                        {
                            adapter.updateChannelObjects(tunerList, getCurrentChannelPos(tunerList));
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else  // sorted
                    {
                        if (sortedTunerList != null)
                        {
                            sortedAdapter.updateChannelObjects(sortedTunerList, getCurrentChannelPos(sortedTunerList));
                            sortedAdapter.notifyDataSetChanged();
                        }
                    }
                }
                else if (errorCode.equals("FE"))
                {
                    // The alert cannot be cancelled; its single neutral button closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListView.this);
                    String message = getString(R.string.OTHER_ERRORS);
                    String ok = getString(R.string.OK);

                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

                else {
                    
                    if (listSorting == 0) { // UNSORTED LIST
                        
                        if (tunerList != null)
                        {
                            adapter.updateChannelObjects(tunerList, getCurrentChannelPos(tunerList));
                            adapter.notifyDataSetChanged();
                        }
                    } 
                    else  // SORTED
                    {
                        if (sortedTunerList != null) 
                        {
                            // SET NOW VIEWING
                            sortedAdapter.updateChannelObjects(sortedTunerList, getCurrentChannelPos(sortedTunerList));
                            sortedAdapter.notifyDataSetChanged();
                        }
                    }
                }
                
            }  
            
        }   
       
        /**
         * Created when the task is constructed, which happens on the UI thread in myOnItemClick,
         * so getPowerDialog runs there.
         */
        Handler power_handler4 = new Handler();
        Runnable getPowerDialog = new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListView.this);
                String message = getString(R.string.POWER_ON_DIGA);
                String no = getString(R.string.NO);
                String yes = getString(R.string.YES);
                
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each button stores its answer before closing the dialog. The background
                        // loop is waiting for exactly these values.
                        dialogResult="No";
                        dialog.cancel();
                    }
                });
                
                builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogResult="Yes";
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        };
    }
    
    
    

    /**
     * Reads the now-viewing channel id through NowViewingProto for the host of the shared control
     * URL. Callers run it off the UI thread: on the timer thread, inside a search, or in
     * CheckNowViewingThread. getHost may return null.
     */
    public void checkNowViewing() {
        
        String host = getHost(); 
        
        // Overwrites the shared id that the bar, getCurrentChannelPos and the no-service checks
        // all read.
        nowViewingChannelId = NowViewingProto.getChannelIdByCgi(host);
        Log.d(TAGGG, "CHANNEL ID BY CGI COMMAND = " + nowViewingChannelId);
    }


    
    public void setNowViewing() {
        
        // In mobile mode each call resumes polling. startNowViewingTimer creates a new Timer only
        // if none exists.
        if (outputSource == 0)
        startNowViewingTimer();
        
        // A null id leaves the bar's visibility and click listener unchanged.
        if (nowViewingChannelId == null) { return; }
        else if (nowViewingChannelId.equals("-1")==true) {
            Log.d(TAGGG, " setNowViewing to GONE\t!!!");
            // The id "-1" hides the bar in either output mode.
            nowViewing.setVisibility(View.GONE);  
        }
        else {    
            
            if (outputSource == 0) {
                Log.d(TAGGG, " setNowViewing to VISIBLE\t!!!");
                nowViewing.setVisibility(View.VISIBLE);  
                // The click listener is replaced on each call. It stops a running search, pauses
                // polling, and requests playback of the now-viewing channel under its name from
                // the stored list.
                nowViewing.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        // STOP CH SEARCH IF IN PROGRESS
                        stopChSearch();
                        
                        String channelName = null;
    
                        //  GET NAME OF NOW VIEWING CHANNEL
                        ChannelListData channelList = sharedObjs.getChannelList();
                        // The name comes from the stored list for this id. An id not in that list
                        // gives whatever getNameForChannelId returns, and URLRetrieverThread turns
                        // a null name into an empty string.
                        channelName = channelList.getNameForChannelId(nowViewingChannelId);
                        
                        // PAUSE TIMER TO CHECK FOR NOW VIEWING
                        pauseNowViewingTimer();
    
                        // STEP1: REQUEST URL TO PLAY BACK NOW VIEWING CONTENT
                        URLRetrieverThread URLRetriever = new URLRetrieverThread(nowViewingChannelId, channelName);
                        URLRetriever.execute();
                    }       
                });
            } else { // OUTPUT SOURCE = TV
                Log.d(TAGGG, " setNowViewing to GONE\t!!!");
                nowViewing.setVisibility(View.GONE);
            }
            
        }
    }

    // HANDLED BY TIMER
    public void setNowViewingPeriodic() {
    
 
     // IF CH SEARCH SEARCH IS RUNNING DO NOTHING
     if ((channelSearch != null) && (channelSearch.isRunning())) {          
         // While a search runs the bar is left alone. The search itself posts mUpdateUINowViewing
         // when it ends.
         Log.d(TAGGG, " setNowViewingPeriodic CH SEARCH IS RUNNING - DO NOT UPDATE\t!!!");
         return;
     }
     
         // Id "-1" hides the bar. The no-service text appears only when a stored list exists for
         // the profile and is empty; a missing list shows nothing.
         if ((nowViewingChannelId != null) && (nowViewingChannelId.equals("-1")==true)) {
             
             Log.d(TAGGG, " setNowViewingPeriodic to GONE\t!!!");
             nowViewing.setVisibility(View.GONE);  
             
            // JUST REMOVE NOW VIEWING BAR - DO NOT REMOVE CHANNEL LIST
            
            if (sharedObjs != null) {
                
                // getChannelList(profile) is looked up again on every test instead of being held
                // in a local variable.
                if ((sharedObjs.getChannelList() != null) 
                        && (sharedObjs.getChannelList().getChannelList(profile) != null)) {
                    if (sharedObjs.getChannelList().getChannelList(profile).isEmpty()) {
                        noService.setVisibility(View.VISIBLE);   
                    }
                }           
            }
         }

         else {
             
             if (outputSource == 0) {
                 
                 Log.d(TAGGG, " setNowViewingPeriodic to VISIBLE\t!!!");
                 // In mobile mode the bar is shown and the no-service text is hidden, even when no
                 // list has been loaded yet.
                 nowViewing.setVisibility(View.VISIBLE);
                 noService.setVisibility(View.GONE);

                nowViewing.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        
                        String channelName = null;
                        
                        // GET NAME FROM PARTIAL LIST IF CH SEARCH IS RUNNING
                        if ((channelSearch != null) && (channelSearch.isRunning())) {
                            // During a search the stored list is not yet updated, because it is
                            // written only in the search's onPostExecute. The name is therefore
                            // looked up in the partial chList. A channel not yet fetched gives a
                            // null name, which the retriever turns into an empty string.
                            ArrayList<TunerChannelObject> partial = getPartialChList();
                            if (partial != null) {
                                channelName = ChannelListData.getNameForChannelId(partial, nowViewingChannelId);
                            }
                        } else {
                            //  GET NAME OF NOW VIEWING CHANNEL
                            channelName = sharedObjs.getChannelList().getNameForChannelId(nowViewingChannelId);
                        }
                        
                        // STEP1: STOP CHANNEL SEARCH 
                        stopChSearch();
                        
                        // PAUSE TIMER TO CHECK FOR NOW VIEWING
                        pauseNowViewingTimer();
                        
                        // STEP2: REQUEST URL TO PLAY BACK NOW VIEWING CONTENT
                        URLRetrieverThread URLRetriever = new URLRetrieverThread(nowViewingChannelId, channelName);
                        URLRetriever.execute();
                        
                    }       
                 });
             } else { // OUTPUT SOURCE = TV
                 
                 // In TV output the bar is hidden, and the no-service text uses the same
                 // stored-empty-list rule as the "-1" case above.
                 Log.d(TAGGG, " setNowViewingPeriodic to GONE\t!!!");
                 nowViewing.setVisibility(View.GONE);  
                 
                 if (sharedObjs != null) {
                     
                     if ((sharedObjs.getChannelList() != null) 
                             && (sharedObjs.getChannelList().getChannelList(profile) != null)) {
                         if (sharedObjs.getChannelList().getChannelList(profile).isEmpty()) {
                             noService.setVisibility(View.VISIBLE);   
                         }
                     }           
                 }
             }
         }
    }
  
    /**
     * In TV output this returns the index of the now-viewing channel in the given list, as found
     * by ChannelListData.getCurrentPos. In any other mode the adapter gets -1. Sorted and unsorted
     * lists give different indices for the same channel.
     */
    public int getCurrentChannelPos(ArrayList<TunerChannelObject> channels) {

        if (outputSource == 1) {
            return ChannelListData.getCurrentPos(channels, nowViewingChannelId);
        } else {
            return -1;
        }
        
        
    }

    /**
     * Rebuilds the views after a configuration change, in the same way as onCreate. The signed-in
     * layout is used only when sign-in is done, the version check passes and the country flag is
     * 1. Unlike onCreate it keeps the existing data objects, gesture detector and listener, and it
     * reuses the contentRefresh read by the last onCreate.
     */
    public void reloadActivity() {
        // CHECK SIGNING
        
        if (sharedObjs.getSignDoneBoolean() && sharedObjs.isbbrVersionValidRemoteRecording()) {
            if (sharedObjs.isCountryEnableRemoteRecording() == 1) {
                setContentView(R.layout.main_list_signdone_hdd);
            } else {
                setContentView(R.layout.main_list);
            }
            
        } else {
            setContentView(R.layout.main_list);
        }
        
        
        /***************************************************************************************************/
        /*                                      GESTURE                                                    */
        /***************************************************************************************************/
        gestureLayout = (RelativeLayout) findViewById(R.id.gestureLayout); 

        /***************************************************************************************************/
        /*                                      INIT                                                       */
        /***************************************************************************************************/ 
        
        // GET CURRENT PROFILE !!!
        profile = sharedObjs.getProfile_ChannelList();
        // The output source is read again because the shared value may have changed while this
        // screen was away.
        outputSource = sharedObjs.getOutputSource();
        
        // CHECK DEVICE / ROTATION
        devRot = sharedObjs.checkDeviceAndRotation();
        // devRot 0 fills the left side lists. Further down, 1 makes the title open the selection
        // dialog, and any other value makes it open ChannelListSelectionView.
        if(devRot == 0){
            getDataListLeft();
        }
        
        if(channelListData == null){
            channelListData = sharedObjs.getChannelList();
        }
        
        if(recListData == null){
            recListData = sharedObjs.getRecList();
        }
        
        noService = (TextView) findViewById(R.id.noContent);
        noService.setText(R.string.no_service);
        
        lv = getListView();
        lv.setFastScrollEnabled(true);
        
        nowViewing = (RelativeLayout) findViewById(R.id.nowViewing);

        channelListLabel = (TextView) findViewById(R.id.listLabel);
        channelListLabel.setHorizontallyScrolling(true);
        channelListLabel.setEllipsize(TextUtils.TruncateAt.END);
        
        // GET NAME OF THE CHANNEL LIST FROM ARRAY LIST
        if (sharedObjs != null) {
            ArrayList<String> broadcastlist = sharedObjs.getBroadcastList();
               if (broadcastlist != null) {
                   // The profile must be a valid index into the broadcast list. A list with fewer
                   // entries makes get throw IndexOutOfBoundsException here.
                   String strTxt = broadcastlist.get(profile);
                   if (strTxt != null) {
                       channelListLabel.setText(strTxt);
                   }
            }
        }
        
        // OPEN LIST PLAYLISTS VIEW
        if(devRot != 0 && devRot != 1){
            // For rotation states other than 0 and 1, a tap on the title opens the separate
            // channel-list selection screen.
            channelListLabel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intents = new Intent(ChannelListView.this, ChannelListSelectionView.class);
                    startActivity(intents);
                }
           });
        }
        
        // OPEN LIST DIALOG VIEW
        if(devRot == 1){
            // For rotation state 1, a tap on the title opens the dialog version of the side lists,
            // anchored to the tapped view.
            channelListLabel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    getDataListDialog(v);
                }
           });
        }
        
        mMenuButton = (ImageButton) findViewById(R.id.menuButton);
        mMenuButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            // TRIGGER OPTION MENU FROM ICON
            openOptionsMenu();
            }
        });
        
        /* REFRESH BUTTON */
        refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        // The refresh button here first reads the now-viewing id, then replaces any running search
        // with a new one for the same profile. stopChSearch blocks this thread for one second when
        // a search exists.
        refreshButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {      
                String host = getHost();
                nowViewingChannelId = NowViewingProto.getChannelIdByCgi(host);
                stopChSearch();      
                channelSearch = new ChannelSearchThread(profile, ChannelListView.this);
                channelSearch.execute();
            }
        });
    

        
        /* RECORDING LIST BUTTON */
        recListButton = (ImageButton) findViewById(R.id.recListButton);
        recListButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            // GO TO RECORDING LIST
                pauseNowViewingTimer();
                stopChSearch();
                // The recording list is asked to reload ("1") only when checkRecListAll reports
                // nothing loaded.
                int refresh = 0;
                RecordingListData recList = sharedObjs.getRecList();
                if (recList.checkRecListAll() == null) {
                    refresh = 1; // LIST MUST BE RELOADED
                }
                Intent intent = new Intent(ChannelListView.this, RecordingListView.class);
                intent.putExtra("contentRefresh", Integer.toString(refresh));
                // Opening recordings from this button always selects drive 0.
                sharedObjs.setProfile_RecList(0);
                startActivity(intent);
            }    
            });
        
        /* CHANNEL LIST BUTTON */
        channelListButton = (ImageButton) findViewById(R.id.channelListButton);
        channelListButton.setImageResource(R.drawable.android_channellist_icon_in_active);
        
        /* EPG BUTTON */
        EPGButton = (ImageButton) findViewById(R.id.EPGButton);
        EPGButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            // GO TO EPG CHANNEL LIST
            stopChSearch();

            // The flag is set before either branch. Without a login the login screen opens;
            // otherwise LoginDemoraClass is stored in demoraClass, so onPause can cancel it and
            // dispatchTouchEvent can block input while it is locked.
            sharedObjs.setReqAddDeviceAndLoginDemora(true);
            if(sharedObjs.getisLogin() == false){
                Intent intent = new Intent(ChannelListView.this, RemoteRecordingLogin1.class);
                startActivity(intent);
            }
            else{
                demoraClass = new LoginDemoraClass(ChannelListView.this);
                demoraClass.LoginDemora(true,true,true);
            }
            }
        });
        EPGButtonleft = (ImageView) findViewById(R.id.EPGButtonleft);
        EPGButtonleft.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            // GO TO EPG CHANNEL LIST
            stopChSearch();

            sharedObjs.setReqAddDeviceAndLoginDemora(true);
            if(sharedObjs.getisLogin() == false){
                Intent intent = new Intent(ChannelListView.this, RemoteRecordingLogin1.class);
                startActivity(intent);
            }
            else{
                demoraClass = new LoginDemoraClass(ChannelListView.this);
                demoraClass.LoginDemora(true,true,true);
            }
            }
        });
        
        menuButton = (Button) findViewById(R.id.Menu);
        menuButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // GO TO MAIN MENU
                stopChSearch();    
                // Finishing means this screen is not left underneath the main menu.
                Intent intent = new Intent(ChannelListView.this, StartMenu.class);
                startActivity(intent);
                finish();
            }
        });
        
        // CHECK REFRESH FLAG
        if ((contentRefresh != null) && (Integer.parseInt(contentRefresh) == 1)) {
            
            // In this rebuild a refresh flag of "1" starts a search only when no stored list
            // exists or it is empty, so a rotation does not throw away a list that was already
            // loaded.
            if (sharedObjs != null) {
                ChannelListData channelList = sharedObjs.getChannelList();
                if (channelList != null) {
                    tunerList = channelList.getChannelList(profile);
                }
            }
            
            // An empty or missing list also starts a search here, so some list is fetched after a
            // rotation.
            if ((tunerList == null) || tunerList.isEmpty()) {
                // START CHANNEL SERACH
                stopChSearch();
                channelSearch = new ChannelSearchThread(profile, this);
                channelSearch.execute();
            }
            
            
        } else {
                    
            if (sharedObjs != null) {
                ChannelListData channelList = sharedObjs.getChannelList();
                if (channelList != null) {
                    tunerList = channelList.getChannelList(profile);
                }
            }
            
            if ((tunerList != null) && (!tunerList.isEmpty())) {
                
                checkNowRetriever = new CheckNowViewingThread(profile);
                checkNowRetriever.execute();
            }
            else {

                // START CHANNEL SERACH
                stopChSearch();
                channelSearch = new ChannelSearchThread(profile, this);
                channelSearch.execute();
            }
        }
        
        // creates a new instance of gesture detector
        if(gestureDetector == null){
            // The detector and listener are made only if missing, so the objects created in
            // onCreate survive rotations.
            gestureDetector = new GestureDetector(this);
        }
        
        // creates a new instance of a touch listener
        if(gestureListener == null){
            gestureListener = new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns false when the detector does not take the event, so the ListView or
                    // layout still gets its normal touch handling.
                    if (gestureDetector.onTouchEvent(event)) {
                        return gestureDetector.onTouchEvent(event);
                    }
                    return false;
                }
            };
        }
        
        lv.setOnTouchListener(gestureListener);
        gestureLayout.setOnTouchListener(gestureListener);
        
        // Pauses the now-viewing poll of the recording list screen, so only this screen's timer
        // polls.
        RecordingListView.pauseNowViewingTimer();
    }

    @Override
    public void openOptionsMenu() {
        // On screens whose size class is larger than LARGE, the configuration is briefly set to
        // LARGE while the menu opens and is restored afterwards. Smaller screens open the menu
        // unchanged.
        Configuration config = getResources().getConfiguration();
        if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
             > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            // The whole screenLayout field is replaced, not only its size bits. The saved value
            // puts it back right after the call.
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
    
    /**
     * Builds the screen, wires buttons and gestures, and then picks the first data step: a forced
     * search, a now-viewing check over the stored list, or a search when nothing is stored.
     */
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // TIMER TASK
        if (timerTask != null )
        {
            // Cancels the static task left by a previous instance, so that task no longer polls or
            // posts.
            timerTask.cancel();
        }
        
        /***************************************************************************************************/
        /*                                      SHARED OBJECTS                                             */
        /***************************************************************************************************/ 
        sharedObjs = (SharedObjectsApp)this.getApplication();  
        
        // GET CURRENT PROFILE !!!
        profile = sharedObjs.getProfile_ChannelList();
        outputSource = sharedObjs.getOutputSource();
        
        // Sort order is kept in the shared objects, so it survives the restarts that profile and
        // output changes cause.
        listSorting = sharedObjs.getListSorting();
       
        // CHECK SIGNING
        
        if (sharedObjs.getSignDoneBoolean() && sharedObjs.isbbrVersionValidRemoteRecording()) {
            // Layout choice matches reloadActivity: the signed-in variant only when sign-in is
            // done, the version check passes and the country flag is 1.
            if (sharedObjs.isCountryEnableRemoteRecording() == 1) {
                setContentView(R.layout.main_list_signdone_hdd);
            } else {
                setContentView(R.layout.main_list);
            }
            
        } else {
            setContentView(R.layout.main_list);
        }
        /***************************************************************************************************/
        /*                                      GESTURE                                                    */
        /***************************************************************************************************/
        gestureLayout = (RelativeLayout) findViewById(R.id.gestureLayout); 

        /***************************************************************************************************/
        /*                                      INIT                                                       */
        /***************************************************************************************************/ 
        // CHECK DEVICE / ROTATION
        devRot = sharedObjs.checkDeviceAndRotation();
        if(devRot == 0){
            getDataListLeft();
        }
        
        // Unlike reloadActivity, onCreate always takes fresh references from the shared objects.
        channelListData = sharedObjs.getChannelList();
        recListData = sharedObjs.getRecList();
        
        noService = (TextView) findViewById(R.id.noContent);
        noService.setText(R.string.no_service);
        
        lv = getListView();
        lv.setFastScrollEnabled(true);
        
        nowViewing = (RelativeLayout) findViewById(R.id.nowViewing);
       
        
        channelListLabel = (TextView) findViewById(R.id.listLabel);
        channelListLabel.setEllipsize(TextUtils.TruncateAt.END); 
        channelListLabel.setHorizontallyScrolling(true);
        // Keeps long list names on one line, truncated at the end.
        channelListLabel.setSingleLine(true);
        
        // GET NAME OF THE CHANNEL LIST FROM ARRAY LIST
        if(sharedObjs != null){
            ArrayList<String> broadcastlist = sharedObjs.getBroadcastList();
               if(broadcastlist != null){
                   String strTxt = broadcastlist.get(profile);
                   if(strTxt != null){
                       channelListLabel.setText(strTxt);
                   }
            }
        }
        
        // OPEN LIST PLAYLISTS VIEW
        if(devRot != 0 && devRot != 1){
            channelListLabel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intents = new Intent(ChannelListView.this, ChannelListSelectionView.class);
                    startActivity(intents);
                }
           });
        }
        
        // OPEN LIST DIALOG VIEW
        if(devRot == 1){
            channelListLabel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    getDataListDialog(v);
                }
           });
        }
        
        

        
        mMenuButton = (ImageButton) findViewById(R.id.menuButton);
        mMenuButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            // TRIGGER OPTION MENU FROM ICON
            openOptionsMenu();
            }
        });
        
        /* REFRESH BUTTON */
        refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        // This version of the refresh button does not read the now-viewing id first; the search
        // reads it at the start of its background work.
        refreshButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {      
                stopChSearch();      
                channelSearch = new ChannelSearchThread(profile, ChannelListView.this);
                channelSearch.execute();
            }
        });
    

        
        /* RECORDING LIST BUTTON */
        recListButton = (ImageButton) findViewById(R.id.recListButton);
        recListButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            // GO TO RECORDING LIST
                pauseNowViewingTimer();
                stopChSearch();
                int refresh = 0;
                RecordingListData recList = sharedObjs.getRecList();
                if (recList.checkRecListAll() == null) {
                    refresh = 1; // LIST MUST BE RELOADED
                }
                Intent intent = new Intent(ChannelListView.this, RecordingListView.class);
                intent.putExtra("contentRefresh", Integer.toString(refresh));
                sharedObjs.setProfile_RecList(0);
                startActivity(intent);
            }    
            });
        
        /* CHANNEL LIST BUTTON */
        channelListButton = (ImageButton) findViewById(R.id.channelListButton);
        channelListButton.setImageResource(R.drawable.android_channellist_icon_in_active);
        
        /* EPG BUTTON */
        EPGButton = (ImageButton) findViewById(R.id.EPGButton);
        EPGButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            // GO TO EPG CHANNEL LIST
            stopChSearch();

            sharedObjs.setReqAddDeviceAndLoginDemora(true);
            if(sharedObjs.getisLogin() == false){
                Intent intent = new Intent(ChannelListView.this, RemoteRecordingLogin1.class);
                startActivity(intent);
            }
            else{
                demoraClass = new LoginDemoraClass(ChannelListView.this);
                demoraClass.LoginDemora(true,true,true);
            }
            }
        });
        EPGButtonleft = (ImageView) findViewById(R.id.EPGButtonleft);
        EPGButtonleft.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            // GO TO EPG CHANNEL LIST
            stopChSearch();

            sharedObjs.setReqAddDeviceAndLoginDemora(true);
            if(sharedObjs.getisLogin() == false){
                Intent intent = new Intent(ChannelListView.this, RemoteRecordingLogin1.class);
                startActivity(intent);
            }
            else{
                demoraClass = new LoginDemoraClass(ChannelListView.this);
                demoraClass.LoginDemora(true,true,true);
            }
            }
        });
        
        menuButton = (Button) findViewById(R.id.Menu);
        menuButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // GO TO MAIN MENU
                stopChSearch();    
                Intent intent = new Intent(ChannelListView.this, StartMenu.class);
                startActivity(intent);
                finish();
            }
        });
        
        // Reset first, so a relaunch without extras does not reuse a flag from an earlier intent.
        contentRefresh = null;
        
        // CHECK REFRESH FLAG
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contentRefresh = extras.getString("contentRefresh");
        }
        
        // "1" forces a new search even when a stored list exists. A non-numeric extra makes
        // parseInt throw NumberFormatException here.
        if ((contentRefresh != null) && (Integer.parseInt(contentRefresh) == 1)) {
            
            // STEP 1 - START CH SEARCH 
            stopChSearch();
            channelSearch = new ChannelSearchThread(profile, ChannelListView.this);
            channelSearch.execute();
            
        } else {
            
            if (sharedObjs != null) {
                ChannelListData channelList = sharedObjs.getChannelList();
                if (channelList != null) {
                    tunerList = channelList.getChannelList(profile);
                }
            }
            
            
            // A non-empty stored list is shown without searching; only the now-viewing id is
            // fetched. Otherwise a search builds the list.
            if ((tunerList != null) && (!tunerList.isEmpty())) {              
                // STEP 2 - CHECK NOW VIEWING  
                checkNowRetriever = new CheckNowViewingThread(profile);
                checkNowRetriever.execute();
            }
            else {
                
                // START CHANNEL SERACH
                stopChSearch();
                channelSearch = new ChannelSearchThread(profile, ChannelListView.this);
                channelSearch.execute();
            }
        }
        

        // creates a new instance of gesture detector
        gestureDetector = new GestureDetector(this);
        
        // creates a new instance of a touch listener
        gestureListener = new OnTouchListener() {
            // The same forwarding rule as in reloadActivity: false when the detector does not take
            // the event.
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return gestureDetector.onTouchEvent(event);
                }
                return false;
                }
        };
        
        lv.setOnTouchListener(gestureListener);
        gestureLayout.setOnTouchListener(gestureListener);
        
        // The recording list's poll is paused so only this screen's timer polls.
        RecordingListView.pauseNowViewingTimer();
    }
    

    /**
     * If another screen changed the shared profile, for example through the selection view, this
     * instance restarts itself so every view and list matches the new profile.
     */
    protected void onResume() {
        super.onResume();
        
        // check profile
        if( profile != sharedObjs.getProfile_ChannelList()){
            
            // The restart intent carries no extras, so the new onCreate shows the stored list or
            // searches when there is none.
            Intent intent = new Intent(this, ChannelListView.class);
            
            startActivity(intent);
            finish();
            
        }

    }
    
    
    /**
     * Sets the gate, then schedules at most one Timer per activity lifetime. The task first runs
     * 10 s later and then every 5 s. Each tick does nothing while the gate is off.
     */
    public void startNowViewingTimer() {
        
        resumeNowViewingTimer();
        
        // After the posted runnable cancels the timer, the field stays non-null. Later calls then
        // only set the gate and do not schedule again until onPause clears the field.
        if (timer == null) {
            Log.d(TAGGG, "************************** START TIMER TASK TO CHECK CHANNEL NOW VIEWING");
            

            timer = new Timer();
            timerTask = new TimerTask() {

                @Override
                public void run() {
 
                    // CHECK IF TIMER NEEDS TO BE CALLED
                    Log.d(TAGGG, "************************** CHECK CHANNEL NOW VIEWING = " + checkChNowViewing );
                    // With polling started at time 0 and the gate on, the first check happens at
                    // 10 s. If the gate is off then, the next tries are at 15 s, 20 s and so on,
                    // until one finds it on.
                    if (checkChNowViewing) {
                        
                        // CHECK NOW VIEWING AND UPDATE UI IF NECESSARY
                        checkNowViewing();
                        // The network check runs on the timer thread. Only the view update is
                        // posted to the UI thread through myHandler.
                        myHandler.post(new Runnable() {
                            public void run() {                            
                                setNowViewingPeriodic();
                                
                                // ALWAYS STOP TIMER AFTER FIRST CALL - ONLY ONCE OPERATION
                                if (timer != null) {
                                    // The first tick that does a check ends the timer, so each
                                    // started timer updates the bar once.
                                    timer.cancel();
                                }        
                            }
                        });
                    }
                }

            };
            if (timerTask != null) {
                // The delay and period are in milliseconds: 10 s before the first tick, then every
                // 5 s.
                timer.schedule(timerTask, 10000, 5000);
            }
        }
    }
    
    /**
     * Only clears the gate; a timer that exists keeps ticking. It is static so other screens and
     * static code can call it.
     */
    public static void pauseNowViewingTimer() {
        Log.d(TAGGG, "PAUSE TIMER TASK TO CHECK CHANNEL NOW VIEWING timer");
        checkChNowViewing = false;
    }
    
    /**
     * Only mobile output turns the gate on, so in TV mode the timer never checks.
     */
    public void resumeNowViewingTimer() {
        // RESUME ONLY IF OUTPUT IS MOBILE
        if (outputSource == 0) {
            Log.d(TAGGG, "RESUME TIMER TASK TO CHECK CHANNEL NOW VIEWING timer = " + timer);
            checkChNowViewing = true;
        }
    }
    
       
    // SWAP BETWEEN SORTED AND UNSORTED LISTS
    private void changeListSorting() {
        
        
        // Works from the stored list for the profile, not the search's chList. If no list is
        // stored, the sort order is left unchanged.
        tunerList = sharedObjs.getChannelList().getChannelList(profile);
        if (tunerList != null) {
                    
            // Toggles between 0 and 1, and the new value is saved in the shared objects before
            // redrawing.
            if (listSorting == 0) {
                listSorting = 1;
            } else {
                listSorting = 0;
            }
            
            // STORE SORTING ORDER
            sharedObjs.setListSorting(listSorting);
    
            // Each switch creates a new adapter instead of reusing the old one, so whichever order
            // was chosen starts from a fresh view.
            if (listSorting == 0) { // UNSORTED LIST - RESTORE ORDER OF RECEIVED LIST
                
                adapter = new TunerChannelAdapter(this, tunerList, getCurrentChannelPos(tunerList), false);
                setListAdapter(adapter);
    
            } else { // SORTED LIST 
                
                // COPY ARRAY
                sortedTunerList = new ArrayList<TunerChannelObject>();
                // The sorted copy leaves the stored list in received order, so switching back can
                // show that order directly.
                for (int i = 0; i < tunerList.size(); i++) {
                    sortedTunerList.add(tunerList.get(i));
                }
                
                // SORT CHANNELS IN LIST
                Collections.sort(sortedTunerList, new ChannelListComparable());
                
                // SET NOW VIEWING
                sortedAdapter = new TunerChannelAdapter(this, sortedTunerList, getCurrentChannelPos(sortedTunerList), false);
                setListAdapter(sortedAdapter);
            }
        }
    }
    
    
    
    // DO LIST ACTIVITY ON ITEM CLICK
    private void myOnItemClick(int pos) {
        
        // pointToPosition returns -1 when the tap misses every row, and then nothing happens.
        if (pos >= 0)
        {
            
            // PAUSE TIMER TO CHECK FOR NOW VIEWING
            pauseNowViewingTimer();
            
            // STOP CH SEARCH IF IN PROGRESS
            stopChSearch();

            
            String id = null;
            String name = null;

            // The row is read from the adapter that matches the current sort order, because the
            // same position means different channels in the two orders.
            if (listSorting == 0) {
                
                id = adapter.getItem(pos).getChannel_id();
                name = adapter.getItem(pos).getChannel_name();
            } else {
                
                id = sortedAdapter.getItem(pos).getChannel_id();
                name = sortedAdapter.getItem(pos).getChannel_name();
            }
            
            // Output 0 plays on the phone and 1 tunes the TV. Any other value only pauses polling
            // and stops the search.
            if ( outputSource == 0) { // SHOW ON MOBILE
                
                // REQUEST URL TO PLAY BACK CHANNEL CONTENT
                URLRetrieverThread URLRetriever = new URLRetrieverThread(id, name);
                URLRetriever.execute();
                
            } else if ( outputSource == 1) {

                // CHECK IF DIGA IS ON/OFF - SHOW DIALOG TO USER TO SWITCH ON DIGA ... !!!!
                CheckDigaPowerThread check = new CheckDigaPowerThread(name, id, profile);
                check.execute();
            }
        }   
    }

    
    /**
     * Gesture support
     */
    public boolean onDown(MotionEvent e) { 
        return false; 
    }
    
    /**
     * A fling counts as horizontal when it moves more than 100 px sideways and drifts less than
     * 100 px vertically. Right-to-left goes to the next channel list, or from the last list to the
     * recording list. Left-to-right goes to the previous list, or from list 0 to the recording
     * list's last drive.
     */
    public boolean onFling(MotionEvent event1, MotionEvent event2, 
            float velocityX, float velocityY) {
        
        // Every fling is reported as handled, even one that matches neither swipe direction.
        boolean dispatch = true; 
        int min_distance = 100;
        int nroChannel = 0;
        
        if (event1 != null && event2 != null) {
            
            // The number of channel lists comes from the broadcast list. With no list it stays 0,
            // so any right-to-left swipe opens the recording list.
            ArrayList<String> broadcastlist = sharedObjs.getBroadcastList();
            if (broadcastlist != null) {
                nroChannel = broadcastlist.size(); 
            }
            
            float y;
            
            // y becomes the absolute vertical distance. Starting at 400 and ending at 460, or the
            // reverse, both give 60.
            if(event1.getY() - event2.getY() >= 0){
                y = event1.getY() - event2.getY();
            }
            else{
                y = event2.getY() - event1.getY();
            }
    
            // Starting at x=500 and ending at x=350 gives 150, which is more than 100, so this
            // counts as right-to-left. With 3 lists and profile 2, 2+1 < 3 fails and the recording
            // list opens.
            if (event1.getX() - event2.getX() > min_distance && y < min_distance) {   //RIGHT TO LEFT
                // right to left swipe
                if(profile+1 < nroChannel){
                    int newProfilePlayList = profile + 1;
                    sharedObjs.setProfile_ChannelList(newProfilePlayList);
                    // STOP CHANNEL SEARCH 
                    stopChSearch();
                    
                    // A profile with no stored list restarts this screen with refresh "1", which
                    // forces a search; a stored list restarts without a search.
                    ArrayList<TunerChannelObject> chList = sharedObjs.getChannelList().getChannelList(newProfilePlayList);
                    if( chList == null ){
                        updateMenu(true);
                    }
                    else{
                        updateMenu(false);
                    }
                }
                else{
                    // Moving past the last channel list lands on drive 0 of the recording list.
                    sharedObjs.setProfile_RecList(0);
                    // STOP CHANNEL SEARCH 
                    stopChSearch();
                    changeMenu();
                }
            }    
            else if (event2.getX() - event1.getX() > min_distance && y < min_distance) {   //LEFT TO RIGHT
                // left to right swipe
                if(profile == 0){
                    // Moving before the first channel list lands on the last drive, which is the
                    // drive list's size minus one.
                    int newDrive = sharedObjs.getDriveList().size() - 1;
                    sharedObjs.setProfile_RecList(newDrive);
                    // STOP CHANNEL SEARCH 
                    stopChSearch();
                    changeMenu();
                }
                else{
                    int newProfilePlayList = profile - 1;
                    sharedObjs.setProfile_ChannelList(newProfilePlayList);
                    // STOP CHANNEL SEARCH 
                    stopChSearch();
                    
                    ArrayList<TunerChannelObject> chList = sharedObjs.getChannelList().getChannelList(newProfilePlayList);
                    if( chList == null ){
                        updateMenu(true);
                    }
                    else{
                        updateMenu(false);
                    }
                }
            }
        }
        // Returning true marks the fling as consumed for the detector.
        return dispatch;
    }
    

    public void onLongPress(MotionEvent arg0) {
    }
    /**
     * Scrolls are reported as handled but no action is taken.
     */
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return true;
    }
    public void onShowPress(MotionEvent arg0) {
    }
    /**
     * Single taps, not the ListView's item click listener, drive channel selection: the tap point
     * is turned into a row position and handed to myOnItemClick.
     */
    public boolean onSingleTapUp(MotionEvent arg0) {    
        
        // DO A CLICK ON THE CHANNEL TO BE TUNED
        ListView l = getListView();
        int x = (int) arg0.getX();
        int y = (int) arg0.getY();
        // The point is taken from the event as it is, in the coordinates of the view that received
        // the touch.
        int pos = l.pointToPosition(x, y); 
        
        myOnItemClick(pos);
        
        // Returning false leaves the tap unconsumed for the detector.
        return false;

    }
    

    
    /**
     * The menu is cleared and rebuilt before each display, so the sort icon shows the current
     * order. When devRot is 0 or 1 there is no output item, so the item ids shift: settings
     * becomes 1 and device search becomes 2. onOptionsItemSelected uses the same split.
     */
    public boolean onPrepareOptionsMenu(Menu menu) { 
        menu.clear();  

        // create options menu
        
        if(devRot != 0 && devRot != 1){
            if (listSorting==0) {
                menu.add(0, 0, 0, R.string.menu_sort).setIcon(R.drawable.android_sorticon_123_to_abc);
            } else {
                menu.add(0, 0, 0, R.string.menu_sort).setIcon(R.drawable.android_sorticon_abc_to_123);
            }
            
            // Only the layouts without the side panel or dialog offer output selection here; the
            // others have the display list for it.
            menu.add(0, 1, 0, R.string.menu_outputDevice).setIcon(R.drawable.android_display_icon);
            
            menu.add(0, 2, 0, R.string.menu_settings).setIcon(R.drawable.android_settings_icon);
    
            menu.add(0, 3, 0, R.string.menu_startDeviceSearch).setIcon(R.drawable.android_recorder_list_icon);
        }
        else{
            if (listSorting==0) {
                menu.add(0, 0, 0, R.string.menu_sort).setIcon(R.drawable.android_sorticon_123_to_abc);
            } else {
                menu.add(0, 0, 0, R.string.menu_sort).setIcon(R.drawable.android_sorticon_abc_to_123);
            }
            
            // Id 1 here means settings, unlike the other branch where 1 is output selection.
            menu.add(0, 1, 0, R.string.menu_settings).setIcon(R.drawable.android_settings_icon);
    
            menu.add(0, 2, 0, R.string.menu_startDeviceSearch).setIcon(R.drawable.android_recorder_list_icon);
        }

        return true;
    }
    
    
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // The id mapping must match onPrepareOptionsMenu's split on devRot, or a tap would open
        // the wrong screen.
        if(devRot != 0 && devRot != 1){
            if (item.getItemId() == 0) {
                // SORT LIST
                if (channelSearch != null) {
                    // During a running search the sort is deferred: the search is flagged and
                    // halted, and its onPostExecute calls changeListSorting once it returns.
                    if (channelSearch.isRunning()) {
                        // SET SORTING 
                        channelSearch.setSorting();
                        // HALT CHANNEL SEARCH IN PROGRESS
                        channelSearch.halt();
                        
                    } else {
                        changeListSorting();
                    }
                } else {
                    changeListSorting();
                }
            } else if (item.getItemId() == 1) {
                // RootMenu 1 tells the output selection screen that it was opened from the channel
                // list.
                Intent intent = new Intent(ChannelListView.this, OutputSelectionView.class);
                intent.putExtra("RootMenu", 1);
                startActivity(intent);
            } else if (item.getItemId() == 2) {
                startActivity(new Intent(ChannelListView.this, SettingsView.class));
            } else if (item.getItemId() == 3) {
                stopChSearch();
                startActivity(new Intent(ChannelListView.this, DeviceListView.class));
            }
        }
        else{
            if (item.getItemId() == 0) {
                // SORT LIST
                if (channelSearch != null) {
                    if (channelSearch.isRunning()) {
                        // SET SORTING 
                        channelSearch.setSorting();
                        // HALT CHANNEL SEARCH IN PROGRESS
                        channelSearch.halt();
                        
                    } else {
                        changeListSorting();
                    }
                } else {
                    changeListSorting();
                }
            } else if (item.getItemId() == 1) {
                startActivity(new Intent(ChannelListView.this, SettingsView.class));
            } else if (item.getItemId() == 2) {
                stopChSearch();
                startActivity(new Intent(ChannelListView.this, DeviceListView.class));
            }
            
        }
        return true;   
    }
    
    /**
     * Runs three requests in order: create a record schedule, browse its record task, and browse
     * that task's CDS object for the URL, PI and service type. Any step with a non-200 response
     * stops the chain. The result always has five slots: URL, service type, error code, PI,
     * response code.
     */
    private String[] getOriginalContentURL(String channelId)
    {
     // Create return array
        String[] returnArray = new String[5];
        
        String originalURL = null;
        String serviceType = null;
        
        String IP = null;
        String Port = null;
        String ControlURL = null;
        String errorCode = null;
        String PI = null;
        
        String respCode = null;
        
        LiveBroadcastHandler handler = null;
        
        // A malformed control URL leaves url null, and the getHost call below then throws
        // NullPointerException.
        ControlURL = sharedObjs.getDevice().getIppltvControlURL();
        
        URL url = null; 
        try
        { 
            url = new URL(ControlURL); 
        }
        catch (Exception e){ }
        
        IP = url.getHost();
        // URL.getPort gives -1 when the URL has no explicit port, and that text is passed on as
        // the port.
        Port = Integer.toString(url.getPort());
     
        // A new handler replaces the shared one on every call; the previous handler is kept only
        // to copy its schedule id.
        LiveBroadcastHandler last = sharedObjs.getHandler();
        handler = new LiveBroadcastHandler(channelId, IP, Port);
        // A schedule of the same channel that is still on answers the create below with 9200; its
        // id is handed on from the earlier handler.
        if ((last != null) && channelId.equals(last.getChannelId())) {
            handler.setCurrentRecordScheduleId(last.getCurrentRecordScheduleId());
        }
        // Storing the handler lets the retry path and DeleteRecSchThread delete the schedule
        // created by this request.
        sharedObjs.setHandler(handler);
         
        // Extract ControlURL
        ControlURL = BrowserAndParser.substringAfter(ControlURL, Integer.toString(url.getPort()));
        // By this point ControlURL has been cut down by substringAfter around the port text, and
        // that value is the target of the schedule and task requests.
        Log.d(TAGGG,  "IP = " + IP 
                + "PORT= " + Port
                + "POST Request = " + ControlURL);
                       
        // STEP1 - CREATE RECORD SCHEDULE   
        String[] scheduleResult = handler.requestCreateRecordSchedule(ControlURL);
        
        // Extract parameters
        String id = scheduleResult[0];
        // This step's error code is what slot 2 of the result carries, on success and on failure
        // alike.
        errorCode = scheduleResult[1];
        respCode = scheduleResult[2];
       
        // A null response code does not stop here; the chain continues as long as the next test
        // passes.
        if ((respCode != null) && (Integer.parseInt(respCode) != 200)) {
            Log.w(TAGGG, "RETURN FROM STEP 1 - CREATE RECORD SCHEDULE - resp code != 200 !!!");
        } else if ((id != null) || (errorCode == null) || (Integer.parseInt(errorCode) == 9200)) {
            
            // The chain continues when a new id came back, when there is no error code, or on
            // 9200. With 9200 and no id, the id carried over from the previous handler for the
            // same channel is used. Any other error code stops the chain, and one that is not a
            // number throws NumberFormatException.
            if (id != null) {
                handler.setCurrentRecordScheduleId(id);
            } else {
                // This may be null if no id was carried over, and the task browse then gets a null
                // id.
                id = handler.getCurrentRecordScheduleId();
            }
            
            // STEP2 - BROWSE RECORD TASK  (1st time creates BrowseRecordTask)
            String[] recordTaskResult = handler.requestBrowseRecordTask(ControlURL, id);
            
            // Extract parameters
            String currentRecTaskId = recordTaskResult[0];
            // The task id is kept on the handler, and it is also the input to step three.
            handler.setCurrentRecordCDSObjectId(currentRecTaskId);
           
            originalURL  = null;
            
            respCode = recordTaskResult[1];
            
            // Step two's response code replaces step one's in the result from here on.
            if ((respCode != null) && (Integer.parseInt(respCode) != 200)) {
                Log.w(TAGGG, "RETURN FROM STEP 2 - BROWSE RECORD TASK - resp code != 200 !!!");
            } else {
                
                // STEP3 - BROWSE RECORD CDS OBJECT ID !!!!
                String[] requestResult3 = handler.requestBrowseRecordCDSObjectID(currentRecTaskId);
                // Step three's result uses slots 0 (URL), 1 (PI), 3 (service type) and 4 (response
                // code); slot 2 is not read.
                if(requestResult3 != null){
                    originalURL = requestResult3[0];
                    PI = requestResult3[1];
                    serviceType = requestResult3[3];
                }
                
                // A null result leaves respCode null, so the success branch below returns an array
                // whose URL and service type are null.
                respCode = (requestResult3 != null) ? requestResult3[4] : null;
    
                // No response code, or a 200, counts as success, and the step-one error code is
                // returned with the URL.
                if ((respCode != null) && (Integer.parseInt(respCode) != 200)) { 
                    Log.w(TAGGG, "RETURN FROM STEP 3 - BROWSE RECORD CDS OBJECT ID - resp code != 200 !!!");
                } else { // GET ORIGINAL URL DONE WITHOUT ERROR
                    // Store parameters
                    returnArray[0] = originalURL;
                    returnArray[1] = serviceType;
                    returnArray[2] = errorCode;
                    Log.i(TAGGG, "getOriginalContentURL errorCode = "+errorCode);
                    returnArray[3] = PI;
                    returnArray[4] = respCode;
                    
                    // RETURN
                    return returnArray;
                }    
            }
        } else {
            Log.w(TAGGG, "RETURN FROM STEP 1 - CREATE RECORD SCHEDULE");
        }
        
        // COULD NOT GET ORIGINAL URL
        // ERROR INFO AVAIALBLE IN ERROR CODE

        // Store parameters
        returnArray[0] = null;//COULD NOT GET ORIGINAL URL
        // The failure result keeps only the error code and the response code of the last step
        // reached.
        returnArray[1] = null; // COULD NOT GET ORIGINAL URL
        returnArray[2] = errorCode;
        returnArray[3] = null;
        returnArray[4] = respCode;
        
        return returnArray;
    }
    

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called when the activity handles a configuration change itself. The side dialog is sized
        // from the display width at the time it was shown, so it is closed before the views are
        // rebuilt.
        super.onConfigurationChanged(newConfig);

        if(dialog != null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            
        }
        // Rebuilds the layout for the new configuration without recreating the activity, keeping
        // the fields that already hold data.
        reloadActivity();
    }
    
    /**
     * Fills the three side lists: channel lists with the current one marked, drives with none
     * marked, and Mobile/TV with the current output marked. Each selection stores the choice in
     * the shared objects and restarts this screen or opens the recording list.
     */
    public void getDataListLeft(){
        
        // The local profile shadows the static field and reads the shared value directly, which
        // may differ from the field before onResume restarts the screen.
        int profile= sharedObjs.getProfile_ChannelList();
        
        // ----------------------------------------//
        //         CHANNEL SELECTED                //
        // ----------------------------------------//
        
        broadcastListLabel = (TextView) findViewById(R.id.label_broadcast);
        broadcastListLabel.setText(getString(R.string.channel_list_selection_Label));
        
        // Without a broadcast list the channel section is left empty and has no click handling.
        broadcastList= sharedObjs.getBroadcastList();
        if(broadcastList != null){
            
            broadcast_List = new ArrayList<SubmenuObject>();
            for(int iterator1 = 0; iterator1 < broadcastList.size(); iterator1++){
                // Marks only the row whose index equals the profile, so exactly one row is
                // selected when the profile is in range.
                if(profile == iterator1){
                    entry = new SubmenuObject(broadcastList.get(iterator1), true);
                }
                else{
                    entry = new SubmenuObject(broadcastList.get(iterator1), false);
                }
                broadcast_List.add(entry);
            }
    
            
            broadcastListAdapter = new SubmenuObjectAdapter(this,broadcast_List);
            
            ListView list = (ListView) findViewById(R.id.list_left_broadcast);
            list.setAdapter(broadcastListAdapter);
            list.setTextFilterEnabled(true);
            list.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    
                    // A list with no stored channels restarts with refresh "1" so it is searched;
                    // a stored list restarts without searching.
                    sharedObjs.setProfile_ChannelList(pos);
                    // STOP CHANNEL SEARCH 
                    stopChSearch();
                    
                    // The local chList shadows the shared search list and is only used for the
                    // null test.
                    ArrayList<TunerChannelObject> chList = sharedObjs.getChannelList().getChannelList(pos);
                    if( chList == null ){
                        updateMenu(true);
                    }
                    else{
                        updateMenu(false);
                    }
                }
           });
        }
    
        // ----------------------------------------//
        //         DRIVE SELECTED                  //
        // ----------------------------------------//

        driveListLabel = (TextView) findViewById(R.id.label_drive);
        driveListLabel.setText(getString(R.string.drive_selection_Label));
        
        driveList = new ArrayList<String>();
        
        driveList = sharedObjs.getDriveList();
    
        if( driveList != null){
    
            drive_List = new ArrayList<SubmenuObject>();
            for(int iterator1 = 0; iterator1 < driveList.size(); iterator1++){
                entry = new SubmenuObject(driveList.get(iterator1), false);
               
                drive_List.add(entry);
            }
    
            driveListAdapter = new SubmenuObjectAdapter(this,drive_List);
            
            ListView list = (ListView) findViewById(R.id.list_left_drive);
            list.setAdapter(driveListAdapter);
            list.setTextFilterEnabled(true);
            list.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    
                    // STOP CHANNEL SEARCH 
                    stopChSearch();
                    
                    // Picking a drive opens the recording list on that drive, and this screen
                    // finishes.
                    sharedObjs.setProfile_RecList(pos);
                    changeMenu();                       
                 }
            });
        }
        
        // ----------------------------------------//
        //         DISPLAY                         //
        // ----------------------------------------//
        displayListLabel = (TextView) findViewById(R.id.label_display);
        displayListLabel.setText(getString(R.string.output_selection_Label));
        
        // WITHOUT UPnP
        displayList = new ArrayList<String>();
        // Row order gives the output codes: Mobile is index 0 and TV is index 1, so the tapped
        // position can be stored directly as the output source.
        displayList.add(getString(R.string.output_selection_Mobile));
        displayList.add(getString(R.string.output_selection_TV));
        
        
        display_List = new ArrayList<SubmenuObject>();
        for(int iterator1 = 0; iterator1 < displayList.size(); iterator1++){
            // Marks the row matching the current output. An output value other than 0 or 1 leaves
            // both rows unmarked.
            if(outputSource == iterator1){
                entry = new SubmenuObject(displayList.get(iterator1), true);
            }
            else{
                entry = new SubmenuObject(displayList.get(iterator1), false);
            }
            
            display_List.add(entry);
        }
        
        displayListAdapter = new SubmenuObjectAdapter(this,display_List);

        ListView list = (ListView) findViewById(R.id.list_left_display);
        list.setAdapter(displayListAdapter);
        list.setTextFilterEnabled(true);
        list.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                
                // After storing the new output the screen restarts without a refresh flag, so the
                // stored list is shown again and the now-viewing bar follows the new mode.
                sharedObjs.setOutputSource(pos);
                updateMenu();
                return;

            }
        });
        
    }
    
    /**
     * Opens the recording list on whatever drive profile was set just before. It asks for a reload
     * only when checkRecListAll reports nothing, and finishes this screen so only one list screen
     * stays open.
     */
    private void changeMenu(){
        // GO TO RECORDING LIST
        int refresh = 0;
        RecordingListData recList = sharedObjs.getRecList();
        // checkRecListAll returning null means no recordings are loaded, so refresh "1" makes the
        // recording screen fetch them.
        if(recList.checkRecListAll() == null){ refresh = 1; } //LIST MUST BE RELOADED
        Intent intent = new Intent(ChannelListView.this, RecordingListView.class);
        intent.putExtra("contentRefresh", Integer.toString(refresh));
        startActivity(intent);
        // Finishing keeps the channel and recording list screens from stacking on each other
        // during swipes.
        finish();
    }
    
    /**
     * Restarts this screen with no extras, so onCreate shows the stored list or searches only when
     * none exists.
     */
    private void updateMenu(){
        Intent intent = new Intent(ChannelListView.this, ChannelListView.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * refresh ends as 1 only when start_refresh is true. It is passed as the "contentRefresh"
     * extra, where "1" makes onCreate search at once.
     */
    private void updateMenu(boolean start_refresh){   
        
        int refresh = 0;
        
        if(start_refresh){ refresh = 1; }
        else{
            if(start_refresh){ refresh = 1; }
        }
        
        // The new instance reads the shared profile that the caller just changed.
        Intent intent = new Intent(ChannelListView.this, ChannelListView.class);
        // EXTRA INFO CHANNEL LIST MUST BE RELOADED
        intent.putExtra("contentRefresh", Integer.toString(refresh));
        startActivity(intent);
        finish();
    }
    
    /**
     * Builds the same three selection lists as getDataListLeft inside a dialog that sits at the
     * top left. Every selection closes the dialog before it stores the choice and restarts or
     * switches screens.
     */
    private void getDataListDialog(View view){
        
        View contentDialog = prepareDialog(view);
        SubmenuObject entry;
        
        // ----------------------------------------//
        //         CHANNEL SELECTED                //
        // ----------------------------------------//
        
        broadcastListLabel = (TextView) contentDialog.findViewById(R.id.dialog_label_broadcast);
        broadcastListLabel.setText(getString(R.string.channel_list_selection_Label));
        
        ArrayList<String> broadcastList = sharedObjs.getBroadcastList();
        if(broadcastList != null){
            
            SubmenuObjectAdapter broadcastListAdapter;
            ArrayList<SubmenuObject>broadcast_List = new ArrayList<SubmenuObject>();
            for(int iterator1 = 0; iterator1 < broadcastList.size(); iterator1++){
                if(profile == iterator1){
                    entry = new SubmenuObject(broadcastList.get(iterator1), true);
                }
                else{
                    entry = new SubmenuObject(broadcastList.get(iterator1), false);
                }
                broadcast_List.add(entry);
            }
    
            
            broadcastListAdapter = new SubmenuObjectAdapter(this,broadcast_List);
            
            ListView list = (ListView) contentDialog.findViewById(R.id.list_dialog_broadcast);
            list.setAdapter(broadcastListAdapter);
            list.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    
                    // The dialog is closed before the restart, so it does not outlive this
                    // activity.
                    v.setClickable(true);
                    // dialog is the instance prepareDialog just stored, the same one this list
                    // sits in.
                    dialog.dismiss();
                    sharedObjs.setProfile_ChannelList(pos);
                    // STOP CHANNEL SEARCH 
                    stopChSearch();
                    
                    if( sharedObjs.getChannelList().getChannelList(pos) == null ){
                        updateMenu(true);
                    }
                    else{
                        updateMenu(false);
                    }
                }
           });
        }
    
        // ----------------------------------------//
        //         DRIVE SELECTED                  //
        // ----------------------------------------//

        driveListLabel = (TextView) contentDialog.findViewById(R.id.dialog_label_drive);
        driveListLabel.setText(getString(R.string.drive_selection_Label));
        
        SubmenuObjectAdapter driveListAdapter;
        ArrayList<SubmenuObject> drive_List;
        
        ArrayList<String> driveList = new ArrayList<String>();
        
        driveList = sharedObjs.getDriveList();
    
        drive_List = new ArrayList<SubmenuObject>();
        for(int iterator1 = 0; iterator1 < driveList.size(); iterator1++){
            entry = new SubmenuObject(driveList.get(iterator1), false);
           
            drive_List.add(entry);
        }

        driveListAdapter = new SubmenuObjectAdapter(this,drive_List);
        
        ListView list = (ListView) contentDialog.findViewById(R.id.list_dialog_drive);
        list.setAdapter(driveListAdapter);
        list.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // STOP CHANNEL SEARCH 
                stopChSearch();
                
                // The search is stopped and the dialog closed before the recording list opens.
                dialog.dismiss();
                sharedObjs.setProfile_RecList(pos);
                changeMenu();                       
             }
        });
        
        // ----------------------------------------//
        //         DISPLAY                         //
        // ----------------------------------------//
        SubmenuObjectAdapter displayListAdapter;
        ArrayList<SubmenuObject> display_List;
        ArrayList<String>displayList;
        displayListLabel = (TextView) contentDialog.findViewById(R.id.dialog_label_display);
        displayListLabel.setText(getString(R.string.output_selection_Label));
        
        displayList = new ArrayList<String>();
        displayList.add(getString(R.string.output_selection_Mobile));
        displayList.add(getString(R.string.output_selection_TV));
        
        
        display_List = new ArrayList<SubmenuObject>();
        for(int iterator1 = 0; iterator1 < displayList.size(); iterator1++){
            if(outputSource == iterator1){
                entry = new SubmenuObject(displayList.get(iterator1), true);
            }
            else{
                entry = new SubmenuObject(displayList.get(iterator1), false);
            }
            
            display_List.add(entry);
        }
        
        displayListAdapter = new SubmenuObjectAdapter(this,display_List);

        ListView disListView = (ListView) contentDialog.findViewById(R.id.list_dialog_display);
        disListView.setAdapter(displayListAdapter);
        disListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The output change follows the same restart path as the side-panel version.
                dialog.dismiss();
                sharedObjs.setOutputSource(pos);
                updateMenu();
                return;

            }
        });
        
        // The dialog is shown only after all three lists and their listeners are in place.
        showDialog(contentDialog);
    }

    /**
     * Shows the prepared dialog without a title bar, pinned to the top-left corner and one third
     * of the display wide; for example, a 1080 px wide display gives 360 px. The window feature is
     * requested before setContentView, as Android requires.
     */
    public void showDialog(View contentDialog){
        
        // set the custom dialog components - text, image and button
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentDialog);
        
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        
        // The width is taken from the display at show time, which is why a rotation closes the
        // dialog instead of keeping it.
        wlp.width =  getWindowManager().getDefaultDisplay().getWidth() / 3;
        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        
        window.setAttributes(wlp);
        
        dialog.show();
    }

    /**
     * Creates a new Dialog for each opening and keeps it in the field so the list listeners and
     * onConfigurationChanged can close it. It then inflates the portrait list layout for its
     * content.
     */
    public View prepareDialog(View view){
        
        View dialogView = null;
        
        Context context = view.getContext();   
        // The dialog uses the context of the tapped view.
        dialog = new Dialog(context);
        
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_list_portrait, (ViewGroup) findViewById(R.id.dialog_list_portrait)); 
        
        return dialogView;
        
    }
    

    /**
     * Static so any screen can end the current search. It sets the halt flag, blocks the calling
     * thread for one second, and then drops the reference so isRunning checks see no search. The
     * halted task still runs its onPostExecute, which stores chList and resumes the poll.
     */
    public static void stopChSearch() {
        
        Log.i(TAGGG, " CHANNEL SEARCH STOPPED !!!");
        
        if (channelSearch != null) {
            channelSearch.halt();
            // The one-second wait gives the background loop time to see the flag at one of its
            // checks before a new search clears chList.
            try { Thread.sleep(1000); } 
            catch (Exception e) { }
            // After this, channelSearch is null until a new search is assigned, so the reload icon
            // and sort menu treat the search as finished.
            channelSearch = null;
        }
    }
    
    /**
     * Returns the shared list that the running search is filling, so it may hold only the channels
     * fetched so far.
     */
    private ArrayList<TunerChannelObject> getPartialChList() {
        return chList;
    }
    
    // RESUME CHANNEL NOW VIEWING TIMERTASK
    public void onRestart() {
        // Returning to this screen turns the poll gate back on (mobile output only) after it was
        // paused for the player or another screen.
        super.onRestart();
        resumeNowViewingTimer();
    }
    
    protected void onDestroy() {
        super.onDestroy();
    }
    
    
    // GET HOST IP ADDRESS ...
    private String getHost() {
        
        // Returns null when the shared objects, the device or its control URL is missing, or when
        // the URL cannot be parsed.
        String host = null;
        
        if (sharedObjs == null) { return host; }
        if (sharedObjs.getDevice() == null) { return host; }
        String mIppltvControlURL = sharedObjs.getDevice().getIppltvControlURL();
        if (mIppltvControlURL == null) { return host; }
        
        URL url = null; 
        try { url = new URL(mIppltvControlURL); }
        catch (Exception e) {}
        
        // Only a parsed URL gives a host; a parse failure falls through to null.
        if (url != null) { host = url.getHost(); }
                
        return host;
        
    }

    @Override
    public void onPause(){
        // Leaving the screen cancels a pending login, stops the search, and ends the poll.
        super.onPause(); 
        
        if(demoraClass != null){
            Log.i(TAGGG, "request CancelLoginDemora()");
            demoraClass.CancelLoginDemora();
        }
        
        // STOP CH SEARCH 
        stopChSearch();
        
        // The timer is cancelled here even if its task already cancelled it after its first check.
        if (timer != null) {
            timer.cancel();
        }
        // Clearing the field lets the next startNowViewingTimer create a fresh timer.
        timer = null;
        
        // Only the reference is dropped; a check that is still running finishes and updates the
        // views.
        checkNowRetriever = null;

    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
      // While the login helper reports a lock, every touch is swallowed, so the screen ignores
      // input until the login finishes.
      if(demoraClass != null){
        if(demoraClass.isLock()){
            Log.i("DeviceListView","demoraClass.isLock() == true");
            return false;
        }
      }
        return super.dispatchTouchEvent(motionEvent);
    }
    
    
    /*---------------------------------------------------------------------------------------------------------*/
    /*                                                 THREADS                                                 */
    /*---------------------------------------------------------------------------------------------------------*/
    
    /**
     * Class of a task to check the now viewing channel.
     *
     */
    
    public class CheckNowViewingThread  extends AsyncTask<Void, Void, Void> {
        
        // DIALOG
        public final ProgressDialog dialog = new ProgressDialog(ChannelListView.this);
        
        // NEW LIST
        private int profile;
        
        /**
         * Fetches the now-viewing id in the background under a spinner, then shows the stored list
         * for the given profile. Position values need the fresh id, so the adapter is built only
         * afterwards.
         */
        public CheckNowViewingThread(int profileChannelList) {
            profile = profileChannelList;
        }

        @Override
        protected void onPreExecute() {
            // The spinner cannot be cancelled, so the list appears only after the check returns.
            dialog.setMessage(getString(R.string.searching_in_progress));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);                 
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        
        /**
         * The bar update is posted rather than run directly; it starts polling in mobile mode.
         */
        protected void onPostExecute(Void result) { 
            
            // HIDE DIALOG
            if (dialog.isShowing()) { dialog.dismiss();  }
            
            // The adapters are created anew here instead of updated, so the list starts from the
            // stored order or a new sorted copy.
            mChListHandler3.post(mUpdateUINowViewing);
            
      
            ChannelListData channelList = sharedObjs.getChannelList();
            
            ArrayList<TunerChannelObject> tunerlist = channelList.getChannelList(profile);
            
            // Only a non-empty stored list replaces the adapter. An empty or missing one falls
            // through to the no-service test.
            if ((tunerlist != null) && (tunerlist.size() > 0)) {

                if (listSorting == 0) { // UNSORTED LIST
                    
                    adapter = new TunerChannelAdapter(ChannelListView.this, tunerlist, getCurrentChannelPos(tunerlist), false);
                    setListAdapter(adapter);
                } else {   // STORE SORTED
                    
                    // COPY ARRAY
                    sortedTunerList = new ArrayList<TunerChannelObject>();
                    for (int i = 0; i < tunerlist.size(); i++) {
                        sortedTunerList.add(tunerlist.get(i));
                    }
                    
                    // SORT CHANNELS IN LIST
                    Collections.sort(sortedTunerList, new ChannelListComparable());
                    
                    // SET NOW VIEWING
                    sortedAdapter = new TunerChannelAdapter(ChannelListView.this, sortedTunerList, getCurrentChannelPos(sortedTunerList), false);
                    setListAdapter(sortedAdapter);
                }
                
            } else {
                // The no-service text appears only when the fetched id is "-1".
                if (nowViewingChannelId.equals("-1")) {
                    noService.setVisibility(View.VISIBLE); 
                }
                    
            }

        }

        /**
         * The network read runs here so the UI thread is not blocked by it.
         */
        @Override
        protected Void doInBackground(Void... n) {

            // CHECK NOW VIEWING
            checkNowViewing();
            
            return null;    
            
        }
    }


    /**
     * Class of a task to deleteRecordSchedule.
     */
    public class DeleteRecSchThread extends AsyncTask<Void, Void, Void>
    {
        /**
         * The spinner is created but not shown; the deletion runs without visible feedback.
         */
        public final ProgressDialog dialog = new ProgressDialog(ChannelListView.this);
        
        protected void onPreExecute()
        {
        }
              
        protected void onPostExecute(Void result)
        {  
        }
      
        /**
         * Deletes the current record schedule of the shared handler on a background thread, using
         * the id stored when getOriginalContentURL ran.
         */
        protected Void doInBackground(Void... params)
        {
            sharedObjs.getHandler().requestDeleteRecordSchedule(sharedObjs.getHandler().getCurrentRecordScheduleId());
            return null;
            
        }
    }
    

    /**
     * Class of a task to SEARCH FOR IP CHANNELS.
     */
    public class ChannelSearchThread extends AsyncTask<Void, Void, Void> {
        
        /**
         * Each search fetches the category titles and container ids, then browses the container at
         * the profile's index one channel per request into the shared chList. Each step posts a
         * redraw, and the result is stored for the profile when done. halt() stops the loop at its
         * next check, and onPostExecute also calls halt, so isRunning is false once a search has
         * finished.
         */
        private static final String TAG = "ChannelSearchThread";
       
        private int profile;
        /**
         * Set by halt() from the UI thread. The background loop checks it after launch, after each
         * request and after each pause.
         */
        private boolean halt_;
        private boolean stopUIUpdate;
        /**
         * Set by setSorting when the user asks to sort during a search. onPostExecute then toggles
         * the sort once and clears the flag.
         */
        private boolean doSorting = false;
        
        // DIALOG
        public ProgressDialog dialog = null;
        
        // ACTIVITY
        ChannelListView activity = null;
        
        
        /**
         * Building the task empties the shared chList at once, so the previous results disappear
         * before the search starts.
         */
        public ChannelSearchThread(int profile, ChannelListView act) {
            
            this.profile = profile;
            halt_ = false;
            stopUIUpdate = false;
            activity = act;
            dialog = new ProgressDialog(activity);
            doSorting = false;
            
            // CREATE CHANNEL LIST
            if (chList == null) {
                // The list is created once and reused afterwards; each new search clears the same
                // object.
                chList = new ArrayList<TunerChannelObject>();
            } else {
                chList.clear();
            }
        }
        
        // SET SORING FLAG
        public void setSorting() {
            doSorting = true;
        }
        
        protected void onPreExecute() {
            
         // UPDATE UI TO ACTIVATE RELOAD ICON
           mChListHandler4.post(mUpdateUIReloadIcon);
     
           // CLEAR CURRENT LIST
           if (chList != null) {
               // Cleared again and redrawn right away, so the screen shows an empty list while the
               // search begins.
               chList.clear();
           }
           
           // UPDATE UI
           mChListHandler.post(mUpdateUIResults);
           
           dialog.setMessage(getString(R.string.searching_in_progress));
           dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
           // Unlike the other spinners this one can be cancelled. Backing out halts the search,
           // empties the list and runs the no-service check.
           dialog.setCancelable(true);
           dialog.setIndeterminate(true);                 
           dialog.show();
           
           // The cancel path stops the current search through the static stopChSearch, which on
           // the UI thread also blocks for one second.
           dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                   stopChSearch();
                   chList.clear();
                   mChListHandler2.post(mUpdateUINoService);
               }
           });
           
           // PAUSE TIMER TO CHECK FOR NOW VIEWING
           pauseNowViewingTimer();
        }
        
        /**
         * Runs after a finished or halted search. It stores chList for this task's profile,
         * refreshes the list title and side panel, marks the search as done, resumes polling, and
         * applies any deferred sort.
         */
        protected void onPostExecute(Void result) { 
            
            if ((activity != null) && (sharedObjs != null)) {
                
                ChannelListData channelList = activity.sharedObjs.getChannelList();
                if ((channelList != null)  && (chList != null)) {
                    // Partial results from a halted or failed search are stored as well.
                    channelList.storeChannelList(profile, chList);
                }
            }
            
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            
            // GET NAME OF THE CHANNEL LIST FROM ARRAY LIST
            if (sharedObjs != null) {
                ArrayList<String> broadcastlist = sharedObjs.getBroadcastList();
                if (broadcastlist != null) {
                    String str_text = broadcastlist.get(profile);
                    if (str_text != null) {
                        channelListLabel.setText(str_text);
                        
                        // CHECK DEVICE / ROTATION
                        devRot = sharedObjs.checkDeviceAndRotation();
                        // The side lists are rebuilt because the search may have replaced the
                        // broadcast titles.
                        if(devRot == 0){
                            getDataListLeft();
                        }
                    }
                }
            }
                  
            // DONE - CAN RESUME TIMER
            this.halt();
            // halt() first makes isRunning false, so the reload icon posted at the end switches to
            // inactive.
            resumeNowViewingTimer();

            // An empty result runs the no-service check, which shows the text only when the
            // now-viewing id is "-1".
            if (chList.isEmpty() == true) {   
                mChListHandler2.post(mUpdateUINoService);
            }
            // changeListSorting toggles the order stored in the shared objects, using the list
            // just stored.
            if (doSorting) {
                changeListSorting();
            }
            
            doSorting = false;
            
            // UPDATE UI TO DEACTIVATE RELOAD ICON
            mChListHandler4.post(mUpdateUIReloadIcon);     
        }
        
        /**
         * Reads the now-viewing id first so the list positions can use it. A halt that arrives
         * before the browse starts only refreshes the now-viewing state and returns.
         */
        protected Void doInBackground(Void... n) {
            Log.i(TAG, "************************** CHECKING ChannelSearchThread");
            
            // GET BROWSER
            BrowserAndParser browser = activity.sharedObjs.getBrowser();
            
            // GET NOW VIEWING CHANNEL
            String host = getHost(); 
            // This id is also what the bar uses once mUpdateUINowViewing runs at the end.
            nowViewingChannelId = NowViewingProto.getChannelIdByCgi(host);
            
            // INTERRUPT REQUESTED DURING LAUNCHING
            if (halt_) {
                // A halt during launch still fetches the now-viewing id again and updates the bar
                // before returning.
                activity.checkNowViewing();
                mChListHandler3.post(mUpdateUINowViewing);
                return null;
            }
            /*******************************************************************************************/
            int totalMatches = 0;
            int idx = 1;
            String rc = null;
            String rc2 = null;

            Log.i(TAG, "CHANNEL SEARCH STARTED !!!!!!!!!!!!!!!!!");
            
            // Without a browser the app restarts from StartActivity and this screen finishes; no
            // channels are fetched.
            if (browser == null) {
                Log.i(TAG, "browser == null restarting StartActivity");
                Intent intent = new Intent(ChannelListView.this, StartActivity.class);
                startActivity(intent);
                finish(); 
                return null;
            } 
                       
            // GET TUNER CATEGORY TITLES
            ArrayList<String> names = browser.getTunerCategoryTitles();
            // Titles are requested up to three times, with a two-second pause before the third
            // try.
            if (names == null) {
                 names = browser.getTunerCategoryTitles();
                 if (names == null) {
                     
                     try { Thread.sleep(2000); } catch (InterruptedException e1) { }
                     
                     names = browser.getTunerCategoryTitles();
                 }
            }
            
            // STORE TUNER CATEGORY TITLES
            if (names != null) {
                sharedObjs.setBroadcastList(names);
            }
            
            // The container id is chosen by profile index. A profile outside the list fetches no
            // channels and goes straight to the final now-viewing check.
            ArrayList<String> ids = browser.getTunerCategoryContainers();
            if (ids != null) {
                
                // profile must be lower than the number of containers for any browse to happen.
                if (profile < ids.size()) {
                    
                    String containerID = ids.get(profile);
                    
                    // *********************************************//
                    // STEP 1 - Get how many media we have in server // 
                    // *********************************************//
                    try
                    {
                        // The first request asks for one item at index 0, and its response also
                        // carries the total count. A total of 25 then makes the loop fetch indices
                        // 1 to 24 one at a time, 200 ms apart.
                        rc = browser.requestBrowse(containerID, 0, 1, browser.IP, browser.Port);
                    } catch (BrowserAndParser.TransmissionException ex) {
                        ex.printStackTrace();
                    }
         
                    TunerChannelObject item = null;
                    if (rc != null) {  // check that response is not NULL !!!
                        // Get trak info
                        item = browser.getOneChannelByBrowse(rc);
                    } 
                    
                    // Store result
                    if (item != null)
                        chList.add(item);
                    
                    // The total comes from the first response, so a failed first request decides
                    // how many further requests are made.
                    totalMatches = BrowserAndParser.getTotalMatches(rc);
                    Log.d(TAG, "CHANNEL BROWSE TOTAL MATCHES = " + totalMatches );

                        for(int i = 1; i < totalMatches ; i++)
                        {
                            // *********************************************//
                            // STEP 2 - Get media list of the Tuner category//          
                            // *********************************************//
                            
                            idx = i;
                            
                            // Read media         
                            try
                            {
                                // Each further request asks for one item at index i of the same
                                // container.
                                rc2 = browser.requestBrowse(containerID, idx, 1, browser.IP, browser.Port);
                                Log.d(TAG, "RESULT " + idx + " IS = " + rc2);
                            } catch (BrowserAndParser.TransmissionException ex)
                            {
                                // A transmission error ends the search without the final
                                // now-viewing check. onPostExecute still stores what was fetched.
                                ex.printStackTrace();
                                Log.w(TAG, "Transmission error occurs - interrupt search loop !!!");
                                if (this.dialog.isShowing()) {
                                    this.dialog.dismiss();
                                }          
                                return null;
                            }

                            // HALT CHANNEL SEARCH IN PROGRESS
                            if (halt_) { return null; }    
  
                            // Get trak info               
                            item = browser.getOneChannelByBrowse(rc2);
                            
                            // Store result
                            if (item != null) {
                                // Items the parser cannot read are skipped, so the list may be
                                // shorter than the total.
                                chList.add(item);
                            }
               
                            // UPDATE UI
                            if (this.dialog.isShowing())  { this.dialog.dismiss(); }
                            // The spinner closes once the second channel has been fetched; from
                            // then on the growing list shows progress, redrawn after each item
                            // through mUpdateUIResults.
                            activity.mChListHandler.post(mUpdateUIResults);
                            
                            // WAIT 200ms BEFORE FETCHING THE NEXT CHANNEL
                            try { Thread.sleep(200); } catch (Exception e) { }
                            
                            // HALT CHANNEL SEARCH IN PROGRESS
                            if (halt_) { return null; }  
                            
                        }
                }
            }
            
            // CHECK NOW VIEWING
            activity.checkNowViewing();
            // The search ends by reading the now-viewing id and posting the bar update, since
            // polling was paused for the search.
            mChListHandler3.post(mUpdateUINowViewing);
            return null;    
        }
        
        /**
         * Only sets the flag; the background loop stops at its next check, and onPostExecute still
         * runs.
         */
        public void halt() {
            halt_= true;
        }
        
        public void stopUIUpdate() {
            stopUIUpdate = true;
        }
        
        public void resumeUIUpdate() {
            stopUIUpdate = false;
        }
        
        /**
         * True only until halt() is called. A finished search has called halt in onPostExecute, so
         * it reports false.
         */
        public boolean isRunning() {
            return !halt_;
        }
        
    }
    
}
