/* Stand-in for ExoPlayer 2 (not served by any registry here): only what MedPlay_Control uses. */
package com.google.android.exoplayer2.upstream;

/**
 * Empty here, while ExoPlayer's DefaultBandwidthMeter estimates bandwidth from the data it sees
 * transferred.
 */
public class DefaultBandwidthMeter {
}
