/*
 * Tests the pieces under playback directly, without the activities. These are MedPlayAvServer
 * relaying a recorder stream over loopback sockets, MedPlayAvServer_ReadDigaData cutting TS data
 * into HLS segments, MedPlay_ErrorHandlerManageError probing URLs for error codes,
 * LiveBroadcastHandler parsing a duration, and MedPlay_TimeDisplay posting its count. The TS input
 * is built here byte by byte as 192-byte packets whose last byte carries an index, so every
 * forwarded packet can be traced back to the one sent. Only the probe test starts the recorder,
 * and it stops it in a finally because the class has no @After.
 */
package com.zennolor.avc.diga.digaplayer;

import static com.zennolor.avc.diga.digaplayer.PhonePlaybackTest.play;
import static com.zennolor.avc.diga.digaplayer.PhonePlaybackTest.playFor;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.app;
import static com.zennolor.avc.diga.digaplayer.RecorderFixture.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that playback rests on: the relay's packet forwarding, HLS segments, the error probe's codes, the time display. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    /** A 192-byte packet: 4-byte prefix, then a TS packet of this PID (sync byte 0x47 unless out of sync). */
    private static byte[] packet(int pid, boolean sync, int n) {
        // Every byte starts as n, so byte 191 (byte 187 once the 4-byte prefix is dropped) tells
        // which packet this was. Bytes 5 and 6 hold the PID; for example, 0x0100 gives 0x01 and
        // 0x00. Byte 7, 0x10, marks payload only with no adaptation field, as MPEG-TS defines it.
        byte[] p = new byte[192];
        Arrays.fill(p, (byte) n);
        p[4] = (byte) (sync ? 0x47 : 0x46);
        p[5] = (byte) (pid >> 8);
        p[6] = (byte) pid;
        p[7] = 0x10;
        return p;
    }

    /** Seconds of video from this PTS on: each a PES start with PTS only (no adaptation field), then a payload packet. */
    private static byte[] seconds(int n, long base) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int s = 0; s < n; s++) {
            long pts = base + s * 90000L;
            byte[] start = packet(0x0100, true, s);
            // A PES header for stream 0xE0 carrying only a PTS: flags 0x80 0x80, header length 5,
            // then the PTS in the 5-byte MPEG form with marker bits. PTS counts at 90 kHz, so each
            // second adds 90000, and a base of 900000 starts at 10 s.
            byte[] pes = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | ((pts >> 29) & 0x0E)),
                (byte) (pts >> 22), (byte) ((pts >> 14) | 1), (byte) (pts >> 7), (byte) ((pts << 1) | 1)};
            // Offset 8 lies past the 4-byte prefix and the 4-byte TS header, so once the prefix is
            // dropped the start code sits at bytes 4 to 6. The payload packet after it is filled
            // with s, so its bytes 4 to 6 are never 0, 0, 1.
            System.arraycopy(pes, 0, start, 8, pes.length);
            out.writeBytes(start);
            out.writeBytes(packet(0x0100, true, s));
        }
        return out.toByteArray();
    }

    /** A server socket on a free port of four digits. */
    private static ServerSocket fourDigitPort() throws Exception {
        // Counts up from 5000 and takes the first port it can bind on loopback, with a backlog of
        // one. A taken port throws, and the next one is tried.
        for (int port = 5000; ; port++) {
            try {
                return new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
            } catch (java.io.IOException inUse) {
                // taken, try the next
            }
        }
    }

    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            line.write(c);
        }
        // Read as ISO-8859-1 and trimmed, which drops the CR of a CRLF line; an empty result marks
        // the end of the headers.
        return line.toString(StandardCharsets.ISO_8859_1).trim();
    }

    /**
     * The player's one GET names the recorder URL (here on a port of four digits) with its start time; the relay asks the recorder
     * from that npt, then forwards each synced TS packet without its prefix as one chunk, drops the
     * DIT (PID 0x001E, not 0x011E) and a packet out of sync, and the block the stream ends inside.
     */
    @Test
    public void theRelayForwardsTsPacketsAsChunks() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        // Packet 1 carries the DIT PID. Packet 2's PID differs from it in one bit, and packet 3
        // has a bad sync byte.
        for (int i = 0; i < 20; i++) {
            sent.add(packet(i == 1 ? 0x001E : i == 2 ? 0x011E : 0x0100, i != 3, i));
        }
        try (ServerSocket recorderPort = fourDigitPort()) {
            // Bounds the wait in accept() to 20 s, so a relay that never calls the recorder fails
            // the test instead of hanging it.
            recorderPort.setSoTimeout(20000);
            MedPlayAvServer relay = new MedPlayAvServer(new Handler(Looper.getMainLooper()));
            relay.init();
            relay.start();
            String recorderUrl = "http://127.0.0.1:" + recorderPort.getLocalPort() + "/vga/0x1";
            Socket player = new Socket("127.0.0.1", Integer.parseInt(relay.getAvserServerUrl().split(":")[2].replace("/", "")));
            // The recorder URL itself contains colons, so the relay has to find the 12.5 s start
            // and the fields after it beyond the URL's own port.
            player.getOutputStream().write(("GET /" + recorderUrl + ":12.5:1800:Recordedtv HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));

            try (Socket asked = recorderPort.accept()) {
                InputStream request = asked.getInputStream();
                assertEquals("GET " + recorderUrl + " HTTP/1.1", line(request));
                List<String> headers = new ArrayList<>();
                for (String h = line(request); !h.isEmpty(); h = line(request)) {
                    headers.add(h);
                }
                assertTrue(headers.toString(), headers.contains("TimeSeekRange.dlna.org: npt=12.5-"));
                OutputStream out = asked.getOutputStream();
                // Content-Length is 21 * 192 = 4032 bytes, exactly the 20 packets plus packet 99
                // below. Packet 99 is absent from the expected list, so the packet in which the
                // stream ends is not passed on.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (21 * 192) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                for (byte[] p : sent) {
                    out.write(p);
                }
                out.write(packet(0x0100, true, 99));
            }

            DataInputStream in = new DataInputStream(player.getInputStream());
            assertEquals("HTTP/1.1 200 OK", line(in));
            assertEquals("Transfer-Encoding: chunked", line(in));
            assertEquals("Content-Type: video/mp2ts", line(in));
            assertEquals("", line(in));
            List<Integer> forwarded = new ArrayList<>();
            // Chunked transfer coding sends a hex size line, the data and a CRLF, until a size of
            // 0. bc is 188, one TS packet with its 4-byte prefix cut off.
            for (String size = line(in); !size.equals("0"); size = line(in)) {
                assertEquals("bc", size);
                byte[] ts = new byte[188];
                in.readFully(ts);
                // ts[187] holds the packet's fill value, which is its index in sent, so each chunk
                // is matched with the packet it came from.
                assertArrayEquals(Arrays.copyOfRange(sent.get(ts[187]), 4, 192), ts);
                forwarded.add((int) ts[187]);
                assertEquals("", line(in));
            }
            // The list runs 0 and 2, then 4 to 19; the DIT packet 1 and the unsynced packet 3 are
            // left out.
            List<Integer> expected = new ArrayList<>(List.of(0, 2));
            for (int i = 4; i < 20; i++) {
                expected.add(i);
            }
            assertEquals(expected, forwarded);
            Thread.sleep(1000); // the relay thread waits in run() after the stream until exit()
            relay.exit();
            // The bounded join keeps a relay thread that does not end from blocking the test;
            // isAlive then reports it.
            relay.join(2000);
            assertFalse("the relay thread ends on exit", relay.isAlive());
            player.close();
        }
    }

    /**
     * HLS: a 10 s stream is cut by PTS into the playlist's 4, 4 and 2 s segments, each opening with
     * its first second's PES start, and all of it is delivered, also where the 33-bit PTS passes 2^31.
     */
    @Test
    public void hlsSegmentsCarryTheWholeStream() throws Exception {
        // The second base is 2^31 minus two seconds, so the third second's PTS is exactly 2^31.
        for (long base : new long[] {900000, (1L << 31) - 2 * 90000}) {
            MedPlayAvServer_AV_Buffer segments = new MedPlayAvServer_AV_Buffer(10);
            // readDigaData is called on this thread, so the segments are already queued when
            // getSize is checked.
            new MedPlayAvServer_ReadDigaData(10, 4, segments, new ByteArrayInputStream(seconds(10, base)), null).readDigaData();
            assertEquals(3, segments.getSize());
            int starts = 0;
            while (segments.getSize() > 0) {
                // Each segment holds 188-byte TS packets without the prefix, so a PES start code
                // would begin at byte 4 of a packet.
                byte[] ts = segments.take().getSendBufffer().toByteArray();
                assertTrue("a segment opens with a PES start", ts[4] == 0 && ts[5] == 0 && ts[6] == 1);
                for (int i = 0; i < ts.length; i += 188) {
                    starts += ts[i + 4] == 0 && ts[i + 5] == 0 && ts[i + 6] == 1 ? 1 : 0;
                }
            }
            // Each second gives one PES start, so 10 across all segments means no second was lost
            // at a cut or at the 2^31 crossing.
            assertEquals(10, starts);
        }
    }

    /** Recorded content: 200 is 0, a refusal its Error.pxn.zennolor.com code, another status 9009, no connection 9202 (on a four-digit port too). */
    @Test
    public void theErrorProbeGivesTheRecordersCode() throws Exception {
        RecorderFixture.start();
        try {
            // Built with no handler for Recordedtv content; only getErrorCode is called on it.
            MedPlay_ErrorHandlerManageError probe = new MedPlay_ErrorHandlerManageError(null, app(), "Recordedtv", null, "0", false);
            String url = recorder.url(recorder.content().recording("REC-0001"));
            assertEquals(0, probe.getErrorCode(url, "0"));
            recorder.content().refusals.put("REC-0001", ErrorHandler.CANNOT_SEND_STREAM_COPY_PROTECTED);
            assertEquals(ErrorHandler.CANNOT_SEND_STREAM_COPY_PROTECTED, probe.getErrorCode(url, "0"));
            assertEquals("past the end: no code", ErrorHandler.OTHER_ERRORS,
                    probe.getErrorCode(recorder.url(recorder.content().recording("REC-0002")), "3600"));
            int closed;
            // Binding a socket and then closing it yields a four-digit port that nothing listens
            // on, so the probe's connection fails.
            try (ServerSocket s = fourDigitPort()) {
                closed = s.getLocalPort();
            }
            assertEquals(ErrorHandler.HTTP_ERROR_SERVICE_UNAVAILABLE, probe.getErrorCode("http://127.0.0.1:" + closed + "/vga/0x1", "0"));
        } finally {
            RecorderFixture.stop();
        }
    }

    /** A live check that dies with an exception (here: no recorder chosen yet) still lets exit() return. */
    @Test
    public void exitReturnsAfterTheCheckDied() throws Exception {
        // The recorder fixture is not started in this test, which is how the check comes to have
        // no recorder.
        MedPlay_ErrorHandlerManageError check = new MedPlay_ErrorHandlerManageError(new Handler(Looper.getMainLooper()), app(),
                SharedObjectsApp.contentType.LiveTV.toString(), null, "0", false);
        check.start();
        check.join(5000);
        // exit() runs on a daemon thread, so if it blocks, the join times out and the assertion
        // fails. The stuck thread then does not keep the JVM alive.
        Thread exiting = new Thread(check::exit);
        exiting.setDaemon(true);
        exiting.start();
        exiting.join(5000);
        assertFalse("exit() still waits", exiting.isAlive());
    }

    /** A live restart starts at the live item's duration, H:MM:SS taken whole, in seconds. */
    @Test
    public void theLiveRestartStartsAtTheWholeDuration() {
        LiveBroadcastHandler live = new LiveBroadcastHandler("CH-101", "127.0.0.1", "55000");
        // 1:02:03 is 1 h, 2 min and 3 s: 3600 + 120 + 3 = 3723. The attribute arrives
        // HTML-escaped, with &quot; around the value.
        assertEquals("3723", live.getDuration("&lt;res duration=&quot;1:02:03&quot; protocolInfo=&quot;http-get:*:video/mpeg:*&quot;"));
        // A duration with only two fields, 62:03, yields null.
        assertEquals(null, live.getDuration("&lt;res duration=&quot;62:03&quot;"));
    }

    /** Progressive: the display counts on from the start once a second up to one below the duration, and its time is that count. */
    @Test
    public void theTimeDisplayCountsToOneBelowTheDuration() {
        List<Integer> shown = new CopyOnWriteArrayList<>();
        // Collects each MedPlayTimeDisplay value the display posts; the messages run on the main
        // looper that play() idles.
        Handler medPlay = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                shown.add(msg.getData().getInt(SharedObjectsApp.medPlayMessageTransmitter.MedPlayTimeDisplay.toString()));
            }
        };
        MedPlay_TimeDisplay display = new MedPlay_TimeDisplay(5, 2, medPlay, null,
                MedPlay_Control.supported_streaming_protocols.HTTP_PROGRESSIVE_STREAMING);
        // The count starts at 2, so the sequence 2, 3, 4 ends one below the first constructor
        // argument, 5.
        display.updateCount(2);
        display.startCount();
        play("the count to reach 4", () -> shown.contains(4));
        // Another 1.5 s with no new value shows the count stopped at 4 instead of going on to 5.
        playFor(1500);
        assertEquals(List.of(2, 3, 4), shown);
        assertEquals(4, display.getTime());
        display.exit();
    }
}
