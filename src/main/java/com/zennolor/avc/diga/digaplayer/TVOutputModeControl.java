/*
 * Sends remote-control commands over HTTP POST to a device whose host address is stored when the
 * object is created, and turns its replies into status strings, error codes or a
 * PlaybackStatusObject. Each public request method builds a form-encoded body, opens a new
 * HttpURLConnection to one of three CGI paths, sets the same headers, and passes the connection
 * and body to LiveBroadcastHandler.sendPostRequestOld, using element 0 of the returned array as
 * the reply text. A private parser then splits that reply into lines separated by CRLF and picks
 * comma-separated fields by their position. The host string is the only shared state, so the
 * methods can be called in any order. When sending throws, the exception is printed, parsing is
 * skipped and the method returns null, or an array holding nulls.
 */
package com.zennolor.avc.diga.digaplayer;

import android.util.Log;
import java.net.HttpURLConnection;
import java.net.URL;

public class TVOutputModeControl
{
    private String IP;

    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String TAG = "TVOutputModeControl";

    public TVOutputModeControl(String ip)
    {
        IP = ip;
    }

    /**
     * Posts the STOP command to dvdr_ctrl.cgi and returns the status field from the reply, or null
     * when the request fails or the reply does not have the expected shape.
     */
    public String requestStop()
    {
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String res = null;
        String[] result = null; 
        
        // The x and y coordinate pairs are sent with every dvdr_ctrl.cgi command in this class.
        // The command name comes before the dot in each key.
        final String _msg = "cCMD_STOP.y=100&cCMD_STOP.x=100";
        // Content-Length is the character count of the body, which equals its byte count only
        // while the body is ASCII. This body is 31 characters, so the header value is "31".
        final String length = Integer.toString(_msg.length());
        
        try
        {
            // A new URL and connection are built on every call. Nothing is cached between
            // requests.
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_ctrl.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            // Redirects are not followed, so a redirect reply reaches the parser unchanged and
            // normally fails its line-count check, which gives null.
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            // sendPostRequestOld writes the body and reads the reply. Only element 0 of the array
            // it returns is used here.
            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            // Any exception, including a malformed URL or a network error, is printed and ends in
            // a null result instead of reaching the caller.
            e.printStackTrace();
            res = null;
        }

        // The parser runs only on a reply that arrived, so a failed send skips it and returns
        // null.
        if (res != null)
        {
            status = getStatusResponse(res);
        }

        return status;
    }

    /**
     * Pulls field index 9 from the second line of a reply. The reply must split on CRLF into
     * exactly three parts, and that line must have at least ten comma-separated fields. For
     * example, "A\r\nf0,f1,f2,f3,f4,f5,f6,f7,f8,f9\r\nB" gives "f9". A reply with two or four
     * lines, or with a second line of nine fields, gives null.
     */
    private String getStatusResponse(String result)
    {
        String status = null;
        // String.split drops trailing empty strings, so a reply ending in a single CRLF after its
        // third line still counts as three parts. A blank line in the middle still counts as a
        // part.
        String[] split = result.split("\r\n");

        if (split.length == 3)
        {
            String [] split2 = split[1].split(",");
            if (split2.length >= 10)
            {
                status = split2[9];
            }
        }
        return status;
    }

    /**
     * Takes the first comma-separated field of the first reply line. It requires exactly three
     * CRLF-separated parts and exactly three fields on that line, so "E1,x,y\r\n...\r\n..." gives
     * "E1" and any other shape gives null. It is called only by requestPlaybackStart and
     * requestChannelTune, alongside getStatusResponse on the same reply.
     */
    private String getErrorCode(String result)
    {
        String errCode = null;
        String[] split = result.split("\r\n");

        if (split.length == 3)
        {
            String [] split2 = split[0].split(",");
            // Logs the field count of the first line, which helps when a reply fails the
            // exact-three check below.
            Log.i(TAG, " SIZE OF SPLIT 2 = " + split2.length);
            if (split2.length == 3)
            {
                errCode = split2[0];
            }
        }
        return errCode;
    }

    /**
     * Posts the PAUSE command to dvdr_ctrl.cgi and returns the status field from the reply,
     * following the same send-and-parse steps as requestStop.
     */
    public String requestPause()
    {
        final String _msg = "cCMD_PAUSE.y=100&cCMD_PAUSE.x=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_ctrl.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            res = null;
        }

        if (res != null)
        {
            status = getStatusResponse(res);
        }

