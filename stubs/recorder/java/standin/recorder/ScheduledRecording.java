/* Recorder stand-in (stubs/recorder): a plain replacement for the TV recorder on the home network, for tests and the start. */
package standin.recorder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Recorder stand-in: the ScheduledRecording actions of live playback on the IPPLTV control URL
 * and on /Server0/SRS_control. CreateRecordSchedule makes a live schedule of the channel named in
 * the srs it carries (scheduledCDSObjectID, scheduledDuration), or fails with errorDescription
 * "text:CODE": 9200 while a schedule of that channel is still on, 9106 for a channel that is not
 * offered for IP playback, a refused channel's code from {@link Content#refusals}. A live schedule is on for one channel at a time: creating one ends
 * any other channel's schedule, as DeleteRecordSchedule does. BrowseRecordTasks answers the task
 * of a schedule with its recordedCDSObjectID, the live item LIVE-&lt;n&gt; that ContentDirectory browses (duration = time
 * since the schedule began, vli:playitemNum, the stream URL on the media port);
 * DeleteRecordSchedule ends a schedule. A request whose Envelope is not in the SOAP envelope namespace
 * gets a VersionMismatch fault. The schedules are kept in {@link Content#schedules}.
 */
public final class ScheduledRecording implements HttpHandler {

    private static final String SERVICE = "urn:schemas-upnp-org:service:ScheduledRecording:1";
    private static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";

    /** A live schedule: RS-&lt;n&gt;, its task RT-&lt;n&gt; and its recorded live item LIVE-&lt;n&gt;. */
    public static final class Schedule {
        public final int number;
        public final String id;
        public final String channelId;
        public final int durationSec;
        public final long startedAt = System.currentTimeMillis();
        /** The play item the stream URL must carry as PI. */
        public volatile int playItem = 1;
        public volatile boolean deleted;

        Schedule(int number, String channelId, int durationSec) {
            this.number = number;
            this.id = "RS-" + number;
            this.channelId = channelId;
            this.durationSec = durationSec;
        }

        int elapsedSeconds() {
            return (int) Math.min(durationSec, (System.currentTimeMillis() - startedAt) / 1000);
        }

        String liveItemId() {
            return "LIVE-" + number;
        }

        /** The live item as DIDL-Lite; vli:playitemNum is the last attribute of res, as the app reads it. */
        String item(RecorderStandIn standIn) {
            Content.Channel ch = standIn.content().channel(channelId);
            int t = elapsedSeconds();
            String url = standIn.baseUrl() + "/live/" + id + "?ch=" + channelId;
            return "<item id=\"" + liveItemId() + "\" parentID=\"0/LIVE\" restricted=\"1\" xmlns:vli=\"urn:example-com:vli\">"
                    + "<dc:title>" + ContentDirectory.xml(ch.programme.isEmpty() ? ch.name : ch.programme) + "</dc:title>"
                    + "<upnp:class>object.item." + (ch.isRadio() ? "audioItem.audioBroadcast" : "videoItem.videoBroadcast") + "</upnp:class>"
                    + "<upnp:channelName>" + ContentDirectory.xml(ch.name) + "</upnp:channelName>"
                    + "<pxn:radio_service>" + (ch.isRadio() ? 1 : 0) + "</pxn:radio_service>"
                    + "<res duration=\"" + (t / 3600) + ":" + two(t / 60 % 60) + ":" + two(t % 60)
                    + "\" protocolInfo=\"http-get:*:video/mpeg:*\" vli:playitemNum=\"" + playItem + "\">"
                    + ContentDirectory.xml(url) + "</res></item>";
        }
    }

    private final RecorderStandIn standIn;

    ScheduledRecording(RecorderStandIn standIn) {
        this.standIn = standIn;
    }

    /** The schedule with this RecordScheduleID or live item ID, or null. */
    static Schedule schedule(Content content, String id) {
        for (Schedule s : content.schedules) {
            if (s.id.equals(id) || s.liveItemId().equals(id)) {
                return s;
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String request = RecorderStandIn.body(exchange);
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("soapaction"));
        String action = soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
        standIn.count(action);
        if (!request.matches("(?s).*<(\\w+:)?Envelope\\b[^>]*\\bxmlns(:\\w+)?=\"" + ENVELOPE + "\".*")) {
            // SOAP 1.1: an Envelope outside the envelope namespace is a VersionMismatch.
            RecorderStandIn.reply(exchange, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:VersionMismatch</faultcode>"
                    + "<faultstring>VersionMismatch</faultstring></s:Fault>"), StandardCharsets.UTF_8);
            return;
        }
        Content content = standIn.content();
        synchronized (content.schedules) {
            switch (action) {
                case "CreateRecordSchedule":
                    create(exchange, ContentDirectory.tag(request, "Elements"));
                    return;
                case "BrowseRecordTasks":
                case "DeleteRecordSchedule":
                    // BrowseRecordTasks in the UPnP ScheduledRecording service also takes Filter,
                    // StartingIndex, RequestedCount and SortCriteria, but this stub reads only
                    // RecordScheduleID and always answers with the single task of that schedule.
                    Schedule s = schedule(content, ContentDirectory.tag(request, "RecordScheduleID"));
                    if (s == null || s.deleted) {
                        fault(exchange, 402, "No such record schedule");
                    } else if (action.equals("DeleteRecordSchedule")) {
                        // Deleting only marks the schedule, which stays in the list, so the
                        // UpdateID sent back (the list size) does not change, whereas the
                        // service's state update ID changes on every change to its schedules.
                        s.deleted = true;
                        answer(exchange, action, "");
                    } else {
                        String task = "<srs xmlns=\"urn:schemas-upnp-org:av:srs\"><item id=\"RT-" + s.number + "\">"
                                + "<class>OBJECT.RECORDTASK</class><recordScheduleID>" + s.id + "</recordScheduleID>"
                                + "<recordedCDSObjectID>" + s.liveItemId() + "</recordedCDSObjectID></item></srs>";
                        answer(exchange, action, "<Result>" + ContentDirectory.xml(task) + "</Result>"
                                + "<NumberReturned>1</NumberReturned><TotalMatches>1</TotalMatches><UpdateID>" + content.schedules.size() + "</UpdateID>");
                    }
                    return;
                default:
                    // The UPnP ScheduledRecording service defines further actions, such as
                    // GetSortCapabilities, GetPropertyList and BrowseRecordSchedules, but this
                    // stub answers each of them with error 401 Invalid Action.
                    fault(exchange, 401, "Invalid Action");
            }
        }
    }

    /** Elements holds the srs document as text. */
    private void create(HttpExchange exchange, String srs) throws IOException {
        Content content = standIn.content();
        String channelId = ContentDirectory.tag(srs, "scheduledCDSObjectID");
        Content.Channel ch = content.channel(channelId);
        if (ch == null || !ch.isIpEnabled()) {
            fault(exchange, 501, "Channel not available:9106");
            return;
        }
        Integer refused = content.refusals.get(channelId);
        if (refused != null) {
            fault(exchange, 501, "Refused:" + refused);
            return;
        }
        for (Schedule s : content.schedules) {
            if (s.channelId.equals(channelId) && !s.deleted && s.elapsedSeconds() < s.durationSec) {
                fault(exchange, 501, "Already executed:9200");
                return;
            }
        }
        // The recorder keeps one live schedule on: a new channel's schedule ends the one before.
        for (Schedule s : content.schedules) {
            s.deleted = true;
        }
        String[] d = ContentDirectory.tag(srs, "scheduledDuration").replace("P", "").split(":");
        Schedule s = new Schedule(content.schedules.size() + 1, channelId,
                Integer.parseInt(d[0]) * 3600 + Integer.parseInt(d[1]) * 60 + Integer.parseInt(d[2]));
        content.schedules.add(s);
        String made = "<srs xmlns=\"urn:schemas-upnp-org:av:srs\"><item id=\"" + s.id + "\"><class>OBJECT.RECORDSCHEDULE.DIRECT.CDSNONEPG</class>"
                + "<scheduledCDSObjectID>" + channelId + "</scheduledCDSObjectID></item></srs>";
        answer(exchange, "CreateRecordSchedule", "<RecordScheduleID>" + s.id + "</RecordScheduleID><Result>"
                + ContentDirectory.xml(made) + "</Result><UpdateID>" + content.schedules.size() + "</UpdateID>");
    }

    private static void answer(HttpExchange exchange, String action, String arguments) throws IOException {
        RecorderStandIn.reply(exchange, 200, "text/xml; charset=\"utf-8\"",
                envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + arguments + "</u:" + action + "Response>"),
                StandardCharsets.UTF_8);
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        RecorderStandIn.reply(exchange, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>"
                + code + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"),
                StandardCharsets.UTF_8);
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
