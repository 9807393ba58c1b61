// Stand-in for ExoPlayer 1.x (not served by any registry here): decodes nothing. Preparing opens
// each renderer's stream on a background thread; the position then follows SystemClock while
// playWhenReady is set and the player is READY.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners hear BUFFERING and then READY right away once every renderer has prepared, with no
 * wait for media. ENDED comes only from a handler timer set for a known duration, so a stream with
 * UNKNOWN_TIME never ends by itself.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler = new Handler();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks;
    private final Runnable endRunnable = new Runnable() {
        @Override public void run() {
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    private long positionMs;
    private long clockBaseMs;
    /** Bumped by every prepare, stop and release, so that an older preparation is dropped. */
    private int generation;

    ExoPlayerImpl(int rendererCount) {
        selectedTracks = new int[rendererCount];
    }

    @Override public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override public void prepare(final TrackRenderer... renderers) {
        final int preparation = ++generation;
        durationMs = UNKNOWN_TIME;
        positionMs = 0;
        setState(STATE_PREPARING);
        new Thread(new Runnable() {
            @Override public void run() {
                long duration = UNKNOWN_TIME;
                Exception error = null;
                try {
                    for (TrackRenderer renderer : renderers) {
                        duration = Math.max(duration, renderer.prepare());
                    }
                } catch (Exception e) {
                    error = e;
                }
                final long preparedDuration = duration;
                final Exception preparationError = error;
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (preparation != generation) {
                            return;
                        }
                        if (preparationError != null) {
                            for (Listener listener : listeners) {
                                listener.onPlayerError(preparationError);
                            }
                            stop();
                            return;
                        }
                        durationMs = preparedDuration;
                        setState(STATE_BUFFERING);
                        setState(STATE_READY);
                    }
                });
            }
        }, "ExoPlayerImpl:Prepare").start();
    }

    @Override public void setSelectedTrack(int rendererIndex, int trackIndex) {
        // The index is stored but never read, so choosing a track changes nothing, unlike
        // ExoPlayer, which switches the renderer to that track.
        selectedTracks[rendererIndex] = trackIndex;
    }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            setPosition(getCurrentPosition());
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    @Override public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override public void seekTo(long positionMs) {
        setPosition(durationMs == UNKNOWN_TIME
                ? Math.max(0, positionMs) : Math.min(Math.max(0, positionMs), durationMs));
        scheduleEnd();
    }

    @Override public void stop() {
        generation++;
        positionMs = 0;
        setState(STATE_IDLE);
    }

    @Override public void release() {
        stop();
        listeners.clear();
    }

    @Override public int getPlaybackState() {
        return state;
    }

    @Override public long getCurrentPosition() {
        long position = positionMs;
        if (state == STATE_READY && playWhenReady) {
            position += SystemClock.elapsedRealtime() - clockBaseMs;
        }
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    @Override public long getDuration() {
        return durationMs;
    }

    private void setState(int state) {
        if (this.state != state) {
            setPosition(getCurrentPosition());
            this.state = state;
            notifyState();
        }
    }

    /** The position from now on, which the clock carries forward while playing. */
    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        clockBaseMs = SystemClock.elapsedRealtime();
    }

    private void notifyState() {
        scheduleEnd();
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** Raises ENDED when the clock carries the position to a known duration. */
    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        if (state == STATE_READY && playWhenReady && durationMs != UNKNOWN_TIME) {
            handler.postDelayed(endRunnable, durationMs - getCurrentPosition());
        }
    }
}
