package com.zennolor.avc.diga.digaplayer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * This class handles the Server side Live Broadcast Logic 
 * not related to what is displayed on the screen.
 */
public class LiveBroadcastHandler {
	public final static String TAG = "LiveBroadcastHandler";
	
	// RecordSchedule ID and CDSObjectID of the current live stream recording.
	private String CurrentRecordScheduleId = null;
	private String CurrentRecordCDSObjectId = null;
	
	/**
	 * Target channel, fixed at construction; it is sent as the scheduledCDSObjectID of every
	 * CreateRecordSchedule this handler issues, both the normal and the perf variant.
	 */
	private String ChannelID;
	/**
	 * IP and Port are joined as IP:Port for both the request URL and the HOST header of every
	 * request; Port is kept as text and never parsed or checked.
	 */
	private String IP;
	private String Port;
	
	/**
	 * No argument is validated; string concatenation turns a null IP or Port into the text null
	 * inside the URL, so the problem only shows up when a request is sent, and there it is caught
	 * and printed.
	 */
	public LiveBroadcastHandler(String channelId, String ip, String port) {
		ChannelID = channelId;
		IP = ip;
		Port = port;
	}
	
	public String getChannelId() {
		return ChannelID;
	}

	public String getCurrentRecordScheduleId() {
		return CurrentRecordScheduleId;
	}
	public void setCurrentRecordScheduleId(String currentRecordScheduleId) {
		CurrentRecordScheduleId = currentRecordScheduleId;
	}
	public String getCurrentRecordCDSObjectId() {
		return CurrentRecordCDSObjectId;
	}
	public void setCurrentRecordCDSObjectId(String currentRecordCDSObjectId) {
		CurrentRecordCDSObjectId = currentRecordCDSObjectId;
	} 
	
	////////////////////////////////////////////////////////////////////////////////
	/////                                                                    ///////
	/////                           SEND POST REQUEST                        ///////
	/////                                                                    ///////
	////////////////////////////////////////////////////////////////////////////////
	
	static public String[] sendPostRequestOld( HttpURLConnection conn, String message ) {
		// Returns {body, status code as text}. Index 1 is set as soon as the response code is
		// read, and index 0 holds the body. Both stay null if writing or connecting throws before
		// that.
		String[] returned = new String[2];
		String result = null;
		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
		InputStreamReader reader = null;
		OutputStreamWriter writer = null;
		
		try{
			// The whole message is written and the stream closed before connect. Because doOutput
			// is set, getOutputStream has already opened the connection, so the later connect call
			// has no further effect.
			OutputStream outputStream = conn.getOutputStream();
	        BufferedWriter output = new BufferedWriter(new OutputStreamWriter(outputStream), 10 * 1024);
			output.write( message );
			output.flush();
			output.close();
			
			conn.connect();

            // Read before getInputStream, which throws an IOException for a 4xx or 5xx status, so
            // the status is still reported when the body read fails.
            returned[1] = String.valueOf ( conn.getResponseCode() );

			reader = new InputStreamReader( conn.getInputStream(), "UTF8" );
			writer = new OutputStreamWriter( resultStream, "UTF8" );
			char buffer[] = new char[4096];
			int count;
			// read returns -1 at end of stream and ends the loop; with a 4096-char buffer it never
			// returns 0, so the > 0 test behaves like != -1.
			while( (count = reader.read( buffer )) > 0 ) {
				writer.write( buffer, 0, count );
			}
			// Closing the ByteArrayOutputStream first is harmless because its close has no effect.
			// The writer's flush on close still lands in it before toByteArray is called.
			resultStream.close();
			writer.close();
			conn.disconnect();
			result = new String( resultStream.toByteArray() );
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			try { // read the error stream, if the server sent one
				// getErrorStream is null when the server sent no error body, as after a normal
				// reply. InputStreamReader then throws a NullPointerException, the empty catch
				// swallows it, and result keeps the normal body.
				InputStream is = conn.getErrorStream();
				reader = new InputStreamReader( is );
				writer = new OutputStreamWriter( resultStream, "UTF8" );
				char buffer[] = new char[4096];
				int count;
				while( (count = reader.read( buffer )) > 0 ) {
					writer.write( buffer, 0, count );
				}
				resultStream.close();
				writer.close();
				conn.disconnect();
				// The error body is appended to the same buffer. In the usual error case
				// getInputStream threw before anything was captured, so result becomes just the
				// error text.
				result = new String( resultStream.toByteArray() );
				Log.w(TAG, "ERROR RESULT sendPostRequest : " + result);
				reader.close();
			} catch ( Exception exee2 ) { }

            // This second disconnect covers the paths where the error-stream block threw before
            // reaching its own disconnect.
            try {
                conn.disconnect();
            }catch ( Exception exee2 ) { }
		}
        returned[0] = result;
		return returned;
    }

