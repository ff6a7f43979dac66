/*
 * Runs a remote-control screen for playing one recorded item on a networked playback device:
 * onCreate reads the item's details from the intent extras, builds the controls and starts a
 * BackgroundStart task that sends the start request and waits for the device to report playing.
 * After a successful start, a StreamCheck thread polls the device's playback status every two
 * seconds while TimeDisplay ticks a local seconds counter on the UI thread. Both write the shared
 * currentTimeSec, mpState and buttonSpeed fields, and the poller corrects the local counter when
 * it drifts. Button presses send requests through tvmode and move mpState into transitional states
 * that StreamCheck confirms, or forces after a few polls. Errors and the close request travel as
 * messages to playBackCtrlMessageHandler, which shows an alert for codes in the error range or
 * finishes the activity; onDestroy stops the threads, the device playback and the Wi-Fi lock.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.contentType;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.playBackCtrlMessageCode;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.playBackCtrlMessageTransmitter;

import java.net.URL;

/**
 * Holds all playback state as fields shared by the UI thread, the StreamCheck thread and the
 * BackgroundStart worker; the inner classes read and write them directly rather than through
 * parameters.
 */
public class PlayBackCtrl extends Activity {
    // Control parameters
    private static final int CheckTime = 2000; // number of ticks for polling
                                               // stream state
    private static final int CountStep13x = 769; // timer step in ms at 1.3x
                                                 // speed
    private static final int CountStep1x = 1000; // 1x speed fwd
    /**
     * SkipFwd60s and SkipRwd10s only gate the skip buttons in updateButtonUsage; the skip requests
     * themselves are sent with an argument of 0.
     */
    private static final int SkipFwd60s = 60; // the skip time when pressing >>>
                                              // button
    private static final int SkipRwd10s = 10; // the skip time when pressing <<<
                                              // button
    private static final int ERROR_RANGE_START = 9001;
    /**
     * With ERROR_RANGE_START these are inclusive bounds checked by playBackCtrlMessageHandler;
     * integer codes outside 9001..9203 are only logged, so a new code must lie inside the range to
     * show an alert.
     */
    private static final int ERROR_RANGE_END = 9203;
    private SeekBar pcScrubbar = null;
    private TextView pcRemPlaybTime = null;
    private TextView pcCurPlaybTime = null;
    private TextView pc_Title = null;
    private TextView pc_RecDate = null;
    private TextView pc_Duration = null;
    private ImageButton pcBtSkipRwd10s = null;
    private ImageButton pc_BtPlaybackSpeed = null;
    private ImageButton pc_BtSkipFwd60s = null;
    private ImageButton pc_BtRwd = null;
    private ImageButton pc_BtStop = null;
    private ImageButton pc_BtPausePlay = null;
    private ImageButton pc_BtFwd = null;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Filled from the intent extras in onCreate; contentProfile decides whether a duration is
     * parsed and whether TimeDisplay counts at all.
     */
    private String contentURL = null;
    private String contentName = null;
    private String contentProfile = null;
    private String contentTimeSeek = null;
    private String contentDateTime = null;
    private String contentDuration = null;
    /**
     * Sent whole to requestPlaybackStart, but compared with the device's current content ID only
     * through its characters at indices 2 to 9 (substring(2, 10)).
     */
    private String contentBBR_Content_ID = null;
    private String contentStorage = null;
    /**
     * Read by StreamCheck off the UI thread to decide whether the speed icon must switch; true
     * pairs with the 1000 ms count step, false with 769 ms.
     */
    public boolean getButtonSpeed() {
        return(buttonSpeed);
    }
    /**
     * Seconds left; recomputed in updateTimeCount as remainingTimeSecStartValue minus
     * currentTimeSec rather than being counted down on its own.
     */
    private int remainingTimeSec = 0;
    /**
     * Total duration in seconds parsed in onCreate and the scrub bar's maximum, so a drag to the
     * end equals this value; stays 0 for profiles other than recorded TV or radio.
     */
    private int remainingTimeSecStartValue = 0;
    /**
     * Playback position in seconds, written by the timer tick on the UI thread, by StreamCheck
     * through SetSilentTime and by getPlaybackCounterFromDIGA.
     */
    private int currentTimeSec = 0;
    private int srcubbarProgress = 0;
    /**
     * True while the user drags the scrub bar; updateScrubBarTime then leaves the bar and labels
     * alone so timer ticks do not pull the thumb back.
     */
    private boolean isMoveingSeekBar = false;
    private ProgressDialog pd = null;
    private BackgroundStart bgStartup = null;
    /**
     * Created with the activity but started only in BackgroundStart.onPostExecute after a
     * successful start.
     */
    private StreamCheck streamCheck = new StreamCheck();
    private TimeDisplay timeDisplay = new TimeDisplay();
    private TVOutputModeControl tvmode = null;
    private boolean buttonSpeed = true;
    private static final String TAG = "PlaybackCtrl";
    private static final boolean Count1x = true;
    private static final boolean Count13x = false;
    /**
     * Local view of the player: INITIALIZED in onCreate, STARTED once the start task has sent its
     * request, then moved by the pause button into GOING_TO_PAUSE or GOING_TO_START until
     * StreamCheck sees the device confirm it.
     */
    private mpStateEnum mpState = mpStateEnum.IDLE;
    public enum mpStateEnum {
        IDLE, INITIALIZED, GOING_TO_START, GOING_TO_PAUSE, STARTED, STOPPED, PAUSED,
    };
    /**
     * Created with the activity, so mUpdateResults posted here from StreamCheck or updateTimeCount
     * runs on the activity's thread, where views may be changed.
     */
    final Handler mHandler = new Handler();
    /**
     * True while StreamCheck waits on a status request; TimeDisplay counts ticks during which it
     * stays true and reports code 9201 after 30 in a row.
     */
    private boolean requestPBActive = true;
    private PlayBackCtrlErrorHandlerShowAlert errorHandler = null;
    private PlayBackCtrlMessage messageToPlayBackCtrl = null;
    /**
     * Set before finishing and in onDestroy so late error codes do not open an alert on a closing
     * activity.
     */
    private boolean inShutdown = false;

