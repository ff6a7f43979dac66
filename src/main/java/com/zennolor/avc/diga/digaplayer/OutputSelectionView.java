/*
 * Shows a list screen with two output choices, mobile and TV, and marks the one whose index equals
 * the output source stored in SharedObjectsApp. Tapping an entry stores its list position as the
 * new output source. It then opens the recording list when the RootMenu extra is 0, or the channel
 * list otherwise, and closes this screen.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class OutputSelectionView extends ListActivity {
	
	/**
	 * Stays -1 when no extras are passed, and that value leads to the channel list in changeMenu.
	 */
	int rootMenu = -1;

    private ArrayList<String> list;
    private ArrayList<SubmenuObject> outputList;
    private SubmenuObject entry = null;
    private SubmenuObjectAdapter adapter;
    
    private int outputSource; 

	private TextView label;	
	
	private SharedObjectsApp sharedObjs = null;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submenu);
      
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null) {         
			rootMenu = extras.getInt("RootMenu");	
        }
		
        label = (TextView)findViewById(R.id.label);
        label.setText(getString(R.string.output_selection_Label));
        
        sharedObjs = (SharedObjectsApp) getApplication();
        outputSource = sharedObjs.getOutputSource();
        
        list = new ArrayList<String>();
        
        list.add(getString(R.string.output_selection_Mobile));
        list.add(getString(R.string.output_selection_TV));
        
        outputList = new ArrayList<SubmenuObject>();
        
        // List index doubles as the output source code, 0 for mobile and 1 for TV. A stored value
        // outside 0..1 leaves no entry marked.
        for (int i=0;i<list.size(); i++) {
        	
        	if(outputSource==i){
        		entry = new SubmenuObject(list.get(i), true);
        	}
        	else {
        		entry = new SubmenuObject(list.get(i), false);
        	}
        	outputList.add(entry);
        }
        
        adapter = new SubmenuObjectAdapter(this, outputList);

        setListAdapter(adapter);

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view,
                                  int position, long id) {
            // The position is saved before navigating, so the next screen already sees the new
            // output source.
            sharedObjs.setOutputSource(position);
            changeMenu(position);
          }
        });        
    }
 
    private void changeMenu(int position){    
    	if (rootMenu==0) {
    		Intent myIntent = new Intent(this, RecordingListView.class);
    		startActivity(myIntent); 
    		// finish removes this screen from the back stack, so pressing back does not return to
    		// the selection list.
    		finish();
    	}
    	else {
    		Intent myIntent = new Intent(this, ChannelListView.class);
    		startActivity(myIntent); 
    		finish();    		
    	}
    }
}
