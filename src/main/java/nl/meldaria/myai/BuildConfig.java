package nl.meldaria.myai;

/**
 * Build-time configuration constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG       = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID = "nl.meldaria.myai";
    public static final String  BUILD_TYPE  = "debug";
    public static final int     VERSION_CODE = 1;
    public static final String  VERSION_NAME = "0.1.0";
    public static final String  DEFAULT_BASE_URL = "https://myai.example";
}
