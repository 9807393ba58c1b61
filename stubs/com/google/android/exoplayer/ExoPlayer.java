// Stand-in for ExoPlayer 1.x (not served by any registry here): a plain media engine with no
// decoding. Only the members that the app calls are here.
package com.google.android.exoplayer;

/**
 * A player of TrackRenderers. States move IDLE, PREPARING, BUFFERING, READY and, once the position
 * reaches a known duration, ENDED. Listeners are called on the thread that created the player.
 */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
    long UNKNOWN_TIME = -1;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(Exception error);
    }

    final class Factory {
        private Factory() {}

        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setSelectedTrack(int rendererIndex, int trackIndex);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    int getPlaybackState();

    long getCurrentPosition();

    long getDuration();
}
