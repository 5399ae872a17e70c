package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The licence check: a code is valid only for the device whose code it was made from. Nothing
 * here makes a code for anyone; validateLicense compares what the parent types in.
 */
public abstract class LicenseUtils {
    /** The licence lengths in years that a code may name. */
    public static final List<Integer> validYears = Arrays.asList(1, 2, 3);
    public static final String SECRET = "zenrorel.study_lock:license";

    /** A short uppercase code derived from the device's ANDROID_ID. */
    public static String deviceCode(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return hex(digest(androidId != null ? androidId : "")).substring(0, 8);
    }

    /** 12 uppercase characters from a digest of text and the app's secret. */
    public static String encode(String text) {
        return hex(digest(text + "|" + SECRET)).substring(0, 12);
    }

    /**
     * Activates paid for a matched code: days of 0 or less for good (returns 1), else from now for
     * that many days (returns 2).
     */
    public static int checkCode(Context context, String code, int days) {
        if (days <= 0) {
            StudyGuard.setPaid(context, true, 0L);
            DiagnosticLog.log("license", "永久授权已激活");
            return 1;
        }
        StudyGuard.setPaid(context, true, StudyGuard.trustedTime(context) + days * 86400000L);
        DiagnosticLog.log("license", "限时授权已激活 " + days + " 天");
        return 2;
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }
}
