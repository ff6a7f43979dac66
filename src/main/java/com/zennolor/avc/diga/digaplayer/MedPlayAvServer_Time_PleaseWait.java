/*
 * Shows a delayed please-wait notice. The thread sleeps waitTime milliseconds, posts a show
 * message to the handler, then spins until stopPleaseWait() clears running, and afterwards posts a
 * remove message only if the show message went out. If stopPleaseWait() comes during the sleep,
 * the interrupt ends the sleep early and neither message is sent.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageCode;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageTransmitter;

public class MedPlayAvServer_Time_PleaseWait extends Thread {
	// DEBUG
	private static final String TAG = "MedPlayAvServer_Time_PleaseWait"; // for DEBUG
	
	private final Handler medPlayComHandlerMessageHandler;
	private final int waitTime;
	private MedPlayAvServer_Time_PleaseWait medPlayAvServer_Time_PleaseWait = null;
	private Boolean messageSent = false;
	/**
	 * Volatile so the spin loop in run sees the false written by stopPleaseWait on another thread.
	 */
	private volatile Boolean running = true;
	
	public MedPlayAvServer_Time_PleaseWait (final Handler medPlayComHandlerMessageHandler, final int waitTime) {
		this.medPlayComHandlerMessageHandler = medPlayComHandlerMessageHandler;
		this.waitTime = waitTime;
		// Self reference that stopPleaseWait uses to interrupt this thread.
		medPlayAvServer_Time_PleaseWait = this;
	}
	
	@Override
	public void run() {
		Log.d(TAG, "run");
		
		try {
			sleep(getWaitTime());
			Log.d(TAG, "time over, show please wait");
			sentMessage (medPlayMessageCode.MedPlayShowPleaseWait);
			setMessageSent(true);
		} catch (Exception e) {
			Log.d(TAG, "pleae wait sleep interrupted");
			// Clears any interrupt status so the later steps on this thread start from a clean
			// flag.
			Thread.interrupted();
		}
		
		// wait until stopPleaseWait() is called
		while (getRunning()) {
			
		}
		Thread.interrupted();
		
		// when interrupthed, check if message have to be sent
		if (getMessageSent())
			sentMessage (medPlayMessageCode.MedPlayRemovePleaseWait);
		
		Log.d(TAG, "run exit");
	}
	
	public void stopPleaseWait () { 
		Log.d(TAG, "stopPleaseWait()");
		// The interrupt comes first so a thread still sleeping skips the show message; clearing
		// running then ends the spin loop.
		if (getMedPlayAvServer_Time_PleaseWait() != null)
			getMedPlayAvServer_Time_PleaseWait().interrupt();
		setRunning(false);
	}
	
	private void sentMessage (final medPlayMessageCode medplaymessage) {
		Log.d(TAG, "sentMessage_to_HLS_proxy(), " + medplaymessage);
		
		if (getMedPlayComHandlerMessageHandler() != null) {
			Message msg = getMedPlayComHandlerMessageHandler().obtainMessage();
			Bundle b = new Bundle();
			// The handler's thread gets a Bundle holding the message code's name under the data
			// writer transmitter's key.
			b.putString(medPlayMessageTransmitter.MedPlayAvServer_HLS_Diga_DataWriter.toString(), medplaymessage.toString());
			msg.setData(b);
			getMedPlayComHandlerMessageHandler().sendMessage(msg);
		}
		else
			Log.d(TAG, "could not sent message");
	}
	
	private Handler getMedPlayComHandlerMessageHandler () {
		return medPlayComHandlerMessageHandler;
	}
	
	public int getWaitTime () {
		return waitTime;
	}
	
	public MedPlayAvServer_Time_PleaseWait getMedPlayAvServer_Time_PleaseWait () {
		return medPlayAvServer_Time_PleaseWait;
	}

	public Boolean getMessageSent() {
		return messageSent;
	}

	public void setMessageSent(Boolean messageSent) {
		this.messageSent = messageSent;
	}
	
	public Boolean getRunning() {
		return running;
	}
	
	public void setRunning(Boolean running) {
		this.running = running;
	}
}
