/*
 * Sends account sign-up and login requests to a fixed remote host through the inherited
 * postHTTPSClienttoTarget and turns the reply into an enum result. Both request methods build
 * their form body with CreateBody, pull tag contents out of the reply with
 * BrowserAndParser.parseXMLResult, read the status value, and then map either a status code or an
 * error code string to a RegistRetCode or LoginRetCode. An OK reply may also carry a one-time key,
 * kept in a static field shared by every instance and read afterwards through the matching getter,
 * so the request must finish before that getter is called.
 */
package com.privora.Android.DIGAremote.http;

import android.net.Uri;

import com.zennolor.avc.diga.digaplayer.BrowserAndParser;
import com.zennolor.avc.diga.digaplayer.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class HTTPAccessDimora extends HTTPTranceport {

    private static final String TAG = "HTTPAccessDemora";

    public static final String IP_DEMORA = "www.rec.zennolor.com";
    public static final String CGI_DEMORA_Regist = "/os/api/2013-05-13/app/ap-membership-registration.do";

    public static final String CGI_DEMORA_Login = "/os/api/2013-05-13/app/ap-multiLogin.do";

    /**
     * Both keys start empty and are overwritten only when a reply with status OK holds exactly one
     * url_onetime_lang element; otherwise the value from an earlier call remains.
     */
    private static String regist_url_onetime_key = "";
    private static String login_url_onetime_key = "";

    /**
     * Several of these strings equal the LOGIN_ERR_* strings, but each request method checks only
     * its own set.
     */
    private static final String REGIST_ERR_PROCESS = "F3020001";
    private static final String REGIST_ERR_ID_CHARA = "F3020002";
    private static final String REGIST_ERR_PW_CHARA = "F3020003";
    private static final String REGIST_ERR_ID_LEN = "F3020004";
    private static final String REGIST_ERR_PW_LEN = "F3020005";
    private static final String REGIST_ERR_ID_FORM = "F3020006";
    private static final String REGIST_ERR_PW_FORM = "F3020010";
    private static final String REGIST_ERR_DONE = "F3020011";
    private static final String REGIST_ERR_SYS = "F3010001";

    private static final String LOGIN_ERR_PROCESS = "F3020001";
    private static final String LOGIN_ERR_ID_CHARA = "F3020002";
    private static final String LOGIN_ERR_PW_CHARA = "F3020003";
    private static final String LOGIN_ERR_ID_LEN = "F3020004";
    private static final String LOGIN_ERR_PW_LEN = "F3020005";
    private static final String LOGIN_ERR_ID_FORM = "F3020006";
    private static final String LOGIN_ERR_PW_FORM = "F3020010";
    private static final String LOGIN_ERR_AUTH = "F3020007";
    private static final String LOGIN_ERR_TEMP = "F3020008";
    private static final String LOGIN_ERR_NOTREGDEV = "F3020009";
    private static final String LOGIN_ERR_SYS = "F3010001";

    /**
     * status_code values sent with an OK login reply; they choose between the two STS results of
     * LoginRetCode.
     */
    private static final String LOGIN_STS_AUTH = "N1010001";
    private static final String LOGIN_STS_REGIST = "N1010002";

    /**
     * ERR_SYS is returned for a matching system error string and also when there is no reply or
     * the error_code is unknown or missing.
     */
    public enum RegistRetCode {
        RegistRetCode_OK,
        RegistRetCode_ERR_SYS,
        RegistRetCode_ERR_PROCESS,
        RegistRetCode_ERR_ID_CHARA,
        RegistRetCode_ERR_PW_CHARA,
        RegistRetCode_ERR_ID_LEN,
        RegistRetCode_ERR_PW_LEN,
        RegistRetCode_ERR_ID_FORM,
        RegistRetCode_ERR_PW_FORM,
        RegistRetCode_ERR_DONE
    }

    /**
     * The STS values come only from an OK reply; every ERR value comes from a failed reply, with
     * ERR_SYS also covering no reply and unknown codes.
     */
    public enum LoginRetCode {
        LoginRetCode_STS_AUTH,
        LoginRetCode_STS_REGIST,
        LoginRetCode_ERR_SYS,
        LoginRetCode_ERR_PROCESS,
        LoginRetCode_ERR_ID_CHARA,
        LoginRetCode_ERR_PW_CHARA,
        LoginRetCode_ERR_ID_LEN,
        LoginRetCode_ERR_PW_LEN,
        LoginRetCode_ERR_ID_FORM,
        LoginRetCode_ERR_PW_FORM,
        LoginRetCode_ERR_AUTH,
        LoginRetCode_ERR_TEMP,
        LoginRetCode_ERR_NOTREGDEV
    }

    /**
     * Builds an ampersand-separated form body: c_time as fourteen digits of current local time
     * (year, month, day, hour, minute, second), then param1, param2, optionally param3 and param4,
     * and langCode last so there is no trailing ampersand. Values are appended as given, so
     * callers must URL-encode them; both callers encode the user values with Uri.encode but pass
     * strLangCode unencoded. A null bParam34 throws NullPointerException when it is unboxed in the
     * if.
     */
    private String CreateBody(String param1, String param2, String strLangCode, Boolean bParam34, String param3, String param4) {
        Calendar cal = Calendar.getInstance();
        StringBuffer BodyStringBuffer = new StringBuffer();

        BodyStringBuffer.append("c_time=");
        // Each part is zero-padded to a fixed width, e.g. a minute of 7 becomes 07, which keeps
        // the stamp at fourteen digits for four-digit years.
        BodyStringBuffer.append(String.format("%1$04d", cal.get(Calendar.YEAR)));
        BodyStringBuffer.append(String.format("%1$02d", cal.get(Calendar.MONTH) + 1));  // 0begin
        BodyStringBuffer.append(String.format("%1$02d", cal.get(Calendar.DATE)));
        BodyStringBuffer.append(String.format("%1$02d", cal.get(Calendar.HOUR_OF_DAY)));
        BodyStringBuffer.append(String.format("%1$02d", cal.get(Calendar.MINUTE)));
        BodyStringBuffer.append(String.format("%1$02d", cal.get(Calendar.SECOND)));
        BodyStringBuffer.append("&");

        BodyStringBuffer.append("param1=");
        BodyStringBuffer.append(param1);
        BodyStringBuffer.append("&");

        BodyStringBuffer.append("param2=");
        BodyStringBuffer.append(param2);
        BodyStringBuffer.append("&");

        // Sign-up always passes false here, so its body carries only c_time, param1, param2 and
        // langCode.
        if (bParam34) {
            BodyStringBuffer.append("param3=");
            BodyStringBuffer.append(param3);
            BodyStringBuffer.append("&");

            BodyStringBuffer.append("param4=");
            BodyStringBuffer.append(param4);
            BodyStringBuffer.append("&");
        }

        BodyStringBuffer.append("langCode=");
        BodyStringBuffer.append(strLangCode);

        // the body carries the password, so only the language code is logged
        Log.i(TAG, "CreateBody : BODY created, langCode = " + strLangCode);

        return BodyStringBuffer.toString();
    }

    /**
     * Posts the sign-up form and returns OK only when the reply's single status element equals OK.
     * Example: a reply whose status is not OK and whose error_code equals REGIST_ERR_PW_LEN gives
     * RegistRetCode_ERR_PW_LEN, while an unlisted or absent error_code gives
     * RegistRetCode_ERR_SYS.
     */
    public RegistRetCode HTTPRegisterDemora(String strUserId, String strPassword, String strLangCode) {
        String responseData = null;
        RegistRetCode eRetCode = RegistRetCode.RegistRetCode_OK;
        String strStatus = "";
        String strErr = "";

        responseData = postHTTPSClienttoTarget(IP_DEMORA, CGI_DEMORA_Regist, CreateBody(Uri.encode(strUserId), Uri.encode(strPassword), strLangCode, false, "", ""));


        // A null reply from the transport is reported the same way as a server system error.
        if (responseData == null) {
            eRetCode = RegistRetCode.RegistRetCode_ERR_SYS;
            Log.i(TAG, "HTTPRegisterDemora : No Response from HTTPRegisterDemora");
        } else {
            Log.i(TAG, "HTTPRegisterDemora : Response from CGI_DEMORA_Regist POST =\n" + responseData);

            ArrayList<String> elements = BrowserAndParser.parseXMLResult(responseData, "<status>", "</status>");
            // The status is taken only when exactly one status element is found; with none or
            // several it stays empty and the reply goes down the error path.
            if (elements.size() == 1) {
                strStatus = elements.get(0);
                Log.i(TAG, "HTTPRegisterDemora : status = " + strStatus);
            }
            if (strStatus.equals("OK") == true) {
                //Get One Time Url Key
                // <url_onetime_lang> xxx <url_onetime_lang>
                elements = BrowserAndParser.parseXMLResult(responseData, "<url_onetime_lang>", "</url_onetime_lang>");
                // A missing or repeated key element leaves the stored key unchanged, but the
                // result is still OK.
                if (elements.size() == 1) {
                    regist_url_onetime_key = elements.get(0);
                    Log.i(TAG, "url_onetime_key = " + regist_url_onetime_key);
                }
                eRetCode = RegistRetCode.RegistRetCode_OK;
            } else {
                //get error code
                elements = BrowserAndParser.parseXMLResult(responseData, "<error_code>", "</error_code>");
                if (elements.size() == 1) {
                    strErr = elements.get(0);
                    Log.i(TAG, "error_code = " + strErr);
                }

                // Matching is exact and case-sensitive; any error_code not in this chain,
                // including the empty string left when the element was missing or repeated,
                // becomes ERR_SYS.
                if (strErr.equals(REGIST_ERR_SYS) == true) {
                    eRetCode = RegistRetCode.RegistRetCode_ERR_SYS;
                } else if (strErr.equals(REGIST_ERR_PROCESS) == true) {
                    eRetCode = RegistRetCode.RegistRetCode_ERR_PROCESS;
                } else if (strErr.equals(REGIST_ERR_ID_CHARA) == true) {
                    eRetCode = RegistRetCode.RegistRetCode_ERR_ID_CHARA;
                } else if (strErr.equals(REGIST_ERR_PW_CHARA) == true) {
                    eRetCode = RegistRetCode.RegistRetCode_ERR_PW_CHARA;
                } else if (strErr.equals(REGIST_ERR_ID_LEN) == true) {
                    eRetCode = RegistRetCode.RegistRetCode_ERR_ID_LEN;
                } else if (strErr.equals(REGIST_ERR_PW_LEN) == true) {
                    eRetCode = RegistRetCode.RegistRetCode_ERR_PW_LEN;
                } else if (strErr.equals(REGIST_ERR_ID_FORM) == true) {
                    eRetCode = RegistRetCode.RegistRetCode_ERR_ID_FORM;
                } else if (strErr.equals(REGIST_ERR_PW_FORM) == true) {
                    eRetCode = RegistRetCode.RegistRetCode_ERR_PW_FORM;
                } else if (strErr.equals(REGIST_ERR_DONE) == true) {
                    eRetCode = RegistRetCode.RegistRetCode_ERR_DONE;
                } else {
                    eRetCode = RegistRetCode.RegistRetCode_ERR_SYS;
                }
            }
        }
        Log.i(TAG, "Demora Sign up. Ret Code = " + eRetCode);

        return eRetCode;
    }

    /**
     * Posts the login form, encoding the user ID, password, param3 and param4 with Uri.encode, and
     * sending param3 and param4 only when bParam34 is true. An OK reply returns STS_REGIST when
     * status_code equals LOGIN_STS_REGIST and STS_AUTH otherwise; any other reply maps its
     * error_code through the LOGIN_ERR_* chain.
     */
    public LoginRetCode HTTPLoginDemora(String strUserId, String strPassword, Boolean bParam34, String strParam3, String strParam4, String strLangCode) {
        String responseData = null;
        LoginRetCode eRetCode = LoginRetCode.LoginRetCode_STS_AUTH;
        String strStatusCode = "";
        String strStatus = "";
        String strErr = "";

        responseData = postHTTPSClienttoTarget(IP_DEMORA, CGI_DEMORA_Login, CreateBody(Uri.encode(strUserId), Uri.encode(strPassword), strLangCode, bParam34, Uri.encode(strParam3), Uri.encode(strParam4)));

        if (responseData == null) {
            eRetCode = LoginRetCode.LoginRetCode_ERR_SYS;
            Log.i(TAG, "HTTPLoginDemora : No Response from HTTPLoginDemora");
        } else {
            Log.i(TAG, "HTTPLoginDemora : Response from CGI_DEMORA_Login POST =\n" + responseData);
            ArrayList<String> elements = BrowserAndParser.parseXMLResult(responseData, "<status>", "</status>");
            if (elements.size() == 1) {
                strStatus = elements.get(0);
                Log.i(TAG, "status = " + strStatus);
            }
            if (strStatus.equals("OK")) {
                elements = BrowserAndParser.parseXMLResult(responseData, "<status_code>", "</status_code>");
                if (elements.size() == 1) {
                    strStatusCode = elements.get(0);
                    Log.i(TAG, "status_code = " + strStatusCode);
                }

                // The login key is read from any OK reply, whatever its status_code, and left
                // unchanged when the element is absent or repeated.
                elements = BrowserAndParser.parseXMLResult(responseData, "<url_onetime_lang>", "</url_onetime_lang>");
                if (elements.size() == 1) {
                    login_url_onetime_key = elements.get(0);
                    Log.i(TAG, "url_onetime_lang = " + login_url_onetime_key);
                }

                if (strStatusCode.equals(LOGIN_STS_AUTH) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_STS_AUTH;
                } else if (strStatusCode.equals(LOGIN_STS_REGIST) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_STS_REGIST;
                } else {
                    eRetCode = LoginRetCode.LoginRetCode_STS_AUTH;
                }
            } else {
                //get error code
                elements = BrowserAndParser.parseXMLResult(responseData, "<error_code>", "</error_code>");
                if (elements.size() == 1) {
                    strErr = elements.get(0);
                    Log.i(TAG, "error_code = " + strErr);
                }

                // Same exact matching as for sign-up; AUTH, TEMP and NOTREGDEV are checked only
                // for login.
                if (strErr.equals(LOGIN_ERR_SYS) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_SYS;
                } else if (strErr.equals(LOGIN_ERR_PROCESS) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_PROCESS;
                } else if (strErr.equals(LOGIN_ERR_ID_CHARA) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_ID_CHARA;
                } else if (strErr.equals(LOGIN_ERR_PW_CHARA) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_PW_CHARA;
                } else if (strErr.equals(LOGIN_ERR_ID_LEN) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_ID_LEN;
                } else if (strErr.equals(LOGIN_ERR_PW_LEN) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_PW_LEN;
                } else if (strErr.equals(LOGIN_ERR_ID_FORM) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_ID_FORM;
                } else if (strErr.equals(LOGIN_ERR_PW_FORM) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_PW_FORM;
                } else if (strErr.equals(LOGIN_ERR_AUTH) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_AUTH;
                } else if (strErr.equals(LOGIN_ERR_TEMP) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_TEMP;
                } else if (strErr.equals(LOGIN_ERR_NOTREGDEV) == true) {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_NOTREGDEV;
                } else {
                    eRetCode = LoginRetCode.LoginRetCode_ERR_SYS;
                }
            }
        }
        Log.i(TAG, "Demora Login. Ret Code = " + eRetCode);

        return eRetCode;
    }

    /**
     * Empty until a sign-up reply has supplied a key; after that, the key from the latest such
     * reply.
     */
    public String getRegistUrlOnetimeKey() {
        return regist_url_onetime_key;
    }

    /**
     * The store is static, so a login through any instance changes what this returns.
     */
    public String getLogintUrlOnetimeKey() {
        return login_url_onetime_key;
    }

}
