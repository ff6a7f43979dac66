package com.zennolor.avc.diga.digaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * The Class MedPlay_Control.<br>
 * class for controlling media play progress.<br>
 */
class MedPlay_Control extends SurfaceView implements
        Player.EventListener, SimpleExoPlayer.VideoListener
{
    // used classes
    public SimpleExoPlayer player;
    private final SurfaceView surface;
    private final ImageView musicImage;
    private final MedPlay medplay;
    private final Handler medPlayMessageHandler;
    private final supported_streaming_protocols used_streaming_protocol;

    private final int AV_SERVER_TIMEOUT = 1000; // ms

    private MedPlay.mpStateEnum mediaPlayerState = MedPlay.mpStateEnum.IDLE;
    private MedPlayAvServer medPlayAvServer = null;
    private MedPlayAvServer_HLS_Proxy medPlayAvServer_HLS = null;
    private MedPlay_TimeDisplay medPlayTimeDisplay = null;

    private String medPlayServerlUrl = null;
    private String contentProfile=null;

    private boolean inShutdown = false;
    private MedPlay_Message messageToMedPlay = null;

    // timer for the please wait message while buffering
    private TimeFinish pleaseWaitTimer = null;


    private static final String TAG = MedPlay_Control.class.getSimpleName();

    /**
     * supported streaming protocols
     */
    public enum supported_streaming_protocols
    {
        HTTP_LIVE_STREAMING,
        HTTP_PROGRESSIVE_STREAMING
    }

    /**
     * Constructor of MediaPlayerControl class.<br>
     *
     * @param medplay MedPlay activity
     * @param surface surface for video rendering
     * @param musicImage image for music rendering
     * @param medPlayMessageHandler message handler for receiving messages of
     *                              child's
     * @param used_streaming_protocol used streaming protocol supported_streaming_protocols
     *
     */
    public MedPlay_Control(MedPlay medplay, SurfaceView surface,
            ImageView musicImage,
            final Handler medPlayMessageHandler,
            final supported_streaming_protocols used_streaming_protocol)
    {
        // The activity is passed as the view Context. Video is rendered into the separate surface
        // argument.
        super(medplay);
        Log.d(TAG,"MediaPlayerControl()");

        this.medplay = medplay;
        this.surface = surface;
        this.musicImage = musicImage;
        this.medPlayMessageHandler = medPlayMessageHandler;
        this.used_streaming_protocol = used_streaming_protocol;

        // create a message instance for sending message to
        // media player activity
        setMessageToMedPlay(new MedPlay_Message(medPlayMessageHandler));

        // The music image is centered without scaling and keeps its aspect ratio through adjusted
        // bounds.
        getMusicImage().setScaleType(ImageView.ScaleType.CENTER);
        getMusicImage().setAdjustViewBounds(true);

        Log.d(TAG,"MediaPlayerControl() exit");
    }

    /**
     * Initialize the ExoPlayer.<br>
     *
     * @param contentProfile DIGA server content profile<br>
     * supported_protocols
     *
     */
    protected void init(String contentProfile)
    {
        Log.d(TAG,"init()");

        setContentProfile_MedPlayControl(contentProfile);

        Context context = medplay.getApplicationContext();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        // The player uses adaptive track selection driven by its own bandwidth meter. It must
        // exist before initPlayer() or surfaceCreated() are called.
        player = ExoPlayerFactory.newSimpleInstance(context,
                new DefaultTrackSelector(adaptiveTrackSelectionFactory));

        // Registering for both player events and video size events is what drives
        // startVideoPlayback and the buffering timer.
        player.addListener(this);
        player.addVideoListener(this);

        Log.d(TAG,"init() exit");
    }

    public void setContentProfile(String contentProfile)
    {
        Log.d(TAG,"setContentProfile(): " + contentProfile);

        setContentProfile_MedPlayControl(contentProfile);
    }

    public void start()
    {
        Log.d(TAG,"start()");

        // The counter resumes before the player is told to play. The state becomes STARTED even
        // when player is null.
        startCountTimeDisplay();

        try
        {
            if (player!=null)
                player.setPlayWhenReady(true);
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "mediaPlayer.start():" + e);
        }

        setState(MedPlay.mpStateEnum.STARTED);
    }

    public void pause()
    {
        Log.d(TAG,"pause()");

        // PAUSED is set before playback stops, so a READY callback in between cannot start the
        // counter or playback again.
        setState(MedPlay.mpStateEnum.PAUSED);
        stopCountTimeDisplay();

        try
        {
            if (player!=null)
                player.setPlayWhenReady(false);
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "mediaPlayer.pause():" + e);
        }
    }


    /**
     * LOCAL: reset player.<br>
     *
     */
    private void reset()
    {
        Log.d(TAG,"reset()");

        // flags
        setState(MedPlay.mpStateEnum.IDLE);

        // delete avServer instance
        exitMedPlayAvServer();

        // hide the surface
        setSurfaceOff();

        // hide the music image
        setMusicImageOff();

        // stop count time display
        stopCountTimeDisplay();

        // remove the dialog box
        sentMessage(SharedObjectsApp.medPlayMessageCode.MedPlayRemoveDialog);
    }


    /**
     * LOCAL: Initialize the player.<br>
     *
     */
    public void initPlayer(String myURL)
    {
        Context context = medplay.getApplicationContext();

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The user agent is built from the app name resource. The bandwidth meter is a new
        // instance, separate from the one used for track selection in init().
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(context,
                Util.getUserAgent(context,
                context.getString(R.string.app_name)), bandwidthMeter);

        MediaSource videoSource = null;

        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_LIVE_STREAMING)
        {
            videoSource = new HlsMediaSource(Uri.parse(myURL),
                    dataSourceFactory, null, null);
        }

        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING)
        {
            DefaultExtractorsFactory extractorsFactory =
                    new DefaultExtractorsFactory();

            videoSource = new ExtractorMediaSource(Uri.parse(myURL),
                    dataSourceFactory, extractorsFactory, null, null);
        }

        // prepare() is called with resetPosition and resetState both false. init() must have run
        // first, otherwise player is null here. videoSource stays null if the protocol matches
        // neither branch.
        player.prepare(videoSource, false, false);

        // The video is rendered into the surface passed to the constructor, not into this view
        // itself.
        player.setVideoSurfaceView(surface);
    }

    /**
     * LOCAL: start a HTTP streaming.<br>
     *
     * @param myUrl URL of the streaming content
     * @param timeDisplay timer for count up the time
     *
     */
    public void startStream(final String myUrl,
                           MedPlay_TimeDisplay timeDisplay)
    {
        Log.d(TAG,"startStream(), myURL(): " + myUrl);

        // if contentProfile is music, show the music image
        if (getContentProfile().contentEquals(SharedObjectsApp.
                contentType.RecordedRadio.toString()) ||
                getContentProfile().contentEquals(SharedObjectsApp.
                contentType.LiveRadio.toString())) {

            // show the music image
            setMusicImageOn();

            // hide the mediaDisplay
            setSurfaceOff();
        }
        else {
            // hide the music image
            setMusicImageOff();

            // show the surface
            setSurfaceOn();
        }

        /*
         *  HTTP LIVE STREAMING
         */
        boolean error = false;
        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_LIVE_STREAMING) {

            Log.d(TAG, "HLS streaming !!!");

            // A fresh HLS proxy replaces any earlier one without stopping it first.
            setMedPlayAvServer_HLS(
                    new MedPlayAvServer_HLS_Proxy(medPlayMessageHandler));

            if (getMedPlayAvServer_HLS()!=null)
            {
                MedPlayAvServer_Error.avServerError myAvServerError =
                        getMedPlayAvServer_HLS().init();
                if (myAvServerError == MedPlayAvServer_Error.avServerError.
                        AVSERVER_NO_ERROR)
                {
                    if (getMedPlayAvServer_HLS().
                        getMedPlayAvServer_HLS_Proxy_status()==
                        MedPlayAvServer_Error.avServerError.
                        AVSERVER_NO_ERROR)
                    {
                        if (getMedPlayAvServer_HLS()!=null)
                        {
                            // set time display
                            setTimeDisplay(timeDisplay);

                            // start the avServerHLS
                            getMedPlayAvServer_HLS().start();

                            // wait until avServerThread is alive,
                            // timeout of inShutdown
                            while (!getMedPlayAvServer_HLS().isAlive())
                            {
                                // This loop spins without sleeping until the server thread reports
                                // alive. Only the inShutdown flag ends it early, so exit() must
                                // set that flag before anything else or a thread that never starts
                                // blocks this call.
                                if (isInShutdown()) break;
                            }
                            // test again for loop invasion
                            myAvServerError=getMedPlayAvServer_HLS().
                                    getMedPlayAvServer_HLS_Proxy_status();
                            if (myAvServerError ==
                                    MedPlayAvServer_Error.avServerError.
                                            AVSERVER_NO_ERROR)
                            {
                                // prepare an URL for the AvServer
                                String updateTime = myUrl.split("[:]")[3];
                                String updateTimesSlace[] =
                                        updateTime.split("[.]");

                                if ((updateTimesSlace[0]) != null)
                                {
                                    updateCountTimeDisplay(Integer.parseInt(
                                            updateTimesSlace[0]));
                                }
                                else error = true;

                                // set the URL
                                setMedPlayURL(
                                        getMedPlayAvServer_HLS().
                                        getAvserServerUrl());

                                // save the play URL
                                getMedPlayAvServer_HLS().
                                        setDigaUrl(myUrl);
                            }
                            else
                            {
                                error = true;
                                Log.d(TAG, "Avserver error 1");

                            }
                        }
                        else
                        {
                            error = true;
                            Log.d(TAG, "Avserver error 2");
                        }
                    }
                    else
                    {
                        error = true;
                        Log.d(TAG, "Avserver error 2");
                    }
                }
                else
                {
                    error = true;
                    Log.d(TAG, "Avserver error 3");
                }
            }
            else
            {
                error = true;
                Log.d(TAG, "Avserver error 4");
            }

            boolean canSetDataSource = true;

            // The player is prepared only when a URL was produced and no error was flagged. The
            // state steps from INITIALIZED to PREPARING around initPlayer().
            if ((getMedPlayURL()==null) || (error))
                canSetDataSource = false;

            // set data source and prepare the mediaPlayer
            if (canSetDataSource == true)
            {
                setState(MedPlay.mpStateEnum.INITIALIZED);

                initPlayer(getMedPlayURL());

                setState(MedPlay.mpStateEnum.PREPARING);
            }
            else
            {
                error = true;
            }

            // check for an error
            if (error == true)
            {
                // reset MediaPlayer
                reset();

                // display an error dialog
                sentMessage(SharedObjectsApp.medPlayMessageCode.
                        MedPlayStreamError);
            }
        }

        /*
         *  HTTP PROGRESSIVE STREAMING
         */
        if (getUsed_streaming_protocol() == supported_streaming_protocols.
                HTTP_PROGRESSIVE_STREAMING)
        {
            // The progressive branch repeats the image and surface selection already done at the
            // top of startStream.
            Log.d(TAG,"startStream(), myURL(): " + myUrl);

            // if contentProfile is music, show the music image
            if (getContentProfile().contentEquals(SharedObjectsApp.
                    contentType.RecordedRadio.toString()) ||
                        getContentProfile().contentEquals(SharedObjectsApp.
                        contentType.LiveRadio.toString()))
            {
                // show the music image
                setMusicImageOn();

                // hide the mediaDisplay
                setSurfaceOff();
            }
            else
            {
                // hide the music image
                setMusicImageOff();

                // show the surface
                setSurfaceOn();
            }

            Log.d(TAG, "progressive streaming !!!");

            // check for a still running MedPlayAvServer
            // if avServer.join() is running, wait until it end
            setMedPlayAvServer(new MedPlayAvServer(medPlayMessageHandler));
            if (getMedPlayAvServer()!=null)
            {
                try
                {
                    getMedPlayAvServer().join();
                }
                catch (InterruptedException e)
                {
                    Log.d(TAG, "getMedPlayAvServer().join():" + e);
                }
            }

            // start MedPlayAvServer
            setMedPlayAvServer(new MedPlayAvServer(medPlayMessageHandler));
            // The server's error status comes from the init() call made inside setMedPlayAvServer.
            if (getMedPlayAvServer().getAvserverErrorStatus()==
                    MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR)
            {
                if (getMedPlayAvServer()!=null)
                {
                    // set time display
                    setTimeDisplay(timeDisplay);

                    // start the avServer
                    getMedPlayAvServer().start();

                    // wait until avServerThread is alive,
                    // timeout of inShutdown()
                    while (!getMedPlayAvServer().isAlive())
                    {
                        if (isInShutdown())
                            break;
                    }
                    // test again for loop invasion
                    if (getMedPlayAvServer().getAvserverErrorStatus()==
                            MedPlayAvServer_Error.
                            avServerError.AVSERVER_NO_ERROR)
                    {
                        // prepare an URL for the AvServer
                        String updateTime = myUrl.split("[:]")[3];
                        String updateTimesSlace[] = updateTime.split("[.]");

                        if ((updateTimesSlace[0]) != null)
                        {
                            updateCountTimeDisplay(Integer.parseInt
                                    (updateTimesSlace[0]));
                        }
                        else error = true;

                        // set the URL
                        setMedPlayURL(getMedPlayAvServer().
                                getAvserServerUrl() + myUrl);
                    }
                    else
                    {
                        error = true;
                        Log.d(TAG, "Avserver error 1");
                    }
                }
                else
                {
                    error = true;
                    Log.d(TAG, "Avserver error 2");
                }
            }
            else
            {
                error = true;
                Log.d(TAG, "Avserver error 2");
            }

            boolean canSetDataSource = true;

            // Same gate as the HLS branch: a URL must exist and no error may be flagged before the
            // player is prepared.
            if ((getMedPlayURL()==null) || (error))
                canSetDataSource = false;

            // set data source and prepare the mediaPlayer
            if (canSetDataSource == true)
            {
                setState(MedPlay.mpStateEnum.INITIALIZED);

                initPlayer(getMedPlayURL());

                setState(MedPlay.mpStateEnum.PREPARING);
            }
            else
            {
                error = true;
            }

            // check for an error
            if (error == true)
            {
                // reset MediaPlayer
                reset();

                // display the error dialog
                sentMessage(SharedObjectsApp.medPlayMessageCode.
                        MedPlayStreamError);
            }
        }
        // end of HTTP_PROGRESSIVE_STREAMING
    }
    // end startStream()

    /**
     * LOCAL: start video playback.<br>
     *
     */
    private void startVideoPlayback()
    {
        Log.d(TAG, "startVideoPlayback()");

        // The STARTED check stops a second start when both READY and size-changed callbacks call
        // this method. Playback begins only once videoReady and videoSizeReady are both true,
        // except for progressive radio content and in the HLS audio-only branch below.
        if (getState()!= MedPlay.mpStateEnum.STARTED)
        {
            // progressive playback
            if (getUsed_streaming_protocol() ==
                    supported_streaming_protocols.
                    HTTP_PROGRESSIVE_STREAMING &&
                    (isVideoReady() && (isVideoSizeReady() ||
                    getContentProfile().contentEquals(SharedObjectsApp.contentType.RecordedRadio.toString()) ||
                    getContentProfile().contentEquals(SharedObjectsApp.contentType.LiveRadio.toString()))))
            {
                // set the aspect ratio
                medplay.setVideoAspect();

                try
                {
                    // start the media player
                    player.setPlayWhenReady(true);

                    // lower the avServer writer priority
                    setPrioNormMedPlayAvServer();
                    sentMessage(SharedObjectsApp.medPlayMessageCode.
                            MedPlayRemoveDialog);

                    // start the timeDisplay
                    if (getContentProfile().contentEquals(SharedObjectsApp.
                            contentType.RecordedTV.toString()) ||
                            getContentProfile().contentEquals(SharedObjectsApp.
                                    contentType.RecordedRadio.toString()))
                    {
                        startCountTimeDisplay();
                    }
                    setState(MedPlay.mpStateEnum.STARTED);

                    // set the handler to start the progress bar
                    sentMessage(SharedObjectsApp.medPlayMessageCode.
                            MedPlayStreamStartSuccess);
                }
                catch (IllegalStateException e)
                {
                    Log.e(TAG, e.getMessage(), e);

                    // reset MediaPlayer
                    reset();

                    sentMessage(SharedObjectsApp.medPlayMessageCode.
                            MedPlayStreamError);
                }
            }

            // HLS playback
            if (getUsed_streaming_protocol() ==
                    supported_streaming_protocols.HTTP_LIVE_STREAMING)
            {
                // video playback
                if (isVideoReady() && isVideoSizeReady())
                {
                    // set the aspect ratio
                    medplay.setVideoAspect();

                    try
                    {
                        // start the media player
                        player.setPlayWhenReady(true);

                        // set the state
                        setState(MedPlay.mpStateEnum.STARTED);
                        sentMessage(SharedObjectsApp.medPlayMessageCode.
                                MedPlayRemoveDialog);

                        // start the timeDisplay
                        if (getContentProfile().contentEquals(SharedObjectsApp
                                .contentType.RecordedTV.toString()))
                        {
                            // enable timeDisplay
                            startCountTimeDisplay();
                        }

                        // set the handler to start
                        // the progress bar
                        sentMessage(SharedObjectsApp.
                                medPlayMessageCode.MedPlayStreamStartSuccess);
                    }
                    catch (final IllegalStateException e)
                    {
                        Log.e(TAG, e.getMessage(), e);

                        // reset MediaPlayer
                        reset();

                        sentMessage(SharedObjectsApp.medPlayMessageCode.
                                MedPlayStreamError);
                    }
                }
                else
                {
                    // audio only playback
                    // ------------------------------------
                    // NOTE: video size cannot be detected !!!
                    // hope it is an music content
                    if (isVideoReady())
                    {
                        // set the aspect ratio
                        medplay.setVideoAspect();

                        try
                        {
                            // start the media player
                            player.setPlayWhenReady(true);

                            if (getContentProfile().contentEquals(
                                    SharedObjectsApp.
                                            contentType.RecordedRadio.
                                            toString()))
                            {
                                // set the state for radio content
                                setState(MedPlay.mpStateEnum.STARTED);

                                // start the timeDisplay
                                startCountTimeDisplay();
                            }
                            else if (getContentProfile().contentEquals(
                                    SharedObjectsApp.
                                            contentType.LiveRadio.
                                            toString()))
                            {
                                // set the state for live radio content; the HLS handler
                                // reports the start once the audio is buffered
                                setState(MedPlay.mpStateEnum.STARTED);
                            }
                        }
                        catch (final IllegalStateException e)
                        {
                            Log.e(TAG, e.getMessage(), e);

                            // reset MediaPlayer
                            reset();

                            sentMessage(SharedObjectsApp.medPlayMessageCode.
                                    MedPlayStreamError);
                        }
                    }
                }
            }
        }
    }

    /**
     * LOCAL: exit the child class.<br>
     *
     */
    public void exit()
    {
        Log.d(TAG,"exit()");

        // The shutdown flag must be set first. It breaks the wait loops in startStream and
        // suppresses every later sentMessage, including the remove-dialog message at the end of
        // this method.
        setInShutdown(true);

        // stop the TimeDisplay
        exitTimeDisplay();

        // send a message to stop the server thread
        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING)
        {
            // For progressive streaming the server is only flagged for shutdown here. It is joined
            // and dropped after the player is released, further down.
            shutdownMedPlayAvServer();
        }

        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_LIVE_STREAMING)
        {
            // For HLS the proxy is stopped and dropped before the player is released.
            exitMedPlayAvServer();
        }

        // shutdown mediaPlayer
        if (player != null)
        {
            try
            {
                Log.d(TAG, "mp.release()");

                // stop() is followed by a 500 ms sleep on the calling thread before release().
                // player is set to null and the state to END only when none of the caught
                // exceptions occur.
                player.stop();
                // wait before releasing the player
                Thread.sleep(500);
                player.release();

                player = null;
                setState(MedPlay.mpStateEnum.END);
            }
            catch (final IllegalArgumentException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            catch (final IllegalStateException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Stop and delete the timer for the please wait message
        if (pleaseWaitTimer!=null)
        {
            pleaseWaitTimer.exit();
            pleaseWaitTimer = null;
        }

        // hide the surface
        setSurfaceOff();

        // delete avServer
        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING)
        {
            // delete avServer
            exitMedPlayAvServer();
        }

        // remove the dialog box
        sentMessage(SharedObjectsApp.medPlayMessageCode.MedPlayRemoveDialog);

        Log.d(TAG,"exit() exit");
    }

    /**
     * LOCAL: send message to MedPlay activity.<br>
     *
     * @param messageCode the message to send
     */
    private void sentMessage(SharedObjectsApp.medPlayMessageCode messageCode)
    {
        Log.d(TAG,"sentMessage(), " + messageCode);

        // Once inShutdown is true, every message to the MedPlay activity is dropped and only
        // logged.
        if (!isInShutdown())
        {
            // sent the message
            getMessageToMedPlay().sentMessage(
                    SharedObjectsApp.medPlayMessageTransmitter.MedPlay,
                    messageCode);
        }
        else
        {
            Log.d(TAG, "error message not sent, because we are in shutdown");
        }
    }

    /**
     * LOCAL: Get the streaming state.<br>
     *
     * @return the streaming state
     */
    public MedPlay.mpStateEnum getState()
    {
        return mediaPlayerState;
    }

    /**
     * LOCAL: Get the stream time.<br>
     *
     * @return the streaming time
     */
    public int getStreamTime()
    {
        // Progressive streams take their time from the count-up display. HLS takes it from the
        // player position, and only while STARTED. Every other case returns 0.
        if (this.used_streaming_protocol==
                supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING)
        {
            // get from timeDisplay if existing
            if (medPlayTimeDisplay!=null)
            {
                return medPlayTimeDisplay.getTime();
            }
        }
        else
        {
            // get from mediaPlayer
            if (getState()==MedPlay.mpStateEnum.STARTED)
            {
                if (player!=null)
                {
                    // The cast binds before the division, so the long millisecond position is
                    // narrowed to int first and then divided. For example, 90500 ms gives 90
                    // seconds.
                    return (int)player.getCurrentPosition()/1000;
                }
            }
        }

        return 0;
    }

    /**
     * LOCAL: Get the buffering state.<br>
     *
     * @return true while the player is buffering
     */
    public boolean getBufferingState()
    {
        Log.d(TAG,"getBufferingState(): " + bufferingState);
        return bufferingState;
    }

    /**
     * LOCAL: Return a valid URL to the mediaPlayer. Depending on the used
     * protocol or streaming device.<br>
     *
     * @return the URL of the HTTP streaming device for the mediaPlayer.
     */
    public String getMedPlayURL()
    {
        Log.d(TAG,"getMedPlayURL(), url: " + medPlayServerlUrl);
        return medPlayServerlUrl;
    }

    /**
     * LOCAL: Callback after creating the surface.<br>
     * Set the surface to the mediaPlayer.<br>
     *
     * @param holder Surface holder
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The holder is handed to the player only if init() has already created it. Otherwise a
        // stream error is reported.
        Log.d(TAG,"surfaceCreated()");

        if (player != null)
            player.setVideoSurfaceHolder(holder);
        else
        {
            Log.e(TAG, "mediaPlayerControl.setDisplay(holder) not executed !!!");
            sentMessage(SharedObjectsApp.medPlayMessageCode.MedPlayStreamError);
        }
    }

//  video sizes

    private int videoWidth = 0;
    private int videoHeight = 0;

    private boolean videoReady = false;
    private boolean videoSizeReady = false;

    /**
     * LOCAL: Get the width of the used video.<br>
     *
     * @return the width of the used video
     */
    public int getVideoWidth()
    {
        Log.d(TAG,"getVideoWidth()");
        return videoWidth;
    }

    /**
     * LOCAL: Get the height of the used video.<br>
     *
     * @return the height of the used video
     */
    public int getVideoHeight()
    {
        Log.d(TAG,"getVideoHeight()");
        return videoHeight;
    }

    /**
     * LOCAL: get the used protocol<br>
     *
     * @return The used streaming protocol.
     */
    private supported_streaming_protocols getUsed_streaming_protocol()
    {
        return used_streaming_protocol;
    }

    /**
     * LOCAL: Set the URL for the mediaPlayer.<br>
     * Depending on the used HTTP protocol or streaming device.<br>
     *
     * @param url URL to set for the mediaPlayer
     */
    private void setMedPlayURL(String url)
    {
        Log.d(TAG,"setMedPlayURL(), url: " + url);

        medPlayServerlUrl = url;
    }

    /**
     * LOCAL: Set the state of the streaming process.<br>
     *
     * @param newState set streaming state to this new state
     */
    private void setState(MedPlay.mpStateEnum newState)
    {
        Log.d(TAG,"setState(): " + newState);

        mediaPlayerState = newState;
    }

    /**
     * LOCAL: Set the surface in the background, then not visible.<br>
     *
     */
    private void setSurfaceOff()
    {
        Log.d(TAG,"setSurfaceOff()");

        if (surface != null)
        {
            // hide the surface
            surface.setVisibility(View.GONE);
        }
    }

    /**
     * LOCAL: Set the surface to the foreground, then visible.<br>
     *
     */
    private void setSurfaceOn()
    {
        Log.d(TAG,"setSurfaceOn()");

        if (surface != null)
        {
            // show the surface
            surface.setVisibility(View.VISIBLE);
        }
    }

    /**
     * LOCAL: Set the music image to the background.<br>
     * Then it is not visible !!!<br>
     *
     */
    private void setMusicImageOff()
    {
        Log.d(TAG,"setMusicImageOff()");

        if (musicImage!=null)
        {
            // Resource id 0 clears the drawable, so the view shows nothing while it stays laid
            // out.
            musicImage.setImageResource(0); // no image ...
        }
    }

    /**
     * LOCAL: Set the music image to the foreground.<br>
     * Then is is visible !!!<br>
     *
     */
    private void setMusicImageOn()
    {
        Log.d(TAG,"setMusicImageOn()");

        if (musicImage != null)
        {
            musicImage.setImageResource(R.drawable.radio_v111125);
        }
    }

    /**
     * LOCAL: Get the music image.<br>
     *
     * @return the music image
     */
    private ImageView getMusicImage()
    {
        Log.d(TAG,"getMusicImage()");
        return musicImage;
    }

    /**
     * LOCAL: Set the time display for count up the time.<br>
     *
     * @param progressBar_countTimeDisplay instance of count time display
     */
    private void setTimeDisplay(MedPlay_TimeDisplay progressBar_countTimeDisplay)
    {
        Log.d(TAG,"setTimeDisplay()");

        // The counter reference is shared with the caller. getStreamTime reads from it for
        // progressive streams.
        medPlayTimeDisplay = progressBar_countTimeDisplay;
    }

    /**
     * LOCAL: Stop the time display count up.<br>
     *
     */
    private void stopCountTimeDisplay()
    {
        Log.d(TAG,"stopCountTimeDisplay()");

        if (medPlayTimeDisplay != null)
        {
            medPlayTimeDisplay.stopCount();
        }
    }

    /**
     * LOCAL: Start / resume the time display count up.<br>
     *
     */
    private void startCountTimeDisplay()
    {
        Log.d(TAG,"startCountTimeDisplay()");

        if (medPlayTimeDisplay != null)
        {
            medPlayTimeDisplay.startCount();
        }
    }

    /**
     * LOCAL: Update the time display count up.<br>
     *
     * @param count update the count time display to this count
     */
    private void updateCountTimeDisplay(int count)
    {
        Log.d(TAG,"updateCountTimeDisplay()");

        if (medPlayTimeDisplay != null)
        {
            // The count is the start offset in seconds parsed from the stream URL.
            medPlayTimeDisplay.updateCount(count);
        }
    }

    /**
     * LOCAL: stop the time display count up and delete it.<br>
     *
     */
    private void exitTimeDisplay()
    {
        Log.d(TAG,"exitTimeDisplay()");

        if (medPlayTimeDisplay != null)
        {
            // The display is stopped and then dropped. After this, start, stop and update calls on
            // the counter do nothing.
            medPlayTimeDisplay.exit();
            medPlayTimeDisplay = null;
        }
    }

    /**
     * LOCAL: Set an instance of avServer_HLS.<br>
     *
     * @param medPlayAvServer_HLS HLS server instance
     */
    private void setMedPlayAvServer_HLS(MedPlayAvServer_HLS_Proxy medPlayAvServer_HLS)
    {
        Log.d(TAG,"setMedPlayAvServer_HLS()");

        this.medPlayAvServer_HLS = medPlayAvServer_HLS;
    }

    /**
     * LOCAL: get the avServer_HLS instance.<br>
     *
     * @return the HLS server instance
     */
    private MedPlayAvServer_HLS_Proxy getMedPlayAvServer_HLS()
    {
        Log.d(TAG,"getMedPlayAvServer_HLS()");

        return medPlayAvServer_HLS;
    }

    /**
     * LOCAL: Set an instance of avServer.<br>
     *
     * @param server instance of avServer
     */
    private void setMedPlayAvServer(MedPlayAvServer server)
    {
        Log.d(TAG,"setMedPlayAvServer()");

        medPlayAvServer = server;

        // init() is called on the new server immediately, so a null argument throws
        // NullPointerException here.
        medPlayAvServer.init();
    }

    /**
     * LOCAL: Get the avServer instance.<br>
     *
     * @return the avServer instance
     */
    private MedPlayAvServer getMedPlayAvServer()
    {
        Log.d(TAG,"getMedPlayAvServer()");

        return medPlayAvServer;
    }

    /**
     * LOCAL: Stop avServer (if running) and delete the instance.<br>
     *
     */
    private void exitMedPlayAvServer()
    {
        Log.d(TAG,"exitMedPlayAvServer()");

        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING)
        {
            if (medPlayAvServer != null)
            {
                // stop MedPlayAvServer
                medPlayAvServer.exit();

                // wait for the thread
                try
                {
                    // The join waits at most AV_SERVER_TIMEOUT (1000 ms). The reference is cleared
                    // even if the thread is still running after that.
                    medPlayAvServer.join(AV_SERVER_TIMEOUT);
                }
                catch (InterruptedException e)
                {
                    Log.d(TAG, "medPlayAvServer.join():" + e);
                }

                // delete avServer server instance
                medPlayAvServer = null;
            }
        }

        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_LIVE_STREAMING)
        {
            // For HLS the proxy is stopped, joined and its reference cleared.
            if (medPlayAvServer_HLS != null)
            {
                // stop HLS_avServer
                medPlayAvServer_HLS.exit();

                // wait for the thread if not NULL
                if (medPlayAvServer_HLS != null)
                {
                    try
                    {
                        medPlayAvServer_HLS.join(AV_SERVER_TIMEOUT);
                    }
                    catch (InterruptedException e)
                    {
                        Log.d(TAG, "medPlayAvServer_HLS.join():" + e);
                    }
                    catch (NullPointerException e)
                    {
                        Log.d(TAG, "medPlayAvServer.join() -> " +
                                "NullPointerException");
                    }
                }

                // delete avServer server instance
                medPlayAvServer_HLS = null;
            }
        }
    }

    /**
     * LOCAL: Set the priority of avServer frame writer to low.<br>
     *
     */
    private void setPrioNormMedPlayAvServer()
    {
        Log.d(TAG,"setPrioNormMedPlayAvServer()");

        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING)
        {
            if (medPlayAvServer!=null)
            {
                // Writer and reader priorities are changed only for progressive streaming. HLS
                // leaves them untouched.
                medPlayAvServer.setWriterPriorityLow();
                medPlayAvServer.setReaderPriorityNormal();
            }
        }
    }

    /**
     * LOCAL: Set the mediaPlayer and avServer in shutdown.<br>
     *
     */
    private void shutdownMedPlayAvServer()
    {
        Log.d(TAG, "shutdownMedPlayAvServer()");

        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING)
        {
            // shutdown avServer
            if (medPlayAvServer!=null)
            {
                Log.d(TAG,"avServer.setInShutdown()");
                // Only flags the progressive server for shutdown. Stopping and joining happen in
                // exitMedPlayAvServer.
                medPlayAvServer.setInShutdown();
            }
        }

        if (getUsed_streaming_protocol() ==
                supported_streaming_protocols.HTTP_LIVE_STREAMING)
        {
            // avServer_HLS stopping will be done by
            // exitMedPlayAvServer()
        }
    }

    /**
     * LOCAL: Set the player video width to a value.<br>
     *
     * @param value sets the player video width to this
     *              value
     */
    private void setVideoWidth(int value)
    {
        Log.d(TAG, "setVideoWidth(): " + value);

        videoWidth = value;
    }

    /**
     * LOCAL: Set the player video height to a value.<br>
     *
     * @param value sets the player video height to this
     *              value
     */
    private void setVideoHeight(int value)
    {
        Log.d(TAG, "setVideoHeight(): " + value);

        videoHeight = value;
    }

    /**
     * LOCAL: Get the actual DIGA server connection profile name.<br>
     *
     * @return contentProfile DIGA server content profile<br>
     * supported_protocols
     */
    private String getContentProfile()
    {
        return contentProfile;
    }

    /**
     * LOCAL: Set the DIGA server connection profile name.<br>
     *
     * @param contentProfile DIGA server content profile
     *                       supported_protocols
     */
    private void setContentProfile_MedPlayControl(String contentProfile)
    {
        this.contentProfile = contentProfile;
    }

    /**
     * Is video ready.
     *
     * @return true, if successful
     */
    private boolean isVideoReady()
    {
        return videoReady;
    }

    /**
     * Sets the video ready.
     *
     */
    private void setVideoReady(boolean videoReady)
    {
        this.videoReady = videoReady;
    }

    /**
     * Is video size ready.
     *
     * @return true, if successful
     */
    private boolean isVideoSizeReady()
    {
        return videoSizeReady;
    }

    /**
     * Sets the video size ready.
     *
     */
    private void setVideoSizeReady(boolean videoSizeReady)
    {
        this.videoSizeReady = videoSizeReady;
    }

    /**
     * LOCAL: Is in the shutdown state or not.<br>
     *
     * @return shutdown state True: shutdown, False not shutdown
     */
    private boolean isInShutdown()
    {
        return inShutdown;
    }

    /**
     * LOCAL: Set the shutdown state.<br>
     *
     * @param newState Set shutdown to newState
     */
    private void setInShutdown(boolean newState)
    {
        inShutdown = newState;
    }

    /**
     * LOCAL: Get the message to the MedPlay Activity<br>
     *
     * @return instance of medPlayMessage
     */
    private MedPlay_Message getMessageToMedPlay()
    {
        return messageToMedPlay;
    }

    /**
     * LOCAL: set medPlayMessage to the MedPlay Activity<br>
     *
     */
    private void setMessageToMedPlay(MedPlay_Message medPlayMessage)
    {
        messageToMedPlay = medPlayMessage;
    }

    /**
     * Set to true on BUFFERING and back to false on READY. It stays false before the first
     * callback.
     */
    private boolean bufferingState = false;

    /**
     * LOCAL: set buffering state.<br>
     *
     */
    private void setBufferingState(boolean state)
    {
        Log.d(TAG,"setBufferingState(): " + state);

        bufferingState = state;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest)
    {
        Log.d(TAG,"onTimelineChanged()");
    }

    @Override
    public void onTracksChanged(
            TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
    {
        Log.d(TAG,"onTracksChanged()");
    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {
        Log.d(TAG,"onLoadingChanged()");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        Log.d(TAG,"onPlayerStateChanged() - ExoPlayer");

        switch (playbackState)
        {
            case Player.STATE_IDLE:
                Log.d(TAG, "PlayerState: IDOL");
            break;
            case Player.STATE_BUFFERING:
                Log.d(TAG, "PlayerState: BUFFERING");
                // Each buffering phase pauses the count-up. A new please-wait timer starts only if
                // none exists, so repeated BUFFERING callbacks do not stack delayed tasks.
                setBufferingState(true);
                stopCountTimeDisplay();

                // Start a timer to display please wait if not ready
                // for at least 5 seconds
                if (pleaseWaitTimer==null)
                {
                    pleaseWaitTimer = new TimeFinish();
                    if (pleaseWaitTimer!=null)
                        pleaseWaitTimer.startCount();
                }
                break;
            case Player.STATE_READY:
              Log.d(TAG, "PlayerState: READY");
              setBufferingState(false);
              // starts a play in normal cases
              if (!getState().equals(MedPlay.mpStateEnum.PAUSED))
              {
                  startCountTimeDisplay();
              }

              // Remove please wait message
              if (pleaseWaitTimer!=null)
              {
                  // exit() both cancels the pending please-wait task and posts a message removing
                  // any message already shown.
                  pleaseWaitTimer.exit();
                  pleaseWaitTimer = null;
              }

              if (!getState().equals(MedPlay.mpStateEnum.PAUSED))
              {
                  // player is ready
                  setVideoReady(true);

                  // start playback of a video stream
                  startVideoPlayback();
              }
              break;
            case Player.STATE_ENDED:
              // The end of the stream is only reported to the activity. No state or counter is
              // changed here.
              Log.d(TAG, "PlayerState: ENDED");
              sentMessage(SharedObjectsApp.medPlayMessageCode.
                      MedPlayStreamComplete);
              break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode)
    {
        Log.d(TAG,"onRepeatModeChanged()");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        Log.d(TAG,"onPlayerError()");

        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                Log.e(TAG, "ExoPlaybackException, TYPE_SOURCE " +
                        error.getSourceException());
            break;
            case ExoPlaybackException.TYPE_RENDERER:
                Log.e(TAG, "ExoPlaybackException, TYPE_RENDERER " +
                        error.getRendererException());
            break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e(TAG, "ExoPlaybackException, TYPE_UNEXPECTED " +
                        error.getUnexpectedException());
            break;
        }

          // display an error message
          sentMessage(SharedObjectsApp.medPlayMessageCode.MedPlayStreamError);

          setInShutdown(true);
    }

    @Override
    public void onPositionDiscontinuity()
    {
        Log.d(TAG,"onPositionDiscontinuity()");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
    {
        Log.d(TAG,"onPlaybackParametersChanged()");
    }

    @Override
    public void onVideoSizeChanged(int width, int height,
                                   int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        Log.d(TAG,"onVideoSizeChanged()");

        // A zero width or height is ignored and never marks the size ready, so a stream that
        // reports only 0x0 sizes never enters the video branches of startVideoPlayback.
        if (width != 0 && height != 0)
        {
            // video size is ready.
            setVideoSizeReady(true);

            // store the video sizes
            setVideoWidth(width);
            setVideoHeight(height);

            // start playback of a video stream
            startVideoPlayback();
        }
        else
        {
            Log.d(TAG, "width:" + width + "; height:" + height);
        }
    }

    @Override
    public void onRenderedFirstFrame()
    {
        Log.d(TAG,"onRenderedFirstFrame()");
    }

    /**
     * Timer that shows a please wait message when buffering
     * takes too long.
     */
    protected class TimeFinish
    {
        private static final String TAG = "TimeFinish";

        /**
         * Delay in milliseconds before the please-wait message is posted, so buffering shorter
         * than 5 s shows nothing.
         */
        private final static int pleaseWaitDelay = (5000);

        private Handler timerHandler;

        protected TimeFinish()
        {
            // The Handler binds to the looper of the thread that constructs TimeFinish. The
            // delayed task therefore runs on that thread, which here is the thread delivering
            // player state callbacks.
            timerHandler = new Handler();
        }

        private void startCount()
        {
            Log.d(TAG, "startCount()");
            if (timerHandler != null)
                timerHandler.postDelayed(mUpdateTimeTask, pleaseWaitDelay);
        }

        private void stopCount()
        {
            sentMessage(SharedObjectsApp.medPlayMessageCode.
                    MedPlayRemovePleaseWait);

            if (timerHandler != null)
                timerHandler.removeCallbacks(mUpdateTimeTask);
        }

        protected void exit()
        {
            Log.d(TAG, "exit()");

            stopCount();
        }

        private Runnable mUpdateTimeTask = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "run()");

                sentMessage(SharedObjectsApp.medPlayMessageCode.
                        MedPlayShowPleaseWait);

                Log.d(TAG, "run() exit");
            }
        };
    }
}