    // Create runnable for posting
    public Runnable mUpdateResults = new Runnable() {
        // Refreshes the scrub bar, the time labels and the two skip buttons from the shared
        // counters; other threads post it because it changes views.
        public void run() {
            updateScrubBarTime();
            updateButtonUsage();
        }
    };

    /**
     * Reads the extras, wires every control, then either reports code 9105 when no host can be
     * taken from contentURL, or shows the controls disabled and starts BackgroundStart; the
     * buttons are enabled only when that task succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "PlaybackControl start !!!!!!!!!!!!!!!!!!");
        setContentView(R.layout.playbackctrl);
        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Held until onDestroy releases it, keeping the Wi-Fi radio fully active while the device
        // is being controlled.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        wifiLock.acquire();
        // Replaces the UI thread's policy with one that does not flag network access, so requests
        // made through tvmode from click handlers and the timer tick on this thread are not
        // flagged if they reach the network.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitNetwork().build());
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Route messages to this activity's handler.
        messageToPlayBackCtrl = new PlayBackCtrlMessage(playBackCtrlMessageHandler);
        // get data from previous activity
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            contentURL = bundle.getString("contentURL");
            contentName = bundle.getString("contentName");
            contentProfile = bundle.getString("contentProfile");
            contentTimeSeek = bundle.getString("contentTimeSeek");
            contentDateTime = bundle.getString("contentDateTime");
            contentBBR_Content_ID = bundle.getString("contentBBR_Content_ID");
            contentStorage = bundle.getString("contentStorage");
            // Only recorded TV and radio carry a duration; other profiles leave both time values
            // at 0, which also keeps TimeDisplay from ever counting.
            if ((contentProfile.contentEquals(contentType.RecordedTV.toString()))
                    || (contentProfile
                            .contentEquals(contentType.RecordedRadio.toString()))) {
                String strTmp = bundle.getString("contentDuration");
                // Splits on runs of colons and expects three parts: "01:30:15" gives 3600 + 1800 +
                // 15 = 5415 seconds.
                String[] contArray = strTmp.split("[:]+");
                remainingTimeSec = Integer.parseInt(contArray[0]) * 3600;
                remainingTimeSec += Integer.parseInt(contArray[1]) * 60;
                remainingTimeSec += Integer.parseInt(contArray[2]);
                remainingTimeSecStartValue = remainingTimeSec;
                // contentTimeSeek is the start position in seconds; it becomes the scrub bar's
                // initial progress.
                currentTimeSec = Integer.parseInt(contentTimeSeek);
            }
            Log.d(TAG, "contentURL: " + contentURL);
            Log.d(TAG, "contentName: " + contentName);
            Log.d(TAG, "contentProfile: " + contentProfile);
            // Formats seconds back to hh:mm:ss, e.g. 5415 gives 1, 30 and 15 as "01:30:15";
            // without a parsed duration this is "00:00:00".
            contentDuration = (String.format(
                    "%02d:%02d:%02d",
                    remainingTimeSec / 3600,
                    (remainingTimeSec % 3600) / 60,
                    (remainingTimeSec % 60)));
            if ((contentProfile.contentEquals(contentType.RecordedTV.toString()))
                    || (contentProfile
                            .contentEquals(contentType.RecordedRadio.toString()))) {
                Log.d(TAG, "contentDuration:" +
                        (String.format(
                                "%02d:%02d:%02d",
                                remainingTimeSec / 3600,
                                (remainingTimeSec % 3600) / 60,
                                (remainingTimeSec % 60))));
            }
        }
        pc_Title = (TextView) findViewById(R.id.pc_Title);
        pc_RecDate = (TextView) findViewById(R.id.pc_RecDate);
        pc_Duration = (TextView) findViewById(R.id.pc_Duration);
        pcScrubbar = (SeekBar) findViewById(R.id.pc_Scrubbar);
        pcRemPlaybTime = (TextView) findViewById(R.id.pc_RemainingPlaybackTime);
        pcCurPlaybTime = (TextView) findViewById(R.id.pc_CurrentPlaybackTime);
        pcScrubbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch()");
                int bFinish = 0;
                // Dragging to the very end, progress equal to the total, marks the scrub as
                // finishing, and the activity closes after the request is sent.
                if (seekBar.getProgress() == remainingTimeSecStartValue) {
                    bFinish = 1;
                }
                // The scrub request takes an offset from the current position: thumb at 600 with
                // currentTimeSec 200 asks for +400, while a drag backwards gives a negative value.
                Log.d(TAG,
                        "tvmode.requestPlaybackScrub(): "
                                + tvmode.requestPlaybackScrub(
                                        seekBar.getProgress() - currentTimeSec, bFinish));
                Log.d(TAG,
                        "srcubbar -> " + seekBar.getProgress() + " :: "
                                + remainingTimeSecStartValue);
                // The next timer tick then reads the device's counter instead of counting on, and
                // clearing the drag flag lets the bar follow playback again.
                timeDisplay.forceUpdateTime();
                setSeekbarMoveStatus(false);
                if (bFinish == 1) {
                    sentMessageByEnum(playBackCtrlMessageCode.PlayBackCtrlErrorHandlerFinishImmediately);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch()");
                setSeekbarMoveStatus(true);
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Updates only during a user drag, so the labels preview the target: progress 600
                // of 5415 shows 00:10:00 played and 01:20:15 remaining.
                if (getSeekbarMoveStatus()) {
                    Log.d("pcScrubbar", "onProgressChanged: " + progress);
                    srcubbarProgress = progress;
                    pcCurPlaybTime
                            .setText(String.format(
                                    "%02d:%02d:%02d",
                                    srcubbarProgress / 3600,
                                    (srcubbarProgress % 3600) / 60,
                                    (srcubbarProgress % 60)));
                    int rem = remainingTimeSecStartValue - srcubbarProgress;
                    pcRemPlaybTime
                            .setText(String.format("%02d:%02d:%02d", rem / 3600,
                                    (rem % 3600) / 60, (rem % 60)));
                }
            }
        });
        pcBtSkipRwd10s = (ImageButton) findViewById(R.id.pc_BtSkipRwd10s);
        pc_BtPlaybackSpeed = (ImageButton) findViewById(R.id.pc_BtPlaybackSpeed);
        pc_BtSkipFwd60s = (ImageButton) findViewById(R.id.pc_BtSkipFwd60s);
        pc_BtRwd = (ImageButton) findViewById(R.id.pc_BtRwd);
        pc_BtStop = (ImageButton) findViewById(R.id.pc_BtStop);
        pc_BtPausePlay = (ImageButton) findViewById(R.id.pc_BtPausePlay);
        pc_BtFwd = (ImageButton) findViewById(R.id.pc_BtFwd);
        pcBtSkipRwd10s.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "pcBtSkipRwd10s onclick");
                // The skip request gets 0 as its argument; forcing an update makes the next tick
                // adopt the device's new counter rather than counting on from the old one.
                Log.d(TAG,
                        "vmode.requestPlaybackSkip10sFwd(): "
                                + tvmode.requestPlaybackSkip10sRwd(0));
                timeDisplay.forceUpdateTime();
            }
        });
        pc_BtPlaybackSpeed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "pc_BtRemDur onclick");
                // buttonSpeed true sends the 1X request and shows the 1.3x icon, false sends the
                // 13X request and shows the 1x icon; the new flag then picks TimeDisplay's step,
                // 1000 ms for true and 769 ms for false.
                if (true == buttonSpeed) {
                    Log.d(TAG, "vmode.requestPlaybackSpeed1X(): " +
                            tvmode.requestPlaybackSpeed1X());
                    pc_BtPlaybackSpeed
                            .setImageResource(R.drawable.android_13x);
                    buttonSpeed = false;
                } else {
                    Log.d(TAG, "vmode.requestPlaybackSpeed13X(): " +
                            tvmode.requestPlaybackSpeed13X());
                    pc_BtPlaybackSpeed
                            .setImageResource(R.drawable.android_1x);
                    buttonSpeed = true;
                }
                timeDisplay.setCountStep(buttonSpeed);
            }
        });
        pc_BtSkipFwd60s.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "pc_BtSkipFwd30s onclick");
                Log.d(TAG,
                        "vmode.requestPlaybackSkip60sFwd(): "
                                + tvmode.requestPlaybackSkip60sFwd(0));
                timeDisplay.forceUpdateTime();
            }
        });
        pc_BtRwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "pc_BtRwd onclick");
                Log.d(TAG, "tvmode.requestSkipRwd(): " +
                        tvmode.requestSkipRwd());
                timeDisplay.forceUpdateTime();
            }
        });
        pc_BtStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "pc_BtStop onclick");
                Log.d(TAG, "vmode.requestStop(): " +
                        tvmode.requestStop());
                mpState = mpStateEnum.STOPPED;
                // Closing goes through the message handler rather than calling finish directly, so
                // the shutdown flag is set first; onDestroy later sends a further stop request.
                sentMessageByEnum(playBackCtrlMessageCode.PlayBackCtrlErrorHandlerFinishImmediately);
            }
        });
        pc_BtPausePlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "pc_BtPause onclick");
                // Stays disabled until StreamCheck confirms the new device state or gives up after
                // several polls; both outcomes re-enable it.
                pc_BtPausePlay.setEnabled(false);
                // Both directions send the same requestPause call; from PAUSED or STOPPED the
                // speed flag and icon are also reset to 1x.
                if ((mpState == mpStateEnum.PAUSED)
                        || (mpState == mpStateEnum.STOPPED)) {
                    mpState = mpStateEnum.GOING_TO_START;
                    buttonSpeed = true;
                    pc_BtPlaybackSpeed
                            .setImageResource(R.drawable.android_1x);
                    Log.d(TAG, "vmode.requestPause(): " +
                            tvmode.requestPause());
                } else if (mpState == mpStateEnum.STARTED) {
                    mpState = mpStateEnum.GOING_TO_PAUSE;
                    timeDisplay.forceUpdateTime();
                    Log.d(TAG, "vmode.requestPause(): " +
                            tvmode.requestPause());
                }
                // Wakes StreamCheck out of its two-second sleep so the device's reply is checked
                // at once; the caught interrupt simply continues its loop.
                streamCheck.interrupt();
            }
        });
        pc_BtFwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "pc_BtFwd onclick");
                Log.d(TAG, "tvmode.requestSkipFwd(): " +
                        tvmode.requestSkipFwd());
                timeDisplay.forceUpdateTime();
            }
        });
        // A malformed contentURL leaves the host null, which skips all further setup and reports
        // code 9105 instead.
        URL contentURLhost = null;
        try {
            contentURLhost = new URL(contentURL);
        } catch (Exception e) {
            contentURLhost = null;
        }
        tvmode = (contentURLhost != null) ? new TVOutputModeControl(contentURLhost.getHost()) : null;
        if (tvmode == null) {
            Log.d(TAG, "tvmode== null !!!");
            sentMessage(9105);
        } else {
            // update GUI components
            pcScrubbar.setMax(remainingTimeSec);
            pcScrubbar.setProgress(currentTimeSec);
            updateScrubBarTime();
            pc_Title.setText(contentName);
            pc_RecDate.setText(contentDateTime);
            pc_Duration.setText(contentDuration);
            pcScrubbar.setVisibility(View.VISIBLE);
            pcRemPlaybTime.setVisibility(View.VISIBLE);
            pcCurPlaybTime.setVisibility(View.VISIBLE);
            pcBtSkipRwd10s.setVisibility(View.VISIBLE);
            pc_BtPlaybackSpeed.setVisibility(View.VISIBLE);
            pc_BtSkipFwd60s.setVisibility(View.VISIBLE);
            pc_BtRwd.setVisibility(View.VISIBLE);
            pc_BtStop.setVisibility(View.VISIBLE);
            pc_BtPausePlay.setVisibility(View.VISIBLE);
            pc_BtFwd.setVisibility(View.VISIBLE);
 
            // Every control is shown but disabled until BackgroundStart succeeds; onPostExecute
            // enables them, the two skip buttons only through updateButtonUsage.
            pcBtSkipRwd10s.setEnabled(false);
            pc_BtPlaybackSpeed.setEnabled(false);
            pc_BtSkipFwd60s.setEnabled(false);
            pc_BtRwd.setEnabled(false);
            pc_BtStop.setEnabled(false);
            pc_BtPausePlay.setEnabled(false);
            pc_BtFwd.setEnabled(false);
            // start playback on the DIGA in the background
            mpState = mpStateEnum.INITIALIZED;
            bgStartup = new BackgroundStart();
            // Both strings arrive in doInBackground as str[0] and str[1].
            bgStartup.execute(contentBBR_Content_ID, contentStorage);
            // pd is already set here because AsyncTask runs onPreExecute synchronously inside
            // execute(); cancelling the dialog closes the activity, and onDestroy then cancels the
            // task.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    sentMessageByEnum(playBackCtrlMessageCode.PlayBackCtrlErrorHandlerFinishImmediately);
                    }
                });
        }
    }

    /**
     * Integer codes travel under the PlayBackCtrlErrorHandler key, where the handler reads them; 0
     * reads as no code, so a code must be non-zero to be acted on.
     */
    private void sentMessage(int errorCode) {
        Log.d(TAG, "sentMessageError(), " + errorCode);
        messageToPlayBackCtrl.sentMessage(
                        playBackCtrlMessageTransmitter.PlayBackCtrlErrorHandler,
                        errorCode);
    }

