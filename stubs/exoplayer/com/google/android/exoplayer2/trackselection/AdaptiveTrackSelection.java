/* Stand-in for ExoPlayer 2 (not served by any registry here): only what MedPlay_Control uses. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class AdaptiveTrackSelection {

    public static final class Factory {
        /**
         * Ignores the bandwidth meter that ExoPlayer's factory uses.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
