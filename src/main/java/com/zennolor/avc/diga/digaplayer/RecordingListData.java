/*
 * Holds the app's in-memory list of recorded titles and fills it from three sources: a network
 * search against the device's control URL, the private file "RecList" through RecListFileHelper,
 * or a list handed in by the caller. The query methods filter that shared list by storage medium,
 * by visibility and by grouping. Medium 0 means a value exactly equal to "HDD", and medium 1 means
 * one containing "USB-HDD". Until refreshRecListAll, loadFromNVM or storeRecListAll sets the list,
 * it is null and every query returns null. Refreshing does not persist; storeRecListAll or
 * storeToNVM writes the current list to the file.
 */
package com.zennolor.avc.diga.digaplayer;

import java.net.URL;
import java.util.ArrayList;

public class RecordingListData {
    
    private static final String TAG = "RecordingListData";
    
    private BrowserAndParser browser;

    /**
     * Shared cache read by every query; the filtered lists they return hold the same TitleObject
     * instances as this list.
     */
    ArrayList<TitleObject> recListAll;

    private SharedObjectsApp sharedObjs;
    
    public RecordingListData(BrowserAndParser browserParser,  SharedObjectsApp sharedObject) {
        browser = browserParser;
        recListAll = null;
        sharedObjs = sharedObject;
    }
    
    /**
     * Returns the cached list itself, which is null while nothing has been fetched or loaded.
     */
    public ArrayList<TitleObject> checkRecListAll() {
        return recListAll;
    }
    
    /**
     * Returns every visible title on the chosen medium, grouped or not, in cache order. A type
     * other than 0 or 1 gives an empty list, and a null cache gives null. Because type 0 needs an
     * exact "HDD" match, a "USB-HDD" title is never returned for type 0.
     */
    public ArrayList<TitleObject> getRecListAll(int type) {
        ArrayList<TitleObject> titles = null;
        
        if (this.recListAll != null) {
            titles = new ArrayList<TitleObject> ();

            if (type == 0) {
                for (int i = 0; i < this.recListAll.size(); i++) {
                    if (this.recListAll.get(i).getStorage_medium().equals("HDD")) {
                        if (this.recListAll.get(i).isTitle_visible()) {
                            titles.add (this.recListAll.get(i));
                        }
                    }
                }
            }
            else if (type == 1) {
                for (int i = 0; i < this.recListAll.size(); i++) {
                    if (this.recListAll.get(i).getStorage_medium().indexOf("USB-HDD") != -1) {
                        if (this.recListAll.get(i).isTitle_visible()) {
                            titles.add (this.recListAll.get(i));
                        }
                    }
                }
            }
        }
        return titles;
    }
    
    
    
    /**
     * Uses the same filter as getRecListAll but keeps only ungrouped titles and group main
     * entries, the rule visibleInMainList applies to a single title. Group members are reached
     * through getRecListGrouping instead.
     */
    public ArrayList<TitleObject> getRecList(int type) {
        ArrayList<TitleObject> titles = null;
        
        if (this.recListAll != null) {
            titles = new ArrayList<TitleObject> ();

            if (type == 0) {
                for (int i = 0; i < this.recListAll.size(); i++) {
                    if (this.recListAll.get(i).getStorage_medium().equals("HDD")) {
                        if (this.recListAll.get(i).getTitle_grouping() == TitleObject.NO_GROUP || this.recListAll.get(i).getTitle_grouping() == TitleObject.MAIN_GROUP) {
                            if (this.recListAll.get(i).isTitle_visible()) {
                                titles.add (this.recListAll.get(i));
                            }
                        }
                    }
                }
            }
            else if (type == 1) {
                for (int i = 0; i < this.recListAll.size(); i++) {
                    if (this.recListAll.get(i).getStorage_medium().indexOf("USB-HDD") != -1) {
                        if (this.recListAll.get(i).getTitle_grouping() == TitleObject.NO_GROUP || this.recListAll.get(i).getTitle_grouping() == TitleObject.MAIN_GROUP) {
                            if (this.recListAll.get(i).isTitle_visible()) {
                                titles.add (this.recListAll.get(i));
                            }
                        }
                    }
                }
            }
        }

        return titles;
    }
    
