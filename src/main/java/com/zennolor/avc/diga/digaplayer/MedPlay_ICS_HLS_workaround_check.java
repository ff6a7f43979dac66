/*
 * Chooses, once per instance, between progressive HTTP streaming and HTTP live streaming. It
 * decides from the running API level, from the dotted release string when the level is exactly 19,
 * and from one fixed model and manufacturer pair when the level is above 19. The constructor logs
 * the build properties and stores the answer of ics_hls_workaround_check in a final field, which
 * getStreaming_protocol returns unchanged. Each decision path writes a debug line, so the log
 * shows which branch was taken.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Build;

import com.zennolor.avc.diga.digaplayer.MedPlay_Control.supported_streaming_protocols;

//============================================================================================
/**
 * 
 * Decides which streaming protocol (progressive or HTTP live streaming) is used,
 * depending on the Android version and the device.
 *
 */
// ============================================================================================
public class MedPlay_ICS_HLS_workaround_check {
	
	// set TAG for system log
	private final static String TAG = MedPlay_ICS_HLS_workaround_check.class.getSimpleName();
	
	// constants describing current API
	private static final int ANDROID_API_14 = 14;
	/**
	 * Levels 14 and 19 split the range into four bands, each with its own branch: below 14, 14 to
	 * 18, exactly 19, and above 19.
	 */
	private static final int ANDROID_API_19 = 19;
	
	// store the streaming protocol that should be used
	private final MedPlay_Control.supported_streaming_protocols streaming_protocol; 
	
	
	// ============================================================================================
	/**
	 * Constructor, determines the streaming protocol
	 */
	// ============================================================================================
	public MedPlay_ICS_HLS_workaround_check() {
		Log.d(TAG, "MedPlay_ICS_HLS_workaround_check()");
		print_build_info();
		// The protocol is fixed here; a later direct call to ics_hls_workaround_check returns a
		// fresh answer but never changes what getStreaming_protocol reports.
		streaming_protocol = ics_hls_workaround_check();
		
		Log.d(TAG, "MedPlay_ICS_HLS_workaround_check(), exit");
	}
	
	
	
	// ============================================================================================
	/**
	 * ics_hls_workaround_check
	 */
	// ============================================================================================
	public MedPlay_Control.supported_streaming_protocols ics_hls_workaround_check()
	{
		Log.d(TAG, "ics_hls_workaround_check");
		
		print_build_info();

		
		// The exact-19 test is placed last, so it runs only after the other three tests fail. For
		// example, level 16 returns live at the second test, and level 21 goes to the model check.
		if( Build.VERSION.SDK_INT < ANDROID_API_14 ) 
		{
			// devices under API 14
			Log.d(TAG, "< API_14, PROGRESSIVE");
			return supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING;
		} else  if( Build.VERSION.SDK_INT < ANDROID_API_19 ) 
		{
			// devices under API 19 
			Log.d(TAG, "< API_19, LIVE");
			return supported_streaming_protocols.HTTP_LIVE_STREAMING;
		} else if( Build.VERSION.SDK_INT > ANDROID_API_19 ) 
		{ 
			Log.d(TAG, "> API_19, LIVE");
			// only the DMC-CM1 from PANASONIC gets live streaming
			try {
				// Model and manufacturer must both match exactly, case included; every other
				// device above level 19 gets progressive. A null property throws inside toString,
				// and the catch turns that into the progressive result.
				if( Build.MODEL.toString().equals("DMC-CM1") && Build.MANUFACTURER.toString().equals("PANASONIC")) return supported_streaming_protocols.HTTP_LIVE_STREAMING;
			} catch (Exception e) {
				// ignored, progressive is used
			}
			return supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING;
		}
		else if( Build.VERSION.SDK_INT == ANDROID_API_19 ) 
		{
			// Check the RELEASE string
			String versionStr = Build.VERSION.RELEASE;
			
			// The dot is written as a character class because a bare dot in a regular expression
			// matches any character; "4.4.2" yields three parts, "4.4" two, and "4" one.
			String [] items = versionStr.split("[.]");
			Log.d(TAG, "length of array " + items.length);
			
			// A part that is not a plain integer makes Integer.parseInt below throw
			// NumberFormatException, which this method does not catch.
			switch (items.length)
			{
				case 0:
				case 1:
					Log.d(TAG, "Should not come here (1), Progressive");
					return supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING;
				case 2:
							// With two parts, only the minor number is checked: "4.4" has minor 4
							// and gets live, while "4.5" gets progressive.
							if (Integer.parseInt(items[1]) > 4)
							{
								Log.d(TAG, " 4.>4,  Progressive");
								return supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING;
							}
							else if (Integer.parseInt(items[1]) <= 4)
							{
								Log.d(TAG, " 4.<=4, Live");
								return supported_streaming_protocols.HTTP_LIVE_STREAMING;
							}
					break;
				case 3:
					// With three parts, the numbers are tested in turn: major, then minor, then
					// patch. "5.0.1" is progressive by the major test, "4.4.2" reaches the patch
					// test with 2 below 4 and gets live, and "4.4.4" is progressive.
					if (Integer.parseInt(items[0]) > 4) 
					{
						Log.d(TAG, " >4, Progressive");
						return supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING;
					}
					else if (Integer.parseInt(items[1]) > 4 )
					{
						Log.d(TAG, " 4.>4, Progressive");
						return supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING;
					}
					else if (Integer.parseInt(items[1]) < 4 )
					{
						Log.d(TAG, "Should not happen: 4.<4, LIVE");
						return supported_streaming_protocols.HTTP_LIVE_STREAMING;
					}
					else if (Integer.parseInt(items[1]) == 4 )
					{
						// 4.4.0 to 4.4.3 give live, as the two-part "4.4" does; 4.4.4 and later
						// give progressive.
						if (Integer.parseInt(items[2]) < 4) {
							Log.d(TAG, "4.4.<4, Live");
							return supported_streaming_protocols.HTTP_LIVE_STREAMING;
						}
						else 
						{
							// should be Android 4.4.4 or later
							return supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING;
						}
					}
					break;
				default:
					break;
			}
		}
		// Reached only at level 19 with a release of four or more parts, since every other path
		// above returns.
		Log.d(TAG, "Should not come here (2): Progressive");
		return supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING;
	}
	
