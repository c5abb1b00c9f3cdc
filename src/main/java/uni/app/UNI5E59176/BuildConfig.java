package uni.app.UNI5E59176;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uni.app.UNI5E59176";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.0";
    public static final String OAK = "OAK_PLACEHOLDER";
    public static final String UTSVersion = "35453539313736";
    public static final int VERSION_CODE = 100;
}
