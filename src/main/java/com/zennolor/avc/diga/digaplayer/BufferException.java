/*
 * Checked exception with an optional message and no added fields or behavior.
 */
package com.zennolor.avc.diga.digaplayer;

class BufferException extends Exception {
	private static final long serialVersionUID = 1L;

	public BufferException() { super(); }
	public BufferException(String message) { super(message); }
}
