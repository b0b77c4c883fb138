/*
 * Sends a request to an Ollama daemon's native chat endpoint as one non-streamed call. Every
 * message is passed through with its role in lower case. The output cap goes into
 * options.num_predict, and JSON format is added when the request asks for it. The reply's
 * message.content becomes the text, and the eval counts become the token usage.
 */
package me.fennoto.aifriend.ai.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation for an Ollama daemon's native {@code /api/chat} endpoint.
 */
public final class OllamaProvider implements AiProvider {
    public static final String DEFAULT_BASE_URL = "http://localhost:11434";

    private final HttpSupport http;
    private final URI endpoint;
    private final String model;

    public OllamaProvider(String baseUrl, String model, HttpOptions options) {
        this.endpoint = HttpSupport.join(baseUrl, "/api/chat");
        this.model = model;
        // No Authorization header, so no secret to redact.
        this.http = new HttpSupport(options, "");
    }

    @Override
    public String id() {
        return "ollama";
    }

    @Override
    public ProviderResult complete(ProviderRequest request)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        // With streaming off, the whole reply comes back as a single JSON object, which is what
        // parseObject reads.
        body.addProperty("stream", false);
        JsonArray messages = new JsonArray();
        for (ChatMessage m : request.messages()) {
            JsonObject o = new JsonObject();
            // System messages are sent as ordinary "system" entries, with no reshaping.
            o.addProperty("role", m.role().name().toLowerCase(Locale.ROOT));
            o.addProperty("content", m.content());
            messages.add(o);
        }
        body.add("messages", messages);
        // Ollama's native constrained-output mode ("format": "json").
        if (request.jsonReply()) {
            body.addProperty("format", "json");
        }
        JsonObject options = new JsonObject();
        // The output limit is nested under options rather than placed at the top level.
        options.addProperty("num_predict", request.maxOutputTokens());
        body.add("options", options);

        JsonObject response = HttpSupport.parseObject(
            http.postJson(endpoint, body, Map.of()), id());
        // Only a missing or null content field is an error; an empty string is returned as is.
        String text = HttpSupport.string(response, "message", "content");
        if (text == null) {
            throw new IOException("Unexpected response from ollama: no message content");
        }
        // A reply without the model field is recorded under the configured model.
        String usedModel = HttpSupport.string(response, "model");
        // Missing token counts degrade to zero.
        return new ProviderResult(
            text,
            HttpSupport.integer(response, "prompt_eval_count"),
            HttpSupport.integer(response, "eval_count"),
            usedModel == null ? model : usedModel);
    }
}
