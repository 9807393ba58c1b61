// Stand-in for ExoPlayer 1.x's chunk.Format (not served by any registry here): the size and bitrate
// that a stream's manifest declares.
package com.google.android.exoplayer.chunk;

public class Format {
    public static final int NO_VALUE = -1;

    public final int width;
    public final int height;
    /** Bits per second, or NO_VALUE. */
    public final int bitrate;

    public Format(int width, int height, int bitrate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }
}
