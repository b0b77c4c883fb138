package me.fennoto.aifriend.ai.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import me.fennoto.aifriend.ai.ApiException;

/**
 * The plumbing shared by every provider implementation: one HttpClient
 * with no automatic redirects, JSON POST with a read timeout, status
 * mapping with provider-message extraction, and tolerant response parsing.
 */
final class HttpSupport {
    /** Identifier-shaped tokens ("sk-...", "key-...") are redacted too. */
    private static final Pattern KEY_LIKE = Pattern.compile(
        "(?i)\\b(sk|key|pk|api)[-_][A-Za-z0-9_\\-*.]{6,}");

    /**
     * Longer sanitized messages are cut to 200 characters plus "...".
     */
    private static final int MAX_MESSAGE = 200;

    private final HttpClient http;
    private final HttpOptions options;
    private final String secret;

    HttpSupport(HttpOptions options, String secret) {
        this.options = options;
        // Null becomes empty, so sanitize skips the exact-secret replacement.
        this.secret = secret == null ? "" : secret;
        // Redirects are never followed, so a 3xx reply surfaces as an ApiException like any other
        // non-2xx status.
        this.http = HttpClient.newBuilder()
            .connectTimeout(options.connectTimeout())
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    }

    /**
     * POST {@code body} as JSON and return the response text. Non-2xx
     * responses become {@link ApiException} carrying the provider's own
     * error message, sanitized.
     */
    String postJson(URI uri, JsonObject body, Map<String, String> headers)
            throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
            .timeout(options.readTimeout())
            .header("Content-Type", "application/json; charset=utf-8")
            .header("User-Agent", options.userAgent());
        // Caller headers are added after the defaults. header() adds values rather than replacing
        // them.
        headers.forEach(builder::header);
        HttpRequest request = builder
            .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
            .build();

        HttpResponse<String> response;
        try {
            // InterruptedException is not caught and propagates unchanged.
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpTimeoutException e) {
            // More specific than IOException — must be caught first.
            throw new HttpTimeoutException(
                sanitize("Request timed out: " + e.getMessage()));
        } catch (IOException e) {
            // Connection failure messages are sanitized before they surface.
            throw new IOException(sanitize(e.getClass().getSimpleName() + ": " + e.getMessage()));
        }

        int status = response.statusCode();
        if (status < 200 || status > 299) {
            String detail = errorDetail(response.body());
            // The status is kept on the exception. The message carries only the sanitized detail,
            // never the raw body.
            throw new ApiException(status, "HTTP " + status + (detail == null ? "" : ": " + detail));
        }
        return response.body();
    }

    /** Pulls {@code error.message} (or a plain string error) out of a failed body. */
    private String errorDetail(String body) {
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject o = root.getAsJsonObject();
            JsonElement err = o.get("error");
            String text = null;
            if (err != null && err.isJsonPrimitive()) {
                text = err.getAsString(); // e.g. {"error": "model not found"}
            } else if (err != null && err.isJsonObject()) {
                text = string(err, "message");
            } else if (o.has("message")) {
                text = string(o, "message");
            }
            // A blank error text counts as absent.
            return text == null || text.isBlank() ? null : sanitize(text);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            // The body was not usable JSON; the status code alone is reported.
            return null;
        }
    }

    /** Removes the API key, key-shaped tokens and whitespace runs, and truncates. */
    String sanitize(String text) {
        String s = text == null ? "" : text;
        if (!secret.isEmpty()) {
            // The exact secret is replaced before the pattern runs, so keys that do not look
            // key-shaped are hidden too.
            s = s.replace(secret, "***");
        }
        s = KEY_LIKE.matcher(s).replaceAll("***");
        // Runs after redaction, so multi-line bodies collapse to one line before the length check.
        s = s.replaceAll("\\s+", " ").strip();
        // Example: a 250-character message becomes its first 200 characters plus "...", 203 in
        // all.
        return s.length() > MAX_MESSAGE ? s.substring(0, MAX_MESSAGE) + "..." : s;
    }

    /** Parses a response body, converting parse errors to a uniform {@link IOException}. */
    static JsonObject parseObject(String body, String providerId) throws IOException {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            // IllegalStateException: valid JSON but not an object.
            throw new IOException("Unexpected response from " + providerId);
        }
    }

    /**
     * Walks a path of object keys and array indexes. Returns {@code null}
     * if any step is missing or the final value is JSON null.
     */
    static JsonElement path(JsonElement root, Object... keys) {
        JsonElement cur = root;
        for (Object key : keys) {
            if (cur == null) {
                return null;
            }
            if (key instanceof String k && cur.isJsonObject()) {
                cur = cur.getAsJsonObject().get(k);
            } else if (key instanceof Integer i && cur.isJsonArray()
                    && i < cur.getAsJsonArray().size()) {
                cur = cur.getAsJsonArray().get(i);
            } else {
                return null;
            }
        }
        // JSON null collapses to Java null, so callers test only for null.
        return (cur == null || cur.isJsonNull()) ? null : cur;
    }

    /** Returns the string at the path, or null when absent or not a primitive. */
    static String string(JsonElement root, Object... keys) {
        JsonElement element = path(root, keys);
        // Numbers and booleans come back as their text, e.g. 42 becomes "42".
        return element != null && element.isJsonPrimitive()
            ? element.getAsString() : null;
    }

    /** Returns the int at the path, clamped to ≥ 0, or 0 when absent/non-numeric. */
    static int integer(JsonElement root, Object... keys) {
        JsonElement element = path(root, keys);
        try {
            // Negative values clamp to 0, e.g. -5 gives 0. The string "12" parses to 12, and "abc"
            // throws and gives 0.
            return element != null && element.isJsonPrimitive()
                ? Math.max(0, element.getAsInt()) : 0;
        } catch (NumberFormatException e) {
            // Values that are not ints count as zero.
            return 0;
        }
    }

    /** Joins a user-supplied base URL with an endpoint suffix. */
    static URI join(String baseUrl, String suffix) {
        String base = baseUrl.endsWith("/")
            ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // A malformed base URL throws IllegalArgumentException here, when the provider is
        // constructed.
        return URI.create(base + suffix);
    }
}
