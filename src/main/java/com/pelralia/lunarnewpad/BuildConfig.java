package com.pelralia.lunarnewpad;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelralia.lunarnewpad.pepsi.smart.integration";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.11_integration";
    public static final int VERSION_CODE = 11;
    public static final String URL = "http://qatweb.example";
}
