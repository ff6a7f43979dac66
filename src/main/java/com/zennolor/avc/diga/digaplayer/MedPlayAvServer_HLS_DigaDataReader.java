/*
 * Runs on its own thread to fetch one media stream over HTTP and feed it into a shared buffer. run
 * first calls receiveDigaInputStream, which parses the colon-separated request string, works out
 * the stream length, connects with DLNA seek headers and keeps the open connection and its input
 * stream in fields. If that succeeds, a MedPlayAvServer_ReadDigaData is given the stream, buffer,
 * length and segment size, and it does the reading. The final state is then posted to the Handler
 * as an enum name or an integer code, and the connection is closed. exit stops the work from
 * outside by setting the finish flag, stopping the reader, closing the connection and
 * interrupting.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class MedPlayAvServer_HLS_DigaDataReader extends Thread {
	private final static String TAG = MedPlayAvServer_HLS_DigaDataReader.class.getSimpleName();
	
	/**
	 * Milliseconds, used as both the connect timeout and the read timeout on every connection
	 * attempt.
	 */
	private final int TIMEOUT = 30000;

	private final MedPlayAvServer_AV_Buffer stream_buffer;
	private final String medPlayRequestURL;
	private final Handler medPlayComHandlerMessageHandler;
	/**
	 * Passed unchanged to the reader; this class does no segment arithmetic itself.
	 */
	private final int medPlayAvServer_stream_segment_sec;
	
	/**
	 * Only ever set to true, through setDataReaderFinishStreaming, so once exit has run, later
	 * checks in run and in the connect loop see the stop request.
	 */
	private boolean dataReaderFinishStreaming = false;
	/**
	 * Starts as NO_ERROR. run's finally block posts a message only when this ends as ERROR,
	 * STREAM_END, STREAM_END_BY_SEGMENT_AMOUNT or ERROR_STREAM_START, so a run that stays NO_ERROR
	 * sends nothing.
	 */
	private MedPlayAvServer_Error.avServerError dataReaderState = MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR;
	private MedPlayAvServer_ReadDigaData readDigaData = null;
	private InputStream digaInputStream = null;
	/**
	 * Sent in place of the state only when the state is ERROR_STREAM_START. It holds either one of
	 * the fixed codes set in receiveDigaInputStream or a value parsed from the server's error
	 * header.
	 */
	private int receiveDigaInputStreamErrorValue = 0;
	private HttpURLConnection urlConnection = null;
	/**
	 * Seconds: a fixed live value for live content, otherwise the end minus the start taken from
	 * the request string.
	 */
	private int streamLengthSec = 0;


	public MedPlayAvServer_HLS_DigaDataReader(MedPlayAvServer_AV_Buffer stream_buffer, String medPlayRequestURL, Handler medPlayComHandlerMessageHandler, int medPlayAvServer_stream_segment_sec) {

		super();
		Log.d(TAG, "DataReader()");
		
		this.stream_buffer = stream_buffer;
		this.medPlayRequestURL = medPlayRequestURL;
		this.medPlayComHandlerMessageHandler = medPlayComHandlerMessageHandler;
		this.medPlayAvServer_stream_segment_sec = medPlayAvServer_stream_segment_sec;
	}

	public void run() {
		Log.d(TAG, "run()");
		try {

			//first open the DIGA input stream
			setDataReaderState(receiveDigaInputStream());

			//create new MedPlayAvServer_ReadDigaData and let it read the stream
			if(getDataReaderState() == MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR){
				// The reader is only built after the connection succeeded, so getDigaIS() returns
				// the open response body here.
				setReadDigaData(new MedPlayAvServer_ReadDigaData(getStreamLengthSec(), getMedPlayAvServer_stream_segment_sec(), getStream_buffer(), getDigaIS(), medPlayComHandlerMessageHandler));

				// If exit has already set the finish flag, the stream is not read and the state
				// becomes ERROR. Otherwise the reader's return value becomes the final state.
				if(!isDataReaderFinishStreaming()){
					if(getReadDigaData() != null){
						setDataReaderState(getReadDigaData().readDigaData());
					} else {
						setDataReaderFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
					}
				} else {
					setDataReaderState(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
				}

			}
		} finally {
			//send state
			Log.d(TAG, "finally of run");
			// ERROR_STREAM_START is reported by its integer code rather than by the enum name, so
			// the receiver gets the specific failure value.
			if(getDataReaderState() == MedPlayAvServer_Error.avServerError.AVSERVER_ERROR 
					|| getDataReaderState() == MedPlayAvServer_Error.avServerError.AVSERVER_STREAM_END
					|| getDataReaderState() == MedPlayAvServer_Error.avServerError.AVSERVER_STREAM_END_BY_SEGMENT_AMOUNT){
				sentMessage(getDataReaderState());
			} else if(getDataReaderState() == MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START){
				sentMessage(getReceiveDigaInputStreamErrorValue());
			}
			// Runs on every exit path, including exceptions thrown by the reader.
			closeDigaURLConnection();
			Log.d(TAG, "closeDigaConnection() passed");
		}
	}

	//cancel everything
	public void exit() {
		Log.d(TAG, "exit()");
		// The flag is set first so that run and the connect loop see the stop request. The state
		// is reset to NO_ERROR here and becomes ERROR only if no reader exists yet.
		setDataReaderFinishStreaming(MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR);
		if(getReadDigaData() != null) {
			getReadDigaData().exit();
			setReadDigaData(null);
		} else {
			setDataReaderState(MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
		}
		closeDigaURLConnection();
		interrupt();
	}

	/**
	 * Returns NO_ERROR with the stream and connection stored in fields, or ERROR_STREAM_START or
	 * ERROR with a reason code stored. Code 9009 is set for a missing or malformed URL, a failed
	 * retry and a failed getInputStream; 9202 is set for failures while opening or connecting.
	 */
	private MedPlayAvServer_Error.avServerError receiveDigaInputStream() {

		Log.d(TAG, "receiveDigaInputStream()");

		
		String phrase = getDigaRequestUrl();

		if (phrase == null) {
			Log.d(TAG, "phrase == null");
			setReceiveDigaInputStreamErrorValue(9009);
			return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START;
		}
		// The request string must have at least six colon-separated fields: index 3 is the start
		// position, 4 the end, 5 the content type, and 1 and 2 form the address.
		String[] urlParts = phrase.split("[:]");

		String[] startParts;
		if (urlParts != null) {
			if(urlParts[5].contentEquals(SharedObjectsApp.contentType.LiveTV.toString()) || urlParts[5].contentEquals(SharedObjectsApp.contentType.LiveRadio.toString())) {
				//live content has no fixed length
				setStreamLengthSec(MedPlayAvServer_HLS_Handler.LIVE_STREAMING_TIME_SEC);
			} else {
				// Only the part before the first dot counts. For example, start "120.5" and end
				// "3720" give 3720 - 120 = 3600 seconds.
				startParts = urlParts[3].split("[.]");
				int endTime = Integer.parseInt(urlParts[4]);
				int startTime = Integer.parseInt(startParts[0]);
				setStreamLengthSec(endTime - startTime);
			}
		}
		
		String urlTo = "http:" + urlParts[1] + ":" + urlParts[2];

		URL url;
		try {
			url = new URL(urlTo);
		} catch (MalformedURLException e) {
			Log.e(TAG, "case a, Socket(): " + e);
			setReceiveDigaInputStreamErrorValue(9009);
			return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START;
		}
		
		HttpURLConnection con = null;
		
		int tryToConnectCounter = 0;
		// At most two attempts are made. The first non-200 response without an error header raises
		// the counter to 1 and loops again; a second such response returns ERROR with 9009.
		while(true) {
			
			try {
				con = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				Log.e(TAG, "case b: " + e);
				setReceiveDigaInputStreamErrorValue(9202);
				return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START;
			}
			
			try {
				con.setRequestMethod("GET");
			} catch (ProtocolException e) {
				Log.e(TAG, "case c: " + e);
				setReceiveDigaInputStreamErrorValue(9202);
				return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START;
			}

			con.setConnectTimeout(TIMEOUT);
			con.setDefaultUseCaches(false);
			// Redirects are not followed, so a redirect response arrives here as a non-200 status
			// and goes through the retry logic.
			con.setInstanceFollowRedirects(false);
			con.setReadTimeout(TIMEOUT);
			
			try {
				con.setRequestMethod("GET");
			} catch (ProtocolException e) {
				Log.e(TAG, "case d: " + e);
				setReceiveDigaInputStreamErrorValue(9202);
				return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START;
			}

			// The seek range is open-ended and starts at the requested position in urlParts[3].
			con.setRequestProperty("TimeSeekRange.dlna.org", "npt=" + urlParts[3] + "-");
			con.setRequestProperty("transferMode.dlna.org", "Streaming");
			con.setRequestProperty("getcontentFeatures.dlna.org", "1");
			con.setRequestProperty("Accept", "*/*");
			con.setRequestProperty("Accept-Encoding", "identity");					//do not want gzip
			con.setRequestProperty( "Connection", "keep-alive");

			try {
				con.connect();
			} catch (IOException e) {
				Log.e(TAG, "case d: " + e);
				setReceiveDigaInputStreamErrorValue(9202);
				return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START;
			}
			
			int statusCode = 0;
			try {
				statusCode = con.getResponseCode();
			} catch (IOException e) {
				Log.e(TAG, "case e: " + e);
				setReceiveDigaInputStreamErrorValue(9202);
				return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START;
			}
			
			
			// succeeded in connecting with server
			Log.d(TAG, "status.getStatusCode(): " + statusCode);

			// Index 0 holds the status line, which has no key. The loop below logs headers from
			// index 1 onward until getHeaderField returns null.
			String status = con.getHeaderField(0);
			Log.d(TAG,  status + "");

			Log.d(TAG,  "---Start of headers---");
			int k = 1;
			while(true){
				String val = con.getHeaderField(k);
				if(val == null){
					break;
				}
				String key = con.getHeaderFieldKey(k);
				String headerPrefix = (key == null)?"":(key + ": ");

				Log.d(TAG,  headerPrefix + val);
				k++;
			}
			Log.d(TAG,  "---End of headers---");

			//the server may report its own error code in a header
			if(statusCode != 200) { //HttpStatus.SC_OK
				// A server-supplied code takes precedence over a retry: it is parsed as an int and
				// reported at once.
				String responseErrorHeader = con.getHeaderField("Error.pxn.zennolor.com");
				if(responseErrorHeader != null){
					Log.d(TAG,  "found Error.pxn.zennolor.com: " + Integer.parseInt(responseErrorHeader));
					setReceiveDigaInputStreamErrorValue(Integer.parseInt(responseErrorHeader));
					return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START;
				} else if (tryToConnectCounter == 1) {
					//give up when the retry failed as well
					setReceiveDigaInputStreamErrorValue(9009);
					// This path returns ERROR rather than ERROR_STREAM_START, so run posts the
					// enum state and the 9009 value is not sent.
					return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
				} else {
					//retry to connect to server
					tryToConnectCounter++;
					// Releases whatever stream and connection the fields hold before the next
					// attempt opens a new connection.
					closeDigaURLConnection();
				}	
			}
						
			
			// Besides a 200 response, a stop request from exit also ends the loop, and the code
			// then continues with the current connection.
			if(statusCode == 200 /*HttpStatus.SC_OK*/ || isDataReaderFinishStreaming() || tryToConnectCounter > 2) break;
		}
		
		// Stored so that closeDigaURLConnection can disconnect it later, from run's finally block
		// or from exit.
		setUrlConnection(con);
		
		
		try {
			setDigaIS(con.getInputStream());
		} catch (IllegalStateException e) {
			Log.e(TAG, "case a, entity.getContent(), IllegalStateException:" + e);
			setReceiveDigaInputStreamErrorValue(9009);
			return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START;
		} catch (IOException e) {
			Log.e(TAG, "case b, entity.getContent(), IOException:" + e);
			setReceiveDigaInputStreamErrorValue(9009);
			return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START;
		}
		return MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR;
	}

	/**
	 * Posts the state's enum name under the ByError key to the Handler, which processes it on its
	 * own thread.
	 */
	private void sentMessage(MedPlayAvServer_Error.avServerError error) {
		Log.d(TAG, "sentMessage(), " + error);
		Message message = getMedPlayComHandlerMessageHandler().obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServerHLSDigaDataReaderByError.toString(), error.toString());
		message.setData(bundle);
		getMedPlayComHandlerMessageHandler().sendMessage(message);
	}
	
	/**
	 * Same as the overload above, but puts an int under the ByInt key. run uses it for
	 * ERROR_STREAM_START codes.
	 */
	private void sentMessage(int digaStatus) {
		Log.d(TAG, "sentMessage(), " + digaStatus);
		Message message = getMedPlayComHandlerMessageHandler().obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt(SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServerHLSDigaDataReaderByInt.toString(), digaStatus);
		message.setData(bundle);
		getMedPlayComHandlerMessageHandler().sendMessage(message);
	}
	
	private MedPlayAvServer_ReadDigaData getReadDigaData(){
		return readDigaData;
	}
	
	private void setReadDigaData(MedPlayAvServer_ReadDigaData readData){
		readDigaData = readData;
	}
	
	private MedPlayAvServer_Error.avServerError getDataReaderState(){
		return dataReaderState;
	}
	
	private void setDataReaderState(MedPlayAvServer_Error.avServerError state){
		dataReaderState = state;
	}

	private boolean isDataReaderFinishStreaming(){
		return dataReaderFinishStreaming;
	}
	
	/**
	 * Sets the state and the stop flag together. Nothing sets the flag back to false.
	 */
	private void setDataReaderFinishStreaming(MedPlayAvServer_Error.avServerError state){
		setDataReaderState(state);
		dataReaderFinishStreaming = true;
	}
	
	private Handler getMedPlayComHandlerMessageHandler(){
		return medPlayComHandlerMessageHandler;
	}
	
	private MedPlayAvServer_AV_Buffer getStream_buffer(){
		return stream_buffer;
	}
	
	private void setDigaIS(InputStream digaIS){
		digaInputStream  = digaIS;
	}
	
	private InputStream getDigaIS(){
		return digaInputStream;
	}
	
	private String getDigaRequestUrl(){
		return medPlayRequestURL;
	}
	
	private void setReceiveDigaInputStreamErrorValue(int errorValue){
		receiveDigaInputStreamErrorValue  = errorValue;
	}
	
	private int getReceiveDigaInputStreamErrorValue(){
		return receiveDigaInputStreamErrorValue;
	}
	
	private void setUrlConnection(HttpURLConnection con){
		urlConnection = con;
	}
	
	private HttpURLConnection getUrlConnection(){
		return urlConnection;
	}
	
	/**
	 * Closes the body stream before disconnecting. Each step is skipped while its field is still
	 * null, and errors from either step are only logged.
	 */
	private void closeDigaURLConnection(){
		if(getDigaIS() != null) {
			try {
				getDigaIS().close();
			} catch (IOException e) {
				Log.d(TAG, "error in getDigaIS().close(): " + e);
			} catch (java.lang.ArrayIndexOutOfBoundsException eArray) {
				Log.d(TAG,  "ArrayIndexOutOfBoundsException1");				
			}
		}
		if(getUrlConnection() != null){
			try {
				getUrlConnection().disconnect();
			} catch (java.lang.ArrayIndexOutOfBoundsException eArray) {
				Log.d(TAG,  "ArrayIndexOutOfBoundsException");				
			}
		}
	}

	private int getStreamLengthSec(){
		return streamLengthSec;
	}
	
	private void setStreamLengthSec(int lenghtSec){
		streamLengthSec = lenghtSec;
	}
	
	private int getMedPlayAvServer_stream_segment_sec(){
		return medPlayAvServer_stream_segment_sec;
	}
}
