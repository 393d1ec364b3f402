package com.zalbeza.tv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.zalbeza.tv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.2";
  public static final int VERSION_CODE = 34;
  public static final boolean DEBUG = false;
  public static final String UPDATE_URL = "https://zalbeza-updates.example/bb-cast/dl/latest.json,https://github.com/example-owner/bb-cast/releases/latest/download/latest.json";
}
