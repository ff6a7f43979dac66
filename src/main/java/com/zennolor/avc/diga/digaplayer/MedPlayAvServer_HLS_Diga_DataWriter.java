/*
 * Takes one element from a stream buffer and writes an HTTP 206 partial-content header, then that
 * element's bytes, to the media player's output stream; the thread then ends. A "please wait"
 * timer is built in the constructor and started in run just before the buffer take. It is stopped
 * and set to null once take returns, or in the finally block if take threw. Each caught failure
 * records the error state, and the finally block then sends that state in a Bundle through the
 * handler. exit() records the no-error state and interrupts the thread.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MedPlayAvServer_HLS_Diga_DataWriter extends Thread {
	private final MedPlayAvServer_AV_Buffer streamBuffer;						//Holds chunks of data
	private final OutputStream medplayOutputstream;								//OutputStream for mediaplayer
	/**
	 * Handler that receives the error message built in sentMessage and is also handed to the
	 * please-wait timer.
	 */
	private final Handler medPlayComHandlerMessageHandler;		
	/**
	 * Timeout handed to the please-wait timer, set once in the constructor.
	 */
	private final int pleaseWaitTime;
	
	/**
	 * Set to null after each stop, so the later null checks keep the timer from being stopped
	 * twice.
	 */
	private MedPlayAvServer_Time_PleaseWait pleaseWaitTimer = null;				//Timer to check for "please wait" response for getting an element
	/**
	 * Starts as no error; only the error value makes run's finally block send a message.
	 */
	private MedPlayAvServer_Error.avServerError dataWriterState = MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR;
	
	
	private boolean finishStreaming = false;									//Signals to stop writing data
	
	private static final String TAG = MedPlayAvServer_HLS_Diga_DataWriter.class
							.getSimpleName();
	
	/******************************************************************************************************
	 * Constructor
	 * @param streamBuffer ...holds the data
	 * @param medPlayOutputstream ...for the mediaplayer
	 * @param medPlayComHandlerMessageHandler of medplay socket
	 * @param stream_segment_sec segment length in seconds, used for the "please wait" timer
	 ******************************************************************************************************/ 
	public MedPlayAvServer_HLS_Diga_DataWriter (final MedPlayAvServer_AV_Buffer streamBuffer,
												final OutputStream medPlayOutputstream,
												final Handler medPlayComHandlerMessageHandler,
												final int stream_segment_sec){
		Log.d(TAG, "DataWriter()");
		this.streamBuffer = streamBuffer;
		this.medplayOutputstream = medPlayOutputstream;
		this.medPlayComHandlerMessageHandler = medPlayComHandlerMessageHandler;
		// Holds thousandths of a second, with 5 seconds of slack, e.g. a 10 s
		// segment gives (10 + 5) * 1000 = 15000.
		this.pleaseWaitTime = (stream_segment_sec + 5) * 1000; 
		// The timer is only created here; run starts it.
		setPleaseWaitTimer(new MedPlayAvServer_Time_PleaseWait(medPlayComHandlerMessageHandler, this.pleaseWaitTime));
		Log.d(TAG, "DataWriter() exit");
	}
	
	@Override
	public void run(){
		Log.d(TAG, "run()");
		try {
					Log.d(TAG, "get packet now");
					// With no buffer there is nothing to write, so the run ends in the error
					// state.
					if(getStreamBuffer() != null){
						int sizeOfElement = 0;	// size of data from element to write

						// Starting the timer right before take() makes it span the wait for an
						// element.
						if (getPleaseWaitTimer() != null){
							getPleaseWaitTimer().start();
						}
						final MedPlayAvServer_AV_Buffer_Element streamDataPacket = 
								getStreamBuffer().take();

						// Stops and drops the timer as soon as an element is returned, before any
						// writing starts.
						if (getPleaseWaitTimer() != null){
							getPleaseWaitTimer().stopPleaseWait();
							setPleaseWaitTimer(null);
						}
						// A null element and one marked as the stream finish both take the error
						// branch here, so neither writes anything.
						if (streamDataPacket != null && !streamDataPacket.isStreamFinish()){
							sizeOfElement = streamDataPacket.getSize();
							/**************  write chunk header, then the received data ****************************************/
							if (writeHeader_HLS(sizeOfElement)
									== MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR){
								Log.d(TAG, "writeChunkHeader() sucessfully");
								byte[] buffer = streamDataPacket.getSendBufffer().toByteArray();
								int sizeToWrite = streamDataPacket.getSize();
								// Writes only the first getSize() bytes of the byte copy; if the
								// copy is shorter, write throws IndexOutOfBoundsException, which
								// is caught below.
								getMedplayOutputstream().write(buffer, 0, sizeToWrite);
							}else{
								Log.d(TAG, "writeHeader_HLS() error !!!");
								setFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
							}
						}else{
							Log.d(TAG, "streamDataPacket == null");
							setFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
						}

					}else{
						Log.d(TAG, "streamBuffer == null)");
						setFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
					}
		} catch(BufferException e) {
			Log.e(TAG, "case a: " + e);
			setFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
		}catch(NullPointerException e) {
			Log.e(TAG, "case a: " + e);
			setFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
		}catch(ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, "case a: " + e);
			setFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
		}catch(IndexOutOfBoundsException e) {
			Log.e(TAG, "case b: " + e);
			setFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
		} catch (IOException e) {
			Log.e(TAG, "case c: " + e);
			setFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
		}finally{
			// The finally block runs on every exit path, including a throw from take() before the
			// timer was stopped above.
			Log.d(TAG, "finally of run");

			if (getPleaseWaitTimer() != null){
				getPleaseWaitTimer().stopPleaseWait();
				setPleaseWaitTimer(null);
			}

			// A run that ends without error sends nothing to the handler.
			if(getDataWriterState() == MedPlayAvServer_Error.avServerError.AVSERVER_ERROR){
				sentMessage(getDataWriterState());

			}
		}
		Log.d(TAG, "run(), exit");
	}
	
	public void exit(){
		Log.d(TAG, "exit()");
		// Records the no-error state before interrupting; run reports an error only if one of its
		// catches later overwrites that state.
		setFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR);
		interrupt();
		Log.d(TAG, "exit() exit");
	}
	/************************************************************************************************
	 * sent message to medplay socket handler
	 * @param dataWriterEror
	 ************************************************************************************************/
	private void sentMessage(final MedPlayAvServer_Error.avServerError dataWriterEror){
		Log.d(TAG, "sentMessage(), " + dataWriterEror);
		// The message comes from the handler itself, so sendMessage delivers it back to that same
		// handler.
		final Message message = getMedPlayComHandlerMessageHandler().obtainMessage();
		final Bundle msgBundle = new Bundle();
		// The key is the string form of the transmitter constant, and the value is the error
		// enum's name.
		msgBundle.putString(SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServerHLSDataWriterByError.toString(), dataWriterEror.toString());
		
		message.setData(msgBundle);
		//Send to MedPlayHandler
		getMedPlayComHandlerMessageHandler().sendMessage(message);
	}
	
	/**************************************************************************************************
	 * writes header to outputstream to mediaplayer
	 **************************************************************************************************/	
	private MedPlayAvServer_Error.avServerError writeHeader_HLS(final int outpuSize) {
		Log.d(TAG, "writeHeader_HLS()");
		if(getMedplayOutputstream() == null){
			Log.d(TAG, "medplay_outputstream == null");
			return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
		}
		
		int contentLength = outpuSize;
		// This status text goes into the status line after "HTTP/1.1 ".
		String state = "206 OK";
		
		// getBytes() encodes the header with the platform's default charset.
		byte[] buffer = buildHeaderStreaming(contentLength, state).toString().getBytes();
	
		if(buffer != null){
			try {
				// HEADER
				getMedplayOutputstream().write(buffer, 0, buffer.length);
			} catch (IOException e) {
				Log.e(TAG, "case a: " + e);
				// A write failure is returned as an error value rather than thrown, and run then
				// records the error state.
				return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
			}catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "case b: " + e);
				return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
			}
		}else{
			Log.d(TAG, "buffer == null");
			return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
		}
		return MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR;
	}
	
	/*******************************************************************************************************
	 * builds a partial content header with "video/MP2T" as type and "keep-alive" as connection.
	 * @param fileSize
	 * @param responseStatus
	 * @return header
	 ********************************************************************************************************/
	private String buildHeaderStreaming(final int fileSize, final String responseStatus){
		Log.d(TAG, "buildHeaderStreaming()");
		final StringBuilder header = new StringBuilder();
		
		// Each header line ends in "\n", and the empty line at the end closes the header. Example:
		// fileSize 1000 gives "Content-Range: bytes 0-999/1000" and "Content-Length: 1000".
		header.append("HTTP/1.1 ").append(responseStatus).append("\n")
				.append("Server: DigaProxy").append("\n")
					/*********************/
					.append("Last-Modified: ").append(getServerTime()).append("\n")
					.append("Accept-Ranges: bytes").append("\n")
					/*******************/
					.append("Content-Range: bytes 0-")
						.append(fileSize - 1).append("/").append(fileSize)
							.append("\n")
							.append("Content-Length: ").append(fileSize).append("\n")
								.append("Date: ")
									.append(getServerTime())
										.append("\n")
										.append("Content-Type: video/MP2T").append("\n")
											.append("Connection: keep-alive").append("\n")
												.append("\n");
		return header.toString();
	}

	/*******************************************************************************************************
	 * gets the Greenwich mean time
	 * @return Greenwich mean time
	 ********************************************************************************************************/
	private String getServerTime() {
		Log.d(TAG, "getServerTime()");
		// Calendar.getInstance() holds the current time, which the GMT formatter below turns into
		// an HTTP-style date.
		final Calendar calendar = Calendar.getInstance();
		// A new formatter is built on every call, so no formatter state is shared. Locale.US gives
		// the English day and month names an HTTP date needs, in GMT.
		final SimpleDateFormat dateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(calendar.getTime());
	}
	
	private MedPlayAvServer_Time_PleaseWait getPleaseWaitTimer() {
		return pleaseWaitTimer;
	}

	private void setPleaseWaitTimer(
									final MedPlayAvServer_Time_PleaseWait pleaseWaitTimer) {
		this.pleaseWaitTimer = pleaseWaitTimer;
	}

	private MedPlayAvServer_AV_Buffer getStreamBuffer() {
		return streamBuffer;
	}

	private OutputStream getMedplayOutputstream() {
		return medplayOutputstream;
	}

	private Handler getMedPlayComHandlerMessageHandler() {
		return medPlayComHandlerMessageHandler;
	}

	private MedPlayAvServer_Error.avServerError getDataWriterState() {
		return dataWriterState;
	}

	private void setDataWriterState(
			final MedPlayAvServer_Error.avServerError dataWriterState) {
		this.dataWriterState = dataWriterState;
	}

	private boolean isFinishStreaming() {
		return finishStreaming;
	}

	/**
	 * Every call both records the given state and sets the finish flag, whether the state passed
	 * is error or no error.
	 */
	private void setFinishStreaming(
			final MedPlayAvServer_Error.avServerError state) {
		setDataWriterState(state);
		this.finishStreaming = true;
	}
}