    /**
     * Lists the visible titles on the medium whose group id equals groupId, including the group's
     * main entry. A null groupId matches nothing, since String.equals returns false for null.
     */
    public ArrayList<TitleObject> getRecListGrouping(int type, String groupId) {
        ArrayList<TitleObject> titles = null;
        
        if (this.recListAll != null) {
            titles = new ArrayList<TitleObject> ();

            if (type == 0) {
                for (int i = 0; i < this.recListAll.size(); i++) {
                    if (this.recListAll.get(i).getStorage_medium().equals("HDD")
                            && this.recListAll.get(i).getGroupId().equals(groupId)) {
                        if (this.recListAll.get(i).isTitle_visible()) {
                            titles.add (this.recListAll.get(i));
                        }
                    }
                }
            }
            else if (type == 1) {
                for (int i = 0; i < this.recListAll.size(); i++) {
                    if (this.recListAll.get(i).getStorage_medium().indexOf("USB-HDD") != -1
                            && this.recListAll.get(i).getGroupId().equals(groupId)) {
                        if (this.recListAll.get(i).isTitle_visible()) {
                            titles.add (this.recListAll.get(i));
                        }
                    }
                }
            }
        }

        return titles;
    }

    
    /**
     * Returns the group title name stored on the first MAIN_GROUP entry of that group on the
     * medium, whether or not it is visible. Returns null when there is no such entry or no cache.
     */
    public String getRecListGroupingName(int storageMedium, String groupId) {
        String name = null;
        
        if (this.recListAll != null) {
            if (storageMedium == 0) {
                for (int i = 0; i < this.recListAll.size(); i++) {
                    if (this.recListAll.get(i).getStorage_medium().equals("HDD")
                            && this.recListAll.get(i).getGroupId().equals(groupId)) {
                        if (this.recListAll.get(i).getTitle_grouping() == TitleObject.MAIN_GROUP) {
                            name = this.recListAll.get(i).getGroupTitleName();
                            break;
                        }
                    }
                }
            }
            else if (storageMedium == 1) {
                for (int i = 0; i < this.recListAll.size(); i++) {
                    if (this.recListAll.get(i).getStorage_medium().indexOf("USB-HDD") != -1
                            && this.recListAll.get(i).getGroupId().equals(groupId)) {
                        if (this.recListAll.get(i).getTitle_grouping() == TitleObject.MAIN_GROUP) {
                            name = this.recListAll.get(i).getGroupTitleName();
                            break;
                        }
                    }
                }
            }
        }
        return name;
    }

    /**
     * Replaces the cache with a fresh network fetch; the result is not written to the file.
     */
    public void refreshRecListAll() {
        this.recListAll = performSearchAction(this.browser);
    }
    
    /**
     * Sets the cache and writes it to the file at once. A null list clears the cache but leaves
     * the file as it was, because save returns early on null.
     */
    public void storeRecListAll(ArrayList<TitleObject> recListAll) {
        this.recListAll = recListAll;
        this.storeToNVM();
    }

