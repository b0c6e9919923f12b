package uk.co.galnorio.thermalib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "uk.co.galnorio.thermalib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fullBle";
  public static final int VERSION_CODE = 3020000;
  public static final String VERSION_NAME = "3.3tq";
  // Fields from the variant
  public static final String FLAVOR_accessMode = "full";
  public static final String FLAVOR_transport = "ble";
}
