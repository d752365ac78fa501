package online.jalvovex.ams;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String AMS_ORIGIN = "https://ams.app.example";
    public static final String APPLICATION_ID = "online.jalvovex.ams";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.1.10";
}
