// Stand-in for ExoPlayer 1.x's util.PlayerControl (not served by any registry here): media
// controls on an ExoPlayer, with times as int milliseconds.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {
    private final ExoPlayer exoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    /** True while playWhenReady is set, in any state. */
    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady();
    }

    public int getCurrentPosition() {
        return (int) exoPlayer.getCurrentPosition();
    }

    /** 0 while the duration is unknown. */
    public int getDuration() {
        long duration = exoPlayer.getDuration();
        return duration == ExoPlayer.UNKNOWN_TIME ? 0 : (int) duration;
    }

    public void seekTo(int timeMillis) {
        exoPlayer.seekTo(timeMillis);
    }
}
