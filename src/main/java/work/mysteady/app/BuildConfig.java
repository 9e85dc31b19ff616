package work.mysteady.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "work.mysteady.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8807;
  public static final String VERSION_NAME = "0.2.29";

  public static final String KEYBOARD_RESIZER = "settle";
  public static final boolean SELF_UPDATE = true;

  public static final String DEEPLINK_SCHEME = "steady";
}
