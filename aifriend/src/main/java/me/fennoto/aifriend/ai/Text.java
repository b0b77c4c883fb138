package me.fennoto.aifriend.ai;

/**
 * Shapes free text for one chat line.
 */
public final class Text {

    private Text() {
    }

    /** Control characters out, runs of whitespace collapsed to one space, stripped. */
    public static String singleLine(String text) {
        return text.replaceAll("[\\p{Cntrl}&&[^\\s]]", "").replaceAll("\\s+", " ").strip();
    }

    /** At most {@code max} characters. */
    public static String cut(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max);
    }
}
