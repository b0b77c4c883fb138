package me.fennoto.aifriend.ai;

import org.jspecify.annotations.Nullable;

/**
 * One chat line as the model needs it: who said what. The player name travels with the text
 * because one rolling window spans the whole server, and the summariser has to know whose
 * words it condenses into whose note.
 */
public record ChatLine(String player, String text) {
    /** Per-line cap: enough for a thought, small for the prompt. */
    public static final int MAX_TEXT = 300;

    /**
     * The line to buffer for {@code player}, or {@code null} when the text is empty once
     * reduced to a single line.
     */
    public static @Nullable ChatLine of(String player, String text) {
        // Clean first, then test for empty, then cut, so whitespace-only text yields null and the
        // cap applies to the final text.
        String clean = Text.singleLine(text);
        if (clean.isEmpty()) return null;
        return new ChatLine(player, Text.cut(clean, MAX_TEXT));
    }
}
