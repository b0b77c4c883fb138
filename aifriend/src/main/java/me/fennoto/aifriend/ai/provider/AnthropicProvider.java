/*
 * Sends a request to the Anthropic Messages API and turns the reply into a ProviderResult. The
 * public complete hands off to a private overload that reshapes the messages, posts them and reads
 * the reply. All system messages become one top-level system field. Consecutive turns with the
 * same role are merged, and leading turns that are not from the user are dropped. The text blocks
 * of the reply are joined together. If there is no text and the stop reason is max_tokens, the
 * overload calls itself once with a larger budget; otherwise it throws.
 */
package me.fennoto.aifriend.ai.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation for the Anthropic Messages API.
 */
public final class AnthropicProvider implements AiProvider {
    public static final String DEFAULT_BASE_URL = "https://api.anthropic.com";
    public static final String API_VERSION = "2023-06-01";

    /**
     * Built with the API key as its secret, so any error text that contains the key shows *** in
     * its place.
     */
    private final HttpSupport http;
    private final URI endpoint;
    private final String apiKey;
    private final String model;

    public AnthropicProvider(
            String baseUrl, String apiKey, String model, HttpOptions options) {
        this.endpoint = HttpSupport.join(baseUrl, "/v1/messages");
        this.apiKey = apiKey;
        this.model = model;
        this.http = new HttpSupport(options, apiKey);
    }

    @Override
    public String id() {
        return "anthropic";
    }

    @Override
    public ProviderResult complete(ProviderRequest request)
            throws IOException, InterruptedException {
        return complete(request, request.maxOutputTokens(), false);
    }

    /**
     * The retried flag stops the max_tokens retry from happening more than once per public call.
     */
    private ProviderResult complete(ProviderRequest request, int maxTokens, boolean retried)
            throws IOException, InterruptedException {
        // The Messages API takes the system prompt as a top-level field and
        // only user/assistant turns in `messages`. Collapse every system
        // message into one block and merge consecutive same-role turns.
        List<String> system = new ArrayList<>();
        List<ChatMessage> turns = new ArrayList<>();
        for (ChatMessage m : request.messages()) {
            if (m.role() == ChatMessage.Role.SYSTEM) {
                system.add(m.content());
            } else if (!turns.isEmpty() && turns.getLast().role() == m.role()) {
                // Merging keeps the roles alternating: user "a" followed by user "b" becomes one
                // user turn with the text "a\n\nb".
                ChatMessage last = turns.removeLast();
                turns.add(new ChatMessage(m.role(), last.content() + "\n\n" + m.content()));
            } else {
                turns.add(m);
            }
        }
        // The conversation must open with a user turn; drop leading
        // non-user turns.
        while (!turns.isEmpty() && turns.getFirst().role() != ChatMessage.Role.USER) {
            turns.removeFirst();
        }
        // An empty message list also lands here, and it sends one user turn with empty text.
        if (turns.isEmpty()) {
            // A prompt that is all system text: send it as the one turn
            // rather than fail the request outright.
            turns.add(new ChatMessage(ChatMessage.Role.USER, String.join("\n\n", system)));
            system.clear();
        }

        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("max_tokens", maxTokens);
        if (!system.isEmpty()) {
            body.addProperty("system", String.join("\n\n", system));
        }
        JsonArray messages = new JsonArray();
        for (ChatMessage m : turns) {
            JsonObject o = new JsonObject();
            o.addProperty("role", m.role().name().toLowerCase(Locale.ROOT));
            o.addProperty("content", m.content());
            messages.add(o);
        }
        body.add("messages", messages);

        // The key travels in x-api-key rather than an Authorization header, together with the
        // fixed API version header.
        JsonObject response = HttpSupport.parseObject(
            http.postJson(endpoint, body, Map.of("x-api-key", apiKey, "anthropic-version", API_VERSION)), id());
        StringBuilder text = new StringBuilder();
        // Collects the comma-separated types of all blocks, text or not, for use only in the error
        // message below.
        StringBuilder kinds = new StringBuilder();
        JsonElement content = response.get("content");
        if (content != null && content.isJsonArray()) {
            for (JsonElement block : content.getAsJsonArray()) {
                String type = HttpSupport.string(block, "type");
                if (kinds.length() > 0) kinds.append(',');
                kinds.append(type);
                if ("text".equals(type)) {
                    String t = HttpSupport.string(block, "text");
                    if (t != null) {
                        text.append(t);
                    }
                }
            }
        }
        if (text.isEmpty()) {
            String stop = HttpSupport.string(response, "stop_reason");
            // Output limit reached before any text: retry once with a
            // larger budget.
            if ("max_tokens".equals(stop) && !retried && maxTokens < RETRY_MAX_TOKENS) {
                // The new budget is four times the old one, at least 800 and at most
                // RETRY_MAX_TOKENS. For example, 150 becomes 800 and 1500 becomes 4000. A budget
                // already at or above 4000 is not retried.
                return complete(request, Math.min(RETRY_MAX_TOKENS, Math.max(maxTokens * 4, 800)), true);
            }
            throw new IOException("Unexpected response from " + id()
                + ": no text content (stop_reason=" + stop + ", blocks=[" + kinds + "]"
                + ("max_tokens".equals(stop) ? ", raise max-output-tokens" : "") + ")");
        }
        // The server-reported model is preferred, and the configured one is used when that field
        // is absent. Missing or negative usage counts come back as 0.
        String usedModel = HttpSupport.string(response, "model");
        return new ProviderResult(
            text.toString(),
            HttpSupport.integer(response, "usage", "input_tokens"),
            HttpSupport.integer(response, "usage", "output_tokens"),
            usedModel == null ? model : usedModel);
    }

    /**
     * Both caps the retry budget and is the limit below which a retry is tried at all.
     */
    private static final int RETRY_MAX_TOKENS = 4000;
}
