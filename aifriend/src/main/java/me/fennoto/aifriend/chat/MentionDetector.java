package me.fennoto.aifriend.chat;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import me.fennoto.aifriend.ai.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * Decides whether a player's chat line is addressed to the bot and, if so, extracts the question to
 * answer, with the call-the-bot word(s) stripped out.
 *
 * <p>Ways to address the bot, any case and diacritics:
 * <ul>
 *   <li><b>Start of the line:</b> {@code AIFriend, why died?}, {@code AIFriend: explain redstone},
 *   {@code @AIFriend hi}.</li>
 *   <li>{@code @name} placed anywhere in the line; the words around it are kept.</li>
 *   <li>Only with {@link Config#reactAnywhere()}: the name as a whole word anywhere in the line; the whole
 *   line is then the question.</li>
 * </ul>
 * "Word" matters: {@code AIFriend} won't match inside {@code AIFriendHQ}.
 *
 * <p>The call-the-bot words are the bot name <b>plus</b> the {@link Config#triggers()} list. Multi-word
 * names (e.g. "sisi crafty") work on every route.
 *
 * <p>Off by default — disabled config means {@link #detect} always returns empty. Matching runs on
 * NFD-folded text (case- and diacritic-insensitive) and returns the slice of the <em>original</em> line,
 * diacritics and spacing preserved.
 */
public final class MentionDetector {

    /**
     * A mention was found. {@code question} is the line with the callsign stripped (plus adjacent
     * spacing/punctuation) — the question to answer. Empty when the line was only {@code @name}.
     */
    public record Mention(String question) {}

    /** Typed mention config, built from the {@code trigger} section. Immutable. */
    public record Config(boolean enabled, boolean directAnswer, List<String> triggers, boolean reactAnywhere) {

        public Config {
            // The copy stops later changes to the caller's list from reaching the detector and
            // rejects null elements.
            triggers = List.copyOf(triggers);
        }

        /** Mentions off; the real values live in {@code config.yml → trigger}. */
        public static Config defaults() {
            return new Config(false, true, List.of(), false);
        }

        /** Load from the {@code trigger} section. */
        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.bool(s, "direct-answer", true),
                    Cfg.strings(s, "triggers"),
                    Cfg.bool(s, "react-anywhere", false));
        }
    }

    /**
     * Folded text plus {@code origEnd}: for folded index {@code i}, {@code origEnd[i]} is one-past the end
     * of the original code point it came from (and of separate combining marks after it), so folded positions
     * can be mapped back to the original line.
     */
    private record Folded(String text, int[] origEnd) {
        int end(int i) {
            return origEnd[i];
        }
    }

    /** Whitespace + dash/colon/comma run at the very start of the rest (question side). */
    private static final Pattern LEADING_PUNCT = Pattern.compile("^[\\s,:;\\-\u2013\u2014]+");

    private final Config config;
    /**
     * Call-the-bot words, NFD-folded + lowercased, longest first. Each is kept both WITH and WITHOUT
     * inter-word spaces (so {@code sisi crafty} matches {@code sisi crafty} and {@code sisicrafty}).
     */
    private final List<String> names;

    public MentionDetector(String botName, Config config) {
        this.config = config;
        // Diacritic-folded; longest first so a multi-word name wins over a substring.
        // The LinkedHashSet drops duplicates; blanks are skipped.
        Set<String> set = new LinkedHashSet<>();
        List<String> raw = new ArrayList<>();
        raw.add(botName);
        raw.addAll(config.triggers()); // bot name + triggers, one list
        for (String r : raw) {
            // Entries are folded exactly like chat lines, so comparisons happen on the same case-
            // and diacritic-free form.
            String f = fold(Text.singleLine(r)).text();
            if (f.isEmpty()) continue;
            set.add(f); // the name as typed — spaces intact
            String compact = f.replace(" ", ""); // spaces dropped: a "sisi crafty" entry also matches "sisicrafty"
            if (!compact.isEmpty()) set.add(compact);
        }
        // The sort is stable, so names of equal length keep insertion order, with the bot name
        // first.
        this.names = set.stream().sorted(Comparator.comparingInt(String::length).reversed()).toList();
    }

    /**
     * If {@code chatLine} addresses the bot, the mention with the callsign stripped; otherwise empty.
     * Returns empty without inspecting when disabled.
     */
    public Optional<Mention> detect(String chatLine) {
        if (!config.enabled()) return Optional.empty();
        String line = Text.singleLine(chatLine);
        if (line.isEmpty()) return Optional.empty();

        Folded f = fold(line);
        String t = f.text();

        // Pass 1 — the callsign leads the line: "AIFriend, hi", "@AIFriend hi", "Sisi Crafty: hi"
        // (longest name first, so "sisi crafty" wins over "sisi"). Strip just that word.
        for (String name : names) {
            // Within each name, a prefix match is tried before an @-match. A longer name's @-match
            // anywhere still beats a shorter name at the line start.
            Optional<Mention> m = prefix(line, t, f, name);
            if (m.isPresent()) return m;

            // "@name" anywhere: strip just the "@name" word, keeping the surrounding words.
            m = at(line, t, f, name);
            if (m.isPresent()) return m;
        }

        // Pass 2 — only when enabled: a whole-word occurrence of any call-the-bot name anywhere in the line.
        if (config.reactAnywhere()) {
            // This pass runs only after both earlier routes failed for every name, so an explicit
            // address always strips the callsign.
            for (String name : names) {
                if (word(t, name, 0) >= 0) {
                    return Optional.of(new Mention(line)); // the whole line is the question
                }
            }
        }
        return Optional.empty();
    }

    /**
     * {@code name[,:] …} or {@code @name …} at the line start (after folding). Strips the name.
     */
    private Optional<Mention> prefix(String line, String t, Folded f, String name) {
        // A leading @ is skipped so "@name" and "name" share the same prefix test.
        int start = t.startsWith("@") ? 1 : 0;
        if (!t.startsWith(name, start)) return Optional.empty();
        int end = start + name.length(); // end of the name token in the folded text
        // A bare "@name" with nothing after it counts as a mention with an empty question, but a
        // bare name alone does not.
        if (end >= t.length()) return start == 1 ? Optional.of(new Mention("")) : Optional.empty();
        char next = t.charAt(end);
        // Bare names need a separator right after, so "aifrienddiscord" is not us; an @-tag needs word end.
        if (start == 1 ? Character.isLetterOrDigit(next) : (next != ',' && next != ':')) return Optional.empty();
        // The last folded character of the name is mapped back to the end of its original code
        // point. The rest is therefore cut from the original line even when folding changed its
        // length, for example when a letter was typed with a separate combining accent.
        return Optional.of(new Mention(clean(line.substring(f.end(end - 1)))));
    }

    /** An {@code @name} word anywhere on the line. Strips just that token, keeping before/after. */
    private Optional<Mention> at(String line, String t, Folded f, String name) {
        for (int i = t.indexOf('@'); i >= 0; i = t.indexOf('@', i + 1)) {
            // An @ glued to a preceding letter or digit, as in "me@aifriend", is not treated as a
            // tag.
            if (i > 0 && Character.isLetterOrDigit(t.charAt(i - 1))) continue; // not a word boundary
            int end = i + 1 + name.length();
            if (!t.startsWith(name, i + 1)) continue;
            if (end < t.length() && Character.isLetterOrDigit(t.charAt(end))) continue; // e.g. "@aifriendbot"
            // Drop just the "@name" token; keep the words before and after, joined by one space.
            String before = (i == 0) ? "" : line.substring(0, f.end(i - 1)).strip();
            String after = clean(line.substring(f.end(end - 1)));
            String q = before.isEmpty() ? after : after.isEmpty() ? before : before + " " + after;
            return Optional.of(new Mention(q));
        }
        return Optional.empty();
    }

    /** Index of {@code name} in {@code t} at whole-word boundaries, or -1. */
    private static int word(String t, String name, int from) {
        // Searching again from i + 1 finds overlapping occurrences, so a hit that fails the
        // boundary test doesn't hide a later valid one.
        for (int i = t.indexOf(name, from); i >= 0; i = t.indexOf(name, i + 1)) {
            int end = i + name.length();
            boolean left = i == 0 || !Character.isLetterOrDigit(t.charAt(i - 1));
            boolean right = end >= t.length() || !Character.isLetterOrDigit(t.charAt(end));
            if (left && right) return i;
        }
        return -1;
    }

    /** Trim leading sentence punctuation/spacing and outer whitespace off the question side. */
    private static String clean(String s) {
        // Punctuation is removed only at the start; trailing punctuation such as "?" stays part of
        // the question. Example: ", : hi? " becomes "hi?".
        return LEADING_PUNCT.matcher(s).replaceFirst("").strip();
    }

    /**
     * NFD-decompose each code point, drop combining marks, and lowercase — so accents match their plain
     * form. Each folded char records the end offset of the original code point it came from, so substring
     * results can slice the original line.
     */
    private static Folded fold(String s) {
        StringBuilder out = new StringBuilder(s.length());
        // Each folded index gets the original end offset, and only indices below the folded length
        // are ever read.
        int[] ends = new int[s.length() * 4 + 4]; // room for code points that fold into several chars
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // Each code point is normalized on its own so every folded character traces back to
            // exactly one original code point. Normalizing the whole line at once would lose that
            // mapping.
            String f = Normalizer.normalize(new String(Character.toChars(cp)), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
            for (int k = 0; k < f.length(); k++) {
                ends[out.length()] = i; // one-past this folded char's original cp
                out.append(f.charAt(k));
            }
            // A separate combining mark folds to nothing; it belongs to the character before it.
            if (f.isEmpty() && out.length() > 0) ends[out.length() - 1] = i;
        }
        return new Folded(out.toString(), ends);
    }
}
