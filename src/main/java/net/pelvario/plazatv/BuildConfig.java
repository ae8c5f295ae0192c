package net.pelvario.plazatv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean OWNER_EDITION = false;
  public static final String APPLICATION_ID = "net.pelvario.plazatv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "0.9.0-test";
}
