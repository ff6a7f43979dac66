package com.zennolor.avc.diga.digaplayer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * MedPlayAvServer_AV_Buffer Manages a blocking queue of MedPlayAvServer_AV_Buffer_Elements.
 * 
 */
public class MedPlayAvServer_AV_Buffer {

	private static final String TAG = MedPlayAvServer_AV_Buffer.class.getSimpleName();

	private final BlockingQueue<MedPlayAvServer_AV_Buffer_Element> inBuffer;

	/**
	 * Buffer for video data
	 * Constructor sets the size of the buffer
	 * 
	 * @param size capacity of the queue
	 */
	MedPlayAvServer_AV_Buffer(int size) {
		Log.d(TAG, "MedPlayAvServer_AV_Buffer()");
		// Fair ordering serves blocked producers and consumers in FIFO order. A size below 1
		// throws IllegalArgumentException here.
		this.inBuffer = new ArrayBlockingQueue<MedPlayAvServer_AV_Buffer_Element>(size, true);
		Log.d(TAG, "MedPlayAvServer_AV_Buffer() exit");
	}

	/**
	 * Gets size of MedPlayAvServer_AV_Buffer
	 * 
	 * @return number of elements in the queue
	 */
	public int getSize() {
		// This is only a snapshot; other threads may put or take before the caller uses it.
		return this.inBuffer.size();
	}

	/**
	 * Put MedPlayAvServer_AV_Buffer_Element in the Buffer
	 * 
	 * @param obj MedPlayAvServer_AV_Buffer_Element
	 * @throws BufferException 
	 */
	public void put(final MedPlayAvServer_AV_Buffer_Element obj) throws BufferException {
		// Blocks while the queue is full. Every failure reaches the caller as BufferException; the
		// cause is only logged and not chained.
		try {
			this.inBuffer.put(obj);
		} catch (InterruptedException e) {
			Log.e(TAG, "case  a: " + e);
			throw new BufferException ();
		} catch (java.lang.ClassCastException e) {
			Log.e(TAG, "case b: " + e);
			throw new BufferException ();
		} catch (java.lang.NullPointerException e) {
			Log.e(TAG, "case c: " + e);
			throw new BufferException ();
		} catch (java.lang.IllegalArgumentException e) {
			Log.e(TAG, "case d: " + e);
			throw new BufferException ();
		}
	}

	/**
	 * Get MedPlayAvServer_AV_Buffer_Element from the Buffer
	 * 
	 * @return MedPlayAvServer_AV_Buffer_Element from the buffer
	 * @throws BufferException
	 */
	public MedPlayAvServer_AV_Buffer_Element take() throws BufferException {

		try {
			// Blocks until an element is available. An interrupt while waiting becomes
			// BufferException.
			MedPlayAvServer_AV_Buffer_Element newElement = this.inBuffer.take();
			return newElement;
		} catch (InterruptedException e) {
			Log.e(TAG, "inBuffer.take(): " + e);
			throw new BufferException ();
		}
	}
}
