package unnamed;

import java.io.Closeable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CommonUtils {
    public static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-(.+))?");

    /** Closes after a failure; an exception from close is added to cause as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }

    /** Parses major.minor.patch with an optional -text; anything else gives null. */
    public static SidecarVersion parseVersion(String text) {
        Matcher m = VERSION.matcher(text);
        if (!m.matches()) {
            return null;
        }
        String description = m.group(4);
        return new SidecarVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), description != null ? description : "");
    }
}
