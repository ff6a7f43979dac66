/*
 * Holds one device entry for the list: a name, a URL and a remote_invalid string, plus optional
 * ippltv fields, an ID, a password and a country code. The fields are package-private, so classes
 * in this package can read or write them directly as well as through the accessors. No field is
 * checked: each constructor and setter stores its argument as given, null included.
 */
package com.zennolor.avc.diga.digaplayer;

public class DeviceObject {
	String device_name;
	String device_url;
	String remote_invalid;
	String ippltvVersion;
	String ippltvControlURL;
	String ippltvEventSubURL;
	String ippltvSCPDURL;
	String ippltvRECMODE;
	String ippltvCAP;
	String device_ID;
	String device_Pass;
	String country_code;
    
	
	/**
	 * Leaves every field null until the setters fill them.
	 */
	public DeviceObject(){

	}
	

	//ippltv専用
	public DeviceObject(String name, String url, String invalid,String version,String control,String event,String SCPD,String REC,String CAP,String id,String pass,String ccode){
		// Stores each of the twelve arguments, in order, into the matching field.
		this.device_name = name;
		this.device_url = url;
		this.remote_invalid = invalid;
		this.ippltvVersion=version;
		this.ippltvControlURL=control;
		this.ippltvEventSubURL=event;
		this.ippltvSCPDURL=SCPD;
		this.ippltvRECMODE=REC;
		this.ippltvCAP=CAP;
		this.device_ID=id;
		this.device_Pass=pass;
		this.country_code=ccode;
	}

	
	/**
	 * DeviceObjectAdapter builds each list row with this constructor. The six ippltv fields are
	 * nulled explicitly, and device_ID, device_Pass and country_code stay null by Java's field
	 * default.
	 */
	public DeviceObject(String name, String url, String invalid){
		this.device_name = name;
		this.device_url = url;
		this.remote_invalid = invalid;
		
		this.ippltvVersion=null;
		this.ippltvControlURL=null;
		this.ippltvEventSubURL=null;
		this.ippltvSCPDURL=null;
		this.ippltvRECMODE=null;
		this.ippltvCAP=null;
		
		
	}
	
	public String getDevice_name() {
		return device_name;
	}
	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}
	public String getDevice_url() {
		return device_url;
	}
	public void setDevice_url(String device_url) {
		this.device_url = device_url;
	}
	/**
	 * DeviceObjectAdapter calls equals on this value, so a row built with a null remote_invalid
	 * throws there. Any non-empty string greys that row out.
	 */
	public String getRemote_invalid() {
		return remote_invalid;
	}
	public void setRemote_invalid(String remote_invalid) {
		this.remote_invalid = remote_invalid;
	}
	

	
	public String getIppltvVersion(){
		return ippltvVersion;
	
	}
	
	public void setIppltvVersion(String ippltvVersion){
		this.ippltvVersion=ippltvVersion;
	}
	
	public String getIppltvControlURL(){
		return ippltvControlURL;
	
	}
	
	public void setIppltvControlURL(String control){
		this.ippltvControlURL=control;
	}
	
	public String getIppltvEventSubURL(){
		return ippltvEventSubURL;
	
	}
	
	public void setIppltvEventSubURL(String event){
		this.ippltvEventSubURL=event;
	}
	public String getIppltvSCPDURL(){
		return ippltvSCPDURL;
	
	}
	
	public void setIppltvSCPDURL(String SCPD){
		this.ippltvSCPDURL=SCPD;
	}
	public String getIppltvRECMODE(){
		return ippltvRECMODE;
	}
	
	public void setIppltvRECMODE(String REC){
		this.ippltvRECMODE=REC;
	}
	public String getIppltvCAP(){
		return ippltvCAP;
	}
	public void setIppltvCAP(String CAP){
		this.ippltvCAP=CAP;
	}
	
	
	/**
	 * device_ID, device_Pass and country_code can be set only here or through the twelve-argument
	 * constructor.
	 */
	public void setDeviceID(String id){
		this.device_ID=id;
	}
	public void setDevicePass(String pass){
		this.device_Pass=pass;
	}
	
	public void setCountryCode(String ccode){
		this.country_code =ccode;
	}
	
	
	
	
	
}
