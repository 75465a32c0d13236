package app.evsavan;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "app.evsavan";
    public static final String BUILD_TYPE = "debug";

    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.6.0";

    public static final String CFG_FEED = "";
    public static final String CFG_SWISH = "";
    public static final String CFG_VIPPS = "";
    public static final String CFG_HOSTS = "";
    public static final String CFG_STARTER = "";
}
