package com.bramedor.tvwrapper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.streamco.firetv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "streamcoFiretv";
  public static final String FLAVOR_customer = "streamco";
  public static final String FLAVOR_device = "firetv";
  public static final int VERSION_CODE = 95;
  public static final String VERSION_NAME = "2.9.3";
  public static final String DEFAULT_AMAZON_PARTNER_ID = "testpartnerid_streamco";
  public static final String STV_DEBUG_URL = "http://player.example/mpp";
  public static final String STV_DEVICE_TYPE = "firetv";
  public static final String STV_PROD_URL = "http://player.example/mpp";
}
