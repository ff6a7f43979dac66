/*
 * Persists a list of TunerChannelObject entries in an app-private text file and reads it back,
 * with one line per channel of seven '#'-separated fields: name, nr, id, type as an integer, event
 * name, event start and event end. save writes the fields in exactly the order that load passes
 * them to the constructor, so the two must be changed together. Neither load nor save lets an
 * IOException escape: load returns null, and save logs the error and returns. delete removes the
 * file by name.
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
import java.util.ArrayList;

/**
 * チャンネル一覧をファイル保存/読み込み/削除するヘルパー.<br>
 * 
 */
public abstract class ChannelListFileHelper {

    /** ログ用TAG */
    private static final String TAG = "ChannelListFileHelper";

    /**
     * ファイル読み込みヘルパー
     * @param context context
     * @param filename ファイル名
     * @return チャンネル一覧 (失敗時はnull)
     */
    public static ArrayList<TunerChannelObject> load(Context context, String filename) {
    	
    	Log.d(TAG,"LOAD CHANNEL LIST DATA FROM NVM !!!");
    	// A null context or filename gives null, the same result as a read failure, so callers
    	// cannot tell bad arguments from a missing file.
    	if(context == null)
    	{
    		return null;
    	}
    	if(filename == null)
    	{
    		return null;
    	}
        
        FileInputStream in = null;
        InputStreamReader in2 = null;
        BufferedReader reader = null;
        ArrayList<TunerChannelObject> _list;
        try {
            in = context.openFileInput(filename);
            in2 = new InputStreamReader(in);
            reader = new BufferedReader(in2);
            String line = null;
            int counter = 0;
            _list = new ArrayList<TunerChannelObject>();
            // Reads until end of file; counter is used only in the log line.
            while((line = reader.readLine()) != null){
                // #区切りで分割
                String[] arr = line.split("#");
                Log.d(TAG, "  COUNTER = " + counter + "   line = " + line);

                // Lines with any other field count are skipped silently, for example a blank line,
                // or a channel name containing '#', which yields eight fields.
                if(arr.length == 7)
                {
                	// The fourth field is channel_type, written by Integer.toString in save, so
                	// parseInt expects plain decimal text here.
                	TunerChannelObject ent = new TunerChannelObject(arr[0], arr[1], arr[2], Integer.parseInt(arr[3]), arr[4], arr[5], arr[6]);
                	_list.add(ent);
                }
                counter++;
            }
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        finally
        {
            // Closing the outermost wrapper also closes the streams it wraps, so the else-if chain
            // closes only the outermost one that was created.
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
        // An existing but empty file gives an empty list, not null.
        return _list;
    }
    
    /**
     * ファイル保存ヘルパー
     * @param context context
     * @param filename ファイル名
     * @param savedata_arr リストデータ
     */
    public static void save(Context context, String filename, ArrayList<TunerChannelObject> savedata_arr) {
    	
    	Log.d(TAG,"STORE CHANNEL LIST DATA TO NVM !!!");
    	if(savedata_arr == null)
    	{
    		return;
    	}
    	if(filename == null)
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
            // MODE_PRIVATE replaces any earlier contents, so the file always holds exactly the
            // list passed in.
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            out2 = new OutputStreamWriter(out);
            writer = new BufferedWriter(out2);
            
            for(int i = 0; i < savedata_arr.size(); i++)
            {
            	String w_chara;
            	TunerChannelObject ent = savedata_arr.get(i);
            	
            	w_chara = ent.channel_name + "#";
            	w_chara += ent.channel_nr + "#";
            	w_chara += ent.channel_id + "#";
            	w_chara += Integer.toString(ent.channel_type) + "#";
            	w_chara += ent.now_event_name + "#";
				String tmp_start = ent.now_event_start;
				String tmp_end = ent.now_event_end;
				// String.split drops trailing empty strings, so an empty end would turn "…#s#"
				// into six fields and load would skip the line; a single space keeps seven fields.
				// Reloaded entries therefore carry " " rather than "" for these values.
				if(tmp_start.equals(""))
				{
					tmp_start = " ";
				}
				if(tmp_end.equals(""))
				{
					tmp_end = " ";
				}
            	w_chara += tmp_start + "#";
            	w_chara += tmp_end;
            	
            	Log.d(TAG,"event_name = " + ent.now_event_name + "start = " + ent.now_event_start + "end = " + ent.now_event_end);
            	
            	writer.write(w_chara);
            	writer.write('\n');
            }
            // Flushes the buffer so every line reaches the file before close.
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
     * Returns false for null arguments; otherwise returns Context.deleteFile's result, which is
     * false when the file does not exist.
     */
    public static boolean delete(Context context, String filename)
    {
    	if(context == null)
    	{
    		return false;
    	}
    	if(filename == null)
    	{
    		return false;
    	}
    	return context.deleteFile(filename);
    	
    }
}
