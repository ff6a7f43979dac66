/* Recorder stand-in (stubs/recorder): a plain replacement for the TV recorder on the home network, for tests and the start. */
package standin.recorder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recorder stand-in: the TV-control CGIs on port 80 (dvdr_ctrl.cgi, dvdr_play_tmcode.cgi,
 * dvdr_chtune_ex_pal.cgi, ttl_get_dlna_id.cgi), written from the app's callers. It keeps the state
 * a recorder keeps: power, the tuned channel, the title playing (drive, position counting on with
 * real time, 1x or 1.3x), paused or not. Every reply is three CRLF lines computed from the request
 * and that state:
 * <ul>
 * <li>line 0: {@code code,command,serial}; code 00 = done, 16 = busy, FE = refused;</li>
 * <li>line 1: PST {@code state,counter,speed,content id,pin}; CHST the tuned channel id; otherwise
 *     the status record {@code power,channel,content id,device state (hex, 7 = off),counter,
 *     duration,speed,busy,pin,state,storage (0 HDD, 5 USB-HDD)};</li>
 * <li>line 2: the DLNA object id for ttl_get_dlna_id, otherwise the serial number.</li>
 * </ul>
 * States: 0 nothing plays (stopped, or the title reached its end), 1 playing, 2 paused, 3 at 1.3x.
 * A title has no chapter marks: skip back goes to its start, skip forward to its end. A tune or a
 * play start while off powers the recorder on and is answered busy while it starts. The body is
 * parsed whatever its content type; command keys are read as {@code c+CMD_NAME.x/.y}.
 */
public final class TvControl implements HttpHandler {

    public static final String DONE = "00", BUSY = "16", REFUSED = "FE";
    private static final String NO_TITLE = "00000000";
    private static final Pattern COMMAND = Pattern.compile("c+CMD_(\\w+)\\.[xy]");
    private static final Map<RecorderStandIn, TvControl> ALL = new HashMap<>();

    private final RecorderStandIn standIn;
    private boolean power = true;
    private String tuned;
    private Content.Recording title;
    private boolean paused, fast;
    private double position;
    private long since = System.nanoTime();
    private int busy, serial;
    private String refusal;
    private volatile boolean reachable = true;

    private TvControl(RecorderStandIn standIn) {
        this.standIn = standIn;
    }

    /** The TV control of this stand-in, one per stand-in; it keeps its state across restarts. */
    public static TvControl of(RecorderStandIn standIn) {
        synchronized (ALL) {
            return ALL.computeIfAbsent(standIn, TvControl::new);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!reachable) {
            return; // closed unanswered
        }
        Map<String, String> form = form(RecorderStandIn.body(exchange));
        String answer;
        synchronized (this) {
            settle();
            serial++;
            switch (exchange.getRequestURI().getPath()) {
                case "/WAN/dvdr/dvdr_ctrl.cgi":
                    answer = control(form);
                    break;
                case "/WAN/dvdr/dvdr_play_tmcode.cgi":
                    answer = form.containsKey("cTTLID") ? start(form) : jump(form);
                    break;
                case "/WAN/dvdr/dvdr_chtune_ex_pal.cgi":
                    answer = tune(form.get("cTUNERID"));
                    break;
                default: // /WAN/ttl_get_dlna_id.cgi
                    answer = dlnaId(form);
                    break;
            }
        }
        RecorderStandIn.reply(exchange, 200, "text/plain; charset=UTF-8", answer, StandardCharsets.UTF_8);
    }

    // ---- what a test does to the recorder itself (its own remote control, its plug) ----

    /** Switches the recorder on or off; off ends any playback. */
    public synchronized void power(boolean on) {
        settle();
        power = on;
        if (!on) {
            title = null;
        }
    }

    /** Takes the recorder off the network (false) or back: off it, every request is closed unanswered. */
    public void reachable(boolean on) {
        reachable = on;
    }

    /** The next n tunes or play starts are answered busy (16). */
    public synchronized void busy(int n) {
        busy = n;
    }

    /** The next tune or play start is refused with this code (e.g. FE). */
    public synchronized void refuseNext(String code) {
        refusal = code;
    }

    /** A key of the recorder's own remote control, as the dvdr_ctrl.cgi command of that name. */
    public synchronized void remote(String command) {
        settle();
        control(command);
    }

    /** Plays a title from its start, as chosen on the recorder itself. */
    public synchronized void play(String bbrContentId) {
        settle();
        play(standIn.content().recording(bbrContentId));
    }

    public synchronized boolean isOn() {
        return power;
    }

    public synchronized String tuned() {
        return tunedChannel();
    }

    /** The BBR content id of the title playing, or null. */
    public synchronized String playing() {
        settle();
        return title == null ? null : title.bbrContentId;
    }

    /** The playback state as PST gives it: 0 nothing plays, 1 playing, 2 paused, 3 at 1.3x. */
    public synchronized int state() {
        settle();
        return title == null ? 0 : paused ? 2 : fast ? 3 : 1;
    }

    /** The position in the title, in whole seconds. */
    public synchronized int position() {
        settle();
        return (int) position;
    }

    // ---- the CGIs ----

    private String control(Map<String, String> form) {
        String command = null;
        for (String key : form.keySet()) {
            Matcher m = COMMAND.matcher(key);
            if (m.matches()) {
                command = m.group(1);
            }
        }
        return control(command == null ? "NONE" : command);
    }

