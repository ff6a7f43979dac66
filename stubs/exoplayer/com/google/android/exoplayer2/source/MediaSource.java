/* Stand-in for ExoPlayer 2 (not served by any registry here): only what MedPlay_Control uses. */
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** A stream the player loads: it hands the transport-stream bytes to the loader until its end. */
public interface MediaSource {

    /**
     * ExoPlayer's MediaSource has no such method; it creates periods instead.
     */
    void load(Loader loader) throws IOException;

    interface Loader {
        /** True once the player stops: the source ends its reading. */
        boolean isCanceled();

        void consume(byte[] data, int length);

        /** The source's open connection, closed by the player when it stops. */
        void setConnection(java.io.Closeable connection);
    }
}
