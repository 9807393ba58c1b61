// Stand-in for the support library's recommendation.ContentRecommendation (not served by any
// registry here): builds a real android.app.Notification from what its Builder was given.
package android.support.app.recommendation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Turns the Builder's fields into a notification, but the only extras it adds are the content
 * types and the running time, while the support library's version adds its other recommendation
 * extras as well.
 */
public final class ContentRecommendation {
    public static final int INTENT_TYPE_ACTIVITY = 1;
    public static final String EXTRA_CONTENT_TYPES = "android.contentType";
    public static final String EXTRA_RUNNING_TIME = "android.runningTime";

    private final Builder builder;

    private ContentRecommendation(Builder builder) {
        this.builder = builder;
    }

    public Notification getNotificationObject(Context context) {
        Bundle extras = new Bundle();
        extras.putStringArray(EXTRA_CONTENT_TYPES, builder.contentTypes);
        extras.putLong(EXTRA_RUNNING_TIME, builder.runningTime);
        Notification.Builder notification = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(builder.title)
                .setContentText(builder.text)
                .setSmallIcon(builder.badgeIcon)
                .setLargeIcon(builder.contentImage)
                .setOngoing(true)
                .setLocalOnly(true)
                .setExtras(extras);
        if (builder.progressMax > 0) {
            notification.setProgress(builder.progressMax, builder.progress, false);
        }
        if (builder.contentIntent != null) {
            notification.setContentIntent(PendingIntent.getActivity(context, builder.requestCode,
                    builder.contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                    builder.contentIntentOptions));
        }
        return notification.build();
    }

    public static final class Builder {
        private String title;
        private String text;
        private int badgeIcon;
        private Bitmap contentImage;
        private String[] contentTypes;
        private Intent contentIntent;
        private int requestCode;
        private Bundle contentIntentOptions;
        private long runningTime;
        private int progressMax;
        private int progress;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setBadgeIcon(int iconResourceId) {
            this.badgeIcon = iconResourceId;
            return this;
        }

        public Builder setContentImage(Bitmap image) {
            this.contentImage = image;
            return this;
        }

        public Builder setContentTypes(String[] types) {
            this.contentTypes = types;
            return this;
        }

        /** Only activity intents are opened. */
        public Builder setContentIntentData(int intentType, Intent intent, int requestCode,
                                           Bundle options) {
            // The support library also accepts broadcast and service intent types, but this stub
            // refuses them with IllegalArgumentException.
            if (intentType != INTENT_TYPE_ACTIVITY) {
                throw new IllegalArgumentException("Unsupported intent type " + intentType);
            }
            this.contentIntent = intent;
            this.requestCode = requestCode;
            this.contentIntentOptions = options;
            return this;
        }

        /** Seconds. */
        public Builder setRunningTime(long length) {
            this.runningTime = length;
            return this;
        }

        public Builder setProgress(int max, int progress) {
            this.progressMax = max;
            this.progress = progress;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}
