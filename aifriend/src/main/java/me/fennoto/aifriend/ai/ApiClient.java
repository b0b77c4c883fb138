/*
 * Sends a prompt to one fixed proxy endpoint as a JSON POST and returns the raw response body.
 * Each request carries the primary provider's key and model from Settings, plus this host's
 * address, which is resolved once and cached. The HTTP client and User-Agent are built once in the
 * constructor and reused for every send. Any status other than 200 becomes an ApiException.
 */
package me.fennoto.aifriend.ai;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import me.fennoto.aifriend.ai.provider.ProviderSettings;
import me.fennoto.aifriend.config.Settings;

/**
 * Thin HTTP client for the AI Friend proxy backend.
 *
 * <p>Each request posts a small JSON payload:
 * <pre>{@code
 * {
 *   "message":     "<full prompt string>",
 *   "api_key":     "<your token>",
 *   "gpt_version": "<model id>",
 *   "server_ip":   "<local host address>"
 * }
 * }</pre>
 * The response body is returned as-is.
 */
public final class ApiClient implements Transport {

    public static final URI ENDPOINT = URI.create("https://api.backend.example/api/ai_friend.php");

    private final Settings settings;
    private final String userAgent;
    private final HttpClient http;

    /** Resolved lazily on the first request and cached afterwards. */
    private volatile String serverAddress;

    public ApiClient(Settings settings, String pluginVersion) {
        this.settings = settings;
        this.userAgent = "Mozilla/5.0 (compatible; AIFriend/" + pluginVersion + ")";
        // Redirects are never followed, so a 3xx reply reaches the status check below and throws.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(settings.connectTimeoutSeconds()))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    @Override
    public String send(String prompt) throws IOException, InterruptedException {
        JsonObject json = new JsonObject();
        json.addProperty("message", prompt);
        // If no provider entry matches the primary id, the key and model are sent as empty strings
        // instead of failing.
        ProviderSettings.Entry primary = settings.provider().providers().get(settings.provider().primary());
        json.addProperty("api_key", primary == null ? "" : primary.apiKey());
        json.addProperty("gpt_version", primary == null ? "" : primary.model());
        json.addProperty("server_ip", serverAddress());

        // The read timeout applies per request; the connect timeout was fixed on the shared
        // client.
        HttpRequest request = HttpRequest.newBuilder(ENDPOINT)
                .timeout(Duration.ofSeconds(settings.readTimeoutSeconds()))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("User-Agent", userAgent)
                .POST(HttpRequest.BodyPublishers.ofString(json.toString(), StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response =
                http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        // Only exactly 200 counts as success; a 201 or 204 still throws.
        if (response.statusCode() != 200) {
            throw new ApiException(response.statusCode(), "HTTP " + response.statusCode());
        }
        return response.body();
    }

    /**
     * InetAddress.toString yields the "hostname/address" form. A lookup failure is cached as
     * "unknown" and never retried.
     */
    private String serverAddress() {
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
