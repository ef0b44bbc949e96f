package com.melrilia.uniplugin_blue;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.melrilia.uniplugin_blue";
  public static final String BUILD_TYPE = "release";
}
