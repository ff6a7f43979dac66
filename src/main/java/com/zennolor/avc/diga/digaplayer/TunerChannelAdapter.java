package com.zennolor.avc.diga.digaplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * {@link BaseAdapter} class for the list of tuner channels
 * implementing ViewHolder design pattern 
 */
public class TunerChannelAdapter extends BaseAdapter {
	
	private LayoutInflater inflator;

	/**
	 * The adapter's own copy of the channel list; it is filled in the constructor and refilled
	 * only by updateChannelObjects.
	 */
	private ArrayList<TunerChannelObject> channelObjects;
	
	// Flag that indicates if the power is on
    private static boolean powerIsOn = true;
	
	// Current playing position, used to activate highlighting of color and icon
	private int currPos;
	
	// Layout dialog or main list
	private boolean layoutDialog;
	
    /**
     * View holder including all the UI resources for the channel list items
     */
    class ViewHolder {
        TextView channel_name;
        TextView channel_nr;
        ImageView channel_selected;
        TextView event_start_end_time;
        TextView event_name;
    }
	
	public TunerChannelAdapter(Context context, ArrayList<TunerChannelObject> channelObjects, int currPos, boolean layoutDialog) {
		super();
		// Get an inflator
		inflator = LayoutInflater.from(context);
		// Create the list of channel objects
		this.channelObjects = new ArrayList<TunerChannelObject>();
		// Copies the elements one by one; a null list throws.
		for (int iIter = 0; iIter < channelObjects.size(); iIter++){
			this.channelObjects.add(channelObjects.get(iIter));
		}
		// Set current position
		this.currPos = currPos;
		// Layout dialog or main list?
		this.layoutDialog = layoutDialog;
	}
	
	/**
	 * Update the channel objects upon a list update
	 * @param newChannelObjects
	 * @param newCurrPos
	 */
	public void updateChannelObjects(ArrayList<TunerChannelObject> newChannelObjects, int newCurrPos){
		channelObjects.clear();
		for (int iIter = 0; iIter < newChannelObjects.size(); iIter++){
			channelObjects.add(newChannelObjects.get(iIter));
		}
		// The list and the highlight index are replaced together, so they stay consistent. The
		// view still needs notifyDataSetChanged to redraw.
		currPos = newCurrPos;
	}

	@Override
	public int getCount() {
		return channelObjects.size();
	}

	@Override
	public TunerChannelObject getItem(int position) {
		return channelObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it is not stable across updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		View v = convertView;
		// Reuse convertView to avoid inflation when available
		if (v == null){
			// layoutDialog never changes after construction, so recycled rows always share one
			// layout.
			if (this.layoutDialog){
				// Inflate new row when not available
				v = inflator.inflate(R.layout.main_list_tuner_item_dialog, parent, false);
			}
			else{
				// Inflate new row when not available
				v = inflator.inflate(R.layout.main_list_tuner_item, parent, false);
			}
			// Create holder of all elements of a list row
			holder = new ViewHolder();
			holder.channel_name = (TextView)v.findViewById(R.id.service_name);
			holder.channel_nr = (TextView)v.findViewById(R.id.service_number);
			holder.channel_selected = (ImageView)v.findViewById(R.id.service_selected);
			holder.event_start_end_time = (TextView)v.findViewById(R.id.event_start_end_time);
			holder.event_name = (TextView)v.findViewById(R.id.event_name);
			// Remember the handles
			v.setTag(holder);
		}
		else{
			// Just grab the holder
			holder = (ViewHolder)v.getTag();
		}
		
		// Get new tuner channel object for this position
		TunerChannelObject channelObject = getItem(position);
	
		// Set the values in the elements
		holder.channel_name.setText(channelObject.getChannel_name());
		holder.channel_nr.setText(channelObject.getChannel_nr());
		// The start getter ends in " - " and the end getter returns only hh:mm, giving "DD.MM.YYYY
		// hh:mm - hh:mm". Values without a 'T' are joined as they are.
		holder.event_start_end_time.setText(channelObject.getNow_event_start() + channelObject.getNow_event_end());
		holder.event_name.setText(channelObject.getNow_event_name());
		// Check if currently active channel
		if (currPos == position){
			// Select icon
			holder.channel_selected.setVisibility(View.VISIBLE);
			// Color in blue
			holder.channel_name.setTextColor(Color.parseColor("#6DA9FF"));
			holder.channel_nr.setTextColor(Color.parseColor("#6DA9FF"));
			holder.event_start_end_time.setTextColor(Color.parseColor("#6DA9FF"));
			holder.event_name.setTextColor(Color.parseColor("#6DA9FF"));
			// Bold font
			holder.channel_name.setTypeface(null, Typeface.BOLD);
			holder.channel_nr.setTypeface(null, Typeface.BOLD);
			holder.event_start_end_time.setTypeface(null, Typeface.BOLD);
			holder.event_name.setTypeface(null, Typeface.BOLD);
		}
		else{			
			holder.channel_selected.setVisibility(View.INVISIBLE);
			// Color in yellow
			holder.channel_name.setTextColor(Color.parseColor("#FFC100"));
			holder.channel_nr.setTextColor(Color.parseColor("#FFC100"));
			holder.event_start_end_time.setTextColor(Color.WHITE);
			holder.event_name.setTextColor(Color.WHITE);
			// Normal font
			holder.channel_name.setTypeface(null, Typeface.NORMAL);
			holder.channel_nr.setTypeface(null, Typeface.NORMAL);
			holder.event_start_end_time.setTypeface(null, Typeface.NORMAL);
			holder.event_name.setTypeface(null, Typeface.NORMAL);
		}
		
		return v;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
