/*
 * Persists a list of TitleObject records as a text file in the app's private storage and reads it
 * back, one record per line with 13 comma-separated fields. save writes the fields in a fixed
 * order and load reads them back by the same positions, so the two methods must change together.
 * Index 1 carries visibility as 1 or 0, indices 9 and 10 are integers, and the rest are strings.
 * delete removes the file. A null context or file name makes each method return early without
 * touching storage, and I/O failures are logged rather than thrown.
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

public abstract class RecListFileHelper {

    /**
     * Returns a new list built from the lines of the named file, or null when an argument is null,
     * the file cannot be opened or reading fails. Lines that do not split into exactly 13 fields
     * are dropped, so an empty file gives an empty list rather than null. Integer.parseInt throws
     * NumberFormatException for non-numeric text in fields 1, 9 or 10, and only I/O exceptions are
     * caught here, so that exception reaches the caller.
     */
    public static ArrayList<TitleObject> load(Context context, String fileName) {
        if (context == null) {return null;}
        if (fileName == null) {return null;}
        
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;
        try {
            fis = context.openFileInput(fileName);
            isr = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(isr);
            ArrayList<TitleObject> titleContainer = new ArrayList<TitleObject>();
            String readLine;
            
            while ((readLine = bufferedReader.readLine()) != null){
                // The limit -1 keeps trailing empty fields, so a title whose last field(s) are empty
                // still yields 13 words. Any other malformed line is skipped.
                String[] words = readLine.split(",", -1);
                if (words.length == 13) {
                    boolean wordIsVisible;
                    // Field 1 is visibility: 1 gives true and 0 gives false. Any other integer,
                    // for example 2 or -1, also counts as visible, because only zero maps to
                    // false.
                    if (Integer.parseInt(words[1]) == 1) {
                        wordIsVisible = true;
                    }
                    else if (Integer.parseInt(words[1]) == 0) {
                        wordIsVisible = false;
                    } else {
                        wordIsVisible = (Integer.parseInt(words[1]) != 0);
                    }
                    // Arguments follow the order save writes: name, visibility, duration,
                    // date/time, playback count, group playback count, URL, storage medium,
                    // content id, then the integer type and grouping, group id and group title
                    // name.
                    titleContainer.add (new TitleObject(words[0],
                                                        wordIsVisible,
                                                        words[2],
                                                        words[3],
                                                        words[4],
                                                        words[5],
                                                        words[6],
                                                        words[7],
                                                        words[8],
                                                        Integer.parseInt(words[9]),
                                                        Integer.parseInt(words[10]),
                                                        words[11],
                                                        words[12]));
                }
            }

            return titleContainer;
        } catch (FileNotFoundException e) {
            Log.e("RecListFileHelper", e.getMessage());
            return null;
        } catch (IOException e1) {
            Log.e("RecListFileHelper", e1.getMessage());
            return null;
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e("RecListFileHelper", e.getMessage());
                }
            } else if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    Log.e("RecListFileHelper", e.getMessage());
                }
                
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("RecListFileHelper", e.getMessage());
                }
            }
        }
    }

    /**
     * Overwrites the named file with one line per title; MODE_PRIVATE replaces any earlier
     * content, so the file holds only this list. Null arguments return without touching the file,
     * and write errors are only logged, never reported to the caller.
     */
    public static void save (Context context, String fileName, ArrayList<TitleObject> titleContainer) {
        if (titleContainer == null) {return;} 
        if (context == null) {return;}
        if (fileName == null) {return;}
        
        FileOutputStream fos = null;
        OutputStreamWriter osr = null;
        BufferedWriter bufferedWriter = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            osr = new OutputStreamWriter(fos);
            bufferedWriter = new BufferedWriter(osr);
           
            for (int i = 0; i < titleContainer.size(); i++) {
                TitleObject to = titleContainer.get(i);
                String delim = ",";
                // Builds the line in the order load expects. The last field has no trailing comma,
                // so each line holds 12 delimiters and splits back into 13 fields as long as no
                // value itself contains a comma.
                String titleObjectInfo = to.title_name + delim;
                
                // Visibility is written as 1 or 0, which load maps back to true or false.
                if (to.title_visible) {
                    titleObjectInfo += "1" + delim;
                }
                else if (to.title_visible == false){
                    titleObjectInfo += "0" + delim;
                }
                titleObjectInfo += to.title_duration + delim;
                titleObjectInfo += to.title_date_time + delim;
                titleObjectInfo += to.playbackCount + delim;
                titleObjectInfo += to.groupPlaybackCount + delim;
                titleObjectInfo += to.title_url + delim;
                titleObjectInfo += to.storage_medium + delim;
                titleObjectInfo += to.bbr_content_id + delim;
                titleObjectInfo += Integer.toString(to.title_type) + delim;
                titleObjectInfo += Integer.toString(to.title_grouping) + delim;
                titleObjectInfo += to.groupId + delim;
                titleObjectInfo += to.groupTitleName;
                
                bufferedWriter.write(titleObjectInfo);
                bufferedWriter.write('\n');
            }
            // Pushes buffered text to the file stream inside the try, so write errors still land
            // in the catch blocks below.
            bufferedWriter.flush();
        } catch (FileNotFoundException e) {
            Log.e("RecListFileHelper", e.getMessage());
        } catch (IOException e1) {
            Log.e("RecListFileHelper", e1.getMessage());
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Log.e("RecListFileHelper", e.getMessage());
                }
            } else if (osr != null) {
                try {
                    osr.close();
                } catch (IOException e) {
                    Log.e("RecListFileHelper", e.getMessage());
                }    
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("RecListFileHelper", e.getMessage());
                }
            }
        }    
    }
    
    /**
     * Returns Context.deleteFile's result, which is true only when the file existed and was
     * removed; null arguments give false.
     */
    public static boolean delete (Context context, String fileName) {
        if (context == null) {return false;} 
        if (fileName == null) {return false;}
        
        return context.deleteFile(fileName);
    }
    
}
