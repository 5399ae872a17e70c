/*
 * Picks one RandomSource implementation at class load. It uses PreSdk34Impl when the SDK level is
 * known and below 34, and Sdk34Impl otherwise, including when the level is null.
 */
package unnamed;

public abstract class PlatformSupport {
    public static final RandomSource impl;

    static {
        Integer num = SdkInfo.sdkInt;
        impl = (num != null && num.intValue() < 34) ? new PreSdk34Impl() : new Sdk34Impl();
    }

    public PlatformSupport() {
    }

    public PlatformSupport(int i) {
    }
}
