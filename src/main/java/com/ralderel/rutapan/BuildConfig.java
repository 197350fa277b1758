package com.ralderel.rutapan;

/**
 * Constantes generadas en compilación (equivalentes a las de un módulo Android nativo).
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ralderel.rutapan";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 32;
    public static final String VERSION_NAME = "2.19.1-native";
}