	// ============================================================================================
	/**
	 * print_build_info
	 */
	// ============================================================================================
	public void print_build_info() {
		// Writes the Build fields, the version fields, eleven version-code constants and the
		// os.version system property as debug lines. The constructor reaches it twice, once
		// directly and once through ics_hls_workaround_check.
		Log.d(TAG, "print_build_info");
		Log.d(TAG, "BOARD: " + Build.BOARD.toString());         
		Log.d(TAG, "BOOTLOADER: " + Build.BOOTLOADER.toString());
		Log.d(TAG, "BRAND: " + Build.BRAND.toString());         
		Log.d(TAG, "CPU_ABI: " + Build.CPU_ABI.toString());     
		Log.d(TAG, "CPU_ABI2: " + Build.CPU_ABI2.toString());   
		Log.d(TAG, "DEVICE: " + Build.DEVICE.toString());       
		Log.d(TAG, "DISPLAY: " + Build.DISPLAY.toString());     
		Log.d(TAG, "FINGERPRINT: " + Build.FINGERPRINT.toString());
		Log.d(TAG, "HARDWARE: " + Build.HARDWARE.toString());   
		Log.d(TAG, "HOST: " + Build.HOST.toString());           
		Log.d(TAG, "ID: " + Build.ID.toString());             
		Log.d(TAG, "MANUFACTURER: " + Build.MANUFACTURER.toString());
		Log.d(TAG, "MODEL: " + Build.MODEL.toString());         
		Log.d(TAG, "PRODUCT: " + Build.PRODUCT.toString());     
		Log.d(TAG, "RADIO: " + Build.RADIO.toString());      
		Log.d(TAG, "SERIAL: " + Build.SERIAL.toString());        
		Log.d(TAG, "TAGS: " + Build.TAGS.toString());            
		Log.d(TAG, "TIME: " + Build.TIME);
		Log.d(TAG, "TYPE: " + Build.TYPE);
		Log.d(TAG, "USER: " + Build.USER);        
		Log.d(TAG, "Build.UNKNOWN: " + Build.UNKNOWN.toString());

		// ----------------------------------

		Log.d(TAG, "Build.VERSION.CODENAME: " +Build.VERSION.CODENAME);
		Log.d(TAG, "Build.VERSION.INCREMENTAL: " +Build.VERSION.INCREMENTAL);
		Log.d(TAG, "Build.VERSION.RELEASE: " +Build.VERSION.RELEASE);
		Log.d(TAG, "Build.VERSION.SDK: " +Build.VERSION.SDK);
		Log.d(TAG, "Build.VERSION.SDK_INT: " +Build.VERSION.SDK_INT);
		// ----------------------------------
		
		Log.d(TAG, "Build.VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE);                    
		Log.d(TAG, "Build.VERSION_CODES.BASE_1_1: " + Build.VERSION_CODES.BASE_1_1);
		Log.d(TAG, "Build.VERSION_CODES.CUPCAKE: " + Build.VERSION_CODES.CUPCAKE);
		Log.d(TAG, "Build.VERSION_CODES.CUR_DEVELOPMENT: " + Build.VERSION_CODES.CUR_DEVELOPMENT);
		Log.d(TAG, "Build.VERSION_CODES.DONUT: " + Build.VERSION_CODES.DONUT);
		Log.d(TAG, "Build.VERSION_CODES.ECLAIR: " + Build.VERSION_CODES.ECLAIR);
		Log.d(TAG, "Build.VERSION_CODES.ECLAIR_0_1: " + Build.VERSION_CODES.ECLAIR_0_1);
		Log.d(TAG, "Build.VERSION_CODES.ECLAIR_MR1: " + Build.VERSION_CODES.ECLAIR_MR1);
		Log.d(TAG, "Build.VERSION_CODES.FROYO: " + Build.VERSION_CODES.FROYO);
		Log.d(TAG, "Build.VERSION_CODES.GINGERBREAD: " + Build.VERSION_CODES.GINGERBREAD);
		Log.d(TAG, "Build.VERSION_CODES.GINGERBREAD_MR1: " + Build.VERSION_CODES.GINGERBREAD_MR1);

		//---------------------------------
		// system info
		Log.d(TAG, "os.version: " + System.getProperty("os.version"));
	
	}
	
	
	// ============================================================================================
	/**
	 * getStreaming_protocol
	 */
	// ============================================================================================
	public MedPlay_Control.supported_streaming_protocols getStreaming_protocol(){
		// Returns the value chosen at construction without reading the build properties again.
		return streaming_protocol;
	}
	
}
