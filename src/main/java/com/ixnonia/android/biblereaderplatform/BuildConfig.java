package com.ixnonia.android.biblereaderplatform;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixnonia.wordsearchreader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wordsearch";
  public static final int VERSION_CODE = 1312;
  public static final String VERSION_NAME = "2.4.5";
}