    /**
     * Same flow as sendPostRequestOld, with logging added. On an HTTP error status, index 0
     * carries the server's error body, so callers parse SOAP faults from the same slot as normal
     * replies. Index 1 is null only if the write or connect threw.
     */
    static public String[] sendPostRequest( HttpURLConnection conn, String message ) {
        String[] returned = new String[2];

        String result = null;
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();

        try{
            OutputStream rowData = conn.getOutputStream();

            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(rowData), 10 * 1024);

            output.write( message );
            output.flush();
            output.close();
            conn.connect();

            returned[1] = String.valueOf ( conn.getResponseCode() );
            Log.d(TAG, "Response Code = " + returned[1]);

            InputStream input = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(input, "UTF8" );
            OutputStreamWriter writer = new OutputStreamWriter( resultStream, "UTF8" );

            // Content-Length of the response as announced by the server
            long dataSize = conn.getContentLength();
            // The length is only logged and the read loop does not depend on it. This matters
            // because getContentLength returns -1 when the server sends no length.
            Log.d(TAG, "NEW sendPostRequest returns data length" + dataSize);

            int receivedBytes;
            char buffer[] = new char[4096];

            // Loop to write all the characters received into the writer
            while ((receivedBytes = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, receivedBytes);
            }

            resultStream.close();
            writer.close();
            // The UTF-8 bytes written above are decoded with the platform default charset; the two
            // agree whenever the reply is plain ASCII.
            result = new String( resultStream.toByteArray() );
            input.close();

            Log.d( TAG, "RESULT sendPostRequest : " + result );
        } catch (Exception exe) {
            exe.printStackTrace();
        } finally{

            try {
                // This block runs after a successful reply as well. There getErrorStream is null,
                // the constructor throws, and the catch leaves result holding the normal body.
                InputStream is = conn.getErrorStream();
                InputStreamReader reader = new InputStreamReader( is );
                OutputStreamWriter writer = new OutputStreamWriter( resultStream, "UTF8" );
                char buffer[] = new char[4096];
                int count;
                while( (count = reader.read( buffer )) > 0 ) {
                    writer.write( buffer, 0, count );
                }
                resultStream.close();
                writer.close();
                conn.disconnect();
                result = new String( resultStream.toByteArray() );
                Log.w( TAG, "ERROR RESULT sendPostRequest : " + result );
                reader.close();
            } catch ( Exception exee2 ) { }

            try {
                conn.disconnect();
            }catch ( Exception exee2 ) { }
        }
        returned[0] = result;

