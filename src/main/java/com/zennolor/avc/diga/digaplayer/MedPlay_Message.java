/*
 * Delivers one keyed value to a Handler supplied at construction. Each send call starts a new
 * thread, which posts a task to that Handler. The task builds a Message whose data Bundle holds a
 * single entry keyed by the transmitter name and passes it straight to handleMessage. The
 * overloads differ only in the value stored: a message code, an int or a String; sentMessageByEnum
 * stores a code just as the first overload does. The caller returns at once, and the receiving
 * code runs later on the Handler's thread.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageCode;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageTransmitter;

//============================================================================================
/**
 * 
 * Class used for sending message to MedPlay.
 *
 */
// ============================================================================================
public class MedPlay_Message {

	// set TAG for system log
	private final static String TAG = MedPlay_Message.class.getSimpleName();
		
	// handler used to send messages to MedPLay
	private Handler tHandler = null;
	
	// ============================================================================================
	/**
	 * Constructor 
	 */
	// ============================================================================================
	public MedPlay_Message(Handler medPlayControlMessageHandler) {
		Log.d(TAG, "MedPlayMessage");
		// Every send method dereferences this handler on a background thread, so it must be
		// non-null before the first send.
		tHandler = medPlayControlMessageHandler;
		Log.d(TAG, "MedPlayMessage exit");
	}
	
	// ============================================================================================
	/**
	 * sentMessage
	 */
	// ============================================================================================
	public void sentMessage(final medPlayMessageTransmitter name, final medPlayMessageCode messageCode) {
		Log.d(TAG, "sentMessage()," + name.toString() + ", " + messageCode.toString());		
		
        // Each call starts its own short-lived thread whose only job is to post, so two calls made
        // back to back may reach the Handler's queue in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posting moves the work onto the thread of the Looper the Handler is bound to, so
                // handleMessage runs there rather than on the caller's thread or the helper
                // thread.
                tHandler.post(new Runnable() {
                	@Override
                        public void run() {	
        		        // The Message is passed to handleMessage directly instead of being sent,
        		        // so it is never put on the queue itself. Its what field keeps the
        		        // obtainMessage default, so the receiver must tell messages apart by the
        		        // Bundle key.
        		        Message msg = tHandler.obtainMessage();
        
        		   		Bundle bundle = new Bundle();
        			    // Both key and value are string forms of the enums, so the receiver reads
        			    // the code by the transmitter's name.
        			    bundle.putString(name.toString(), messageCode.toString());
        			    msg.setData(bundle);
        			    tHandler.handleMessage(msg);
                	}
                });
            }
        }).start();
	}
	
	// ============================================================================================
	/**
	 * sentMessage
	 */
	// ============================================================================================
	public void sentMessage(final medPlayMessageTransmitter name, final int value) {
		Log.d(TAG, "sentMessage()," + name.toString() + ", " + value);		
		
        new Thread(new Runnable() {
            @Override
            public void run() {
                tHandler.post(new Runnable() {
                	@Override
                        public void run() {	
        		        Message msg = tHandler.obtainMessage();
        
        		   		Bundle bundle = new Bundle();
        			    // Same path as the code overload, but the value is stored with putInt, so
        			    // the receiver must read this key as an int.
        			    bundle.putInt(name.toString(), value);
        			    msg.setData(bundle);
        			    tHandler.handleMessage(msg);
                	}
                });
            }
        }).start();
	}

	// ============================================================================================
	/**
	 * sentMessage
	 */
	// ============================================================================================
	public void sentMessage(final medPlayMessageTransmitter name, final String value) {
		Log.d(TAG, "sentMessage()," + name.toString() + ", " + value);		
		
        new Thread(new Runnable() {
            @Override
            public void run() {
                tHandler.post(new Runnable() {
                	@Override
                        public void run() {	
        		        Message msg = tHandler.obtainMessage();
        
        		   		Bundle bundle = new Bundle();
        			    // A null value is stored under the key as it is.
        			    bundle.putString(name.toString(), value);
        			    msg.setData(bundle);
        			    tHandler.handleMessage(msg);
                	}
                });
            }
        }).start();
	}

	
	// ============================================================================================
	/**
	 * sentMessageByEnum
	 */
	// ============================================================================================
	public void sentMessageByEnum(final medPlayMessageTransmitter name, final medPlayMessageCode messageID) {
		// Logs only the method name, not the transmitter or the code.
		Log.d(TAG, "sentMessageByEnum()");		
		
        new Thread(new Runnable() {
            @Override
            public void run() {
                tHandler.post(new Runnable() {
                	@Override
                        public void run() {	
        		        Message msg = tHandler.obtainMessage();
        
        		   		Bundle bundle = new Bundle();
        			    bundle.putString(name.toString(), messageID.toString());
        			    msg.setData(bundle);
        			    tHandler.handleMessage(msg);
                	}
                });
            }
        }).start();
	}

}
