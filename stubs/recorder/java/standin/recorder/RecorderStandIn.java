/* Recorder stand-in (stubs/recorder): a plain replacement for the TV recorder on the home network, for tests and the start. */
package standin.recorder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recorder stand-in: a plain replacement for the TV recorder the app finds on the home network,
 * written from the app's callers. It binds only 127.0.0.1 (and joins the SSDP group on the
 * loopback interface only):
 * <ul>
 * <li>SSDP: answers M-SEARCH for upnp:rootdevice with LOCATION http://127.0.0.1:MEDIA_PORT/Server0/ddd.xml;</li>
 * <li>port 80: the CGIs the app posts to (device model, allowed values, device ID and password);</li>
 * <li>MEDIA_PORT (5 digits, as the app needs): the device description and ContentDirectory
 *     Browse/Search on /Server0/CDS_control.</li>
 * </ul>
 * Every answer is computed from the request and from {@link #content()}, read from
 * stubs/recorder/content.txt. Further handlers register with one line each in {@link #start()}:
 * {@code cgi(path, handler)} on port 80, {@code media(path, handler)} on the media port. The IPPLTV
 * control URL the description announces is {@code ippltvUrl("control")},
 * http://127.0.0.1:MEDIA_PORT/Server0/IPPLTV_control.
 */
public final class RecorderStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int CGI_PORT = 80;
    public static final int MEDIA_PORT = 55000;
    public static final String CONTENT_FILE = "stubs/recorder/content.txt";
    public static final String DESCRIPTION_PATH = "/Server0/ddd.xml";

    private final Map<String, AtomicInteger> served = new ConcurrentHashMap<>();
    private Content content;
    private HttpServer cgiServer;
    private HttpServer mediaServer;
    private ExecutorService pool;
    private Ssdp ssdp;

    public synchronized void start() throws IOException {
        content = Content.load(Paths.get(CONTENT_FILE), makerWord());
        served.clear();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "recorder-stand-in");
            t.setDaemon(true);
            return t;
        });
        cgiServer = server(CGI_PORT);
        mediaServer = server(MEDIA_PORT);

        DeviceCgi device = new DeviceCgi(this);
        cgi("/WAN/getdevicemodel.cgi", device);
        cgi("/WAN/getallowedvalue.cgi", device);
        cgi("/cgi-bin/get_xid.cgi", device);
        cgi("/WAN/dvdr/dvdr_ctrl.cgi", TvControl.of(this));
        cgi("/WAN/dvdr/dvdr_play_tmcode.cgi", TvControl.of(this));
        cgi("/WAN/dvdr/dvdr_chtune_ex_pal.cgi", TvControl.of(this));
        cgi("/WAN/ttl_get_dlna_id.cgi", TvControl.of(this));

        media(DESCRIPTION_PATH, new Description(this));
        media("/Server0/CDS_control", new ContentDirectory(this));
        media("/Server0/IPPLTV_control", new ScheduledRecording(this));
        media("/Server0/SRS_control", new ScheduledRecording(this));
        media("/vga/", new MediaStream(this));
        media("/live/", new MediaStream(this));

        cgiServer.start();
        mediaServer.start();
        ssdp = new Ssdp(this);
        ssdp.start();
    }

    public synchronized void stop() {
        if (ssdp != null) {
            ssdp.close();
            ssdp = null;
        }
        for (HttpServer server : new HttpServer[] {cgiServer, mediaServer}) {
            if (server != null) {
                server.stop(0);
            }
        }
        cgiServer = null;
        mediaServer = null;
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    /** Registers a handler on port 80. */
    public void cgi(String path, HttpHandler handler) {
        register(cgiServer, path, handler);
    }

    /** Registers a handler on the media port. */
    public void media(String path, HttpHandler handler) {
        register(mediaServer, path, handler);
    }

    public Content content() {
        return content;
    }

    /**
     * How many requests were answered since the start: by context path, by ContentDirectory action
     * ("Browse", "Search"), and "M-SEARCH" for the SSDP searches answered.
     */
    public int served(String name) {
        AtomicInteger n = served.get(name);
        return n == null ? 0 : n.get();
    }

    void count(String name) {
        served.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
    }

    public String baseUrl() {
        return "http://" + HOST + ":" + MEDIA_PORT;
    }

    public String location() {
        return baseUrl() + DESCRIPTION_PATH;
    }

    /** The IPPLTV URLs the description announces: control, event and scpd.xml. */
    public String ippltvUrl(String name) {
        return baseUrl() + "/Server0/IPPLTV_" + name;
    }

    /** The stream URL of a recording, on the media port. */
    public String url(Content.Recording r) {
        return baseUrl() + r.path();
    }

    /**
     * Binds the port. Ports 80 and MEDIA_PORT are fixed, so a stand-in of another test run on this
     * machine may hold them for a while: it tries for up to 60 s.
     */
    private HttpServer server(int port) throws IOException {
        for (int tries = 1; ; tries++) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(HOST, port), 0);
                s.setExecutor(pool);
                return s;
            } catch (BindException e) {
                if (tries == 1200) {
                    throw e;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException i) {
                    throw e;
                }
            }
        }
    }

    private void register(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                count(path);
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    /** Reads a request body (the app sends ASCII or UTF-8). */
    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Sends a complete answer and closes the connection, so no client keeps a stale one. */
    public static void reply(HttpExchange exchange, int status, String contentType, String text, Charset charset)
            throws IOException {
        byte[] bytes = text.getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The word that DeviceListView's recorder filter looks for in the model description besides
     * "Recorder". It is read off the app's own filter, so that no file of the stand-in names the maker.
     */
    private static String makerWord() throws IOException {
        Path filter = Paths.get("src/main/java/com/zennolor/avc/diga/digaplayer/DeviceListView.java");
        Matcher m = Pattern.compile("getModelDescription\\(\\)\\.indexOf\\(\"([^\"]+)\"\\)")
                .matcher(Files.readString(filter));
        while (m.find()) {
            if (!m.group(1).equals("Recorder")) {
                return m.group(1);
            }
        }
        throw new IOException("no filter word in " + filter);
    }
}
