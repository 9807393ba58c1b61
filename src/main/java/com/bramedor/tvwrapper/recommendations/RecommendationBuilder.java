/*
 * Builds TV recommendation notifications. Chained setters store fields, and build() turns them
 * into a BigPictureStyle notification. When a background is requested, build() writes the bitmap
 * as a PNG into the app cache under a name taken from the id. It puts a content URI ending in that
 * id into the extras. The nested provider serves that file read-only by parsing the id back out of
 * the URI, so build() and openFile meet only through getNotificationBackground. The id also picks
 * the group and sort key, and setContext must be called before build().
 */
package com.bramedor.tvwrapper.recommendations;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bramedor.tvwrapper.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A final REcommendation class. Use this class to build actual Notifications.
 */
public class RecommendationBuilder {
  private static final String TAG = "RecommendationBuilder";

  /**
   * Needed by build() for the cache directory and the colour lookup; if it is still null, build()
   * throws NullPointerException.
   */
  private Context mContext;
  /**
   * Used as the background file name, as the URI's last segment and to choose the group; it is not
   * passed to the notification builder itself.
   */
  private int mId;
  private int mPriority;
  private String mTitle;
  private String mDescription;
  private Bitmap mBitmap;
  private String mBackgroundUri;
  private PendingIntent mIntent;
  private int mSmallIcon;
  /**
   * Not settable; build() overwrites this and mSort from mId on every call.
   */
  private String mGroupKey;
  private String mSort;

  /**
   * Provider URIs are this prefix plus the decimal id, and openFile reads the id back from the
   * last path segment.
   */
  private static final String BACKGROUND_URI_PREFIX =
      "content://com.example.android.tvleanback.recommendation/";

  /** Set context. **/
  public RecommendationBuilder setContext(Context context) {
    this.mContext = context;
    return this;
  }

  /** Unique Notification ID field. **/
  public RecommendationBuilder setId(int id) {
    this.mId = id;
    return this;
  }

  /** Notification priority.  **/
  public RecommendationBuilder setPriority(int priority) {
    this.mPriority = priority;
    return this;
  }

  /** Set title (see NotificationCompat). **/
  public RecommendationBuilder setTitle(String title) {
    this.mTitle = title;
    return this;
  }

  public String getTitle() {
    return this.mTitle;
  }

  /** Set description (see NotificationCompat). **/
  public RecommendationBuilder setDescription(String description) {
    this.mDescription = description;
    return this;
  }

  /** Set bitmap. **/
  public RecommendationBuilder setBitmap(Bitmap bitmap) {
    this.mBitmap = bitmap;
    return this;
  }

  /** Set background image URI. **/
  public RecommendationBuilder setBackground(String background) {
    this.mBackgroundUri = background;
    return this;
  }

  /** Set pending intent.**/
  public RecommendationBuilder setIntent(PendingIntent intent) {
    this.mIntent = intent;
    return this;
  }

  /** Set small icon. **/
  public RecommendationBuilder setSmallIcon(int icon) {
    this.mSmallIcon = icon;
    return this;
  }

  /** Create Notification from set fields. **/
  public Notification build() {
    Bundle extras = new Bundle();

    // The path is computed even when no background is set, so a missing context fails here first.
    File background = getNotificationBackground(mContext, mId);

    // The extra only depends on mBackgroundUri being non-null. Its value is the provider path for
    // mId, not the given string. For example, id 4 gives ".../4", and the provider serves tmp4.png
    // for it. The bitmap, the image that the given string names, is written there.
    if (mBackgroundUri != null) {
        if (mBitmap != null) {
            try (FileOutputStream out = new FileOutputStream(background)) {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "Could not write the background: " + e);
            }
        }
        extras.putString(
                Notification.EXTRA_BACKGROUND_IMAGE_URI,
                Uri.parse(BACKGROUND_URI_PREFIX + Integer.toString(mId)).toString());
    }

    // Ids below 3, including negatives, go to "Top" with sort "1.0", ids 3 and 4 to "Middle" with
    // "0.7", and 5 or more to "Bottom" with "0.3". For example, id 4 gives Middle and 0.7.
    if (mId < 3) {mGroupKey = "Top"; mSort = "1.0";}
    else if (mId < 5) {mGroupKey = "Middle"; mSort = "0.7";}
    else { mGroupKey = "Bottom"; mSort = "0.3";}

    Notification notification = new NotificationCompat.BigPictureStyle(new NotificationCompat
            .Builder(mContext)
            .setAutoCancel(true)
            .setContentTitle(mTitle)
            .setContentText(mDescription)
            .setPriority(mPriority)
            .setLocalOnly(true)
            .setOngoing(true)
            .setGroup(mGroupKey)
            .setSortKey(mSort)
            .setColor(ContextCompat.getColor(mContext, R.color.fastlane_background))
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setLargeIcon(mBitmap)
            .setSmallIcon(mSmallIcon)
            .setContentIntent(mIntent)
            .setExtras(extras)
    ).build();


    // The log text omits the context, group and sort key.
    Log.d(TAG, "Building notification - " + this.toString());
    return notification;
  }

  @Override
  public String toString() {
    return "RecommendationBuilder{" +
        ", mId=" + mId +
        ", mPriority=" + mPriority +
        ", mSmallIcon=" + mSmallIcon +
        ", mTitle='" + mTitle + '\'' +
        ", mDescription='" + mDescription + '\'' +
        ", mBitmap='" + mBitmap + '\'' +
        ", mBackgroundUri='" + mBackgroundUri + '\'' +
        ", mIntent=" + mIntent +
        '}';
  }

  /**
   * Shared by build() and the provider, so writer and reader resolve the same file. For example,
   * id 7 gives tmp7.png in the cache directory. Each id owns one file, so a later build with the
   * same id overwrites it.
   */
  private static File getNotificationBackground(Context context, int id) {
    return new File(context.getCacheDir(), "tmp" + Integer.toString(id) + ".png");
  }

  /**
   * Serves the PNGs that build() writes; every method except openFile returns null or 0, so it
   * offers only file reads.
   */
  public static class RecommendationBackgroundContentProvider extends ContentProvider {
    @Override
    public boolean onCreate() { return true;}

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
      return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
      return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // A last segment that is not a decimal integer makes parseInt throw NumberFormatException.
      int id = Integer.parseInt(uri.getLastPathSegment());
      File file = getNotificationBackground(getContext(), id);
      // Opened read-only; the declared FileNotFoundException passes to the caller when no file was
      // written for this id.
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
  }
}
