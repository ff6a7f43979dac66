/* Stand-in for ExoPlayer 2 (not served by any registry here): only what MedPlay_Control uses. */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    public ExoPlaybackException(int type, Exception cause) {
        super(cause);
        this.type = type;
    }

    /**
     * There is no type check here, unlike ExoPlayer, which throws when the type differs.
     */
    public Exception getSourceException() {
        return (Exception) getCause();
    }

    public Exception getRendererException() {
        return (Exception) getCause();
    }

    public RuntimeException getUnexpectedException() {
        return getCause() instanceof RuntimeException ? (RuntimeException) getCause() : new RuntimeException(getCause());
    }
}
