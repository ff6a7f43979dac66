/*
 * Wraps android.util.Log so that every verbose, debug, info, warning and error call is forwarded
 * only when releaseDIGA is false. Each level has three forms: a plain message, a String.format
 * pattern with arguments, and a pattern plus a Throwable passed on to the platform logger.
 */
package com.zennolor.avc.diga.digaplayer;

/**
 * Custom Logs shown only when releaseDIGA is set to false
 */
public class Log {
	
	/** debug messages shown when the flag is false */
	private static final Boolean releaseDIGA = true;
	
    /**
     * With releaseDIGA set to true, each method returns without logging. Because every format call
     * sits inside the check, no String.format work is done either.
     */
    public static void v(String tag, String msg) {
		if (!releaseDIGA) android.util.Log.v(tag, msg); }
    
    /**
     * With releaseDIGA false, a pattern whose placeholders do not fit args throws from
     * String.format at the call site; for example v(tag, "%d", "x") throws.
     */
    public static void v(String tag, String msg, Object... args) {
		if (!releaseDIGA) android.util.Log.v(tag, String.format(msg, args)); }
    
    public static void v(String tag, Throwable t, String msg, Object... args) {
		if (!releaseDIGA) android.util.Log.v(tag, String.format(msg, args), t); }
    
    public static void d(String tag, String msg) {
		if (!releaseDIGA) android.util.Log.d(tag, msg); }
    
    public static void d(String tag, String msg, Object... args) {
		if (!releaseDIGA) android.util.Log.d(tag, String.format(msg, args)); }
    
    public static void d(String tag, Throwable t, String msg, Object... args) {
		if (!releaseDIGA) android.util.Log.d(tag, String.format(msg, args), t); }
    
    public static void i(String tag, String msg) {
		if (!releaseDIGA) android.util.Log.i(tag, msg); }
    
    public static void i(String tag, String msg, Object... args) {
		if (!releaseDIGA) android.util.Log.i(tag, String.format(msg, args)); }
    
    public static void i(String tag, Throwable t, String msg, Object... args) {
		if (!releaseDIGA) android.util.Log.i(tag, String.format(msg, args), t); }
    
    public static void w(String tag, String msg) {
		if (!releaseDIGA) android.util.Log.w(tag, msg); }
    
    public static void w(String tag, String msg, Object... args) {
		if (!releaseDIGA) android.util.Log.w(tag, String.format(msg, args)); }
    
    public static void w(String tag, Throwable t, String msg, Object... args) {
		if (!releaseDIGA) android.util.Log.w(tag, String.format(msg, args), t); }
    
    public static void e(String tag, String msg) {
		if (!releaseDIGA) android.util.Log.e(tag, msg); }
    
    public static void e(String tag, String msg, Object... args) {		
		if (!releaseDIGA) android.util.Log.e(tag, String.format(msg, args)); }
    
    public static void e(String tag, Throwable t, String msg, Object... args) {    	
		if (!releaseDIGA) android.util.Log.e(tag, String.format(msg, args), t); }
   
}
