/*
 * Posts up to twenty content recommendations as notifications each time the service handles an
 * intent. It reads a flag and a feed JSON string from shared preferences. If the flag is false it
 * cancels every notification, and if the JSON is empty it stops. Otherwise it passes the JSON to
 * RecommendationsService, and the loaded callback turns each item into a ContentRecommendation
 * with an image, click intent and extras. Each one is posted under id position+1, so a later run
 * replaces the notification at the same position.
 */
package com.bramedor.tvwrapper.recommendations;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.app.recommendation.ContentRecommendation;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bramedor.tvwrapper.MainActivity;
import com.bramedor.tvwrapper.R;

import java.util.List;

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class UpdateRecommendationsService extends IntentService {
	private static final String TAG = UpdateRecommendationsService.class.getSimpleName();

	/**
	 * Caps the number of posted items and sets priority: item i gets 19 - i, so the first item
	 * ranks highest.
	 */
	private static final int MAX_RECOMMENDATIONS = 20;
	/**
	 * Pixel size that Glide decodes each card image to.
	 */
	private static final int CARD_WIDTH = 313;
	private static final int CARD_HEIGHT = 176;

	public UpdateRecommendationsService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "Recommendations::OnHandleIntent-Start");

		final NotificationManager notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a manager nothing can be posted or cleared, so the run ends.
		if (notificationManager == null) {
			Log.w(TAG, "Can't get notification manager");
			return;
		}

		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SHAREDPREFS", Context.MODE_PRIVATE);
		boolean isSignedIn = sharedPreferences.getBoolean("RecommendationsEnabled", false);
		final String recommendationsJson = sharedPreferences.getString("RecommendationFeeds", "");

		if (!isSignedIn) {
			Log.i(TAG, "Recommendations::Not signed in - Clearing all recommendations");
			notificationManager.cancelAll();
			return;
		}

		// Returns without cancelling, so recommendations already posted stay visible.
		if (recommendationsJson.isEmpty()) {
			Log.i(TAG, "RecommendationsJson is empty");
			return;
		}

		RecommendationsService recommendationsService = new RecommendationsService();
		recommendationsService.SetRecommendationFeeds(recommendationsJson);

		recommendationsService.GetRecommendations(new Recommendations.RecommendationsLoadedListener() {
			@Override
			public void OnRecommendationsLoaded(List<RecommendationItem> recommendations) {
				RecommendationBuilder builder = new RecommendationBuilder()
						.setContext(getApplicationContext())
						.setSmallIcon(R.drawable.ic_launcher);

				// Stops at the shorter of the list and the cap; an empty list posts nothing.
				for (int i = 0; i < recommendations.size() && i < MAX_RECOMMENDATIONS; i++) {
					RecommendationItem item = recommendations.get(i);

					try {
						// get() blocks until the image is loaded; a failed load throws and is
						// caught below, so only this item is skipped.
						Bitmap poster = Glide.with(getApplicationContext())
								.load(item.getCardImageUrl())
								.asBitmap()
								.into(CARD_WIDTH, CARD_HEIGHT).get();

						final String[] contentTypes = new String[]{"android.contentType.serial"};
						// Both intents use the 1-based position, which matches the notification id
						// posted below.
						final PendingIntent clickPendingIntent = buildPendingIntent(item, i + 1);
						final Intent clickIntent = buildIntent(item, i + 1);

						Log.i(TAG, "Adding recommendation for " + item.getTitle());

						ContentRecommendation.Builder contentBuilder = new ContentRecommendation.Builder()
								.setTitle(item.getTitle())
								.setText(item.getDescription())
								.setBadgeIcon(R.drawable.ic_launcher)
								.setContentImage(poster)
								.setContentTypes(contentTypes)
								.setContentIntentData(ContentRecommendation.INTENT_TYPE_ACTIVITY, clickIntent, i + 1, null)
								.setRunningTime(item.getDuration());

						// Show watch progress as a percentage of the duration
						if (item.getProgressTime() > 0 && item.getDuration() > 0) {
							// Rounds to a whole percent, e.g. progress 1800 of duration 3600 gives
							// 50; the positive checks above rule out dividing by zero.
							int progress = (int) Math.round((double) item.getProgressTime() / item.getDuration() * 100.0);
							Log.i(TAG, "Progress set to " + progress);
							contentBuilder = contentBuilder.setProgress(100, progress);
						}

						ContentRecommendation content = contentBuilder.build();

						builder.setBackground(item.getCardImageUrlAsString())
								.setId(i + 1)
								.setPriority(MAX_RECOMMENDATIONS - i - 1)
								.setTitle(item.getTitle())
								.setDescription(item.getDescription())
								.setIntent(clickPendingIntent)
								.setBitmap(poster);

						Notification notification = content.getNotificationObject(getApplicationContext());
						// Extra keys carry the app name, rank, long description and last-watched
						// time on the notification.
						notification.extras.putString("com.amazon.extra.DISPLAY_NAME", getApplicationContext().getResources().getString(R.string.app_name));
						notification.extras.putInt("com.amazon.extra.RANK", i + 1);
						notification.extras.putString("com.amazon.extra.LONG_DESCRIPTION", item.getLongDescription());

						long lastWatchedTime = item.getLastWatchedTime();
						// A zero or negative time is treated as never watched and is left out.
						if (lastWatchedTime > 0)
						{
							notification.extras.putLong("com.amazon.extra.LAST_WATCHED_DATETIME", lastWatchedTime);
						}

						Log.i(TAG, "Adding: " + builder.getTitle());
						// Reusing id i+1 replaces any earlier notification at this position.
						notificationManager.notify(i + 1, notification);
					} catch (Exception e) {
						Log.e(TAG, "Could not create recommendation: " + e);
					}
				}
			}
		});

		Log.i(TAG, "Recommendations::OnHandleIntent-End");
	}

	/**
	 * Returns a PendingIntent that opens MainActivity with its parent back stack, carrying the
	 * item and its notification id as extras.
	 */
	private PendingIntent buildPendingIntent(RecommendationItem item, int requestCode) {

		Intent launchIntent = new Intent(this, MainActivity.class);
		launchIntent.putExtra("Recommendation", item);
		launchIntent.putExtra("NotificationId", requestCode);

		// Create the TaskStackBuilder.
		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
		// Add the intent, which inflates the back stack.
		taskStackBuilder.addParentStack(MainActivity.class);
		taskStackBuilder.addNextIntent(launchIntent);

		// Request code is always 0 and extras are not compared when PendingIntents are matched, so
		// the per-item action keeps items apart; FLAG_UPDATE_CURRENT refreshes the extras of a
		// matching one.
		launchIntent.setAction("com.hayu.firetv:" + item.getId());
		PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		return pendingIntent;
	}

	/**
	 * Returns a MainActivity intent carrying the item and notification id, which is passed to the
	 * recommendation as its click target.
	 */
	private Intent buildIntent(RecommendationItem item, int requestCode) {
		Intent resumeIntent = new Intent(this, MainActivity.class);
		resumeIntent.putExtra("Recommendation", item);
		resumeIntent.putExtra("NotificationId", requestCode);

		// Create the TaskStackBuilder.
		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
		// Add the intent, which inflates the back stack.
		taskStackBuilder.addParentStack(MainActivity.class);
		taskStackBuilder.addNextIntent(resumeIntent);

		// Gives each item's intent a distinct action built from its id.
		resumeIntent.setAction("Action" + item.getId());
		return resumeIntent;
	}
}