    /**
     * Enum codes go under the PlayBackCtrlErrorHandlerByEnum key, which the handler reads back
     * with getString and checks against the finish-immediately code.
     */
    private void sentMessageByEnum(final playBackCtrlMessageCode messageCode) {
        Log.d(TAG, "sentMessageByEnum(), " + messageCode);
        messageToPlayBackCtrl.sentMessage(
                        playBackCtrlMessageTransmitter.PlayBackCtrlErrorHandlerByEnum,
                        messageCode);
    }

    /**
     * Created with the activity, so it runs on that thread and may touch views and call finish; a
     * missing integer entry reads as 0, so the string branch is reached only when no integer code
     * is present.
     */
    final Handler playBackCtrlMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "playBackCtrlMessageHandler()");
            int errorCode = msg.getData().getInt(
                    playBackCtrlMessageTransmitter.PlayBackCtrlErrorHandler
                            .toString());
            String stringMessage = msg.getData().getString(
                    playBackCtrlMessageTransmitter.PlayBackCtrlErrorHandlerByEnum
                        .toString());
            obtainMessage(0);
            if (errorCode != 0) {
                //Error message
                Log.d(TAG, "playBackCtrlErrorHandler: " + errorCode);
                // Codes 9001 to 9203 inclusive replace any visible alert with a new one for that
                // code; other codes are dropped after logging.
                if ((errorCode >= ERROR_RANGE_START) &&
                        (errorCode <= ERROR_RANGE_END)) {
                    Log.d(TAG, "received error code: " + errorCode);
                    // Once shutdown has begun, codes are ignored so no alert appears over a
                    // finishing activity.
                    if (getFinishState() == false) {
                        if (errorHandler != null) {
                            errorHandler.removeAlert();
                            errorHandler = null;
                        }
                        errorHandler = new PlayBackCtrlErrorHandlerShowAlert(
                                PlayBackCtrl.this,
                                playBackCtrlMessageHandler);
                        errorHandler.displayVideoView(String.valueOf(errorCode));
                    } else {
                        Log.d(TAG, "ignore of message, because we are in shutdown");
                    }
                } else {
                    Log.d(TAG, "unknwon error: " + errorCode);
                }
            } else if (stringMessage != null) {
                //String message received
                Log.d(TAG, "ErrorHandler message: " + stringMessage);
                if (stringMessage == playBackCtrlMessageCode.PlayBackCtrlErrorHandlerFinishImmediately
                        .toString()) {
                    Log.d(TAG, "FinishImmediately");
                    // The flag is set before finish() so errors raised while the threads wind down
                    // are ignored.
                    setFinishState();
                    finish();
                }
            }
        }
    };

    private void setFinishState() {
        Log.d(TAG, "setFinishState()");
        inShutdown = true;
    }

    private boolean getFinishState() {
        Log.d(TAG, "getFinishState(), finishState: " + inShutdown);
        return inShutdown;
    }

    /**
     * Order matters: the shutdown flag goes up first so errors from stopping threads are ignored,
     * and the poller is told to stop and the start task cancelled before the final stop request.
     * StreamCheck checks its flag only at the top of each loop, so a poll already in progress
     * finishes first.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        setFinishState();
        streamCheck.finishStreamCheck();
        // A start still retrying is cancelled, so it cannot start playback after the stop below.
        if (bgStartup != null) {
            bgStartup.cancel(true);
        }
        // make sure that Playback is always stopped on DIGA
        if (tvmode !=null) {
            Log.d(TAG, "vmode.requestStop(): " +
                    tvmode.requestStop());
        }
        // finishTimeDisplay also keeps a tick that is already running from scheduling the next
        // one.
        if (timeDisplay !=null) {
            timeDisplay.finishTimeDisplay();
        }
        // Checked with isHeld because a WifiLock is reference counted by default and an extra
        // release throws.
        if ((wifiLock != null) && (wifiLock.isHeld())) {
            wifiLock.release();
        }
        if (errorHandler != null) {
            errorHandler.removeAlert();
            errorHandler = null;
        }
        Log.d(TAG, "onDestroy finish");
        super.onDestroy();
    }

    /**
     * Replaces the default back handling with the finish message, so leaving by back also passes
     * through setFinishState before finish().
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        sentMessageByEnum(playBackCtrlMessageCode.PlayBackCtrlErrorHandlerFinishImmediately);
    }

    private boolean getSeekbarMoveStatus() {
        return isMoveingSeekBar;
    }

    private void setSeekbarMoveStatus(boolean isMoving) {
        isMoveingSeekBar = isMoving;
    }

    /**
     * Called on the UI thread from mUpdateResults and from each timer tick; skipped during a drag
     * so the user's preview stays. Example: 125 s played of 5415 shows 00:02:05 and 01:28:10.
     */
    protected void updateScrubBarTime() {
        if (!getSeekbarMoveStatus()) {
            pcScrubbar.setProgress(currentTimeSec);
            pcCurPlaybTime.setText(String.format("%02d:%02d:%02d", currentTimeSec / 3600,
                            (currentTimeSec % 3600) / 60, (currentTimeSec % 60)));
            pcRemPlaybTime.setText(String.format("%02d:%02d:%02d", remainingTimeSec / 3600,
                            (remainingTimeSec % 3600) / 60, (remainingTimeSec % 60)));
        }
    }

    /**
     * Enables rewind only after more than 10 s and forward only while more than 60 s remain: at
     * currentTimeSec 10 rewind stays off, at 11 it turns on.
     */
    protected void updateButtonUsage() {
        if (currentTimeSec > SkipRwd10s) {
            pcBtSkipRwd10s.setEnabled(true);
        } else {
            pcBtSkipRwd10s.setEnabled(false);
        }
        if (remainingTimeSec > SkipFwd60s) {
            pc_BtSkipFwd60s.setEnabled(true);
        } else {
            pc_BtSkipFwd60s.setEnabled(false);
        }
    }

    /**
     * Synchronized on the activity; derives the remaining time from the fixed total and posts the
     * view refresh, e.g. total 5415 and count 100 give 5315.
     */
    synchronized protected void updateTimeCount(int timeCount) {
        Log.d(TAG, "updateTimeCount():" + timeCount + " TIME Adjust!");
        currentTimeSec = timeCount;
        remainingTimeSec = remainingTimeSecStartValue - currentTimeSec;
        mHandler.post(mUpdateResults);
    }

    /**
     * getPlaybackCounterFromDIGA() returns the DIGA playback counter if the
     * DIGA plays the expected content, otherwise returns '0'
     */
    private int getPlaybackCounterFromDIGA() {
        Log.d(TAG, "getPlaybackCounterFromDIGA()");
        PlaybackStatusObject bBSO = tvmode.requestGetPlaybackStatus();
        if (bBSO != null) {
            String currContentId = bBSO.getCurrentContentID();
            Log.d(TAG, "currContentId = " + currContentId);
            // Writes currentTimeSec before the content ID is checked, and the timer tick then
            // stores the returned value, so a mismatch leaves the counter at 0.
            currentTimeSec = Integer.parseInt(bBSO.getPlaybackCounter());
            Log.d(TAG, "currentTimeSec = " + currentTimeSec);
            if (currContentId.equals(contentBBR_Content_ID.substring(2, 10))) {
                return currentTimeSec;
            } else {
                Log.d(TAG, "wrong Content_ID -> what to do ?");
                return 0;
            }
        } else {
            Log.d(TAG, "bBSO == null !!!!!!!!!!!!!!!!!!!!");
            // A missing status is reported as code 9203 and still returns 0, so the caller's
            // counter drops to zero as well.
            sentMessage(9203);
            return 0;
        }
    }

    /**
     * Runs the start handshake off the UI thread: onPreExecute shows a cancellable wait dialog,
     * doInBackground sends the start request and polls for playing state 1, and onPostExecute
     * either reports errorCode or enables the controls and starts StreamCheck and TimeDisplay.
     */
    protected class BackgroundStart extends
            AsyncTask<String, Void, Boolean> {
        private static final String TAG = "PlaybackCtrl BackgroundStart";
        private String contentBBR_Content_ID = null;
        private String contentStorage = null;
        private PlaybackStatusObject bBSO = null;
        /**
         * Reported on any failure; stays 9105 unless the start reply has no error field, which
         * switches it to 9203.
         */
        private int errorCode = 9105;

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute()");
            pd = ProgressDialog.show(PlayBackCtrl.this,
                    getString(R.string.please_wait), contentName, true, true,
                    null);
        }

        @Override
        protected Boolean doInBackground(String... str) {
            Log.d(TAG, "doInBackground()");
            contentBBR_Content_ID = str[0];
            contentStorage = str[1];

            // Connect (DLNA) to content on DIGA
            int retryCount = 6;
            // Allows up to six start requests: each error "16" before the last waits 10 s and
            // retries, e.g. six replies of "16" count 6 down to 0 and fail after five waits.
            int startRetryCount = 6;
            // Leaves through a return, or when onDestroy has cancelled the task; a null tvmode
            // skips the loop and fails the start.
            while (tvmode != null && !isCancelled()) { // we will stay in this loop
                                     // until Stream is ready or
                                     // until startRetryCount times is
                                     // exhausted
                String[] result = tvmode.requestPlaybackStart(contentBBR_Content_ID,
                                contentStorage);
                // result[0] is only logged; a null error field fails the start at once with code
                // 9203.
                if (result[1] == null) {
                    errorCode = 9203;
                    return false;
                }
                String DLNAerrorCode = result[1];
                Log.d(TAG, "  status: " + result[0] + " error code " + DLNAerrorCode
                        + "retry " + startRetryCount);
                // The decrement only runs for error "16"; any other error value goes straight on
                // to the status loop below.
                if (DLNAerrorCode.equals("16") && --startRetryCount != 0) {
                    try {
                        Thread.sleep(10000); // wait 10s before trying to
                                             // repeat this play request
                    } catch (InterruptedException e) {
                        Log.d(TAG, "ERROR: Thread sleep FAILED");
                    }
                    continue;
                }
                Log.d(TAG, "retryCount (1) :" + startRetryCount);
                if (startRetryCount == 0) {
                    Log.d(TAG, "1st LOOP failed");
                    return false;
                }
                // Set as soon as the start request is answered, before the device confirms
                // playing; the status loop below only decides success.
                mpState = mpStateEnum.STARTED;
                // wait until the DIGA reports the playing state (1) or
                // until retryCount times is exhausted
                do {
                    // Polls at most six times, a second apart: state 1 on the sixth poll still
                    // succeeds with retryCount 1, a sixth non-1 state drops retryCount to 0 and
                    // fails, and a null status fails with the default code 9105.
                    bBSO = tvmode.requestGetPlaybackStatus();
                    if (bBSO == null) {
                        return false;
                    }
                    if (Integer.parseInt(bBSO.getPlaybackState()) != 1) {
                        try {
                            Thread.sleep(1000); // the device needs a moment to report playing
                        } catch (InterruptedException e) {
                            Log.d(TAG, "ERROR: Thread sleep FAILED");
                        }
                    }
                } while (Integer.parseInt(bBSO.getPlaybackState()) != 1 && --retryCount > 0);
                Log.d(TAG, "retryCount (2) :" + retryCount);
                if (retryCount == 0) {
                    Log.d(TAG, "2nd LOOP failed");
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            Log.d(TAG, "onPostExecute() : " + status);
            // On failure only the dialog is closed and the code sent; the controls stay disabled.
            if (!status) {
                pd.dismiss();
                sentMessage(errorCode);
            } else {
                // StreamCheck starts before the timer; a Thread can be started only once, and this
                // is the only start call for it.
                timeDisplay.setCountStep(Count1x);
                if (streamCheck != null) {
                    streamCheck.start();
                }
                pd.dismiss();
                updateButtonUsage();
                pc_BtPlaybackSpeed.setEnabled(true);
                pc_BtRwd.setEnabled(true);
                pc_BtStop.setEnabled(true);
                pc_BtPausePlay.setEnabled(true);
                pc_BtFwd.setEnabled(true);
                // Forcing an update makes the first tick take the device's counter before counting
                // on from it.
                timeDisplay.forceUpdateTime();
                timeDisplay.startCount();
            }
        }
    }

    /**
     * Polls the device every CheckTime ms, resynchronises the local counter, keeps the speed icon
     * in line with the reported state and drives mpState; view changes and transitional state
     * changes are posted through h to the activity's thread.
     */
    protected class StreamCheck extends Thread {
        private int playbackState = 0;
        private int tapeCounter;
        private PlaybackStatusObject bBSO = null;
        /**
         * Volatile so finishStreamCheck from the UI thread is seen; checked only once per loop,
         * after the sleep.
         */
        private volatile Boolean running = true;
        private boolean isFastWinding = false;
        private long difference;
        /**
         * Counts polls spent in GOING_TO_PAUSE or GOING_TO_START without the expected state; reset
         * whenever mpState is STARTED or PAUSED.
         */
        private int forceChangeCount = 0;
        final Handler h = new Handler();

        @Override
        public void run() {
            Log.d(TAG, "doInBackground()");
            // MAX_PRIORITY - 2 is 8, above the normal priority of 5.
            setPriority(MAX_PRIORITY - 2);
            while (running) {
                Log.d(TAG, "StreamCheck working");
                // Brackets the blocking status request so TimeDisplay can detect one that has not
                // returned for 30 ticks.
                requestPBActive = true;
                bBSO = tvmode.requestGetPlaybackStatus();
                requestPBActive = false;
                if (bBSO != null) {
                    Log.d(TAG, "StreamCheck result " + bBSO.toString());
                    playbackState = Integer.parseInt(bBSO.getPlaybackState());
                    tapeCounter = Integer.parseInt(bBSO.getPlaybackCounter());
                    // difference between the local counter and the DIGA
                    // playback counter
                    difference = timeDisplay.getCount() - tapeCounter;
                    Log.d(TAG, "tapeCounter " + tapeCounter + " :: difference " + difference + ":::"
                            + Math.abs(difference));
                    // More than 20 s of drift either way snaps the local counter to the device's:
                    // local 130 against device 100 gives 30 and a resync, while 115 gives 15 and
                    // none.
                    if (Math.abs(difference) > 20) {
                        timeDisplay.SetSilentTime(tapeCounter);
                        mHandler.post(mUpdateResults);
                    }
                    // State 3 is handled as the faster speed: seeing it while the flag is true
                    // switches icon, flag and count step to 1.3x, and any other state while the
                    // flag is false switches them back.
                    if ((getButtonSpeed() == true) && (playbackState == 3)) {
                        h.post(new Runnable() {
                            public void run() {
                                pc_BtPlaybackSpeed
                                        .setImageResource(R.drawable.android_13x);
                                buttonSpeed = false;
                                timeDisplay.setCountStep(buttonSpeed);
                                timeDisplay.forceUpdateTime();
                            }
                        });
                    } else if ((getButtonSpeed() == false) && (playbackState != 3)) {
                        h.post(new Runnable() {
                            public void run() {
                                pc_BtPlaybackSpeed.setImageResource(R.drawable.android_1x);
                                buttonSpeed = true;
                                timeDisplay.setCountStep(buttonSpeed);
                            }
                        });
                    }
                    // Each case compares the local intent in mpState with the reported state;
                    // state 0 closes the activity in all four handled cases.
                    switch (mpState) {
                        case STARTED:
                            Log.d(TAG, "StreamCheck STARTED [" + playbackState + "]");
                            forceChangeCount = 0;
                            switch (playbackState) {
                                case 0:
                                    Log.d(TAG, "StreamCheck --> FINISH");
                                    sentMessageByEnum(playBackCtrlMessageCode.PlayBackCtrlErrorHandlerFinishImmediately);
                                    break;
                                case 1:
                                    if (true == isFastWinding) {
                                        Log.d(TAG, "fastWinding STOPPED");
                                        timeDisplay.forceUpdateTime();
                                        isFastWinding = false;
                                    }
                                    // Compares the same eight characters as
                                    // getPlaybackCounterFromDIGA; a different ID closes the
                                    // activity.
                                    if (bBSO.getCurrentContentID().equals(
                                            contentBBR_Content_ID.substring(2, 10))) {
                                        Log.d(TAG, "content id OK");
                                    } else {
                                        Log.d(TAG, "wrong Content_ID -> close APP");
                                        sentMessageByEnum(playBackCtrlMessageCode.PlayBackCtrlErrorHandlerFinishImmediately);
                                    }
                                    break;
                                case 2:
                                    Log.d(TAG, "set PLAY icon --> stream is pausing");
                                    // Set here on the polling thread, unlike the transitional
                                    // cases, whose state change waits in a posted runnable.
                                    mpState = mpStateEnum.PAUSED;
                                    timeDisplay.SetSilentTime(tapeCounter);
                                    h.post(new Runnable() {
                                        public void run() {
                                            pc_BtPausePlay
                                                    .setImageResource(R.drawable.android_play_icon);
                                            Log.d(TAG, "set to PLAY icon");
                                        }
                                    });
                                    mHandler.post(mUpdateResults);
                                    break;
                                case 3:
                                    // State 3 marks winding without a forced update, while 4 to 7
                                    // also force one on every poll; returning to state 1 from
                                    // winding forces one more.
                                    isFastWinding = true;
                                    Log.d(TAG, "fastWinding ONGOING");
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    isFastWinding = true;
                                    Log.d(TAG, "fastWinding ONGOING");
                                    timeDisplay.forceUpdateTime();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case PAUSED:
                            Log.d(TAG, "StreamCheck PAUSED [" + playbackState + "]");
                            forceChangeCount = 0;
                            switch (playbackState) {
                                case 1:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    Log.d(TAG, "set PAUSE icon --> stream is running");
                                    mpState = mpStateEnum.STARTED;
                                    h.post(new Runnable() {
                                        public void run() {
                                            pc_BtPausePlay
                                                    .setImageResource(R.drawable.android_pause_icon);
                                            timeDisplay.forceUpdateTime();
                                            timeDisplay.startCount();
                                            Log.d(TAG, "set to PAUSE icon");
                                        }
                                    });
                                    break;
                                case 2:
                                    // While paused any drift at all is corrected, not just more
                                    // than 20 s.
                                    if (difference != 0) {
                                        timeDisplay.SetSilentTime(tapeCounter);
                                        mHandler.post(mUpdateResults);
                                    }
                                    break;
                                case 0:
                                    Log.d(TAG, "StreamCheck --> FINISH");
                                    forceChangeCount = 0;
                                    sentMessageByEnum(playBackCtrlMessageCode.PlayBackCtrlErrorHandlerFinishImmediately);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case GOING_TO_PAUSE:
                            if (playbackState == 2) {
                                h.post(new Runnable() {
                                    public void run() {
                                        pc_BtPausePlay
                                                .setImageResource(R.drawable.android_play_icon);
                                        pc_BtPausePlay.setEnabled(true);
                                        mpState = mpStateEnum.PAUSED;
                                    }
                                });
                                break;
                            }
                            // State 0 sends the finish message but does not break, so the force
                            // counter still advances on this poll.
                            if (playbackState == 0) {
                                Log.d(TAG, "StreamCheck --> FINISH");
                                sentMessageByEnum(playBackCtrlMessageCode.PlayBackCtrlErrorHandlerFinishImmediately);
                            }
                            // Post-increment: counts 0, 1 and 2 keep waiting, so the fourth
                            // unconfirmed poll, about 8 s with CheckTime 2000, forces the button
                            // back to STARTED.
                            if (forceChangeCount++ >= 3) {
                                forceChangeCount = 0;
                                h.post(new Runnable() {
                                    public void run() {
                                        pc_BtPausePlay
                                                .setImageResource(R.drawable.android_pause_icon);
                                        pc_BtPausePlay.setEnabled(true);
                                        mpState = mpStateEnum.STARTED;
                                        timeDisplay.forceUpdateTime();
                                        timeDisplay.startCount();
                                    }
                                });
                            }
                            break;
                        case GOING_TO_START:
                            if (playbackState == 1) {
                                h.post(new Runnable() {
                                    public void run() {
                                        pc_BtPausePlay
                                                .setImageResource(R.drawable.android_pause_icon);
                                        pc_BtPausePlay.setEnabled(true);
                                        mpState = mpStateEnum.STARTED;
                                        timeDisplay.forceUpdateTime();
                                        timeDisplay.startCount();
                                    }
                                });
                                break;
                            }
                            if (playbackState == 0) {
                                Log.d(TAG, "StreamCheck --> FINISH");
                                sentMessageByEnum(playBackCtrlMessageCode.PlayBackCtrlErrorHandlerFinishImmediately);
                            }
                            // After the same four polls the button follows the device: state 2
                            // settles on PAUSED, anything else on STARTED.
                            if (forceChangeCount++ >= 3) {
                                forceChangeCount = 0;
                                if (playbackState == 2) {
                                    h.post(new Runnable() {
                                        public void run() {
                                            pc_BtPausePlay
                                                    .setImageResource(R.drawable.android_play_icon);
                                            pc_BtPausePlay.setEnabled(true);
                                            mpState = mpStateEnum.PAUSED;
                                        }
                                    });
                                } else {
                                    h.post(new Runnable() {
                                        public void run() {
                                            pc_BtPausePlay
                                                    .setImageResource(R.drawable.android_pause_icon);
                                            pc_BtPausePlay.setEnabled(true);
                                            mpState = mpStateEnum.STARTED;
                                            timeDisplay.forceUpdateTime();
                                            timeDisplay.startCount();
                                        }
                                    });
                                }
                            }
                            break;
                        default:
                            Log.d(TAG, "CHECK :: default condition in StreamCheck ::");
                    }
                    try {
                        // An interrupt from the pause button ends this sleep early; the empty
                        // catch lets the loop poll again at once.
                        Thread.sleep(CheckTime);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // A missing status ends polling for good after reporting 9203, since the
                    // thread cannot be started again.
                    Log.d(TAG, "StreamCheck --> FINISH");
                    sentMessage(9203);
                    break;
                }
            }
            Log.d(TAG, "STREAM CHECK TERMINATES");
            isFastWinding = false;
        }

        /**
         * Only clears the flag; the loop exits after its current request and sleep.
         */
        protected void finishStreamCheck() {
            this.running = false;
        }
    }

    /**
     * Keeps the on-screen position moving between polls with a self-rescheduling task on
     * timerHandler; each tick adds one second in playing states, at a step of 1000 ms or 769 ms,
     * and doubles as a watchdog for status requests that do not return.
     */
    protected class TimeDisplay {
        private Handler timerHandler = new Handler();
        private int countStepTime = CountStep1x;
        /**
         * Set by forceUpdateTime from any thread; the next tick reads the device's counter once
         * and clears it.
         */
        private volatile boolean updateCounter = false;
        private volatile int terminateCounter = 0;
        private volatile boolean terminateTimeDisplay = false;
        private Runnable mUpdateTimeTask = new Runnable() {
            // Removing first collapses duplicate ticks queued by extra startCount calls into one,
            // and the terminate check ends the chain after finishTimeDisplay.
            public void run() {
                stopCount();
                if (true == terminateTimeDisplay) {
                    return;
                }
                startCount();
                if(true == requestPBActive) {
                    terminateCounter++;
                    Log.d(TAG, "terminateCounter" + terminateCounter);
                } else {
                    terminateCounter = 0;
                }
                // Thirty consecutive ticks with a request outstanding, about 30 s at 1x or 23 s at
                // 1.3x, report code 9201 and stop the timer until startCount is called again.
                if (terminateCounter >= 30) {
                    Log.d(TAG, "No response by DIGA");
                    terminateCounter = 0;
                    stopCount();
                    sentMessage(9201);
                    return;
                } else {
                    // Counts only for recorded TV or radio and only until one second short of the
                    // total: with 5415 the count stops once it reaches 5414.
                    if (((contentProfile.contentEquals(contentType.RecordedTV.toString())) || (contentProfile
                            .contentEquals(contentType.RecordedRadio.toString())))
                            && ((currentTimeSec) < (remainingTimeSecStartValue - 1))) {
                        if (true == updateCounter) {
                            currentTimeSec = getPlaybackCounterFromDIGA();
                            updateCounter = false;
                            Log.d(TAG, "force update time");
                        }
                        // Only STARTED with states 1, 3 or 4 advances the count; the fall-through
                        // into default adds nothing.
                        switch (mpState) {
                            case STARTED:
                                switch(streamCheck.playbackState){
                                    case 1:
                                    case 3:
                                    case 4:
                                        currentTimeSec++;
                                    default:
                                        break;
                                }
                            default:
                                break;
                        }
                        // updateTimeCount derives the remaining time and posts mUpdateResults,
                        // which also refreshes the skip buttons.
                        updateTimeCount(currentTimeSec);
                        updateScrubBarTime();
                    }
                }
            }
        };

        public TimeDisplay() {
            Log.d(TAG, "TIMEDISPLAY CREATED");
        }

        /**
         * Changes the count without a refresh; callers post mUpdateResults themselves where the
         * view must change at once.
         */
        public void SetSilentTime(int time) {
            currentTimeSec = time;
        }

        protected void forceUpdateTime() {
            this.updateCounter = true;
        }

        /**
         * Takes effect from the next scheduled tick; a tick already queued keeps its old delay.
         */
        private void setCountStep(boolean rate) {
            Log.d(TAG, "setCountStep()");
            if (rate == Count1x) {
                countStepTime = CountStep1x;
            } else {
                countStepTime = CountStep13x;
            }
        }

        private void startCount() {
            timerHandler.postDelayed(mUpdateTimeTask, countStepTime);
        }

        private void stopCount() {
            timerHandler.removeCallbacks(mUpdateTimeTask);
        }

        private int getCount() {
            Log.d(TAG, "getCount()");
            return currentTimeSec;
        }

        /**
         * terminateTimeDisplay stays set, so no later tick can restart the timer.
         */
        protected void finishTimeDisplay() {
            Log.d(TAG, "finishTimeDisplay()");
            terminateCounter = 0;
            this.terminateTimeDisplay = true;
            stopCount();
        }
    }

    /**
     * Only logs; the super call is required by Activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()");
    }
}
