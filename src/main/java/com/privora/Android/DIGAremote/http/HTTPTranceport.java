/*
 * Sends HTTP and HTTPS requests to a device address or a server and returns the reply body as a
 * String, serving as the base class that request classes such as HTTPSearchContents extend. Each
 * method opens its own connection per call, and nothing but the log tag is shared between calls.
 * The two synchronized post methods lock the instance, so one object runs at most one of them at a
 * time. The first four methods decode bodies as Shift_JIS, re-encode them to UTF-8 bytes and turn
 * them into a String with the platform default charset. Failures come back as the return value, as
 * null, an empty string or a status-code string depending on the method.
 */
package com.privora.Android.DIGAremote.http;

import com.zennolor.avc.diga.digaplayer.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HTTPTranceport {

	//ログ出力用タグ
	private static final String TAG = "HTTPTranceport";

	//機能：登録されたデバイスに合わせたHTTP接続を繋げる
	public String conectionGetHTTPtoTarget(String strIPAddress) {
		String strRet = null;
		
        // HTTPクライアント
        HttpURLConnection  connection = null;
        InputStreamReader in = null;
        
		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String target_url = "http://" + strIPAddress;
			URL url = new URL(target_url);
			connection = (HttpURLConnection) url.openConnection();
			Log.v(TAG, "openConnection");
			
			// Redirects are not followed, so a 3xx reply is read as it stands instead of being
			// chased to the new location.
			connection.setInstanceFollowRedirects(false); 	// リダイレクトを自動的に従わない 
			connection.setRequestMethod("GET"); 					// リクエストメソッド
			Log.v(TAG, target_url);
			connection.setDoInput(true); 							// 応答データを受け取る
			// These are 60-second timeouts, where the other methods use 10 seconds.
			connection.setReadTimeout(60000);
			connection.setConnectTimeout(60000);
			
			connection.connect(); // 接続

			Log.v(TAG, "connect " + String.valueOf(connection.getResponseCode()));

			in = new InputStreamReader(connection.getInputStream(),
					"SJIS");
			// Characters read as Shift_JIS are re-encoded as UTF-8 into baos; osw has to be closed
			// before toByteArray so that its buffered bytes reach baos.
			OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF8");

			// データ受信
			char[] bufText = new char[1024 * 4];
			int intRead = 0;
			while ((intRead = in.read(bufText)) > 0) {
				osw.write(bufText, 0, intRead);
			}
			baos.close();
			osw.close();
			connection.disconnect();
			// new String without a charset decodes with the platform default, which reads these
			// UTF-8 bytes correctly where UTF-8 is the default, as on Android.
			strRet = new String(baos.toByteArray());
			
		} catch (Exception e) {
			e.printStackTrace();
            
		} finally {

			// If the failure came before in or connection was assigned, close or disconnect throws
			// NullPointerException, which the empty catch absorbs; after success, connection is
			// simply disconnected a second time.
			try {
				in.close();
			} catch (Exception e) {
			}

			try {
				connection.disconnect();
			} catch (Exception e) {
			}
		}
		
		return strRet;
	}
	
	//機能：登録されたデバイスに合わせたHTTP接続を繋げる
	public String conectionPostHTTPtoTarget(String strIPAddress, String strTail, String strContent) {
		String strRet = null;
		
        // HTTPクライアント
        HttpURLConnection  connection = null;
        InputStreamReader in = null;
        
		try {		

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String target_url = "http://" + strIPAddress + strTail;
			URL url = new URL(target_url);
			connection = (HttpURLConnection) url.openConnection();

			connection.setInstanceFollowRedirects(false); 	// リダイレクトを自動的に従わない 
			connection.setRequestMethod("POST"); 					// リクエストメソッド
			connection.setDoOutput(true); 							// 送信する
			connection.setDoInput(true); 							// 応答データを受け取る

			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			// These are the same fixed Host and User-Agent headers that postHTTPClienttoTarget
			// sets for device requests.
			connection.setRequestProperty("HOST", "*insRefA*");
			connection.setRequestProperty("User-Agent", "MEI-LAN-REMOTE-CALL");
			connection.setRequestProperty("Content-Length", Integer.toString(strContent.length()));

			// POST データ送信処理
			BufferedWriter out = new BufferedWriter(
					new OutputStreamWriter(
							connection.getOutputStream()), 
					10240);
			// The body is written before connect(); getOutputStream has already opened the
			// connection, so the later connect() does nothing further.
			out.write(strContent);
			out.flush();
			out.close();

			connection.connect(); // 接続

			in = new InputStreamReader(connection.getInputStream(),
					"SJIS");
			OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF8");

			// データ受信
			char[] bufText = new char[1024 * 4];
			int intRead = 0;
			while ((intRead = in.read(bufText)) > 0) {
				osw.write(bufText, 0, intRead);
			}
			baos.close();
			osw.close();
			connection.disconnect();
			strRet = new String(baos.toByteArray());
			
		} catch (Exception e) {
			e.printStackTrace();
            strRet = null;
            
		} finally {

			try {
				in.close();
			} catch (Exception e) {
			}

			try {
				connection.disconnect();
			} catch (Exception e) {
			}
		}
		
		return strRet;
	}
	
	/**
	 * Sends the same GET through Apache HttpClient with 10-second timeouts, returning the body for
	 * any status below 400, an empty string for 400 and above, and null when execute or reading
	 * throws.
	 */
	public String getHttpClientToTarget(String strIPAddress) {
		InputStreamReader in = null;
		HttpClient httpClient = new DefaultHttpClient();
		
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);	

		String data = "";	// result.
		String target_url = "http://" + strIPAddress;

		try
		{
			HttpResponse res = httpClient.execute(new HttpGet(target_url));
			if (res.getStatusLine().getStatusCode() < 400) {
				InputStream istream = res.getEntity().getContent();
				in = new InputStreamReader(istream, "SJIS");
	
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF8");
	
				char[] bufText = new char[1024 * 4];
				int len = 0;
				while ((len = in.read(bufText)) > 0) {
					osw.write(bufText, 0, len);
				}
				baos.close();
				osw.close();
				data = new String(baos.toByteArray());
				istream.close();				
			}
			
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.v(TAG, "getHttpClientToTarget() : in.close() failed");
					e.printStackTrace();
				}
			}
		}
		return data;
	}
	
	/**
	 * Returns the body only for status 200, an empty string for any other status, and null on any
	 * exception.
	 */
	public synchronized String postHTTPClienttoTarget(Boolean bIsSSL, String strIPAddress, String strTail, String strContent) {
		
		InputStreamReader in = null;
		HttpClient httpClient = new DefaultHttpClient();

		// user agent
		if (strIPAddress.equals("www.recorder-service.example") ||
				strIPAddress.equals("/os/api/2013-05-13/app/ap-membership-registration.do") ||
				strIPAddress.equals("/os/api/2013-05-13/app/ap-multiLogin.do")) {
			// For the three values compared above, an app user agent is set and the device headers
			// below are skipped; every other address gets the fixed Host and User-Agent pair
			// instead.
			String strVersionName = "1.4.5";
			httpClient.getParams().setParameter(HttpProtocolParams.USER_AGENT, String.format("DIGA Player/%s", strVersionName));
		}

		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);		// 接続のタイムアウトを設定.10秒.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);					// データ取得のタイムアウトを設定.10秒.

		String data = "";
		try
		{
			String target_url;
			
			// Only the scheme changes with bIsSSL; headers and body are built the same way for
			// both.
			if (bIsSSL == true)
				target_url = "https://" + strIPAddress + strTail;
			else
				target_url = "http://" + strIPAddress + strTail;
			
			Log.i(TAG, "postHTTPClienttoTarget : target_url = " + target_url);
			HttpPost post = new HttpPost(target_url);

			// ヘッダ
			if (!(strIPAddress.equals("www.recorder-service.example") || strIPAddress.equals("/os/api/2013-05-13/app/ap-membership-registration.do") || strIPAddress.equals("/os/api/2013-05-13/app/ap-multiLogin.do"))){
				post.setHeader("HOST", "*insRefA*");
				post.setHeader("User-Agent", "MEI-LAN-REMOTE-CALL");
			}
				
			
			// 本文
			String[] token = strContent.split("&");
			// strContent is split on '&' and each piece at its first '=', so "cDRIVE=1" gives name
			// cDRIVE and value 1, and "a=b=c" gives a and b=c; a piece with no '=' makes
			// substring(0, -1) throw, which the generic catch turns into null.
			int token_num = token.length;

			// set BODY.
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(token_num+1);

			for (int count = 0; count < token_num; count++)
			{
				String[] boundary = {"", ""};

				int target = token[count].indexOf("=");
				boundary[0] = token[count].substring(0, target);
				boundary[1] = token[count].substring(target+1, token[count].length());
					
				Log.i(TAG, "postHTTPClienttoTarget : count = " + count + " tag = " + boundary[0]);
				nameValuePairs.add(new BasicNameValuePair(boundary[0], boundary[1]));

			}
			
			// The pairs are URL-encoded again as UTF-8 form data, so values are sent as literal
			// text, e.g. a '%' in a value goes out as %25.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			post.setEntity(entity);
			Log.i(TAG, "postHTTPClienttoTarget : all_uri = " + post.getURI());
			
			// access
			HttpResponse res = httpClient.execute(post);
			
			if (res.getStatusLine().getStatusCode() == 200) {

				InputStream istream = res.getEntity().getContent();
				in = new InputStreamReader(istream,"SJIS");
	
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF8");
				
				char[] bufText = new char[1024 * 4];
				int len = 0;

				while (true){
					len = in.read(bufText);
					// The loop ends only at -1, the end of the stream; every other read, even a
					// short one, is written through.
					if (len == -1){
						break;
					}
					osw.write(bufText, 0, len);
				}
				
				baos.close();
				osw.close();
				data = new String(baos.toByteArray());
				istream.close();
			}else{
				Log.i(TAG, "postHTTPClienttoTarget : Error response = " + res.getStatusLine().getStatusCode());
				in = null;
			}
			
		} catch (IOException e) {
			Log.i(TAG, "postHTTPClienttoTarget : Exception response");
			return null;
		} catch (Exception e) {
			Log.i(TAG, "postHTTPClienttoTarget : Exception response");
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.v(TAG, "postHTTPClienttoTarget() : in.close() failed");
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * @brief POSTメソッドによるHTTP接続
	 * @retval String 接続先からの応答
	 */
	public synchronized String postHTTPSClienttoTarget(String strIPAddress, String strTail, String strContent) {

		// Returns the body on status 200, otherwise the status code as a string such as "404", and
		// an empty string when anything throws, since result changes only after a response
		// arrives.
		StringBuilder sb = null;
		InputStreamReader in = null;
		HttpsURLConnection con = null;
		String result = "";
		
        try{		
        	sb = new StringBuilder();           
        
            String target_url = "https://" + strIPAddress + strTail;

			Log.i(TAG, "postHTTPSClienttoTarget : target_url = " + target_url);
            
            URL url = new URL(target_url);
            con = (HttpsURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(false);    // リダイレクト禁止
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            
            //UserAgent
            con.setRequestProperty("User-Agent", String.format("DIGA Player/%s", "1.4.5"));
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // strContent must be ASCII for this UTF-8 byte count to equal what writeBytes sends,
            // as writeBytes keeps only the low byte of each char.
            con.setRequestProperty("Content-Length", String.valueOf(strContent.getBytes("UTF-8").length));

            con.connect();
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            out.writeBytes(strContent);
            //結果
            int res = con.getResponseCode();
            if (res == 200) {
                String line;
                BufferedReader br = null;
                // The reply is decoded with the platform default charset rather than Shift_JIS,
                // and every line, including the last, gets a CRLF appended.
                br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                while ((line = br.readLine()) != null) {
                   sb.append( String.format("%s%s", line, "\r\n"));
                }
                result = sb.toString();
            } else {
                result = String.valueOf(res);
            }

        } catch (Exception e) {
            e.printStackTrace();
               
        } finally {            
            try { in.close(); } catch (Exception e) { e.printStackTrace();}            
            // con is null if building the URL or opening the connection failed; the catch absorbs
            // the resulting NullPointerException.
            try { con.disconnect(); } catch (Exception e) {e.printStackTrace();}
        }
        return result;
	}
}
