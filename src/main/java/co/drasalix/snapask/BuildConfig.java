package co.drasalix.snapask;

/**
 * What an Android build would generate for the "cn" flavour.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "co.drasalix.snapaskcn";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "cn";
}
