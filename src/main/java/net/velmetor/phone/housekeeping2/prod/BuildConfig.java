package net.velmetor.phone.housekeeping2.prod;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.velmetor.phone.housekeeping2.prod";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 707018;
  public static final String VERSION_NAME = "7.7.1";
}
