/*
 * Holds one snapshot of playback status as five strings: state, counter, speed, current content ID
 * and PIN enquiry state. The constructor fills every field, each setter replaces one field with no
 * checks, and toString renders all five for logging.
 */
package com.zennolor.avc.diga.digaplayer;

public class PlaybackStatusObject {
	/**
	 * All five fields are stored exactly as given, so any may be null or empty; nothing here
	 * parses them into numbers or enums.
	 */
	private String	PlaybackState;
	private String	PlaybackCounter;
	private String	PlaybackSpeed;
	private String	CurrentContentID;
	private String	PINEnquiryState;

	/**
	 * Argument order matters because all five parameters are Strings; swapping two still compiles,
	 * for example passing the speed where the counter belongs.
	 */
	public PlaybackStatusObject(String playbackState, String playbackCounter,
			String playbackSpeed, String currentContentID, String pinEnquiryState) {
		this.PlaybackState = playbackState;
		this.PlaybackCounter = playbackCounter;
		this.PlaybackSpeed = playbackSpeed;
		this.CurrentContentID = currentContentID;
		this.PINEnquiryState = pinEnquiryState;
	}

	/**
	 * @return the playbackState
	 */
	public String getPlaybackState() {
		return PlaybackState;
	}

	/**
	 * @param playbackState
	 *            the playbackState to set
	 */
	public void setPlaybackState(String playbackState) {
		this.PlaybackState = playbackState;
	}

	/**
	 * @return the playbackCounter
	 */
	public String getPlaybackCounter() {
		return PlaybackCounter;
	}

	/**
	 * @param playbackCounter
	 *            the playbackCounter to set
	 */
	public void setPlaybackCounter(String playbackCounter) {
		this.PlaybackCounter = playbackCounter;
	}

	/**
	 * @return the playbackSpeed
	 */
	public String getPlaybackSpeed() {
		return PlaybackSpeed;
	}

	/**
	 * @param playbackSpeed
	 *            the playbackSpeed to set
	 */
	public void setPlaybackSpeed(String playbackSpeed) {
		this.PlaybackSpeed = playbackSpeed;
	}

	/**
	 * @return the currentContentID
	 */
	public String getCurrentContentID() {
		return CurrentContentID;
	}

	/**
	 * @param currentContentID
	 *            the currentContentID to set
	 */
	public void setCurrentContentID(String currentContentID) {
		this.CurrentContentID = currentContentID;
	}

	/**
	 * @return the pINEnquiryState
	 */
	public String getPINEnquiryState() {
		return PINEnquiryState;
	}

	/**
	 * @param pINEnquiryState
	 *            the pINEnquiryState to set
	 */
	public void setPINEnquiryState(String pINEnquiryState) {
		this.PINEnquiryState = pINEnquiryState;
	}

	@Override
	public String toString() {
		// A null field prints as the text null, for example PlaybackSpeed=null, because string
		// concatenation converts it.
		return "PlaybackStatusObject [PlaybackState=" + PlaybackState + ", PlaybackCounter=" + PlaybackCounter
				+ ", PlaybackSpeed=" + PlaybackSpeed + ", CurrentContentID=" + CurrentContentID + ", PINEnquiryState="
				+ PINEnquiryState + "]";
	}

}
