/*
 * Queries a device on the local network through up to three CGI requests sent with the inherited
 * postHTTPClienttoTarget, and keeps what it learns in public fields that the getters and setters
 * also expose. checkHTTPGetDeviceModel runs them in order: the model query, retried until a
 * five-field reply; the allowed-value query, which sets the control code, version and country code
 * and decides the return value; then, when that version is a number above 3, the ID and password
 * query. Fields other than _strCTRL and _strVersion keep their earlier value when a step does not
 * set them.
 */
package com.privora.Android.DIGAremote.http;

import com.zennolor.avc.diga.digaplayer.Log;

public class HTTPCheckDevice extends HTTPTranceport {

    private static final String TAG = "HTTPCheckDevice";

    // for cgichek
    private static final String CGI_GetDeviceModel = "/WAN/getdevicemodel.cgi";
    private static final String CGI_GetAllowedValue = "/WAN/getallowedvalue.cgi";

    // only for bbr > 3
    private static final String CGI_GetDeviceIdPass = "/cgi-bin/get_xid.cgi";

    // Setting Values

    // set in checkHTTPGetDeviceModel
    public String _strCTRL = null;
    public String _strVersion = null;

    /**
     * Set only when the model query gives up: to the first comma field of the last reply, or empty
     * when the last attempt got no reply.
     */
    public String _strError = null;

    // set in checkHTTPGetDeviceModel
    public String modelDestination = null;
    public String bbrVersion = null;

    // set in checkHTTPGetDeviceModel for bbr > 3
    public String _strDeviceID = null;
    public String _strDevicePass = null;

    // set in checkHTTPGetDeviceModel
    public String _strCountryCode = null;


    //public method
    //method name: checkHTTPGetDeviceModel
    public boolean checkHTTPGetDeviceModel(String targetIPAddress) {

        boolean ret = false;
        String responseData = null;
        String[] strArrray = null;
        String[] strValues = null;
        String[] strCtrl = null;

        int iRetryCount = 0;

        // At most four attempts: the count reaches 4 after the fourth failure and the method
        // returns false, so with three 10-second sleeps in between a device that never answers
        // properly blocks the calling thread for at least 30 seconds.
        while (true) {

            // Send CGI GetDeviceModel
            responseData = postHTTPClienttoTarget(false, targetIPAddress, CGI_GetDeviceModel, "SID=100&DTYPE=1");
            if (responseData != null) {
                Log.i(TAG, "HTTPCheckDevice : Response from CGI_GetDeviceModel POST =" + responseData);

                // Parse responseData
                strArrray = responseData.split(",");// strArrray[2] : model destination

                if (strArrray.length >= 3) {
                    modelDestination = strArrray[2];
                } else {
                    modelDestination = "";
                }

                // Only a reply with exactly five comma fields is accepted; modelDestination has
                // already been updated even for a reply that is then retried.
                if (strArrray.length == 5) {
                    break;
                }
            }

            // retry on no response or an illegal response
            iRetryCount++;
            if (iRetryCount > 3) {
                if (responseData != null) {
                    _strError = strArrray[0];
                } else {
                    _strError = "";
                }
                return false;
            }

            // Sleep(10000)
            try {
                // An interrupt is only printed, and the loop goes on to the next attempt.
                Thread.sleep(10000); // millisecond
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        // Send CGI GetAllowedValue
        _strCTRL = null;
        // Cleared first so a failed allowed-value query leaves both null rather than values from
        // an earlier call.
        _strVersion = null;

        Integer.valueOf(strArrray[2]).intValue();

        responseData = postHTTPClienttoTarget(false, targetIPAddress, CGI_GetAllowedValue, "SID=100&DTYPE=1");
        if (responseData != null) {
            strValues = responseData.split("\r\n");

            Log.i(TAG, "HTTPCheckDevice : Response from CGI_GetDeviceModel POST =" + responseData + "length=" + strValues.length);
            // At least four CRLF-separated lines are needed; the control code is the fourth field
            // of the earlier model reply, while the version is the first line of this one, stored
            // in both _strVersion and bbrVersion.
            if (strValues.length >= 4) {
                _strCTRL = strArrray[3];
                _strVersion = strValues[0];

                bbrVersion = strValues[0];

                // The country code is the first comma field of the fifth line, with EB used when
                // the reply has only four lines.
                if (strValues.length >= 5) {
                    strCtrl = strValues[4].split(",");
                    _strCountryCode = strCtrl[0];
                } else {
                    _strCountryCode = "EB";   //default value
                }

                Log.i("HTTPCheckDevice : ", targetIPAddress + ", " + _strCTRL + ", " + _strVersion + " CountryCode = " + _strCountryCode);

                ret = true;
            }
        } else {
            ret = false;
        }

        // Send CGI_GetDeviceIdPass
        try {
            // Runs whatever the allowed-value result was and never changes ret; a null or
            // non-numeric bbrVersion makes parseInt throw, which the catch turns into a log line,
            // leaving ID and password as they were.
            if ((Integer.parseInt(bbrVersion)) > 3) {
                responseData = postHTTPClienttoTarget(false, targetIPAddress, CGI_GetDeviceIdPass, "SID=100&DTYPE=1");
                if (responseData != null) {
                    // the response holds the device password, so it is not logged
                    Log.i(TAG, "HTTPCheckDevice : Response from CGI_GetDeviceIdPass POST received");
                    // For a reply abc,xyz followed by CRLF, the ID is abc and the password xyz;
                    // with no comma the password becomes empty.
                    strArrray = responseData.split(",");
                    _strDeviceID = strArrray[0];
                    if (strArrray.length >= 2) {
                        strCtrl = strArrray[1].split("\r\n");
                        _strDevicePass = strCtrl[0];
                    } else {
                        _strDevicePass = "";
                    }
                }
            } else {
                Log.i("HTTPCheckDevice : ", "CGI_GetDeviceIdPass unsupported bbrVersion = " + Integer.parseInt(bbrVersion));
            }
        } catch (Exception e) {
            Log.i("HTTPCheckDevice : ", "CGI_GetDeviceIdPass bbrVersion is invalid");
        }

        return ret;
    }

    //method name: getModelDestination
    public String getModelDestination() {
        return modelDestination;
    }

    //method name: setModelDestination
    public void setModelDestination(String modelDestination) {
        this.modelDestination = modelDestination;
    }

    //method name: getBbrVersion
    public String getBbrVersion() {
        return bbrVersion;
    }

    //method name: setBbrVersion
    public void setBbrVersion(String bbrVersion) {
        this.bbrVersion = bbrVersion;
    }

    //method name: get_strCTRL
    public String get_strCTRL() {
        return _strCTRL;
    }

    //method name: set_strCTRL
    public void set_strCTRL(String strCTRL) {
        this._strCTRL = strCTRL;
    }

    //method name: get_strVersion
    public String get_strVersion() {
        return _strVersion;
    }

    //method name: set_strVersion
    public void set_strVersion(String strVersion) {
        this._strVersion = strVersion;
    }

    //method name: get_strError
    public String get_strError() {
        return _strError;
    }

    //method name: set_strError
    public void set_strError(String strError) {
        this._strError = strError;
    }

    //method name: get_strDeviceID
    public String get_strDeviceID() {
        return _strDeviceID;
    }

    //method name: get_strDevicePass
    public String get_strDevicePass() {
        return _strDevicePass;
    }

    //method name: get_strCoutnryCode
    public String get_strCoutnryCode() {
        return _strCountryCode;
    }

}
