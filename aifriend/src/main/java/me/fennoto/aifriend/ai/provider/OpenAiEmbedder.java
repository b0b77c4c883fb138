/*
 * Fetches an embedding from an OpenAI-compatible endpoint by posting the text to the base URL plus
 * /embeddings and reading data[0].embedding. The static vector method is also used by
 * OllamaEmbedder. It turns a JSON array into a float array and rejects a value that is missing,
 * empty or not an array, has non-numeric parts, or has infinite or NaN parts. Every rejection is
 * an IOException naming the provider id.
 */
package me.fennoto.aifriend.ai.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import me.fennoto.aifriend.longmemory.Embedder;

/**
 * {@link Embedder} over the OpenAI embeddings contract.
 */
public final class OpenAiEmbedder implements Embedder {
    public static final String DEFAULT_MODEL = "text-embedding-3-small";

    /**
     * Names this provider in error messages and serves as the provider id for parseObject.
     */
    private final String id;
    private final HttpSupport http;
    private final URI endpoint;
    private final String apiKey;
    private final String model;

    public OpenAiEmbedder(String id, String baseUrl, String apiKey, String model, HttpOptions options) {
        this.id = id;
        this.endpoint = HttpSupport.join(baseUrl, "/embeddings");
        // A null key becomes "", which means no Authorization header and no secret for redaction.
        this.apiKey = apiKey == null ? "" : apiKey;
        this.model = model;
        this.http = new HttpSupport(options, this.apiKey);
    }

    @Override
    public String model() {
        return model;
    }

    @Override
    public float[] embed(String text) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("input", text);
        Map<String, String> headers = apiKey.isEmpty()
            ? Map.of() : Map.of("Authorization", "Bearer " + apiKey);
        JsonObject response = HttpSupport.parseObject(http.postJson(endpoint, body, headers), id);
        JsonElement vector = HttpSupport.path(response, "data", 0, "embedding");
        return vector(vector, id);
    }

    /** Shared by the Ollama embedder, which speaks the same vector shape. */
    static float[] vector(JsonElement element, String id) throws IOException {
        // Null here covers every missing step in the path, because HttpSupport.path returns null
        // for an absent key or an out-of-range index.
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().isEmpty()) {
            throw new IOException("Unexpected response from " + id + ": no embedding");
        }
        JsonArray a = element.getAsJsonArray();
        float[] v = new float[a.size()];
        try {
            for (int i = 0; i < v.length; i++) {
                // A string such as "abc" throws NumberFormatException, and an object or array
                // element throws one of the other two. Each is reported as "bad embedding".
                v[i] = a.get(i).getAsFloat();
                // A number too large for a float, such as 1e39, converts to Infinity and is
                // rejected as "bad number". That IOException is not one of the caught types, so it
                // passes the catch unchanged.
                if (!Float.isFinite(v[i])) {
                    // Non-finite components are rejected.
                    throw new IOException("Unexpected response from " + id + ": bad number");
                }
            }
        } catch (NumberFormatException | UnsupportedOperationException
                 | IllegalStateException e) {
            throw new IOException("Unexpected response from " + id + ": bad embedding");
        }
        return v;
    }
}
