/* Stand-in for ExoPlayer 2 (not served by any registry here): only what MedPlay_Control uses. */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        // Both arguments are ignored here, though ExoPlayer uses them.
        return new SimpleExoPlayer();
    }
}
