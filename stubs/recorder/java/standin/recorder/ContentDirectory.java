/* Recorder stand-in (stubs/recorder): a plain replacement for the TV recorder on the home network, for tests and the start. */
package standin.recorder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recorder stand-in: ContentDirectory Browse and Search on /Server0/CDS_control. The object tree
 * is computed from the content:
 * <pre>
 * 0                  containers 0/REC (recordings) and 0/TUNER (broadcast categories)
 * 0/TUNER            one channelGroup container per category, 0/TUNER/&lt;category id&gt;
 * 0/TUNER/&lt;id&gt;       the category's channels
 * 0/REC              the recordings
 * </pre>
 * Search returns the items whose class derives from the class named in the criteria. The reply
 * holds the objects [StartingIndex, StartingIndex + RequestedCount) as escaped DIDL-Lite, with
 * NumberReturned, TotalMatches and UpdateID. An unknown object gives UPnP error 701. BrowseMetadata
 * also answers the live item LIVE-&lt;n&gt; of a live schedule (ScheduledRecording).
 */
final class ContentDirectory implements HttpHandler {

    private static final String RECORDING_CLASS = "object.item.videoItem";
    private static final String PROTOCOL = "http-get:*:video/mpeg:*";
    private final RecorderStandIn standIn;

    ContentDirectory(RecorderStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String request = RecorderStandIn.body(exchange);
        boolean search = request.contains(":Search ") || request.contains(":Search>");
        String action = search ? "Search" : "Browse";
        standIn.count(action);
        List<String> objects;
        if (search) {
            objects = search(tag(request, "SearchCriteria"));
        } else if ("BrowseMetadata".equals(tag(request, "BrowseFlag"))) {
            objects = metadata(tag(request, "ObjectID"));
        } else {
            // Browse here ignores the request's Filter and SortCriteria, which UPnP
            // ContentDirectory defines. Children come in content-file order.
            objects = children(tag(request, "ObjectID"));
        }
        if (objects == null) {
            String fault = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode>"
                    + "<errorDescription>No such object</errorDescription></UPnPError></detail></s:Fault>");
            RecorderStandIn.reply(exchange, 500, "text/xml; charset=\"utf-8\"", fault, StandardCharsets.UTF_8);
            return;
        }
        int start = number(tag(request, "StartingIndex"));
        int count = number(tag(request, "RequestedCount"));
        int end = count == 0 ? objects.size() : Math.min(objects.size(), start + count);
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:pxn=\"urn:example-com:pxn\">");
        for (int i = start; i < end; i++) {
            didl.append(objects.get(i));
        }
        didl.append("</DIDL-Lite>");
        // UpdateID is fixed at 1 in this stub, whereas in UPnP ContentDirectory it changes when
        // the object tree changes.
        String body = "<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:2\">"
                + "<Result>" + xml(didl.toString()) + "</Result>"
                + "<NumberReturned>" + Math.max(0, end - start) + "</NumberReturned>"
                + "<TotalMatches>" + objects.size() + "</TotalMatches>"
                + "<UpdateID>1</UpdateID>"
                + "</u:" + action + "Response>";
        RecorderStandIn.reply(exchange, 200, "text/xml; charset=\"utf-8\"", envelope(body), StandardCharsets.UTF_8);
    }

    private List<String> children(String id) {
        Content c = standIn.content();
        List<String> list = new ArrayList<>();
        if (id.equals("0")) {
            list.add(container("0/REC", "0", "Recordings", "object.container"));
            list.add(container("0/TUNER", "0", "TUNER", "object.container"));
        } else if (id.equals("0/TUNER")) {
            for (Content.Category cat : c.categories) {
                list.add(container("0/TUNER/" + cat.id, id, cat.title, "object.container.channelGroup.videoChannelGroup"));
            }
        } else if (id.startsWith("0/TUNER/")) {
            Content.Category cat = c.category(id.substring("0/TUNER/".length()));
            if (cat == null) {
                return null;
            }
            for (Content.Channel ch : cat.channels) {
                list.add(channel(ch, id));
            }
        } else if (id.equals("0/REC")) {
            for (Content.Recording r : c.recordings) {
                list.add(recording(r));
            }
        } else {
            return null;
        }
        return list;
    }

    private List<String> metadata(String id) {
        Content.Recording r = standIn.content().recording(id);
        if (r != null) {
            return List.of(recording(r));
        }
        ScheduledRecording.Schedule live = ScheduledRecording.schedule(standIn.content(), id);
        if (live != null && id.equals(live.liveItemId())) {
            return List.of(live.item(standIn));
        }
        Content.Channel ch = standIn.content().channel(id);
        return ch == null ? null : List.of(channel(ch, "0/TUNER"));
    }

    private List<String> search(String criteria) {
        // Only the first derivedfrom class in the criteria is read, and ContainerID is ignored;
        // UPnP ContentDirectory Search instead honours the full criteria grammar with and/or. Any
        // base class that is a prefix of object.item.videoItem returns every recording, and any
        // other class returns nothing.
        Matcher m = Pattern.compile("derivedfrom \"([^\"]+)\"").matcher(criteria);
        String base = m.find() ? m.group(1) : "object";
        List<String> list = new ArrayList<>();
        if (RECORDING_CLASS.startsWith(base)) {
            for (Content.Recording r : standIn.content().recordings) {
                list.add(recording(r));
            }
        }
        return list;
    }

    private static String container(String id, String parent, String title, String upnpClass) {
        return "<container id=\"" + xml(id) + "\" parentID=\"" + xml(parent) + "\" restricted=\"1\"><dc:title>"
                + xml(title) + "</dc:title><upnp:class>" + upnpClass + "</upnp:class></container>";
    }

    private static String channel(Content.Channel ch, String parent) {
        String programme = ch.programme.isEmpty() ? ch.name : ch.programme;
        return "<item id=\"" + xml(ch.id) + "\" parentID=\"" + xml(parent) + "\" restricted=\"1\">"
                + "<dc:title>" + xml(programme) + "</dc:title>"
                + "<upnp:class>" + (ch.isRadio() ? "object.item.audioItem.audioBroadcast" : "object.item.videoItem.videoBroadcast") + "</upnp:class>"
                + "<upnp:channelName>" + xml(ch.name) + "</upnp:channelName>"
                + "<upnp:channelNr>" + ch.number + "</upnp:channelNr>"
                + (ch.start.isEmpty() ? "" : "<upnp:scheduledStartTime>" + ch.start + "</upnp:scheduledStartTime>")
                + (ch.end.isEmpty() ? "" : "<upnp:scheduledEndTime>" + ch.end + "</upnp:scheduledEndTime>")
                + "<pxn:ippltvEnable>" + (ch.isIpEnabled() ? 1 : 0) + "</pxn:ippltvEnable>"
                + "<pxn:radio_service>" + (ch.isRadio() ? 1 : 0) + "</pxn:radio_service></item>";
    }

    private String recording(Content.Recording r) {
        List<Content.Recording> group = standIn.content().group(r.groupId);
        String url = xml(standIn.url(r));
        return "<item id=\"" + xml(r.id) + "\" parentID=\"0/REC\" restricted=\"1\">"
                + "<dc:title>" + xml(r.title) + "</dc:title>"
                + "<dc:date>" + r.recorded + "</dc:date>"
                + "<upnp:class>" + RECORDING_CLASS + "</upnp:class>"
                + "<upnp:playbackCount>" + r.playCount + "</upnp:playbackCount>"
                + "<upnp:storageMedium>" + r.drive + "</upnp:storageMedium>"
                + "<pxn:bbr_content_id>" + r.bbrContentId + "</pxn:bbr_content_id>"
                + "<pxn:groupTopFlag>" + (group.get(0) == r ? 1 : 0) + "</pxn:groupTopFlag>"
                + "<pxn:groupMemberNum>" + group.size() + "</pxn:groupMemberNum>"
                + "<pxn:groupID>" + xml(r.groupId) + "</pxn:groupID>"
                + (r.groupTitle.isEmpty() ? "" : "<pxn:groupTitle>" + xml(r.groupTitle) + "</pxn:groupTitle>")
                + "<pxn:radio_service>" + (r.isRadio() ? 1 : 0) + "</pxn:radio_service>"
                + "<res duration=\"" + r.duration + "\" protocolInfo=\"" + PROTOCOL + "\" pxn:VgaContentUri=\"" + url
                + "\" pxn:VgaContentProtocolInfo=\"" + PROTOCOL + "\">" + url + "</res></item>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    /** The text of the first element with this name, or "". */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? unxml(m.group(1)) : "";
    }

    private static int number(String s) {
        return s.isEmpty() ? 0 : Integer.parseInt(s.trim());
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unxml(String s) {
        return s.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
    }
}
