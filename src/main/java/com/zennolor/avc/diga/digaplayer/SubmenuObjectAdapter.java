/*
 * Supplies submenu rows to a list view, showing each entry's text and a checkmark image only for
 * selected entries. Rows are recycled through a holder kept in the view tag.
 */
package com.zennolor.avc.diga.digaplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SubmenuObjectAdapter extends BaseAdapter {
	
	  /**
	   * Caches a row's child views so recycled rows skip findViewById.
	   */
	  class ViewHolder {
	    TextView submenu_entry;
	    ImageView submenu_selected;
	  }

	private LayoutInflater inflator; //used for the Adaption of the interface
	private ArrayList<SubmenuObject> SubmenuObjects;

	
	/**
	 * Copies the given items into a new list, so later additions or removals on the caller's list
	 * do not reach the adapter.
	 */
	public SubmenuObjectAdapter(Context context, ArrayList<SubmenuObject> list) {
		inflator = LayoutInflater.from(context);
		SubmenuObjects = new ArrayList<SubmenuObject>();
		for (int i = 0; i < list.size(); i++) {
			SubmenuObjects.add(list.get(i));
		}
	}

	@Override
	public int getCount() {
		return SubmenuObjects.size();
	}
	
	@Override
	public Object getItem(int position) {
		return SubmenuObjects.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a new row to inflate; otherwise the recycled row's holder comes
		// from its tag.
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.submenu_item, parent, false);
			holder = new ViewHolder();
			holder.submenu_entry = (TextView) convertView.findViewById(R.id.submenu_entry);
			holder.submenu_selected = (ImageView) convertView.findViewById(R.id.submenu_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SubmenuObject object = (SubmenuObject) getItem(position);
		holder.submenu_entry.setText(object.getSubmenu_entry());
		
		if (object.isSubmenu_selected() == true) {
			holder.submenu_selected.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the image's space, so the rows stay aligned.
			holder.submenu_selected.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

}
