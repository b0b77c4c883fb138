package me.fennoto.aifriend.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Interprets the JSON decision the model returns. For defence-in-depth it also
 * understands the older plain-text reply: the line {@code STOP MESSAGING}
 * means sleep and anything else is what to say. Anything unrecognized is
 * simply ignored; only an error envelope from the service throws.
 */
public final class ReplyParser {

    private static final String LEGACY_STOP = "STOP MESSAGING";

    private ReplyParser() {
    }

    /**
     * Reads a raw response body into a decision. The body can be wrapped in a
     * JSON envelope that has to be unwrapped first. Throws {@link IOException}
     * for a server error envelope.
     */
    public static Reply parse(String body, String botName, int maxLength) throws IOException {
        String content = unwrap(body);
        // A null from unwrap means no readable text, so nothing is said.
        if (content == null) return Reply.NONE;
        // Fences are removed after trimming, so leading whitespace before ``` does not stop it.
        content = stripFences(content.strip());
        if (content.isEmpty()) return Reply.NONE;

        // JSON object decision. Malformed JSON is salvaged for the "text" field
        // instead of throwing so a long reply with a stray quote still goes through.
        if (content.startsWith("{")) {
            try {
                JsonObject o = JsonParser.parseString(content).getAsJsonObject();
                // A well-formed object without "action" falls through and is handled as plain text
                // below.
                if (o.has("action")) return fromAction(o, botName, maxLength);
            } catch (JsonParseException | IllegalStateException ignored) {
                return salvage(content, botName, maxLength);
            }
        }
        // Legacy plain-text decisions, kept as defence-in-depth.
        String plain = Text.singleLine(content).replaceAll("^[\"'\\s]+|[\"'.!\\s]+$", "");
        if (plain.equalsIgnoreCase(LEGACY_STOP)) return Reply.SLEEP;
        return say(content, botName, maxLength);
    }

    private static final Pattern TEXT_FIELD =
            Pattern.compile("\"text\"\\s*:\\s*\"");
    private static final Pattern ACTION_SLEEP =
            Pattern.compile("\"action\"\\s*:\\s*\"(sleep|stop)\"", Pattern.CASE_INSENSITIVE);

    /**
     * The model did not produce well-formed JSON (for example a stray quote in a
     * long "text"). Without this fallback the whole reply would be dropped, so
     * extract the "text" field leniently and hand it back to be spoken. Never throws.
     */
    private static Reply salvage(String content, String botName, int maxLength) {
        // Sleep is checked before any text, so a malformed sleep decision never speaks.
        if (ACTION_SLEEP.matcher(content).find()) return Reply.SLEEP;
        Matcher m = TEXT_FIELD.matcher(content);
        if (!m.find()) return Reply.NONE;
        StringBuilder out = new StringBuilder();
        // Reads up to the first unescaped quote, or to the end if none is found.
        for (int i = m.end(); i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '"') break;
            if (c == '\\' && i + 1 < content.length()) {
                char n = content.charAt(++i);
                switch (n) {
                    // Escaped line breaks and tabs become spaces to keep the text on one line.
                    case 'n', 'r', 't' -> out.append(' ');
                    case 'u' -> {
                        if (i + 4 < content.length()) {
                            try {
                                out.append((char) Integer.parseInt(content.substring(i + 1, i + 5), 16));
                                i += 4;
                            } catch (NumberFormatException e) {
                                return say(out.toString(), botName, maxLength);
                            }
                        }
                    }
                    // Any other escape keeps the escaped character, so \" gives " and \\ gives \.
                    default -> out.append(n);
                }
            } else {
                out.append(c);
            }
        }
        return say(out.toString(), botName, maxLength);
    }

    private static Reply fromAction(JsonObject o, String botName, int maxLength) {
        // A non-primitive action becomes "", which gives NONE. Trimming and lowercasing let " Say
        // " count as "say".
        String action = o.get("action").isJsonPrimitive() ? o.get("action").getAsString().strip().toLowerCase(Locale.ROOT) : "";
        return switch (action) {
            case "sleep", "stop" -> Reply.SLEEP;
            // "say" without a primitive "text" is treated as nothing to say.
            case "say" -> (o.has("text") && o.get("text").isJsonPrimitive())
                    ? say(o.get("text").getAsString(), botName, maxLength) : Reply.NONE;
            case "skip", "pass", "silent", "none" -> Reply.NONE;
            default -> Reply.NONE;
        };
    }

    private static Reply say(String raw, String botName, int maxLength) {
        String text = Text.singleLine(raw);
        // Drop a leading "Name:" prefix.
        String prefix = botName + ":";
        // Only one leading "Name:" is removed, case-insensitively: with botName "Bot", "bot: hi"
        // becomes "hi". A name without a colon stays.
        if (text.regionMatches(true, 0, prefix, 0, prefix.length())) {
            text = text.substring(prefix.length()).strip();
        }
        // A text that was only the prefix gives NONE.
        if (text.isEmpty()) return Reply.NONE;
        return Reply.say(Text.cut(text, maxLength));
    }

    /**
     * The completion text from a raw response body. The service can return a
     * {@code {"action":...}} decision object directly, or wrap the model text in
     * a plain JSON string or an object keyed by response, reply, message or text.
     * Decision objects are handled by {@link #parse}, never unwrapped here.
     * Returns {@code null} when nothing readable is present. Throws
     * {@link IOException} for an {@code {"error": ...}} envelope so the admin sees
     * the real cause instead of a nonsense reply.
     */
    private static @Nullable String unwrap(String body) throws IOException {
        String trimmed = body.strip();
        if (trimmed.isEmpty()) return null;
        JsonElement e;
        try {
            e = JsonParser.parseString(trimmed);
        } catch (JsonParseException ex) {
            // The body is not JSON at all, so the whole body is treated as the text.
            return trimmed;
        }
        // A JSON string yields its content. A bare number or boolean also comes back as text.
        if (e.isJsonPrimitive()) return e.getAsString();
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            // "action" is checked before "error", so an object with both is treated as a decision.
            if (o.has("action")) return trimmed; // a decision object
            if (o.has("error")) {
                throw new IOException("The AI service reported an error: " + o.get("error"));
            }
            // The first matching key in this order wins.
            for (String key : new String[] {"response", "reply", "message", "text"}) {
                if (o.has(key) && o.get(key).isJsonPrimitive()) return o.get(key).getAsString();
            }
            // Recognized as JSON but with no readable text: no reply instead of
            // parsing the raw envelope as one.
            return null;
        }
        // Arrays and JSON null give no text.
        return null;
    }

    /** Removes surrounding Markdown code fences. */
    private static String stripFences(String s) {
        if (!s.startsWith("```")) return s;
        int firstNewline = s.indexOf('\n');
        // Uses the last fence, so "```json\n{...}\n```" yields "{...}". A lone opening fence
        // leaves the string unchanged.
        int end = s.lastIndexOf("```");
        if (firstNewline >= 0 && end > firstNewline) {
            return s.substring(firstNewline + 1, end).strip();
        }
        return s;
    }
}
