package uni.app.UNI9DE338F;

public final class BuildConfig {
  public static final String UTSVersion = "39444533333846";

  public static final String OAK = "YOUR_APP_KEY";

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "uni.app.UNI9DE338F";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 30414;

  public static final String VERSION_NAME = "3.04.14";
}