        return returned;
    }

	/**
	 * The argument is inserted unescaped into the entity-escaped srs text. An ID containing & or <
	 * would therefore break both the inner document and the envelope.
	 */
	static private String setupCreateRecordSchedule( String cdsObjectID ) {
		String command =
			"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n" +
			"<s:Body>\r\n" +
			"<u:CreateRecordSchedule xmlns:u=\"urn:schemas-upnp-org:service:ScheduledRecording:1\">\r\n";
		
		
		// Elements is a string argument, which is why the srs document below is carried as escaped
		// text rather than as child elements.
		command +=
			"<Elements>";
		// The srs document is carried as the text value of Elements, so its markup is escaped once
		// (&lt;, &quot;) inside the SOAP body.
		command +=
			"&lt;srs xmlns=&quot;urn:schemas-upnp-org:av:srs&quot; " +
				"xmlns:xsi=&quot;http://www.w3.org/2001/XMLSchema-instance&quot; " +
				"xsi:schemaLocation=&quot;urn:schemas-upnp-org:av:srs http://www.upnp.org/schemas/av/srs-v1-20060531.xsd&quot; " +
				"xmlns:vli=&quot;urn:schemas-panasonic-com:vli&quot;&gt;\r\n";
		// The item id and title are left empty here. The perf variant below fills the id attribute
		// instead.
		command += "&lt;item id=&quot;&quot;&gt;\r\n";
        command += "&lt;title&gt;&lt;/title&gt;\r\n";
		command += "&lt;class&gt;OBJECT.RECORDSCHEDULE.DIRECT.CDSNONEPG&lt;/class&gt;\r\n";
		command += "&lt;desiredRecordQuality type=&quot;DEFAULT&quot;&gt;MVGA&lt;/desiredRecordQuality&gt;\r\n";
		command += "&lt;scheduledCDSObjectID&gt;" + cdsObjectID + "&lt;/scheduledCDSObjectID&gt;\r\n";
        command += "&lt;scheduledStartDateTime&gt;NOW&lt;/scheduledStartDateTime&gt;\r\n";
        command += "&lt;scheduledDuration&gt;P08:00:00&lt;/scheduledDuration&gt;\r\n";
		command += "&lt;vli:reserveType&gt;Time&lt;/vli:reserveType&gt;\r\n";
		command += "&lt;vli:ippltvMode&gt;1&lt;/vli:ippltvMode&gt;\r\n";
		command += "&lt;vli:ippltvTerminateMode&gt;ContentUnuseTimeout&lt;/vli:ippltvTerminateMode&gt;\r\n";
		command += "&lt;vli:ippltvContentUnuseTimeout&gt;600&lt;/vli:ippltvContentUnuseTimeout&gt;\r\n";
		command += "&lt;/item&gt;\r\n";
		command += "&lt;/srs&gt;\r\n";
        command += "</Elements>\r\n";
		command += "</u:CreateRecordSchedule>\r\n" +
			"</s:Body>\r\n" +
			"</s:Envelope>\r\n";
		return command;
	}
	/**
	 * Returns {schedule ID, error code, HTTP status}. At most one of the first two is set: the ID
	 * on success, otherwise the code parsed from an errorDescription, which may itself be null. If
	 * building or sending the request threw before a response array came back, all three are null.
	 */
	@SuppressWarnings("deprecation")
	public String[] requestCreateRecordSchedule(String serviceURL) {
		String schedID = null;
        String errorCode = null;
        String[] retval = { schedID, errorCode, null };

		String address = IP + ":" + Port;
		String contentMessage = setupCreateRecordSchedule(ChannelID);
		
        // This counts characters, not bytes. It equals the byte count only while the envelope is
        // ASCII, which holds for the fixed text and for an ASCII channel ID.
        String contentLength = Integer.toString( contentMessage.length() );
        String[] response = null;
		String returnedValue = null;
		String[] recordScheduleArr = null;

		try {
			URL url = null;

			// serviceURL is appended as is, so it must begin with a slash, for example
			// /Server0/SRS_control.
			url = new URL("http://" + address + serviceURL );

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// A redirect is not followed. Its status comes back in the status slot, and its body,
			// if any, is parsed like any other reply.
			conn.setInstanceFollowRedirects( false );
			conn.setRequestMethod( "POST" );
			conn.setDoOutput( true );
			conn.setDoInput( true );
			conn.setRequestProperty( "HOST", address );
			conn.setRequestProperty( "User-Agent", "" );
			conn.setRequestProperty( "Content-Length", contentLength );
			conn.setRequestProperty( "Accept", "*/*" );
			// The soapaction header must name the same action as the body's element. Each request
			// below pairs them the same way.
			conn.setRequestProperty( "soapaction", "urn:schemas-upnp-org:service:ScheduledRecording:1#CreateRecordSchedule" );
			conn.setRequestProperty( "GetError.pxn.zennolor.com","1" );
			conn.setRequestProperty( "Accept-Encoding", "gzip, deflate" );
			conn.setRequestProperty( "Content-Type", "text/xml; charset=\"utf-8\"" );
			conn.setRequestProperty( "Accept-Language", "ja-jp" );
			conn.setRequestProperty( "Connection","keep-alive" );

			response = sendPostRequest( conn, contentMessage );
            returnedValue = response[0];
			Log.d(TAG, "RESULT requestCreateRecordSchedule : " + returnedValue);

		} catch (Exception exee) {
            exee.printStackTrace();
		}

		// This runs even when no body came back, because getRecordScheduleID returns {null, null}
		// for null input. The check below only decides which slot to fill.
		recordScheduleArr = getRecordScheduleID(returnedValue);
        if (returnedValue != null) {
            if (recordScheduleArr[0] == null) {
                errorCode = recordScheduleArr[1];
            }
            else {
                schedID = recordScheduleArr[0];
            }
        }
        // Without a response array the prefilled nulls are returned unchanged, and the status slot
        // stays null too.
        if (response != null) {
            retval[0] = schedID;
            retval[1] = errorCode;
            retval[2] = response[1];
        }

		return retval;
	}

    /**
     * Returns {schedule ID, error code}. It uses raw tag markers, matching RecordScheduleID as an
     * unescaped output element of the SOAP body. The ID is taken only when exactly one match
     * exists, and the error code is looked for only when there is no ID.
     */
    private String[] getRecordScheduleID(String xmlText) {
		String schedId = null;
        String errorCodeNum = null;

		if (xmlText != null) {
			ArrayList<String> arraySchedId = BrowserAndParser.parseXMLResult(xmlText,
					"<RecordScheduleID>", "</RecordScheduleID>");
			if (arraySchedId.size() == 1) {
				schedId = arraySchedId.get(0);
			}

            if (schedId == null) {
                ArrayList<String> resultError = BrowserAndParser.parseXMLResult(xmlText,
                        "<errorDescription>", "</errorDescription>");
                if (resultError.size() == 1) {
                    String errorCode = resultError.get(0);
                    Log.i(TAG, "errorDescription= " + errorCode);
                    // Only a description with exactly one colon yields a code, the part after it:
                    // "abc:12" gives "12". Text with no colon or with two colons leaves the code
                    // null.
                    String[] errorCodeParts = errorCode.split(":");
                    if (errorCodeParts.length == 2) {
                        errorCodeNum = errorCodeParts[1];
                        Log.i(TAG, "errorDescription= " + errorCode);
                    }
                }
            }
        }

		Log.i(TAG, "RecordScheduleID = " + schedId);
        Log.i(TAG, "ERROR CODE = " + errorCodeNum);
        String[] retval = { schedId, errorCodeNum };

		return retval;
	}

    /**
     * Asks for at most one record task of the schedule, starting at index 0, with every property
     * (Filter *). The ID is inserted unescaped.
     */
    private String setupBrowseRecordTask( String recordScheduleID ) {
		String command =
			"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n" +
			"<s:Body>\r\n" +
			"<u:BrowseRecordTasks xmlns:u=\"urn:schemas-upnp-org:service:ScheduledRecording:1\">\r\n";
		command += "<RecordScheduleID>";
		command += recordScheduleID;
		command += "</RecordScheduleID>";
		command += "<Filter>*</Filter>\r\n";
		command += "<StartingIndex>0</StartingIndex>\r\n";
		command += "<RequestedCount>1</RequestedCount>\r\n";
		command += "<SortCriteria></SortCriteria>\r\n";
		command += "</u:BrowseRecordTasks>\r\n" +
					"</s:Body>\r\n" +
					"</s:Envelope>\r\n";
		return command;
	}

	/**
	 * Returns {recorded CDS object ID, HTTP status}. The ID is null when no body came back or the
	 * body does not hold exactly one recordedCDSObjectID. The status is null when no response
	 * array was produced.
	 */
	@SuppressWarnings("deprecation")
	public String[] requestBrowseRecordTask(String serviceURL, String recordScheduleID ) {
		String CDSObjectID = null;

		String address = IP + ":" + Port;
		String contentMessage = setupBrowseRecordTask( recordScheduleID );

        String contentLength = Integer.toString(contentMessage.length());;
        String[] response = null;
		String returnedValue = null;
        String[] retval = { CDSObjectID, null };

		try {
			URL url = null;

			url = new URL("http://" + address + serviceURL );

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("HOST", address);
			conn.setRequestProperty("User-Agent", "");
			conn.setRequestProperty("Content-Length", contentLength);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("soapaction", "urn:schemas-upnp-org:service:ScheduledRecording:1#BrowseRecordTasks");
			conn.setRequestProperty("GetError.pxn.zennolor.com", "1");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.setRequestProperty("Content-Type", " text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("Connection", "keep-alive");

			response = sendPostRequest( conn, contentMessage );
            returnedValue = response[0];
		} catch (Exception exe) {
			exe.printStackTrace();
		}

		if (returnedValue != null) {
			CDSObjectID = getRecordedCDSObjectID(returnedValue);
		}

        retval[0] = CDSObjectID;
        retval[1] = response != null ? response[1] : null;

		return retval;
	}
	
	/**
	 * The markers use the entity-escaped forms &gt; and &lt;, so they match inside the escaped
	 * task document carried in the reply; a raw <recordedCDSObjectID> tag would not match. For
	 * example, "recordedCDSObjectID&gt;X&lt;/recordedCDSObjectID" yields X.
	 */
	private String getRecordedCDSObjectID(String xmlText) {
		String recordedCDSObjectID = null;
		if (xmlText != null) {
			ArrayList<String> array = BrowserAndParser.parseXMLResult(xmlText, "recordedCDSObjectID&gt;", "&lt;/recordedCDSObjectID");
			if (array.size() == 1) {
				recordedCDSObjectID = array.get(0);
			}
		}
		Log.i(TAG, " RecordedCDSObjectID = " + recordedCDSObjectID);
		
		return recordedCDSObjectID;
	}
	
	/**
	 * BrowseMetadata with RequestedCount 1 asks for the object's own metadata rather than its
	 * children, and that metadata is where the play items, duration and service type are read
	 * from.
	 */
	private String setupBrowseRecordCDSObjectID( String cdsObjectID ) {
		String command =
			"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n" +
			"<s:Body>\r\n" +
			"<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:2\">\r\n";
		command += "<ObjectID>" + cdsObjectID + "</ObjectID>";
		command += "<Filter>*</Filter>\r\n";
		command += "<BrowseFlag>BrowseMetadata</BrowseFlag>\r\n";
		command += "<StartingIndex>0</StartingIndex>\r\n";
		command += "<RequestedCount>1</RequestedCount>\r\n";
		command += "<SortCriteria></SortCriteria>\r\n";
		command += "</u:Browse>\r\n" +
					"</s:Body>\r\n" +
					"</s:Envelope>\r\n";
		return command;
	}

	/**
	 * Unlike most requests here, the control path is fixed rather than passed in. Returns {content
	 * URL, play item number, duration in seconds, service type, HTTP status}. The first four stay
	 * null if no body came back.
	 */
	@SuppressWarnings("deprecation")
	public String[] requestBrowseRecordCDSObjectID( String cdsObjectID ) {
		String address = IP + ":" + Port;
		String recordedUrl = null;
		String duration = null;
		String contentMessage = setupBrowseRecordCDSObjectID( cdsObjectID );

        String contentLength = Integer.toString(contentMessage.length());
        String[] response = null;
		String returnedValue = null;
		String playitemNumber = null;
        String serviceType = null;
        String[] resultArr = { recordedUrl, playitemNumber, duration, serviceType, null };

		try {
			URL url = null;

			url = new URL("http://" + address + "/Server0/CDS_control");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects( false );
			conn.setRequestMethod("POST");
			conn.setDoOutput( true );
			conn.setDoInput( true );
			conn.setRequestProperty( "HOST", address );
			conn.setRequestProperty( "User-Agent", "" );
			conn.setRequestProperty( "Content-Length", contentLength );
			conn.setRequestProperty( "Accept", "*/*" );
			conn.setRequestProperty( "soapaction", "urn:schemas-upnp-org:service:ContentDirectory:2#Browse" );
			conn.setRequestProperty( "GetError.pxn.zennolor.com","1" );
			conn.setRequestProperty( "Accept-Encoding", "gzip, deflate" );
			conn.setRequestProperty( "Content-Type", " text/xml; charset=\"utf-8\"" );
			conn.setRequestProperty( "Connection","keep-alive" );

			response = sendPostRequest( conn, contentMessage );
            returnedValue = response[0];
			Log.d(TAG, "requestBrowseRecordCDSObjectID RESULT : " + returnedValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (returnedValue != null) {
			// getPI must run first, because the URL lookup builds its start marker from the play
			// item number.
			playitemNumber = getPI(returnedValue);
			recordedUrl = getOriginalContentURL(returnedValue, playitemNumber);
			duration = getDuration(returnedValue);
            serviceType = getServiceType(returnedValue);

            resultArr[0] = recordedUrl;
            resultArr[1] = playitemNumber;
            resultArr[2] = duration;
            resultArr[3] = serviceType;
		}
        resultArr[4] = response != null ? response[1] : null;

		return resultArr;
	}

	/**
	 * Takes the text that follows the element whose escaped playitemNum attribute equals pi, up to
	 * the next escaped tag. For pi 2 the start marker is vli:playitemNum=&quot;2&quot;&gt;. A null
	 * pi makes the marker look for the text null.
	 */
	public String getOriginalContentURL( String xmlText, String pi ) {
		String recordedUrl = null;
		String pItemNum = "vli:playitemNum=&quot;" + pi + "&quot;&gt;";
		
		if (xmlText != null) {
			ArrayList<String> array = BrowserAndParser.parseXMLResult(xmlText, pItemNum, "&lt;");
			if (array.size() == 1) {
				recordedUrl = array.get(0);
			}
		}
		Log.i(TAG, " OriginalContentURL = " + recordedUrl);
		
		return recordedUrl;
	}
	
	public String getPI( String xmlText ) {
		String playitemNumber = null;
		
		if (xmlText != null) {
			// The end marker "&quot" has no semicolon, but it still stops at the escaped closing
			// quote. null unless exactly one playitemNum is present.
			ArrayList<String> arrayPI =  BrowserAndParser.parseXMLResult( xmlText, "vli:playitemNum=&quot;", "&quot");
			if (arrayPI.size() == 1) {
				playitemNumber = arrayPI.get(0);
			}
		}

		return playitemNumber;
	}
	
	/**
	 * Takes a single duration attribute from the escaped metadata. It returns null if the
	 * attribute is absent, repeated, or not in h:m:s form.
	 */
	public String getDuration( String xmlText ) {
		String duration = null;
		String resultXml = null;
		
		if (xmlText != null) {
			ArrayList<String> arrayDuration = BrowserAndParser.parseXMLResult( xmlText, "duration=&quot;", "&quot");
			if (arrayDuration.size() == 1) {
				resultXml = arrayDuration.get(0);
			}
		}
		
		if (resultXml != null) {
			String[] tmpArr = resultXml.split(":");
			// Only a value with exactly two colons is accepted, and it is returned in seconds:
			// "1:02:03" gives "3723".
			if (tmpArr.length == 3) {
				// Each part must be a plain integer. A part such as 03.500 makes parseInt throw a
				// NumberFormatException, which is not caught in this method or its caller.
				duration = String.valueOf(Integer.parseInt(tmpArr[0]) * 3600 + Integer.parseInt(tmpArr[1]) * 60 + Integer.parseInt(tmpArr[2]));
			}
		}

		return duration;
	}

    /**
     * Starts from TV. Only a single radio_service value equal to 1 gives Radio; null text, zero or
     * several matches, or any other value keep TV.
     */
    public String getServiceType( String xmlText ) {
        String serviceType = "TV";      // Default
        ArrayList<String> resultLiveStreamServiceType = null;
        // The markers are escaped like the other metadata lookups, so they match the element
        // inside the escaped metadata text, not a raw tag.
        String hit_service_type = "pxn:radio_service&gt;";
        String hit_last_service_type = "&lt;/pxn:radio_service";
        String radio_service_mode = "1";

        // Parse here
        if (xmlText != null) {
            // <pxn:radio_service&gt;1&lt;/pxn:radio_service
            resultLiveStreamServiceType =  BrowserAndParser.parseXMLResult( xmlText, hit_service_type, hit_last_service_type);
            // Don't check further, if the size is not what we expect
            if ((resultLiveStreamServiceType == null) || (resultLiveStreamServiceType.size() != 1)) {
                return serviceType;
            }

            // A radio_service value of "1" marks a radio service
            if (resultLiveStreamServiceType.size() == 1) {
                if (resultLiveStreamServiceType.get(0).equals(radio_service_mode)) {
                    serviceType = "Radio";
                }
            }
        }

        return serviceType;
    }

	//////////////////////////////////////////////////////////////////////////////////////
	/////                                                                          /////
	/////                                Delete RecordSchedule                     /////
	/////                                                                          /////
	//////////////////////////////////////////////////////////////////////////////////////
	
	private String setupDeleteRecordSchedule( String recordScheduleID ) {
		// This envelope carries only the schedule ID and has the same shape as the Disable and
		// Enable bodies, apart from the action name.
		String command =
			"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n" +
			"<s:Body>\r\n" +
			"<u:DeleteRecordSchedule xmlns:u=\"urn:schemas-upnp-org:service:ScheduledRecording:1\">\r\n";
		command += "<RecordScheduleID>" + recordScheduleID + "</RecordScheduleID>\r\n";
		command += "</u:DeleteRecordSchedule>\r\n" +
					"</s:Body>\r\n" +
					"</s:Envelope>\r\n";
		return command;
	}

	/**
	 * Posts to a fixed SRS control path instead of taking a service path. The caller gets no
	 * outcome: the reply and status are dropped, and exceptions are only printed.
	 */
	@SuppressWarnings("deprecation")
	public void requestDeleteRecordSchedule( String recordScheduleID ) {
		String address = IP + ":" + Port;
		String contentMessage = setupDeleteRecordSchedule( recordScheduleID );
		
        String contentLength = Integer.toString(contentMessage.length());;
        String[] response;
		String returnedValue = null;

		Log.i(TAG, "STARTING requestDeleteRecordSchedule ... ");
		try {
			URL url = null;

			url = new URL("http://" + address + "/Server0/SRS_control");

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("HOST", address);
			conn.setRequestProperty("User-Agent", "");
			conn.setRequestProperty("Content-Length", contentLength);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("soapaction", "urn:schemas-upnp-org:service:ScheduledRecording:1#DeleteRecordSchedule");
			conn.setRequestProperty("GetError.pxn.zennolor.com", "1");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.setRequestProperty("Content-Type", " text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("Connection", "keep-alive");

			response = sendPostRequest( conn, contentMessage );
            returnedValue = response[0];
		} catch (Exception exe) {
			exe.printStackTrace();
		}
	}	
	
	/////////////////////////////////////////////////////////////////////////
	/////                                                                 /////
	/////                          DisableRecordSchedule                  /////
	/////                                                                 /////
	/////////////////////////////////////////////////////////////////////////
	
	private String setupDisableRecordSchedule(String recordScheduleID) {
		String command =
			"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n" +
			"<s:Body>\r\n" +
			"<u:DisableRecordSchedule xmlns:u=\"urn:schemas-upnp-org:service:ScheduledRecording:1\">\r\n";
		command += "<RecordScheduleID>" + recordScheduleID + "</RecordScheduleID>\r\n";
		command += "</u:DisableRecordSchedule>\r\n" +
					"</s:Body>\r\n" +
					"</s:Envelope>\r\n";
		return command;
	}

	/**
	 * Mirrors requestEnableRecordSchedule except for the action named in the body and in the
	 * soapaction header.
	 */
	@SuppressWarnings("deprecation")
	public String requestDisableRecordSchedule( String serviceURL, String recordScheduleID) {

		String address = IP + ":" + Port;
		String contentMessage = setupDisableRecordSchedule(recordScheduleID);

        String contentLength = Integer.toString(contentMessage.length());
        String[] response;
		String returnedValue = null;
		String retValue = null;

		try {
			URL url = null;

			url = new URL("http://" + address + serviceURL );

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects( false );
			conn.setRequestMethod("POST");
			conn.setDoOutput( true );
			conn.setDoInput( true );
			conn.setRequestProperty( "HOST", address );
			conn.setRequestProperty( "User-Agent", "" );
			conn.setRequestProperty( "Content-Length", contentLength );
			conn.setRequestProperty( "Accept", "*/*" );
			conn.setRequestProperty( "soapaction", "urn:schemas-upnp-org:service:ScheduledRecording:1#DisableRecordSchedule" );
			conn.setRequestProperty( "GetError.pxn.zennolor.com","1" );
			conn.setRequestProperty( "Accept-Encoding", "gzip, deflate" );
			conn.setRequestProperty( "Content-Type", " text/xml; charset=\"utf-8\"" );
			conn.setRequestProperty( "Connection","keep-alive" );

			response = sendPostRequest( conn, contentMessage );
            returnedValue = response[0];
			Log.d(TAG, "requestDisableRecordSchedule RESULT : " + returnedValue);

		} catch (Exception exee) {
            exee.printStackTrace();
		}
		// Any body read yields an empty string, whether it was a normal reply or an error reply
		// carried back by sendPostRequest. Null means no body was read at all, and the HTTP status
		// is not returned.
		if (returnedValue != null) {
			retValue = "";
		}
		
		return retValue;
	}

	/////////////////////////////////////////////////////////////////////////
	/////                                                                 /////
	/////                          EnableRecordSchedule                   /////
	/////                                                                 /////
	/////////////////////////////////////////////////////////////////////////
	
	private String setupEnableRecordSchedule(String recordScheduleID) {
		String command =
			"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n" +
			"<s:Body>\r\n" +
			"<u:EnableRecordSchedule xmlns:u=\"urn:schemas-upnp-org:service:ScheduledRecording:1\">\r\n";
		command += "<RecordScheduleID>" + recordScheduleID + "</RecordScheduleID>\r\n";
		command += "</u:EnableRecordSchedule>\r\n" +
					"</s:Body>\r\n" +
					"</s:Envelope>\r\n";
		
		return command;
	}

	/**
	 * Follows the same result rule as the disable request: an empty string for any body read, null
	 * for none.
	 */
	@SuppressWarnings("deprecation")
	public String requestEnableRecordSchedule( String serviceURL, String recordScheduleID) {
		String address = IP + ":" + Port;
		String contentMessage = setupEnableRecordSchedule(recordScheduleID);

        String contentLength = Integer.toString(contentMessage.length());
        String[] response;
		String returnedValue = null;
		String retValue = null;

		try {
			URL url = null;

			url = new URL("http://" + address + serviceURL );

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects( false );
			conn.setRequestMethod("POST");
			conn.setDoOutput( true );
			conn.setDoInput( true );
			conn.setRequestProperty( "HOST", address );
			conn.setRequestProperty( "User-Agent", "" );
			conn.setRequestProperty( "Content-Length", contentLength );
			conn.setRequestProperty( "Accept", "*/*" );
			conn.setRequestProperty( "soapaction", "urn:schemas-upnp-org:service:ScheduledRecording:1#EnableRecordSchedule" );
			conn.setRequestProperty( "GetError.pxn.zennolor.com","1" );
			conn.setRequestProperty( "Accept-Encoding", "gzip, deflate" );
			conn.setRequestProperty( "Content-Type", " text/xml; charset=\"utf-8\"" );
			conn.setRequestProperty( "Connection","keep-alive" );

			response = sendPostRequest( conn, contentMessage );
            returnedValue = response[0];
			Log.d(TAG, "requestEnableRecordSchedule RESULT : " + returnedValue);
			
		} catch (Exception exee) {
			exee.printStackTrace();
		}
		if (returnedValue != null) {
			retValue = "";
		}
		return retValue;
	}

    ////////////////////////////////////////////////////////////////////////////////
    /////                                                                    ///////
    /////                                PERF TOOL                           ///////
    /////                                                                    ///////
    ////////////////////////////////////////////////////////////////////////////////

    static private String setupCreateRecordSchedulePerf( String cdsObjectID, String scheduledStartDateTime ) {
        // Same envelope as setupCreateRecordSchedule, except that the second argument becomes the
        // item id attribute; the start time element still says NOW.
        String command =
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n" +
                        "<s:Body>\r\n" +
                        "<u:CreateRecordSchedule xmlns:u=\"urn:schemas-upnp-org:service:ScheduledRecording:1\">\r\n";


        command +=
                "<Elements>";
        command +=
                "&lt;srs xmlns=&quot;urn:schemas-upnp-org:av:srs&quot; " +
                        "xmlns:xsi=&quot;http://www.w3.org/2001/XMLSchema-instance&quot; " +
                        "xsi:schemaLocation=&quot;urn:schemas-upnp-org:av:srs http://www.upnp.org/schemas/av/srs-v1-20060531.xsd&quot; " +
                        "xmlns:vli=&quot;urn:schemas-panasonic-com:vli&quot;&gt;\r\n";
        // Inserted unescaped into an escaped attribute value, so the value must not contain
        // quotes, & or <.
        command += "&lt;item id=&quot;" + scheduledStartDateTime + "&quot;&gt;\r\n";
        command += "&lt;title&gt;&lt;/title&gt;\r\n";
        command += "&lt;class&gt;OBJECT.RECORDSCHEDULE.DIRECT.CDSNONEPG&lt;/class&gt;\r\n";
        command += "&lt;desiredRecordQuality type=&quot;DEFAULT&quot;&gt;MVGA&lt;/desiredRecordQuality&gt;\r\n";
        command += "&lt;scheduledCDSObjectID&gt;" + cdsObjectID + "&lt;/scheduledCDSObjectID&gt;\r\n";
        command += "&lt;scheduledStartDateTime&gt;NOW&lt;/scheduledStartDateTime&gt;\r\n";
        command += "&lt;scheduledDuration&gt;P08:00:00&lt;/scheduledDuration&gt;\r\n";
        command += "&lt;vli:reserveType&gt;Time&lt;/vli:reserveType&gt;\r\n";
        command += "&lt;vli:ippltvMode&gt;1&lt;/vli:ippltvMode&gt;\r\n";
        command += "&lt;vli:ippltvTerminateMode&gt;ContentUnuseTimeout&lt;/vli:ippltvTerminateMode&gt;\r\n";
        command += "&lt;vli:ippltvContentUnuseTimeout&gt;600&lt;/vli:ippltvContentUnuseTimeout&gt;\r\n";
        command += "&lt;/item&gt;\r\n";
        command += "&lt;/srs&gt;\r\n";
        command += "</Elements>\r\n";
        command += "</u:CreateRecordSchedule>\r\n" +
                "</s:Body>\r\n" +
                "</s:Envelope>\r\n";
        return command;
    }

    /**
     * Same flow and return shape as requestCreateRecordSchedule: {schedule ID, error code, HTTP
     * status}. The first two slots are written even when no response array came back, but they are
     * both null in that case, so the result matches.
     */
    @SuppressWarnings("deprecation")
    public String[] requestCreateRecordSchedulePerf(String serviceURL, String scheduledStartDateTime ) {
        String recordSchedID = null;
        String[] result = { recordSchedID, null, null };
        String errorCodeNum = null;

        String address = IP + ":" + Port;
        String contentMessage = setupCreateRecordSchedulePerf(ChannelID, scheduledStartDateTime);

        String contentLength = Integer.toString(contentMessage.length());;
        String[] response = null;
        String returnedValue = null;
        String[] recordScheduleArr = null;

        try {
            URL url = null;

            url = new URL("http://" + address + serviceURL );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("HOST", address);
            conn.setRequestProperty("User-Agent", "");
            conn.setRequestProperty("Content-Length", contentLength);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("soapaction", "urn:schemas-upnp-org:service:ScheduledRecording:1#CreateRecordSchedule");
            conn.setRequestProperty("GetError.pxn.zennolor.com", "1");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Content-Type", " text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("Connection", "keep-alive");

            response = sendPostRequest( conn, contentMessage );
            returnedValue = response[0];
            Log.d(TAG, "RESULT requestCreateRecordSchedule : " + returnedValue);

        } catch (Exception exe) {
            exe.printStackTrace();
        }

        // As in requestCreateRecordSchedule, a null body is passed through and yields {null,
        // null}.
        recordScheduleArr = getRecordScheduleID(returnedValue);
        if (returnedValue != null) {
            if (recordScheduleArr[0] == null) {
                errorCodeNum = recordScheduleArr[1];
            }
            else {
                recordSchedID = recordScheduleArr[0];
            }
        }

        result[0] = recordSchedID;
        result[1] = errorCodeNum;
        result[2] = response != null ? response[1] : null;

        return result;
    }

}
