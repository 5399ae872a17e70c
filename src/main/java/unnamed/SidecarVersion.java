package unnamed;

/**
 * A sidecar API version, major.minor.patch with an optional description after a dash.
 */
public final class SidecarVersion {
    public final int major;
    public final int minor;
    public final int patch;
    public final String description;

    public SidecarVersion(int major, int minor, int patch, String description) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.description = description;
    }

    @Override
    public final String toString() {
        return major + "." + minor + "." + patch + (description.length() == 0 ? "" : "-" + description);
    }
}
