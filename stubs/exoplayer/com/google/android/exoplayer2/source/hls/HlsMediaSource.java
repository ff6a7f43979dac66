/* Stand-in for ExoPlayer 2 (not served by any registry here): only what MedPlay_Control uses. */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP Live Streaming: the master playlist, its first media playlist, then each segment in
 * order, all over one keep-alive connection.
 */
public final class HlsMediaSource implements MediaSource {

    public interface EventListener {
    }

    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;
    private InputStream in;
    private OutputStream out;

    public HlsMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, Handler eventHandler,
            EventListener eventListener) {
        // The handler and listener are ignored, unlike ExoPlayer, which reports load events
        // through them.
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void load(Loader loader) throws IOException {
        // This is a plain socket with no TLS, so only http URIs load, unlike ExoPlayer, which also
        // fetches https.
        Socket socket = new Socket(uri.getHost(), uri.getPort());
        socket.setSoTimeout(30000);
        loader.setConnection(socket);
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        String base = uri.getPath().substring(0, uri.getPath().lastIndexOf('/') + 1);
        List<String> media = entries(get(uri.getPath()));
        if (media.isEmpty()) {
            throw new IOException("No media playlist in " + uri);
        }
        // Only the segments of the first variant are fetched, and its playlist is read once;
        // ExoPlayer switches variants by bandwidth and reloads live playlists.
        for (String segment : entries(get(base + media.get(0)))) {
            if (loader.isCanceled()) {
                return;
            }
            byte[] data = get(base + segment);
            loader.consume(data, data.length);
        }
    }

    /** The URI lines of a playlist. */
    private static List<String> entries(byte[] playlist) {
        List<String> uris = new ArrayList<>();
        for (String line : new String(playlist, StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                uris.add(line.trim());
            }
        }
        return uris;
    }

    private byte[] get(String path) throws IOException {
        out.write(("GET " + path + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + uri.getPort()
                + "\r\nUser-Agent: " + dataSourceFactory.getUserAgent() + "\r\nConnection: keep-alive\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        String status = readLine();
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[1].startsWith("2")) {
            throw new IOException("Response for " + path + ": " + status);
        }
        int length = -1;
        for (String line = readLine(); !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        // Every body needs a Content-Length, so chunked responses fail here, while ExoPlayer's
        // HTTP data source reads them.
        if (length < 0) {
            throw new IOException("No Content-Length for " + path);
        }
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("Connection closed in " + path);
            }
            read += n;
        }
        return body;
    }

    /** A header line ended by LF or CRLF. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
