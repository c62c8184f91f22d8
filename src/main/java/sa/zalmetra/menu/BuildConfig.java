package sa.zalmetra.menu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sa.zalmetra.menu";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.2.34";
}
