/*
 * Owns one ExoPlayer with two renderer slots and passes its events on. After a RendererBuilder is
 * set, prepare asks it to build renderers. The builder answers with onRenderers, which prepares
 * the player, or with onRenderersError. Player, renderer and DRM callbacks arrive here and go to
 * the optional analytics, info listener, internal error listener and any number of plain
 * listeners. Only renderer and player errors reach the plain listeners; load and DRM errors go
 * only to the internal listener and analytics.
 */
package com.bramedor.tvwrapper.exoplayer;

import android.os.Handler;
import android.view.Surface;

import com.bramedor.tvwrapper.IVideoAnalytics;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.util.PlayerControl;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps one ExoPlayer: a RendererBuilder turns a stream into renderers, and what the player and
 * its renderers report goes to the listeners and, when set, to the analytics. Create and use it on
 * the main thread.
 */
public class DemoPlayer implements ExoPlayer.Listener, TrackRenderer.EventListener,
        StreamingDrmSessionManager.EventListener {

    /** Builds the renderers for one stream and hands them to onRenderers, or fails through onRenderersError. */
    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player);
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    public interface InfoListener {
        void onVideoFormatEnabled(Format format);
        void onDrmKeysLoaded();
    }

    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
        void onLoadError(IOException e);
        void onDrmSessionManagerError(Exception e);
    }

    /**
     * The ExoPlayer is created with this many renderer slots; TYPE_VIDEO and TYPE_AUDIO are the
     * slot indexes that setSelectedTrack takes.
     */
    public static final int RENDERER_COUNT = 2;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;

    private final ExoPlayer player;
    private final PlayerControl playerControl;
    private final Handler mainHandler;
    /**
     * Copy-on-write, so a listener added during a callback doesn't disturb the loop that is
     * already running.
     */
    private final CopyOnWriteArrayList<Listener> listeners;

    private RendererBuilder rendererBuilder;
    private Surface surface;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    private IVideoAnalytics videoAnalytics;

    public DemoPlayer() {
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        player.addListener(this);
        playerControl = new PlayerControl(player);
        // The Handler binds to the looper of the thread that creates it, which is why the player
        // must be built on the main thread; the DRM sessions post their events to it.
        mainHandler = new Handler();
        listeners = new CopyOnWriteArrayList<>();
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public ExoPlayer getExoPlayerInstance() {
        return player;
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setVideoAnalytics(IVideoAnalytics videoAnalytics) {
        this.videoAnalytics = videoAnalytics;
    }

    /** The surface that video is drawn on. */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Only drops the stored surface reference.
     */
    public void blockingClearSurface() {
        surface = null;
    }

    public void setRendererBuilder(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void setSelectedTrack(int type, int index) {
        player.setSelectedTrack(type, index);
    }

    /**
     * Needs a builder from setRendererBuilder; the build can finish later through onRenderers or
     * onRenderersError.
     */
    public void prepare() {
        rendererBuilder.buildRenderers(this);
    }

    void onRenderers(TrackRenderer... renderers) {
        player.prepare(renderers);
    }

    /**
     * A renderer setup failure goes everywhere: to the internal listener, to analytics as
     * RENDERER_INIT_ERROR, and to each plain listener's onError.
     */
    void onRenderersError(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onRendererInitializationError(e);
        }
        trackError(IVideoAnalytics.VAErrors.RENDERER_INIT_ERROR);
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    /**
     * Stops the ExoPlayer but keeps it, so it can be prepared again; release ends it for good.
     */
    public void reset() {
        player.stop();
    }

    /**
     * Drops the builder and surface before releasing the ExoPlayer.
     */
    public void release() {
        rendererBuilder = null;
        surface = null;
        player.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Analytics receive the state before the listeners do, as ExoPlayer's raw state numbers.
        if (videoAnalytics != null) {
            videoAnalytics.trackPlayerState(playWhenReady, playbackState);
        }
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(Exception error) {
        trackError(IVideoAnalytics.VAErrors.PLAYER_ERROR);
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onLoadError(IOException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onLoadError(e);
        }
        trackError(IVideoAnalytics.VAErrors.LOAD_ERROR);
    }

    @Override
    public void onDownstreamFormatChanged(Format format) {
        if (infoListener != null) {
            infoListener.onVideoFormatEnabled(format);
        }
        // Format.NO_VALUE means the bitrate is unknown and nothing is sent; otherwise bits per
        // second go out as kbps, e.g. 2500000 becomes 2500.
        if (videoAnalytics != null && format.bitrate != Format.NO_VALUE) {
            videoAnalytics.trackBitrate(format.bitrate / 1000);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        if (videoAnalytics != null) {
            videoAnalytics.trackVideoSize(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onDrmKeysLoaded() {
        if (infoListener != null) {
            infoListener.onDrmKeysLoaded();
        }
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onDrmSessionManagerError(e);
        }
        trackError(IVideoAnalytics.VAErrors.DRM_SESSION_MANAGER_ERROR);
    }

    /**
     * Analytics get a fixed VAErrors string, not the exception, so they see only the kind of
     * error.
     */
    private void trackError(String error) {
        if (videoAnalytics != null) {
            videoAnalytics.trackError(error);
        }
    }
}
