/*
 * Reads 192-byte packets from an input stream, filters them, and groups their 188-byte transport
 * packets into buffer elements, one element per time segment, which it puts into the shared AV
 * buffer. readDigaData first works out how many full segments and what remainder the stream length
 * holds. It then loops: readDigaDataNow fills one packet, MedPlayAvServer_TS_Packet_192 parses it,
 * and PTS values from the PID of the first PTS packet decide when an element is closed. The loop
 * stops on end of input, a read or sync error, the expected segment count, or exit() called from
 * another thread, which sets the volatile finish flag. The returned state tells the caller why it
 * stopped.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Handler;

import com.zennolor.avc.diga.digaplayer.MedPlayAvServer_Error.avServerError;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class MedPlayAvServer_ReadDigaData {
	// DEBUG
	private static final String TAG = "MedPlayAvServer_ReadDigaData"; // for DEBUG
	
	// constants
	private static final int TS_PACKAGE_SIZE_DIGA = 192;
	/**
	 * PTS ticks per second (the 90 kHz MPEG clock), so a segment of N seconds spans N * 90000
	 * ticks.
	 */
	private static final int PTS_RATE = 90000;
	
	// variables
	private final InputStream digaIS;
	private final MedPlayAvServer_AV_Buffer streamBuffer;
	private final Handler medPlayComHandlerMessageHandler;
	private final int streamLengthSec;
	private final int medPlayAvServer_stream_segment_sec;
	/**
	 * Volatile because exit() sets it from outside the reading thread while both read loops poll
	 * it; nothing here ever clears it.
	 */
	private volatile boolean finishStreaming = false;
	/**
	 * Final result of readDigaData, written by reads, by the packet loop and by shutdown.
	 */
	private avServerError readDigaDataState = avServerError.AVSERVER_NO_ERROR;
	
	public MedPlayAvServer_ReadDigaData (final int streamLengthsec, final int medPlayAvServer_stream_segment_sec, final MedPlayAvServer_AV_Buffer streamBuffer, final InputStream digaIS, final Handler medPlayComHandlerMessageHandler) {
		this.streamLengthSec = streamLengthsec;
		this.medPlayAvServer_stream_segment_sec = medPlayAvServer_stream_segment_sec;
		this.streamBuffer = streamBuffer;
		this.digaIS = digaIS;
		this.medPlayComHandlerMessageHandler = medPlayComHandlerMessageHandler;
	}
	
	/**
	 * Blocks the caller's thread until the stream stops. Returns STREAM_END on end of input,
	 * STREAM_END_BY_SEGMENT_AMOUNT once all segments are out, ERROR on a read, sync,
	 * missing-buffer or buffer failure, or otherwise the state that exit() or the last read left.
	 */
	public avServerError readDigaData () {
		Boolean bufferFailed = false;
		byte tsPacket_192[] = new byte[TS_PACKAGE_SIZE_DIGA];
		MedPlayAvServer_TS_Packet_192 mPacket192 = new MedPlayAvServer_TS_Packet_192 ();
		MedPlayAvServer_AV_Buffer_Element buff = new MedPlayAvServer_AV_Buffer_Element ();
		
		Log.d(TAG, "readDigaData()");
		
		try {
			int remainder_pts_second = 0;
			Boolean remainder_exists = false;
			int full_segment_amount = 0;
			int av_total_segment_amount = 0;
			long av_pts_start = 0;
			long av_pts_end = 0;
			long last_pts = 0;
			String av_pid = null;
			int av_segment_counter = 0;
			
			// check whether ore remainder or more than one segment, calculate
			if (getStreamLengthSec() < getMedPlayAvServer_stream_segment_sec()) {
				// stream is shorter than a segment
				remainder_exists = true;
				remainder_pts_second = getStreamLengthSec();
			}
			else if (getStreamLengthSec() == getMedPlayAvServer_stream_segment_sec()) {
				// stream is exactly a full segment
				full_segment_amount = 1;
			}
			else if (getStreamLengthSec() > getMedPlayAvServer_stream_segment_sec()) {
				// stream is longer than a full segment, calculate full segment amount and check for remainder
				full_segment_amount = getStreamLengthSec () / getMedPlayAvServer_stream_segment_sec();
				// Worked example: a length of 25 s with 10 s segments gives 2 full segments and a
				// 5 s remainder, so 3 segments in total.
				remainder_pts_second = getStreamLengthSec() - (getMedPlayAvServer_stream_segment_sec() * full_segment_amount);
				if (remainder_pts_second > 0) {
					remainder_exists = true;
				}
			}
			// calculate total segment amount
			av_total_segment_amount = full_segment_amount + (remainder_exists ? 1 : 0);
			
			while (!isFinishStreaming()) {
				// Each pass needs one complete 192-byte packet; a short read is topped up inside
				// readDigaDataNow.
				setReadDigaDataState (readDigaDataNow(tsPacket_192, TS_PACKAGE_SIZE_DIGA));
				if ((getReadDigaDataState() == avServerError.AVSERVER_ERROR) || (getReadDigaDataState() == avServerError.AVSERVER_STREAM_END)) {
					setFinishStreaming();
					break;
				}

				mPacket192.init (tsPacket_192);
				if (mPacket192.isSync() == true) {
					if (mPacket192.isDIT() == false) {
						if (mPacket192.isPTS() == true) {
							// no start PTS yet, so this is the first PTS packet
							if (av_pts_start == 0) {
								// The first PTS packet fixes the PID whose PTS values drive
								// segmenting and starts the first segment; a start PTS of 0 is
								// what marks "not started yet".
								av_pid = mPacket192.getPID();
								av_pts_start = mPacket192.getPTS();
								last_pts = av_pts_start;
								if (full_segment_amount > 0) {
									// The first segment gets the full length unless the stream is
									// shorter than one segment; with 10 s segments its end lies
									// 900000 ticks after the start.
									av_pts_end = av_pts_start + (getMedPlayAvServer_stream_segment_sec() * PTS_RATE);
								}
								else {
									av_pts_end = av_pts_start + (remainder_pts_second * PTS_RATE);
								}
							}
							else {
								// PTS values on other PIDs play no part in timing, though their
								// packets are still written below.
								if (av_pid.contentEquals(mPacket192.getPID()) == true) {
									long pts_now = mPacket192.getPTS();
									// end of av segment, only handled if buffer is existing
									if ((pts_now >= av_pts_end || pts_now < last_pts) && getStreamBuffer() != null) {
										getStreamBuffer().put(buff);
										// A new element is needed because the closed one has been
										// handed to the buffer.
										buff = new MedPlayAvServer_AV_Buffer_Element ();
										// increase counter
										av_segment_counter++;
										
										// check if we reach the total amount of segments
										if (av_segment_counter == av_total_segment_amount) {
											// All expected segments are out, so the loop stops and
											// nothing after the break is written.
											Log.e(TAG, "av_segment_counter" + av_segment_counter);
											setReadDigaDataState (avServerError.AVSERVER_STREAM_END_BY_SEGMENT_AMOUNT);
											setFinishStreaming();
											break;
										}
										
										// set start and end PTS
										av_pts_start = mPacket192.getPTS();
										// The counter holds closed segments. With 3 in total,
										// after the first close 1 < 2 gives another full 10 s
										// segment; after the second close the last segment gets
										// the 5 s remainder, so end = start + 450000.
										if (av_segment_counter < av_total_segment_amount - 1) {
											av_pts_end = av_pts_start + (getMedPlayAvServer_stream_segment_sec() * PTS_RATE);
										}
										else {
											if (remainder_exists == false) {
												av_pts_end = av_pts_start + (getMedPlayAvServer_stream_segment_sec() * PTS_RATE);
											}
											else {
												av_pts_end = av_pts_start + (remainder_pts_second * PTS_RATE);
											}
										}
									}
									// Updated only for the chosen PID, so the backwards check
									// compares values from one stream.
									last_pts = pts_now;
								}
							}
						}
						// Every synced non-DIT packet is added, including those before the first
						// PTS. It is added after the segment check, so the packet that ends a
						// segment's time opens the next one.
						buff.write_188(mPacket192.getTsPacket_188());
					}
					else {
						Log.d(TAG, "packet drop, DIT");
					}
				}
				else {
					Log.d(TAG, "packet drop, no sync");
					
					// Losing sync ends the stream with an error, and this packet is not written.
					setReadDigaDataState (avServerError.AVSERVER_ERROR);
					setFinishStreaming();
				} // end if
			} // end while
			
			// Hands over the partly filled last element unless the segment count already ended the
			// stream. If fewer segments closed than expected, e.g. counter 0 of 3, an extra
			// element flagged as stream finish follows.
			if (getStreamBuffer() != null) {
				if (getReadDigaDataState() != avServerError.AVSERVER_STREAM_END_BY_SEGMENT_AMOUNT) {
					getStreamBuffer().put(buff);
					if ((av_segment_counter + 1) < av_total_segment_amount) {
						MedPlayAvServer_AV_Buffer_Element buffEnd = new MedPlayAvServer_AV_Buffer_Element ();
						buffEnd.setStreamFinish(true);
						getStreamBuffer().put(buffEnd);
					}
				}
			}
			else {
				// Without a buffer the read data is discarded, and the run counts as failed.
				setReadDigaDataState (avServerError.AVSERVER_ERROR);
				setFinishStreaming();
			}
			Log.d(TAG, "end of while");
		}
		catch (BufferException e) {
			Log.e(TAG, "case e: " + e);
			bufferFailed = true;
			setMedPlayAvServer_ReadDigaData_shutdown(avServerError.AVSERVER_ERROR);
		}
		finally {
			Log.d(TAG, "finally of readDigaData()");
		}
		Log.d(TAG, "readDigaData(), exit");
		
		return getReadDigaDataState();
	}
	
	/**
	 * Fills inBuffer with exactly amount bytes or reports why it could not: STREAM_END when input
	 * ends, ERROR on a missing stream, timeout or I/O failure, and NO_ERROR otherwise.
	 */
	private avServerError readDigaDataNow (byte[] inBuffer, final int amount) {
    	final byte tempbuff[] = new byte[amount];
		int readAmount = 0;
		int tempAmount = 0;
		int len = 0;
		avServerError returnValue = avServerError.AVSERVER_NO_ERROR;
		
		try {
			if (getDigaIS() != null) {
				readAmount = getDigaIS().read(inBuffer, 0, amount);
				
				
				if (readAmount == -1) {
					returnValue = avServerError.AVSERVER_STREAM_END;
				}
				else if (readAmount < amount) {
					// A short first read is topped up through tempbuff. Each chunk is copied in at
					// offset len until the packet is full, input ends, or the finish flag is set.
					if (getDigaIS() != null) {
						len = readAmount;
						while ((isFinishStreaming() == false) && (len < amount)) {
							tempAmount = getDigaIS().read(tempbuff, 0, (amount - len));
							
							if (tempAmount == -1) {
								break;
							}
				
							if (tempAmount == -1) {		// -1 means EOF
								returnValue = avServerError.AVSERVER_STREAM_END;
								break;
							}
							else {
								System.arraycopy(tempbuff, 0, inBuffer, len, tempAmount);
								len += tempAmount;
							}
						} // end while
						
						// Stopping mid-packet leaves a partial buffer, so it counts as an error.
						// End of input mid-packet is checked afterwards and wins, giving
						// STREAM_END.
						if (isFinishStreaming() == true) {
							returnValue = avServerError.AVSERVER_ERROR;
						}
						if (tempAmount == -1) {
							returnValue = avServerError.AVSERVER_STREAM_END;
						}
					} 
					else {
						returnValue = avServerError.AVSERVER_ERROR;
					}
				}
			}
			else {
				returnValue = avServerError.AVSERVER_ERROR;
			}
		}
		catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "case a: " + e);
			returnValue = avServerError.AVSERVER_ERROR;
		}
		catch (SocketTimeoutException e) {
			Log.e(TAG, "case b: " + e);
			returnValue = avServerError.AVSERVER_ERROR;
		}
		catch (SocketException e) {
			// if finish Streaming true, no error
			if (isFinishStreaming() == false) {
				Log.e(TAG, "case c: " + e);
				returnValue = avServerError.AVSERVER_ERROR;
			}
			else {
				Log.d(TAG, "case d: " + e);
				// The caller sees NO_ERROR and its loop ends at the next check of the already-set
				// finish flag.
				returnValue = avServerError.AVSERVER_NO_ERROR;
			}
		}
		catch (IOException e) {
			// if finish Streaming true, no error
			if (isFinishStreaming() == false) {
				Log.e(TAG, "case e: " + e);
				returnValue = avServerError.AVSERVER_ERROR;
			}
			else {
				Log.d(TAG, "case f: " + e);
				returnValue = avServerError.AVSERVER_NO_ERROR;
			}
		}

		return returnValue;
	}
	
	/**
	 * Meant for another thread. The read loops notice the flag only at their next check, and the
	 * NO_ERROR state set here can still be replaced by a later write from the reading loop.
	 */
	public void exit () {
		Log.d(TAG, "exit()");
		setMedPlayAvServer_ReadDigaData_shutdown(avServerError.AVSERVER_NO_ERROR);
		Log.d(TAG, "exit(), exit");
	}

	private void setMedPlayAvServer_ReadDigaData_shutdown (final avServerError inError) {
		readDigaDataState = inError;
		finishStreaming = true;
	}
	
	private avServerError getReadDigaDataState () {
		return readDigaDataState;
	}
	
	private void setReadDigaDataState (avServerError state) {
		readDigaDataState = state;
	}
	
	private MedPlayAvServer_AV_Buffer getStreamBuffer () {
		return streamBuffer;
	}
	
	private void setFinishStreaming () {
		finishStreaming = true;
	}
	
	private boolean isFinishStreaming () {
		return finishStreaming;
	}

	private InputStream getDigaIS () {
		return digaIS;
	}
	
	private int getStreamLengthSec () {
		return streamLengthSec;
	}
	
	private int getMedPlayAvServer_stream_segment_sec () {
		return medPlayAvServer_stream_segment_sec;
	}
}
