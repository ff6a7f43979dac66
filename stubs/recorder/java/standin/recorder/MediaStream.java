/* Recorder stand-in (stubs/recorder): a plain replacement for the TV recorder on the home network, for tests and the start. */
package standin.recorder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recorder stand-in: the streams on the media port, a recording at /vga/&lt;BBR content ID&gt; and
 * a live schedule at /live/&lt;RecordScheduleID&gt;?ch=&lt;channel&gt;[&amp;PI=&lt;play item&gt;].
 * A stream starts at the second the TimeSeekRange.dlna.org npt asks for and is made of 192-byte
 * packets: a 4-byte arrival time, then a 188-byte transport-stream packet. Each second of media is
 * one block of 20 packets (3840 bytes): a PES start with PTS only and no adaptation field (video
 * 0xE0 with an MPEG video sequence header for TV, audio 0xC0 for radio), 18 payload packets of the
 * same PID and one DIT packet (PID 0x1E). A recording ends at its duration and is sent at four
 * times its playing speed; a live stream runs at the live edge of its schedule until the schedule
 * ends, is deleted or moves on to another play item. A refused stream (unknown, a refusal in
 * {@link Content#refusals}, a play item that is not the current one) gets a non-200 status with
 * Error.pxn.zennolor.com: code.
 */
final class MediaStream implements HttpHandler {

    static final int PACKET = 192;
    static final int PACKETS_PER_SECOND = 20;
    static final int BLOCK = PACKET * PACKETS_PER_SECOND;
    static final int WIDTH = 720;
    static final int HEIGHT = 576;
    static final int VIDEO_PID = 0x100;
    static final int AUDIO_PID = 0x110;
    static final int DIT_PID = 0x1E;
    /** PTS of second 0: not 0, and small enough that hours of media stay below 2^31. */
    static final long PTS_START = 10 * 90000L;
    static final String ERROR_HEADER = "Error.pxn.zennolor.com";
    /** Codes of the app's error texts: URL content not available. */
    static final int NOT_AVAILABLE = 9105;
    private static final long RECORDED_MS_PER_SECOND = 250;
    private static final Pattern NPT = Pattern.compile("npt=(\\d+)");
    private static final Pattern PLAY_ITEM = Pattern.compile("(?:^|&)PI=([^&]*)");

    private final RecorderStandIn standIn;

    MediaStream(RecorderStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        RecorderStandIn.body(exchange);
        Content content = standIn.content();
        String path = exchange.getRequestURI().getPath();
        Matcher npt = NPT.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("TimeSeekRange.dlna.org")));
        int start = npt.find() ? Integer.parseInt(npt.group(1)) : 0;
        if (path.startsWith("/vga/")) {
            Content.Recording r = content.recording(path.substring("/vga/".length()));
            Integer refused = r == null ? Integer.valueOf(NOT_AVAILABLE) : content.refusals.get(r.id);
            if (refused != null || start >= r.seconds()) {
                refuse(exchange, refused == null ? 416 : r == null ? 404 : 503, refused);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "video/mpeg");
            exchange.getResponseHeaders().set("TimeSeekRange.dlna.org", "npt=" + start + ".000-" + r.seconds() + ".000/" + r.seconds() + ".000");
            exchange.sendResponseHeaders(200, (long) (r.seconds() - start) * BLOCK);
            long begin = System.currentTimeMillis();
            send(exchange, r.isRadio(), start, r.seconds(), second -> begin + (second - start) * RECORDED_MS_PER_SECOND, () -> false);
        } else {
            ScheduledRecording.Schedule s = ScheduledRecording.schedule(content, path.substring("/live/".length()));
            Matcher pi = PLAY_ITEM.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            Content.Channel ch = s == null ? null : content.channel(s.channelId);
            String playItem = pi.find() ? pi.group(1) : null;
            Integer refused = s == null || s.deleted || ch == null || (playItem != null && !playItem.equals(String.valueOf(s.playItem)))
                    ? Integer.valueOf(NOT_AVAILABLE) : content.refusals.get(s.channelId);
            if (refused != null) {
                refuse(exchange, s == null ? 404 : 503, refused);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "video/mpeg");
            exchange.sendResponseHeaders(200, 0);
            send(exchange, ch.isRadio(), Math.min(start, s.elapsedSeconds()), s.durationSec,
                    second -> s.startedAt + second * 1000L,
                    () -> s.deleted || (playItem != null && !playItem.equals(String.valueOf(s.playItem))));
        }
    }

    private interface Due {
        long at(int second);
    }

    private interface Ended {
        boolean now();
    }

    /** Sends the seconds [from, to) of media, each block not before its time. */
    private static void send(HttpExchange exchange, boolean radio, int from, int to, Due due, Ended ended) throws IOException {
        try (OutputStream out = exchange.getResponseBody()) {
            for (int second = from; second < to && !ended.now(); second++) {
                long wait = due.at(second) - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                out.write(block(second, radio));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void refuse(HttpExchange exchange, int status, Integer code) throws IOException {
        if (code != null) {
            exchange.getResponseHeaders().set(ERROR_HEADER, String.valueOf(code));
        }
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, -1);
    }

    /** PTS in 90 kHz units of a second of media. */
    static long pts(int second) {
        return PTS_START + second * 90000L;
    }

    /** One second of media: 20 packets of 192 bytes. */
    static byte[] block(int second, boolean radio) {
        byte[] block = new byte[BLOCK];
        int pid = radio ? AUDIO_PID : VIDEO_PID;
        for (int i = 0; i < PACKETS_PER_SECOND; i++) {
            int p = i * PACKET;
            // arrival time: 27 MHz clock, 30 bits
            int arrival = (int) ((second * 27_000_000L + i * (27_000_000L / PACKETS_PER_SECOND)) & 0x3FFFFFFF);
            block[p] = (byte) (arrival >>> 24);
            block[p + 1] = (byte) (arrival >>> 16);
            block[p + 2] = (byte) (arrival >>> 8);
            block[p + 3] = (byte) arrival;
            boolean dit = i == PACKETS_PER_SECOND - 1;
            int packetPid = dit ? DIT_PID : pid;
            int continuity = dit ? second : second * (PACKETS_PER_SECOND - 1) + i;
            Arrays.fill(block, p + 8, p + PACKET, (byte) 0xFF);
            block[p + 4] = 0x47;
            block[p + 5] = (byte) ((i == 0 || dit ? 0x40 : 0) | (packetPid >> 8));
            block[p + 6] = (byte) packetPid;
            block[p + 7] = (byte) (0x10 | (continuity & 0x0F)); // payload only, no adaptation field
            if (dit) {
                block[p + 8] = 0; // pointer field, then a table header
                block[p + 9] = 0x7E;
            } else if (i == 0) {
                pes(block, p + 8, second, radio);
            }
        }
        return block;
    }

    /** A PES header with PTS only (PTS_DTS_flags 10), for video followed by a sequence header. */
    private static void pes(byte[] b, int o, int second, boolean radio) {
        long pts = pts(second);
        byte[] header = {0, 0, 1, (byte) (radio ? 0xC0 : 0xE0), 0, 0, (byte) 0x80, (byte) 0x80, 5,
            (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (((pts >> 14) & 0xFE) | 1),
            (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1)};
        System.arraycopy(header, 0, b, o, header.length);
        if (!radio) {
            // width and height in 12 bits each, 4:3 at 25 frames/s, variable bit rate
            byte[] sequence = {0, 0, 1, (byte) 0xB3, (byte) (WIDTH >> 4), (byte) (((WIDTH & 0x0F) << 4) | (HEIGHT >> 8)),
                (byte) HEIGHT, 0x23, (byte) 0xFF, (byte) 0xFF, (byte) 0xE3, (byte) 0x80};
            System.arraycopy(sequence, 0, b, o + header.length, sequence.length);
        }
    }
}
