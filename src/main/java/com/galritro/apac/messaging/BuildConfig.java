package com.galritro.apac.messaging;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galritro.apac.messaging";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9.5";
  public static final int VERSION_CODE = 51;
}
