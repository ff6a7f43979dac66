/*
 * Keeps one process-wide index from lower-cased title prefixes to the titles that start with them;
 * addObjToHashmap builds it and getObjFromHashmap reads it. clearHashMap empties it, and adding
 * the same title twice lists it twice under each prefix.
 */
package com.zennolor.avc.diga.digaplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecordingListSearch {
    
    
    private final Map<String, ArrayList<TitleObject>> searchResult;
    
    private static final RecordingListSearch recListSearch = new RecordingListSearch();
    
    private RecordingListSearch() {
        searchResult = new HashMap<String, ArrayList<TitleObject>>();
    }
    
    /**
     * Returned for lookups that miss; it starts as null.
     */
    ArrayList<TitleObject> emptyList = null;
    
    public static RecordingListSearch getInstance() {
        return recListSearch;
    }
    
    public void clearHashMap() {
        searchResult.clear();
    }
    
    // Registers the title under every lower-cased prefix of its name
    public void addObjToHashmap(TitleObject titleObj) {
        int titleLength = titleObj.getTitle_name().length();
        // For "Abc" the keys are "abc", "ab" and "a": a name of n characters is added under n
        // keys, and the empty prefix is never a key.
        for (int i = 0; i < titleLength; i++) {
            String titleStart = titleObj.getTitle_name().substring(0, titleLength - i).toLowerCase();
            
            ArrayList<TitleObject> listInHashmap = searchResult.get(titleStart);
            if (listInHashmap == null) {
                listInHashmap = new ArrayList<TitleObject>();
                searchResult.put(titleStart, listInHashmap);
            }
            listInHashmap.add(titleObj);
        }
    }
    
    /**
     * Lowercases the key and returns the stored list itself, not a copy. An unknown key, including
     * "", returns emptyList.
     */
    public ArrayList<TitleObject> getObjFromHashmap(String key) {
        if (searchResult.get(key.toLowerCase()) == null) {
            return emptyList;
        }
        return searchResult.get(key.toLowerCase());
    }
}
