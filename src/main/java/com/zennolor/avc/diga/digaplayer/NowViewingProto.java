/*
 * Asks a recorder on the network, over HTTP POST, what it is playing now, and turns the answer
 * into a TitleObject with a resume point. getContentTitleObject runs four requests in a fixed
 * order: the PST command returns the content id and playback counter, and the REVIEW command
 * returns the recorder field. Those two feed ttl_get_dlna_id.cgi, which returns a DLNA object id,
 * and that id is looked up with a UPnP ContentDirectory Browse SOAP call on IP:Port. The CGI
 * replies are read as CRLF-separated lines with comma-separated data in the middle line. Instance
 * requests share the IP and Port set by the constructor, while getChannelIdByCgi is static and
 * takes its address as an argument.
 */
package com.zennolor.avc.diga.digaplayer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class NowViewingProto {
	private static final String TAG = "NowViewingProto";
	
	
	
	private String IP = null;
	private String Port = null;
	
	public NowViewingProto(String ip, String port) {
		IP 	 	= ip;
		Port 	= port;
		
	}
	
	/**
	 * Returns null only when ip is null. Otherwise it returns the middle line of a three-line
	 * reply, or "-1" when the request fails or the reply has a different line count. For example,
	 * a reply of "h\r\n12\r\nt\r\n" gives "12".
	 */
	public static String getChannelIdByCgi(String ip) {
		
		String chlId = null;
		
		if ( ip == null ) {
			return null;
		}
	
		String response = null;
		
		String cmd = "cCMD_CHST.y=100&cCMD_CHST.x=100";
		// Content-Length is the character count of the command, which is also its byte count
		// because the command is plain ASCII.
		String contlen = Integer.toString(cmd.length());	
		HttpURLConnection conn = null;
		try {						
			String endpoint = "http://" + ip + "/WAN/dvdr/dvdr_ctrl.cgi";
			URL url = new URL( endpoint );
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("HOST", " *insRefA*");
			conn.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
			conn.setRequestProperty("Content-Length", contlen);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.setRequestProperty("Content-Type", " text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("Connection", "keep-alive");
            // Only element 0 of the helper's result, the response text, is used here.
            String[] resp = LiveBroadcastHandler.sendPostRequestOld(conn, cmd);
			response = resp[0];
		} catch (Exception e) {
			e.printStackTrace();      	
		} finally {
			// Any exception from disconnect is ignored, including the one raised when no
			// connection was ever opened.
			try {conn.disconnect(); } catch (Exception x) {}				
		}
		
		if ( response == null ) {
			chlId = "-1";			
		} else {
			
			// String.split drops trailing empty strings, so a trailing CRLF does not add a fourth
			// element to the count.
			String responseSplit[] = response.split("\r\n");
		
			if ( responseSplit.length == 3 ) {
				chlId = responseSplit[1];  
			}
			else {
				chlId = "-1";
			}			
		}		
		return chlId;
	}
	
	
	/**
	 * Posts the PST command to the control CGI at IP. It returns the parsed status, or null when
	 * the request fails or the reply does not have the expected shape.
	 */
	private PlaybackStatusObject requestCmdPST() {
			
			String ip = IP;	
			
			String response = null;
			String cmd = "cCMD_PST.y=100&cCMD_PST.x=100";
			String contlen = Integer.toString(cmd.length());	
			HttpURLConnection conn = null;
			try {	
				String endpoint = "http://" + ip + "/WAN/dvdr/dvdr_ctrl.cgi";
				URL url = new URL( endpoint );
				
				conn 	= (HttpURLConnection)url.openConnection();
				
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);		
				conn.setRequestProperty("HOST", "*insRefA*");
				conn.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
				conn.setRequestProperty("Content-Length", contlen);		
				conn.setRequestProperty("Accept", "*/*");			
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate");			
				conn.setRequestProperty("Content-Type", " text/xml; charset=\"utf-8\"");			
				conn.setRequestProperty("Connection", "keep-alive");		

				String[] resp = LiveBroadcastHandler.sendPostRequestOld(conn, cmd);
				response = resp[0];				
			} catch (Exception e) {
				e.printStackTrace();      	
			} finally {
				if (conn != null) {
					conn.disconnect();				
				}
			}
			
			// Stays null when there is no response, so a network failure and a malformed reply
			// look the same to the caller.
			PlaybackStatusObject pst = null;
			if ( response != null ) {
				pst = getPlaybackStatus(response); 
			}
			return pst;
		
	}
	

	/**
	 * Accepts only a reply of exactly three lines whose middle line has exactly five comma fields,
	 * taken in the order content id, operation mode, player state, remaining time bar and playback
	 * counter. For example, "h\r\n12,1,2,3,456\r\nt" gives content id "12" and counter "456".
	 */
	private PlaybackStatusObject getPlaybackStatus( String playbackStatusResponse ) {
		
		if ( playbackStatusResponse == null ) {
			return null;
		}
		
		PlaybackStatusObject pst = null;
        String[] responseSplit = playbackStatusResponse.split("\r\n");

        // The ternary guards the index so that a reply of one line can still be logged.
        Log.d(TAG, " SIZE OF SPLIT 1 = " + responseSplit.length + " string = " + (responseSplit.length > 1 ? responseSplit[1] : null) );

        if ( responseSplit.length == 3 ) {

        	// Trailing empty fields are dropped by split, so "12,1,2,3," yields four fields and no
        	// status object.
        	String[] dataSplit = responseSplit[1].split(",");
        	if ( dataSplit.length == 5 ) {
        		
                String currentContentID  = dataSplit[0];
                String operationMode     = dataSplit[1];
                String playerState       = dataSplit[2];
                String remainingTimeBar  = dataSplit[3];
                String playbackCounter   = dataSplit[4];
                
                pst = new PlaybackStatusObject( currentContentID, operationMode, playerState, remainingTimeBar, playbackCounter);
        	}
        }
        return pst;    	
	}
	
	
	/**
	 * Posts the REVIEW command. It returns null only when the request throws; otherwise it returns
	 * getDeviceStatus's two-element array, whose entries may still be null.
	 */
	private String[] requestCmdREVIEW() {
		
		String ip = IP;
		String response = null;
		
		String cmd = "cCMD_REVIEW.y=100&cCMD_REVIEW.x=100";
		String contlen = Integer.toString(cmd.length());
		try {
			String endpoint = "http://" + ip + "/WAN/dvdr/dvdr_ctrl.cgi";
			URL url = new URL( endpoint );
			
			HttpURLConnection conn 	= (HttpURLConnection)url.openConnection();
						
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);		
			conn.setRequestProperty("HOST", "*insRefA*");
			conn.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
			conn.setRequestProperty("Content-Length", contlen);		
			conn.setRequestProperty("Accept", "*/*");			
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");			
			conn.setRequestProperty("Content-Type", " text/xml; charset=\"utf-8\"");			
			conn.setRequestProperty("Connection", "keep-alive");	

			String[] resp = LiveBroadcastHandler.sendPostRequestOld(conn, cmd);
			response = resp[0];
		} catch (Exception e) {
			e.printStackTrace();      
			response = null;
		}
		
		String[] returnValue = null;

		if ( response != null ) {

			returnValue = getDeviceStatus(response);
   	
    	}
		return returnValue;
	}

	
	/**
	 * Always returns a two-element array holding field 3 and field 10 of the middle line. Both
	 * entries are null unless the reply has exactly three lines and that line has at least eleven
	 * comma fields.
	 */
	private String[] getDeviceStatus( String deviceStatusResponse ) {

		String[] deviceStatus = {null, null};
		
		if ( deviceStatusResponse == null ) {
			return deviceStatus;
		}
		
		String playbackState = null;
		String recorder = null;
        String[] responseSplit = deviceStatusResponse.split("\r\n");

        if ( responseSplit.length == 3 ) {

        	String[] dataSplit = responseSplit[1].split(",");
        	if ( dataSplit.length >= 11 ) {

                playbackState  = dataSplit[3];
                recorder       = dataSplit[10];
        	}

        }
		
		deviceStatus[0] = playbackState;
		deviceStatus[1] = recorder;
    	
    	return deviceStatus;
	}
	
	/**
	 * Returns null if either input is null. The recorder text is parsed as an int, and a
	 * non-numeric value counts as 0; recorder 0 maps to drive "1" and recorder 5 maps to drive
	 * "5".
	 */
	private String requestDLNAContentId(String currContentID, String recorder) {
		
		if (recorder == null) {
			return null;
		}
	
		if (currContentID == null) {
			return null;
		}
	
		int recorderInt = 0;
		
		try {
			
			recorderInt = Integer.parseInt(recorder);
			
		} catch (NumberFormatException nfe) {
			
			System.err.println("--------------------------requestDLNMContentID storage is clean\n");
			recorderInt = 0;
		}
   	
		// map the recorder storage to the drive parameter of the request
		String driveNumber = null;

		if (recorderInt == 0) {
			driveNumber = "1";
		}
		else if (recorderInt == 5) {
			driveNumber = "5";
		}
		
		// For content id "12" and recorder "0", the body is
		// "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cDRIVE=1&cTTLID=12&cCTYPE=01".
		String basicReqParams = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cDRIVE=" + driveNumber;

		String reqParams = basicReqParams + "&cTTLID=" + currContentID;
		           
		String postParams = reqParams + "&cCTYPE=01";
		String contlen = Integer.toString(postParams.length());

		String response = null;
		try {
			
			// This request goes to a different CGI from the control commands and is sent as a
			// form-urlencoded body.
			String endpoint = "http://" + IP + "/WAN/ttl_get_dlna_id.cgi";
			URL url = new URL(endpoint);
			HttpURLConnection conn 	= (HttpURLConnection) url.openConnection();
	
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("HOST", "*insRefA*");
			conn.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
			conn.setRequestProperty("Content-Length", contlen);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Connection", "keep-alive");

			String[] resp = LiveBroadcastHandler.sendPostRequestOld(conn, postParams);
			response = resp[0];
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}
		
		String contentID = null;
        if ( response != null ) {
        	contentID = parseDLNAContentId(response); 
        }
        return contentID; 
	}
	
	/**
	 * Returns the third line, index 2, when the reply has at least three lines. Unlike the other
	 * parsers, this one also accepts replies with extra lines.
	 */
	private String parseDLNAContentId( String dlnaContentIdResponse ) {
		
		if ( dlnaContentIdResponse == null ) {
			return null;
		}
		
		String dlnaContentId = null;
        String[] responseSplit = dlnaContentIdResponse.split("\r\n");
        if ( responseSplit.length >= 3 ) {
            dlnaContentId = responseSplit[2];        
        }
    	return dlnaContentId;
	}
	
	
	/**
	 * Builds a SOAP envelope for a ContentDirectory Browse that asks for the metadata of a single
	 * object: all properties (filter "*"), starting at index 0, with a count of 1. ObjectId is
	 * inserted into the XML exactly as given.
	 */
	public String createBrowseDLNARequest( String ObjectId ) {
		
		String browseDLNAReqStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
		browseDLNAReqStr += "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n";
		browseDLNAReqStr += "<s:Body>\r\n";
		browseDLNAReqStr += "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:2\">\r\n";
		browseDLNAReqStr += "<ObjectID>" + ObjectId + "</ObjectID>\r\n";
		browseDLNAReqStr += "<BrowseFlag>" + "BrowseMetadata" + "</BrowseFlag>\r\n";
		browseDLNAReqStr += "<Filter>" + "*" + "</Filter>\r\n"; 
		browseDLNAReqStr += "<StartingIndex>" + "0" + "</StartingIndex>\r\n";
		browseDLNAReqStr += "<RequestedCount>" + "1" + "</RequestedCount>\r\n";
		browseDLNAReqStr += "<SortCriteria></SortCriteria>\r\n";
		browseDLNAReqStr += "</u:Browse>\r\n";
		browseDLNAReqStr += "</s:Body>\r\n";
		browseDLNAReqStr += "</s:Envelope>\r\n";		
		
		return browseDLNAReqStr;
	}
	
	/**
	 * Passes the whole SOAP reply to BrowserAndParser; a null input gives null.
	 */
	private TitleObject parseBrowseDLNAResponse(String response) {
		
		if (response == null) {
			return null;
		}
	
		return BrowserAndParser.getOneRecContentBySearch(response);
		
	}
	
	/**
	 * Posts the Browse envelope to /Server0/CDS_control on IP:Port and reads the whole reply body.
	 * It returns null when the request fails, ObjectId is null, or BrowserAndParser flags the
	 * result as corrupt. Its read loop stops on any non-positive count.
	 */
	private TitleObject requestBrowseDLNAContentIdOld(String ObjectId) {
		
		String addr = IP + ":" + Port;
		
			InputStreamReader in = null;
			HttpURLConnection conn = null;
			String ret = null;
			
			if ( ObjectId == null ) {
				return null;
			}		
			
			String soapMessage = createBrowseDLNARequest(ObjectId);
			Log.d(TAG, "soapMessage =" + soapMessage);
			
			String contlen = Integer.toString(soapMessage.length());	 
		
			ByteArrayOutputStream str = new ByteArrayOutputStream();
			
			try {
				String endpoint = "http://" + addr + "/Server0/CDS_control"; 
				URL url = new URL(endpoint);
										
				conn = (HttpURLConnection)url.openConnection();
				
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);		
				conn.setRequestProperty("Content-Type", " text/xml; charset=\"utf-8\"");
				conn.setRequestProperty("SOAPACTION", "urn:schemas-upnp-org:service:ContentDirectory:2#Browse");
				conn.setRequestProperty("Content-Length", contlen);
				conn.setRequestProperty("HOST", addr);
				conn.setRequestProperty("User-Agent", "CyberGarage-HTTP/1.0"); 

				// The body is written and its writer closed before the input stream is requested.
				// Reading the input is what completes the exchange and returns the reply.
				OutputStream out = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out), (1024*10));
				writer.write( soapMessage );
				writer.flush();
				writer.close();
				
				conn.connect();		
				
				in = new InputStreamReader(conn.getInputStream(), "UTF8");			
				OutputStreamWriter outWriter = new OutputStreamWriter(str, "UTF8");
				char buff[] = new char[1024*4]; //4KB
				
				int readCount = 0;
				while( (readCount = in.read(buff)) > 0) {
					outWriter.write(buff, 0, readCount);
				}
				
				str.close();
				outWriter.close();
				conn.disconnect();
	
				ret = new String(str.toByteArray());
				Log.i(TAG, "requestSearch RESULT : " + ret);
				
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				// in and conn may still be null if an early step threw, and any exception from
				// these cleanup calls is ignored.
				try {in.close();} catch (Exception e) {}
				try {conn.disconnect();} catch (Exception e) {}
			}			
			
			if ( ret != null ) {
				
				// The corrupt check runs before parsing, so a damaged reply yields null instead of
				// a partial TitleObject.
				if (BrowserAndParser.isSearchResultCorrupt(ret)) {
					Log.w(TAG, "requestBrowseDLNAContentId ::SEARCH RESULT CORRUPT !!!!!!");
					return null;
				}
				
				return parseBrowseDLNAResponse(ret);
			}
			return null;
		}	
	
	/**
	 * Sends the same request as requestBrowseDLNAContentIdOld but also logs the response code and
	 * the declared content length. It reads until end of stream (-1) and is the variant that
	 * getContentTitleObject uses.
	 */
	private TitleObject requestBrowseDLNAContentId( String ObjectId ) {
		String addr = IP + ":" + Port;		
	
		InputStreamReader in = null;
		HttpURLConnection conn = null;
		String ret = null;
		
		if ( ObjectId == null ) {
			return null;
		}		
		
		String soapMessage = createBrowseDLNARequest(ObjectId);
		Log.d(TAG, "soapMessage =" + soapMessage);
		
		String contlen = Integer.toString(soapMessage.length());		
	
		ByteArrayOutputStream str = new ByteArrayOutputStream();
		String responseInfo[] = new String[2];
		
		try { 
			String endpoint = "http://" + addr + "/Server0/CDS_control";
			
			URL url = new URL(endpoint);
			conn = (HttpURLConnection)url.openConnection();
					
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);		
			conn.setRequestProperty("Content-Type", " text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("SOAPACTION", "urn:schemas-upnp-org:service:ContentDirectory:2#Browse");
			conn.setRequestProperty("Content-Length", contlen);
			conn.setRequestProperty("HOST", addr);
			conn.setRequestProperty("User-Agent", "CyberGarage-HTTP/1.0"); 

			OutputStream out = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out), (1024*10));
			writer.write(soapMessage);
			writer.flush();
			writer.close();
			
			conn.connect();
						
			// The response code is kept as text in responseInfo[1] and is used only for logging.
			responseInfo[1] = String.valueOf(conn.getResponseCode());
			Log.i(TAG, "Response Code = " + responseInfo[1]);
			
			InputStream inputStream = conn.getInputStream();
			
			in = new InputStreamReader(inputStream, "UTF8");			
			OutputStreamWriter outWriter = new OutputStreamWriter(str, "UTF8");
				
			long contentLength= conn.getContentLength();
			Log.i(TAG, "NEW sendPostRequest returns data length"+ contentLength);
	
			char buff[] = new char[1024*4]; //4KB
			
			int numberOfBytesRead;
			// Reads in chunks of up to 4096 chars, re-encoding each chunk as UTF-8 into the byte
			// buffer until end of stream.
			while( (numberOfBytesRead = in.read(buff)) != -1) {
				outWriter.write(buff, 0, numberOfBytesRead);
			}
		
			str.close();
			outWriter.close();
	
			ret = new String(str.toByteArray());
			Log.i(TAG, "requestSearch RESULT : " + ret);
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {in.close();} catch (Exception e) {}
			try {conn.disconnect();} catch (Exception e) {}
		}			
		
		if ( ret != null ) {
			if (BrowserAndParser.isSearchResultCorrupt(ret)) {
				Log.w(TAG, "requestBrowseDLNAContentId ::SEARCH RESULT CORRUPT !!!!!!");
				return null;
			}
			return parseBrowseDLNAResponse(ret);
		}
		return null;
	}	
	
	/**
	 * Each step needs the previous step's output, so the order cannot change. The chain stops with
	 * null at the first step that gives nothing.
	 */
	public TitleObject getContentTitleObject() {
		
		// requestCmdPST : needed to fetch currentContentId & playbackCounter
		PlaybackStatusObject pstObject = requestCmdPST();
		if (pstObject == null) {
			return null;
		}
		String currentContentId = pstObject.getCurrentContentID();
		String playbackCounter = pstObject.getPlaybackCounter();
		Log.d(TAG, "111 getVGAContentURL : currContentId = " + currentContentId + " playbackCounter = " + playbackCounter);	
		
		// requestCmdREVIEW : needed to fetch recorder -> to know drive number for next request (next request requires drive number parameter)
		String[] deviceStatus = requestCmdREVIEW();
		// This is null only when the REVIEW request threw. A null recorder still passes this check
		// and makes requestDLNAContentId return null.
		if (deviceStatus == null) {
			return null;
		}
		String playbackState = deviceStatus[0]; // only logged
		String recorder = deviceStatus[1]; 
		Log.d(TAG, "222 getVGAContentURL : playbackState = " + playbackState + " storage = " + recorder);	

		// request for DLNA contentId 
		String dlnaContentId = requestDLNAContentId(currentContentId, recorder);
		Log.d(TAG, "333 getVGAContentURL : dlnaContentId = " + dlnaContentId);			
			
		if (dlnaContentId == null) {
			return null;
		}

		// requestBrowseDLNAContentId : needed to fetch vgaContentURL
		TitleObject titleObject = requestBrowseDLNAContentId(dlnaContentId); 
		Log.d(TAG, "444 getVGAContentURL : title = " + titleObject);
		if (titleObject == null) {
			return null;
		}
		
		// The title name is only logged here; the object is returned unchanged apart from its
		// resume point.
		String vgaContentURL = titleObject.getTitle_name();
		Log.d(TAG, "555 getVGAContentURL : vgaContentURL = " + vgaContentURL);
			
		// Copies the PST playback counter into the resume point, so the caller gets the position
		// as it was when PST was read.
		titleObject.setResume_point(playbackCounter);

		return titleObject;
	}
}
