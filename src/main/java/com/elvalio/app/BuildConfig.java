package com.elvalio.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.itmp.icardio.app";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "icardio";
  public final static int VERSION_CODE = 137;
  public final static String VERSION_NAME = "3.93";
  // Fields from default config.
  public final static long BUILD_TIMESTAMP = 1506186521045L;
}
