/*
 * Loads TV recommendations from a list of feed descriptions. SetRecommendationFeeds parses the
 * list from JSON and keeps it in recommendationFeeds. GetRecommendations then fetches each feed in
 * order on a background task, maps entries to RecommendationItem and hands the combined list to
 * the listener. SetRecommendationFeeds must run first. Entries are de-duplicated by id across all
 * feeds, so the first feed that yields an id wins.
 */
package com.bramedor.tvwrapper.recommendations;

import android.os.AsyncTask;
import android.util.Log;

import com.bramedor.tvwrapper.recommendations.model.hayuMedia;
import com.bramedor.tvwrapper.recommendations.model.hayuPlaylist;
import com.bramedor.tvwrapper.recommendations.model.hayuPlaylistItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RecommendationsService implements Recommendations.IRecommendationsService {

    private static final String TAG = RecommendationsService.class.getSimpleName();
    /**
     * Null until SetRecommendationFeeds parses successfully; GetRecommendations iterates it
     * without a null check.
     */
    private List<Recommendations.TVAppRecommendationFeedItem> recommendationFeeds;

    @Override
    public void SetRecommendationFeeds(String json) {
        Log.i(TAG, "RecommendationsService::SetRecommendationFeeds");

        Gson gson = new GsonBuilder().serializeNulls().create();
        try {
            Type type = new TypeToken<List<Recommendations.TVAppRecommendationFeedItem>>() {
            }.getType();
            // If parsing throws, the assignment is skipped, the trace is printed and the earlier
            // list stays.
            recommendationFeeds = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void GetRecommendations(Recommendations.RecommendationsLoadedListener recommendationsLoadedListener) {
        Log.i(TAG, "RecommendationsService::GetRecommendations");

        // AsyncTask.execute runs the Runnable on a background executor. The listener is called on
        // that thread, not on the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<RecommendationItem> result = new ArrayList<>();

                Gson gson = new GsonBuilder().create();

                OkHttpClient client = new OkHttpClient();

                // Shared across all feeds and filled only with items actually added. Skipped or
                // finished entries do not block the same id in a later feed.
                Set<String> addedIds = new HashSet<>();

                for (Recommendations.TVAppRecommendationFeedItem item : recommendationFeeds) {
                    String url = item.url;

                    // Resolve #timestamp# token
                    url = url.replace("#timestamp#", getCurrentHourTimestamp());

                    // Create request
                    Request request;
                    String prependJson = "";
                    String appendJson = "";
                    // The comparison is case-sensitive, so "post" is sent as GET.
                    if (item.method != null && item.method.equals("POST")) {
                        String body = "";
                        if (item.postData != null) {
                            // Without postData the body is the empty string.
                            body = gson.toJson(item.postData);
                        }

                        request = new Request.Builder()
                                .url(url)
                                .post(
                                        RequestBody.create(MediaType.parse("application/json"), body))
                                .build();

                        // POST responses are wrapped so a bare array parses as hayuPlaylist. For
                        // example, "[{...}]" becomes "{entries:[{...}]}", which Gson accepts
                        // because fromJson reads leniently. GET responses must already be an
                        // object with entries.
                        prependJson = "{entries:";
                        appendJson = "}";
                    } else {
                        request = new Request.Builder()
                                .url(url)
                                .build();
                    }

                    // Request recommendations feed
                    try {
                        Log.i(TAG, "Requesting feed " + url);
                        String responseString = client.newCall(request).execute().body().string();

                        Log.i(TAG, "Result is " + responseString);

                        hayuPlaylist entries = gson.fromJson(prependJson + responseString + appendJson, hayuPlaylist.class);

                        int itemCount = 0;
                        hayuMedia media;

                        // Duplicates are skipped before counting, so they do not use up maxItems.
                        for (hayuPlaylistItem entry : entries.entries) {
                            if (addedIds.contains(entry.id)) {
                                continue;
                            }

                            RecommendationItem r = new RecommendationItem();
                            r.setAppDisplayName("TV App");
                            r.setId(entry.id);
                            r.setTitle(entry.secondaryTitle);

                            // Both numbers must be positive. For example, season 2, episode 5,
                            // title "Pilot" gives "S2 E5 - Pilot"; otherwise the plain title is
                            // used.
                            if (entry.tvSeasonNumber > 0 && entry.tvSeasonEpisodeNumber > 0) {
                                r.setDescription("S" + entry.tvSeasonNumber + " E" + entry.tvSeasonEpisodeNumber + " - " + entry.title);
                            } else {
                                r.setDescription(entry.title);
                            }

                            r.setLongDescription(entry.description);

                            if (!entry.media.isEmpty()) {
                                media = entry.media.get(0);
                                r.setImageUrl(media.defaultThumbnailUrl);

                                if (!media.content.isEmpty()) {
                                    double duration = media.content.get(0).duration;

                                    if (duration > 0) {
                                        r.setDuration(Math.round(duration));
                                    }
                                }
                            }

                            // Set deeplink URL
                            try {
                                // With no slash, lastIndex is -1 and the whole id is used. A null
                                // id throws here and is caught, leaving no deep link.
                                int lastIndex = entry.id.lastIndexOf("/");

                                String shortUrl = entry.id.substring(lastIndex + 1);

                                String videoUrl = "https://www.tvapp.example/watch/episode/foo/bar/" + shortUrl;

                                r.setDeepLinkUrl(videoUrl);
                            } catch (Exception de) {
                                de.printStackTrace();
                            }

                            if (entry.bookmarkUpdated > 0) {
                                Log.i(TAG, "Setting last watched time to " + entry.bookmarkUpdated);
                                r.setLastWatchedTime(entry.bookmarkUpdated);
                            }

                            if (entry.timecode > 0) {
                                Log.i(TAG, "Setting prgress time to " + entry.timecode);
                                // Integer division drops the remainder; for example, 90500 becomes
                                // 90.
                                r.setProgressTime(entry.timecode / 1000);
                            }

                            // Skip finished items
                            if (r.getProgressTime() > 0 && r.getDuration() > 0) {
                                // Rounded percent of duration played. For example, progress 1150
                                // of 1200 gives 95.83, which rounds to 96 and is skipped; 1140
                                // gives exactly 95 and is kept.
                                int playedPercent = (int) Math.round(((double) r.getProgressTime() / (double) r.getDuration()) * 100.0);

                                if (playedPercent > 95) {
                                    continue;
                                }
                            }

                            addedIds.add(entry.id);

                            result.add(r);

                            itemCount++;

                            if (itemCount >= item.maxItems) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Error loading/parsing recommendations feed " + item.url + "\n");
                        e.printStackTrace();
                    }
                }

                // Called even when every feed failed, then with an empty list.
                recommendationsLoadedListener.OnRecommendationsLoaded(result);
            }
        });
    }

    /**
     * Current time rounded down to the full hour, in milliseconds.
     */
    private String getCurrentHourTimestamp() {
        // Long integer division already truncates to whole hours, so floor changes nothing. For
        // example, 7,200,123 ms gives 2 hours and returns 7,200,000; the value changes once per
        // hour.
        long ts = Math.round((1000 * 60 * 60) * Math.floor(System.currentTimeMillis()/(1000*60*60)));
        return Long.toString(ts);
    }
}
