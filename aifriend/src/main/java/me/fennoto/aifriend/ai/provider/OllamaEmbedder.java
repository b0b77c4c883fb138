/*
 * Turns one text into a vector by posting it to an Ollama daemon's embed endpoint and taking the
 * first vector in the reply's embeddings array. Checking the vector and converting it is left to
 * OpenAiEmbedder.vector, so both embedders fail in the same way.
 */
package me.fennoto.aifriend.ai.provider;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import me.fennoto.aifriend.longmemory.Embedder;

/** {@link Embedder} over an Ollama daemon's {@code /api/embed} endpoint. */
public final class OllamaEmbedder implements Embedder {
    public static final String DEFAULT_MODEL = "nomic-embed-text";

    private final HttpSupport http;
    private final URI endpoint;
    private final String model;

    public OllamaEmbedder(String baseUrl, String model, HttpOptions options) {
        this.endpoint = HttpSupport.join(baseUrl, "/api/embed");
        this.model = model;
        // No header carries a key, so there is no secret to redact.
        this.http = new HttpSupport(options, "");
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
        JsonObject response = HttpSupport.parseObject(
            http.postJson(endpoint, body, Map.of()), "ollama");
        // A missing or empty embeddings array yields null here, and vector then reports "no
        // embedding".
        return OpenAiEmbedder.vector(
            HttpSupport.path(response, "embeddings", 0), "ollama");
    }
}
