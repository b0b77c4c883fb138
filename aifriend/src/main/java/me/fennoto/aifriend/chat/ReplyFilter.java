package me.fennoto.aifriend.chat;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.fennoto.aifriend.ai.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * Cleans a model reply before it is allowed anywhere near the server.
 *
 * <p>The reply is always reduced to a single line and capped in length. When
 * enabled, URLs can be stripped and banned words masked or the whole reply dropped.
 *
 * <p>Bans are off unless an operator configures them.
 */
public final class ReplyFilter {

    private static final String MASK = "***";

    /**
     * What to do with a reply that contains a banned word.
     *
     * <ul>
     *     <li>{@link #REPLACE} - mask just the word and send the rest.</li>
     *     <li>{@link #DROP} - send nothing at all.</li>
     * </ul>
     */
    public enum BannedMode {
        REPLACE,
        DROP
    }

    /**
     * Operator config for reply filtering.
     *
     * @param enabled     master switch for URL and banned-word filtering
     * @param maxLength   hard cap on characters sent to chat
     * @param bannedWords whole words to mask or drop (empty = none)
     * @param mode        how a banned hit is handled
     * @param blockUrls   strip URLs out of replies
     */
    public record Config(
            boolean enabled,
            int maxLength,
            List<String> bannedWords,
            BannedMode mode,
            boolean blockUrls
    ) {

        public Config {
            // List.copyOf makes the list unmodifiable and rejects null words.
            bannedWords = List.copyOf(bannedWords);
        }

        public static Config defaults() {
            return new Config(false, 256, List.of(), BannedMode.REPLACE, false);
        }

        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            var mode = BannedMode.REPLACE;
            // A missing value means replace. An unknown value logs a warning and also falls back
            // to replace.
            String m = Cfg.string(s, "banned-mode", "replace").toUpperCase(Locale.ROOT);
            try {
                mode = BannedMode.valueOf(m);
            } catch (IllegalArgumentException e) {
                log.warning("reply-filter.banned-mode must be replace or drop; using replace");
            }
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.bounded(s, "max-length", 20, 1000, 256, log),
                    Cfg.strings(s, "banned-words"),
                    mode,
                    Cfg.bool(s, "block-urls", false));
        }

        public Config withMaxLength(int max) {
            // All other settings are carried over unchanged.
            return new Config(enabled, max, bannedWords, mode, blockUrls);
        }
    }

    /**
     * Scheme URLs plus domain-like names. The second branch covers bare
     * {@code example.com/path} too.
     */
    private static final Pattern URL = Pattern.compile(
            "(?:(?:https?|ftp)://|www\\.)\\S+"
                    + "|[\\p{L}\\p{N}-]+(?:\\.[\\p{L}\\p{N}-]+)*\\.(?:com|net|org|eu|cz|sk|de|io|gg|me|info|xyz|ru|uk|us|tv|co|app|dev)"
                    + "(?![\\p{L}\\p{N}])(?:/\\S*)?",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private final Config config;
    private final @Nullable Pattern banned;

    public ReplyFilter(Config config) {
        this.config = config;
        // Compiled only when filtering is on and words exist. A null pattern means no banned-word
        // check is made.
        if (config.enabled() && !config.bannedWords().isEmpty()) {
            // Longest first, so a longer banned phrase wins over a shorter one it contains.
            StringBuilder sb = new StringBuilder("(?<![\\p{L}\\p{N}])(?:");
            boolean first = true;
            for (String w : config.bannedWords().stream()
                    .sorted((x, y) -> y.length() - x.length())
                    .toList()) {
                if (!first) {
                    sb.append('|');
                }
                // Quoted, so each word matches literally: "a.b" does not match "axb".
                sb.append(Pattern.quote(w));
                first = false;
            }
            // The lookarounds make a word match only whole, across any script, so "cat" does not
            // hit "concat".
            sb.append(")(?![\\p{L}\\p{N}])");
            // Case-insensitive for Unicode letters too, not only ASCII.
            banned = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } else {
            banned = null;
        }
    }

    /**
     * Reduce a raw reply to something safe to send, or decline to send anything.
     *
     * @param reply raw model output
     * @return the text to send, or empty when nothing should be sent
     */
    public Optional<String> apply(String reply) {
        // Shape first: everything after this may assume a single line.
        String text = Text.singleLine(reply);

        if (config.enabled()) {
            if (config.blockUrls()) {
                // Replaced with a space rather than nothing, so the words on either side stay
                // apart.
                text = URL.matcher(text).replaceAll(" ");
            }

            if (banned != null) {
                Matcher m = banned.matcher(text);
                if (config.mode() == BannedMode.DROP) {
                    // In DROP mode a single hit suppresses the whole reply.
                    if (m.find()) {
                        return Optional.empty();
                    }
                } else {
                    text = m.replaceAll(MASK);
                }
            }

            // Shaped again because the replacements above changed the text.
            text = Text.singleLine(text);
        }

        // A reply that was nothing but URLs can end up empty here and is not sent.
        if (text.isEmpty()) {
            return Optional.empty();
        }
        // The length cap applies even with the filter off.
        return Optional.of(Text.cut(text, config.maxLength()));
    }
}
