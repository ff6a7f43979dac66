/*
 * Runs a one-client TCP server on its own daemon thread and relays messages from the handler that
 * serves that client. init() picks a local address that is neither loopback nor link-local, and
 * binds a server socket to it on a port the system chooses. run() accepts connections and passes
 * the first one, with the diga URL, to a MedPlayAvServer_HLS_Handler, whose messages come back
 * through handleMessage on a separate HandlerThread and are forwarded to MedPlay as message codes.
 * exit() sets the shutdown flag and closes the socket, so accept() fails and run()'s finally block
 * stops the handler and quits the HandlerThread.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.zennolor.avc.diga.digaplayer.MedPlayAvServer_Error.avServerError;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageCode;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageTransmitter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * This class builds a server based on TCP. 
 * The server is very limited and it supports only one client  
 * 
 */
public class MedPlayAvServer_HLS_Proxy extends Thread implements Handler.Callback{

	private static final String TAG = MedPlayAvServer_HLS_Proxy.class.getSimpleName();

	// server socket and handler
	private int	                        	medPlayServerSocketPort 	        = 0;
	/**
	 * Null until init() binds it, and set back to null once closed, by run()'s finally block or by
	 * exit().
	 */
	private ServerSocket 					medPlayServerSocket 				= null;
	/**
	 * Messages from the HLS handler are processed on this thread, so handleMessage never runs on
	 * the thread blocked in accept().
	 */
	private final HandlerThread				handlerThread;
	private final Handler					medPlayAvServer_HLS_ProxyMessageHandler;
	private MedPlayAvServer_HLS_Handler     medPlayAvServer_HLS_Handler	        = null;

	// stream status information
	private avServerError                   medPlayAvServer_HLS_Proxy_State     = avServerError.AVSERVER_NO_ERROR;
	/**
	 * Once set to true it is never reset: it ends the accept loop and blocks every later forward
	 * through sentMessage.
	 */
	private boolean							medPlayAvServer_HLS_Proxy_shutdown 	= false;

	// local IP address and the diga URL
	private String							hostIpAdress						= null;
	/**
	 * Read only when a client connects, so it must be set before then; a later change does not
	 * reach a handler that already exists.
	 */
	private String 							digaUrl  							= null;

	private final MedPlay_Message messageToMedPlay;

	/**
	 * c'tor MedPlayAvServer_HLS_Proxy, starts the thread which receives
	 * the messages of the HLS handler
	 * @param messageHandler = handler which receives the messages to MedPlay
	 */
	public MedPlayAvServer_HLS_Proxy(Handler messageHandler){

		Log.d(TAG, "MedPlayAvServer()");
		// A daemon thread does not keep the process alive on its own.
		setDaemon(true);
		messageToMedPlay                    = new MedPlay_Message(messageHandler);
		handlerThread                    	= new HandlerThread("MessageHandler");
		// The HandlerThread must be started before getLooper(), which returns null for a thread
		// that has not been started.
		getHandlerThread().start();
		medPlayAvServer_HLS_ProxyMessageHandler       = new Handler(getHandlerThread().getLooper(), this);
		Log.d(TAG, "MedPlayAvServer() exit");
	}

