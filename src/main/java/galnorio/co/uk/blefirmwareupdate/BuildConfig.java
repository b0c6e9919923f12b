package galnorio.co.uk.blefirmwareupdate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.galnorio.thermapenupdate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "etiTpBlue";
  public static final int VERSION_CODE = 20004;
  public static final String VERSION_NAME = "1.05.4";
  // Fields from product flavor: eti
  public static final String FLAVOR_branding = "eti";
  // Fields from product flavor: tpBlue
  public static final String FLAVOR_scope = "tpBlue";
}
