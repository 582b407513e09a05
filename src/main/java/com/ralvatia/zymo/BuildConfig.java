package com.ralvatia.zymo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralvatia.zymo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Regular";
  public static final int VERSION_CODE = 294;
  public static final String VERSION_NAME = "3.6.46";
}
