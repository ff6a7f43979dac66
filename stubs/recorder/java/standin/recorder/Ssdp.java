/* Recorder stand-in (stubs/recorder): a plain replacement for the TV recorder on the home network, for tests and the start. */
package standin.recorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

/**
 * Recorder stand-in: the SSDP responder. It joins 239.255.255.250:1900 on the loopback interface
 * only and answers each M-SEARCH for upnp:rootdevice (or ssdp:all) with a unicast reply from
 * 127.0.0.1 whose LOCATION carries an explicit port, as the app's search needs.
 */
final class Ssdp extends Thread {

    private static final String GROUP = "239.255.255.250";
    private static final int PORT = 1900;
    private static final String ROOT_DEVICE = "upnp:rootdevice";

    private final RecorderStandIn standIn;
    private final MulticastSocket group;
    private final DatagramSocket replies;

    Ssdp(RecorderStandIn standIn) throws IOException {
        super("recorder-stand-in-ssdp");
        setDaemon(true);
        this.standIn = standIn;
        InetAddress loopback = InetAddress.getByName(RecorderStandIn.HOST);
        group = new MulticastSocket(null);
        group.setReuseAddress(true);
        group.bind(new InetSocketAddress(InetAddress.getByName(GROUP), PORT));
        group.joinGroup(new InetSocketAddress(GROUP, 0), NetworkInterface.getByInetAddress(loopback));
        replies = new DatagramSocket(new InetSocketAddress(loopback, 0));
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!group.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                group.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                String st = header(request, "ST");
                // A UPnP device also answers an M-SEARCH for its uuid, its device type or its
                // service types, and for ssdp:all it sends one reply per device and service, each
                // after a random delay of up to MX seconds; this stub answers only these two
                // targets, with one upnp:rootdevice reply sent at once.
                if (request.startsWith("M-SEARCH") && (ROOT_DEVICE.equals(st) || "ssdp:all".equals(st))) {
                    byte[] answer = answer().getBytes(StandardCharsets.US_ASCII);
                    replies.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    standIn.count("M-SEARCH");
                }
            } catch (IOException e) {
                // closed by close(), or one bad packet: go on until the socket is closed
            }
        }
    }

    private String answer() {
        return "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "EXT:\r\n"
                + "LOCATION: " + standIn.location() + "\r\n"
                + "SERVER: Linux/5 UPnP/1.0 StandInRecorder/1.0\r\n"
                + "ST: " + ROOT_DEVICE + "\r\n"
                + "USN: uuid:stand-in-recorder-" + standIn.content().device.deviceId + "::" + ROOT_DEVICE + "\r\n"
                + "\r\n";
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    void close() {
        group.close();
        replies.close();
        try {
            join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
