/*
 * Runs MainActivity under Robolectric and checks what its WebView loads, the JavaScript bridge
 * registered as "TVWrapper", and the scripts the activity evaluates back into the page. Player
 * events and purchase results come back as onVideoAdapterEvent(...) and onPaymentResult(...)
 * calls, whose JSON argument the tests compare as text. The static helpers are used by other test
 * classes to reach the bridge and the page.
 */
package com.bramedor.tvwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.bramedor.tvwrapper.recommendations.RecommendationItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final MockWebServer server = new MockWebServer();

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /** The bridge object that the page calls. */
    public static MainActivity.Bridge bridge(MainActivity activity) {
        // The cast holds only because the activity registers a Bridge under this name.
        return (MainActivity.Bridge) shadowOf(webView(activity)).getJavascriptInterface("TVWrapper");
    }

    static String lastScript(MainActivity activity) {
        // String.valueOf turns a missing script into "null", so the contains and startsWith checks
        // in waits do not throw before anything has been evaluated.
        return String.valueOf(shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void startsOnTheWebAppOrOnARecommendationsDeepLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no intent extras, the page loaded is the build's production URL.
        assertEquals(BuildConfig.STV_PROD_URL, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());

        RecommendationItem item = new RecommendationItem();
        item.setDeepLinkUrl("https://www.tvapp.example/watch/episode/foo/bar/42");
        // A RecommendationItem passed as the "Recommendation" extra makes its deep-link URL the
        // page that is loaded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("Recommendation", item);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(item.getDeepLinkUrl(), shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void bridgeDrivesThePlayerAndThePageHearsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MainActivity.Bridge bridge = bridge(activity);
        // An empty settings string is accepted, and so is a settings object with only a gateway
        // URL. The empty Conviva log checked below shows that neither starts Conviva reporting.
        bridge.setAnalyticsSettings("");
        bridge.setAnalyticsSettings("{\"gatewayUrl\":\"http://gateway\"}");
        server.enqueue(new MockResponse().setBody(ExoPlayerAdapterTest.HLS));
        bridge.load(server.url("/v.m3u8").toString(), 0, 0, 0, "{}");
        Await.until(() -> lastScript(activity).contains("PLAYING"));
        // The event is serialized with kind, state, current position and the 20000 ms end time
        // from the playlist.
        assertEquals("onVideoAdapterEvent({\"kind\":\"STATE_CHANGE\",\"state\":\"PLAYING\",\"currentMS\":0,"
                + "\"endMS\":20000})", lastScript(activity));
        assertTrue(bridge.isPlaying());
        assertTrue(ShadowLog.getLogsForTag("Conviva").isEmpty());

        // Pausing the activity stops playback and resuming restarts it. Once the page has toggled
        // play off, a pause-and-resume cycle leaves it off.
        controller.pause();
        assertFalse(bridge.isPlaying());
        controller.resume();
        assertTrue(bridge.isPlaying());
        bridge.togglePlay();
        controller.pause();
        controller.resume();
        assertFalse(bridge.isPlaying());
    }

    @Test
    public void purchaseEndsInTheSdksAnswerOnThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The purchase result arrives asynchronously as a script whose JSON reports a CANCELLED
        // failure.
        bridge(activity).purchase("835732");
        Await.until(() -> lastScript(activity).startsWith("onPaymentResult"));
        assertEquals("onPaymentResult({\"success\":false,\"reason\":\"CANCELLED\"})", lastScript(activity));

        // Refreshing purchases also ends in a script, and the wait looks for UNKNOWN in it.
        bridge(activity).updatePurchases();
        Await.until(() -> lastScript(activity).contains("UNKNOWN"));
    }
}
