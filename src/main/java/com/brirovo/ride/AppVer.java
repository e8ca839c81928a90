/*
 * Holds the app's version code, version name and update manifest URL as constants.
 */
package com.brirovo.ride;

/**
 * 本地版本号与更新清单地址.
 */
public final class AppVer {
    private AppVer() {}

    public static final int VERSION_CODE = 33;
    public static final String VERSION_NAME = "0.3.31";
    public static final String UPDATE_URL = "https://updates.example/version.json";
}
