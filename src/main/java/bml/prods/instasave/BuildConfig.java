package bml.prods.instasave;

/**
 * The edition this build is: the free one.
 */
public final class BuildConfig {
    public static final String FLAVOR = "free";
}
