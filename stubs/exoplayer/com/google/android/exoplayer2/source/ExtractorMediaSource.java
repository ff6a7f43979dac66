/* Stand-in for ExoPlayer 2 (not served by any registry here): only what MedPlay_Control uses. */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Progressive stream: one plain GET of the URI, read to its end. */
public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
    }

    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        // The extractors factory, handler and listener are ignored, unlike ExoPlayer, which uses
        // them to parse the container and report load errors.
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void load(Loader loader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", dataSourceFactory.getUserAgent());
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        loader.setConnection(connection::disconnect);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Response code: " + connection.getResponseCode());
        }
        byte[] buffer = new byte[188 * 20];
        try (InputStream in = connection.getInputStream()) {
            int n;
            while (!loader.isCanceled() && (n = in.read(buffer)) > 0) {
                loader.consume(buffer, n);
            }
        }
    }
}
