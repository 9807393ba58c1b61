/*
 * Checks Conviva reporting by reading back what the analytics layer logs under the "Conviva" tag.
 * The first test drives a real ExoPlayerAdapter against a MockWebServer playlist with a
 * ConvivaVideoAnalytics attached, then loads a missing URL to get error lines. The second test
 * calls DemoPlayerAnalyticsInterface directly with player states and errors, then compares the
 * exact lines it logs.
 */
package com.bramedor.tvwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import com.conviva.api.player.PlayerStateManager;
import com.google.android.exoplayer.ExoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ConvivaVideoAnalyticsTest {
    @Rule public final MockWebServer server = new MockWebServer();

    /** What the Conviva stand-in was told, a line each. */
    static List<String> conviva() {
        // Returns the logged messages in the order they were written, so tests can index into them
        // or compare them as a list.
        return ShadowLog.getLogsForTag("Conviva").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void reportsEachStreamAsASession() throws Exception {
        View layout = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_main, null);
        ExoPlayerAdapter adapter = new ExoPlayerAdapter(RuntimeEnvironment.getApplication(),
                layout.findViewById(R.id.video_frame));
        List<String> events = new ArrayList<>();
        // Events are reduced to names by ExoPlayerAdapterTest.describe, which lets the test wait
        // for "PLAYING".
        adapter.addEventListener(event -> events.add(ExoPlayerAdapterTest.describe(event)));
        // Attaching the analytics before load means the session is opened when the stream starts.
        adapter.setVideoAnalytics(new ConvivaVideoAnalytics(RuntimeEnvironment.getApplication(), "key", "http://gateway"));

        server.enqueue(new MockResponse().setBody(ExoPlayerAdapterTest.HLS));
        // The 3000 passed here shows up as "seek to 3000 ms". The metadata's assetName and userId
        // show up as assetName and viewerId in the session line.
        adapter.load(server.url("/v.m3u8").toString(), 0, 3000, 0,
                "{\"assetName\":\"Episode 1\",\"userId\":\"viewer-7\",\"tags\":{\"show\":\"s1\"}}");
        Await.until(() -> events.contains("PLAYING"));
        // Index 1 is the session-creation line. Passing the line as the assertion message prints
        // it if the prefix does not match.
        assertTrue(conviva().get(1), conviva().get(1).startsWith(
                "session 0 created: assetName=Episode 1 viewerId=viewer-7"));
        assertTrue(conviva().contains("seek to 3000 ms from state BUFFERING at 0 ms"));
        // The playlist declares BANDWIDTH=2000000, which is reported as 2000 kbps after dividing
        // by 1000. Its RESOLUTION width of 1280 gives the width line.
        assertTrue(conviva().contains("bitrate 2000 kbps"));
        assertTrue(conviva().contains("video width 1280"));
        // Two 10-second segments give a 20-second duration.
        assertTrue(conviva().contains("duration 20 s"));
        assertTrue(conviva().stream().anyMatch(line -> line.startsWith("player state PLAYING")));
        adapter.stop();
        // After stop, "session 0 ended" is the second-to-last line, so exactly one more line
        // follows it.
        assertEquals("session 0 ended", conviva().get(conviva().size() - 2));

        // A 404 logs a warning-level load error and then a fatal player error, and it closes the
        // next session, numbered 1.
        server.enqueue(new MockResponse().setResponseCode(404));
        adapter.load(server.url("/missing.m3u8").toString(), 0, 0, 0, null);
        Await.until(() -> events.contains("NOT_FOUND"));
        assertTrue(conviva().contains("error WARNING: Load Error"));
        assertTrue(conviva().contains("error FATAL: Player Error"));
        assertTrue(conviva().contains("session 1 ended"));

        // A null key is refused when the object is built, so no player is needed to see the
        // failure.
        assertThrows(IVideoAnalytics.AnalyticsInitException.class,
                () -> new ConvivaVideoAnalytics(RuntimeEnvironment.getApplication(), null, "http://gateway"));
    }

    @Test
    public void playerInterfaceMapsStatesAndErrors() throws Exception {
        DemoPlayerAnalyticsInterface playerInterface = new DemoPlayerAnalyticsInterface(
                new PlayerStateManager(), ExoPlayer.Factory.newInstance(2));
        // These six calls log the lines below. A duration line follows the first PLAYING, and the
        // repeated ready-and-playing call logs PLAYING again without a second duration line.
        playerInterface.onPlayerStateChanged(false, ExoPlayer.STATE_PREPARING);
        playerInterface.onPlayerStateChanged(false, ExoPlayer.STATE_IDLE);
        playerInterface.onPlayerStateChanged(false, ExoPlayer.STATE_READY);
        playerInterface.onPlayerStateChanged(true, ExoPlayer.STATE_READY);
        playerInterface.onPlayerStateChanged(true, ExoPlayer.STATE_READY);
        playerInterface.onPlayerStateChanged(true, ExoPlayer.STATE_ENDED);
        List<String> lines = conviva();
        // Comparing from index 2 leaves out the first two lines, which are logged before these
        // state calls.
        assertEquals(List.of("player state BUFFERING at 0 ms", "player state PAUSED at 0 ms",
                "player state PLAYING at 0 ms", "duration 0 s", "player state PLAYING at 0 ms",
                "player state STOPPED at 0 ms"), lines.subList(2, lines.size()));

        // Clears the log so only the output of the error calls is compared.
        ShadowLog.clear();
        // A free-text error becomes a WARNING carrying that text. Of the enum errors, LOAD_ERROR
        // is a warning, while crypto and renderer-init errors are FATAL. Exactly one STOPPED line
        // appears, between the two fatal errors.
        playerInterface.updateError("audio track write error");
        playerInterface.updateError(IVideoAnalytics.VAErrors.LOAD_ERROR);
        playerInterface.updateError(IVideoAnalytics.VAErrors.CRYPTO_ERROR);
        playerInterface.updateError(IVideoAnalytics.VAErrors.RENDERER_INIT_ERROR);
        assertEquals(List.of("error WARNING: audio track write error", "error WARNING: Load Error",
                "error FATAL: Crypto Error", "player state STOPPED at 0 ms",
                "error FATAL: Render Initialization Error"), conviva());
    }
}
