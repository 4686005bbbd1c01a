package com.elrano.omniverse;

/**
 * Automatic Build Configuration
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elrano.omniverse";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "5.16.2";
  public static final boolean GATE_DEBUG = false;
}
