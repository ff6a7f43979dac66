/*
 * Accumulates 188-byte transport stream packets in a growable in-memory stream, with a flag
 * marking the element that ends a stream.
 */
package com.zennolor.avc.diga.digaplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Element used to store TS 188 byte packets. Used with MedPlayAvServer_AV_Buffer
 * 
 */
public class MedPlayAvServer_AV_Buffer_Element {

	private static final String TAG = MedPlayAvServer_AV_Buffer_Element.class
			.getSimpleName();

	private boolean streamFinish;
	private ByteArrayOutputStream avBuffer;
	
	public MedPlayAvServer_AV_Buffer_Element () {
		this.avBuffer = new ByteArrayOutputStream();
		this.streamFinish = false;
	}

	public boolean isStreamFinish() {
		return this.streamFinish;
	}

	public void setStreamFinish(boolean b) {
		this.streamFinish = b;
	}

	public int getSize() {
		return this.avBuffer.size();
	}

	/**
	 * Always copies exactly the first 188 bytes, so a shorter array throws
	 * IndexOutOfBoundsException and any bytes after 188 are ignored.
	 */
	public void write_188(byte[] buffer) {
		this.avBuffer.write(buffer, 0, 188);
	}

	public ByteArrayOutputStream getSendBufffer() {
		return this.avBuffer;
	}
	
	public void close() {
		try {
			this.avBuffer.close();
		} catch (IOException e) {
			// ignored
		}
	}
}
