/*
 * Bridges ExoPlayer events to a Conviva PlayerStateManager for playback analytics. The constructor
 * registers this object as the manager's client measure interface, after which player callbacks
 * for state changes, video size, bitrate and error strings are turned into manager calls, while
 * the manager pulls the playhead through getPHT. The manager and player are shared fields that
 * cleanup clears. After cleanup, or after a constructor that returned early on a null argument,
 * the update methods throw inside their try blocks and the exception is only logged at debug
 * level, while getPHT returns -1.
 */
package com.bramedor.tvwrapper;

import android.util.Log;

import com.conviva.api.Client;
import com.conviva.api.SystemSettings;
import com.conviva.api.player.IClientMeasureInterface;
import com.conviva.api.player.PlayerStateManager;
import com.google.android.exoplayer.ExoPlayer;

public class DemoPlayerAnalyticsInterface implements IClientMeasureInterface {

    // The PlayerStateManager instance to set the i/f!

    private PlayerStateManager mStateManager = null;
    private ExoPlayer mPlayer = null;
    /**
     * Ensures the duration is reported only on the first playing READY state since construction or
     * cleanup.
     */
    private boolean isContentSet = false;

    public static final  String AUDIO_TRACK_INIT_ERROR = "Audio Track Initialization Error";
    public static final  String AUDIO_TRACK_WRITE_ERROR = "Audio Track Write Error";
    public static final  String CRYPTO_ERROR =  "Crypto Error";
    public static final  String DECODER_INIT_ERROR = "Decoder Initialization Error";
    public static final  String RENDERER_INIT_ERROR = "Render Initialization Error";
    public static final  String DRM_SESSION_MANAGER_ERROR = "Drm Session Manager Error";
    public static final  String LOAD_ERROR = "Load Error";
    public static final  String PLAYER_ERROR = "Player Error";

    /**
     * exoPlayer arrives as Object and is cast to ExoPlayer; a null argument logs an error and
     * leaves the instance unregistered with both fields null.
     */
    public DemoPlayerAnalyticsInterface(PlayerStateManager stateManager, Object exoPlayer) throws Exception {

            if (stateManager == null) {
                Log("DemoPlayerAnalyticsInterface(): Null playerStateManager argument", SystemSettings.LogLevel.ERROR);
                return;
            }

            if (exoPlayer == null) {
                Log("DemoPlayerAnalyticsInterface(): Null Player argument", SystemSettings.LogLevel.ERROR);
                return;
            }

            mPlayer = (ExoPlayer) exoPlayer;
            mStateManager = stateManager;

            mStateManager.setPlayerVersion("1.5.11");
            mStateManager.setPlayerType("ExoPlayer");
            mStateManager.setClientMeasureInterface(this);
    }

    public void Log(String message, SystemSettings.LogLevel level) {
        // The 28-character class name is cut to its first 23 characters to fit Android's log tag
        // length limit.
        String TAG = DemoPlayerAnalyticsInterface.class.getSimpleName().substring(0,23);

        switch(level) {
            case DEBUG:
                Log.d(TAG, message);
                break;
            case INFO:
                Log.i(TAG, message);
                break;
            case WARNING:
                Log.w(TAG, message);
                break;
            case ERROR:
                Log.e(TAG, message);
                break;
            default:
                break;
        }
    }

    public void updateBitrate(int bitrate) {

        try {
            mStateManager.setBitrateKbps(bitrate);
            return;
        } catch (Exception e) {
            Log(e.toString(), SystemSettings.LogLevel.DEBUG);
        }

    }

    public void updateError(String message) {

        try {

                // Audio track and load errors are sent as warnings; every other message, unknown
                // ones included, is fatal, and player or renderer init errors first mark the
                // player stopped. Matching ignores case.
                if (message.equalsIgnoreCase(AUDIO_TRACK_INIT_ERROR) || message.equalsIgnoreCase(AUDIO_TRACK_WRITE_ERROR) ||
                        message.equalsIgnoreCase(LOAD_ERROR))
                    mStateManager.sendError(message, Client.ErrorSeverity.WARNING);
                else {
                    // Any other error is fatal. Also do a set player state

                    if (message.equalsIgnoreCase(PLAYER_ERROR) || message.equalsIgnoreCase(RENDERER_INIT_ERROR)) {
                        mStateManager.setPlayerState(PlayerStateManager.PlayerState.STOPPED);
                    }
                    mStateManager.sendError(message, Client.ErrorSeverity.FATAL);
                }

        } catch (Exception e) {
            Log(e.toString(), SystemSettings.LogLevel.DEBUG);
        }
    }

    public void cleanup() {
        Log("DemoPlayerAnalyticsInterface.Cleanup()", SystemSettings.LogLevel.DEBUG);
        mStateManager=null;
        isContentSet = false;

        if (mPlayer != null) {
            mPlayer = null;
        }
    }

    @Override
    public long getPHT() {
        // The position comes straight from the player in milliseconds; -1 is returned when no
        // player is attached.
        if (mPlayer != null) {
            Log("Current position " + mPlayer.getCurrentPosition(), SystemSettings.LogLevel.DEBUG);
            return mPlayer.getCurrentPosition();
        }
        else
            return -1;
    }

    @Override
    public int getBufferLength() {
            // Buffer length and signal strength are not measured; both always return -1.
            return -1;
    }

    @Override
    public double getSignalStrength() {
        return -1.0;
    }


    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        try {
        // Preparing and buffering both map to BUFFERING, READY maps to PLAYING or PAUSED depending
        // on playWhenReady, and any other state is ignored.
        switch (playbackState) {

            case ExoPlayer.STATE_PREPARING:
                mStateManager.setPlayerState(PlayerStateManager.PlayerState.BUFFERING);
                break;
            case ExoPlayer.STATE_BUFFERING:
                mStateManager.setPlayerState(PlayerStateManager.PlayerState.BUFFERING);
                break;
            case ExoPlayer.STATE_READY:

                if (playWhenReady) {
                    mStateManager.setPlayerState(PlayerStateManager.PlayerState.PLAYING);

                    // setDuration should be called atleast once:
                    if (isContentSet == false) {
                        // Duration is converted from milliseconds to seconds, e.g. 90000 becomes
                        // 90.
                        mStateManager.setDuration((int) mPlayer.getDuration() / 1000);
                        isContentSet = true;
                    }
                } else {
                    mStateManager.setPlayerState(PlayerStateManager.PlayerState.PAUSED);
                }
                break;
            case ExoPlayer.STATE_ENDED:
                mStateManager.setPlayerState(PlayerStateManager.PlayerState.STOPPED);
                break;
        }
            return;
        } catch(Exception exception) {
            Log("Player state exception", SystemSettings.LogLevel.DEBUG);
        }
    }

    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        Log("video size change. width:" + width + " height:" + height + " unappliedRotationDegrees:" + unappliedRotationDegrees
                + " pixelWidthHeightRatio:" + pixelWidthHeightRatio, SystemSettings.LogLevel.DEBUG);

        // Unlike the other update callbacks, this one checks for a cleared manager before calling
        // it.
        if (mStateManager != null) {
            try {
                mStateManager.setVideoWidth(width);
                mStateManager.setVideoHeight(height);
            } catch (Exception e) {
                Log(e.toString(), SystemSettings.LogLevel.DEBUG);
            }
        }
    }
}
