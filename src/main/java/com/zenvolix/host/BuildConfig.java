package com.zenvolix.host;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zenvolix.host";
  public static final String BUILD_TYPE = "debug";
  public static final String DEFAULT_SERVER_BASE_URL = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.0.0";
}
