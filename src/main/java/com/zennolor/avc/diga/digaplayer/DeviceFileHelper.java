/*
 * Stores one DeviceObject in the app-private file "Device" as a single line of twelve
 * comma-separated fields, reads it back, and deletes it. save writes the fields in the same order
 * that load passes them to the DeviceObject constructor, so the two must be kept in step. load
 * returns null when the file is missing, unreadable or malformed, and save logs I/O errors instead
 * of throwing.
 */
package com.zennolor.avc.diga.digaplayer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * デバイス情報をファイル保存/読み込み/削除するヘルパー.<br>
 * 
 */
public abstract class DeviceFileHelper {

    /** ログ用TAG */
    private static final String TAG = "DeviceFileHelper";

    /**
     * ファイル読み込みヘルパー
     * @param context Context
     * @return デバイス情報 (読み込めない場合はnull)
     */
    public static DeviceObject load(Context context) {
    	if(context == null)
    	{
    		return null;
    	}

        FileInputStream in = null;
        InputStreamReader in2 = null;
        BufferedReader reader = null;
        // Stays null unless the first line splits into exactly twelve fields.
        DeviceObject di = null;
        try {
        	in = context.openFileInput("Device");
        	in2 = new InputStreamReader(in);
        	reader = new BufferedReader(in2);
            String line = null;
            // Only the first line is read; save writes only one.
            line = reader.readLine();
            if(line != null){
	            // ","区切りで分割
	            String[] arr = line.split(",");
	            // Any other count gives null, for example a comma inside a name or URL, which adds
	            // a field. An empty country_code also gives null, because split drops the trailing
	            // empty string and leaves eleven fields.
	            if(arr.length == 12)
	            {
	            	di = new DeviceObject(arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6], arr[7], arr[8], arr[9], arr[10], arr[11]);
	            }
            }
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        finally
        {
			// Closing the outermost wrapper also closes the streams it wraps, so only the
			// outermost one created is closed.
			try {
				if(reader != null)
				{
					reader.close();
				}
				else if(in2 != null)
				{
					in2.close();
				}
				else if(in != null)
				{
					in.close();
				}			
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
        }
        return di;
    }
    
    /**
     * ファイル保存ヘルパー
     * @param context Context
     * @param device_property デバイス情報
     */
    public static void save(Context context, DeviceObject device_property) {
    	// With a null device or context, nothing is written and any existing file is left
    	// unchanged.
    	if(device_property == null)
    	{
    		return;
    	}
    	if(context == null)
    	{
    		return;
    	}
        FileOutputStream out = null;
        OutputStreamWriter out2 = null;
        BufferedWriter writer = null;
        try {
            // MODE_PRIVATE overwrites the file, so only the last saved device is kept.
            out = context.openFileOutput("Device", Context.MODE_PRIVATE);
            out2 = new OutputStreamWriter(out);
            writer = new BufferedWriter(out2);
            
            String w_chara;
                	
            w_chara = device_property.device_name + ",";
            w_chara += device_property.device_url + ",";
            w_chara += device_property.remote_invalid + ",";
            w_chara += device_property.ippltvVersion + ",";
            w_chara += device_property.ippltvControlURL + ",";
            w_chara += device_property.ippltvEventSubURL + ",";
            w_chara += device_property.ippltvSCPDURL + ",";
            w_chara += device_property.ippltvRECMODE + ",";
            w_chara += device_property.ippltvCAP + ",";
            w_chara += device_property.device_ID + ",";
            w_chara += device_property.device_Pass + ",";
            // The last field has no trailing comma, so the line splits into exactly twelve parts
            // when no field contains a comma.
            w_chara += device_property.country_code;
            writer.write(w_chara);
            writer.write('\n');
            writer.flush();
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        finally
        {
			try {
				if(writer != null)
				{
					writer.close();
				}
				else if(out2 != null)
				{
					out2.close();
				}
				else if(out != null)
				{
					out.close();
				}			
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
        }
    }
    
    /**
     * Returns false for a null context or when no "Device" file exists.
     */
    public static boolean deleteDevice(Context context)
    {
    	if(context == null)
    	{
    		return false;
    	}
    	//Deviceファイルを削除
    	return context.deleteFile("Device");
    }
}