    private String control(String command) {
        standIn.count(command);
        switch (command) {
            case "PST":
                return lines(DONE, command, state() + "," + (int) position + "," + (fast ? "13" : "10") + ","
                        + (title == null ? NO_TITLE : title.bbrContentId.substring(2, 10)) + ",0", null);
            case "REVIEW":
                return lines(DONE, command, status(), null);
            case "CHST":
                // In standby no channel is tuned: the answer has no channel line.
                return power ? lines(DONE, command, tunedChannel(), null) : REFUSED + "," + command + "," + serial + "\r\n";
            case "STOP":
                if (power) {
                    title = null;
                }
                return lines(power ? DONE : REFUSED, command, status(), null);
            default:
                break;
        }
        if (!power || title == null) {
            return lines(REFUSED, command, status(), null);
        }
        switch (command) {
            case "PAUSE": // the same key pauses and resumes; playback resumes at 1x
                paused = !paused;
                fast = false;
                break;
            case "PMODE": // toggles 1x / 1.3x and plays
                fast = !fast;
                paused = false;
                break;
            case "SKIPR":
                position = 0;
                break;
            case "SKIPF":
                position = title.seconds();
                settle();
                break;
            default:
                return lines(REFUSED, command, status(), null);
        }
        return lines(DONE, command, status(), null);
    }

    /** A play start: cTTLID without "0x", on drive cDRIVE (also spelled cDrive): 1 HDD, 5 USB-HDD. */
    private String start(Map<String, String> form) {
        standIn.count("START");
        String code = refused();
        if (code == null) {
            Content.Recording r = standIn.content().recording("0x" + form.get("cTTLID"));
            code = r != null && String.valueOf(drive(r)).equals(form.get("cDRIVE")) ? DONE : REFUSED;
            if (code.equals(DONE)) {
                play(r);
            }
        }
        return lines(code, "START", status(), null);
    }

    /** A jump of cTMCODE seconds (signed) in the title playing; the end of the title ends playback. */
    private String jump(Map<String, String> form) {
        standIn.count("TMCODE");
        String code = REFUSED;
        if (power && title != null && form.getOrDefault("cTMCODE", "").matches("-?\\d+")) {
            position = Math.max(0, Math.min(title.seconds(), position + Integer.parseInt(form.get("cTMCODE"))));
            settle();
            code = DONE;
        }
        return lines(code, "TMCODE", status(), null);
    }

    /** Tunes to a channel of the content; the TV then shows the broadcast, so playback stops. */
    private String tune(String channelId) {
        standIn.count("TUNE");
        String code = refused();
        if (code == null) {
            Content.Channel ch = channelId == null ? null : standIn.content().channel(channelId);
            code = ch != null ? DONE : REFUSED;
            if (ch != null) {
                tuned = ch.id;
                title = null;
            }
        }
        return lines(code, "TUNE", status(), null);
    }

    /** The DLNA object id of title cTTLID (without "0x") on drive cDRIVE; none: no third line. */
    private String dlnaId(Map<String, String> form) {
        standIn.count("DLNA_ID");
        Content.Recording r = standIn.content().recording("0x" + form.get("cTTLID"));
        if (r == null || !String.valueOf(drive(r)).equals(form.get("cDRIVE"))) {
            return REFUSED + ",DLNA_ID," + serial + "\r\n" + status() + "\r\n";
        }
        return lines(DONE, "DLNA_ID", status(), r.id);
    }

    // ---- state ----

    /** Why a tune or play start is not done now: powering on (busy while it starts), busy, refused. */
    private String refused() {
        if (!power) {
            power = true;
            busy++;
        }
        if (busy > 0) {
            busy--;
            return BUSY;
        }
        String code = refusal;
        refusal = null;
        return code;
    }

    private void play(Content.Recording r) {
        title = r;
        position = 0;
        paused = false;
        fast = false;
    }

    /** Moves the position on with the real time passed; at the end of the title playback ends. */
    private void settle() {
        long now = System.nanoTime();
        if (title != null && !paused) {
            position += (now - since) / 1e9 * (fast ? 1.3 : 1.0);
        }
        since = now;
        if (title != null && position >= title.seconds()) {
            title = null;
            position = 0;
        }
        if (title == null) {
            paused = false;
            fast = false;
            position = 0;
        }
    }

    private String tunedChannel() {
        if (tuned == null) {
            tuned = standIn.content().channels.get(0).id;
        }
        return tuned;
    }

    private static int drive(Content.Recording r) {
        return r.drive.startsWith("USB-HDD") ? 5 : 1;
    }

    private String status() {
        int state = title == null ? 0 : paused ? 2 : fast ? 3 : 1;
        return String.join(",", power ? "1" : "0", tunedChannel(), title == null ? NO_TITLE : title.bbrContentId.substring(2, 10),
                Integer.toHexString(power ? state : 7), String.valueOf((int) position),
                String.valueOf(title == null ? 0 : title.seconds()), fast ? "13" : "10", String.valueOf(busy), "0",
                String.valueOf(state), title != null && drive(title) == 5 ? "5" : "0");
    }

    private String lines(String code, String command, String line1, String line2) {
        return code + "," + command + "," + serial + "\r\n" + line1 + "\r\n" + (line2 == null ? String.valueOf(serial) : line2) + "\r\n";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String pair : body.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
