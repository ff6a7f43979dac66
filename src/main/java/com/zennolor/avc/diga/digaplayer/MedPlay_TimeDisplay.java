/*
 * Produces the playback position shown in the time bar and sends it once a second to MedPlay
 * through MedPlay_Message. A Runnable re-posts itself every 1000 ms on a Handler created with this
 * object, until exit clears the running flag. For progressive streaming, the position is this
 * object's own counter, advanced by one per tick and replaced by updateCount. For live streaming,
 * it is MedPlay_Control's stream time plus a fixed start offset. startCount begins the ticks,
 * stopCount pauses them, and exit ends them.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Handler;

import com.zennolor.avc.diga.digaplayer.MedPlay_Control.supported_streaming_protocols;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageTransmitter;

//============================================================================================
/**
 * 
 * Class used for update time bar in ui with the actual playback time.
 *
 */
// ============================================================================================
public class MedPlay_TimeDisplay {

	// set TAG for system log
	private final static String TAG = MedPlay_TimeDisplay.class.getSimpleName();
	
	// count step
	private static final int 	CountStep1x = 1000;  // in ms
	
	// timerHandler used to periodica updated time in time bar 
	private final Handler 	timerHandler = new Handler();
	
	// variable to count time
	private int 			curTimeSec= 0;
	
	// indicate that time counting Running
	private Boolean 		isRunning = true;		// used in order to indicate that timer is on
	
	// variable original time to start value
	private int 			remainingTimeSecStartValue = 0;
	
	// handler used to send messages to MedPLay
	private Handler         medPlayMessageHandler = null;
	
	// messageToMedPlay helps to send messages to MedPlay
	private MedPlay_Message messageToMedPlay = null;
	
	// stream start time for HLS
	private final int startTime;
	
	// variable containing actual streaming protocol
	private final supported_streaming_protocols streamingProtocol;
	
	// variable used to get data ftom MedPlay_Control
	private final MedPlay_Control medPlayControl; 
	
	
	
