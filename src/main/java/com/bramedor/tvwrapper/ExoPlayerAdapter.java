/*
 * Wraps a DemoPlayer behind IVideoAdapter so a TV app can load and control streams inside a given
 * AspectRatioFrameLayout. load() parses a pipe-separated descriptor into VideoInfo, picks a
 * renderer builder and DRM callback by stream type and variant, starts analytics and prepares the
 * player. Player callbacks become VideoAdapterEvent objects sent to registered listeners, and
 * surface callbacks keep the player's render target in step with the SurfaceView. The stalled,
 * resumePaused and seekToStartWhenReady flags carry state from stall() to resume(), and from
 * load() to the later READY callback.
 */
package com.bramedor.tvwrapper;

import android.content.Context;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bramedor.tvwrapper.exoplayer.DashRendererBuilder;
import com.bramedor.tvwrapper.exoplayer.DemoPlayer;
import com.bramedor.tvwrapper.exoplayer.EaselSmoothStreamingDrmCallback;
import com.bramedor.tvwrapper.exoplayer.EaselWidevineMediaDrmCallback;
import com.bramedor.tvwrapper.exoplayer.EventLogger;
import com.bramedor.tvwrapper.exoplayer.ExtractorRendererBuilder;
import com.bramedor.tvwrapper.exoplayer.HlsRendererBuilder;
import com.bramedor.tvwrapper.exoplayer.SmoothStreamingRendererBuilder;
import com.bramedor.tvwrapper.exoplayer.SmoothStreamingTestMediaDrmCallback;
import com.bramedor.tvwrapper.exoplayer.ThePlatformWidevineMediaDrmCallback;
import com.bramedor.tvwrapper.exoplayer.WidevineTestMediaDrmCallback;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExoPlayerAdapter implements IVideoAdapter {
    private static final String TAG = ExoPlayerAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Optional, and may stay null; each call into it in this class is guarded by a null check.
     */
    private IVideoAnalytics videoAnalytics;

    private DemoPlayer player;
    private AspectRatioFrameLayout frameLayout;
    private View shutter;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private EventLogger eventLogger;
    private VideoInfo currentVid;
    /**
     * Start position in milliseconds taken from load(); it is sought to a second time once the
     * player first reports READY.
     */
    private int startTime;
    private int endTime;
    /**
     * True between stall() and the matching resume(); while set, seekTo() is ignored.
     */
    private boolean stalled = false;
    /**
     * Set by the first stall() when playback was already paused, so that resume() keeps it paused.
     */
    private boolean resumePaused = false;
    private boolean seeking = false;
    /**
     * Set by load() when it starts at a nonzero position; cleared by the next READY callback,
     * which repeats the seek.
     */
    private boolean seekToStartWhenReady = false;
    /**
     * Dispatch follows the order of registration; addEventListener refuses an instance already
     * present.
     */
    private final List<IVideoAdapterListener> listeners;

    /**
     * Passes the same instance on to the player as well as keeping it for this adapter's own
     * calls.
     */
    public void setVideoAnalytics(IVideoAnalytics videoAnalytics) {
        this.videoAnalytics = videoAnalytics;
        player.setVideoAnalytics(videoAnalytics);
    }

    /**
     * The container must be an AspectRatioFrameLayout holding a SurfaceView tagged "surface_view"
     * and a view tagged "shutter"; otherwise the cast throws or a null lookup fails on first use.
     */
    public ExoPlayerAdapter(Context context, View container) {
        this.startTime = 0;
        this.endTime = 0;
        this.listeners = new ArrayList<>();
        this.context = context;
        this.frameLayout = (AspectRatioFrameLayout) container;
        this.surfaceView = (SurfaceView) frameLayout.findViewWithTag("surface_view");
        this.shutter = frameLayout.findViewWithTag("shutter");
        this.surfaceHolder = surfaceView.getHolder();
        // Gives the player each newly created surface and clears it from the player when the
        // surface is destroyed, so playback survives the surface being recreated.
        this.surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) {
                    player.setSurface(holder.getSurface());
                }
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    player.blockingClearSurface();
                }
            }
        });
        // ExoPlayer
        player = new DemoPlayer();
        player.addListener(new DemoPlayer.Listener() {
          @Override
          public void onStateChanged(boolean playWhenReady, int playbackState) {
              Log.i(TAG, "ExoPlayer onStateChanged " + playbackState +
                                " playWhenReady: " + playWhenReady);

              // Only IDLE, PREPARING, READY and ENDED produce events; BUFFERING just makes the
              // surface visible again after stop() set its alpha to 0.
              switch (playbackState) {
                  case ExoPlayer.STATE_IDLE:
                      dispatchEvent(VideoAdapterEvent.genStateChangeEvent(
                              VideoAdapterEvent.State.WAITING, 0, 0));
                      break;
                  case ExoPlayer.STATE_ENDED:
                      if (videoAnalytics != null) {
                          videoAnalytics.stopMonitor();
                      }
                      dispatchEvent(new VideoAdapterEvent(
                              VideoAdapterEvent.EventKind.STREAM_COMPLETE));
                      break;
                  case ExoPlayer.STATE_BUFFERING:
                      surfaceView.setAlpha(1.0f);
                      break;
                  case ExoPlayer.STATE_PREPARING:
                      surfaceView.setAlpha(1.0f);
                      dispatchEvent(VideoAdapterEvent.genStateChangeEvent(
                              VideoAdapterEvent.State.LOADING, 0, 0));
                      break;
                  case ExoPlayer.STATE_READY:
                      // Each READY report sends LOADING_COMPLETE and then a PLAYING or PAUSED
                      // state event, chosen by playWhenReady and carrying position and duration in
                      // milliseconds.
                      dispatchEvent(new VideoAdapterEvent(
                              VideoAdapterEvent.EventKind.LOADING_COMPLETE));
                      dispatchEvent(VideoAdapterEvent.genStateChangeEvent(playWhenReady ?
                              VideoAdapterEvent.State.PLAYING : VideoAdapterEvent.State.PAUSED,
                              getCurrentTime(), getEndTime()));
                      if (seekToStartWhenReady) {
                          seekToStartWhenReady = false;
                          player.seekTo(startTime);
                          if (videoAnalytics != null) {
                              // Integer division happens before rounding, so a start of 90500 ms
                              // is reported as 90 seconds.
                              videoAnalytics.startedToSeek(
                                      Math.round(startTime / 1000));
                          }
                      }
                      break;
              }
          }

          @Override
          public void onError(Exception e) {
              Log.e(TAG, "ExoPlayer onError " + e.getMessage());
              if (videoAnalytics != null) {
                  videoAnalytics.stopMonitor();
              }

              // DRM and scheme failures map to DRM_FAIL and HTTP status failures to NOT_FOUND; any
              // other exception maps to OTHER. Analytics monitoring stops first in every case.
              if (e instanceof UnsupportedDrmException ||
                  e instanceof UnsupportedSchemeException) {
                  dispatchEvent(VideoAdapterEvent.genStreamErrorEvent(
                          VideoAdapterEvent.StreamErrorKind.DRM_FAIL
                  ));
              } else if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                  dispatchEvent(VideoAdapterEvent.genStreamErrorEvent(
                          VideoAdapterEvent.StreamErrorKind.NOT_FOUND
                  ));
              } else {
                  dispatchEvent(VideoAdapterEvent.genStreamErrorEvent(
                          VideoAdapterEvent.StreamErrorKind.OTHER
                  ));
              }
          }

          @Override
          public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                                                float pixelWidthHeightRatio) {
              Log.i(TAG, "ExoPlayer onVideoSizeChanged, " +
                              "width: " + width + " height: " + height);
              shutter.setVisibility(View.GONE);
              // The ratio uses display width, for example 1440 x 1080 with a pixel ratio of 1.333
              // gives 1920 / 1080, about 1.78; a height of 0 falls back to 1.
              frameLayout.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
          }
        });

        // The logger gets the same state callbacks as the adapter, plus info and internal-error
        // callbacks; its session is started before any of these can arrive.
        eventLogger = new EventLogger();
        eventLogger.startSession();
        player.addListener(eventLogger);
        player.setInfoListener(eventLogger);
        player.setInternalErrorListener(eventLogger);

        // prepare player
        player.setSurface(surfaceHolder.getSurface());
        // With playWhenReady set, each loaded stream starts playing as soon as it reaches READY.
        player.setPlayWhenReady(true);
    }

    public void addEventListener(IVideoAdapterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void dispatchEvent(VideoAdapterEvent event) {
        // Handlers must not register listeners during dispatch, because the ArrayList iterator
        // would then throw ConcurrentModificationException.
        for (IVideoAdapterListener listener : listeners) {
            listener.handleVideoAdapterEvent(event);
        }
    }

    @Override
    public void load(String url,
                     int loadState,
                     int currentMS,  // current position in milliseconds, since when to load video
                     int endTimeMs,
                     String metaDataJson) {
        // Logs only the part before the first "|", leaving the key=value parameters out of the
        // log.
        Log.i(TAG, "load " + url.split("\\|")[0] + ", currentMS: " + currentMS);
        // Clears the state left by the previous stream, so an earlier stall cannot block seeks or
        // decide how the new stream resumes.
        stalled = false;
        seeking = false;
        resumePaused = false;
        this.startTime = currentMS;
        this.endTime = endTimeMs;
        this.currentVid = new VideoInfo(url);
        DemoPlayer.RendererBuilder rendererBuilder = null;
        // DASH and Smooth Streaming get a DRM callback chosen by variant; HLS gets none; MP4 and
        // anything else go through the extractor builder with the URL parsed as a Uri.
        switch (currentVid.streamType) {
            case DASH:
                if (currentVid.streamType == VideoInfo.StreamType.DASH) {
                    MediaDrmCallback drmCallback;
                    // Variant names are matched exactly and are case-sensitive; an unknown
                    // variant, or the default "default", falls through to
                    // WidevineTestMediaDrmCallback.
                    if (currentVid.variant.equals("theplatform")) {
                        drmCallback = new ThePlatformWidevineMediaDrmCallback(
                            currentVid.token, currentVid.account, currentVid.releasePid);
                    } else if (currentVid.variant.equals("easel")) {
                        drmCallback = new EaselWidevineMediaDrmCallback(
                            currentVid.contentId, currentVid.licenseServer, currentVid.authHeader);
                    } else {
                        drmCallback = new WidevineTestMediaDrmCallback(currentVid.contentId,
                                currentVid.provider, currentVid.licenseServer);
                    }
                    rendererBuilder = new DashRendererBuilder(
                            context, Util.getUserAgent(context, "tv-app-wrapper"),
                            currentVid.url, drmCallback);
                }
                break;
            case SMOOTH:
                MediaDrmCallback drmCallback;
                if (currentVid.variant.equals("easel")) {
                    drmCallback = new EaselSmoothStreamingDrmCallback(currentVid.licenseServer);
                } else {
                    drmCallback = new SmoothStreamingTestMediaDrmCallback();
                }
                rendererBuilder = new SmoothStreamingRendererBuilder(
                        context, Util.getUserAgent(context, "tv-app-wrapper"),
                        currentVid.url, drmCallback);
                break;
            case HLS:
                rendererBuilder = new HlsRendererBuilder(
                        context, Util.getUserAgent(context, "tv-app-wrapper"),
                        currentVid.url);
                break;
            case MP4:
            default:
                rendererBuilder = new ExtractorRendererBuilder(
                        context, Util.getUserAgent(context, "tv-app-wrapper"),
                        Uri.parse(currentVid.url));
                break;
        }
        // init analytics
        if (videoAnalytics != null) {
            videoAnalytics.startMonitor(currentVid, IVideoAnalytics.VAMetaData.fromJson(metaDataJson),
                player.getExoPlayerInstance());
        }
        player.setRendererBuilder(rendererBuilder);
        player.prepare();

        // A start position of 0 or less plays from the beginning and arms no second seek when
        // READY arrives.
        if (currentMS > 0) {
            if (videoAnalytics != null) {
                videoAnalytics.startedToSeek(
                        Math.round(currentMS / 1000));
            }
            player.seekTo(currentMS);
            this.seekToStartWhenReady = true;
        }
    }

    @Override
    public void seekTo(int seconds) {
        // Seeks are dropped while stalled, and also in any state other than READY, such as
        // buffering.
        if (stalled) {
            return;
        }
        if (player.getPlaybackState() == ExoPlayer.STATE_READY) {
            if (videoAnalytics != null) {
                videoAnalytics.startedToSeek(seconds);
            }
            // Converts seconds to milliseconds, so 30 becomes 30000. playWhenReady is then forced
            // on, so a seek made while paused also resumes playback.
            player.getPlayerControl().seekTo(seconds * 1000);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void play() {
        player.getPlayerControl().start();
    }

    @Override
    public void pause() {
        player.getPlayerControl().pause();
    }

    @Override
    public void stop() {
        Log.i(TAG, "stop");
        if (videoAnalytics != null) {
            videoAnalytics.stopMonitor();
        }
        // Hides the surface and shows the shutter. The PREPARING and BUFFERING callbacks restore
        // the alpha, and the next video size report hides the shutter again.
        player.reset();
        surfaceView.setAlpha(0.0f);
        shutter.setVisibility(View.VISIBLE);
    }

    @Override
    public void stall() {
        PlayerControl playerControl = player.getPlayerControl();
        Log.i(TAG, "stall, ready state? " + (player.getPlaybackState() == ExoPlayer.STATE_READY) +
                " isPlaying? " + playerControl.isPlaying());

        if (videoAnalytics != null) {
            videoAnalytics.stallMonitor();
        }

        // PlayerControl.isPlaying() reflects playWhenReady, so READY and not playing means
        // playback was paused, and resume() keeps it paused. A second stall() keeps the flag that
        // the first one set, since it finds the pause that the first one made.
        if (!stalled && player.getPlaybackState() == ExoPlayer.STATE_READY && !playerControl.isPlaying()) {
            resumePaused = true;
        } else if (!stalled) {
            resumePaused = false;
        }

        stalled = true;
        // Pauses on every call, including repeated ones; only the first call of a stall decides
        // resumePaused.
        pause();
    }

    @Override
    public void resume(boolean paused) {
        Log.i(TAG, "resume, resumePaused=" + paused + ", this.resumePaused=" + this.resumePaused);
        // Does nothing unless a stall is pending, so unstallMonitor is sent only to match a
        // stallMonitor.
        if (!stalled) {
            return;
        }

        if (videoAnalytics != null) {
            videoAnalytics.unstallMonitor();
        }

        stalled = false;
        // Either the caller's flag or the saved pause keeps playback paused; for example,
        // resume(false) after stalling a paused video still leaves it paused.
        if (paused || resumePaused) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public int getStartTime() {
        return this.startTime;
    }

    @Override
    public int getCurrentTime() {
        // Both times come from PlayerControl in milliseconds, while seekTo() takes seconds.
        return player.getPlayerControl().getCurrentPosition();
    }

    @Override
    public int getEndTime() {
        return player.getPlayerControl().getDuration();
    }

    @Override
    public void togglePlay() {
        PlayerControl playerControl = player.getPlayerControl();
        // Pauses only when playing and the seeking flag is clear; otherwise it starts. The flag is
        // cleared after every toggle.
        if (playerControl.isPlaying() && !seeking) {
            playerControl.pause();
        } else {
            playerControl.start();
        }
        seeking = false;
    }

    @Override
    public boolean isPlaying() {
        // Returns false while buffering or preparing, even when playWhenReady is set.
        if (player != null && player.getPlaybackState() == ExoPlayer.STATE_READY &&
                        player.getPlayerControl().isPlaying()) {
            return true;
        }
        return false;
    }

    @Override
    public void fireTvPause() {
    }

    @Override
    public void changeLanguage(int language) {
        Log.i(TAG, "changeLanguage " + language);
        try {
            // The language value is used directly as the audio track index; any exception is
            // printed and the current track stays unchanged.
            player.setSelectedTrack(DemoPlayer.TYPE_AUDIO, language);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the media URL and the playback and DRM parameters parsed from a load descriptor.
     * Fields not present in the descriptor stay empty strings.
     */
    public static class VideoInfo {
        final StreamType streamType;
        final String url;

        final String provider;
        final String contentId;
        final String licenseServer;

        final String variant;   // eg. "theplatform"
        final String releasePid; // theplatform specific
        final String token;   // theplatform specific
        final String account; // theplatform specific
        final String authHeader; // Easel custom


        // parses "url|key=value|key=value..."
        public VideoInfo(String url) {
            // The regex split drops trailing empty segments, so "a.mpd|" yields only the URL.
            String [] arr = url.split("\\|");
            this.url = arr[0];
            // Without a usable stream_type the stream is treated as HLS, and without a variant the
            // variant is "default".
            StreamType type = StreamType.HLS;
            String cid = "";
            String prov = "";
            String license = "";
            String variantName = "default";
            String pid = "";
            String tok = "";
            String acct = "";
            String auth = "";
            String key;
            String value;

            for (int i = 1; i < arr.length; i++) {
                // Only the first "=" separates key from value, so "auth_header=Bearer a=b" keeps
                // "Bearer a=b", and trailing "=" padding is kept. A segment without "=" or with
                // nothing after it gives an empty value.
                String [] pair = arr[i].split("=", -1);
                key = pair[0];
                value = TextUtils.join("=", Arrays.copyOfRange(pair, 1, pair.length));
                // Keys are matched case-insensitively but values are not; unknown keys are
                // ignored, and a repeated key keeps its last value.
                switch (key.toLowerCase()) {
                    case "stream_type":
                        // An unrecognised stream_type value leaves the type as it was before.
                        if (value.equals("smooth_stream")) {
                            type = StreamType.SMOOTH;
                        } else if (value.equals("dash_stream")) {
                            type = StreamType.DASH;
                        } else if (value.equals("hls_stream")) {
                            type = StreamType.HLS;
                        } else if (value.equals("mp4_stream")) {
                            type = StreamType.MP4;
                        }
                        break;
                    case "content_id":
                        cid = value;
                        break;
                    case "provider":
                        prov = value;
                        break;
                    case "license_server":
                        license = value;
                        break;
                    case "variant":
                        variantName = value;
                        break;
                    case "release_pid":
                        pid = value;
                        break;
                    case "token":
                        tok = value;
                        break;
                    case "account":
                        acct = value;
                        break;
                    case "auth_header":
                        auth = value;
                        break;
                }
            }

            streamType = type;
            contentId = cid;
            provider = prov;
            licenseServer = license;
            variant = variantName;
            releasePid = pid;
            token = tok;
            account = acct;
            authHeader = auth;
        }

        enum StreamType {
            DASH,
            SMOOTH,
            HLS,
            MP4,
        }

        @Override
        public String toString() {
            return "VideoInfo, "
                    + "url:" + this.url
                    + ", streamType:" + this.streamType.toString()
                    + ", contentId:" + this.contentId
                    + ", provider:" + this.provider;
        }
    }

    public void release()
    {
      if (player != null)
        player.release();
    }

}
