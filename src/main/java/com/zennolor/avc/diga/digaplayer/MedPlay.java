/*
 * Plays one stream and keeps the screen in step with it. onCreate reads the extras and wires up
 * the controls, then calls startStream, which builds a new MedPlay_Control and MedPlay_TimeDisplay
 * every time a stream starts. A seek exits the current control and starts a new stream at the
 * chosen second. The control, the time display and the error handlers report back only through
 * medPlayMessageHandler as Bundles: string codes go to handleCode, and int values update the time,
 * show an alert, rewrite the URL or set the next start second. Only one
 * MedPlay_ErrorHandlerManageError runs at a time, and its MedPlayStartStream code restarts
 * playback. Once onDestroy sets inShutdown, all later messages are dropped.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.contentType;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageCode;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageTransmitter;

/**
 * Plays a live channel or a recording on this device. The stream of the recorder goes through the
 * local server of MedPlay_Control to the player; MedPlay shows it, drives the controls and
 * answers the messages of the control, the time display and the error handlers.
 */
public class MedPlay extends Activity {
    /**
     * Log tag for this activity.
     */
    private static final String TAG = "MedPlay";
    /**
     * showError shows an alert only for codes from 9001 to 9203 inclusive; any other code is only
     * logged.
     */
    private static final int ERROR_RANGE_START = 9001;
    private static final int ERROR_RANGE_END = 9203;
    private static final int SkipFwd30s = 30; // the skip time of the >> button
    private static final int SkipRwd10s = 10; // the skip time of the << button

    /**
     * State of the playback, kept by MedPlay_Control.
     */
    public enum mpStateEnum {
        /**
         * The play/pause button acts only in STARTED and PAUSED; in any other state a tap does
         * nothing.
         */
        IDLE, INITIALIZED, PREPARING, STARTED, PAUSED, END
    }

    private SharedObjectsApp sharedObjs = null;
    private String contentURL = null;
    private String contentName = null;
    private String contentProfile = null;
    /**
     * Length in seconds. It is also the scrubbar maximum and the upper bound for seeks.
     */
    private int durationSec = 0;
    /**
     * Second at which the next startStream begins. Seeks and MedPlayNewStreamStartTime messages
     * change it.
     */
    private int startTimeSec = 0;
    /**
     * Last second reported by the time display; the skip buttons count from it.
     */
    private int currentTimeSec = 0;
    private boolean recorded = false;

    private SurfaceView mpSurface = null;
    private ImageView mpRadioImage = null;
    private ImageButton mpBtPlayPause = null;
    private ImageButton mpBtFwd = null;
    private ImageButton mpBtRwd = null;
    private SeekBar mpScrubbar = null;
    private TextView mpCurPlaybTime = null;
    private TextView mpRemPlaybTime = null;
    /**
     * True while the user drags the thumb, so time reports do not pull the bar away from the
     * finger.
     */
    private boolean isMovingSeekBar = false;

