/* Stand-in for ExoPlayer 2 (not served by any registry here): only what MedPlay_Control uses. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads an MPEG transport stream from its source on a thread of its own and plays it against the
 * clock: it reads the PES time stamps and an MPEG video sequence header for the video size, and
 * reports buffering, ready, ended and errors to its listeners on the thread that created it.
 * Nothing is decoded or drawn.
 */
public class SimpleExoPlayer implements Player {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        /**
         * Never called in this stub, while ExoPlayer calls it once the first frame is drawn.
         */
        void onRenderedFirstFrame();
    }

    /** Media time that must lie ahead of the position before playback goes on after buffering. */
    private static final long READY_AHEAD_MS = 1000;
    private static final long TICK_MS = 100;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private SurfaceHolder surfaceHolder;

    // the playing clock, in media milliseconds
    private long positionMs;
    private long clockStartedAt = -1;

    private volatile Load load;

    /**
     * Only onPlayerStateChanged and onPlayerError ever reach these listeners in this stub, while
     * ExoPlayer also reports timeline, track, loading and discontinuity changes.
     */
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        setVideoSurfaceHolder(surfaceView == null ? null : surfaceView.getHolder());
    }

    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        // The holder is only kept, whereas ExoPlayer renders video onto it.
        surfaceHolder = holder;
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        // resetPosition and resetState are ignored, and the position always restarts at zero,
        // whereas ExoPlayer keeps the position when resetPosition is false.
        stopLoad();
        positionMs = 0;
        clockStartedAt = -1;
        final Load newLoad = new Load(mediaSource);
        load = newLoad;
        setState(STATE_BUFFERING);
        newLoad.start();
        handler.postDelayed(tick, TICK_MS);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        updateClock();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getCurrentPosition() {
        // The position is uptime measured while running, not the renderers' media clock that
        // ExoPlayer uses.
        return clockStartedAt < 0 ? positionMs : positionMs + SystemClock.uptimeMillis() - clockStartedAt;
    }

    public void stop() {
        stopLoad();
        handler.removeCallbacks(tick);
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
        videoListeners.clear();
        surfaceHolder = null;
    }

    private void stopLoad() {
        Load old = load;
        load = null;
        if (old != null) {
            old.cancel();
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        updateClock();
        state = newState;
        updateClock();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    /** Runs the clock only while ready and told to play. */
    private void updateClock() {
        boolean running = state == STATE_READY && playWhenReady;
        if (!running && clockStartedAt >= 0) {
            positionMs = getCurrentPosition();
            clockStartedAt = -1;
        } else if (running && clockStartedAt < 0) {
            clockStartedAt = SystemClock.uptimeMillis();
        }
    }

    /** Moves between buffering, ready and ended by how much media the load has brought. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Load current = load;
            if (current == null) {
                return;
            }
            if (current.error != null) {
                load = null;
                setState(STATE_IDLE);
                ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, current.error);
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
                return;
            }
            if (current.videoWidth > 0 && !current.videoSizeReported) {
                current.videoSizeReported = true;
                for (VideoListener listener : videoListeners) {
                    // Rotation 0 and ratio 1 are fixed here, unlike ExoPlayer, which takes them
                    // from the video format.
                    listener.onVideoSizeChanged(current.videoWidth, current.videoHeight, 0, 1f);
                }
            }
            long position = getCurrentPosition();
            long buffered = current.bufferedMs();
            if (state == STATE_BUFFERING && current.bytes > 0
                    && (current.ended || buffered - position >= READY_AHEAD_MS)) {
                setState(STATE_READY);
            } else if (state == STATE_READY && !current.ended && position >= buffered) {
                setState(STATE_BUFFERING);
            } else if (state == STATE_READY && current.ended && position >= buffered) {
                load = null;
                setState(STATE_ENDED);
                return;
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    /** Reads the source and keeps what the transport stream tells about the media. */
    private static final class Load extends Thread implements MediaSource.Loader {
        private final MediaSource source;
        private volatile boolean canceled;
        private volatile Closeable connection;
        volatile IOException error;
        volatile boolean ended;
        volatile long bytes;
        volatile long firstPts = -1;
        volatile long lastPts = -1;
        volatile int videoWidth;
        volatile int videoHeight;
        boolean videoSizeReported;

        // a transport-stream packet being assembled
        private final byte[] packet = new byte[188];
        private int filled;

        Load(MediaSource source) {
            super("ExoPlayerLoad");
            this.source = source;
        }

        @Override
        public void run() {
            try {
                source.load(this);
                if (bytes == 0 && !canceled) {
                    throw new IOException("No media in the stream");
                }
                ended = true;
            } catch (IOException e) {
                if (!canceled) {
                    error = e;
                }
            }
        }

        void cancel() {
            canceled = true;
            Closeable c = connection;
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }

        /** Media time loaded so far; without time stamps, none until the end. */
        long bufferedMs() {
            if (firstPts < 0) {
                return ended ? 0 : -1;
            }
            return (lastPts - firstPts) / 90;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setConnection(Closeable connection) {
            this.connection = connection;
        }

        @Override
        public void consume(byte[] data, int length) {
            bytes += length;
            for (int i = 0; i < length; i++) {
                if (filled == 0 && data[i] != 0x47) {
                    continue; // resynchronise on the sync byte
                }
                packet[filled++] = data[i];
                if (filled == packet.length) {
                    filled = 0;
                    parsePacket();
                }
            }
        }

        private void parsePacket() {
            boolean unitStart = (packet[1] & 0x40) != 0;
            int adaptation = (packet[3] >> 4) & 0x3;
            int offset = 4;
            if (adaptation == 2) {
                return;
            }
            if (adaptation == 3) {
                offset += 1 + (packet[4] & 0xff);
            }
            if (!unitStart || offset + 9 > packet.length) {
                return;
            }
            if (packet[offset] != 0 || packet[offset + 1] != 0 || packet[offset + 2] != 1) {
                return;
            }
            int streamId = packet[offset + 3] & 0xff;
            boolean video = streamId >= 0xE0 && streamId <= 0xEF;
            boolean audio = streamId >= 0xC0 && streamId <= 0xDF;
            if (!video && !audio) {
                return;
            }
            int headerLength = packet[offset + 8] & 0xff;
            if ((packet[offset + 7] & 0x80) != 0 && offset + 14 <= packet.length) {
                long pts = ((long) (packet[offset + 9] & 0x0e) << 29) | ((packet[offset + 10] & 0xff) << 22)
                        | ((packet[offset + 11] & 0xfe) << 14) | ((packet[offset + 12] & 0xff) << 7)
                        | ((packet[offset + 13] & 0xfe) >> 1);
                if (firstPts < 0) {
                    firstPts = pts;
                }
                lastPts = Math.max(lastPts, pts);
            }
            if (video && videoWidth == 0) {
                // an MPEG video sequence header: 00 00 01 B3, 12 bits width, 12 bits height
                for (int i = offset + 9 + headerLength; i + 6 < packet.length; i++) {
                    if (packet[i] == 0 && packet[i + 1] == 0 && packet[i + 2] == 1 && (packet[i + 3] & 0xff) == 0xB3) {
                        videoHeight = ((packet[i + 5] & 0x0f) << 8) | (packet[i + 6] & 0xff);
                        videoWidth = ((packet[i + 4] & 0xff) << 4) | ((packet[i + 5] & 0xf0) >> 4);
                        break;
                    }
                }
            }
        }
    }
}
