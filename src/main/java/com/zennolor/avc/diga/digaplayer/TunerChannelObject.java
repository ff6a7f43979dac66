package com.zennolor.avc.diga.digaplayer;

/**
 * One tuner channel and its current event. The getters for event name, start and end reshape the
 * stored text.
 */
public class TunerChannelObject {
	
	String channel_name;
	String channel_nr;
	String channel_id;
	int channel_type;
	String now_event_name;
	String now_event_start;
	String now_event_end;
	
	public TunerChannelObject(String channel_name,
								String channel_nr,
								String channel_id,
								int channel_type,
								String now_event_name,
								String now_event_start,
								String now_event_end) {
		this.channel_name = channel_name;
		this.channel_nr = channel_nr;
		this.channel_id = channel_id;
		this.channel_type = channel_type;
		this.now_event_name = now_event_name;
		this.now_event_start = now_event_start;
		this.now_event_end = now_event_end;
	}

	/**
	 * @return the channel name
	 */
	public String getChannel_name() {
		return channel_name;
	}

	/**
	 * @param channel_name the channel name to set
	 */
	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}
	
	/**
	 * @return the channel number
	 */
	public String getChannel_nr() {
		return channel_nr;
	}

	/**
	 * @param channel_number the channel number to set
	 */
	public void setChannel_nr(String channel_number) {
		this.channel_nr = channel_number;
	}
	
	/**
	 * @return the channel_id
	 */
	public String getChannel_id() {
		return channel_id;
	}

	/**
	 * @param channel_id the channel_id to set
	 */
	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}
	
	/**
	 * @return the channel_type
	 */
	public int getChannel_type() {
		return channel_type;
	}

	/**
	 * @param channel_type the channel_type to set
	 */
	public void setChannel_type(int channel_type) {
		this.channel_type = channel_type;
	}

	/**
	 * @return the now_event_name
	 */
	public String getNow_event_name() {
		// Same decoding chain as the title name, longest "&amp;" chain first. The decoded text is
		// written back, so repeated calls decode again. A null event name throws.
		now_event_name = now_event_name.replace("&amp;amp;amp;", "&");
		now_event_name = now_event_name.replace("&amp;amp;", "&");
		now_event_name = now_event_name.replace("&amp;", "&");
		now_event_name = now_event_name.replace("&amp;apos;", "'");
		now_event_name = now_event_name.replace("&lt;", "<");
		now_event_name = now_event_name.replace("&gt;", ">");
		now_event_name = now_event_name.replace("&apos;", "'");
		now_event_name = now_event_name.replace("&quot;", "\"");
		return now_event_name;
	}

	/**
	 * @param now_event_name the now_event_name to set
	 */
	public void setNow_event_name(String now_event_name) {
		this.now_event_name = now_event_name;
	}
	
	/**
	 * @return the now_event_start
	 */
	public String getNow_event_start() {
		// Only a 'T' after position 0 triggers reformatting; otherwise the raw string is returned.
		// Once inside, a date without two '-' or fewer than 5 characters after the 'T' throws.
		int t = now_event_start.indexOf('T');
		if(t > 0) {
			String date = now_event_start.substring(0, t);
			int q1 = date.indexOf('-');
			String yyyy = date.substring(0, q1);
			int q2 = date.indexOf('-', q1+1);
			String mm = date.substring(q1+1, q2);
	        date = date.substring(q2+1, date.length()) + "." + mm + "." + yyyy;
	        // "YYYY-MM-DDThh:mm..." becomes "DD.MM.YYYY  hh:mm - ". The trailing " - " is there
	        // for the end time that the adapter appends.
	        return date + "  " + now_event_start.substring(t+1,t+6).replace('-', '/') + " - ";
		}
		return now_event_start;
	}

	/**
	 * @param now_event_start the now_event_start to set
	 */
	public void setNow_event_start(String now_event_start) {
		this.now_event_start = now_event_start;
	}
	
	/**
	 * @return the now_event_end
	 */
	public String getNow_event_end() {
		// Keeps only the 5 characters after the 'T' (hh:mm); the date part of the end time is
		// dropped.
		int t = now_event_end.indexOf('T');
		if(t > 0) {
	        return now_event_end.substring(t+1,t+6).replace('-', '/');
		}
		return now_event_end;
	}

	/**
	 * @param now_event_end the now_event_end to set
	 */
	public void setNow_event_end(String now_event_end) {
		this.now_event_end = now_event_end;
	}
	
}