	/**
	 * This method find own IP address and build the ServerSocket with
	 * free port 
	 */
	public avServerError init() {

		Log.d(TAG, "init()");
		avServerError result = avServerError.AVSERVER_NO_ERROR;
		try {
			Enumeration<NetworkInterface> enumeration = NetworkInterface
					.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface networkInterface = enumeration.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress inetAddress = addresses.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						setHostIpAdress(inetAddress.getHostAddress());
					}
				}
			}
			// Null here means no interface had a qualifying address, so there is nothing to bind
			// to.
			if (getHostIpAdress() != null) {
				// Port 0 lets the system pick a free port, a backlog of 0 selects the default
				// queue length, and the socket listens only on the chosen address.
				setMedPlayServerSocket(new ServerSocket(	
						0,

						0,

						InetAddress.getByName(getHostIpAdress())));

				// The real port is stored because getAvserServerUrl() puts it in the URL it
				// returns.
				setMedPlayServerSocketPort(getMedPlayServerSocket().getLocalPort());

				if (getMedPlayServerSocket() == null){
					result = avServerError.AVSERVER_ERROR;
				}
			}
			else {
				result = avServerError.AVSERVER_ERROR;
			}
		} catch (UnknownHostException e) {
			// UnknownHostException and SocketException are both subclasses of IOException, so they
			// must be caught before it; all three give the same error result.
			Log.e(TAG, "case a: "+e);
			result = avServerError.AVSERVER_ERROR;
		} catch (SocketException e) {
			Log.e(TAG, "case b: "+e);
			result = avServerError.AVSERVER_ERROR;
		} catch (IOException e) {
			Log.e(TAG, "case c: "+e);
			result = avServerError.AVSERVER_ERROR;
		}
		return result;
	}

	/**
	 * This method runs the AV Server and waits for the first client 
	 * which send a DIGA streaming request to the server
	 */
	@Override
	public void run(){

		Log.d(TAG, "run()");
		try {
			while (isMedPlayAvServer_HLS_Proxy_shutdown() == false) {

				Log.d(TAG, "waiting for client");

				// Null when init() failed or exit() has already closed the socket; the loop then
				// ends with the error state, which is reported below.
				if (getMedPlayServerSocket() != null) {
					// only a single stream is supported, so only the first
					// client is served and all other clients are ignored.
					Socket socket = getMedPlayServerSocket().accept();
					if ((getMedPlayAvServer_HLS_Handler() == null) && (socket != null)){
						Log.d(TAG, "client connect");
						// The handler receives this class's Handler, so everything it reports
						// arrives in handleMessage.
						setMedPlayAvServer_HLS_Handler(new MedPlayAvServer_HLS_Handler(socket, getDigaUrl(), getMedPlayAvServer_HLS_ProxyMessageHandler()));

						if (getMedPlayAvServer_HLS_Handler() != null) {
							getMedPlayAvServer_HLS_Handler().start();
						}
						else {
							setMedPlayAvServer_HLS_Proxy_shutdown(avServerError.AVSERVER_ERROR);
						}
					}
					else{
						Log.d(TAG, "ignore of client connect");
					}
				}
				else{
					setMedPlayAvServer_HLS_Proxy_shutdown(avServerError.AVSERVER_ERROR);
				}
			}
			// The error state set the shutdown flag, which sentMessage() honours, so the error is
			// sent directly.
			if (getMedPlayAvServer_HLS_Proxy_status() == avServerError.AVSERVER_ERROR){
				getMessageToMedPlay().sentMessage(medPlayMessageTransmitter.MedPlayAvServerByEnum, medPlayMessageCode.MedPlayAvserverStreamError);
			}
		} catch (IOException ex) {
			// Closing the socket from exit() makes accept() throw; the flag is already set in that
			// case, so the exception counts as a normal end and nothing is reported.
			if(isMedPlayAvServer_HLS_Proxy_shutdown() == false){
				Log.e(TAG, "case a: "+ex);
				setMedPlayAvServer_HLS_Proxy_shutdown(avServerError.AVSERVER_ERROR);
				getMessageToMedPlay().sentMessage(medPlayMessageTransmitter.MedPlayAvServerByEnum, medPlayMessageCode.MedPlayAvserverStreamError);
			}
			else{
				Log.d(TAG, "case b: "+ex);
				// Records the run as ending without error, since exit() caused this exception.
				setMedPlayAvServer_HLS_Proxy_shutdown(avServerError.AVSERVER_NO_ERROR);
			}
		}
		finally {
			Log.d(TAG, "finally of run");
			// Order matters: the handler is stopped and joined first, then the socket is closed,
			// then the HandlerThread quits, so the handler can post no more messages once the
			// looper is gone.
			if (getMedPlayAvServer_HLS_Handler() != null) {
				// exit() is sent only to a running handler; join() on a thread that has finished
				// returns at once.
				if (getMedPlayAvServer_HLS_Handler().isAlive()) {
					getMedPlayAvServer_HLS_Handler().exit();
				}
				try {
					getMedPlayAvServer_HLS_Handler().join();
				} catch (InterruptedException ie) {
					Log.d(TAG, "medPlayComHandler.join(): "+ie);
				}
				setMedPlayAvServer_HLS_Handler(null);
			}
			Log.d(TAG, "medPlayComHandler.join() passed");

			if (getMedPlayServerSocket() != null) {
				try {
					getMedPlayServerSocket().close();
				} catch (IOException ie) {
					Log.d(TAG, "erro medPlayServerSocket.close(): "+ie);
				}
				setMedPlayServerSocket(null);
			}
			Log.d(TAG, "medPlayServerSocket.close() passed");
			// quit() drops any messages still queued, so nothing is forwarded after this point.
			getHandlerThread().quit();
		}
		Log.d(TAG, "run(), exit");
	}

	/**
	 * This methods close the AV server
	 */
	public void exit(){
		// Can be called from another thread. The flag is set first so that the failing accept() in
		// run() counts as a normal end, and so that handler messages arriving afterwards are no
		// longer forwarded.
		Log.d(TAG, "exit()");
		setMedPlayAvServer_HLS_Proxy_shutdown(avServerError.AVSERVER_NO_ERROR);
		if(getMedPlayAvServer_HLS_Handler() != null){
			// run()'s finally block calls exit() again only if the handler is still alive, and
			// then joins it.
			getMedPlayAvServer_HLS_Handler().exit();
		}
		Log.d(TAG, "medPlayComHandler.exit() passed");

		if (getMedPlayServerSocket() != null) {
			try {
				getMedPlayServerSocket().close();
			} catch (IOException ie) {
				Log.e(TAG, "erro medPlayServerSocket.close(): "+ie);
			}
			setMedPlayServerSocket(null);
		}
		Log.d(TAG, "exit(), exit");
	}

	/**
	 * Runs on handlerThread. The four keys are checked independently, so one message can cause
	 * several forwards.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		Log.d(TAG, "handleMessage()");

		//reaktion auf die HLS Handler
		String by_message = msg.getData().getString(medPlayMessageTransmitter.MedPlayAvServerHLSHandlerByMsg.toString());
		String by_error   = msg.getData().getString(medPlayMessageTransmitter.MedPlayAvServerHLSHandlerByError.toString());
		int    by_int     = msg.getData().getInt(medPlayMessageTransmitter.MedPlayAvServerHLSHandlerByInt.toString());
		String by_diga_message   = msg.getData().getString(medPlayMessageTransmitter.MedPlayAvServerReadDigaDataByMsg.toString());

		// Uses two separate ifs instead of else-if, but the two strings cannot both match, so at
		// most one code is sent.
		if(by_diga_message != null){

			Log.d(TAG, "medPlayAvServerReadDigaDataByMsg message: "+by_diga_message);
			if(by_diga_message.equals(medPlayMessageCode.MedPlayShowPleaseWait.toString())){
				Log.d(TAG, "medPlayAvServerReadDigaDataByMsg message: "+by_diga_message);
				sentMessage(medPlayMessageCode.MedPlayShowPleaseWait);
			}
			if(by_diga_message.equals(medPlayMessageCode.MedPlayRemovePleaseWait.toString())){
				Log.d(TAG, "medPlayAvServerReadDigaDataByMsg message: "+by_diga_message);
				sentMessage(medPlayMessageCode.MedPlayRemovePleaseWait);
			}
		}

		if(by_error != null){

			Log.d(TAG, "medPlayAvServerHLSHandlerByError message: "+by_error);
			// The handler reports its result as the enum name: AVSERVER_ERROR becomes a stream
			// error, and AVSERVER_NO_ERROR means the stream finished normally.
			if(by_error.equals(avServerError.AVSERVER_ERROR.toString())){
				Log.d(TAG, "medPlayAvServerHLSHandlerByError message: "+by_error);
				sentMessage(medPlayMessageCode.MedPlayAvserverStreamError);
			}
			else if(by_error.equals(avServerError.AVSERVER_NO_ERROR.toString())){
				Log.d(TAG, "medPlayAvServerHLSHandlerByError message: "+by_error);
				sentMessage(medPlayMessageCode.MedPlayAvserverStreamFinish);
			}
			else{
				Log.d(TAG, "ignore message: "+by_error);
			}
		}
		// Strings that match none of the five codes are logged and dropped.
		if(by_message != null){

			Log.d(TAG, "medPlayAvServerHLSHandlerByMsg message: "+by_message);
			if(by_message.equals(medPlayMessageCode.MedPlayShowPleaseWait.toString())){
				Log.d(TAG, "medPlayAvServerHLSHandlerByMsg message: "+by_message);
				sentMessage(medPlayMessageCode.MedPlayShowPleaseWait);
			}
			else if(by_message.equals(medPlayMessageCode.MedPlayRemovePleaseWait.toString())){
				Log.d(TAG, "medPlayAvServerHLSHandlerByMsg message: "+by_message);
				sentMessage(medPlayMessageCode.MedPlayRemovePleaseWait);
			}
			else if(by_message.equals(medPlayMessageCode.MedPlayStreamStartSuccess.toString())){
				Log.d(TAG, "medPlayAvServerHLSHandlerByMsg message: "+by_message);
				sentMessage(medPlayMessageCode.MedPlayStreamStartSuccess);
			}
			else if(by_message.equals(medPlayMessageCode.MedPlayAvserverStreamFinish.toString())){
				Log.d(TAG, "medPlayAvServerHLSHandlerByMsg message: "+by_message);
				sentMessage(medPlayMessageCode.MedPlayAvserverStreamFinish);
			}
			else if(by_message.equals(medPlayMessageCode.MedPlayAvserverStreamFinishHlsSegmentAmount.toString())){
				Log.d(TAG, "medPlayAvServerHLSHandlerByMsg message: "+by_message);
				sentMessage(medPlayMessageCode.MedPlayAvserverStreamFinishHlsSegmentAmount);
			}
		}
		// getInt() returns 0 when the key is absent, so 0 means no integer was sent and can never
		// be forwarded as a code.
		if(by_int != 0){
			Log.d(TAG, "medPlayAvServerHLSHandlerByInt: "+by_int);
			sentMessage(by_int);
		}
		// Returning true tells the Handler the message was consumed.
		return true;
	}

	/**
	 * This methods sends messages to MedPlay
	 * @param code
	 */
	private void sentMessage(medPlayMessageCode code) {

		// After shutdown, events from the handler are dropped, so none reach MedPlay once exit()
		// has been called.
		Log.d(TAG, "sentMessage(), "+code);
		if(isMedPlayAvServer_HLS_Proxy_shutdown() == false){
			getMessageToMedPlay().sentMessage(medPlayMessageTransmitter.MedPlayAvServerByEnum, code);
		}
		else{
			Log.d(TAG, "error message not sent, because we are in shutdown");
		}
	}

	/**
	 * Passes raw integer codes through unchanged and marks them with the MedPlayAvServer
	 * transmitter instead of MedPlayAvServerByEnum.
	 */
	private void sentMessage(int messageCode){

		Log.d(TAG, "sentMessage(), "+messageCode);
		if(isMedPlayAvServer_HLS_Proxy_shutdown() == false){
			getMessageToMedPlay().sentMessage(medPlayMessageTransmitter.MedPlayAvServer, messageCode);
		}
		else{
			Log.d(TAG, "error message not sent, because we are in shutdown");
		}
	}

	/**
	 * This method gives back the createt Proxy server URL
	 * @return
	 */
	public String getAvserServerUrl(){

		Log.d(TAG, "getAvserServerUrl()");
		// An IPv6 address goes in brackets in a URL.
		String host = getHostIpAdress().indexOf(':') >= 0 ? "[" + getHostIpAdress() + "]" : getHostIpAdress();
		return "http://"+host+":"+getMedPlayServerSocketPort()+"/prog_index.m3u8";
	}

	/**
	 * This method Set the Diga URL, because this is needed by the HLS Hander
	 * @param url
	 */
	public void setDigaUrl(String url){

		Log.d(TAG, "setDigaUrl()");
		// Must be called before the first client connects, because run() reads it at that moment.
		digaUrl = url;
	}

	// ***************************************************************************
	// * getter and setter
	// ***************************************************************************

	public avServerError getMedPlayAvServer_HLS_Proxy_status(){
		return medPlayAvServer_HLS_Proxy_State;
	}
	private String getDigaUrl(){
		return digaUrl;
	}
	private void setAvserverErrorStatus(avServerError state){
		medPlayAvServer_HLS_Proxy_State = state;
	}
	/**
	 * Stores the reason for stopping before setting the flag, so
	 * getMedPlayAvServer_HLS_Proxy_status() tells an error apart from a normal exit.
	 */
	private void setMedPlayAvServer_HLS_Proxy_shutdown(avServerError state){
		setAvserverErrorStatus(state);
		medPlayAvServer_HLS_Proxy_shutdown = true;
	}
	private String getHostIpAdress(){
		// Logs on every call, including the calls inside getAvserServerUrl().
		Log.d(TAG, " ******* get IP address : "+ hostIpAdress);
		return hostIpAdress;
	}
	private void setHostIpAdress(String hostIpAdress){
		this.hostIpAdress = hostIpAdress;
		Log.d(TAG, " ******* using IP address : "+ hostIpAdress);
	}
	private ServerSocket getMedPlayServerSocket(){
		return medPlayServerSocket;
	}
	private void setMedPlayServerSocket(ServerSocket socket){
		medPlayServerSocket = socket;
	}
	private MedPlayAvServer_HLS_Handler getMedPlayAvServer_HLS_Handler(){
		return medPlayAvServer_HLS_Handler;
	}
	private void setMedPlayAvServer_HLS_Handler(MedPlayAvServer_HLS_Handler handler){
		medPlayAvServer_HLS_Handler = handler;
	}
	private boolean isMedPlayAvServer_HLS_Proxy_shutdown(){
		return medPlayAvServer_HLS_Proxy_shutdown;
	}
	private HandlerThread getHandlerThread(){
		return handlerThread;
	}
	private MedPlay_Message getMessageToMedPlay(){
		return messageToMedPlay;
	}
	private int getMedPlayServerSocketPort(){
		return medPlayServerSocketPort;
	}
	private void setMedPlayServerSocketPort(int port){
		medPlayServerSocketPort = port;
	}
	private Handler getMedPlayAvServer_HLS_ProxyMessageHandler(){
		return medPlayAvServer_HLS_ProxyMessageHandler;
	}
}
