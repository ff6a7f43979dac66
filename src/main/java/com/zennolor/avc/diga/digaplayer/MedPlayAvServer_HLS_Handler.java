/*
 * Serves one player connection as a small HLS server on a socket: run() reads request lines,
 * answers the master and media playlists itself, and streams segments through a reader thread that
 * fills a shared buffer and a writer thread that drains it to the socket. A diga1.m3u8 request
 * must come before segment requests, because it starts the reader and sets the stream type that
 * the first segment request reads. The reader and writer report to a private HandlerThread, whose
 * handleMessage forwards notices to the proxy's Handler and stops the connection on errors. When
 * run() ends, its finally block stops and joins both workers, closes the stream, quits the
 * HandlerThread and reports the final state to the proxy.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MedPlayAvServer_HLS_Handler extends Thread implements Handler.Callback {

	private final String TAG = MedPlayAvServer_HLS_Handler.class.getSimpleName();
	private final Socket medPlaySocket;
	private OutputStream medPlayOutputstream = null;
	private InputStream medPlayInputStream = null;
	private final String medPlayRequestURL;
	private MedPlayAvServer_HLS_DigaDataReader digaDataReader = null;
	private MedPlayAvServer_HLS_Diga_DataWriter digaDataWriter = null;

	
	/**
	 * Shared by the reader (which fills it) and each writer (which drains it), and holds at most
	 * 10 elements; its size is what the first segment request waits on.
	 */
	private final MedPlayAvServer_AV_Buffer dataBuffer = new MedPlayAvServer_AV_Buffer(MedPlayAvServer_AV_Buffer_MAX_ELEMENTS);
	/**
	 * State that run() reports at the end; every call to setMedPlayAvServer_HLS_Handler_shutdown
	 * overwrites it, so the last stop reason wins.
	 */
	private MedPlayAvServer_Error.avServerError  medPlayAvServer_HLS_HandlerState = MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR;
	/**
	 * Unlike the run state, only the first value that is not AVSERVER_NO_ERROR is kept, so an
	 * error recorded in handleMessage wins over the run state set in the finally block.
	 */
	private  MedPlayAvServer_Error.avServerError medPlayAvServer_HLS_return_State_medplay = MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR;
	
	/**
	 * Checked by the request loop and the buffering wait, and set by both the connection thread
	 * and exit(), so either side can end the loop.
	 */
	private boolean medPlayAvServer_HLS_Handler_shutdown = false;

	/**
	 * Outbound handler owned by the proxy; every status and error notice leaves this class through
	 * it.
	 */
	private final Handler medPlayAvServer_HLS_ProxyMessageHandler;
	private String streamType = null;

	private final HandlerThread medPlayAvServer_HLS_Handler_handlerThread;
	/**
	 * Inbound handler that the reader and writer are given, so their messages run in handleMessage
	 * on the HandlerThread and not on the connection thread.
	 */
	private final Handler medPlayAvServer_HLS_Handler_MessageHandler;
	
	private static final int MedPlayAvServer_AV_Buffer_MAX_ELEMENTS = 10;
	/**
	 * Length of one playlist segment in seconds; used to split the duration into segments and
	 * passed to the reader and writer.
	 */
	public static final int MedPlayAvServer_STREAM_SEGMENT_SEC = 4;
	private static final int FIRST_RUN_BUFFER_AUDIO = 2;  // 8 sec of audio in buffer
	private static final int FIRST_RUN_BUFFER_VIDEO = 1;
	
	/**
	 * Live content has no end time in the URL, so the playlist lists this many seconds (7200
	 * segments of 4 seconds).
	 */
	public static final int LIVE_STREAMING_TIME_SEC = 28800;
	

	public MedPlayAvServer_HLS_Handler (Socket paramSocket, String paramRequestUrl, Handler digaServerHandler) {
		Log.d (TAG, "MedPlayComHandler()");
		medPlaySocket = paramSocket;
		medPlayRequestURL = paramRequestUrl;
		medPlayAvServer_HLS_ProxyMessageHandler = digaServerHandler;
		// The HandlerThread is started before the Handler is built, because getLooper() returns
		// null for a thread that has not started.
		medPlayAvServer_HLS_Handler_handlerThread = new HandlerThread ("MessageHandler");
		getMedPlayAvServer_HLS_Handler_handlerThread ().start ();
		medPlayAvServer_HLS_Handler_MessageHandler = new Handler (getMedPlayAvServer_HLS_Handler_handlerThread ().getLooper(), this);
		
	}
	
	@Override
	public void run () {

		Log.d (TAG,"run()");

		try {
			
			setMedPlayOS (getMedPlaySocket ().getOutputStream ());

		} catch (IOException ee) {
			Log.e (TAG, "setMedPlayOS(): " + ee);
			setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
		}  

		// Set to 1 until the first segment request has waited for the buffer, so only the first
		// segment pays the buffering delay.
		int first_run_flag = 1;
		
		try {

			// Each pass handles one request line; header lines such as "Host:" match no branch and
			// are simply skipped.
			while (!isMedPlayAvServer_HLS_Handler_shutdown ()) {

				if (getMedPlaySocket ().isClosed()) {
					setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
					break;
				}

				 // Each pass wraps the socket input in a new reader with an 8192-char buffer.
				 BufferedReader in = new BufferedReader (new InputStreamReader (getMedPlaySocket ().getInputStream()), 8192);
				
				// Blocks until a line arrives; null means the player closed its side, which ends
				// the session as AVSERVER_STREAM_END.
				String request = in.readLine();
		
				if (request == null){
					setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_STREAM_END);
					break;
				}

				// exit() may have set the flag on another thread while readLine was blocked;
				// continue returns to the loop test, which then ends the loop.
				if (isMedPlayAvServer_HLS_Handler_shutdown ())
					continue;
				
					
				// indexOf() > 0 matches the name anywhere after the first character, which holds
				// for a request line such as "GET /prog_index.m3u8 HTTP/1.1".
				if (request.indexOf ("prog_index.m3u8") > 0)
				{
					Log.d (TAG,"prog_index.m3u8");
					
					if (sent_m3u8_index() == MedPlayAvServer_Error.avServerError.AVSERVER_ERROR){
							setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
							break;		
					}
				}
				
				else if (request.indexOf ("diga1.m3u8") > 0){
						Log.d (TAG,"prog_index.m3u8");		


						// The reader is started only on the first media playlist request; later
						// requests for the same list reuse it.
						if (getDigaDataReader () == null){
														
							if (startDigaDataReader () == MedPlayAvServer_Error.avServerError.AVSERVER_ERROR){
								setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
								break;
							}							
						}
						
						if (sent_m3u8_diga1 () == MedPlayAvServer_Error.avServerError.AVSERVER_ERROR) {
							setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
							break;
						}
				}

				else if (request.indexOf ("diga_") > 0)
				{
					Log.d(TAG,request + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

					if (first_run_flag == 1) 
					{
						int times_of_segment = 0;
						// The request URL is split on ':'; part 3 holds the start (its text before
						// the first '.' is used), part 4 the end, so parts "100.5" and "130" give
						// 30 seconds. A non-numeric part throws NumberFormatException, which the
						// IllegalArgumentException handler below catches.
						String [] urlParts = getDigaRequestUrl().split ("[:]");
						if (urlParts != null) {

							String [] startParts = urlParts[3].split ("[.]");
							if (startParts != null) {
								times_of_segment = Integer.parseInt (urlParts[4]) - Integer.parseInt (startParts[0]);
							}
						}


						int times_of_buffering = 0;
						// Longer than one segment: radio waits for 2 buffered elements and other
						// types for 1; a clip of 4 seconds or less waits for 1.
						if (times_of_segment > MedPlayAvServer_STREAM_SEGMENT_SEC) {
							if (getStreamType().contentEquals(SharedObjectsApp.contentType.LiveRadio.toString())
									|| getStreamType().contentEquals(SharedObjectsApp.contentType.RecordedRadio.toString())) {
								times_of_buffering = FIRST_RUN_BUFFER_AUDIO;
							} else {
								times_of_buffering = FIRST_RUN_BUFFER_VIDEO;
							}
						} else {
							times_of_buffering = 1;
						}
						// wait until the reader has filled the buffer for the first run
						while (times_of_buffering > getDataBuffer().getSize ()){
							if (isMedPlayAvServer_HLS_Handler_shutdown ()){
								break;
							}
						}


						// getStreamType() was set by sent_m3u8_diga1(); only radio types tell the
						// proxy that the stream started here.
						if (getStreamType().contentEquals(SharedObjectsApp.contentType.LiveRadio.toString())
								|| getStreamType().contentEquals(SharedObjectsApp.contentType.RecordedRadio.toString())) {
							sentMessage_to_HLS_proxy (SharedObjectsApp.medPlayMessageCode.MedPlayStreamStartSuccess);
						}

						first_run_flag = 0;
					}	
					
					// A stop requested during the buffering wait is recorded as AVSERVER_ERROR,
					// replacing a clean stop state set by exit().
					if (isMedPlayAvServer_HLS_Handler_shutdown ()){
						setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
						break;					
					}
					
					  // Every segment request creates and starts a new writer on the same buffer
					  // and output stream; the field then refers only to the latest one, which is
					  // the one the finally block stops and joins.
					  if (startMedPlayDataWriter () == MedPlayAvServer_Error.avServerError.AVSERVER_ERROR){
						  setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
						  break;
					  }
					
					Log.d (TAG,"diga_.ts.ts exit");				
				}
			}

		} catch (IOException e) { 
			Log.d (TAG, "case a: " + e);
			// After exit() closed the socket, the clean stop it stored stays.
			if (isMedPlayAvServer_HLS_Handler_shutdown () == false) {
				setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
			}

		} catch (IllegalArgumentException e) { 
			Log.d (TAG, "case a: " + e);
			setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
		}

		finally {
		
			Log.d (TAG, "finally of run");
			
			// Both workers are told to stop before either is joined, so neither join waits on a
			// worker that has not yet been signalled.
			if (getDigaDataReader () != null) getDigaDataReader ().exit ();
			if (getDigaDataWriter () != null) getDigaDataWriter ().exit ();

			if (getDigaDataReader () != null) {
				try { 
					getDigaDataReader ().join (); 
				} catch (InterruptedException e) {
					Log.e (TAG, "getDigaDataReader.join():" + e);
				}
				// References are cleared after join, so a later exit() call finds nothing to stop.
				setDigaDataReader (null);
				
			}
			Log.d (TAG, "digaDataReader passed");
			
			if (getDigaDataWriter () != null) {
				try { 
					getDigaDataWriter ().join (); 		
				} catch (InterruptedException e) {
					Log.e (TAG, "getDigaDataWriter.join():" + e);
				}
				setDigaDataWriter (null);

			}
			Log.d (TAG, "dataWriter passed");
						
			closeMedPlayConnection ();
			Log.d (TAG, "closeMedPlayConnection() passed");

			// Quitting the looper ends the HandlerThread; messages still queued from the workers
			// are not delivered.
			getMedPlayAvServer_HLS_Handler_handlerThread().quit();
			
			// Goes through the sticky setter, so an error already recorded by handleMessage is
			// what the proxy receives.
			setMedPlayAvServer_HLS_return_State_medplay (getMedPlayAvServer_HLS_HandlerState ());
			
			sentMessage_to_HLS_proxy (getMedPlayAvServer_HLS_return_State_medplay ());			
		}	
	}
	
	/**
	 * Requests a clean stop from any thread: it stops the live workers and closes the output
	 * stream. A stream taken from a socket closes the socket when it is closed, so the readLine
	 * blocked in run() fails and the IOException handler keeps this clean state.
	 */
	public void exit (){
		
		Log.d (TAG,"exit()");
		setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR);
		
		if (getDigaDataReader () != null) {
			if (getDigaDataReader ().isAlive ()){
				getDigaDataReader ().exit ();
			}
		}
		
		if (getDigaDataWriter () != null) { 		
			if (getDigaDataWriter ().isAlive ()) {
				getDigaDataWriter ().exit ();
			}
		}

		closeMedPlayConnection ();
	}

	/**
	 * Runs on the private HandlerThread. A string key absent from the bundle yields null and an
	 * absent int yields 0, so one message can carry any mix of the keys checked below, and each
	 * present key is handled in turn.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		Log.d (TAG, "handleMessage()");
	
		String msgFromReader = msg.getData ().getString (SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServerHLSDigaDataReaderByError.toString ());
		int intFromMsg = msg.getData ().getInt (SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServerHLSDigaDataReaderByInt.toString ());
		
		String msgFromWriter = msg.getData ().getString (SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServerHLSDataWriterByError.toString ());
		String msgFromReadData = msg.getData ().getString (SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServerReadDigaDataByMsg.toString ());
	
		String msgHLS_Diga_DataWriter = msg.getData ().getString (SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServer_HLS_Diga_DataWriter.toString ());
		// Please-wait notices from the writer are forwarded to the proxy as they are; other values
		// are only logged.
		if(msgHLS_Diga_DataWriter != null) {
			
			Log.d (TAG,"medPlayAvServer_HLS_Diga_DataWriter message: " + msgHLS_Diga_DataWriter);
			if (msgHLS_Diga_DataWriter.equals (SharedObjectsApp.medPlayMessageCode.MedPlayShowPleaseWait.toString ())) {
				Log.d (TAG,"medPlayAvServer_HLS_Diga_DataWriter message: " + msgHLS_Diga_DataWriter);
				sentMessage_to_HLS_proxy (SharedObjectsApp.medPlayMessageCode.MedPlayShowPleaseWait);
			}
			else
			if (msgHLS_Diga_DataWriter.equals (SharedObjectsApp.medPlayMessageCode.MedPlayRemovePleaseWait.toString ())) {
				Log.d (TAG,"medPlayAvServer_HLS_Diga_DataWriter message: " + msgHLS_Diga_DataWriter);
				sentMessage_to_HLS_proxy (SharedObjectsApp.medPlayMessageCode.MedPlayRemovePleaseWait);
			}
		}

		if(msgFromReadData != null) {
			
			Log.d (TAG,"MedPlayAvServerReadDigaDataByMsg message: " + msgFromReadData);
			if (msgFromReadData.equals (SharedObjectsApp.medPlayMessageCode.MedPlayShowPleaseWait.toString ())) {
				Log.d (TAG,"MedPlayAvServerReadDigaDataByMsg message: " + msgFromReadData);
				sentMessage_to_HLS_proxy (SharedObjectsApp.medPlayMessageCode.MedPlayShowPleaseWait);
			}

			if (msgFromReadData.equals (SharedObjectsApp.medPlayMessageCode.MedPlayRemovePleaseWait.toString ())) {
				Log.d (TAG,"MedPlayAvServerReadDigaDataByMsg message: " + msgFromReadData);
				sentMessage_to_HLS_proxy (SharedObjectsApp.medPlayMessageCode.MedPlayRemovePleaseWait);
			}		
		}
		
		// Reader errors stop the writer, record the error for the final report and stop the whole
		// connection; end-of-stream values only notify the proxy and leave the connection running.
		if (msgFromReader != null) {
			Log.d (TAG,"medPlayAvServerHLSDigaDataReaderByError message: " + msgFromReader);
			if (msgFromReader.equals (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR.toString ())) {
				Log.d (TAG,"medPlayAvServerHLSDigaDataReaderByError message: " + msgFromReader);
				if (getDigaDataWriter () != null) getDigaDataWriter ().exit ();
				
				setMedPlayAvServer_HLS_return_State_medplay (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);						
				exit ();
			}

			if (msgFromReader.equals (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START.toString ())) {
				
				Log.d (TAG,"medPlayAvServerDataReaderByEnum message: " + msgFromReader);
				if (getDigaDataWriter () != null) getDigaDataWriter ().exit ();
				
				setMedPlayAvServer_HLS_return_State_medplay (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR_STREAM_START);
				exit ();
			}

			if (msgFromReader.equals (MedPlayAvServer_Error.avServerError.AVSERVER_STREAM_END.toString ())) {
				
				Log.d (TAG,"medPlayAvServerDataReaderByEnum message: " + msgFromReader);				
				sentMessage_to_HLS_proxy (SharedObjectsApp.medPlayMessageCode.MedPlayAvserverStreamFinish);
			}

			if (msgFromReader.equals (MedPlayAvServer_Error.avServerError.AVSERVER_STREAM_END_BY_SEGMENT_AMOUNT.toString ())) {
				
				Log.d (TAG,"medPlayAvServerDataReaderByEnum message: " + msgFromReader);				
				sentMessage_to_HLS_proxy (SharedObjectsApp.medPlayMessageCode.MedPlayAvserverStreamFinishHlsSegmentAmount);
			}
		
		}
		
		// An int value of 0 cannot be told apart from an absent key, so 0 is never forwarded.
		if (intFromMsg != 0) {
				Log.d (TAG,"medPlayAvServerHLSDigaDataReaderByInt: " + intFromMsg);
				sentMessage_to_HLS_proxy (intFromMsg);
		}
		
		// A writer error mirrors the reader case: stop the reader, record the error, then stop the
		// connection.
		if (msgFromWriter != null) {
			Log.d (TAG,"medPlayAvServerHLSDataWriterByError message: " + msgFromWriter);				
			if (msgFromWriter.equals (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR.toString ())) {
				Log.d (TAG,"medPlayAvServerHLSDataWriterByError message: " + msgFromWriter);
				if (getDigaDataReader () != null) getDigaDataReader ().exit ();

				setMedPlayAvServer_HLS_return_State_medplay (MedPlayAvServer_Error.avServerError.AVSERVER_ERROR);
				exit ();
			}				
		}
		
		// Returning true marks the message as handled, so the Handler does not pass it on.
		return true;
	}


	/**
	 * Formatted in GMT, with the English day and month names of Locale.US that an HTTP date needs.
	 */
	String getServerTime () {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(calendar.getTime());
	}
	
	/**
	 * Header for the master playlist; lines end with "\n" and an empty line ends the header.
	 * Content-Length is the string length, which equals the byte count because the playlist text
	 * is ASCII.
	 */
	private String buildHeader (int contentLength, String STATUS) {

		String	SERVER_HEADER =
				"HTTP/1.1 " + STATUS + "\n" +
				"Server: DigaProxy\n" +
				"Last-Modified: " + getServerTime() + "\n" +
				"Date: " + getServerTime() + "\n" +
				"Accept-Ranges: bytes\n" +
				"Content-Length: " + contentLength + "\n" +
				"Content-Type: application/vnd.apple.mpegurl" + "\n" +
				"Connection: keep-alive" + "\n\n";
		
		return SERVER_HEADER;

	}

		
