/*
 * Application subclass that holds state shared by all activity screens: in-memory references such
 * as the browser, recording and channel lists, live handler and selected device, plus the message
 * and content enums used between components. Persistent settings all go through one private
 * SharedPreferences file. Credential strings pass through encodeData before storage and decodeData
 * on the way back, both using an AES key that getKey creates on first use and keeps in a private
 * file. Country ids are stored as ints and converted to radio-button ids and display labels by
 * matching switches. The profile setters save to settings immediately, and the saved channel-list
 * value depends on whatever broadcastList holds at that moment.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

//This class is used to share objects between all activity screens

public class SharedObjectsApp extends Application {


	// Enumeration declaration
	public enum medPlayMessageCode {
		MedPlayStreamError,
		MedPlayShowPleaseWait,
		MedPlayRemovePleaseWait,
		MedPlayNetworkError,
		MedPlayStreamStartSuccess,
		MedPlayStreamComplete,
		MedPlayStartStream,
		MedPlayRemoveDialog,
		MedPlayErrorHandlerFinishImmediately,
		MedPlayAvserverStreamError,
		MedPlayAvserverStreamFinish,
		MedPlayAvserverStreamFinishHlsSegmentAmount;

		/**
		 * Delegates to Enum.toString, so each constant prints exactly as declared, e.g.
		 * MedPlayStreamComplete, unlike contentType, which rewrites the case.
		 */
		@Override
		public String toString() {
			return super.toString();
		}
	}

	public enum playBackCtrlMessageTransmitter {
		PlayBackCtrlErrorHandler,
		PlayBackCtrlErrorHandlerByEnum;
	}
	public enum playBackCtrlMessageCode {
		PlayBackCtrlErrorHandlerFinishImmediately
	}
	/**
	 * Argument to setDimoraUrlForInfo; each constant selects one of the three URL constants, and
	 * dimoraUrl_HELP shares its branch with the switch default.
	 */
	public enum dimoraUrlForInfoEnum {
		dimoraUrl_PASS,
		dimoraUrl_DEV,
		dimoraUrl_HELP,
	}

	public enum medPlayMessageTransmitter {
		MedPlay,
		MedPlayAvServer,
		MedPlayAvServerDataReader,
		MedPlayAvServerDataWriter,
		MedPlayAvServerReadDigaDataByMsg,
		MedPlayAvServerByEnum,
		MedPlayErrorHandler,
		MedPlayErrorHandlerByEnum,
		MedPlayTimeDisplay,
		MedPlayNewStreamStartTime,
		MedPlayNewPI,
		MedPlayDialogMsg,
		MedPlayAvServerHLSHandlerByMsg,
		MedPlayAvServer_HLS_Diga_DataWriter,
		MedPlayAvServerHLSHandlerByInt,
		MedPlayAvServerHLSHandlerByError,
		MedPlayAvServerHLSDigaDataReaderByError,
		MedPlayAvServerHLSDigaDataReaderByInt,
		MedPlayAvServerHLSDataWriterByError;

		@Override
		public String toString() {
			return super.toString();
		}
	}

	public enum contentType {
		LiveTV,
		LiveRadio,
		RecordedTV,
		RecordedRadio;

		/**
		 * Keeps the first character and lowercases the rest, so LiveTV prints as "Livetv" and
		 * RecordedRadio as "Recordedradio"; callers comparing against these strings must use that
		 * form, not name().
		 */
		@Override
		public String toString() {
			String str = super.toString();
			return str.substring(0, 1) + str.substring(1).toLowerCase();
		}
	}

	/**
	 * In-memory only; it starts as true in every new process and is never written to preferences
	 * here.
	 */
	private boolean contentStore = true;	//default is true
	
	private boolean deviceStore = true;		//default is true
	
	private Context context = null;
	
	/**
	 * In-memory sort mode with a default of 0; setListSorting accepts any int without range
	 * checking.
	 */
	private int listSorting = 0; //Recorded and Channels lists sorting

	private BrowserAndParser browser;

	private RecordingListData recList;

	private ChannelListData channelList;
	
	private LiveBroadcastHandler handler;

	private DeviceObject selectedDevice;

	/**
	 * Besides holding broadcast names, its size is added to the profile value that
	 * saveLastSelectedProfile2NVM saves when the last selected profile is "RecList".
	 */
	private ArrayList<String> broadcastList; //list of broadcasts

	private ArrayList<String> driveList; //list of drives
	
	/**
	 * Null until a profile setter runs; afterwards it holds "RecList" or "ChannelList" and drives
	 * the branch in saveLastSelectedProfile2NVM.
	 */
	private String lastSelectedProfile;

	/**
	 * Starts at 0 because it is an unset int field; only setOutputSource changes it.
	 */
	private int outputSource;
	
	private int profile_ChannelList;
	
	private int profile_RecList;

	private String deviceid = "";
	private String devicepass = "";
	private String devicename = "";
	private String remoteinvalidstring = "";
	private String dimoraurlforinfo = "";	//URL chosen by setDimoraUrlForInfo
	private static final String DIMORAURL_PASS = "https://www.service.example/forgot-password/";
	private static final String DIMORAURL_DEV  = "https://www.service.example/help/#pgSupport";
	private static final String DIMORAURL_HELP = "https://www.service.example/help/";
	/**
	 * These request flags live only in memory, so they are false again whenever the process
	 * restarts.
	 */
	private boolean req_adddevice = false;
	private boolean req_logindemora = false;
	private boolean req_adddeviceandlogindemora = false;
	/**
	 * Country ids persisted under the COUNTRY_FOR_REMOTE key, with 0 meaning no country chosen.
	 * They are final with constant initializers, which lets the switches below use them as case
	 * labels; getCountryNameForRemoteRecording, Countryid_to_Rid and Rid_to_Countryid each list
	 * them and must be kept in step with them.
	 */
	final public int Country_None = 0;
	final public int Country_UK = 1;
	final public int Country_France = 2;
	final public int Country_Spain = 3;
	final public int Country_Italy = 4;
	final public int Country_Australia = 5;
	final public int Country_NewZealand = 6;
	final public int Country_German = 7;
	final public int Country_Switzerland = 8;
	final public int Country_Austria = 9;
	final public int Country_Other = 10;

	/**
	 * Possible results of isCountryEnableRemoteRecording; that method returns only Enable or
	 * CountryInvalid, never Disable.
	 */
	final public int IsEnableRemoteRecording_Disable = 0;
	final public int IsEnableRemoteRecording_Enable = 1;
	final public int IsEnableRemoteRecording_CountryInvalid = 2;
	
	/**
	 * Every persisted getter and setter opens this same file, so all preference keys share one
	 * namespace.
	 */
	private static final String PREFERENCES_FILE_NAME = "Preferences_file";
	/**
	 * ISO 639-2 three-letter codes; getLangCode turns "ger" into "deu" and "fra" into "fre".
	 */
	private static final String LANG3CODE_DEU = "deu";
	private static final String LANG3CODE_FRE = "fre";
	private static final String LANG3CODE_FRA = "fra";
	private static final String LANG3CODE_GER = "ger";
	/**
	 * Lowest DEV_BBRVERSION number for which isbbrVersionValidRemoteRecording returns true.
	 */
	private static final int MIN_REMOTE_VERSION = 4;


	/**
	 * @return Returns the context.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @param context The context to set.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * @return Returns the BrowserAndParser.
	 */
	public BrowserAndParser getBrowser() {
		return browser;
	}

	/**
	 * @param browser the BrowserAndParser object to set.
	 */
	public void setBrowser(BrowserAndParser browser) {
		this.browser = browser;
	}

	/**
	 * @return Returns the RecordingListData.
	 */
	public RecordingListData getRecList() {
		return recList;
	}

	/**
	 * @param recList the RecordingListData object to set.
	 */
	public void setRecList(RecordingListData recList) {
		this.recList = recList;
	}

	/**
	 * @return Returns the ChannelListData.
	 */
	public ChannelListData getChannelList() {
		return channelList;
	}

	/**
	 * @param channelList the ChannelListData object to set.
	 */
	public void setChannelList(ChannelListData channelList) {
		this.channelList = channelList;
	}
	
	/**
	 * @return Returns the LiveBroadcastHandler.
	 */
	public LiveBroadcastHandler getHandler() {
		return handler;
	}

	/**
	 * @param handler the LiveBroadcastHandler object to set.
	 */
	public void setHandler(LiveBroadcastHandler handler) {
		this.handler = handler;
	}	

	/**
	 * @return Returns the selected DeviceObject.
	 */
	public DeviceObject getDevice() {
		return selectedDevice;
	}

	/**
	 * @param device the selected DeviceObject.
	 */
	public void setDevice(DeviceObject device) {
		this.selectedDevice = device;
	}		

	 /*
	 * @return Returns the outputSource - Local Device / Second Screen.
	 */
	
	public int getOutputSource() {
		return outputSource;
	}
	
	/**
	 * @param outputSource Local or Second Screen value to set.
	 */
	public void setOutputSource(int outputSource) {
		this.outputSource = outputSource;
	}		

	/**
	 * @return Returns the profile_RecList.
	 */
	public int getProfile_RecList() {
		return profile_RecList;
	}

	/**
	 * @param profile_RecList the profile RecList value to set.
	 */
	public void setProfile_RecList(int profile_RecList) {
		this.profile_RecList = profile_RecList;
		// The marker must be set before saving because saveLastSelectedProfile2NVM branches on it;
		// if this first call came before it was set, getLastSelectedProfile would return null and
		// the equals call would throw.
		lastSelectedProfile = "RecList";
		saveLastSelectedProfile2NVM ();
	}

	/**
	 * @return Returns the profile_ChannelList.
	 */
	public int getProfile_ChannelList() {
		return profile_ChannelList;
	}
	
	/**
	 * @param profile_ChannelList the profile ChannelList value to set.
	 */
	public void setProfile_ChannelList(int profile_ChannelList) {
		this.profile_ChannelList = profile_ChannelList;
		// Same order as setProfile_RecList: the field and marker are set first so the save writes
		// this value, not the raw channel profile.
		lastSelectedProfile = "ChannelList";
		saveLastSelectedProfile2NVM ();
	}

	/**
	 * @return Returns content store setting
	 */
	public boolean isContentStore() {
		return contentStore;
	}

	/**
	 * @param contentStore - store setting value to set.
	 */
	public void setContentStore(boolean contentStore) {
		this.contentStore = contentStore;
	}
	
	/**
	 * @return Returns Device Store setting
	 */
	public boolean isDeviceStore() {
		return deviceStore;
	}
	
	/**
	 * @param deviceStore - device setting value to set.
	 */
	public void setDeviceStore(boolean deviceStore) {
		this.deviceStore = deviceStore;
	}

	/**
	 * @return Returns last selected profile.
	 */
	public String getLastSelectedProfile() {
		return lastSelectedProfile;
	}
	
	private void saveLastSelectedProfile2NVM () {
		// Save the last selected profile to the settings file

        int broadcastsCount = 0;
        // A missing broadcast list counts as zero broadcasts instead of failing.
        ArrayList<String> broadcasts = getBroadcastList();
		if (broadcasts != null) {
			broadcastsCount = broadcasts.size();
		}
		
		// For the "RecList" marker the saved value is the profile offset by the broadcast count,
		// e.g. profile 2 with 3 broadcasts saves 5; a different broadcast list at save time gives
		// a different number.
		if (getLastSelectedProfile().equals("RecList")) {
			int profile = getProfile_RecList();
			 SettingsFileHelper.saveProfile(getApplicationContext(), profile + broadcastsCount);
		}
		else { //must be ChannelList
			int profile = getProfile_ChannelList();
			SettingsFileHelper.saveProfile(getApplicationContext(), profile);
		}
	}

	/**
	 * @param broadcastList the broadcastList object to set.
	 */
	public void setBroadcastList(ArrayList<String> broadcastList) {
		this.broadcastList = broadcastList;
	}	
	
	/**
	 * @return Returns the broadcastList.
	 */
	public ArrayList<String> getBroadcastList() {
		return broadcastList;
	}
	
	/**
	 * @param driveList the driveList object to set.
	 */
	public void setDriveList(ArrayList<String> driveList) {
		this.driveList = driveList;
	}	
	
	/**
	 * @return Returns the driveList.
	 */
	public ArrayList<String> getDriveList() {
		return driveList;
	}	
	
	public int getListSorting() {
		return listSorting;		
	}

	public void setListSorting(int arg) {
		listSorting=arg;		
	}

	/**
	 * @return 0 - tablet landscape, 1 - tablet portrait, 2 - phone portrait, 3 - phone landscape
	 */
	
	public int checkDeviceAndRotation() {
		boolean isTablet = false;
		// Defaults to 2 (phone portrait); the final if/else always overwrites it.
		int o = 2;
    	String info = "";
    	
    	Configuration config = this.getResources().getConfiguration();//check display rotation
	    // Masks only the size bits of screenLayout; XLARGE and LARGE count as tablets, while
	    // NORMAL, SMALL or an undefined size count as phones and only set the log text.
	    if ( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE )
	      {
	        //specific set up for xlarge devices like tables but not phones
	    	info = "XLARGE";
  		  	Log.d("--------", info);
	    	isTablet = true;
	    }
	    else if ( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
	    	info = "LARGE";
	    	Log.d("--------", info);
	    	isTablet = true;
	    }
	    else if( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
	    	info = "NORMAL";
	    	Log.d("--------", info);
	    }
	    else if( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
	    	info = "SMALL";
	    	Log.d("--------", info);
	    }

	    if(isTablet==true) {
	    	// Landscape means height strictly less than width, so a square display is reported as
	    	// portrait (1 for tablets).
	    	if(((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight()<((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()) {
	            o = 0;//tablet at landscape orientation
	        } else {
	            o = 1;//tablet at portrait orientation

	        }        
	    } else {
	    	if(((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight()<((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()) {
	    		o = 3;//phone at landscape orientation
	    	} else {
	    		o = 2;//phone at Portrait orientation
	    	}
	    } 

	    return o;
	  }

	/**
	 * A missing key yields "", and decodeData returns "" for an empty input without reading the
	 * key file.
	 */
	public String getUserIDString() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Logs the stored value as it sits in preferences, before decoding.
		Log.d("get--------",settings.getString("DEMORA_ID", ""));
		return decodeData(settings.getString("DEMORA_ID", ""));
	}

	/**
	 * The value is encoded before storage; if encodeData fails it hands back the input unchanged,
	 * and that raw string is what gets stored. commit writes synchronously and its boolean result
	 * is ignored.
	 */
	public void setUserIDString(String id) {
		String encodedstr = encodeData(id);
		Log.d("set--------",encodedstr);
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putString("DEMORA_ID", encodedstr);
		prefeditor.commit();
	}

	/**
	 * Same pattern as getUserIDString, under the DEMORA_PASS key.
	 */
	public String getUserPassString() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return decodeData(settings.getString("DEMORA_PASS", ""));
	}

	public void setUserPassString(String pass) {
		String encodedstr = encodeData(pass);
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putString("DEMORA_PASS", encodedstr);
		prefeditor.commit();
	}

	/**
	 * Device id and password use the same encode-on-write and decode-on-read pair, under DEV_ID
	 * and DEV_PASS.
	 */
	public String getDeviceIDString() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return decodeData(settings.getString("DEV_ID", ""));
	}

	public void setDeviceIDString(String id) {
		String encodedstr = encodeData(id);
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putString("DEV_ID", encodedstr);
		prefeditor.commit();
	}

	public String getDevicePassString() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return decodeData(settings.getString("DEV_PASS", ""));
	}

	public void setDevicePassString(String pass) {
		String encodedstr = encodeData(pass);
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putString("DEV_PASS", encodedstr);
		prefeditor.commit();
	}

	/**
	 * Device name and country code are stored as plain text, without encodeData, and read back
	 * with "" as the default.
	 */
	public String getDeviceName() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString("DEV_NAME", "");
	}

	public void setDeviceName(String devicename) {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putString("DEV_NAME", devicename);
		prefeditor.commit();
	}


	public String getCountryCode() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString("DEV_COUNTRY_CODE", "");
	}

	public void setCountryCode(String countrycode) {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putString("DEV_COUNTRY_CODE", countrycode);
		prefeditor.commit();
	}

	/**
	 * Each boolean flag below reads false when its key has never been written.
	 */
	public Boolean getSignDoneBoolean() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("DEMORA_SIGNDONE", false); //success -> true
	}

	public void setSignDoneBoolean(Boolean signdone) {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putBoolean("DEMORA_SIGNDONE", signdone);
		prefeditor.commit();
	}

	public Boolean getisLogin() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("DEMORA_LOGIN", false); //success -> true
	}

	public void setisLogin(boolean islogin) {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putBoolean("DEMORA_LOGIN", islogin);
		prefeditor.commit();
	}

	public Boolean getStartDone() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("START_DONE", false); //success -> true
	}

	public void setStartDone(Boolean startdone) {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putBoolean("START_DONE", startdone);
		prefeditor.commit();
	}

	//BBR Version
	public String getbbrVersion() {
		// The version is kept as a string with "0" as its default;
		// isbbrVersionValidRemoteRecording parses it separately.
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString("DEV_BBRVERSION","0");
	}

	public boolean isbbrVersionValidRemoteRecording() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		Integer retRemoteVer = 0;

		try {
			// A non-integer string such as "4.1" throws NumberFormatException, which is caught,
			// leaving 0; so "4" returns true, while "3" and "4.1" return false.
			retRemoteVer = Integer.parseInt(settings.getString("DEV_BBRVERSION","0"));
		} catch(Exception e) {
			Log.d("isbbrVersionValidRemoteRecording","null");
		}
		if(retRemoteVer >= MIN_REMOTE_VERSION) {
			return true;
		} else {
			return false;
		}
	}

	public void setbbrVersion(String bbrversion) {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putString("DEV_BBRVERSION", bbrversion);
		prefeditor.commit();
	}

	/**
	 * Reads the same key as getCountryForRemoteRecording; any stored id other than 0, including
	 * unknown values like 42, counts as Enable, and only 0 or a missing key gives CountryInvalid.
	 */
	public int isCountryEnableRemoteRecording() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		int resultcountryid = settings.getInt("COUNTRY_FOR_REMOTE",Country_None);
		int resultRDB = IsEnableRemoteRecording_Disable;

		if(resultcountryid != Country_None) {
			resultRDB = IsEnableRemoteRecording_Enable;
		} else {
			resultRDB = IsEnableRemoteRecording_CountryInvalid;
		}

		return resultRDB;
	}

	/**
	 * Turns a country id into its localized label from string resources; Country_None and any
	 * unknown id return "".
	 */
	public String getCountryNameForRemoteRecording(int countryid) {
		String ret = "";

		switch(countryid) {
			case Country_UK:
				ret = getString(R.string.S107_COUNTRY_LABEL_UK);
				break;
			case Country_France:
				ret = getString(R.string.S108_COUNTRY_LABEL_France);
				break;
			case Country_Spain:
				ret = getString(R.string.S109_COUNTRY_LABEL_Span);
				break;
			case Country_Italy:
				ret = getString(R.string.S110_COUNTRY_LABEL_Italy);
				break;
			case Country_Australia:
				ret = getString(R.string.S111_COUNTRY_LABEL_Australia);
				break;
			case Country_NewZealand:
				ret = getString(R.string.S112_COUNTRY_LABEL_NewZealand);
				break;
			case Country_German:
				ret = getString(R.string.S113_COUNTRY_LABEL_German);
				break;
			case Country_Switzerland:
				ret = getString(R.string.S114_COUNTRY_LABEL_Switerland);
				break;
			case Country_Austria:
				ret = getString(R.string.S115_COUNTRY_LABEL_Austria);
				break;
			case Country_Other:
				ret = getString(R.string.S118_COUNTRY_LABEL_Others);
				break;
			default:
				break;
		}
		return ret;
	}	
	/**
	 * True only when the saved remote-recording country is Country_NewZealand (6).
	 */
	public boolean isCountryEnableFreeviewIcon() {
		boolean ret = false;
		if(getCountryForRemoteRecording()==Country_NewZealand) {
			ret = true;
		}
		return ret;
	}

	public int getCountryForRemoteRecording() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getInt("COUNTRY_FOR_REMOTE", Country_None);
	}

	public void setCountryForRemoteRecording(int country) {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putInt("COUNTRY_FOR_REMOTE", country);
		prefeditor.commit();
	}

	/**
	 * The catch also covers getBoolean throwing ClassCastException when the key holds a
	 * non-boolean value, which then reads as false.
	 */
	public Boolean isDetectedRemoteRecordingModel() {
		Boolean ret = false;
		try {
			SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
			ret = settings.getBoolean("DETECTED_REMOTE_RECORDING_MODEL_FLG", false);
		} catch(Exception e) {
			ret = false;
		}
		return ret;
	}

	public void setDetectedRemoteRecordingModel(Boolean set) {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefeditor = settings.edit();
		prefeditor.putBoolean("DETECTED_REMOTE_RECORDING_MODEL_FLG", set);
		prefeditor.commit();
	}


	/**
	 * Held in memory only; empty until set.
	 */
	public void setRemoteInvalidString(String rstr) {
		remoteinvalidstring = rstr;
	}

	public String getRemoteInvalidString() {
		return remoteinvalidstring;
	}

	/**
	 * Stores a URL in dimoraurlforinfo; getDimoraUrlForInfo returns "" until this has been called
	 * once.
	 */
	public void setDimoraUrlForInfo(dimoraUrlForInfoEnum arg) {
		switch(arg) {
			case dimoraUrl_PASS:
				dimoraurlforinfo = DIMORAURL_PASS;
				break;
			case dimoraUrl_DEV:
				dimoraurlforinfo = DIMORAURL_DEV;
				break;
			case dimoraUrl_HELP:
			default:
				dimoraurlforinfo = DIMORAURL_HELP;
				break;
		}
	}

	public String getDimoraUrlForInfo() {
		return dimoraurlforinfo;
	}

	/**
	 * Uses the default locale's three-letter language code, so a French locale gives "fra" and is
	 * returned as "fre", while other languages such as "eng" pass through unchanged.
	 */
	public String getLangCode() {
		Locale loc = Locale.getDefault();
		String cur_lang = loc.getISO3Language();
		if(cur_lang.equals(LANG3CODE_GER)) {
			cur_lang = LANG3CODE_DEU;
		}
		if(cur_lang.equals(LANG3CODE_FRA)) {
			cur_lang = LANG3CODE_FRE;
		}
		return cur_lang;
	}

	public void setReqAddDevice(boolean req) {
		req_adddevice = req;
	}

	public boolean getReqAddDevice() {
		return req_adddevice;
	}

	public void setReqLoginDemora(boolean req) {
		req_logindemora = req;
	}

	public boolean getReqDemoraLogin() {
		return req_logindemora;
	}

	public void setReqAddDeviceAndLoginDemora(boolean req) {
		req_adddeviceandlogindemora = req;
	}

	public boolean getReqAddDeviceAndLoginDemora() {
		return req_adddeviceandlogindemora;
	}

	/**
	 * Name of the key file in the app's private files directory, where openFileOutput and
	 * openFileInput read and write.
	 */
	static final String DimoraKeyFileName = "DimoraASK";

	/**
	 * getFileStreamPath resolves the name inside the private files directory, the same place
	 * openFileOutput writes.
	 */
	public Boolean isKeyFileExist() {
		Boolean ret = false;
		File file = getFileStreamPath(DimoraKeyFileName);
		ret = file.exists();
		return ret;
	}

	public byte[] getKey() 
			throws NoSuchAlgorithmException,  
			IOException
	{
		// Create and store a random AES key on first use, then read it back
	    byte[] key = null;
		// On first use a random 128-bit AES key (16 bytes) is generated and written to the key
		// file; later calls skip this and reuse the stored bytes.
		if(!isKeyFileExist()) {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			keyGen.init(128, sr);
			SecretKey secretKey = keyGen.generateKey();
			key = secretKey.getEncoded();
			FileOutputStream fos = openFileOutput(DimoraKeyFileName, MODE_PRIVATE);
			fos.write(key);
			fos.close();
		}
		// Both the new-key path and the existing-key path read the key back from the file, so
		// every caller gets the stored bytes; the array size comes from available().
		FileInputStream fis = openFileInput(DimoraKeyFileName);
		key = new byte[fis.available()];
		fis.read(key);
		fis.close();
			
		return key;
	}

	/**
	 * Starts with out set to the input, so if getting the key or encrypting throws, the caught
	 * exception is printed and the unencrypted input is returned. The key file is read on every
	 * call.
	 */
	public String encodeData(String str) {
	    String out = str;
	    byte[] key;
		try {
			key = getKey();
			out = DimoraDataCipher.encodeData(str, key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return out;
	}
	
	/**
	 * Counterpart of encodeData, but on failure it returns "" instead of the input; a stored
	 * string that does not decrypt with the current key therefore reads back as empty.
	 */
	public String decodeData(String str) {

		// Null and empty inputs return "" at once, so reading a key that was never set neither
		// creates nor reads the key file.
		if(str==null) return "";
		if(str.length()<=0) return "";
		
	    String out = "";
	    byte[] key;
		try {
			key = getKey();
			out = DimoraDataCipher.decodeData(str, key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return out;
	}

	public int Countryid_to_Rid(int countryid) {
		// UK, Country_None and any unknown id all map to R.id.c_uk through the shared case and
		// default.
		int ret = R.id.c_uk;
		switch(countryid) {
			case Country_UK:
			default:
				ret = R.id.c_uk;
				break;
			case Country_France:
				ret = R.id.c_fr;
				break;
			case Country_Spain:
				ret = R.id.c_sp;
				break;
			case Country_Italy:
				ret = R.id.c_it;
				break;
			case Country_Australia:
				ret = R.id.c_aul;
				break;
			case Country_NewZealand:
				ret = R.id.c_nz;
				break;
			case Country_German:
				ret = R.id.c_ge;
				break;
			case Country_Switzerland:
				ret = R.id.c_sw;
				break;
			case Country_Austria:
				ret = R.id.c_aur;
				break;
			case Country_Other:
				ret = R.id.c_other;
				break;
		}

		return ret;
	}

	/**
	 * Inverse of Countryid_to_Rid for the ten known ids; any other view id gives Country_None. A
	 * round trip is not exact for 0: Country_None maps to R.id.c_uk, which maps back to Country_UK
	 * (1).
	 */
	public int Rid_to_Countryid(int rid) {
		int ret = Country_None;
		switch(rid) {
			case R.id.c_uk:
				ret =  Country_UK;
				break;
			case R.id.c_fr:
				ret =  Country_France;
				break;
			case R.id.c_sp:
				ret =  Country_Spain;
				break;
			case R.id.c_it:
				ret =  Country_Italy;
				break;
			case R.id.c_aul:
				ret =  Country_Australia;
				break;
			case R.id.c_nz:
				ret =  Country_NewZealand;
				break;
			case R.id.c_ge:
				ret =  Country_German;
				break;
			case R.id.c_sw:
				ret =  Country_Switzerland;
				break;
			case R.id.c_aur:
				ret =  Country_Austria;
				break;
			case R.id.c_other:
				ret =  Country_Other;
				break;
			default:
				ret = Country_None;
				break;
		}
		return ret;
	}
}
