/*
 * Implements all three DemoPlayer listener interfaces and writes each event to the log, most with
 * the seconds since startSession. Errors are logged at error level with their stack trace;
 * everything else is logged at debug level.
 */
package com.bramedor.tvwrapper.exoplayer;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;

/**
 * Logs what the player reports, with the time since startSession in seconds.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {
    private static final String TAG = "EventLogger";

    /**
     * Zero until startSession is called, so earlier events show the seconds since boot.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        // Size changes are logged without the session time.
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees
                + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onVideoFormatEnabled(Format format) {
        Log.d(TAG, "videoFormat [" + getSessionTimeString() + ", " + format.width + "x" + format.height
                + ", " + format.bitrate + " bps]");
    }

    @Override
    public void onDrmKeysLoaded() {
        Log.d(TAG, "drmKeysLoaded [" + getSessionTimeString() + "]");
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", rendererInitError]", e);
    }

    @Override
    public void onLoadError(IOException e) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", loadError]", e);
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", drmSessionManagerError]", e);
    }

    private String getSessionTimeString() {
        // The time since the session start in seconds with two decimals, e.g. 1234 ms gives
        // "1.23"; String.format uses the default locale, so the decimal mark can be a comma.
        return String.format("%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }
}
