/*
 * Tests recommendations end to end against MockWebServer. RecommendationsService fetches a GET
 * feed and a POST feed and merges them. UpdateRecommendationsService posts notification cards when
 * signed in and clears them when signed out. RecommendationBuilder chooses the group and sort key,
 * and its content provider serves background images. A dispatcher routes by path: /continue
 * returns the GET feed, /popular records its POST body and returns its feed, and any other path
 * returns a 32x18 PNG poster.
 */
package com.bramedor.tvwrapper.recommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bramedor.tvwrapper.Await;
import com.bramedor.tvwrapper.MainActivity;
import com.bramedor.tvwrapper.MainActivityTest;
import com.bramedor.tvwrapper.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {
    @Rule public final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private String feeds;
    /**
     * Written on the server's dispatcher thread and read by the test thread, so it must be
     * volatile.
     */
    private volatile String postBody;

    /**
     * Builds one feed entry whose title is "Title " plus the id and whose secondary title is
     * "Show". The timecode is in milliseconds, and there is a single media item whose thumbnail is
     * the poster path and whose duration is 3600.0 seconds.
     */
    private String entry(String id, int season, int episode, long timecodeMs) {
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"secondaryTitle\":\"Show\","
                + "\"description\":\"Long " + id + "\",\"tvSeasonNumber\":" + season
                + ",\"tvSeasonEpisodeNumber\":" + episode + ",\"timecode\":" + timecodeMs
                + ",\"media\":[{\"defaultThumbnailUrl\":\"" + server.url("/poster.png")
                + "\",\"content\":[{\"duration\":3600.0}]}]}";
    }

    @Before
    public void serveFeeds() throws Exception {
        ByteArrayOutputStream poster = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", poster);
        // ep/1 is halfway through, at 1800000 ms of 3600 s. ep/2 is at 3500000 ms, near the end.
        // ep/3 and ep/4 are unstarted, and ep/3 has no season or episode. The POST feed repeats
        // ep/1 and ep/4.
        String getFeed = "{\"entries\":[" + entry("ep/1", 2, 5, 1800000) + "," + entry("ep/2", 1, 1, 3500000)
                + "," + entry("ep/3", 0, 0, 0) + "," + entry("ep/4", 1, 2, 0) + "]}";
        String postFeed = "[" + entry("ep/1", 2, 5, 0) + "," + entry("ep/4", 1, 2, 0) + "]";
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/continue": return new MockResponse().setBody(getFeed);
                    case "/popular":
                        postBody = request.getBody().readUtf8();
                        return new MockResponse().setBody(postFeed);
                    default: return new MockResponse().setBody(new Buffer().write(poster.toByteArray()));
                }
            }
        });
        // The GET feed is capped at 2 items. The POST feed is capped at 5 and sends its postData
        // object as the body.
        feeds = "[{\"url\":\"" + server.url("/continue") + "\",\"maxItems\":2},"
                + "{\"url\":\"" + server.url("/popular") + "\",\"method\":\"POST\",\"maxItems\":5,"
                + "\"postData\":{\"token\":\"tok\",\"userId\":\"u1\"}}]";
    }

    @Test
    public void feedsSkipFinishedAndRepeatedItemsUpToMaxItems() throws Exception {
        RecommendationsService service = new RecommendationsService();
        service.SetRecommendationFeeds(feeds);
        CountDownLatch loaded = new CountDownLatch(1);
        // A one-element array lets the callback hand its list back to the test thread, and the
        // latch waits up to 20 s for it.
        List<RecommendationItem>[] result = new List[1];
        service.GetRecommendations(items -> {
            result[0] = items;
            loaded.countDown();
        });
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        List<RecommendationItem> items = result[0];
        // Trace: /continue keeps ep/1, leaves out ep/2, and keeps ep/3, reaching its cap of 2, so
        // the left-out item did not count. /popular then skips the repeated ep/1 and adds ep/4.
        assertEquals(List.of("ep/1", "ep/3", "ep/4"),
                items.stream().map(RecommendationItem::getId).collect(Collectors.toList()));
        // A non-zero season and episode add an "S2 E5 - " prefix, while ep/3 with 0 and 0 keeps
        // its plain title.
        assertEquals("S2 E5 - Title ep/1", items.get(0).getDescription());
        assertEquals("Title ep/3", items.get(1).getDescription());
        // A 1800000 ms timecode becomes 1800 seconds of progress, against a 3600 s duration.
        assertEquals(1800, items.get(0).getProgressTime());
        assertEquals(3600, items.get(0).getDuration());
        // For id ep/1 the deep link ends in 1.
        assertEquals("https://www.tvapp.example/watch/episode/foo/bar/1", items.get(0).getDeepLinkUrl());
        assertEquals("{\"token\":\"tok\",\"userId\":\"u1\"}", postBody);
    }

    private void runStartedService() {
        // Builds the service from the intent the app last started and runs its start command
        // directly.
        Robolectric.buildService(UpdateRecommendationsService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void signedInTheServicePostsCardsAndSignedOutClearsThem() throws Exception {
        MainActivity.Bridge bridge = MainActivityTest.bridge(Robolectric.setupActivity(MainActivity.class));
        bridge.setSignedIn(true);
        // Signing in stores RecommendationsEnabled as true in the SHAREDPREFS preferences.
        assertTrue(app.getSharedPreferences("SHAREDPREFS", Context.MODE_PRIVATE).getBoolean("RecommendationsEnabled", false));
        // Clearing the started services means the next one taken is the one triggered by setting
        // the feeds.
        shadowOf(app).clearStartedServices();
        bridge.setRecommendationFeeds(feeds);
        assertEquals(feeds, app.getSharedPreferences("SHAREDPREFS", Context.MODE_PRIVATE).getString("RecommendationFeeds", ""));
        runStartedService();

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Three cards, for ep/1, ep/3 and ep/4, with ids 1 to 3 matching their ranks. Progress 50
        // is 1800 of 3600 seconds expressed as a percent.
        Await.until(() -> notifications.size() == 3);
        Notification first = notifications.getNotification(1);
        assertEquals("Show", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("S2 E5 - Title ep/1", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(50, first.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(1, first.extras.getInt("com.amazon.extra.RANK"));
        assertEquals("Long ep/1", first.extras.getString("com.amazon.extra.LONG_DESCRIPTION"));
        assertEquals("StreamCo", first.extras.getString("com.amazon.extra.DISPLAY_NAME"));
        assertEquals(3, notifications.getNotification(3).extras.getInt("com.amazon.extra.RANK"));

        // After signing out, the next service run removes every card.
        bridge.setSignedIn(false);
        runStartedService();
        Await.until(() -> notifications.size() == 0);
    }

    @Test
    public void builderGroupsByIdAndItsProviderServesTheBackground() throws Exception {
        // One builder is reused, and each setId changes the result: id 2 gives Top with sort key
        // 1.0, id 4 gives Middle with 0.7, and id 5 gives Bottom with 0.3.
        RecommendationBuilder builder = new RecommendationBuilder().setContext(app)
                .setSmallIcon(R.drawable.ic_launcher).setBackground("http://poster").setTitle("t")
                .setBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        Notification top = builder.setId(2).build();
        assertEquals("Top", top.getGroup());
        assertEquals("1.0", top.getSortKey());
        Notification middle = builder.setId(4).build();
        assertEquals("Middle", middle.getGroup());
        assertEquals("0.7", middle.getSortKey());
        Notification bottom = builder.setId(5).build();
        assertEquals("Bottom", bottom.getGroup());
        assertEquals("0.3", bottom.getSortKey());

        String background = middle.extras.getString(Notification.EXTRA_BACKGROUND_IMAGE_URI);
        // The background URI ends with the notification id, 4. Opening it through the content
        // resolver returns the 4x3 bitmap set on the builder.
        assertEquals("content://com.example.android.tvleanback.recommendation/4", background);
        ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(Uri.parse(background), "r");
        assertEquals(4, BitmapFactory.decodeFileDescriptor(file.getFileDescriptor()).getWidth());
    }
}
