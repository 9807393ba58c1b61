package com.bramedor.tvwrapper.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

/**
 * Plays a stream read straight from its URI, such as MP4, without DRM. The manifest-based
 * builders extend it with their own DRM session.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        try {
            player.onRenderers(new TrackRenderer(uri, userAgent, buildDrmSessionManager(player),
                    player.getMainHandler(), player));
        } catch (UnsupportedDrmException e) {
            player.onRenderersError(e);
        }
    }

    /** Null when the stream is not protected. */
    StreamingDrmSessionManager buildDrmSessionManager(DemoPlayer player) throws UnsupportedDrmException {
        return null;
    }
}
