package unnamed;

public abstract class BadgeStyle {

    /** The badge opacity, kept within 0.2 to 1.0 so it never vanishes. */
    public static float clampAlpha(float alpha) {
        return Math.max(0.2F, Math.min(1.0F, alpha));
    }
}