	// ============================================================================================
	/**
	 * Constructor MedPlayTimeDisplay
	 */
	// ============================================================================================
	public MedPlay_TimeDisplay(int remainingTimeSecStartValue, int startTime, Handler medPlayMessageHandler, MedPlay_Control medPlayControl, supported_streaming_protocols streamingProtocol  ) 
	{
		// The timer Handler is built with the no-argument Handler constructor during construction.
		// This object must therefore be created on a thread that has a Looper, and the ticks run
		// on that thread.
		Log.d(TAG, "MedPlayTimeDisplay()");
		
		// Upper bound for the progressive counter: ticks stop advancing it at one below this
		// value.
		this.remainingTimeSecStartValue = remainingTimeSecStartValue;
		this.medPlayMessageHandler = medPlayMessageHandler;
		this.medPlayControl = medPlayControl;
		this.streamingProtocol = streamingProtocol;

		// Added to MedPlay_Control's stream time for live streaming; progressive mode never reads
		// it.
		this.startTime  = startTime;
		
		// All position updates go out through this one MedPlay_Message, each on its own helper
		// thread, so they reach the receiver asynchronously.
		this.setMessageToMedPlay(new MedPlay_Message(this.medPlayMessageHandler));
		Log.d(TAG, "MedPlayTimeDisplay() exit");
	}
	
	
	// ============================================================================================
	/**
	 * startCount
	 */
	// ============================================================================================
	public void startCount(){
		if(getTimerHandler() != null){
			// Schedules one tick 1000 ms from now, and the tick reschedules itself. isRunning
			// starts true, so this call alone starts the count. After exit, a call still runs
			// exactly one tick, which then does not reschedule.
			getTimerHandler().postDelayed(mUpdateTimeTask, CountStep1x);
		}
	}

	
	// ============================================================================================
	/**
	 * stopCount
	 */
	// ============================================================================================
	public void stopCount(){
		if (getTimerHandler() !=  null) {
			// removeCallbacks drops every pending post of the tick Runnable, so one call stops the
			// count even if startCount was called several times.
			getTimerHandler().removeCallbacks(mUpdateTimeTask);	
		}
	}
	
	
	// ============================================================================================
	/**
	 * UpdateTimeTask
	 */
	// ============================================================================================
	
	
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
		   if (getStreamingProtocol() == MedPlay_Control.supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING){
			{
				// With a bound of 90, the counter goes 1, 2, up to 89 and then stays there. The
				// tick keeps firing but sends nothing more, and a bound of 0 or 1 means nothing is
				// ever sent.
				if(getCurTimeSec() < getRemainingTimeSecStartValue() - 1)
				{
					setCurTimeSec(getCurTimeSec() + 1);
					sentMessage(getCurTimeSec());
				}
			}
		   } else // HLS
		   {
			  // A non-positive live position is not sent. This includes the 0 that get_time_HLS
			  // returns for any protocol other than live streaming.
			  if( get_time_HLS () > 0)
			  {
				   sentMessage(get_time_HLS());
			  }
		   }
		   // Together with the reschedule below, this collapses duplicate posts from repeated
		   // startCount calls into one tick per second.
		   stopCount(); // remove pending callbacks before scheduling the next one
		   // Cleared only by exit; once it is false, the chain of ticks ends after this run.
		   if(getIsRunning()){
				startCount();
		   }
		}
	};
	
	// ============================================================================================
	/**
	 * updateCount
	 */
	// ============================================================================================
	synchronized public void updateCount(int time){
		// In progressive mode, the given position replaces the counter and is sent at once, and
		// ticks continue from it: updateCount(30) sends 30, and the next tick sends 31. In live
		// mode, the argument is ignored and the control's current position is sent, even when it
		// is 0.
		if (getStreamingProtocol() == MedPlay_Control.supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING){
			setCurTimeSec(time);
			sentMessage(getCurTimeSec());
		}
		else {
			sentMessage(get_time_HLS());
		}
		
	}
	
	
	// ============================================================================================
	/**
	 * getTime
	 */
	// ============================================================================================
	public int getTime() {
		// Progressive: this display's own count, which the control's stream time reads. HLS: the
		// control's stream time without the startTime offset that get_time_HLS adds.
		if (getStreamingProtocol() == MedPlay_Control.supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING) {
			return getCurTimeSec();
		}
		return getMedPlayControl().getStreamTime();
	}
	
	
	// ============================================================================================
	/**
	 * exit, stops counting
	 */
	// ============================================================================================
	protected void exit() {
		Log.d(TAG, "exit()");
		// The cleared flag stops any later tick from rescheduling, and stopCount removes the tick
		// that is already pending.
		setIsRunning(false);
		stopCount();
	}
	
	
	
	// ============================================================================================
	/**
	 * get_time_HLS
	 */
	// ============================================================================================
	private int get_time_HLS() {
		int retval = 0;
		// Returns 0 for every protocol except live streaming, and the tick treats 0 as nothing to
		// send.
		if (getStreamingProtocol() == MedPlay_Control.supported_streaming_protocols.HTTP_LIVE_STREAMING)
		{
			// For example, a stream time of 12 with a start offset of 300 gives 312.
			retval = getMedPlayControl().getStreamTime() + getStartTime()  ;
		}
		return retval;
	}
	
	// ============================================================================================
	/**
	 * sentMessage
	 * - uses the message queue of MedPlay
	 */
	// ============================================================================================
	private void sentMessage(int curt) {
		Log.d(TAG, "sentMessage(), " + curt);
		// Every value goes out as an int keyed by the MedPlayTimeDisplay transmitter, which is how
		// the receiver tells time updates from other messages.
		getMessageToMedPlay().sentMessage(medPlayMessageTransmitter.MedPlayTimeDisplay, curt);
	}
	
	
	// ============================================================================================
	/**
	 * getMessageToMedPlay
	 */
	// ============================================================================================
	private MedPlay_Message getMessageToMedPlay() {
		return messageToMedPlay;
	}

	// ============================================================================================
	/**
	 * setMessageToMedPlay
	 */
	// ============================================================================================
	private void setMessageToMedPlay(MedPlay_Message messageToMedPlay) {
		this.messageToMedPlay = messageToMedPlay;
	}
	
	// ============================================================================================
	/**
	 * get StreamingProtocol
	 */
	// ============================================================================================
	private MedPlay_Control.supported_streaming_protocols getStreamingProtocol() {
		return streamingProtocol;
	}
	
	// ============================================================================================
	/**
	 * get CurTimeSec
	 */
	// ============================================================================================
	private int getCurTimeSec() {
		return curTimeSec;
	}
	

	// ============================================================================================
	/**
	 * set CurTimeSec
	 */
	// ============================================================================================
	private void setCurTimeSec(int curTimeSec) {
		this.curTimeSec = curTimeSec;
	}
	
	// ============================================================================================
	/**
	 * getRemainingTimeSecStartValue
	 */
	// ============================================================================================
	private int getRemainingTimeSecStartValue() {
		return remainingTimeSecStartValue;
	}

	// ============================================================================================
	/**
	 * getTimerHandler
	 */
	// ============================================================================================
	private Handler getTimerHandler() {
		return timerHandler;
	}

	
	// ============================================================================================
	/**
	 * getMedPlayControl
	 */
	// ============================================================================================
	private MedPlay_Control getMedPlayControl() {
		return medPlayControl;
	}

	
	// ============================================================================================
	/**
	 * getIsRunning
	 */
	// ============================================================================================
	private Boolean getIsRunning() {
		return isRunning;
	}

	
	// ============================================================================================
	/**
	 * setIsRunning
	 */
	// ============================================================================================
	private void setIsRunning(Boolean isRunning) {
		this.isRunning = isRunning;
	}


	// ============================================================================================
	/**
	 * getStartTime
	 */
	// ============================================================================================
	private int getStartTime() {
		return startTime;
	}

}
