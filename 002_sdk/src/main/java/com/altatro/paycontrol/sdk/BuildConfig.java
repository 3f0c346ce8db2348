package com.altatro.paycontrol.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altatro.paycontrol.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.6.5";
}
