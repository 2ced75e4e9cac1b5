package com.nostra13.universalimageloader.sample;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.nostra13.universalimageloader.sample";
  public static final String BUILD_TYPE = "debug";
}