        return status;
    }

    /**
     * Delegates to requestPause, so it sends the same PAUSE body and returns the same status.
     */
    public String requestPlay()
    {
        return requestPause();
    }

    /**
     * Posts the SKIPR command to dvdr_ctrl.cgi and returns the parsed status field.
     */
    public String requestSkipRwd()
    {
        // The x key here begins with "ccCMD" while the y key begins with "cCMD". Both are sent
        // exactly as written.
        final String _msg = "cCMD_SKIPR.y=100&ccCMD_SKIPR.x=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_ctrl.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            res = null;
        }

        if (res != null)
        {
            status = getStatusResponse(res);
        }

        return status;
    }

    /**
     * Posts the SKIPF command to dvdr_ctrl.cgi. Its body has the same key pattern as
     * requestSkipRwd, and it returns the parsed status field.
     */
    public String requestSkipFwd()
    {
        final String _msg = "cCMD_SKIPF.y=100&ccCMD_SKIPF.x=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_ctrl.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            res = null;
        }

        if (res != null)
        {
            status = getStatusResponse(res);
        }

        return status;
    }

    /**
     * Posts the PMODE command to dvdr_ctrl.cgi and returns the parsed status field.
     */
    public String requestPlaybackSpeed1X()
    {
        final String _msg = "cCMD_PMODE.y=100&cCMD_PMODE.x=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_ctrl.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            res = null;
        }

        if (res != null)
        {
            status = getStatusResponse(res);
        }

        return status;
    }

    /**
     * Delegates to requestPlaybackSpeed1X, so it sends the same PMODE body and returns the same
     * result.
     */
    public String requestPlaybackSpeed13X()
    {
        return requestPlaybackSpeed1X();
    }

    /**
     * Posts the PST command and parses the reply into a PlaybackStatusObject. It returns null when
     * sending fails or the reply shape does not match.
     */
    public PlaybackStatusObject requestGetPlaybackStatus()
    {
        PlaybackStatusObject status = null; 

        final String _msg = "cCMD_PST.y=100&cCMD_PST.x=100";     
        final String length = Integer.toString(_msg.length());
        String res = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_ctrl.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            res = null;
        }

        if (res != null)
        {
            // This reply uses getPlaybackStatus instead of getStatusResponse, because its second
            // line carries exactly five fields instead of ten or more.
            status = getPlaybackStatus(res);
        }

        return status;
    }

    /**
     * Builds a PlaybackStatusObject from the five comma-separated fields of the second reply line,
     * passed in order. The reply must split into exactly three CRLF parts, and that line must have
     * exactly five fields. "A\r\np,q,r,s,t\r\nB" gives an object built from p, q, r, s and t,
     * while six fields give null.
     */
    private PlaybackStatusObject getPlaybackStatus(String result)
    {
        PlaybackStatusObject status = null;
        String[] split = result.split("\r\n");

        if (split.length == 3)
        {
            String [] split2 = split[1].split(",");
            if (split2.length == 5)
            {
                status = new PlaybackStatusObject(split2[0], split2[1], split2[2], split2[3], split2[4]);
            }
        }
        return status;
    }

    // Returns the play status and the error code.
    
    public String[] requestPlaybackStart(String ttlID, String storage_medium)
    {
    	// A two-slot result array is always returned: slot 0 holds the status field and slot 1 the
    	// error code. Both stay null when the request fails.
    	String[] res = new String[2];
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String result = null;
        String errCode = null;
        
        // ttlID and storage_medium must be non-null. Both are used before the try block, so a null
        // value throws NullPointerException to the caller instead of returning nulls.
        String modif_bbr_content_id = ttlID;

        // Strip the "0x" prefix from the title id
        if(ttlID.startsWith("0x"))
        {
        	// Example: "0x1A2B" becomes "1A2B". An id without the prefix is sent as given.
        	modif_bbr_content_id = ttlID.substring(2);
        }
        	
        
        Log.d(TAG, "requestPlaybackStart: modif_bbr_content_id= " + modif_bbr_content_id);
        Log.d(TAG, "requestPlaybackStart: storage_medium= " + storage_medium);        
        final String _msg;
        
        // The drive parameter depends on whether storage_medium contains "USB-HDD". If it does,
        // "cDRIVE=5" is sent; otherwise "cDrive=1" is sent. The key is spelled in a different case
        // in each branch. For example, "Internal USB-HDD 1" selects the cDRIVE=5 body.
        if (storage_medium.indexOf("USB-HDD")==-1)
        	_msg = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cTTLID=" + modif_bbr_content_id + "&cSTOPFLG=1&SID=100&cDrive=1";
        else
        	_msg = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cTTLID=" + modif_bbr_content_id + "&cSTOPFLG=1&SID=100&cDRIVE=5";
        
        final String length = Integer.toString(_msg.length());
    	Log.d(TAG, "MESSAGE = " + _msg);
        try
        {
            // Title playback goes to dvdr_play_tmcode.cgi, the same endpoint that the time-code
            // skip and scrub methods use.
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_play_tmcode.cgi";

            URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");
            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            // This method keeps the returned array in a local variable and copies element 0 into
            // the String that is parsed below.
            String[] results = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            result = results[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }

        if (result != null)
        {
            status = getStatusResponse(result);
            // Both parsers read the same reply. Each one checks its own line and field count, so
            // either result can be null while the other is set.
            errCode = getErrorCode(result);
        }

    	res[0] = status;
    	res[1] = errCode;
        
        return res;
    }

    /**
     * Sends a 10-second forward jump with cTMCODE=10. The stop flag is fixed at 1, unlike the 30
     * and 60 second variants that take it as a parameter.
     */
    public String requestPlaybackSkip10sFwd()
    {
        // The body has no cDrive or cTTLID key, so it carries only the time-code offset, the stop
        // flag and the SID value.
        final String _msg = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cTMCODE=10&cSTOPFLG=1&SID=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_play_tmcode.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            res = null;
        }

        if (res != null)
        {
            status = getStatusResponse(res);
        }

        return status;
    }

    /**
     * Sends cTMCODE=30 with the caller's stopFlag written as a decimal integer and returns the
     * parsed status field.
     */
    public String requestPlaybackSkip30sFwd(int stopFlag)
    {
        // With stopFlag 0, the body ends in "cTMCODE=30&cSTOPFLG=0&SID=100". The length is
        // computed after this concatenation, so it counts every digit of the flag.
        final String _msg = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cTMCODE=30&cSTOPFLG=" + stopFlag + "&SID=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        String status = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_play_tmcode.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            res = null;
        }

        if (res != null)
        {
            status = getStatusResponse(res);
        }

        return status;
    }

    /**
     * Same as requestPlaybackSkip30sFwd, but with cTMCODE=60.
     */
    public String requestPlaybackSkip60sFwd(int stopFlag)
    {
        final String _msg = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cTMCODE=60&cSTOPFLG=" + stopFlag + "&SID=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_play_tmcode.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            res = null;
        }

        if (res != null)
        {
            status = getStatusResponse(res);
        }

        return status;
    }

    /**
     * Sends a backward jump with cTMCODE=-10. The negative offset is written with its minus sign,
     * and the caller chooses the stop flag.
     */
    public String requestPlaybackSkip10sRwd(int stopFlag)
    {
        final String _msg = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cTMCODE=-10&cSTOPFLG=" + stopFlag + "&SID=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_play_tmcode.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            res = null;
        }

        if (res != null)
        {
            status = getStatusResponse(res);
        }

        return status;
    }

    /**
     * Backward 30-second jump, sent as cTMCODE=-30 with the stop flag fixed at 1.
     */
    public String requestPlaybackSkip30sRwd()
    {
        final String _msg = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cTMCODE=-30&cSTOPFLG=1&SID=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_play_tmcode.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            res = null;
        }

        if (res != null)
        {
            status = getStatusResponse(res);
        }

        return status;
    }

    /**
     * Sends any signed time-code offset and stop flag, and returns the parsed status field. With
     * tmCode -45 and stopFlag 0, the body carries "cTMCODE=-45&cSTOPFLG=0&SID=100".
     */
    public String requestPlaybackScrub(int tmCode, int stopFlag)
    {
        final String _msg = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cTMCODE=" + Integer.toString(tmCode) + "&cSTOPFLG=" + stopFlag + "&SID=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_play_tmcode.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
            // This log line runs only after a reply arrives and prints the raw reply text.
            Log.i(TAG, "RESULT requestSkipFwd : " + res);
        }
        catch (Exception e)
        {
            // The catch does not reset res. res is assigned only after sendPostRequestOld returns,
            // so it is still null after any exception thrown before then, and parsing is skipped.
            e.printStackTrace();
        }

        if (res != null)
        {
            status = getStatusResponse(res);
        }       
        return status;
    }

    /**
     * Posts the REVIEW command to dvdr_ctrl.cgi and returns field index 3 of the reply's second
     * line as raw text. It is private and is used only by isDigaPowerOn.
     */
    private String requestDigaPowerStatus()
    {
        final String _msg = "cCMD_REVIEW.y=100&cCMD_REVIEW.x=100";
        final String length = Integer.toString(_msg.length());
        String res = null;
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String[] result = null;

        try
        {
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_ctrl.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            result = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            res = result[0];
            Log.i(TAG, "RESULT requestDigaPowerStatus : " + res);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (res != null)
        {
            // The device state uses getDeviceStatus, which reads a different field position than
            // the status parsers.
            status = getDeviceStatus(res);
        }

        return status;
    }

    /**
     * Takes field index 3 from the second of exactly three CRLF parts, which requires at least
     * four comma-separated fields. For example, "A\r\nw,x,y,07,z\r\nB" gives "07", while a second
     * line of three fields gives null.
     */
    private String getDeviceStatus(String result)
    {
        String status = null;
        String[] split = result.split("\r\n");

        if (split.length == 3)
        {
            String [] split2 = split[1].split(",");
            if (split2.length >= 4)
            {
                status = split2[3];
            }
        }
        return status;

    }       
    /**
     * Reports power state from the REVIEW reply. A missing or unparseable field is handled
     * differently in each case: null gives false, and a value that cannot be parsed gives true.
     */
    public boolean isDigaPowerOn()
    {
        // Defaults to on, so every parsed value other than 7 and every value that fails to parse
        // returns true.
        boolean isDigaOn = true;        

        String devStatus = requestDigaPowerStatus();
        Log.d(TAG, "DIGA POWER STATUS IS " + devStatus);
        // A failed request or a reply with the wrong shape gives null here, and that is reported
        // as powered off.
        if (devStatus == null)
            return false;

        int iDevStatus = 0;
        try
        {
            // The field is read as hexadecimal: "07" gives 7 and "1A" gives 26. When parsing
            // fails, the exception is swallowed and iDevStatus stays 0, so the method returns
            // true.
            iDevStatus = Integer.parseInt(devStatus, 16);
        }
        catch (Exception exc)
        {
        }
        Log.d(TAG, "DIGA POWER STATUS IS " + iDevStatus);

        // Only the value 7 means powered off. For example, "7" and "07" both return false, while
        // "17" parses to 23 and returns true.
        if (iDevStatus == 7)
        {
            //power OFF
            isDigaOn = false;
        }
        
        return isDigaOn;
    }    
        
    /**
     * Posts a tune request to dvdr_chtune_ex_pal.cgi and returns the same two-slot array as
     * requestPlaybackStart: slot 0 holds the status field and slot 1 the error code. Both are null
     * when sending fails.
     */
    public String[] requestChannelTune(String channelNumber)
    {
    	String[] res = new String[2];
        String status = null;
        HttpURLConnection httpUrlCon = null;
        String result = null;
        String errCode = null;

        final String _msg;
        // channelNumber is concatenated without encoding. For example, "12" gives
        // "...&cTUNERID=12", and a null argument is sent as the text "null".
        _msg = "cCMD_EXEC.y=100&cCMD_EXEC.x=100&cTUNERID=" + channelNumber;
        
        final String length = Integer.toString(_msg.length());
        try
        {            
            // This is the only request in the class that uses the chtune CGI path. The other
            // requests use dvdr_ctrl.cgi or dvdr_play_tmcode.cgi.
            final String url = "http://" + IP + "/WAN/dvdr/dvdr_chtune_ex_pal.cgi";

            java.net.URL uRL = new URL(url);
            httpUrlCon = (HttpURLConnection)uRL.openConnection();
            httpUrlCon.setInstanceFollowRedirects(false);
            httpUrlCon.setRequestMethod("POST");

            httpUrlCon.setDoOutput(true);
            httpUrlCon.setDoInput(true);
            httpUrlCon.setRequestProperty("HOST", "*insRefA*");
            httpUrlCon.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
            httpUrlCon.setRequestProperty("Content-Length", length);
            httpUrlCon.setRequestProperty("Accept", "*/*");
            httpUrlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

            httpUrlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlCon.setRequestProperty("Connection", "keep-alive");

            String[] results = LiveBroadcastHandler.sendPostRequestOld(httpUrlCon, _msg);
            result = results[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }

        if (result != null)
        {
            // As in requestPlaybackStart, the status and error code are parsed independently from
            // the same reply. A reply that passes one parser's checks but not the other's gives a
            // partial result.
            status = getStatusResponse(result);
            errCode = getErrorCode(result);
        }

    	// The array is filled even when result is null, so callers always receive two slots and
    	// must check each one for null.
    	res[0] = status;
    	res[1] = errCode;
        return res;
    }
}
