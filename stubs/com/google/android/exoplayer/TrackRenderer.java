// Stand-in for ExoPlayer 1.x's renderers and sample sources (not served by any registry here): it
// decodes nothing. Preparing opens the stream over HTTP, reads the format and, for an HLS media
// playlist, the duration from the head of the stream, and makes the DRM key request if there is a
// session manager.
package com.google.android.exoplayer;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.upstream.HttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merges renderer and sample source into one class and reads at most the first 64 KiB of the
 * response. A playlist whose #EXTINF lines run past that cut reports a shorter duration; for
 * example, 10,000 ten-second segments counted only up to the cut give far less than 100,000 s.
 * Width, height and bitrate are the first matches of loose text patterns.
 */
public class TrackRenderer {
    private static final int HEAD_BYTES = 64 * 1024;
    private static final Pattern EXTINF = Pattern.compile("#EXTINF:([0-9.]+)");

    public interface EventListener {
        void onLoadError(IOException e);

        void onDownstreamFormatChanged(Format format);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    private final Uri uri;
    private final String userAgent;
    private final StreamingDrmSessionManager drmSessionManager;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public TrackRenderer(Uri uri, String userAgent, StreamingDrmSessionManager drmSessionManager,
                         Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.userAgent = userAgent;
        this.drmSessionManager = drmSessionManager;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /** Runs on the player's background thread; returns the duration in ms or UNKNOWN_TIME. */
    long prepare() throws Exception {
        final byte[] head;
        try {
            head = readHead();
        } catch (final IOException e) {
            eventHandler.post(new Runnable() {
                @Override public void run() {
                    eventListener.onLoadError(e);
                }
            });
            throw e;
        }
        String text = new String(head, "UTF-8");
        final Format format = new Format(
                find(text, "(?i)(?:RESOLUTION=|width=\")(\\d+)"),
                find(text, "(?i)(?:RESOLUTION=\\d+x|height=\")(\\d+)"),
                find(text, "(?i)(?:bandwidth|bitrate)=\"?(\\d+)"));
        eventHandler.post(new Runnable() {
            @Override public void run() {
                eventListener.onDownstreamFormatChanged(format);
                if (format.width > 0 && format.height > 0) {
                    // Rotation is always 0 and the pixel aspect ratio is always 1, because nothing
                    // here reads those values from the stream.
                    eventListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
                }
            }
        });
        if (drmSessionManager != null) {
            drmSessionManager.open(head);
        }
        double seconds = 0;
        Matcher extinf = EXTINF.matcher(text);
        boolean timed = false;
        while (extinf.find()) {
            seconds += Double.parseDouble(extinf.group(1));
            timed = true;
        }
        return timed ? Math.round(seconds * 1000) : ExoPlayer.UNKNOWN_TIME;
    }

    private byte[] readHead() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new HttpDataSource.InvalidResponseCodeException(responseCode, uri.toString());
            }
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream in = connection.getInputStream()) {
                int read;
                while (head.size() < HEAD_BYTES && (read = in.read(buffer)) != -1) {
                    head.write(buffer, 0, read);
                }
            }
            return head.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static int find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : Format.NO_VALUE;
    }
}
