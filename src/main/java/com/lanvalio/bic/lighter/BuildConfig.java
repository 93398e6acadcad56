package com.lanvalio.bic.lighter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvalio.bic.lighter";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.7";
  public static final int VERSION_CODE = 201070;
}
