package com.lorvetix.media4ux;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lorvetix.media4ux";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "0.2.13-beta";
    public static final String BRAND_ID = "media4ux";
    public static final String CONFIG_ORIGIN = "https://player.example";
}