/**
 * Header for the media playlist; differs from buildHeader only in Content-Type, the missing
 * Accept-Ranges line and the order of lines.
 */
private String buildHeaderStream (int contentLength, String STATUS) {
		
		String  SERVER_HEADER =			
				"HTTP/1.1 " + STATUS +"\n" +
				"Server: DigaProxy\n" +
				"Last-Modified: " + getServerTime() +"\n" +
				"Content-Length: " + contentLength +"\n" +
				"Date: " +  getServerTime() +"\n" +
				"Content-Type: application/x-mpegURL" + "\n" +
				"Connection: keep-alive" + "\n\n" ;

		return SERVER_HEADER;

	}

	/**
	 * Writes a master playlist with one variant pointing at diga1.m3u8, so the player's next
	 * request is for the media playlist handled above.
	 */
	private  MedPlayAvServer_Error.avServerError sent_m3u8_index(){
		StringBuffer data = new StringBuffer();
		data.append("#EXTM3U");
		data.append("\r\n");
		data.append("#EXT-X-STREAM-INF:PROGRAM-ID=1, BANDWIDTH=3000");
		data.append("\r\n");
		data.append("diga1.m3u8");
		data.append("\r\n\r\n");

		String prog_indexStream = data.toString();

		String header = buildHeader (prog_indexStream.length (), "200 OK");

		try{
			getMedPlaySocket ().getOutputStream().write (header.getBytes ());
			getMedPlaySocket ().getOutputStream().write (prog_indexStream.getBytes());					     
		}
		catch (IOException err)
		{
			Log.d (TAG, "write error: " + err);
			return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;			
		}
		
		return MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR;		
	}
	

	/**
	 * Builds the media playlist from the URL's duration and content type and also stores the
	 * stream type for the segment branch. Example: 30 seconds gives diga_0.ts to diga_6.ts at 4
	 * seconds each plus diga_7.ts at 2 seconds; 3 seconds gives a single diga_0.ts of 3 seconds.
	 */
	private  MedPlayAvServer_Error.avServerError sent_m3u8_diga1(){		
		int segment_time_remainder = 0;
		int times_of_segment = 0;
		
		StringBuffer data = new StringBuffer();

		String [] urlParts = getDigaRequestUrl ().split ("[:]");
		if ( urlParts!= null){

			// Live TV and live radio get the fixed 28800-second length instead of end minus start.
			if (urlParts[5].contentEquals(SharedObjectsApp.contentType.LiveTV.toString())
					|| urlParts[5].contentEquals(SharedObjectsApp.contentType.LiveRadio.toString())){
				times_of_segment = MedPlayAvServer_HLS_Handler.LIVE_STREAMING_TIME_SEC;
			}
			else{
				String [] startParts = urlParts[3].split ("[.]");
				times_of_segment = Integer.parseInt (urlParts[4]) - Integer.parseInt (startParts[0]);
			}
		}
		else{
			return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
		}

		// Part 5 is the content type; a URL with fewer than six ':'-separated parts throws
		// ArrayIndexOutOfBoundsException, which run() does not catch, so only its finally block
		// runs.
		setStreamType (urlParts[5]);

		// Under one segment: a single short entry. Exactly one segment: one full entry. Longer:
		// whole 4-second entries plus one for the leftover seconds.
		if (times_of_segment < MedPlayAvServer_STREAM_SEGMENT_SEC) {
			segment_time_remainder = times_of_segment;
			times_of_segment = 0;
		} else if (times_of_segment == MedPlayAvServer_STREAM_SEGMENT_SEC) {
			times_of_segment = 1;
			segment_time_remainder = 0;
		} else if (times_of_segment >= MedPlayAvServer_STREAM_SEGMENT_SEC) {
			segment_time_remainder = times_of_segment % MedPlayAvServer_STREAM_SEGMENT_SEC;
			times_of_segment = times_of_segment / MedPlayAvServer_STREAM_SEGMENT_SEC;
			
		}

		data.append ("#EXTM3U");
		data.append("\r\n");
		data.append("#EXT-X-TARGETDURATION:"+ MedPlayAvServer_STREAM_SEGMENT_SEC);
		data.append("\r\n");
		data.append("#EXT-X-MEDIA-SEQUENCE:0");
		data.append("\r\n");
		// Every list, live ones included, is sent as a complete VOD list ending in #EXT-X-ENDLIST,
		// so the player requests diga_N.ts names up to the last listed one.
		data.append ("#EXT-X-PLAYLIST-TYPE:VOD");
		data.append("\r\n");

				if (times_of_segment == 0) {
					data.append("#EXTINF:" + segment_time_remainder + ", no desc");
					data.append("\r\n");
					data.append("diga_0.ts");
					data.append("\r\n");
				} else {
					for (int i = 0; i < times_of_segment; i++) {
						data.append("#EXTINF:" + MedPlayAvServer_STREAM_SEGMENT_SEC + ", no desc");
						data.append("\r\n");
						data.append("diga_" + i + ".ts");
						data.append ("\r\n");
					}
						
					// The short tail segment takes the next index after the full ones, e.g.
					// diga_7.ts after seven full segments.
					if (segment_time_remainder != 0) {
						data.append("#EXTINF:" + segment_time_remainder + ", no desc");
						data.append("\r\n");
						data.append("diga_" + times_of_segment + ".ts");
						data.append("\r\n");
					}					
				}
		
		data.append("#EXT-X-ENDLIST");
        data.append("\r\n");
				
		String playlist = data.toString ();

		String	header = buildHeaderStream (playlist.length (), "200 OK");


		try{
			getMedPlaySocket ().getOutputStream ().write (header.getBytes ());
			getMedPlaySocket ().getOutputStream ().write (playlist.getBytes ());					    
		}
		catch (IOException e)		{
			Log.d (TAG, "write error: " + e);
			return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
		}

		return MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR;
	}

	/**
	 * The reader gets the shared buffer, the request URL, the inbound handler for its reports and
	 * the segment length; start() throws IllegalThreadStateException if the thread was already
	 * started, and that is returned as AVSERVER_ERROR.
	 */
	private MedPlayAvServer_Error.avServerError startDigaDataReader (){
		
		Log.d (TAG,"startDigaDataReader()");

		setDigaDataReader (new MedPlayAvServer_HLS_DigaDataReader (getDataBuffer (), getDigaRequestUrl (), getMedPlayAvServer_HLS_Handler_MessageHandler (), MedPlayAvServer_STREAM_SEGMENT_SEC));
		
		if (getDigaDataReader () != null) {
			
			try {
				getDigaDataReader ().start ();
			}catch (java.lang.IllegalThreadStateException exception)
			{
				Log.d (TAG, "Thread could not be started, exit: " + exception);
				return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
			}		
		}
		else{
			Log.d (TAG,"digaDataReader == null");
			return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
		}
		return MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR;
	}

	
	/**
	 * The writer sends buffered data to the stream saved at the start of run(), and reports to the
	 * same inbound handler as the reader.
	 */
	private MedPlayAvServer_Error.avServerError startMedPlayDataWriter (){
		Log.d (TAG,"startMedPlayDataWriter()");
		
		setDigaDataWriter (new MedPlayAvServer_HLS_Diga_DataWriter (getDataBuffer (), getMedPlayOS(), getMedPlayAvServer_HLS_Handler_MessageHandler (), MedPlayAvServer_STREAM_SEGMENT_SEC));
		
		if (getDigaDataWriter () != null) {
			
			Log.d (TAG,"dataWriter == null");
			
			try {
				getDigaDataWriter ().start ();
				
			} catch (java.lang.IllegalThreadStateException exception)
			{
				Log.d (TAG, "Thread could not be started, exit: " + exception);
				return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
			}
			Log.d (TAG,"startMedPlayDataWriter() exit");
			return MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR;
		}
		
		Log.d (TAG,"digaDataWriter == null");
		return MedPlayAvServer_Error.avServerError.AVSERVER_ERROR;
	}

	/**
	 * Called both from exit() and from run()'s finally block; each stream is set to null after
	 * closing, so the second call skips what the first already closed.
	 */
	private void closeMedPlayConnection (){
        Log.d (TAG,"closeMedPlayConnection()");
       
             if (getMedPlayOS () != null){
            	 try {
					getMedPlayOS ().close ();
				} catch (IOException e) {
					e.printStackTrace ();
				}
            	 setMedPlayOS (null);
             }
             
             if (getMedPlayIS () != null){
            	 try {
					getMedPlayIS ().close ();
					
				} catch (IOException e) {
					e.printStackTrace ();
				}
            	 setMedPlayIS (null);
             }                     
             
             Log.d (TAG,"closeMedPlayConnection() exit");
	}

	/**
	 * The three overloads send to the proxy under different bundle keys (message code, error
	 * value, int), so the proxy can tell the kinds apart; with no proxy handler the notice is only
	 * logged.
	 */
	private void sentMessage_to_HLS_proxy (SharedObjectsApp.medPlayMessageCode message){

		Log.d (TAG,"sentMessage_to_HLS_proxy(), " + message);
		if (getMedPlayAvServer_HLS_ProxyMessageHandler () != null) {
				Message newMessage = getMedPlayAvServer_HLS_ProxyMessageHandler ().obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString (SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServerHLSHandlerByMsg.toString (), message.toString ());
				newMessage.setData (bundle);
				getMedPlayAvServer_HLS_ProxyMessageHandler ().sendMessage (newMessage);
		} else {
				Log.d (TAG,"could not sent message");
		}
	}

	private void sentMessage_to_HLS_proxy (MedPlayAvServer_Error.avServerError message){
		Log.d (TAG,"sentMessage_to_HLS_proxy(), " + message);
		if (getMedPlayAvServer_HLS_ProxyMessageHandler () != null) {
				Message newMessage = getMedPlayAvServer_HLS_ProxyMessageHandler ().obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString (SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServerHLSHandlerByError.toString (), message.toString ());
				newMessage.setData (bundle);
				getMedPlayAvServer_HLS_ProxyMessageHandler ().sendMessage (newMessage);
		} else {
				Log.d (TAG,"could not sent message");
		}
	}

	private void sentMessage_to_HLS_proxy (int message){
		Log.d (TAG,"sentMessage_to_HLS_proxy(), " + message);
		if (getMedPlayAvServer_HLS_ProxyMessageHandler () != null) {
			Message newMessage = getMedPlayAvServer_HLS_ProxyMessageHandler ().obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt (SharedObjectsApp.medPlayMessageTransmitter.MedPlayAvServerHLSHandlerByInt.toString (), message);
			newMessage.setData (bundle);
			getMedPlayAvServer_HLS_ProxyMessageHandler ().sendMessage (newMessage);
		} else {
			Log.d (TAG,"could not sent message");
		}
	}
	
	/**
	 * Sets the state first and then the flag, so a thread that sees the flag also finds the reason
	 * to report.
	 */
	private void setMedPlayAvServer_HLS_Handler_shutdown (MedPlayAvServer_Error.avServerError error) {
		setMedPlayAvServer_HLS_HandlerState (error);
		this.medPlayAvServer_HLS_Handler_shutdown = true;
	}
	
	private boolean isMedPlayAvServer_HLS_Handler_shutdown (){
		return this.medPlayAvServer_HLS_Handler_shutdown;
	}

	private void setMedPlayIS (InputStream medPlayInputStream) {
		this.medPlayInputStream = medPlayInputStream;
	}

	private InputStream getMedPlayIS (){
		return this.medPlayInputStream;		
	}
	
	private String getDigaRequestUrl (){
		return this.medPlayRequestURL;
	} 

	private void setMedPlayOS (OutputStream medPlayOutputstream) {
		this.medPlayOutputstream = medPlayOutputstream;
	}
	
	private OutputStream getMedPlayOS (){
		return this.medPlayOutputstream;
	}

	private Socket getMedPlaySocket () {
		return this.medPlaySocket;
	}

	private MedPlayAvServer_HLS_DigaDataReader getDigaDataReader () {
		return this.digaDataReader;
	}

	private void setDigaDataReader (MedPlayAvServer_HLS_DigaDataReader digaDataReader) {
		this.digaDataReader = digaDataReader;
	}

	private MedPlayAvServer_HLS_Diga_DataWriter getDigaDataWriter () {
		return this.digaDataWriter;
	}

	private void setDigaDataWriter (MedPlayAvServer_HLS_Diga_DataWriter digaDataWriter) {
		this.digaDataWriter = digaDataWriter;
	}

	private MedPlayAvServer_Error.avServerError getMedPlayAvServer_HLS_HandlerState () {
		return this.medPlayAvServer_HLS_HandlerState;
	}

	private void setMedPlayAvServer_HLS_HandlerState (MedPlayAvServer_Error.avServerError medPlayAvServer_HLS_HandlerState) {
		this.medPlayAvServer_HLS_HandlerState = medPlayAvServer_HLS_HandlerState;
	}

	private MedPlayAvServer_Error.avServerError getMedPlayAvServer_HLS_return_State_medplay () {
		return this.medPlayAvServer_HLS_return_State_medplay;
	}

	/**
	 * Example: handleMessage records AVSERVER_ERROR_STREAM_START, so the later call from the
	 * finally block is ignored and the proxy gets the start error.
	 */
	private void setMedPlayAvServer_HLS_return_State_medplay (MedPlayAvServer_Error.avServerError medPlayAvServer_HLS_return_State_medplay) {
		//Do not overwrite any previous error
		if (this.medPlayAvServer_HLS_return_State_medplay == MedPlayAvServer_Error.avServerError.AVSERVER_NO_ERROR) {
			this.medPlayAvServer_HLS_return_State_medplay = medPlayAvServer_HLS_return_State_medplay;
		} else {
			Log.d (TAG, "ignore setMedPlayAvServer_HLS_return_State_medplay() request !");
		}
	}

	private Handler getMedPlayAvServer_HLS_ProxyMessageHandler () {
		return this.medPlayAvServer_HLS_ProxyMessageHandler;
	}
	private void setStreamType (String type) {
		this.streamType = type;
	}
	
	private String getStreamType (){
		return this.streamType;    
	}
	
	private Handler getMedPlayAvServer_HLS_Handler_MessageHandler (){
		return this.medPlayAvServer_HLS_Handler_MessageHandler;
	}

	private HandlerThread getMedPlayAvServer_HLS_Handler_handlerThread (){
		return this.medPlayAvServer_HLS_Handler_handlerThread;
	}
	
	private MedPlayAvServer_AV_Buffer getDataBuffer () {
		return this.dataBuffer;
	}


}
