package me.fennoto.aifriend.longmemory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rejects extracted notes that look like credentials or contact data — the model will sometimes
 * "remember" what a player pasted mid-conversation, and a persistent store is the last place those
 * secrets should end up. Heuristic and deliberately one-directional: a rejected note is merely not
 * stored, so false positives cost one remembered fact, false negatives cost a password in the store.
 */
public final class SensitiveFilter {

    /**
     * Also catches spelled-out forms such as name (at) host (dot) com.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "[\\w.+-]+\\s?(@|\\(at\\)|\\[at\\])\\s?[\\w-]+(\\.|\\s?\\(dot\\)\\s?)[\\w.-]+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Any word ending in one of the listed domains counts, e.g. example.com, even without a
     * scheme.
     */
    private static final Pattern URL = Pattern.compile(
            "(?i)(https?://|www\\.|\\b[a-z0-9-]+\\.(com|net|org|eu|cz|sk|de|io|gg|me|ru|tv|xyz|info|co|uk|pl|fr|us)\\b|discord\\.gg|\\bdiscord\\.com)");
    /**
     * No octet range check: any four dot-separated groups of 1–3 digits match, e.g. 1.20.4.1.
     */
    private static final Pattern IPV4 = Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b");
    private static final Pattern IPV6 = Pattern.compile("(?i)\\b([0-9a-f]{1,4}:){3,}[0-9a-f]{0,4}\\b");
    /**
     * Only a candidate; the loop below also requires at least 7 digits.
     */
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d\\s().-]{5,}\\d");
    private static final Pattern SECRET = Pattern.compile(
            "(?i)\\b(password|passwd|passwort|heslo|pin code|api[ -]?key|token|secret)\\b");

    private SensitiveFilter() {
    }

    /** True if {@code note} contains something that should not be remembered. */
    public static boolean isSensitive(String note) {
        if (EMAIL.matcher(note).find() || URL.matcher(note).find() || IPV4.matcher(note).find()
                || IPV6.matcher(note).find() || SECRET.matcher(note).find()) {
            return true;
        }
        Matcher m = PHONE.matcher(note);
        // Every match is checked: 12-34-56 has 6 digits and passes, +420 123 456 789 has 12 and is
        // rejected, and coordinates like 100 64 -200 count 8 digits and are rejected too.
        while (m.find()) {
            long digits = m.group().chars().filter(Character::isDigit).count();
            if (digits >= 7) {
                return true;
            }
        }
        return false;
    }
}
