/*
 * Holds shared constants only: slot indices for device and content records, bit flags for
 * transport commands, numbers for control commands and play states, and the two-character CGI
 * error code strings.
 */
package com.privora.Android.DIGAremote.http;

public class HTTPMacro {

    // Common
    public static final int TARGET_DEV_INDEX_IP = 0;
    public static final int TARGET_DEV_INDEX_NAME = 1;
    public static final int TARGET_DEV_INDEX_CTRL = 2;
    public static final int TARGET_DEV_INDEX_VER = 3;
    public static final int TARGET_DEV_INDEX_MAX = 4;
    /**
     * Standard UPnP device type URN for a version 2 MediaServer.
     */
    public static final String UPNP_SELECT_DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:2";

    /**
     * Each value is a distinct bit, so several can be OR-combined into one mask and tested with &;
     * e.g. PLAY | TUNE is 0x05.
     */
    public static final int TRANCEPORT_CMD_PLAY = 0x01;
    public static final int TRANCEPORT_CMD_CTRL = 0x02;
    public static final int TRANCEPORT_CMD_TUNE = 0x04;
    public static final int TRANCEPORT_CMD_CHSET = 0x08;
    public static final int TRANCEPORT_CMD_GTFILE = 0x10;

    /**
     * These values are not contiguous: 4 has no constant.
     */
    public static final int CTRL_PST_NONE = 0;
    public static final int CTRL_PST_NEEDLESS = 1;
    public static final int CTRL_PST_NEED = 2;
    public static final int CTRL_PST_CHG_TM = 3;
    public static final int CTRL_PST_1ST = 5;
    public static final int CTRL_CHST_NONE = 6;
    public static final int CTRL_PST_PAUSE = 7;

    /**
     * The IDs cover 0 to 16 with none missing, though POWER (7) is listed after CHSET (8);
     * CTRL_COMMAND_MAX, 17, is the count and can size a per-command array.
     */
    public static final int CTRL_COMMAND_STOP = 0;
    public static final int CTRL_COMMAND_PAUSE = 1;
    public static final int CTRL_COMMAND_SKIPF = 2;
    public static final int CTRL_COMMAND_SKIPR = 3;
    public static final int CTRL_COMMAND_PMODE = 4;
    public static final int CTRL_COMMAND_PST = 5;
    public static final int CTRL_COMMAND_PST_1ST = 6;
    public static final int CTRL_COMMAND_CHSET = 8;
    public static final int CTRL_COMMAND_POWER = 7;
    public static final int CTRL_COMMAND_REC = 9;
    public static final int CTRL_COMMAND_MDHDD = 10;
    public static final int CTRL_COMMAND_MDDVD = 11;
    public static final int CTRL_COMMAND_OFFTM = 12;
    public static final int CTRL_COMMAND_RECMODE = 13;
    public static final int CTRL_COMMAND_CHST = 14;
    public static final int CTRL_COMMAND_PAUSE2 = 15;
    public static final int CTRL_COMMAND_PAUSE_ALREADY = 16;
    public static final int CTRL_COMMAND_MAX = 17;

    /**
     * Key slots 0 to 10 for one content entry; CONTENTS_KEY_MAX is the count.
     */
    public static final int CONTENTS_KEY_KIND = 0;
    public static final int CONTENTS_KEY_CID = 1;
    public static final int CONTENTS_KEY_ST_DATE = 2;
    public static final int CONTENTS_KEY_ST_TIME = 3;
    public static final int CONTENTS_KEY_DURATION = 4;
    public static final int CONTENTS_KEY_TITLE = 5;
    public static final int CONTENTS_KEY_FLG = 6;
    public static final int CONTENTS_KEY_MAIN_GENRE1 = 7;
    public static final int CONTENTS_KEY_NWID = 8;
    public static final int CONTENTS_KEY_TSID = 9;
    public static final int CONTENTS_KEY_SVID = 10;
    public static final int CONTENTS_KEY_MAX = 11;
    /**
     * Holds one entry per content key, so its length equals CONTENTS_KEY_MAX; e.g.
     * CONTENTS_BASE_INDEX[CONTENTS_KEY_TITLE] is 12.
     */
    public static final int[] CONTENTS_BASE_INDEX = {
            0, 1, 7, 8, 9, 12, 13, 14, 21, 22, 23
    };

    /**
     * These continue after the eleven key slots, so an array of CONTENTS_INTENT_MAX entries holds
     * the keys plus the IP address at 11 and the control code at 12.
     */
    public static final int CONTENTS_IP_ADDRESS = 11;
    public static final int CONTENTS_CTRL_CODE = 12;
    public static final int CONTENTS_INTENT_MAX = 13;
    /**
     * Single-bit masks for a content flag value, tested with &; e.g. a flag of 0x84 has both bits
     * set.
     */
    public static final int CONTENTS_FLG_PLAYING = 0x00000080;
    public static final int CONTENTS_FLG_PLAY = 0x00000004;


    public static final int PST_PLAYING = 1;
    public static final int PST_STOP = 0;
    public static final int PST_PAUSE = 2;

    /**
     * Positions 0 to 3 in a play-state result.
     */
    public static final int PST_RES_PLAY_ST = 0;
    public static final int PST_RES_PLAY_CNT = 1;
    public static final int PST_RES_PLAY_SP = 2;
    public static final int PST_RES_PLAY_CID = 3;

    public static final int PST_PLAYSPEED_1 = 0;
    public static final int PST_PLAYSPEED_13 = 1;

    public static final String CGI_ERROR_CODE_NORMAL = "00"; //Normal processing ended
    public static final String CGI_ERROR_CODE_STARTING = "16"; // during starting-up
    public static final String CGI_ERROR_CODE_REC_NOW = "1D"; //during recording
    public static final String CGI_ERROR_CODE_DBL_REC = "BE"; //during double recording
    public static final String CGI_ERROR_CODE_COMM = "FF"; // communication error
    public static final String CGI_ERROR_CODE_INVALID = "FE"; // invalid operation
    public static final String CGI_ERROR_CODE_NOTHING = "B3"; // Data does not exist.
    public static final String CGI_ERROR_CODE_NON_TUNER = "87"; // Timer recording can not execute.
    public static final String CGI_ERROR_CODE_TEMP = "XX"; // temprary code

    public static final int APL_CONTENTS_FIRST_NUM = 10;
    public static final int APL_CONTENTS_RELOAD_NUM = 10;

    public static final int APLLCATION_DBG_DUMMY = 0;

}
