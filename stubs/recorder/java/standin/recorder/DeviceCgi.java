/* Recorder stand-in (stubs/recorder): a plain replacement for the TV recorder on the home network, for tests and the start. */
package standin.recorder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Recorder stand-in: the three device CGIs on port 80 that the app's recorder check posts to,
 * answered from the device fields of the content (comma and CRLF separated, Shift_JIS as the app
 * reads it).
 */
final class DeviceCgi implements HttpHandler {

    private static final Charset SJIS = Charset.forName("Shift_JIS");
    private final RecorderStandIn standIn;

    DeviceCgi(RecorderStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        RecorderStandIn.body(exchange);
        Content.Device d = standIn.content().device;
        String answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/WAN/getdevicemodel.cgi":
                // status, model, model destination, control flag, reserved
                answer = "00," + d.modelName + "," + d.destination + ",1,0\r\n";
                break;
            case "/WAN/getallowedvalue.cgi":
                // BBR version, three reserved lines, country code line
                answer = d.bbrVersion + "\r\n0\r\n0\r\n0\r\n" + d.countryCode + ",0\r\n";
                break;
            default: // /cgi-bin/get_xid.cgi
                answer = d.deviceId + "," + d.devicePass + "\r\n";
                break;
        }
        RecorderStandIn.reply(exchange, 200, "text/plain; charset=Shift_JIS", answer, SJIS);
    }
}
