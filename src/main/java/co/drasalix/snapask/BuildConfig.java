package co.drasalix.snapask;

/**
 * What an Android build would generate for the "cn" flavour (only the flavour is read).
 */
public final class BuildConfig {
    public static final String FLAVOR = "cn";
}
