/*
 * Drives an ExoPlayerAdapter placed in the app's real main layout against MockWebServer, and
 * records each event it emits as a single name. Covers HLS playback with pause, seek, end and
 * stop, along with the shutter view's visibility. Also covers a 404, a DASH stream whose licence
 * is posted to a server named in the URL's pipe-separated parameters, and VideoInfo's parsing of
 * those parameters. Playback time moves forward when the test idles Robolectric's main looper.
 */
package com.bramedor.tvwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.bramedor.tvwrapper.ExoPlayerAdapter.VideoInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerAdapterTest {
    /**
     * A single variant of 2000000 bps at 1280x720 with two 10.0 s segments, giving a total of
     * 20000 ms. Other test classes reuse it too.
     */
    static final String HLS = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n"
            + "#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXT-X-ENDLIST\n";

    @Rule public final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();
    private ExoPlayerAdapter adapter;
    private View shutter;

    @Before
    public void setUp() {
        View layout = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_main, null);
        // The shutter is found by its tag, not by an id.
        shutter = layout.findViewWithTag("shutter");
        adapter = new ExoPlayerAdapter(RuntimeEnvironment.getApplication(), layout.findViewById(R.id.video_frame));
        adapter.addEventListener(event -> events.add(describe(event)));
    }

    /**
     * Uses the state name if there is one, otherwise the error kind, otherwise the event kind. A
     * state change reads as "PLAYING" and a 404 as "NOT_FOUND".
     */
    static String describe(VideoAdapterEvent event) {
        return event.state != null ? event.state.name()
                : event.errorKind != null ? event.errorKind.name() : event.kind.name();
    }

    private String lastEvent() {
        // Throws if no event has arrived yet.
        return events.get(events.size() - 1);
    }

    @Test
    public void playsPausesSeeksEndsAndStopsAStream() throws Exception {
        server.enqueue(new MockResponse().setBody(HLS));
        adapter.load(server.url("/v.m3u8").toString(), 0, 0, 0, null);
        Await.until(() -> events.contains("PLAYING"));
        // These are exactly the events seen before playback starts, in this order.
        assertEquals(Arrays.asList("LOADING", "LOADING_COMPLETE", "PLAYING"), events);
        assertEquals(View.GONE, shutter.getVisibility());
        // Two 10 s segments give an end time of 20000 ms.
        assertEquals(20000, adapter.getEndTime());

        adapter.pause();
        assertEquals("PAUSED", lastEvent());
        // seekTo takes seconds, so 5 gives 5000 ms. Idling 2 s then gives 7000 ms, and 13 s more
        // reaches the 20000 ms end, which completes the stream.
        adapter.seekTo(5);
        assertEquals(5000, adapter.getCurrentTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(7000, adapter.getCurrentTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("STREAM_COMPLETE", lastEvent());

        adapter.stop();
        // Stopping reports WAITING and shows the shutter again.
        assertEquals("WAITING", lastEvent());
        assertEquals(View.VISIBLE, shutter.getVisibility());
    }

    @Test
    public void aBadResponseCodeIsNotFound() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        adapter.load(server.url("/missing.m3u8").toString(), 0, 0, 0, null);
        Await.until(() -> events.contains("NOT_FOUND"));
    }

    @Test
    public void aDashStreamFetchesItsLicenceThroughTheVariantsCallback() throws Exception {
        String manifest = "<MPD><Representation bandwidth=\"3000000\" width=\"1920\" height=\"1080\"/></MPD>";
        server.enqueue(new MockResponse().setBody(manifest));
        server.enqueue(new MockResponse().setBody("licence"));
        // The stream URL is followed by "|key=value" parameters that choose DASH, the licence
        // variant, the licence server and the auth header.
        String dash = server.url("/v.mpd") + "|stream_type=dash_stream|variant=easel|license_server="
                + server.url("/licence") + "|auth_header=Bearer x==";
        adapter.load(dash, 0, 0, 0, null);
        Await.until(() -> events.contains("PLAYING"));
        // The first request is the manifest, so the second is the licence POST.
        server.takeRequest();
        RecordedRequest keyRequest = server.takeRequest();
        assertEquals("POST /licence HTTP/1.1", keyRequest.getRequestLine());
        assertEquals("Bearer x==", keyRequest.getHeader("Authorization"));
        // No log line contains the auth header's text.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("Bearer")));
        // The licence request's body is the manifest text.
        assertEquals(manifest, keyRequest.getBody().readUtf8());
        assertEquals(2, server.getRequestCount());

        events.clear();
        server.enqueue(new MockResponse().setBody(manifest));
        // When the licence server answers 500, OTHER is reported and then WAITING, with no
        // PLAYING.
        server.enqueue(new MockResponse().setResponseCode(500));
        adapter.load(dash, 0, 0, 0, null);
        Await.until(() -> events.contains("OTHER"));
        assertEquals(Arrays.asList("LOADING", "OTHER", "WAITING"), events);
    }

    @Test
    public void videoInfoReadsThePipeSeparatedParameters() {
        // The value after the first "=" is kept whole, as in "Bearer a=b". A bare "flag" with no
        // "=" does not stop parsing. For provider, the later "p2" is the value kept.
        VideoInfo info = new VideoInfo("http://host/v.mpd|STREAM_TYPE=dash_stream|stream_type=other"
                + "|auth_header=Bearer a=b|content_id=c1|Provider=p|provider=p2|flag");
        assertEquals("http://host/v.mpd", info.url);
        assertEquals(VideoInfo.StreamType.DASH, info.streamType);
        assertEquals("Bearer a=b", info.authHeader);
        assertEquals("c1", info.contentId);
        assertEquals("p2", info.provider);
        // Missing keys fall back to a variant of "default" and an empty licence server.
        assertEquals("default", info.variant);
        assertEquals("", info.licenseServer);
        // With no stream_type the type is HLS.
        assertEquals(VideoInfo.StreamType.HLS, new VideoInfo("http://host/v").streamType);
        assertEquals(VideoInfo.StreamType.SMOOTH, new VideoInfo("u|stream_type=smooth_stream").streamType);
        assertEquals(VideoInfo.StreamType.MP4, new VideoInfo("u|stream_type=mp4_stream").streamType);
    }
}
