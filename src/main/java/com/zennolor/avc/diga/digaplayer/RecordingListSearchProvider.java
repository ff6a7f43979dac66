/*
 * Answers search-suggestion queries for recorded titles as a read-only ContentProvider. query
 * accepts only the two search_suggest_query URI forms and takes the text after the first path
 * segment. It looks that text up in the RecordingListSearch prefix index and turns each hit into a
 * four-column MatrixCursor row. Any selection, selection arguments or sort order is rejected, and
 * insert, delete and update always throw.
 */
package com.zennolor.avc.diga.digaplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class RecordingListSearchProvider extends ContentProvider {
    
    
    /**
     * -1 is the code match returns for URIs that fit no registered pattern, so those fall through
     * to the final throw in query.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);
    
    private static final String AUTHORITY = "com.zennolor.avc.diga.digaplayer.RecordingListSearchProvider";
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException();
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException();
        }
        
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException();
        }
        
        int match = uriMatcher.match(uri);
        
        switch (match) {
        case 0:
            String query = null;
            
            // A bare search_suggest_query URI leaves query null. For .../search_suggest_query/ab
            // the segments are search_suggest_query and ab, so "ab" is looked up.
            if (uri.getPathSegments().size() > 1)
                query = uri.getLastPathSegment();
            return getSearchSuggestions(query);
        }
        
        throw new IllegalArgumentException();
    }
    
    private Cursor getSearchSuggestions(String query) {
        ArrayList<TitleObject> suggestionList;
        
        // A null query looks up the empty key, which the index never stores, so the cursor comes
        // back empty.
        if (query == null) {
            suggestionList = RecordingListSearch.getInstance().getObjFromHashmap("");
        } else {
            suggestionList = RecordingListSearch.getInstance().getObjFromHashmap(query);
        }
        
        // Row ids count up from 0 within this cursor.
        long id = 0L;
        
        MatrixCursor suggestions = new MatrixCursor(SUGGEST_COLUMNS);
        
        if (suggestionList != null) {
            for (int i = 0; i < suggestionList.size(); i++) {
                suggestions.addRow(getDisplayObject(id++, suggestionList.get(i)));
            }
        }
        
        return suggestions;
    }
    
    /**
     * Values follow the SUGGEST_COLUMNS order: the id, the title as the first line, duration and
     * date/time joined by five spaces as the second line, and the title again as intent data.
     */
    private Object[] getDisplayObject(long id, TitleObject titleObj) {
        return new Object[] {
                Long.valueOf(id),
                titleObj.getTitle_name(),
                titleObj.getTitle_duration() + "     " + titleObj.getTitle_date_time(),
                titleObj.getTitle_name()
                };
    }
    
    /**
     * Reports the search-suggestion directory MIME type for both registered URI forms and null for
     * anything else.
     */
    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        
        switch (match) {
        case 0:
            return "vnd.android.cursor.dir/vnd.android.search.suggest";
        }
        
        return null;
    }
    
    static {
        // Both forms share code 0, the only case query and getType handle.
        uriMatcher.addURI(AUTHORITY, "search_suggest_query", 0);
        uriMatcher.addURI(AUTHORITY, "search_suggest_query/*", 0);
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean onCreate() {
        return true;
    }
    
    /**
     * Column names of the search suggestion contract, in the order getDisplayObject fills them.
     */
    private static final String[] SUGGEST_COLUMNS = { "_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data" };
    
}
