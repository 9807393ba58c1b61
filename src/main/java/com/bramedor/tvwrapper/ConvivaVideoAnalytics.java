/*
 * Connects the player to a Conviva client. The constructor starts the client once, and
 * startMonitor opens a session for a stream and attaches a player state manager to it. The track
 * methods then send player events to that session through a DemoPlayerAnalyticsInterface. The
 * session key, state manager and player interface are shared by all methods, and NO_SESSION_KEY
 * marks that no session is open.
 */
package com.bramedor.tvwrapper;

import android.content.Context;
import android.util.Log;

import com.conviva.api.Client;
import com.conviva.api.ClientSettings;
import com.conviva.api.ContentMetadata;
import com.conviva.api.SystemSettings;
import com.conviva.api.player.PlayerStateManager;
import com.google.android.exoplayer.ExoPlayer;

/**
 * Reports playback to Conviva: one session per stream, with the player's state, size, bitrate and
 * errors going through a DemoPlayerAnalyticsInterface.
 */
public class ConvivaVideoAnalytics implements IVideoAnalytics {
    private static final String TAG = ConvivaVideoAnalytics.class.getSimpleName();

    /**
     * Created once in the constructor and kept for the object's whole life; release() releases it
     * last.
     */
    private final Client client;
    private final String applicationName;
    /**
     * Null whenever no session is open: set in startMonitor and cleared in stopMonitor.
     */
    private PlayerStateManager stateManager;
    /**
     * Can stay null if its construction fails in startMonitor; the session still runs, but the
     * track methods then drop their events.
     */
    private DemoPlayerAnalyticsInterface playerInterface;
    /**
     * NO_SESSION_KEY means no session; stopMonitor, stallMonitor and unstallMonitor check it
     * before touching the client.
     */
    private int sessionKey = Client.NO_SESSION_KEY;

    /**
     * @throws AnalyticsInitException when the client can't start, such as without a customer key
     */
    public ConvivaVideoAnalytics(Context context, String customerKey, String gatewayUrl)
            throws AnalyticsInitException {
        applicationName = context.getString(R.string.app_name);
        // Any failure while setting up the client, such as a bad customer key, is logged and
        // rethrown as AnalyticsInitException, so the caller can go on without analytics.
        try {
            ClientSettings clientSettings = new ClientSettings(customerKey);
            clientSettings.gatewayUrl = gatewayUrl;
            SystemSettings systemSettings = new SystemSettings();
            // Debug builds get the client's detailed logging; other builds log only errors.
            systemSettings.logLevel = BuildConfig.DEBUG ? SystemSettings.LogLevel.DEBUG : SystemSettings.LogLevel.ERROR;
            client = new Client(clientSettings, systemSettings);
        } catch (Exception e) {
            Log.e(TAG, "Conviva client failed to start: " + e.getMessage());
            throw new AnalyticsInitException();
        }
    }

    @Override
    public void startMonitor(ExoPlayerAdapter.VideoInfo videoInfo, VAMetaData metaData,
                             ExoPlayer exoPlayer) {
        // Closes any session that is already open, so a new stream never leaves the old one
        // running; on a fresh object this returns at once.
        stopMonitor();
        ContentMetadata contentMetadata = new ContentMetadata();
        contentMetadata.applicationName = applicationName;
        contentMetadata.streamUrl = videoInfo.url;
        // Without metadata the session carries only the app name and the stream URL.
        if (metaData != null) {
            contentMetadata.assetName = metaData.assetName;
            contentMetadata.viewerId = metaData.userId;
            contentMetadata.custom = metaData.tags;
        }
        sessionKey = client.createSession(contentMetadata);
        stateManager = client.getPlayerStateManager();
        // A failure here is only logged; the session is still created and attached, but no state,
        // size, bitrate or error is reported for it.
        try {
            playerInterface = new DemoPlayerAnalyticsInterface(stateManager, exoPlayer);
        } catch (Exception e) {
            Log.e(TAG, "Player interface failed: " + e.getMessage());
        }
        // Attaching comes last, after the state manager and player interface are set up.
        client.attachPlayer(sessionKey, stateManager);
    }

    @Override
    public void stopMonitor() {
        if (sessionKey == Client.NO_SESSION_KEY) {
            return;
        }
        // The key is reset right after cleanup, so a second stopMonitor returns early.
        client.cleanupSession(sessionKey);
        sessionKey = Client.NO_SESSION_KEY;
        if (playerInterface != null) {
            playerInterface.cleanup();
            playerInterface = null;
        }
        client.releasePlayerStateManager(stateManager);
        stateManager = null;
    }

    @Override
    public void stallMonitor() {
        // Detaches the player but keeps the session open, so unstallMonitor can reattach the same
        // state manager.
        if (sessionKey != Client.NO_SESSION_KEY) {
            client.detachPlayer(sessionKey);
        }
    }

    @Override
    public void unstallMonitor() {
        if (sessionKey != Client.NO_SESSION_KEY) {
            client.attachPlayer(sessionKey, stateManager);
        }
    }

    @Override
    public void trackPlayerState(boolean playWhenReady, int playbackState) {
        if (playerInterface != null) {
            playerInterface.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void trackVideoSize(int width, int height, int unappliedRotationDegrees,
                               float pixelWidthHeightRatio) {
        if (playerInterface != null) {
            playerInterface.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void trackBitrate(int bitrate) {
        if (playerInterface != null) {
            playerInterface.updateBitrate(bitrate);
        }
    }

    @Override
    public void startedToSeek(int seconds) {
        // Goes straight to the state manager and converts seconds to milliseconds, e.g. 90 becomes
        // 90000.
        if (stateManager != null) {
            stateManager.setPlayerSeekStart(seconds * 1000);
        }
    }

    @Override
    public void trackError(String err) {
        if (playerInterface != null) {
            playerInterface.updateError(err);
        }
    }

    @Override
    public void release() {
        // Closes any open session while the client is still alive, then releases the client.
        stopMonitor();
        client.release();
    }
}
