/*
 * Sends a request to any OpenAI-compatible chat completions endpoint and maps the reply to a
 * ProviderResult. Every message becomes a role and content entry with the role in lower case. The
 * output cap is sent under one of two field names, chosen by legacyMaxTokens. JSON mode is added
 * when the request asks for it. The key, if there is one, goes in a Bearer header and is also the
 * secret redacted from errors. The result text comes from the first choice, and the token counts
 * from usage.
 */
package me.fennoto.aifriend.ai.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation for any OpenAI-API-compatible chat completions endpoint.
 * The {@code id} tells such providers apart.
 */
public final class OpenAiProvider implements AiProvider {
    public static final String DEFAULT_BASE_URL = "https://api.openai.com/v1";

    /**
     * Returned by id() and used as the provider name in parse and content error messages, which is
     * how several configured endpoints are told apart.
     */
    private final String id;
    private final HttpSupport http;
    private final URI endpoint;
    private final String apiKey;
    private final String model;
    /**
     * True sends the limit as max_tokens, and false sends it as max_completion_tokens.
     */
    private final boolean legacyMaxTokens;

    public OpenAiProvider(
            String id,
            String baseUrl,
            String apiKey,
            String model,
            boolean legacyMaxTokens,
            HttpOptions options) {
        this.id = id;
        this.endpoint = HttpSupport.join(baseUrl, "/chat/completions");
        // Blank means no Authorization header is sent at all.
        this.apiKey = apiKey == null ? "" : apiKey;
        this.model = model;
        this.legacyMaxTokens = legacyMaxTokens;
        // Gets the normalized key, so a null key never reaches the redaction code.
        this.http = new HttpSupport(options, this.apiKey);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public ProviderResult complete(ProviderRequest request)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        JsonArray messages = new JsonArray();
        for (ChatMessage m : request.messages()) {
            JsonObject o = new JsonObject();
            o.addProperty("role", m.role().name().toLowerCase(Locale.ROOT));
            o.addProperty("content", m.content());
            messages.add(o);
        }
        body.add("messages", messages);
        body.addProperty(legacyMaxTokens ? "max_tokens" : "max_completion_tokens",
            request.maxOutputTokens());
        if (request.jsonReply()) {
            // Request "JSON mode" output.
            JsonObject format = new JsonObject();
            format.addProperty("type", "json_object");
            body.add("response_format", format);
        }

        Map<String, String> headers = apiKey.isEmpty()
            ? Map.of() : Map.of("Authorization", "Bearer " + apiKey);
        JsonObject response = HttpSupport.parseObject(http.postJson(endpoint, body, headers), id);
        // Only the first choice is read. An empty choices array, or content that is null, leads to
        // the error below.
        String text = HttpSupport.string(response, "choices", 0, "message", "content");
        if (text == null) {
            throw new IOException("Unexpected response from " + id + ": no message content");
        }
        // Record the model the server reports, falling back to the requested one.
        String usedModel = HttpSupport.string(response, "model");
        // The usage counts fall back to 0 when missing or not numeric, and negative values are
        // clamped to 0.
        return new ProviderResult(
            text,
            HttpSupport.integer(response, "usage", "prompt_tokens"),
            HttpSupport.integer(response, "usage", "completion_tokens"),
            usedModel == null ? model : usedModel);
    }
}
