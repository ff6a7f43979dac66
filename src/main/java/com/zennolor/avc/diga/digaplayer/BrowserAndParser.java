/*
 * Talks to a UPnP ContentDirectory server over SOAP/HTTP and pulls channel and recording data out
 * of the replies by substring matching, not by an XML parser. requestBrowse and requestSearch
 * build a SOAP body, POST it to /Server0/CDS_control at the host and port taken from the
 * constructor's URL, and return the raw reply text. The browse walks fetch one child per request:
 * index 0 first, whose TotalMatches sets how many more indices to fetch, then each later index,
 * and they either parse every reply on its own or concatenate them before extracting values.
 * parseXMLResult does the extraction for the parsing methods, and markers for data inside the
 * DIDL-Lite result are entity-escaped. Two pieces of state are shared: the last browse reply,
 * which the recorded-content readers parse, and the channel list stored by getTunerList, which the
 * title and id getters read.
 */
package com.zennolor.avc.diga.digaplayer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.cybergarage.upnp.Device;

/**
 * An instance is bound to one server through IP and Port; the browse methods are instance methods
 * because they update currBrowseResult, while the search-reply parsers are static and take the
 * reply text as input.
 */
public class BrowserAndParser {
private final static String TAG = "BROWSER_AND_PARSER";

/**
 * Host from the constructor URL, passed as the address by every browse helper; stays null if the
 * URL fails to parse, because the constructor swallows the exception.
 */
public String IP;
/**
 * Port as text; URL.getPort returns -1 when the URL has no explicit port, so such a URL leaves
 * "-1" here.
 */
public String Port;
/**
 * Text that isTunerCategory looks for inside the upnp:class of a container's first child.
 */
private final String tunerIdentifier = "object.container.channelGroup";
/**
 * Raw text of the last requestBrowse reply, null when that reply was not HTTP 200, and left
 * unchanged when requestBrowse throws. getRecContentByBrowse, browseRecContentTitles and
 * browseRecContentURLs parse this field instead of a parameter, so their result depends on which
 * browse ran last.
 */
private String currBrowseResult = null;
/**
 * Set by getTunerList or the setter and read by getTunerTitles and getTunerChannelItemIds; null
 * until one of those setters runs.
 */
private ArrayList<TunerChannelObject> currChannelList = null;

/**
 * Inner, non-static class, so creating one needs an enclosing BrowserAndParser; requestBrowse
 * wraps every failure of its HTTP exchange in it.
 */
public class TransmissionException extends Exception {
public TransmissionException(String string) {
super(string);
}
}

/**
 * Keeps only host and port of the URL, since every request goes to plain http on
 * /Server0/CDS_control; a malformed URL is ignored and leaves IP and Port null.
 */
public BrowserAndParser(String url) {
	try {
		URL dlnaRequestUrl = new URL(url);
		IP = dlnaRequestUrl.getHost();
		Port = Integer.toString(dlnaRequestUrl.getPort());
		Log.d(TAG, "IP = " + IP + "PORT= " + Port); 
	} catch (Exception e) {
	}			
}

public ArrayList<TunerChannelObject> getCurrChannelList() {
	return currChannelList;
}

public void setCurrChannelList(ArrayList<TunerChannelObject> currChannelList) {
	this.currChannelList = currChannelList;
}

/**
 * Returns every substring lying between an occurrence of elementAsString and the next occurrence
 * of filterTag, scanning left to right. Example: in "<a>x</a><a>y</a>" with "<a>" and "</a>", the
 * start is found at 0, the text runs from 3 to the end tag at 4, giving "x", and the scan resumes
 * at 8, giving "y". A null input gives an empty list; a start marker with no later end marker ends
 * the scan, so that trailing fragment is dropped.
 */
public static ArrayList<String> parseXMLResult(String searchString,
String elementAsString, String filterTag) {
ArrayList<String> resultArr = new ArrayList<String>();
if (searchString == null) {
return resultArr;
}
int i = 0;
while (i < searchString.length()) {
int filterTagIndex = searchString.indexOf(elementAsString, i);
if (filterTagIndex != -1) {
int startIndex = filterTagIndex + elementAsString.length();
// The end marker is searched only after the start marker, so the captured text never includes the
// start marker.
int endIndex = searchString.indexOf(filterTag, startIndex);
if (endIndex != -1) {
String tunerItem = searchString.substring(startIndex, endIndex);
resultArr.add(tunerItem);
// Resuming past the end marker keeps matches from overlapping: the next start marker must lie
// after it.
i = endIndex + filterTag.length();

} else {
break;
}
} else {
break;
}
}
return resultArr;
}

/**
 * Reads quoted attribute values: after each key it skips one character, taken to be the opening
 * quote, and takes text up to the next double quote. For key "duration=" and text
 * duration="0:30:00" the value starts one past the opening quote and ends before the closing one,
 * giving 0:30:00. Unlike parseXMLResult it has no null check, so searchStr must be non-null.
 */
public ArrayList<String> getValuesForKey(String searchStr, String key) {
ArrayList<String> resultArr = new ArrayList<String>();
int i = 0;
while (i < searchStr.length()) {
int filterIndex = searchStr.indexOf(key, i);
if (filterIndex != -1) {
int startIndex = filterIndex + key.length() + 1;
int endIndex = searchStr.indexOf("\"", startIndex);
if (endIndex != -1) {
String value = searchStr.substring(startIndex, endIndex);
resultArr.add(value);
// The scan resumes at the closing quote itself rather than past it; the next key search still
// moves forward because the next key lies later in the text.
i = endIndex;

} else {
break;
}
} else {
break;
}
}
return resultArr;
}

/**
 * Removes at most one double quote from each end; a lone quote becomes an empty string, because
 * the first step leaves nothing for the second.
 */
public static String stripLeadingAndTrailingQuotes(String str) {
if (str.startsWith("\"")) {
str = str.substring(1, str.length());
}
if (str.endsWith("\"")) {
str = str.substring(0, str.length() - 1);
}
return str;
}

/**
 * Pulls the X_IPPLTV block out of the device description text and returns six slots in fixed
 * order: version, control URL, event subscription URL, SCPD URL, recording mode and capability. A
 * slot is filled only when its element occurs exactly once inside the block; otherwise, or when
 * the block itself is missing or repeated, it stays null. Callers must index the array by that
 * order.
 */
public static String[] getIPPLTVData(Device dev) {
String[] resultIPPLTVdata = new String[6];
String deviceDescriptionStr = dev.getDeviceNode().toString();
if (deviceDescriptionStr == null) {
return resultIPPLTVdata;
}
String ippltvList = null;
// The description is plain XML text, so these markers are literal tags, unlike the escaped markers
// used on SOAP replies.
ArrayList<String> ippltvListresult = BrowserAndParser.parseXMLResult(deviceDescriptionStr, "<vli:X_IPPLTV_LIST>", "</vli:X_IPPLTV_LIST>");
if (ippltvListresult.size() == 1) {
ippltvList = ippltvListresult.get(0);
Log.d(TAG, "IPP LIST =" + ippltvList);
}
String ippltvVersion = null;
String ippltvControlURL = null;
String ippltvEventSubURL = null;
String ippltvSCPDURL = null;
String ippltvRecMode = null;
String ippltvCap = null;
// Each inner lookup searches only the block text, so elements of the same name elsewhere in the
// description are ignored.
if (ippltvList != null) {
ArrayList<String> ippltvVersionResult = BrowserAndParser.parseXMLResult(ippltvList, "<vli:X_IPPLTV_VERSION>", "</vli:X_IPPLTV_VERSION>");
if (ippltvVersionResult.size() == 1) {
ippltvVersion = ippltvVersionResult.get(0);
Log.d(TAG, "IPPLTV_VERSION=" + ippltvVersion);
}
ArrayList<String> ippltvControlURLResult = BrowserAndParser.parseXMLResult(ippltvList, "<vli:X_IPPLTV_controlURL>", "</vli:X_IPPLTV_controlURL>");
if (ippltvControlURLResult.size() == 1) {
ippltvControlURL = ippltvControlURLResult.get(0);
Log.d(TAG, "ippltvControlURL=" + ippltvControlURL);
}
ArrayList<String> ippltvEventSubURLResult = BrowserAndParser.parseXMLResult(ippltvList, "<vli:X_IPPLTV_eventSubURL>", "</vli:X_IPPLTV_eventSubURL>");
if (ippltvEventSubURLResult.size() == 1) {
ippltvEventSubURL = ippltvEventSubURLResult.get(0);
Log.d(TAG, "ippltvEventSubURL=" + ippltvEventSubURL);
}
ArrayList<String> ippltvSCPDURLResult = BrowserAndParser.parseXMLResult(ippltvList, "<vli:X_IPPLTV_SCPDURL>", "</vli:X_IPPLTV_SCPDURL>");
if (ippltvSCPDURLResult.size() == 1) {
ippltvSCPDURL = ippltvSCPDURLResult.get(0);
Log.d(TAG, "ippltvSCPDURL=" + ippltvSCPDURL);
}
ArrayList<String> ippltvRecModeResult = BrowserAndParser.parseXMLResult(ippltvList, "<vli:X_IPPLTV_RECMODE>", "</vli:X_IPPLTV_RECMODE>");
if (ippltvRecModeResult.size() == 1) {
ippltvRecMode = ippltvRecModeResult.get(0);
Log.d(TAG, "ippltvRecMode=" + ippltvRecMode);
}

ArrayList<String> ippltvCapResult = BrowserAndParser.parseXMLResult(ippltvList, "<vli:X_IPPLTV_CAP>", "</vli:X_IPPLTV_CAP>");
if (ippltvCapResult.size() == 1) {
ippltvCap = ippltvCapResult.get(0);
Log.d(TAG, "ippltvCap=" + ippltvCap);
}
}
resultIPPLTVdata[0] = ippltvVersion;
resultIPPLTVdata[1] = ippltvControlURL;
resultIPPLTVdata[2] = ippltvEventSubURL;
resultIPPLTVdata[3] = ippltvSCPDURL;
resultIPPLTVdata[4] = ippltvRecMode;
resultIPPLTVdata[5] = ippltvCap;
return resultIPPLTVdata;
}

/**
 * Builds the SOAP body for a ContentDirectory Browse of the direct children of containerID with
 * every property (Filter *), starting at startIndex for count entries and no sort order.
 * containerID is inserted as given, with no XML escaping.
 */
public String createBrowseRequest(String containerID, int startIndex,
int count) {
String browseRequestString = "";
browseRequestString += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
browseRequestString += "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n";
browseRequestString += "<s:Body>\r\n";
browseRequestString += "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:2\">\r\n";
browseRequestString += "<ObjectID>" + containerID + "</ObjectID>\r\n";
browseRequestString += "<BrowseFlag>BrowseDirectChildren</BrowseFlag>\r\n";
browseRequestString += "<Filter>*</Filter>\r\n";
browseRequestString += "<StartingIndex>" + Integer.toString(startIndex) + "</StartingIndex>\r\n";
browseRequestString += "<RequestedCount>" + Integer.toString(count) + "</RequestedCount>\r\n";
browseRequestString += "<SortCriteria></SortCriteria>\r\n";
browseRequestString += "</u:Browse>\r\n";
browseRequestString += "</s:Body>\r\n";
browseRequestString += "</s:Envelope>\r\n";
return browseRequestString;
}

/**
 * POSTs a Browse request to /Server0/CDS_control at the given address and port and returns the
 * reply body, or null when the status is not 200. Any exception, from building the URL to reading
 * the body, becomes a TransmissionException. The result, including null, is stored in
 * currBrowseResult only when nothing was thrown.
 */
public String requestBrowse(String containerID, int startIndex, int count,
String REMOTE_SERVER_ADDR, String REMOTE_SERVER_PORT)
throws TransmissionException {
String resultStr = null;
HttpURLConnection httpConnection = null;
InputStreamReader reader = null;
String dlnaRequestString = REMOTE_SERVER_ADDR + ":" + REMOTE_SERVER_PORT;
String browseRequestString = createBrowseRequest(containerID, startIndex,
count);
String browseRequestStringLength = Integer
.toString(browseRequestString.length());
try {
URL dlnaRequestUrl = null;
String urlStr = "";
urlStr = "http://" + dlnaRequestString + "/Server0/CDS_control";
dlnaRequestUrl = new URL(urlStr);
httpConnection = (HttpURLConnection) dlnaRequestUrl
.openConnection();
// Redirects are not followed, so a 3xx reply falls into the non-200 path and yields null.
httpConnection.setInstanceFollowRedirects(false);
httpConnection.setRequestMethod("POST");
httpConnection.setDoOutput(true);
httpConnection.setDoInput(true);
httpConnection.setRequestProperty("HOST", dlnaRequestString);
httpConnection.setRequestProperty("Content-Length",
browseRequestStringLength);
httpConnection.setRequestProperty("Accept", "*/*");
httpConnection
.setRequestProperty("soapaction",
"urn:schemas-upnp-org:service:ContentDirectory:2#Browse");
httpConnection.setRequestProperty("Accept-Encoding",
"gzip, deflate");
httpConnection.setRequestProperty("Content-Type",
"text/xml; charset=\"utf-8\"");
httpConnection.setRequestProperty("Connection", "keep-alive");
// getOutputStream already opens the connection, so the later connect() adds nothing; the body must
// be written before the status is read.
BufferedWriter writer = new BufferedWriter(
new OutputStreamWriter(httpConnection.getOutputStream()), 10240);
writer.write(browseRequestString);
writer.flush();
writer.close();
httpConnection.connect();

int responseCode = httpConnection.getResponseCode();
// Only a 200 reply is read; any other code leaves resultStr null without throwing.
if (responseCode == HttpURLConnection.HTTP_OK) {
reader = new InputStreamReader(httpConnection.getInputStream(),
"UTF8");
ByteArrayOutputStream baos = new ByteArrayOutputStream();
OutputStreamWriter writer2 = new OutputStreamWriter(baos, "UTF8");
char readBytes[] = new char[4096];
int numBytesRead;
while ((numBytesRead = reader.read(readBytes)) != -1) {
writer2.write(readBytes, 0, numBytesRead);
}
// Closing writer2 flushes its buffered bytes into baos, and a ByteArrayOutputStream stays readable
// after close, so toByteArray sees the whole reply.
baos.close();
writer2.close();
resultStr = new String(baos.toByteArray());
} 
} catch (Exception e) {
e.printStackTrace();
throw new TransmissionException("Error occurs during communication with DIGA !!!");
} finally {
// reader is still null when no 200 reply was read, and httpConnection is null when the URL failed;
// the NullPointerExceptions this causes are swallowed here.
try {
reader.close();
} catch (Exception ignore) {	
}
try {
httpConnection.disconnect();
} catch (Exception ignore) {
}
}
currBrowseResult = resultStr;
return resultStr;
}

/**
 * Turns a one-item Browse reply into a channel. It needs exactly one channel name, channel number,
 * ippltvEnable flag and item id, and otherwise returns null; a null reply also gives null after a
 * warning. Title, start time, end time and radio service are optional and default to empty text or
 * 0.
 */
public TunerChannelObject getOneChannelByBrowse(String result) {
// The markers are entity-escaped because the DIDL-Lite result sits inside the SOAP response as
// escaped text, so tags appear as "&lt;" and "&gt;".
String channel_name = "upnp:channelName&gt;";
String end_channel_name = "&lt;/upnp:channelName";
String channel_nr = "upnp:channelNr&gt;";
String end_channel_nr = "&lt;/upnp:channelNr";
String ippltvenable = "pxn:ippltvEnable&gt;";
String end_ippltvenable = "&lt;/pxn:ippltvEnable";
String channel_id = "item id=&quot;";
String quot = "&quot;";

String channel_title = "dc:title&gt;";
String end_channel_title = "&lt;/dc:title";
String channel_stime = "upnp:scheduledStartTime&gt;";
String end_channel_stime = "&lt;/upnp:scheduledStartTime";
String channel_etime = "upnp:scheduledEndTime&gt;";
String end_channel_etime = "&lt;/upnp:scheduledEndTime";

String radioServiceStr = "pxn:radio_service&gt;";
String end_radioServiceStr = "&lt;/pxn:radio_service";

TunerChannelObject channel = null;
if (result != null) {
ArrayList<String> channelNames = parseXMLResult(result, channel_name,
end_channel_name);
ArrayList<String> channelNrs = parseXMLResult(result, channel_nr,
end_channel_nr);
ArrayList<String> ippltvEnables = parseXMLResult(result, ippltvenable,
end_ippltvenable);
ArrayList<String> channelIds = parseXMLResult(result, channel_id, quot);

ArrayList<String> channelTitles = parseXMLResult(result, channel_title, end_channel_title);
ArrayList<String> channelStime = parseXMLResult(result, channel_stime, end_channel_stime);
ArrayList<String> channelEtime = parseXMLResult(result, channel_etime, end_channel_etime);
ArrayList<String> radioService = parseXMLResult(result, radioServiceStr, end_radioServiceStr);

if (channelNames.size() != 1 || channelNrs.size() != 1
|| ippltvEnables.size() != 1 || channelIds.size() != 1) {
return null;
}
// The flag must be numeric; other text throws NumberFormatException out of this method and out of
// newBrowseContent, which catches only TransmissionException.
int ippltvEnable = Integer.parseInt(ippltvEnables.get(0));
// A flag of 1 keeps the channel number and the extra fields; any other value still yields a
// channel, but with number "1", radio 0 and empty title and times.
if (ippltvEnable == 1) {
if (channelNrs != null && channelNrs.get(0) != null) {
String channelTitle = "";
if (channelTitles.size() == 1) {
channelTitle = channelTitles.get(0);
}
String channelStimeStr = "";
if (channelStime.size() == 1) {
channelStimeStr = channelStime.get(0);
}
String channelEtimeStr = "";
if (channelEtime.size() == 1) {
channelEtimeStr = channelEtime.get(0);
}
int radioServiceVal = 0;
// Radio is 1 only for the exact text "1"; "0", other text or a missing element give 0.
if (radioService.size() == 1 && radioService.get(0).equals("1")) {
radioServiceVal = 1;
}
channel = new TunerChannelObject(channelNames.get(0), channelNrs
.get(0), channelIds.get(0), radioServiceVal, channelTitle, channelStimeStr, channelEtimeStr);
} else { 
channel = new TunerChannelObject(channelNames.get(0), "1",
channelIds.get(0), 0, "", "", "");
}
}
} else {
Log.w(TAG, "getOneChannelByBrowse : result of browse content is null");
}
return channel;
}

/**
 * Fetches children one per request: index 0 first, whose TotalMatches sets the loop bound, then
 * indices 1 to TotalMatches-1, so TotalMatches 3 means requests for 0, 1 and 2. Replies that do
 * not parse as a channel are skipped. A TransmissionException ends the walk and the channels
 * gathered so far are returned. Each request also overwrites currBrowseResult.
 */
public ArrayList<TunerChannelObject> newBrowseContent(String containerID) {
ArrayList<TunerChannelObject> channelList = new ArrayList<TunerChannelObject>();
String result;
try {
result = requestBrowse(containerID, 0, 1, IP, Port);
TunerChannelObject firstChannel = getOneChannelByBrowse(result);
if (firstChannel != null) {
channelList.add(firstChannel);
}
// A null or malformed first reply gives 0 here, so no further requests are sent.
int totalMatches = getTotalMatches(result);
Log.d(TAG, "CHANNEL BROWSE TOTAL MATCHES = " + totalMatches);
for (int i = 1; i < totalMatches; i++) {
String oneResult = requestBrowse(containerID, i, 1, IP, Port);
Log.d(TAG, "RESULT " + i + " IS = " + oneResult);
TunerChannelObject channel = getOneChannelByBrowse(oneResult);
if (channel != null) {
channelList.add(channel);
}
}
} catch (TransmissionException e) {
e.printStackTrace();
}
return channelList;
}

/**
 * The returned list is the same object stored in currChannelList, so changes made to it are seen
 * by the title and id getters.
 */
public ArrayList<TunerChannelObject> getTunerList(String containerID) {
currChannelList = newBrowseContent(containerID);
return currChannelList;
}

/**
 * Browses the root container "0" one child per request, concatenates the raw replies and extracts
 * every container id from the combined text. Returns null when the first request throws or its
 * reply is null; a failure later on returns the ids from the replies gathered before it.
 */
public ArrayList<String> getTopCategoryContainers() {
String result = null;
try {
result = requestBrowse("0", 0, 1, IP, Port);
Log.d(TAG, "RESULT 0 IS = " + result);
int totalMatches = getTotalMatches(result);
Log.d(TAG, "getTopCategoryContainers : TOTAL MATCHES = " + totalMatches);
for (int i = 1; i < totalMatches; i++) {
String oneResult = requestBrowse("0", i, 1, IP, Port);
Log.d(TAG, "RESULT " + i + " IS = " + oneResult);
// Null replies are left out, since concatenation would otherwise append the text "null".
if (oneResult != null) {
result = result + oneResult;
}
}
Log.d(TAG, " RESULT =    " + result);
} catch (TransmissionException e) {
e.printStackTrace();
}
if (result != null) {
// The end marker lacks the ';' of "&quot;", but it still matches the start of the escaped closing
// quote.
return parseXMLResult(result, "container id=&quot;", "&quot");
}
return null;
}

/**
 * Decides from the first child only: one request at index 0, returning true only if that child has
 * a single upnp:class containing the channelGroup class text. No child, several class elements, a
 * null reply or a transport failure all give false.
 */
public boolean isTunerCategory(String topContainerID) {
String result;
try {
result = requestBrowse(topContainerID, 0, 1, IP, Port);
// The start marker has no "&gt;", so the captured text begins with it. The contains-test below
// still works on that text.
ArrayList<String> classNames = parseXMLResult(result, "upnp:class",
"&lt;/upnp:class");
if (classNames == null) {
return false;
}
if (classNames.size() != 1) {
return false;
}
String classStr = classNames.get(0);
if (classStr.indexOf(tunerIdentifier) != -1) {
return true;
}
} catch (TransmissionException e) {
e.printStackTrace();
}
return false;
}

/**
 * Returns the first top-level container id, in the order the server listed them, that
 * isTunerCategory accepts, and "TUNER" when none does or the root could not be read. Each
 * candidate costs one more request.
 */
public String getTunerContainer() {
ArrayList<String> TopCategoryContainers = this.getTopCategoryContainers();
if (TopCategoryContainers == null) {
return "TUNER";
}
for (int i = 0; i < TopCategoryContainers.size(); i++) {
String containerStr = TopCategoryContainers.get(i);
if (this.isTunerCategory(containerStr)) {
return containerStr;
}
}
return "TUNER";
}

/**
 * Walks the tuner root's children like getTopCategoryContainers, but repeats a request once when
 * its reply lacks exactly one TotalMatches, NumberReturned and UpdateID; the repeated reply is
 * used even if it is still malformed. Returns null when the first request throws or the first
 * reply is null.
 */
public ArrayList<String> getTunerCategoryContainers() {
// getTunerContainer runs its own round of root and per-container requests before this method's
// first browse.
String TunerRoot = this.getTunerContainer();
String result = null;
ArrayList<String> resultArr = null;
try {
result = requestBrowse(TunerRoot, 0, 1, IP, Port);
if (isSearchResultCorrupt(result)) {
result = requestBrowse(TunerRoot, 0, 1, IP, Port);
}
int totalMatches = getTotalMatches(result);
Log.d(TAG, "getTunerCategoryContainers : TOTAL MATCHES = " + totalMatches);
for (int i = 1; i < totalMatches; i++) {
String oneresult = requestBrowse(TunerRoot, i, 1, IP, Port);

if (isSearchResultCorrupt(oneresult)) {
oneresult = requestBrowse(TunerRoot, i, 1, IP, Port);
}

if (oneresult != null) {
result = result + oneresult;
}
}
if (result != null) {
resultArr = parseXMLResult(result, "container id=&quot;", "&quot");
for (int i = 0; i < resultArr.size(); i++) {
String entry = resultArr.get(i);
if (entry != null) {
Log.d(TAG, "CONTAINER:" + entry);
}
}
}
} catch (TransmissionException e) {
e.printStackTrace();
}
return resultArr;
}

/**
 * Collects the dc:title of every child of the tuner root, with the same single retry on malformed
 * replies, and removes duplicates while keeping first-seen order. The marker matches any dc:title
 * in the text, whatever kind of entry holds it.
 */
public ArrayList<String> getTunerCategoryTitles() {
String TunerRoot = this.getTunerContainer();
ArrayList<String> noDoubleTitleArr = new ArrayList<String>();
String result = null;
try {
result = requestBrowse(TunerRoot, 0, 1, IP, Port);
Log.d(TAG, "RESULT 0 IS = " + result);
if (isSearchResultCorrupt(result)) {
result = requestBrowse(TunerRoot, 0, 1, IP, Port);
Log.d(TAG, "RETRY - RESULT 0 IS = " + result);
}
int totalMatches = getTotalMatches(result);
Log.d(TAG, "getTunerCategoryTitles : TOTAL MATCHES = " + totalMatches);
for (int i = 1; i < totalMatches; i++) {
String oneresult = requestBrowse(TunerRoot, i, 1, IP, Port);
Log.d(TAG, "RESULT " + i + " IS = " + oneresult);
if (isSearchResultCorrupt(oneresult)) {
oneresult = requestBrowse(TunerRoot, i, 1, IP, Port);
Log.d(TAG, "RETRY - RESULT " + i + " IS = " + oneresult);
}
if (oneresult != null) {
result = result + oneresult;
}
}
Log.d(TAG, " RESULT =    " + result);
} catch (TransmissionException e) {
e.printStackTrace();
}

ArrayList<String> resultArr = null;
if (result != null) {
resultArr = parseXMLResult(result, "dc:title&gt;", "&lt;/dc:title");
}
if (resultArr == null) {
return null;
}

// Each title is compared against the kept list; for "A", "B", "A" the third matches the first kept
// entry, giving "A", "B".
for (int i = 0; i < resultArr.size(); i++) {
String title = resultArr.get(i);
boolean addTitle = true;
for (int k = 0; k < noDoubleTitleArr.size(); k++) {
if (title.equals(noDoubleTitleArr.get(k))) {
addTitle = false;
}
}
if (addTitle) {
noDoubleTitleArr.add(title);
}
}
return noDoubleTitleArr;
}

/**
 * The parameter is not used: returns the name of each channel in currChannelList in list order, or
 * null when no list has been stored.
 */
public ArrayList<String> getTunerTitles(
String tunerSubCategoryContainer) {
ArrayList<String> filteredList = new ArrayList<String>();
TunerChannelObject channel;
if(currChannelList == null)
{
return null;
}
for (int i = 0; i < currChannelList.size(); i++) {
channel = currChannelList.get(i);
filteredList.add(channel.channel_name);
}
return filteredList;
}

/**
 * The parameter is not used: returns the item id of each channel in currChannelList in list order,
 * or null when no list has been stored.
 */
public ArrayList<String> getTunerChannelItemIds(
String tunerSubCategoryContainer) {
ArrayList<String> filteredList = new ArrayList<String>();
TunerChannelObject channel;
if(currChannelList == null)
{
return null;
}
for (int i = 0; i < currChannelList.size(); i++) {
channel = currChannelList.get(i);
filteredList.add(channel.channel_id);
}
return filteredList;
}

/**
 * Parses the last browse reply in currBrowseResult with unescaped tags, so it finds data only
 * where that reply holds DIDL-Lite elements as literal tags. The five lists are paired by index
 * and cut to the shortest: 4 titles with 3 URLs give 3 objects, each built from entries at the
 * same position.
 */
public ArrayList<TitleObject> getRecContentByBrowse() {
String result = currBrowseResult;
ArrayList<TitleObject> resultArr = new ArrayList<TitleObject>();
if (result != null) {
ArrayList<String> titles = parseXMLResult(result, "<dc:title>",
"</dc:title>");
ArrayList<String> dates = parseXMLResult(result, "<dc:date>",
"</dc:date>");
// Duration is taken from the attribute value through getValuesForKey.
ArrayList<String> duration = getValuesForKey(result, "duration=");
ArrayList<String> playbackcounts = parseXMLResult(result, "<upnp:playbackCount>", "</upnp:playbackCount>");
// The URL start marker has no quote, so the captured text is the quoted value plus surrounding
// spaces; it is trimmed and unquoted below.
ArrayList<String> urls = parseXMLResult(result, "pxn:VgaContentUri=", " pxn:VgaContentProtocolInfo");
int count = minSize(titles, duration, dates, playbackcounts, urls);
for (int i = 0; i < count; i++) {
String title = titles.get(i);
String duration_ms = duration.get(i);
String date = dates.get(i);
String playbackcount = playbackcounts.get(i);
// A captured entry such as space, "x", space becomes "x" after trim and then x after the quotes
// are stripped.
String url = stripLeadingAndTrailingQuotes(urls.get(i).trim());
if (title != null) {
// Every object built here gets the flag true, empty group playback count, storage "HDD", empty
// content id, radio 0, group type 1 and empty group id and title.
TitleObject newItem = new TitleObject(title, true, duration_ms,
date, playbackcount, "", url, "HDD", "", 0, 1, "", "");
resultArr.add(newItem);
Log.d(TAG, "getRecContentByBrowse::Title " + title);
}
}
}
return resultArr;
}

/**
 * Returns every literal dc:title in currBrowseResult as an array, or null when there is no cached
 * reply; a reply without titles gives an empty array.
 */
public String[] browseRecContentTitles() {
String result = currBrowseResult;
String[] resultArr = null;
if (result != null) {
ArrayList<String> titles = parseXMLResult(result, "<dc:title>",
"</dc:title>");
resultArr = new String[titles.size()];
for (int i = 0; i < titles.size(); i++) {
String title = titles.get(i);
if (title != null) {
Log.d(TAG, "TITLE: " + title);
resultArr[i] = title;
}
}
}
return resultArr;
}

/**
 * Returns every content URI in currBrowseResult, trimmed and stripped of one quote at each end, or
 * null when there is no cached reply.
 */
public String[] browseRecContentURLs() {
String result = currBrowseResult;

String[] resultArr = null;
if (result != null) {
ArrayList<String> urlStrings = parseXMLResult(result, "pxn:VgaContentUri=", " pxn:VgaContentProtocolInfo");
resultArr = new String[urlStrings.size()];
for (int i = 0; i < urlStrings.size(); i++) {
String urlStringT = urlStrings.get(i);
String urlString = urlStringT.trim();
if (urlString != null) {
Log.d(TAG, "URL:" + urlString);
resultArr[i] = stripLeadingAndTrailingQuotes(urlString);
}
}
}
return resultArr;
}

/**
 * Parses a Search reply holding many items, whose DIDL-Lite sits escaped inside the SOAP body.
 * Values are paired by position, with the count cut to the shortest of the eight required lists;
 * playback counts and group playback counts are optional and become empty when their list is
 * shorter. groupType, groupTitle and groupMemberNum live across iterations, so an entry can
 * inherit them from earlier ones.
 */
public static ArrayList<TitleObject> getRecContentBySearch(String result) {
int groupType = 0;
String groupTitle = null;
int groupMemberNum = 1;
ArrayList<TitleObject> resultArr = new ArrayList<TitleObject>();
if (result != null) {
ArrayList<String> titles = parseXMLResult(result, "dc:title&gt;", "&lt;/dc:title");
ArrayList<String> dates = parseXMLResult(result, "dc:date&gt;", "&lt;/dc:date");
ArrayList<String> duration = parseXMLResult(result, "duration=&quot;", "&quot");
ArrayList<String> playbackcounts = parseXMLResult(result, "upnp:playbackCount&gt;", "&lt;/upnp:playbackCount");
ArrayList<String> groupPlaybackCounts = parseXMLResult(result, "pxn:groupPlaybackCount&gt;", "&lt;/pxn:groupPlaybackCount");
ArrayList<String> urls = parseXMLResult(result, "pxn:VgaContentUri=&quot;", "&quot; pxn:VgaContentProtocolInfo");
ArrayList<String> storages = parseXMLResult(result, "upnp:storageMedium&gt;", "&lt;/upnp:storageMedium");
ArrayList<String> bbr_ids = parseXMLResult(result, "pxn:bbr_content_id&gt;", "&lt;/pxn:bbr_content_id");
ArrayList<String> groupTopFlags = parseXMLResult(result, "pxn:groupTopFlag&gt;", "&lt;/pxn:groupTopFlag");
ArrayList<String> groupMemberNums = parseXMLResult(result, "pxn:groupMemberNum&gt;", "&lt;/pxn:groupMemberNum");
ArrayList<String> groupIds = parseXMLResult(result, "pxn:groupID&gt;", "&lt;/pxn:groupID");

int count = minSize(titles, duration, dates, urls, storages, bbr_ids, groupTopFlags, groupIds);
for (int i = 0; i < count; i++) {
String title = titles.get(i);
String duration_ms = duration.get(i);
String date = dates.get(i);
String playbackcount = "";
if (i < playbackcounts.size()) {
playbackcount = playbackcounts.get(i);
}
String groupPlaybackCount = "";
if (i < groupPlaybackCounts.size()) {
groupPlaybackCount = groupPlaybackCounts.get(i);
}
String urlTemp = urls.get(i).trim();
String url = stripLeadingAndTrailingQuotes(urlTemp);
String storage = storages.get(i);
String bbr_id = bbr_ids.get(i);
// The top flag must be numeric, or NumberFormatException leaves the method.
int groupTopFlag = Integer.parseInt(groupTopFlags.get(i));
// Member numbers are indexed like the other lists. When none exists at this index, a group head
// (non-zero flag) stops the loop, dropping it and every later entry, while a member keeps the
// previous groupMemberNum.
if (i >= groupMemberNums.size()) {
if (groupTopFlag != 0) {
break;
}
}
else {	
groupMemberNum = Integer.parseInt(groupMemberNums.get(i));
}
String groupID = groupIds.get(i);
 Log.d(TAG, "getRecContentBySearch::groupTopFlag " + groupTopFlag +" groupMemberNum = " +groupMemberNum );
// Flag 1 with one member gives type 0; with two or more, type 1 and a group title. A member number
// below 1, or a flag other than 0 and 1, leaves groupType and groupTitle as the previous entry set
// them.
if (groupTopFlag == 1) {
if (groupMemberNum == 1) {
groupType = 0; 
}
else if (groupMemberNum >= 2) {
groupType = 1; 
// The group title is searched in the whole reply, not just this item, so it is used only when the
// reply holds exactly one; otherwise the item's own title is used.
ArrayList<String> groupTitles = parseXMLResult(result, "&lt;pxn:groupTitle&gt;", "&lt;/pxn:groupTitle&gt");
if (groupTitles.size() != 1) {
Log.w(TAG, "SIZE OF groupTitles = " + groupTitles.size());
groupTitle = title; 
} else {
groupTitle = groupTitles.get(0);
Log.i(TAG, "WE HAVE A MAIN GROUP GET TITLE AGAIN" + title);
}	
}			
} else if (groupTopFlag == 0) {
// members keep the group title of the preceding entry
groupType = 2; 
} 				
if (title != null) {
TitleObject newItem = new TitleObject(title, true, duration_ms, date, playbackcount, groupPlaybackCount, url, storage, bbr_id, 0, groupType, groupID, groupTitle);
resultArr.add(newItem);
Log.d(TAG, "getRecContentBySearch::Title " + title + " bbr_content_id = " + bbr_id);
}
}
}
return resultArr;
}

/**
 * Parses a Search reply expected to hold exactly one item. Returns null unless title, date,
 * duration, playback count, storage medium, content id, group top flag and group id each occur
 * exactly once, or when there are two or more URLs. Having no URL is accepted and marks the item
 * unsecured with an empty URL.
 */
public static TitleObject getOneRecContentBySearch(String result) {
int groupType = 0;
String groupTitle = null;
if (result != null) {
// This title end marker includes the escaped '>', unlike the other title lookups; an escaped
// closing tag matches both forms.
ArrayList<String> titles = parseXMLResult(result, "dc:title&gt;",
"&lt;/dc:title&gt;");
ArrayList<String> dates = parseXMLResult(result, "dc:date&gt;",
"&lt;/dc:date");
ArrayList<String> duration = parseXMLResult(result,
"duration=&quot;", "&quot");
ArrayList<String> playbackcounts = parseXMLResult(result,
"upnp:playbackCount&gt;", "&lt;/upnp:playbackCount");
ArrayList<String> groupPlaybackCounts = parseXMLResult(result, "pxn:groupPlaybackCount&gt;", "&lt;/pxn:groupPlaybackCount");
ArrayList<String> urls = parseXMLResult(result,
"pxn:VgaContentUri=&quot;",
"&quot; pxn:VgaContentProtocolInfo");
ArrayList<String> storages = parseXMLResult(result,
"upnp:storageMedium&gt;", "&lt;/upnp:storageMedium");
ArrayList<String> bbr_ids = parseXMLResult(result,
"pxn:bbr_content_id&gt;", "&lt;/pxn:bbr_content_id");
ArrayList<String> groupTopFlags = parseXMLResult(result, "pxn:groupTopFlag&gt;", "&lt;/pxn:groupTopFlag");
ArrayList<String> groupMemberNums = parseXMLResult(result, "pxn:groupMemberNum&gt;", "&lt;/pxn:groupMemberNum");
ArrayList<String> groupIds = parseXMLResult(result,
													  "pxn:groupID&gt;", "&lt;/pxn:groupID");
ArrayList<String> radioServices = parseXMLResult(result,
													  "pxn:radio_service&gt;", "&lt;/pxn:radio_service");
			
if (titles.size() != 1) {
Log.w(TAG, "EXIT - SIZE OF TITLES = " + titles.size());
return null;
}
if (dates.size() != 1) {
Log.w(TAG, "EXIT - SIZE OF DATES = " + dates.size());
return null;
}
if (duration.size() != 1) {
Log.w(TAG, "EXIT - SIZE OF DURATIONS = " + duration.size());
return null;
}
if (playbackcounts.size() != 1) {
Log.w(TAG, "EXIT - SIZE OF playbackCounts = " + playbackcounts.size());
return null;
}
if (urls.size() > 1) {
Log.w(TAG, "EXIT - SIZE OF URLS = " + urls.size());
return null;
}
if (storages.size() != 1) {
Log.w(TAG, "EXIT - SIZE OF STORAGES = " + storages.size());
return null;
}
if (bbr_ids.size() != 1) {
Log.w(TAG, "EXIT - SIZE OF BBR_IDS = " + bbr_ids.size());
return null;
}
if (groupTopFlags.size() != 1) {
Log.w(TAG, "EXIT - SIZE OF groupTopFlags = " + groupTopFlags.size());
return null;
}
if (groupIds.size() != 1) {
Log.w(TAG, "EXIT - SIZE OF groupIds = " + groupIds.size());
return null;
}
String title = titles.get(0);
String duration_ms = duration.get(0);
String date = dates.get(0);
String playbackcount = "";
if (playbackcounts.size() == 1) {
playbackcount = playbackcounts.get(0);
}
String groupPlaybackCount = "";
if (groupPlaybackCounts.size() == 1) {
groupPlaybackCount = groupPlaybackCounts.get(0);
}
boolean DMS_SECURED = true;
String url = "";
// More than one URL was rejected above, so one URL or none are the only cases left here.
if (urls.size() == 1) {
String urlTemp = urls.get(0).trim();
url = stripLeadingAndTrailingQuotes(urlTemp);
} else if (urls.size() == 0) {
DMS_SECURED = false;
}
String storage = storages.get(0);
String bbr_id = bbr_ids.get(0);
int groupTopFlag = Integer.parseInt(groupTopFlags.get(0));
int groupMemberNum = 1;
if (groupMemberNums != null) {
// A missing member number defaults to 1 for a member (flag 0) but rejects the whole item for any
// other flag.
if (groupMemberNums.size() != 0) {
groupMemberNum = Integer.parseInt(groupMemberNums.get(0));
}
else if (groupTopFlag != 0) {
return null;
}
}
String groupID = groupIds.get(0);
Log.d(TAG, "getOneRecContentBySearch::groupTopFlag " + groupTopFlag +" groupMemberNum = " +groupMemberNum );
// Types 0 and 2 set groupTitle to null; flag 1 with a member number below 1, or a flag other than
// 0 and 1, leaves type 0 and title null from their initial values.
if (groupTopFlag == 1) {
if (groupMemberNum == 1) {
groupType = 0; 
groupTitle = null; 
}
else if (groupMemberNum >= 2) {
groupType = 1; 
ArrayList<String> groupTitles = parseXMLResult(result, "&lt;pxn:groupTitle&gt;", "&lt;/pxn:groupTitle&gt");
if (groupTitles.size() != 1) {
Log.w(TAG, "SIZE OF groupTitles = " + groupTitles.size());
groupTitle = title; 
} else {
groupTitle = groupTitles.get(0);
Log.i(TAG, "WE HAVE A MAIN GROUP GET TITLE AGAIN" + title);
}	
} 
} else if (groupTopFlag == 0) {
groupType = 2; 
groupTitle = null; 
}
int radioService = 0;
// Radio is 1 only for the exact text "1"; anything else or a missing element gives 0.
if(radioServices.size() == 1 && radioServices.get(0).equals("1")) {
radioService = 1;
}
if (title != null) {
TitleObject newItem = new TitleObject(title, DMS_SECURED, duration_ms, date, playbackcount, groupPlaybackCount, url, storage, bbr_id, radioService, groupType, groupID, groupTitle);
Log.d(TAG, "getOneRecContentBySearch::Title " + title + " bbr_content_id = " +bbr_id);
return newItem;
}
}
return null;
}

/**
 * Sends a Search over the whole server and returns the raw reply. Unlike requestBrowse it never
 * throws and does not check the status: any failure, including the IOException that getInputStream
 * raises for an error status, is printed and gives null. It leaves currBrowseResult unchanged.
 */
public String requestSearch(int startingIndex, int requestedCount,
String REMOTE_SERVER_ADDR, String REMOTE_SERVER_PORT) {
String resultStr = null;
HttpURLConnection httpConnection = null;
InputStreamReader reader = null;

String dlnaRequestString = REMOTE_SERVER_ADDR + ":"
+ REMOTE_SERVER_PORT;
String searchRequestString = createSearchRequest(startingIndex,
requestedCount);
String searchRequestStringLength = Integer
.toString(searchRequestString.length());
try {

URL dlnaRequestUrl = null;
String urlStr = "";
urlStr = "http://" + dlnaRequestString + "/Server0/CDS_control";
dlnaRequestUrl = new URL(urlStr);
httpConnection = (HttpURLConnection) dlnaRequestUrl
.openConnection();
httpConnection.setInstanceFollowRedirects(false);
httpConnection.setRequestMethod("POST");
httpConnection.setDoOutput(true);
httpConnection.setDoInput(true);
httpConnection.setRequestProperty("HOST", dlnaRequestString);
httpConnection.setRequestProperty("User-Agent", "");
httpConnection.setRequestProperty("Content-Length",
searchRequestStringLength);
httpConnection.setRequestProperty("Accept", "*/*");
httpConnection
.setRequestProperty("soapaction",
"urn:schemas-upnp-org:service:ContentDirectory:2#Search");
httpConnection.setRequestProperty("Accept-Encoding",
"gzip, deflate");
httpConnection.setRequestProperty("Content-Type",
" text/xml; charset=\"utf-8\"");
httpConnection.setRequestProperty("Connection", "keep-alive");
BufferedWriter writer = new BufferedWriter(
new OutputStreamWriter(httpConnection.getOutputStream()), 10240);
writer.write(searchRequestString);
writer.flush();
writer.close();
httpConnection.connect();

int responseCode = httpConnection.getResponseCode();
Log.d(TAG, "requestSearch responseCode = " + String.valueOf(responseCode));
// No charset is given, so the reply is decoded with the platform default charset before it is
// re-encoded as UTF-8.
reader = new InputStreamReader(httpConnection.getInputStream());

ByteArrayOutputStream baos = new ByteArrayOutputStream();
OutputStreamWriter writer2 = new OutputStreamWriter(baos, "UTF8");

char readBytes[] = new char[4096];
int numBytesRead;
while ((numBytesRead = reader.read(readBytes)) != -1) {
writer2.write(readBytes, 0, numBytesRead);
}
baos.close();
writer2.close();
resultStr = new String(baos.toByteArray());
} catch (Exception e) {
resultStr = null;
e.printStackTrace();
} finally {
try {
reader.close();
} catch (Exception ignore) {
}
try {
httpConnection.disconnect();
} catch (Exception ignore) {
}
}
return resultStr;
}

/**
 * The criteria select items under root "0" whose class derives from object.item.videoItem and that
 * have no refID, so references to other items are left out. Unlike the Browse body there is no XML
 * declaration line.
 */
public String createSearchRequest(int startingIndex, int requestedCount) {
String searchRequestString = "";
searchRequestString += "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n";
searchRequestString += "<s:Body>\r\n";
searchRequestString += "<u:Search xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:2\">\r\n";
searchRequestString += "<ContainerID>0</ContainerID>\r\n";
searchRequestString += "<SearchCriteria>@refID exists false and upnp:class derivedfrom \"object.item.videoItem\"</SearchCriteria>\r\n";
searchRequestString += "<Filter>*</Filter>\r\n";
searchRequestString += "<StartingIndex>" + Integer.toString(startingIndex) + "</StartingIndex>\r\n";
searchRequestString += "<RequestedCount>" + Integer.toString(requestedCount) + "</RequestedCount>\r\n";
searchRequestString += "<SortCriteria />\r\n";
searchRequestString += "</u:Search>\r\n";
searchRequestString += "</s:Body>\r\n";
searchRequestString += "</s:Envelope>\r\n";
return searchRequestString;
}

/**
 * TotalMatches sits in the SOAP body as a plain element, so unescaped tags are used. Returns 0 for
 * a null reply or when the element is absent or repeated; a non-numeric value throws
 * NumberFormatException.
 */
public static int getTotalMatches(String result) {
int totalMatches = 0;
if (result != null) {
ArrayList<String> matches = parseXMLResult(result,
"<TotalMatches>", "</TotalMatches>");
if (matches.size() == 1) {
totalMatches = Integer.parseInt(matches.get(0));
}
}
return totalMatches;
}

/**
 * A reply counts as sound only with exactly one TotalMatches, one NumberReturned and one UpdateID;
 * a null reply is always corrupt. The tuner walks use this to decide on their single retry.
 */
public static boolean isSearchResultCorrupt(String result) {
boolean corrupt = false;
int t = 0;
int n = 0;
int u = 0;
if (result != null) {
t = parseXMLResult(result, "<TotalMatches>", "</TotalMatches>").size();
n = parseXMLResult(result, "<NumberReturned>", "</NumberReturned>").size();
u = parseXMLResult(result, "<UpdateID>", "</UpdateID>").size();
}
if (t != 1 || n != 1 || u != 1) {
corrupt = true;
}
return corrupt;
}

/**
 * Smallest size among the lists, or 0 when none are passed instead of Integer.MAX_VALUE; sizes 5,
 * 3 and 4 give 3.
 */
private static int minSize(ArrayList<?>... lists) {
	int min = Integer.MAX_VALUE;
	for (ArrayList<?> list : lists) {
		min = Math.min(min, list.size());
	}
	return lists.length == 0 ? 0 : min;
}

/**
 * Text after the first occurrence of marker, or "" when marker is null or absent; text "a=b" with
 * marker "=" gives "b". text itself must be non-null.
 */
public static String substringAfter(String text, String marker) {
	if (marker == null) {
		return "";
	}
	int pos = text.indexOf(marker);
	if (pos == -1) {
		return ""; 
	}
	return text.substring(pos + marker.length());
}

}
