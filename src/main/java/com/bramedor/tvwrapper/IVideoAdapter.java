/*
 * Declares the playback contract that ExoPlayerAdapter implements: loading, transport control,
 * stall and resume, and time queries, with results reported to listeners as VideoAdapterEvent
 * objects.
 */
package com.bramedor.tvwrapper;

public interface IVideoAdapter {

    void load(String url,
              int loadState,
              int currentMS,
              int totalMS,
              String metaDataJson);
    void seekTo(int seconds);
    void play();
    void pause();
    void stop();
    void stall();
    void resume(boolean paused);
    int getStartTime();
    int getCurrentTime();
    int getEndTime();
    void fireTvPause();
    void togglePlay();
    boolean isPlaying();
    void changeLanguage(int langIndex);

    interface IVideoAdapterListener {
        public void handleVideoAdapterEvent(VideoAdapterEvent event);
    }
}
