// Stand-in for the Conviva SDK's PlayerStateManager (not served by any registry here): keeps and
// logs what the player reports, and sends nothing.
package com.conviva.api.player;

import android.util.Log;

import com.conviva.api.Client;

/**
 * Of the measure interface it calls only getPHT, and only to tag log lines; getBufferLength and
 * getSignalStrength are never called. Bitrate, duration and video size are logged but not kept.
 */
public class PlayerStateManager {
    private static final String TAG = "Conviva";

    public enum PlayerState { STOPPED, PLAYING, BUFFERING, PAUSED, UNKNOWN }

    private PlayerState playerState = PlayerState.UNKNOWN;
    private IClientMeasureInterface clientMeasureInterface;

    public void setPlayerVersion(String version) {
        Log.i(TAG, "player version " + version);
    }

    public void setPlayerType(String type) {
        Log.i(TAG, "player type " + type);
    }

    public void setClientMeasureInterface(IClientMeasureInterface clientMeasureInterface) {
        this.clientMeasureInterface = clientMeasureInterface;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
        Log.i(TAG, "player state " + playerState + pht());
    }

    public void setBitrateKbps(int bitrateKbps) {
        Log.i(TAG, "bitrate " + bitrateKbps + " kbps");
    }

    public void setDuration(int seconds) {
        Log.i(TAG, "duration " + seconds + " s");
    }

    public void setVideoWidth(int width) {
        Log.i(TAG, "video width " + width);
    }

    public void setVideoHeight(int height) {
        Log.i(TAG, "video height " + height);
    }

    public void setPlayerSeekStart(int seekToPositionMs) {
        Log.i(TAG, "seek to " + seekToPositionMs + " ms from state " + playerState + pht());
    }

    public void sendError(String message, Client.ErrorSeverity severity) {
        Log.i(TAG, "error " + severity + ": " + message);
    }

    private String pht() {
        return clientMeasureInterface == null ? "" : " at " + clientMeasureInterface.getPHT() + " ms";
    }
}
