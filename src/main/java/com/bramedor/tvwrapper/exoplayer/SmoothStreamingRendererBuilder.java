/*
 * Builds the parent's renderer with a PlayReady DRM session, whose licence and provisioning
 * requests go through the given callback.
 */
package com.bramedor.tvwrapper.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

/**
 * Plays a Smooth Streaming manifest protected by PlayReady, whose licences the given callback
 * fetches.
 */
public class SmoothStreamingRendererBuilder extends ExtractorRendererBuilder {
    private final MediaDrmCallback drmCallback;

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
                                          MediaDrmCallback drmCallback) {
        super(context, userAgent, Uri.parse(url));
        this.drmCallback = drmCallback;
    }

    @Override
    StreamingDrmSessionManager buildDrmSessionManager(DemoPlayer player) throws UnsupportedDrmException {
        // The session reports key loads and errors back to the player on the player's main
        // handler.
        return StreamingDrmSessionManager.newPlayReadyInstance(drmCallback, player.getMainHandler(), player);
    }
}
