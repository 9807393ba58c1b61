/*
 * Adds only a constructor that takes a String URL; the parent builds the stream without a DRM
 * session.
 */
package com.bramedor.tvwrapper.exoplayer;

import android.content.Context;
import android.net.Uri;

/**
 * Plays an HLS playlist, without DRM.
 */
public class HlsRendererBuilder extends ExtractorRendererBuilder {
    public HlsRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, Uri.parse(url));
    }
}
