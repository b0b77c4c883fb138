package me.fennoto.aifriend.ai.provider;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.fennoto.aifriend.ai.ApiClient;

/**
 * Provider backed by the AI Friend proxy.
 *
 * <p>Unlike the chat-message providers, the request is not a list of messages but a single
 * {@code "message"} string. The conversation is flattened into one string (system prelude
 * first, then the turn log) and sent as {@code message}, together with {@code api_key},
 * {@code gpt_version} and the caller's {@code server_ip}.
 */
public final class ProxyProvider implements AiProvider {

    private final HttpSupport http;
    private final URI endpoint;
    private final String apiKey;
    private final String model;
    private volatile String serverAddress;

    public ProxyProvider(URI endpoint, String apiKey, String model, HttpOptions options) {
        this.endpoint = endpoint;
        this.apiKey = apiKey;
        this.model = model;
        this.http = new HttpSupport(options, apiKey);
    }

    /** Convenience constructor for the default endpoint. */
    public ProxyProvider(String apiKey, String model, HttpOptions options) {
        this(ApiClient.ENDPOINT, apiKey, model, options);
    }

    @Override
    public String id() {
        return "proxy";
    }

    /**
     * Flatten the message list into one prompt string: system messages first (in order),
     * then the rest (user/assistant turns, in order).
     */
    static String flatten(List<ChatMessage> messages) {
        // Two passes move every system message to the front wherever it appeared, keeping the
        // original order within each group. Roles are dropped. For example, [user "A", system "S",
        // assistant "B"] becomes "S\n\nA\n\nB". An empty list gives an empty string.
        List<String> parts = new ArrayList<>();
        for (ChatMessage m : messages) {
            if (m.role() == ChatMessage.Role.SYSTEM) {
                parts.add(m.content());
            }
        }
        for (ChatMessage m : messages) {
            if (m.role() != ChatMessage.Role.SYSTEM) {
                parts.add(m.content());
            }
        }
        return String.join("\n\n", parts);
    }

    @Override
    public ProviderResult complete(ProviderRequest request) throws IOException, InterruptedException {
        JsonObject json = new JsonObject();
        // The proxy takes one flattened string, not a message list.
        json.addProperty("message", flatten(request.messages()));
        json.addProperty("api_key", apiKey);
        json.addProperty("gpt_version", model);
        json.addProperty("server_ip", serverAddress());

        // The body is returned verbatim; no token usage is reported.
        String body = http.postJson(endpoint, json, Map.of());
        // Both token counts are always 0, and the model is the configured one, not one read from
        // the reply.
        return new ProviderResult(body, 0, 0, model);
    }

    private String serverAddress() {
        // This uses the same caching as ApiClient: one read of the volatile field, resolved on
        // first use, and "unknown" is cached for good if the lookup fails.
        String cached = this.serverAddress;
        if (cached == null) {
            try {
                cached = InetAddress.getLocalHost().toString();
            } catch (IOException e) {
                cached = "unknown";
            }
            this.serverAddress = cached;
        }
        return cached;
    }
}
