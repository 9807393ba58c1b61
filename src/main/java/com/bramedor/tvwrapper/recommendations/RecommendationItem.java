/*
 * Holds one recommendation as RecommendationsService fills it from a feed entry: ids, texts,
 * image, deep link and watch progress. The item is Serializable. Title, description, app name and
 * image accessors are package-private, so only this package sets them.
 */
package com.bramedor.tvwrapper.recommendations;

import android.net.Uri;

import java.io.Serializable;

/**
 * Base Recommendation Item Model
 */
public class RecommendationItem implements Serializable {
  /**
   * Also the de-duplication key across feeds in RecommendationsService.
   */
  private String mId;

  private String mTitle;

  private String mDescription;

  /**
   * Filled with the feed timecode divided by 1000 and compared with mDuration as a percentage, so
   * both must use the same unit.
   */
  private long mProgressTime;

  /**
   * Set only when the feed entry has media; otherwise it stays null.
   */
  private String mImageUrl;

  private long mLastWatchedTime;

  private String mAppDisplayName;

  /**
   * Stays 0 unless the first media content has a positive duration, which is rounded to a whole
   * number.
   */
  private long mDuration;

  private Double mRunningTime;

  private String mLongDescription;

  private String mDeepLinkUrl;

  String getAppDisplayName() {
    return mAppDisplayName;
  }

  void setAppDisplayName(String appName) {
    this.mAppDisplayName = appName;
  }

  String getTitle() {
    return mTitle;
  }

  void setTitle(String title) {
    this.mTitle = title;
  }

  String getDescription() {
    return mDescription;
  }

  void setDescription(String description) {
    this.mDescription = description;
  }

  public void setLongDescription(String longDescription) {
    this.mLongDescription = longDescription;
  }

  public String getLongDescription() {
    return mLongDescription;
  }

  public long getLastWatchedTime() {
    return mLastWatchedTime;
  }

  public void setLastWatchedTime(long lastWatchedTime) {
    this.mLastWatchedTime = lastWatchedTime;
  }

  public long getProgressTime() {
    return mProgressTime;
  }

  public void setProgressTime(long progressTime) {
    this.mProgressTime = progressTime;
  }

  public long getDuration() {
    return mDuration;
  }

  public void setDuration(long duration) {
    this.mDuration = duration;
  }

  String getCardImageUrlAsString() {
    return mImageUrl;
  }

  /**
   * Parses the stored string anew on every call.
   */
  Uri getCardImageUrl() {
    return Uri.parse(mImageUrl);
  }

  void setImageUrl(String imageUrl) {
    this.mImageUrl = imageUrl;
  }

  public String getDeepLinkUrl() {
    return mDeepLinkUrl;
  }

  public void setDeepLinkUrl(String deepLinkUrl) {
    this.mDeepLinkUrl = deepLinkUrl;
  }

  public String getId() {
    return mId;
  }

  public void setId(String id) {
    this.mId = id;
  }
}
