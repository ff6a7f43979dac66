/*
 * Runs on its own thread to find out why a stream failed to play, and reports the result to the
 * player through a MedPlay_Message built on the given Handler. run() picks the check by content
 * profile. Live content goes through checkErrorByBrowse(), which drives the record-schedule and
 * browse requests of the shared LiveBroadcastHandler and then probes the URL it finds. Recorded
 * content probes myURL directly with getErrorCode(). The probe keeps its socket in a field so that
 * exit(), called from another thread, can set finishImmediately, close that socket to unblock the
 * probe, and wait for run() to end.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Handler;

import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.contentType;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageCode;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageTransmitter;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

public class MedPlay_ErrorHandlerManageError extends Thread {
	private final static String TAG = MedPlay_ErrorHandlerManageError.class.getSimpleName();
	/**
	 * Codes from 9001 to 9202 inclusive go to the player as errors; run() answers anything outside
	 * this range with a finish-immediately request instead.
	 */
	private static final int ERROR_RANGE_START = 9001;
	private static final int ERROR_RANGE_MID = 9100;
	private static final int ERROR_RANGE_END = 9202;
	private static final boolean ERROR_HANDLER_NO_ERROR = false;
	private static final boolean ERROR_HANDLER_ERROR = true;
		
	private SharedObjectsApp sharedObjs = null;
	/**
	 * Volatile because exit() sets it on the caller's thread while run() polls it between steps;
	 * once it is true, run() sends no result message.
	 */
	private volatile boolean finishImmediately = false;

	private String contentProfile = null;
	private String myURL = null;
	private String streamTime = null;
	/**
	 * Set after the browse loop has sent its first probe code, so later passes only refresh PI and
	 * start time.
	 */
	boolean errorMsgDisplayed = false;
	/**
	 * When true, the browse loop sends no messages of its own and only keeps probing.
	 */
	boolean errorMsgDisplayedAlreadyOutside = false;
	/**
	 * Volatile because exit() spins on it from another thread.
	 */
	volatile boolean runIsFinished = false;
	private Handler medPlayMessageHandler = null;
	private MedPlay_Message messageToMedPlay = null;
	/**
	 * Holds the latest probe socket so exit() can close it from another thread; it is not cleared
	 * after closing.
	 */
	private Socket socket = null;

	public MedPlay_ErrorHandlerManageError(Handler medPlayMessageHandler, SharedObjectsApp sharedObjs, 
									String contentProfile, String myURL, String streamTime, boolean errorMsgDisplayedAlreadyOutside) {
		this.medPlayMessageHandler = medPlayMessageHandler;
		this.sharedObjs = sharedObjs;
		this.contentProfile = contentProfile;
		this.myURL = myURL;
		this.streamTime = streamTime;
		this.errorMsgDisplayedAlreadyOutside = errorMsgDisplayedAlreadyOutside;
		messageToMedPlay = new MedPlay_Message(medPlayMessageHandler);
		Log.d(TAG, "MedPlayErrorHandlerManageError()");
	}

	public void run() {
		Log.d(TAG, "enter run");
		int errCode;
		
		//if Live
		if ((contentProfile.contentEquals(contentType.LiveTV.toString()) == true) ||
				(contentProfile.contentEquals(contentType.LiveRadio.toString()) == true)) {
			errCode = checkErrorByBrowse();
			if (finishImmediately == false){
				// checkErrorByBrowse() produces -1 only if the device itself reports -1; its own
				// returns are 0, 9009, 9201 or the device's code.
				if (errCode == -1){
					sentMessageByEnum(medPlayMessageCode.MedPlayErrorHandlerFinishImmediately);
				}
				else if (errCode == 0){
					//start stream						
					sentMessageByEnum(medPlayMessageTransmitter.MedPlay, medPlayMessageCode.MedPlayStartStream);
				}
				//check error
				else if ((errCode >= ERROR_RANGE_START) && (errCode <= ERROR_RANGE_END)) {
					// An in-range code, e.g. 9201 when the schedule response carried no code, is
					// sent to the player as an error.
					Log.d(TAG, "error found: " + errCode);
					sentMessage(errCode);
				}
				else {
					// Any other code, e.g. 9000 or 9203, ends error handling.
					Log.d(TAG, "unknwon error: " + errCode);
					sentMessageByEnum(medPlayMessageCode.MedPlayErrorHandlerFinishImmediately);
				}
			}
			else{
				//exit() was received or the browse loop was stopped -> stop immediately
				Log.d(TAG, "running is false, do not execute error handling");
			}
		}
		// if stored content
		else if ((contentProfile.contentEquals(contentType.RecordedTV.toString()) == true) ||
				(contentProfile.contentEquals(contentType.RecordedRadio.toString()) == true)) {
			// Recorded content is probed from offset 0, so the seek header reads npt=0.000-.
			errCode = getErrorCode(myURL, "0");
			if (finishImmediately == false){
				// The waiting dialog is removed before the result is sent, whatever the outcome.
				sentMessageByEnum(medPlayMessageTransmitter.MedPlay, medPlayMessageCode.MedPlayRemoveDialog);
				//check error
				if ((errCode >= ERROR_RANGE_START) && (errCode <= ERROR_RANGE_END)) {
					Log.d(TAG, "error found: " + errCode);
					sentMessage(errCode);
				}
				else {
					// A 0 from a successful probe also lands here, so a reachable recording is
					// answered with a finish-immediately request.
					Log.d(TAG, "unknwon error: " + errCode);
					sentMessageByEnum(medPlayMessageCode.MedPlayErrorHandlerFinishImmediately);
				}
			} 
			else{
				//this means exit() was received -> stop immediately
				Log.d(TAG, "running is false, do not execute error handling");
			}
		}	
		else{
			// A profile other than the four known ones is not checked at all.
			Log.d(TAG, "error !!!!!!!!!!!");
			sentMessageByEnum(medPlayMessageCode.MedPlayErrorHandlerFinishImmediately);
		}
		
		// exit() spins until this has run or the thread has ended (an exception leaves run()
		// before this line), so it must stay the last step.
		invokeRunIsFinished();
		Log.d(TAG, "leave run");
	}

	public void exit(){
		Log.d(TAG, "exit()");
		finishImmediately = true; //this will stop running

		// The flag is set before the socket is closed. When the blocked probe then fails with
		// 9202, the checks after it already see finishImmediately and report nothing.
		socketClose();
		//set at the end of run(), unless run() ended with an exception
		while(runIsFinished == false && isAlive()){
			//just wait
		}
		Log.d(TAG, "leave exit()");
	}

	/**
	 * Loops through create-schedule, browse-task, browse-CDS-object and then a GET of the original
	 * URL. It repeats until that GET returns 0 or finishImmediately is set. It returns 0 when the
	 * loop ends, the device code on a create failure, 9201 on a missing code, and 9009 when
	 * stopped, when the control URL does not parse or when no URL is found.
	 */
	public int checkErrorByBrowse() {
		String originalURL = null;
		String contentInfo = null;
		String errorCode = null;
		String duration = null;
		String pI = null;
		String taskID = null;
		String recordScheduleId = null;
		// Stays -1 until a probe runs, so the loop repeats until a probe returns 0 or a stop is
		// requested.
		int errCode = -1;

		String[] myStringArray = { originalURL, contentInfo, errorCode, pI, null };

		LiveBroadcastHandler controlHandler;

		controlHandler = sharedObjs.getHandler();
		URL url;
		String ippltvControlURL = sharedObjs.getDevice().getIppltvControlURL();
		
		try {
			// A malformed or null control URL makes the constructor throw, and this is turned into
			// 9009.
			url = new URL(ippltvControlURL);
		}
		catch (Exception e){
			url=null;
			return 9009; // no control URL to ask
		}

		// Read once before the loop, so every pass browses the same schedule id.
		recordScheduleId = controlHandler.getCurrentRecordScheduleId();
		do {
			// getPort() gives -1 when the control URL has no explicit port. The POST path is
			// whatever BrowserAndParser.substringAfter yields after that port text.
			String portString = Integer.toString(url.getPort());
			String POSTrequest = BrowserAndParser.substringAfter( ippltvControlURL, portString);
	
			Log.d(TAG, "IP = " + url.getHost() + "PORT= " + portString + "POST Request = "+ POSTrequest);
	
			// Response slots used here: [0] task id, [1] device error code, [2] HTTP response
			// code.
			String[] myResponseString = controlHandler.requestCreateRecordSchedule(POSTrequest);
			taskID = myResponseString[0];
			myStringArray[4] = myResponseString[2]; // response code
			errorCode = myResponseString[1];
			myStringArray[2] = errorCode;

			if (errorCode == null) {
				Log.d(TAG, " errorCode == null");
				return 9201; // force error and continue
			}

			// 9200 is the only code that lets the loop go on. Any other numeric code, e.g. 9105,
			// is returned to run() unchanged. A non-numeric code throws NumberFormatException out
			// of run(), which leaves runIsFinished false.
			if (Integer.parseInt(errorCode)!=9200){
				Log.d(TAG, "errCode != 9200");
				Log.d(TAG, "errCode: " + Integer.parseInt(errorCode));
				return Integer.parseInt(errorCode);
			}

			else
			{
				// Each network step is followed by a stop check, so exit() can cut the loop short
				// between requests.
				if (finishImmediately == true){
					return 9009;
				}
				
				myResponseString = controlHandler.requestBrowseRecordTask(
						POSTrequest, recordScheduleId);
				taskID = myResponseString[0];
				myStringArray[4] = myResponseString[1];
				if (myStringArray[4] != null) {
					// A non-200 browse answer is only logged; the loop carries on with whatever
					// task id came back.
					if (Integer.parseInt(myStringArray[4])!=200) {
						Log.d(TAG, "RETURN FROM STEP 2 - BROWSE RECORD TASK - resp code != 200 !!!");
					}
				}

				if (finishImmediately == true){
					return 9009;
				}

				// Slots read: [0] URL, [1] PI, [2] duration, [3] content info, [4] response code.
				// A null array leaves the values from the previous pass in place, because these
				// variables live outside the loop.
				myResponseString = controlHandler.requestBrowseRecordCDSObjectID(taskID);
				if (myResponseString != null) {
					originalURL = myResponseString[0];
					pI = myResponseString[1];
					duration = myResponseString[2];
					contentInfo = myResponseString[3];
				}
				myStringArray[4] = (myResponseString != null) ? myResponseString[4] : null;
				
				if (myStringArray[4] != null) {
					if (Integer.parseInt(myStringArray[4])!=200) {
						Log.d(TAG, "RETURN FROM STEP 3 - BROWSE RECORD CDS OBJECT ID - resp code != 200 !!!");
					}
				}
				
				
				myStringArray[0] = originalURL;
				myStringArray[1] = contentInfo;
				myStringArray[2] = errorCode;
				Log.d(TAG, "getOriginalContentURL errorCode = " + errorCode);
				myStringArray[3] = pI;

				// With no URL this returns 9009 on the first pass. Once an error has been shown,
				// the loop repeats instead, without probing.
				if ((originalURL == null) && (errorMsgDisplayed == false)) {
					Log.d(TAG, "(originalURL == null) && (displayActive == false)");
					return 9009;
				}

				if (finishImmediately == true){
					return 9009;
				}
				
				// The probe appends the PI as a query parameter and seeks to the duration, e.g. a
				// duration of 120 gives npt=120.000-.
				if (originalURL != null) {
					//getErrorCode returns the error code, 0 if none
					errCode = getErrorCode(
							originalURL + "&PI=" + pI, duration);
					Log.d(TAG, "errorcode: " + errCode + ", duration: " + duration);
					if (errorMsgDisplayedAlreadyOutside == false) {
						// pI must be numeric here. Null or text throws NumberFormatException,
						// which leaves run() without setting runIsFinished, so exit() waits for
						// the thread to die instead.
						sentMessage(medPlayMessageTransmitter.MedPlayNewPI, Integer.parseInt(pI));
						
						if (duration != null) {
							sentMessage(medPlayMessageTransmitter.MedPlayNewStreamStartTime, Integer.parseInt(duration));
						}
						else{
							sentMessage(medPlayMessageTransmitter.MedPlayNewStreamStartTime, 0);
						}
							// Only the first pass removes the dialog and sends the probe code,
							// even when that code is 0.
							if (errorMsgDisplayed == false) {
								errorMsgDisplayed = true;
								sentMessageByEnum(medPlayMessageTransmitter.MedPlay, medPlayMessageCode.MedPlayRemoveDialog);
								sentMessage(errCode);
								// 9202 (connection failure) and 9009 stop the loop. The method
								// then returns 0, but run() sees finishImmediately and sends
								// nothing more.
								if (errCode == ERROR_RANGE_END || errCode==9009){
									finishImmediately = true;
								}
							}
					}
				}
			}
		} while ((errCode != 0) && (finishImmediately == false));
		// Reached only when a probe returned 0 or the stop flag was set, so 0 means either a
		// playable stream or a stop.
		Log.d(TAG, "errorcode: " + errCode);
		Log.d(TAG, "displayActive: " + errorMsgDisplayed);
		return 0;
	}
	
	/**
	 * Sends a DLNA streaming GET to the URL. It returns 0 on HTTP 200, or the
	 * Error.pxn.zennolor.com header value on any other status (9009 if that header is absent). It
	 * returns 9202 on any connection or protocol failure and 9009 for a null URL. The socket is
	 * closed on every return after it is opened.
	 */
	public int getErrorCode(String realURL, String TimeSeekValue) {
		Log.d(TAG, "getErrorCode()");
		if (realURL == null) {
			Log.d(TAG, "phrase == null");
			return 9009;
		}

		// set http 1.1
		HttpParams param = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(param, timeoutConnection);
		// conn.bind() applies this read timeout to the socket, so a read that waits longer than 30
		// s fails and becomes 9202.
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(param, timeoutSocket);
		HttpProtocolParams.setVersion(param, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(param, "UTF-8");
		HttpProtocolParams.setUserAgent(param, "HttpComponents/1.1");
		HttpProtocolParams.setUseExpectContinue(param, true);
		HttpProcessor httpproc = new BasicHttpProcessor();

		// Required protocol interceptors
		((BasicHttpProcessor) httpproc).addInterceptor(new RequestContent());
		((BasicHttpProcessor) httpproc).addInterceptor(new RequestTargetHost());
		// Recommended protocol interceptors
		((BasicHttpProcessor) httpproc).addInterceptor(new RequestConnControl());
		((BasicHttpProcessor) httpproc).addInterceptor(new RequestUserAgent());
		((BasicHttpProcessor) httpproc)
				.addInterceptor(new RequestExpectContinue());

		HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
		HttpContext context = new BasicHttpContext(null);
		HttpHost host = null;

		String[] sepString = realURL.split("[:]");
		Log.d(TAG, "sepString[1].substring(2): " + sepString[1].substring(2));
		Log.d(TAG, "sepString[2].substring(0, 5): " + sepString[2].substring(0, 5));
		Log.d(TAG, "host");
		// The port is the text up to the path's "/".
		host = new HttpHost(sepString[1].substring(2), Integer.parseInt(sepString[2].substring(0, sepString[2].indexOf('/'))));
		Log.d(TAG, "after host");

		DefaultHttpClientConnection conn = new DefaultHttpClientConnection();
		context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);
		context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);

		try {
			// The field is set once the constructor returns, so exit() can close the socket during
			// the later request and response reads. On a connect failure, socketClose() acts on
			// the previous socket, which is already closed.
			setSocket(new Socket(host.getHostName(), host.getPort()));
		} catch (UnknownHostException e) {
			Log.e(TAG, "case a:, Socket(): " + e);
			socketClose();
			return 9202;
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "case b, SocketTimeoutException: " + e);
			socketClose();
			return 9202;
		} catch (SocketException e) {
			Log.e(TAG, "case c, SocketException: " + e);
			socketClose();
			return 9202;
		} catch (IOException e) {
			Log.e(TAG, "case d:, Socket(): " + e);
			socketClose();
			return 9202;
		}

		Log.d(TAG, "after Socket()");

		try {
			conn.bind(socket, param);
		} catch (IOException e2) {
			Log.e(TAG, "conn.bind(): " + e2);
			socketClose();
			return 9202;
		}

		Log.d(TAG, "after conn.bind()");

		Log.d(TAG, "realURL:" + realURL);

		// The full URL is sent as the request target. The DLNA headers ask for streaming transfer
		// from the given seek time and for the content features.
		BasicHttpRequest request = new BasicHttpRequest("GET", realURL); 

		request.setHeader("TimeSeekRange.dlna.org", "npt=" + TimeSeekValue + ".000-");
		request.setHeader("transferMode.dlna.org", "Streaming");
		request.setHeader("getcontentFeatures.dlna.org", "1");
		request.setHeader("Accept", "*/*");
		request.setHeader("Accept-Encoding", "identity");
		request.setHeader("Connection", "keep-alive");

		try {
			// Runs the interceptors registered above, which fill in protocol headers such as Host,
			// User-Agent and Connection.
			httpexecutor.preProcess(request, httpproc, context);
		} catch (HttpException e1) {
			Log.e(TAG, "1, httpexecutor.preProcess(): " + e1);
			socketClose();
			return 9202;
		} catch (IOException e1) {
			Log.e(TAG, "2, httpexecutor.preProcess(): " + e1);
			socketClose();
			return 9202;
		}

		Log.d(TAG, "after httpexecutor.preProcess()");

		HttpResponse response = null;

		try {
			// Writes the request and reads the status line and headers; the stream body is never
			// read before the socket is closed.
			response = httpexecutor.execute(request, conn, context);
		} catch (IOException e1) {
			Log.e(TAG, "1, httpexecutor.execute(): " + e1);
			socketClose();
			return 9202;
		} catch (HttpException e1) {
			Log.e(TAG, "2, httpexecutor.execute(): " + e1);
			socketClose();
			return 9202;
		}

		Log.d(TAG, "after httpexecutor.execute()");

		if (response == null) {
			Log.d(TAG, "response == null");
			socketClose();
			return 9202;
		}

		// parse resopnse
		try {
			response.setParams(param);
		} catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException(): " + e);
			socketClose();
			return 9202;
		}
		try {
			httpexecutor.postProcess(response, httpproc, context);
		} catch (HttpException e1) {
			Log.e(TAG, "1, httpexecutor.postProcess(): " + e1);
			socketClose();
			return 9202;
		} catch (IOException e1) {
			Log.e(TAG, "2, httpexecutor.postProcess(): " + e1);
			socketClose();
			return 9202;
		}
		Log.d(TAG, "httpexecutor.postProcess()");

		StatusLine status = response.getStatusLine();
		Log.d(TAG, "status.getStatusCode(): " + status.getStatusCode());

		// Any status other than 200, e.g. 404 or 503, is mapped to the device code header. The
		// name match is case-sensitive, and the first match wins.
		if (status.getStatusCode() != HttpStatus.SC_OK) {
			// This is the result when the header is missing. A non-numeric header value throws
			// NumberFormatException below.
			String errorCode = Integer.toString(9009);
			Header mHeaders[] = response.getAllHeaders();

			for (Header header : mHeaders) {
				String headerName = header.getName();
				Log.d(TAG, "GET RESPONSE: " + headerName + " = " + header.getValue());
				if (headerName != null) {
					if (headerName.equals("Error.pxn.zennolor.com")) {
						errorCode = header.getValue();
						Log.d(TAG, "found Error.pxn.zennolor.com: " + Integer.parseInt(errorCode));
						break;
					}
				}
			}
			Log.d(TAG, "response.getStatusLine(): " + status.getStatusCode());
			socketClose();
			return Integer.parseInt(errorCode);
		}

		Log.d(TAG, "receiveDigaInputStream() exit");
		// On 200 the socket is closed at once, so success only means the server accepted the
		// stream request.
		socketClose();
		return 0;

	}
	
	private void setSocket(Socket socket) {
		Log.d(TAG, "setSocket(): " + socket);
		this.socket = socket;
	}

	/**
	 * Package-visible so exit() can call it from another thread. Closing an already closed socket
	 * has no effect, so repeated calls are harmless.
	 */
	void socketClose() {
		Log.d(TAG, "socketClose()");
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.d(TAG, "socket.close():" + e);
			}
		}
		else {
			Log.d(TAG, "socket == null");
		}
	}

	/**
	 * Error codes go out tagged with the MedPlayErrorHandler transmitter; the enum variant below
	 * uses MedPlayErrorHandlerByEnum.
	 */
	private void sentMessage(int val) {
		Log.d(TAG, "sentMessageError(), " + val);
		messageToMedPlay.sentMessage(medPlayMessageTransmitter.MedPlayErrorHandler, val);
	}

	private void sentMessageByEnum(medPlayMessageCode val) {
		Log.d(TAG, "sentMessageByEnum(), " + val);
		messageToMedPlay.sentMessage(medPlayMessageTransmitter.MedPlayErrorHandlerByEnum, val);
	}

	/**
	 * Sends with an explicit transmitter; the browse loop uses it for PI and start-time updates.
	 */
	private void sentMessage(medPlayMessageTransmitter val1, int val2) {
		Log.d(TAG, "sentMessageError(), " + val1 + ", " + val2);
		messageToMedPlay.sentMessage(val1, val2);
	}

	private void sentMessageByEnum(medPlayMessageTransmitter val1, medPlayMessageCode val2) {
		Log.d(TAG, "sentMessageByEnum(), " + val1 + ", " + val2);
		messageToMedPlay.sentMessage(val1, val2);
	}

	private void invokeRunIsFinished(){
		runIsFinished = true;
	}
}
