/*
 * Turns the device list kept by DeviceListView into rows for an Android list view. It copies three
 * parallel lists (names, URLs and remote_invalid strings) into DeviceObject rows and draws each
 * row through a recycled view holder. The constructor takes the first copy, and
 * updateDeviceObjects rebuilds it. After an update the caller still has to call
 * notifyDataSetChanged for the list to redraw, because the update does not call it. A row whose
 * remote_invalid text is non-empty is drawn grey and disabled.
 */
package com.zennolor.avc.diga.digaplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceObjectAdapter extends BaseAdapter{

    /**
     * This list object is created once and refilled in place, so its reference never changes after
     * construction.
     */
    private ArrayList<DeviceObject> deviceObjects;
    private LayoutInflater inflator;
    private SharedObjectsApp sharedObjs;    

	
	public DeviceObjectAdapter(Context context){
		inflator = LayoutInflater.from(context);
		deviceObjects = new ArrayList<DeviceObject>();

		String device_name;
		String device_url;
		String remote_invalid;
	    DeviceObject deviceObject;		
		
		// All three lists are read with the same index up to the size of the names list. For
		// example, three names but only two URLs makes get(2) throw IndexOutOfBoundsException.
		int device_cnt = DeviceListView.getDeviceNames().size();
		
		ArrayList<String> deviceNames = DeviceListView.getDeviceNames();
		ArrayList<String> deviceUrls = DeviceListView.getDeviceUrls();
		ArrayList<String> deviceRemoteInvalids = DeviceListView.getDeviceRemoteInvalids();
		
	    for(int i=0; i<device_cnt; i++)
		{
		    device_name = deviceNames.get(i);
		    device_url = deviceUrls.get(i);
		    remote_invalid = deviceRemoteInvalids.get(i);
		
		    deviceObject = new DeviceObject(device_name, device_url, remote_invalid);
		    deviceObjects.add(deviceObject);
		}
	}

	public void updateDeviceObjects()
	{
		String device_name;
		String device_url;
		String remote_invalid;
	    DeviceObject deviceObject;
	    
	    int device_cnt = DeviceListView.getDeviceNames().size();
		
		ArrayList<String> deviceNames = DeviceListView.getDeviceNames();
		ArrayList<String> deviceUrls = DeviceListView.getDeviceUrls();
		ArrayList<String> deviceRemoteInvalids = DeviceListView.getDeviceRemoteInvalids();
		
		// The new rows are built in a separate list first, so if any get throws, deviceObjects
		// keeps its old rows instead of being left empty.
		ArrayList<DeviceObject> updateDeviceObjects = new ArrayList<DeviceObject>();

	    
	    for(int i=0; i<device_cnt; i++) {
    	
    		device_name = deviceNames.get(i);
	    	device_url = deviceUrls.get(i);
	    	remote_invalid = deviceRemoteInvalids.get(i);

	    	deviceObject = new DeviceObject(device_name, device_url, remote_invalid);
	    	updateDeviceObjects.add(deviceObject);
	    }
	    
	    // Clearing and refilling keeps the same list object rather than swapping in the new one.
	    deviceObjects.clear();
	    
	    for(int i=0; i<updateDeviceObjects.size(); i++) {
	    	deviceObjects.add(updateDeviceObjects.get(i));
	    }
	    
	}
	
	@Override
	public int getCount() {
		return deviceObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so an ID can refer to a different device after
		// updateDeviceObjects.
		return position;
	}

	/**
	 * Caches a row's two TextViews so that findViewById runs once per inflated row, not on every
	 * bind.
	 */
	class ViewHolder{
		TextView device_name;
		TextView remote_valid;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// convertView is null only when the list has no recycled row to offer. The new holder is
		// stored as the view's tag and read back when that view is reused.
		if (convertView == null){
			convertView = inflator.inflate(R.layout.diga_list_item, parent,false);
			holder = new ViewHolder();
			
			holder.device_name = (TextView) convertView.findViewById(R.id.diga_name);
			holder.remote_valid = (TextView) convertView.findViewById(R.id.valid);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		DeviceObject deviceObject = (DeviceObject) getItem(position);
		holder.device_name.setText(deviceObject.getDevice_name());

		holder.remote_valid.setText(deviceObject.getRemote_invalid());
		// Any non-empty remote_invalid string disables the row and greys both texts. The empty
		// string keeps the row enabled. The string is shown in the second TextView either way.
		if(!(deviceObject.getRemote_invalid().equals(""))) {
			convertView.setEnabled(false);
			convertView.setClickable(false);
			holder.device_name.setTextColor(Color.GRAY);
			holder.remote_valid.setTextColor(Color.GRAY);
			Log.d("DeviceObjectAdapter", "getRemote_invalid=false");
		} else {
			// A recycled row may come from an invalid device, so it is enabled again.
			convertView.setEnabled(true);
			// Resets the name colour from the diganame resource, because a recycled row may still
			// be grey from the branch above.
			holder.device_name.setTextColor(convertView.getResources().getColor(R.color.diganame));
		}

		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
