package com.zennolor.avc.diga.digaplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * {@link BaseAdapter} class for Main List of Recordings
 * implementing ViewHolder design pattern 
 */
public class TitleObjectAdapter extends BaseAdapter {
	
	private LayoutInflater inflator;

	/**
	 * The adapter's own list. Callers' lists are copied in, so later changes to them show only
	 * after updateTitleObjects, but the TitleObject instances themselves are shared.
	 */
	private ArrayList<TitleObject> titleObjects;
	
	private boolean groupSignAllowed;
	
	private boolean layoutSmall;
	
    /**
     * View holder including all the UI resources for the main list items
     */
    class ViewHolder {
        TextView title_name;
        TextView title_duration;
        TextView title_date;
        ImageView title_grouping;
        ImageView title_notViewed;		// viewing status, always hidden
    }
	
	public TitleObjectAdapter(Context context, ArrayList<TitleObject> titleObjects, boolean groupSignAllowed, boolean layoutSmall) {
		super();
		// Get an inflator
		inflator = LayoutInflater.from(context);
		// Create the list of title objects
		this.titleObjects = new ArrayList<TitleObject>();
		// Copies the elements one by one; a null list throws.
		for (int iIter = 0; iIter < titleObjects.size(); iIter++){
			this.titleObjects.add(titleObjects.get(iIter));
		}
		// Is group sign allowed?
		this.groupSignAllowed = groupSignAllowed;
		// Layout small or large?
		this.layoutSmall = layoutSmall;
	}
	
	/**
	 * Update the title objects upon a list update
	 * @param newTitleObjects
	 */
	public void updateTitleObjects(ArrayList<TitleObject> newTitleObjects){
		// Replaces the contents but does not refresh the view; the caller must call
		// notifyDataSetChanged afterwards.
		titleObjects.clear();
		for (int iIter = 0; iIter < newTitleObjects.size(); iIter++){
			titleObjects.add(newTitleObjects.get(iIter));
		}
	}

	@Override
	public int getCount() {
		return titleObjects.size();
	}

	@Override
	public TitleObject getItem(int position) {
		return titleObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable across list updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		View v = convertView;
		// Reuse convertView to avoid inflation when available
		if (v == null){
			// layoutSmall is fixed for the adapter's lifetime, so every recycled row has the same
			// layout and the holder cast below always matches.
			if (this.layoutSmall){
				// Inflate new row when not available
				v = inflator.inflate(R.layout.main_list_rec_item_small, parent, false);
			}
			else{
				// Inflate new row when not available
				v = inflator.inflate(R.layout.main_list_rec_item, parent, false);
			}
			// Create holder of all elements of a list row
			holder = new ViewHolder();
			holder.title_name = (TextView)v.findViewById(R.id.title_name);
			holder.title_duration = (TextView)v.findViewById(R.id.title_duration);
			holder.title_date = (TextView)v.findViewById(R.id.title_date_time);
			holder.title_grouping = (ImageView)v.findViewById(R.id.title_grouping);
			holder.title_notViewed = (ImageView)v.findViewById(R.id.title_notViewed);
			// Hidden once at inflation and never shown again in this adapter, so recycled rows
			// keep it hidden.
			holder.title_notViewed.setVisibility(View.INVISIBLE);
			// Remember the handles
			v.setTag(holder);
		}
		else{
			// Just grab the holder
			holder = (ViewHolder)v.getTag();
		}
		
		// Get new title object for this position
		TitleObject titleObject = getItem(position);
	
		// Set the values in the elements
		holder.title_duration.setText(titleObject.getTitle_duration());
		// The date is parsed on every bind; a malformed date string throws during getView.
		holder.title_date.setText(titleObject.getTitle_date_time());
		// Color them
		holder.title_duration.setTextColor(Color.WHITE);
		holder.title_date.setTextColor(Color.WHITE);
		// Check if group sign allowed
		if (groupSignAllowed){
			// Check if this is a group object
			if (titleObject.getTitle_grouping() == TitleObject.MAIN_GROUP){
				// Group: Set group name instead of title name, show group icon, hide display of single object
				holder.title_name.setText(titleObject.getGroupTitleName());
				holder.title_grouping.setVisibility(View.VISIBLE);
				holder.title_duration.setVisibility(View.GONE);
				holder.title_date.setVisibility(View.GONE);
			}
			else{
				// No group or member of group: hide group icon and show single object
				holder.title_name.setText(titleObject.getTitle_name());
				holder.title_grouping.setVisibility(View.GONE);
				holder.title_duration.setVisibility(View.VISIBLE);
				holder.title_date.setVisibility(View.VISIBLE);
			}
		}
		else{	// Group sign not allowed: show title name, but hide group icon
			holder.title_name.setText(titleObject.getTitle_name());
			holder.title_grouping.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Only delegates to BaseAdapter.
		super.notifyDataSetChanged();
	}
}
