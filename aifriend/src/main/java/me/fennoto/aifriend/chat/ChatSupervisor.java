package me.fennoto.aifriend.chat;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * Detects offensive language, flooding, and shouting in caps. Thread-safe, and
 * takes the clock as a parameter so tests own time. It only reports an issue;
 * it never kicks, mutes, or punishes, and the result never contains the word
 * itself.
 */
public final class ChatSupervisor {

    /** What the supervisor caught: bad language, flooding, or shouting. */
    public enum Issue { LANGUAGE, SPAM, CAPS }

    /**
     * @param capsMinLetters caps require at least this many letters
     * @param capsPercent    share of uppercase letters that counts as shouting
     * @param cooldownSeconds a player who just got a warning for an issue is left
     *                       alone for this long — one admonition per episode, not
     *                       one per offending line
     */
    public record Config(
            boolean enabled,
            boolean caps,
            boolean spam,
            boolean swearing,
            List<String> badWords,
            int capsMinLetters,
            int capsPercent,
            int cooldownSeconds) {

        public Config {
            badWords = List.copyOf(badWords);
        }

        /** Off by default. */
        public static Config defaults() {
            return new Config(false, true, true, true, List.of(), 12, 70, 60);
        }

        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.bool(s, "caps", true),
                    Cfg.bool(s, "spam", true),
                    Cfg.bool(s, "swearing", true),
                    Cfg.strings(s, "bad-words"),
                    Cfg.bounded(s, "caps-min-letters", 4, 200, 12, log),
                    Cfg.bounded(s, "caps-percent", 50, 100, 70, log),
                    Cfg.bounded(s, "cooldown-seconds", 0, 3600, 60, log));
        }
    }

    private final Config config;
    private final Set<String> bad;

    /** Recent message hashes per player, pruned by the window on every check. */
    private record Seen(long at, int hash) {}

    /**
     * Per-player memory of recent lines and of issued warnings. Each map is
     * cleared as a whole once it tracks more than {@link #MAX_TRACKED_PLAYERS} entries.
     */
    private final ConcurrentHashMap<UUID, ArrayDeque<Seen>> recent = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> warned = new ConcurrentHashMap<>();

    /**
     * A line older than 10,000 ms drops out; one exactly 10,000 ms old still counts.
     */
    static final long SPAM_WINDOW_MS = 10_000;
    static final int SPAM_SAME_LINES = 3;   // three identical lines, or six lines of any kind, in the window
    static final int SPAM_ANY_LINES = 6;
    static final int MAX_TRACKED_PLAYERS = 2000;

    public ChatSupervisor(Config config) {
        this.config = config;
        Set<String> words = new HashSet<>();
        for (String w : config.badWords()) {
            // Normalised exactly like chat tokens in swears, so "H3LLO" in the config and "heLLo"
            // in chat both become "helo" and match.
            String n = collapse(fold(w));
            if (!n.isEmpty()) {
                words.add(n);
            }
        }
        this.bad = Set.copyOf(words);
    }

    public boolean enabled() {
        return config.enabled();
    }

    /**
     * Decides the issue for one line: language, then spam, then caps, and only
     * one the player isn't in cooldown for. Spam tracking runs on every line, so
     * the flood memory keeps filling even when another issue is found.
     */
    public Optional<Issue> inspect(UUID player, String text, long nowMs) {
        if (!config.enabled()) {
            return Optional.empty();
        }
        // Evaluated before the issue is chosen, so every line enters the flood memory even when it
        // also swears.
        boolean spam = config.spam() && looksLikeSpam(player, text, nowMs);
        // Priority: language, then spam, then caps. Only one issue is reported per line.
        // Cooldown is kept per player and issue, so a warning for caps does not silence a later
        // spam warning, and an issue in cooldown falls through to the next one.
        Issue found = config.swearing() && swears(text) && allowed(player, Issue.LANGUAGE, nowMs) ? Issue.LANGUAGE
                : spam && allowed(player, Issue.SPAM, nowMs) ? Issue.SPAM
                : config.caps() && shouting(text) && allowed(player, Issue.CAPS, nowMs) ? Issue.CAPS : null;
        return Optional.ofNullable(found);
    }

    private boolean allowed(UUID player, Issue issue, long nowMs) {
        // The whole map is dropped at once instead of evicting entries one by one.
        if (warned.size() > MAX_TRACKED_PLAYERS) {
            warned.clear(); // memory hygiene; worst case one player gets an early follow-up
        }
        String key = player + ":" + issue;
        Long last = warned.get(key);
        // With cooldown-seconds 0, every offending line is reported.
        if (last != null && nowMs - last < config.cooldownSeconds() * 1000L) {
            return false;
        }
        warned.put(key, nowMs);
        return true;
    }

    /** Repeating yourself within seconds, or posting many lines at once, counts as spam. */
    private boolean looksLikeSpam(UUID player, String text, long nowMs) {
        if (recent.size() > MAX_TRACKED_PLAYERS) {
            recent.clear(); // memory hygiene; worst case a player's flood history vanishes for one window
        }
        // computeIfAbsent creates the deque atomically, but ArrayDeque is not thread-safe, so
        // every access is synchronized on it.
        ArrayDeque<Seen> seen = recent.computeIfAbsent(player, k -> new ArrayDeque<>());

        // Punctuation, case and spacing are not different lines: without this a flood
        // of `hello!!!` / `hello!?!` / `HELLO.` is distinct hashes and the same-line
        // threshold is never reached.
        int hash = collapse(fold(text).replaceAll("[^\\p{L}\\p{N}]+", "")).hashCode();
        synchronized (seen) {
            while (!seen.isEmpty() && nowMs - seen.peekFirst().at() > SPAM_WINDOW_MS) {
                seen.pollFirst();
            }
            seen.addLast(new Seen(nowMs, hash));
            // The current line is already added, so the sixth line inside the window triggers
            // this.
            if (seen.size() >= SPAM_ANY_LINES) {
                return true;
            }
            int same = 0;
            for (Seen s : seen) {
                if (s.hash() == hash) {
                    same++;
                }
            }
            return same >= SPAM_SAME_LINES;
        }
    }

    /** Long enough at all, and mostly uppercase. */
    boolean shouting(String text) {
        int letters = 0;
        int upper = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only letters count, so digits and punctuation neither help nor dilute the share.
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) {
                    upper++;
                }
            }
        }
        // Integer math. With 12 letters at 70%, upper * 100 must reach 840, so 9 uppercase letters
        // are needed and 8 are not.
        return letters >= config.capsMinLetters() && upper * 100 >= letters * config.capsPercent();
    }

    /**
     * Known-word match per token after the small fold and letter collapse, so
     * common leetspeak and repeated letters are caught.
     */
    boolean swears(String text) {
        if (bad.isEmpty()) {
            return false;
        }
        // Folding happens before the split, so '@' and '$' become letters and "h@llo" stays one
        // token.
        for (String token : fold(text).split("[^\\p{L}\\p{N}]+")) {
            if (!token.isEmpty() && bad.contains(collapse(token))) {
                return true;
            }
        }
        return false;
    }

    /** Small Unicode/leetspeak fold; misspellings remain a manual config decision. */
    static String fold(String s) {
        // Lowercase, then decompose and drop the combining marks: "é" becomes "e".
        String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        StringBuilder out = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            out.append(switch (c) {
                case '0' -> 'o';
                case '1' -> 'i';
                case '3' -> 'e';
                case '4', '@' -> 'a';
                case '5', '$' -> 's';
                case '7' -> 't';
                default -> c;
            });
        }
        return out.toString();
    }

    /**
     * Merges runs of the same character: "heeello" becomes "helo". Real double letters merge too,
     * which is harmless because both sides are collapsed.
     */
    static String collapse(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (out.isEmpty() || out.charAt(out.length() - 1) != c) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