    /**
     * Fetches titles one at a time with requestSearch(index, 1, host, port) against the host and
     * port of the device's control URL. Item 0 comes first and supplies both a title and the total
     * match count; items 1 to total-1 follow. Each item gets up to three attempts, the third after
     * a 2 s sleep, and an item still unreadable after that is left out, so the list can be shorter
     * than the count. For a total of 5, at least five requests are made and at most fifteen.
     */
    private ArrayList<TitleObject> performSearchAction(BrowserAndParser browser) {
        String cpURL = this.sharedObjs.getDevice().getIppltvControlURL();
        
        ArrayList<TitleObject> recs = new ArrayList<TitleObject>();
        URL url=null;
        try {
            url = new URL (cpURL);
        } catch (Exception e) {
            return this.recListAll;
        }
        
        String responseEmptyCheck = browser.requestSearch(0, 1, url.getHost(), Integer.toString(url.getPort()));
        
        Log.d(TAG, "RESULT 0 IS = " + responseEmptyCheck);
        
        TitleObject checkObj = BrowserAndParser.getOneRecContentBySearch(responseEmptyCheck);
        
        // Item 0 is retried when the response is flagged corrupt or yields no title, and the
        // second retry waits 2 s first. An interrupted sleep is swallowed and the request goes
        // ahead.
        if (BrowserAndParser.isSearchResultCorrupt(responseEmptyCheck) || checkObj == null) {
            Log.d(TAG, " !!!!!!!!!!!!!!!! RETRY ITEM NR 0");
            responseEmptyCheck = browser.requestSearch(0, 1, url.getHost(), Integer.toString(url.getPort()));
            
            boolean corruptEmptyCheck = BrowserAndParser.isSearchResultCorrupt(responseEmptyCheck);
            
            checkObj = BrowserAndParser.getOneRecContentBySearch(responseEmptyCheck);
            
            if (corruptEmptyCheck || checkObj == null) {
                Log.d(TAG, " !!!!!!!!!!!!!!!! SECOND RETRY ITEM NR 0");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                
                responseEmptyCheck = browser.requestSearch(0, 1, url.getHost(), Integer.toString(url.getPort()));
                checkObj = BrowserAndParser.getOneRecContentBySearch(responseEmptyCheck);
            }
        }
        
        // Parses whichever item-0 response came last, so checkObj matches responseEmptyCheck no
        // matter which branch ran.
        checkObj = BrowserAndParser.getOneRecContentBySearch(responseEmptyCheck);
        
        if (checkObj != null) {
            recs.add(checkObj);
        }
        
        String response = responseEmptyCheck;
        // The count comes from the last item-0 response; when it is 0 or 1 the loop below does not
        // run and at most item 0 is returned.
        int totalMatches = BrowserAndParser.getTotalMatches(response);
        Log.d(TAG, "TOTAL MATCHES = " + totalMatches);


        for (int i = 1; i < totalMatches ; i++) {

            String responseLocal = browser.requestSearch(i, 1, url.getHost(), Integer.toString(url.getPort()));

            Log.d(TAG, "RESULT " + i + " IS = " + responseLocal);
            
            checkObj = BrowserAndParser.getOneRecContentBySearch(responseLocal);
            
            // Items after 0 are retried only on a missing title, without the corruption check used
            // for item 0.
            if (checkObj == null) {
                Log.d(TAG, "!!!!!!!!!!!!!!  RETRY ITEM NR " + i);
                responseLocal = browser.requestSearch(i, 1, url.getHost(), Integer.toString(url.getPort()));
                checkObj = BrowserAndParser.getOneRecContentBySearch(responseLocal);
                
                if (checkObj == null) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                    }
                    Log.d(TAG, "!!!!!!!!!!!!!! SECOND RETRY ITEM NR " + i);
                    responseLocal = browser.requestSearch(i, 1, url.getHost(), Integer.toString(url.getPort()));
                    checkObj = BrowserAndParser.getOneRecContentBySearch(responseLocal);
                }
            }
            
            response = response + responseLocal;
            
            if (checkObj != null) {
                recs.add(checkObj);
            }
        }

        return recs;
    }
    
    /**
     * Replaces the cache with the file's content, which becomes null when the file is missing or
     * unreadable. Returns true in every case, so the result says nothing about success;
     * checkRecListAll shows whether a list was loaded.
     */
    public boolean loadFromNVM() {
        Log.i(TAG, "LOAD REC DATA FROM NVM !!! ");
        this.recListAll = RecListFileHelper.load(this.sharedObjs.getContext(), "RecList");
        return true;
    }
    
    /**
     * Writes the current cache to "RecList"; nothing is written when the cache is null. Always
     * returns true.
     */
    public boolean storeToNVM() {
        Log.i(TAG, "STORE REC DATA TO NVM !!! ");
        RecListFileHelper.save(this.sharedObjs.getContext(), "RecList", this.recListAll);
        return true;
    }

    /**
     * Removes the file and returns whether Context.deleteFile removed it. The in-memory cache
     * stays as it is.
     */
    public boolean deleteFromNVM() {
        boolean result = RecListFileHelper.delete(this.sharedObjs.getContext(), "RecList");
        Log.i(TAG, "ERASE REC DATA FROM NVM !!! RETURNS " + result);
        return result;
    }
    
    /**
     * True for a visible title that is ungrouped or a group's main entry. This is the same test
     * getRecList applies, without the storage medium.
     */
    public static boolean visibleInMainList(TitleObject title) {
        return ((title.getTitle_grouping() == TitleObject.NO_GROUP || title.getTitle_grouping() == TitleObject.MAIN_GROUP) && title.isTitle_visible());
    }

}
