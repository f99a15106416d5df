package dev.rallavia;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "dev.rallavia";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0.0-ea.2";
    public static final int VERSION_CODE = 87;
}