    private MedPlay_Control.supported_streaming_protocols protocol = null;
    private MedPlay_Control mpControl = null;
    /**
     * Non-null while a recovery runs; onStreamError ignores further errors until
     * MedPlayStartStream clears it.
     */
    private MedPlay_ErrorHandlerManageError errorManager = null;
    private MedPlay_ErrorHandlerShowAlert errorAlert = null;
    /**
     * Loading dialog of startStream. It can be cancelled, which finishes the activity.
     */
    private ProgressDialog pd = null;
    /**
     * Non-cancellable dialog, shown and removed on request of the control.
     */
    private ProgressDialog pleaseWait = null;
    /**
     * Set first in onDestroy so that handler messages and errors from stopping threads are
     * ignored.
     */
    private boolean inShutdown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.medplay);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Requires the application class to be SharedObjectsApp; any other class throws
        // ClassCastException.
        sharedObjs = (SharedObjectsApp) getApplication();

        Bundle bundle = getIntent().getExtras();
        // The extras must hold contentProfile, contentDuration and contentTimeSeek; a missing one
        // makes the lines below throw.
        contentURL = bundle.getString("contentURL");
        contentName = bundle.getString("contentName");
        contentProfile = bundle.getString("contentProfile");
        // Only the RecordedTV and RecordedRadio profiles count as recordings. This decides whether
        // seeking is allowed and whether stream completion closes the player.
        recorded = contentProfile.contentEquals(contentType.RecordedTV.toString())
                || contentProfile.contentEquals(contentType.RecordedRadio.toString());
        // Duration is "H:M:S", e.g. "1:02:03" gives 3723 s; live content passes "00:00:00".
        String[] durationParts = bundle.getString("contentDuration").split("[:]+");
        // The split accepts runs of colons, so "1::02:03" reads like "1:02:03"; fewer than three
        // parts throws ArrayIndexOutOfBoundsException.
        durationSec = Integer.parseInt(durationParts[0]) * 3600 + Integer.parseInt(durationParts[1]) * 60
                + Integer.parseInt(durationParts[2]);
        // Seconds as a decimal string; anything else throws NumberFormatException.
        startTimeSec = Integer.parseInt(bundle.getString("contentTimeSeek"));
        currentTimeSec = startTimeSec;

        mpSurface = (SurfaceView) findViewById(R.id.mp_Surface);
        mpRadioImage = (ImageView) findViewById(R.id.mp_RadioImage);
        mpBtPlayPause = (ImageButton) findViewById(R.id.mp_BtPlayPause);
        mpBtFwd = (ImageButton) findViewById(R.id.mp_BtFwd);
        mpBtRwd = (ImageButton) findViewById(R.id.mp_BtRwd);
        mpScrubbar = (SeekBar) findViewById(R.id.mp_Scrubbar);
        mpCurPlaybTime = (TextView) findViewById(R.id.mp_CurrentPlaybackTime);
        mpRemPlaybTime = (TextView) findViewById(R.id.mp_RemainingPlaybackTime);

        // Only surface creation is passed on, to whichever control is current at that moment; with
        // no control the event is dropped.
        mpSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                if (mpControl != null) {
                    mpControl.surfaceCreated(holder);
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // The icon always shows the action of the next tap: the play icon while paused, the pause
        // icon while playing.
        mpBtPlayPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mpControl == null) {
                    return;
                }
                if (mpControl.getState() == mpStateEnum.STARTED) {
                    mpControl.pause();
                    mpBtPlayPause.setImageResource(R.drawable.android_play_icon);
                } else if (mpControl.getState() == mpStateEnum.PAUSED) {
                    mpControl.start();
                    mpBtPlayPause.setImageResource(R.drawable.android_pause_icon);
                }
            }
        });
        mpBtFwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // From second 100 this asks for 130; seekTo clamps it to the length.
                seekTo(currentTimeSec + SkipFwd30s);
            }
        });
        mpBtRwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                seekTo(currentTimeSec - SkipRwd10s);
            }
        });
        findViewById(R.id.mp_BtListRec).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Progress is counted in seconds, so the bar position equals the playback second.
        mpScrubbar.setMax(durationSec);
        mpScrubbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
                isMovingSeekBar = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                isMovingSeekBar = false;
                // Seeking only on release restarts the stream once per drag rather than on every
                // movement.
                seekTo(seekBar.getProgress());
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isMovingSeekBar) {
                    // Only drags update the labels here; handler updates call showTime themselves.
                    showTime(progress);
                }
            }
        });
        // Only recordings can be wound; live content shows the controls for play and pause.
        int seekVisibility = recorded ? View.VISIBLE : View.INVISIBLE;
        mpScrubbar.setVisibility(seekVisibility);
        mpBtFwd.setVisibility(seekVisibility);
        mpBtRwd.setVisibility(seekVisibility);
        mpCurPlaybTime.setVisibility(seekVisibility);
        mpRemPlaybTime.setVisibility(seekVisibility);
        // Controls stay disabled until MedPlayStreamStartSuccess arrives.
        setControlsEnabled(false);
        showTime(currentTimeSec);

        // The protocol is picked once and reused for every restart.
        protocol = new MedPlay_ICS_HLS_workaround_check().getStreaming_protocol();
        startStream();
    }

    /**
     * Starts the stream at startTimeSec with a new control and time display.
     */
    private void startStream() {
        Log.d(TAG, "startStream(), " + startTimeSec);
        // Closing a previous loading dialog keeps restarts from stacking dialogs.
        dismissDialog(pd);
        pd = ProgressDialog.show(this, getString(R.string.please_wait), contentName, true, true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        setControlsEnabled(false);
        // The pause icon is shown because a new stream starts playing.
        mpBtPlayPause.setImageResource(R.drawable.android_pause_icon);
        mpControl = new MedPlay_Control(this, mpSurface, mpRadioImage, medPlayMessageHandler, protocol);
        // init must run before startStream on the same control.
        mpControl.init(contentProfile);
        // The time display counts from startTimeSec up to durationSec and reports each second to
        // the handler.
        MedPlay_TimeDisplay timeDisplay = new MedPlay_TimeDisplay(durationSec, startTimeSec,
                medPlayMessageHandler, mpControl, protocol);
        // <recorder URL>:<start>:<end>:<profile>, split on ':' by the local servers
        mpControl.startStream(contentURL + ":" + startTimeSec + ":" + durationSec + ":" + contentProfile,
                timeDisplay);
    }

    /**
     * Clearing the reference makes the button handlers and seekTo ignore input until the next
     * startStream.
     */
    private void stopStream() {
        if (mpControl != null) {
            mpControl.exit();
            mpControl = null;
        }
    }

    /**
     * Plays the recording from the given second on.
     */
    private void seekTo(int timeSec) {
        // Seeks are ignored for live content and while no control exists, such as during error
        // recovery.
        if (!recorded || mpControl == null) {
            return;
        }
        stopStream();
        // With a length of 3600, a request for 3620 becomes 3599 and -5 becomes 0.
        startTimeSec = Math.max(0, Math.min(timeSec, durationSec - 1));
        currentTimeSec = startTimeSec;
        // The new time is shown at once, before the new stream reports any.
        showTime(currentTimeSec);
        startStream();
    }

    /**
     * Sizes the surface to the aspect ratio of the video within its parent.
     */
    public void setVideoAspect() {
        // Does nothing until the control knows the video size.
        if (mpControl == null || mpControl.getVideoWidth() == 0 || mpControl.getVideoHeight() == 0) {
            return;
        }
        View parent = (View) mpSurface.getParent();
        int width = parent.getWidth();
        int height = parent.getHeight();
        // The parent has zero size before layout, so nothing is resized then.
        if (width == 0 || height == 0) {
            return;
        }
        float videoAspect = (float) mpControl.getVideoWidth() / mpControl.getVideoHeight();
        ViewGroup.LayoutParams params = mpSurface.getLayoutParams();
        // The video fills the parent's height when the parent is wider than the video. For a
        // 1280x720 parent and a 4:3 video, 1280 > 960, so the surface becomes 960x720. For a
        // 720x1280 parent the width is kept and the surface becomes 720x540.
        if (width > height * videoAspect) {
            params.width = (int) (height * videoAspect);
            params.height = height;
        } else {
            params.width = width;
            params.height = (int) (width / videoAspect);
        }
        mpSurface.setLayoutParams(params);
    }

    private void setControlsEnabled(boolean enabled) {
        mpBtPlayPause.setEnabled(enabled);
        mpBtFwd.setEnabled(enabled);
        mpBtRwd.setEnabled(enabled);
        mpScrubbar.setEnabled(enabled);
    }

    private void showTime(int timeSec) {
        // Remaining time is clamped at zero, so a position past the end shows 00:00:00.
        int rem = Math.max(0, durationSec - timeSec);
        // 3723 s shows as "01:02:03". Hours are not wrapped, so 100 hours or more take three
        // digits.
        mpCurPlaybTime.setText(String.format("%02d:%02d:%02d", timeSec / 3600, (timeSec % 3600) / 60, timeSec % 60));
        mpRemPlaybTime.setText(String.format("%02d:%02d:%02d", rem / 3600, (rem % 3600) / 60, rem % 60));
    }

    private void dismissDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showError(int errorCode) {
        // Nothing is shown during shutdown or for codes outside the range.
        if (inShutdown || errorCode < ERROR_RANGE_START || errorCode > ERROR_RANGE_END) {
            Log.d(TAG, "error not shown: " + errorCode);
            return;
        }
        dismissDialog(pd);
        dismissDialog(pleaseWait);
        // Only one alert is kept; a new error replaces the old one.
        if (errorAlert != null) {
            errorAlert.removeAlert();
        }
        errorAlert = new MedPlay_ErrorHandlerShowAlert(this, medPlayMessageHandler, contentProfile);
        errorAlert.displayVideoView(String.valueOf(errorCode));
    }

    /**
     * The stream failed: the error handler asks the recorder for the reason. For live content it
     * retries until the recorder streams again and then restarts the stream.
     */
    private void onStreamError() {
        // A second error during a running recovery is ignored.
        if (inShutdown || errorManager != null) {
            return;
        }
        // The position is read from the control before it is stopped; without a control the last
        // reported second is used.
        String streamTime = String.valueOf(mpControl != null ? mpControl.getStreamTime() : currentTimeSec);
        stopStream();
        dismissDialog(pleaseWait);
        errorManager = new MedPlay_ErrorHandlerManageError(medPlayMessageHandler, sharedObjs, contentProfile,
                contentURL, streamTime, errorAlert != null);
        errorManager.start();
    }

    private void stopErrorManager() {
        if (errorManager != null) {
            errorManager.exit();
            errorManager = null;
        }
    }

    /**
     * Codes arrive as the names of medPlayMessageCode constants, so they are compared as strings.
     */
    private void handleCode(String code) {
        if (code.equals(medPlayMessageCode.MedPlayRemoveDialog.toString())) {
            dismissDialog(pd);
        } else if (code.equals(medPlayMessageCode.MedPlayStreamStartSuccess.toString())) {
            dismissDialog(pd);
            setControlsEnabled(true);
        } else if (code.equals(medPlayMessageCode.MedPlayShowPleaseWait.toString())) {
            // A second request while the dialog is showing does not open another one.
            if (pleaseWait == null || !pleaseWait.isShowing()) {
                pleaseWait = ProgressDialog.show(this, "", getString(R.string.please_wait), true, false);
            }
        } else if (code.equals(medPlayMessageCode.MedPlayRemovePleaseWait.toString())) {
            dismissDialog(pleaseWait);
        } else if (code.equals(medPlayMessageCode.MedPlayStreamError.toString())
                || code.equals(medPlayMessageCode.MedPlayAvserverStreamError.toString())) {
            onStreamError();
        } else if (code.equals(medPlayMessageCode.MedPlayStreamComplete.toString())) {
            // When a recording ends, the player closes. When live content ends, it is treated as
            // an error and goes into recovery.
            if (recorded) {
                finish();
            } else {
                onStreamError();
            }
        } else if (code.equals(medPlayMessageCode.MedPlayStartStream.toString())) {
            // The finished error manager is cleared before restarting so that a later error can
            // start a new recovery.
            stopErrorManager();
            if (!inShutdown) {
                startStream();
            }
        } else if (code.equals(medPlayMessageCode.MedPlayErrorHandlerFinishImmediately.toString())) {
            finish();
        } else {
            Log.d(TAG, "message: " + code);
        }
    }

    /**
     * Created with the looper of the thread that builds the activity, so every message is handled
     * on the UI thread.
     */
    final Handler medPlayMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (inShutdown) {
                return;
            }
            // One message may carry codes under several sender keys; all of them are handled, in
            // this order.
            for (medPlayMessageTransmitter key : new medPlayMessageTransmitter[] {
                    medPlayMessageTransmitter.MedPlay, medPlayMessageTransmitter.MedPlayAvServerByEnum,
                    medPlayMessageTransmitter.MedPlayErrorHandlerByEnum }) {
                String code = data.getString(key.toString());
                if (code != null) {
                    handleCode(code);
                }
            }
            // Int values are tested with containsKey: 0 is a value that is really sent.
            if (data.containsKey(medPlayMessageTransmitter.MedPlayTimeDisplay.toString())) {
                currentTimeSec = data.getInt(medPlayMessageTransmitter.MedPlayTimeDisplay.toString());
                if (!isMovingSeekBar) {
                    mpScrubbar.setProgress(currentTimeSec);
                    showTime(currentTimeSec);
                }
            }
            if (data.containsKey(medPlayMessageTransmitter.MedPlayAvServer.toString())) {
                showError(data.getInt(medPlayMessageTransmitter.MedPlayAvServer.toString()));
            }
            if (data.containsKey(medPlayMessageTransmitter.MedPlayErrorHandler.toString())) {
                showError(data.getInt(medPlayMessageTransmitter.MedPlayErrorHandler.toString()));
            }
            if (data.containsKey(medPlayMessageTransmitter.MedPlayNewPI.toString())) {
                // Replaces each "PI=" value up to the next '&' with the new number, for example
                // "PI=3&x=1" becomes "PI=7&x=1". A URL without "PI=" stays unchanged. The new
                // value is used from the next startStream on.
                contentURL = contentURL.replaceAll("PI=[^&]*",
                        "PI=" + data.getInt(medPlayMessageTransmitter.MedPlayNewPI.toString()));
            }
            if (data.containsKey(medPlayMessageTransmitter.MedPlayNewStreamStartTime.toString())) {
                // Only stored here; it takes effect at the next startStream.
                startTimeSec = data.getInt(medPlayMessageTransmitter.MedPlayNewStreamStartTime.toString());
            }
        }
    };

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        inShutdown = true;
        // The error manager is stopped before the stream so that it cannot ask for a restart while
        // the activity closes.
        stopErrorManager();
        stopStream();
        dismissDialog(pd);
        dismissDialog(pleaseWait);
        if (errorAlert != null) {
            errorAlert.removeAlert();
            errorAlert = null;
        }
        super.onDestroy();
    }
}
