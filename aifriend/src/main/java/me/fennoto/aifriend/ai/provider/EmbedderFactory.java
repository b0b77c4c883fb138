package me.fennoto.aifriend.ai.provider;

import java.util.Locale;
import java.util.Optional;
import java.util.logging.Logger;

import me.fennoto.aifriend.config.Settings;
import me.fennoto.aifriend.longmemory.Embedder;
import me.fennoto.aifriend.longmemory.LongTermMemory;

/**
 * Builds the {@link Embedder} named by {@code long-term-memory.embeddings}.
 * Embeddings are optional: anything that cannot be wired maps to empty,
 * and the long-term memory then falls back to keyword matching.
 */
public final class EmbedderFactory {
    private EmbedderFactory() {}

    /**
     * Misconfiguration never throws here; it logs a warning and returns empty.
     */
    public static Optional<Embedder> create(Settings s, HttpOptions http, Logger log) {
        LongTermMemory.Embeddings e = s.features().longMemory().embeddings();
        // An empty backend and "none" both disable embeddings without a warning.
        if (e.backend().isEmpty() || e.backend().equals("none")) {
            return Optional.empty();
        }
        String path = "long-term-memory.embeddings.backend";
        ProviderSettings.Entry entry = s.provider().providers().get(e.backend());
        if (entry == null) {
            log.warning(path + " \"" + e.backend()
                + "\" is not a configured provider; using keyword matching for notes");
            return Optional.empty();
        }
        // The embeddings settings may override the provider's endpoint.
        String base = e.baseUrl().isEmpty() ? entry.baseUrl() : e.baseUrl();
        switch (entry.type()) {
            case OLLAMA -> {
                // Each backend has its own default model.
                String model = e.model().isEmpty() ? OllamaEmbedder.DEFAULT_MODEL : e.model();
                return Optional.of(new OllamaEmbedder(base, model, http));
            }
            case OPENAI, CUSTOM -> {
                // An OpenAI provider cannot be used without an api-key.
                if (entry.type() == ProviderSettings.Type.OPENAI && entry.apiKey().isEmpty()) {
                    log.warning(path + ": provider \"" + entry.name()
                        + "\" has no api-key; using keyword matching for notes");
                    return Optional.empty();
                }
                // Checked after the key, so a missing key is reported first.
                if (base.isEmpty()) {
                    log.warning(path + ": provider \"" + entry.name()
                        + "\" has no base-url; using keyword matching for notes");
                    return Optional.empty();
                }
                String model = e.model().isEmpty()
                    ? OpenAiEmbedder.DEFAULT_MODEL : e.model();
                // The provider name becomes the embedder id shown in error messages.
                return Optional.of(new OpenAiEmbedder(entry.name(), base, entry.apiKey(), model, http));
            }
            default -> {
                // Other provider types offer no embeddings API.
                log.warning(path + ": provider \"" + entry.name() + "\" ("
                    + entry.type().name().toLowerCase(Locale.ROOT)
                    + ") has no embeddings API; using keyword matching for notes");
                return Optional.empty();
            }
        }
    }
}
