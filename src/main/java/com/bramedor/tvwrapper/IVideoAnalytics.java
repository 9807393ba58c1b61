/*
 * Declares the analytics hooks a video adapter calls as playback proceeds. ExoPlayerAdapter starts
 * monitoring in load(), brackets stalls with stallMonitor and unstallMonitor, reports seeks in
 * seconds, and stops monitoring when a stream ends, fails or is stopped. VAErrors holds error
 * labels as string constants, and VAMetaData carries per-asset details parsed from JSON.
 */
package com.bramedor.tvwrapper;

import com.google.android.exoplayer.ExoPlayer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public interface IVideoAnalytics {

    void startMonitor(ExoPlayerAdapter.VideoInfo videoInfo,
                      VAMetaData metaData,
                      ExoPlayer exoPlayer);
    void stopMonitor();
    void stallMonitor();
    void unstallMonitor();
    void trackPlayerState(boolean playWhenReady, int playbackState);
    void trackVideoSize(int width, int height, int unappliedRotationDegrees,
                        float pixelWidthHeightRatio);
    void trackBitrate(int bitrate);
    void startedToSeek(int seconds);
    void trackError(String err);
    void release();

    public class AnalyticsInitException extends Exception { }


    class VAErrors {
        public static final String LOAD_ERROR = "Load Error";
        public static final String PLAYER_ERROR = "Player Error";
        public static final String AUDIO_TRACK_WRITE_ERROR =
            "Audio Track Write Error";
        public static final String AUDIO_TRACK_INIT_ERROR =
            "Audio Track Initialization Error";
        public static final String DECODER_INIT_ERROR = "Decoder Initialization Error";
        public static final String CRYPTO_ERROR = "Crypto Error";
        public static final String DRM_SESSION_MANAGER_ERROR =
            "Drm Session Manager Error";
        public static final String RENDERER_INIT_ERROR = "Render Initialization Error";
    }

    /**
     * Gson maps JSON keys onto these field names as written, so the input must use "assetName",
     * "userId" and "tags", with tags as an object of string values.
     */
    class VAMetaData {
        public String assetName;

        public String userId;

        public Map<String, String> tags;

        // deserializes the given json string to the VAMetaData Object, null on failure
        public static VAMetaData fromJson(String json){
            try {
                Gson gson = new GsonBuilder().create();
                return gson.fromJson(json, VAMetaData.class);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
