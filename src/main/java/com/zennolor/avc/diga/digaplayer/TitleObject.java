package com.zennolor.avc.diga.digaplayer;

/**
 * One recording in the title list. Values are kept as strings, and the getters for name and date
 * reshape the stored text rather than just returning it.
 */
public class TitleObject {
	
	String title_name;
	String title_duration;
	String title_date_time;
	boolean title_visible;
	String playbackCount;			// play count
	String groupPlaybackCount;	    // play count of group
	String title_url;
	String resume_point;
	String storage_medium;
	String bbr_content_id;
	int title_type;
	int title_grouping;
	String groupId;					// group id
	String groupTitleName;			// group title name
	
	// Group name formats
	public static final int NO_GROUP = 0;
	public static final int MAIN_GROUP = 1;
	public static final int SUB_GROUP = 2;
	
	// Title type formats
	public static final int TV = 0;
	public static final int RADIO = 1;
	
	public TitleObject(String title_name, boolean title_visible,
				String title_duration, String title_date_time,
				String playbackCount, String groupPlaybackCount, 
				String title_url, String storage_medium,
				String bbr_content_id, 
				int title_type, int title_grouping, String groupId, String groupTitleName) {
		super();
		this.title_name = title_name;
		this.title_duration = title_duration;
		this.title_date_time = title_date_time;
		this.title_visible = title_visible;
		this.playbackCount = playbackCount;
		this.groupPlaybackCount = groupPlaybackCount;
		this.title_url = title_url;
		this.storage_medium = storage_medium;
		this.bbr_content_id = bbr_content_id;
		// Every new title starts with the resume point at 0 seconds with an open end, so playback
		// begins at the start until setResume_point is called.
		this.resume_point = "npt=0.000-";
		this.title_type = title_type;
		this.title_grouping = title_grouping;
		this.groupId = groupId;
		this.groupTitleName = groupTitleName;
	}

	/**
	 * @return the group title name
	 */
	public String getGroupTitleName() {
		return groupTitleName;
	}

	/**
	 * @param groupTitleName the group title name to set
	 */
	public void setGroupTitleName(String groupTitleName) {
		this.groupTitleName = groupTitleName;
	}
	
	/**
	 * @return the group id
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * @param groupId the group id to set
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * @return the bbr_content_id
	 */
	public String getBbr_content_id() {
		return bbr_content_id;
	}

	/**
	 * @param bbr_content_id the id to set
	 */
	public void setBbr_content_id(String bbr_content_id) {
		this.bbr_content_id = bbr_content_id;
	}
	
	/**
	 * @return the storage_medium
	 */
	public String getStorage_medium() {
		return storage_medium;
	}

	/**
	 * @param storage_medium the storage_medium to set
	 */
	public void setStorage_medium(String storage_medium) {
		this.storage_medium = storage_medium;
	}

	/**
	 * @return the title_url
	 */
	public String getTitle_url() {
		return title_url;
	}

	/**
	 * @param title_url the title_url to set
	 */
	public void setTitle_url(String title_url) {
		this.title_url = title_url;
	}

	/**
	 * @return the title_name
	 */
	public String getTitle_name() {
		// The order matters: the longest "&amp;" chains go first, so "Tom &amp;amp; Jerry" becomes
		// "Tom & Jerry" in one call. The result is written back into the field, so each later call
		// decodes the already decoded text again. A null name throws here.
		title_name = title_name.replace("&amp;amp;amp;", "&");
		title_name = title_name.replace("&amp;amp;", "&");
		title_name = title_name.replace("&amp;", "&");
		title_name = title_name.replace("&amp;apos;", "'");
		title_name = title_name.replace("&lt;", "<");
		title_name = title_name.replace("&gt;", ">");
		title_name = title_name.replace("&apos;", "'");
		title_name = title_name.replace("&quot;", "\"");
		return title_name;
	}

	/**
	 * @param title_name the title_name to set
	 */
	public void setTitle_name(String title_name) {
		this.title_name = title_name;
	}

	/**
	 * @return the title_duration
	 */
	public String getTitle_duration() {
		return title_duration;
	}

	/**
	 * @param title_duration the title_duration to set
	 */
	public void setTitle_duration(String title_duration) {
		this.title_duration = title_duration;
	}

	/**
	 * @return the recording date
	 */
	public String getTitle_date_time() {
		// Expects "YYYY-MM-DDThh:mm..." and returns "DD.MM.YYYY  hh:mm". Without a 'T', without
		// two '-' in the date, or with fewer than 5 characters after the 'T', substring throws.
		// The stored field is left unchanged.
		int t = title_date_time.indexOf('T');
		String date = title_date_time.substring(0, t);
		int firstDash = date.indexOf('-');
		String yyyy = date.substring(0, firstDash);
		int secondDash = date.indexOf('-', firstDash+1);
		String mm = date.substring(firstDash+1, secondDash);
        date = date.substring(secondDash+1, date.length()) + "." + mm + "." + yyyy;
        // Two spaces separate the date from the 5-character hh:mm slice; anything after the
        // minutes is dropped.
        return date + "  " + title_date_time.substring(t+1,t+6);
	}

	/**
	 * @return the playbackCount
	 */
	public String getPlaybackCount() {
		return playbackCount;
	}

	/**
	 * @param playbackCount the playbackCount to set
	 */
	public void setPlaybackCount(String playbackCount) {
		this.playbackCount = playbackCount;
	}

	/**
	 * @return the groupPlaybackCount
	 */
	public String getGroupPlaybackCount() {
		return groupPlaybackCount;
	}

	/**
	 * @param groupPlaybackCount the groupPlaybackCount to set
	 */
	public void setGroupPlaybackCount(String groupPlaybackCount) {
		this.groupPlaybackCount = groupPlaybackCount;
	}

	/**
	 * @return the resume point
	 */
	public String getResume_point() {
		return resume_point;
	}

	/**
	 * @param resume_point set resume point
	 */
	public void setResume_point(String resume_point) {
		this.resume_point = resume_point;
	}
	
	/**
	 * @return the title_type
	 */
	public int getTitle_type() {
		return title_type;
	}

	/**
	 * @param title_type the title_type to set
	 */
	public void setTitle_type(int title_type) {
		this.title_type = title_type;
	}

	/**
	 * @return the title_grouping
	 */
	public int getTitle_grouping() {
		return title_grouping;
	}

	/**
	 * @param title_grouping the title_grouping to set
	 */
	public void setTitle_grouping(int title_grouping) {
		this.title_grouping = title_grouping;
	}

	/**
	 * @return the title_visible
	 */
	public boolean isTitle_visible() {
		return title_visible;
	}

	/**
	 * @param title_visible the title_visible to set
	 */
	public void setTitle_visible(boolean title_visible) {
		this.title_visible = title_visible;
	}

	@Override
	public String toString() {
		// Prints the raw fields, not the decoded name or the reformatted date.
		return "TitleObject [title_name=" + title_name + ", title_duration="
				+ title_duration + ", title_date_time=" + title_date_time + "]";
	}
}
