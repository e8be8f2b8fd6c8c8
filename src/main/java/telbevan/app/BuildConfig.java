package telbevan.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "is.telbevan.app";

  public static final String BUILD_TYPE = "release";

  public static final String NETWORK = "devnet";

  public static final String VERSION_NAME = "0.1.28";

  public static final int VERSION_CODE = 27;
}
