/* Recorder stand-in (stubs/recorder): a plain replacement for the TV recorder on the home network, for tests and the start. */
package standin.recorder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Recorder stand-in: the UPnP device description at the SSDP LOCATION, built from the device
 * fields of the content. The app reads friendlyName, UDN, modelDescription, deviceType and the
 * vli:X_IPPLTV_LIST (by plain text search, so the vli prefix is declared on the root element and
 * the list elements carry no attributes).
 */
final class Description implements HttpHandler {

    private final RecorderStandIn standIn;

    Description(RecorderStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Content.Device d = standIn.content().device;
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:vli=\"urn:example-com:vli\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>" + d.deviceType + "</deviceType>\n"
                + "<friendlyName>" + ContentDirectory.xml(d.friendlyName) + "</friendlyName>\n"
                + "<modelName>" + ContentDirectory.xml(d.modelName) + "</modelName>\n"
                + "<modelDescription>" + ContentDirectory.xml(d.modelDescription) + "</modelDescription>\n"
                + "<UDN>uuid:stand-in-recorder-" + d.deviceId + "</UDN>\n"
                + "<vli:X_IPPLTV_LIST>\n"
                + "<vli:X_IPPLTV_VERSION>" + d.ippltvVersion + "</vli:X_IPPLTV_VERSION>\n"
                + "<vli:X_IPPLTV_controlURL>" + standIn.ippltvUrl("control") + "</vli:X_IPPLTV_controlURL>\n"
                + "<vli:X_IPPLTV_eventSubURL>" + standIn.ippltvUrl("event") + "</vli:X_IPPLTV_eventSubURL>\n"
                + "<vli:X_IPPLTV_SCPDURL>" + standIn.ippltvUrl("scpd.xml") + "</vli:X_IPPLTV_SCPDURL>\n"
                + "<vli:X_IPPLTV_RECMODE>1</vli:X_IPPLTV_RECMODE>\n"
                + "<vli:X_IPPLTV_CAP>1</vli:X_IPPLTV_CAP>\n"
                + "</vli:X_IPPLTV_LIST>\n"
                + "</device>\n"
                + "</root>\n";
        RecorderStandIn.reply(exchange, 200, "text/xml; charset=\"utf-8\"", xml, StandardCharsets.UTF_8);
    }
}
