package com.zalmevel.eoffice;

@SuppressWarnings("all")
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zalmevel.eoffice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eoffice";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "6.0.43.20250310";
}
