package me.fennoto.aifriend.ai.provider;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Builds the provider configured in {@link ProviderSettings}: each selected entry
 * is constructed, the chain is formed (primary first, then failover), a chain of
 * more than one is wrapped in failover, and the result is optionally wrapped in
 * the cache. The retired proxy setting yields "no provider".
 */
public final class ProviderFactory {

    private ProviderFactory() {
    }

    /**
     * @param clock time source shared with the failover and cache wrappers
     */
    public static Optional<AiProvider> create(ProviderSettings settings, HttpOptions http,
                                              Clock clock, Logger log) {
        // Checked before anything is built: load has already rewritten a retired primary to the
        // default, so without this check it would quietly become a working openai provider.
        if (settings.retiredProxy()) {
            return Optional.empty();
        }

        // Primary first, then failover. Entries that can't be built (e.g. a
        // missing api key or base url) are skipped, not fatal.
        List<String> names = new ArrayList<>();
        names.add(settings.primary());
        names.addAll(settings.failover());

        List<AiProvider> chain = new ArrayList<>();
        for (String name : names) {
            // When settings come from load, every name here is a key of providers, because an
            // unknown primary is replaced and unknown failover names are dropped.
            AiProvider provider = build(settings.providers().get(name), http, log);
            if (provider != null) {
                chain.add(provider);
            }
        }
        // Every entry was skipped, so there is no provider, the same outcome as the retired
        // setting.
        if (chain.isEmpty()) {
            return Optional.empty();
        }

        // A chain of one skips the failover wrapper: nothing to fail over to.
        AiProvider result = chain.size() == 1 ? chain.getFirst()
                : new FailoverProvider(chain,
                        Duration.ofSeconds(settings.failoverCooldownSeconds()), clock);

        // The cache wraps the whole chain: a repeated prompt is answered from the
        // cache, and failover fires only on a miss.
        if (settings.cacheEnabled()) {
            result = new CachingProvider(result, settings.cacheMaxEntries(),
                    Duration.ofMinutes(settings.cacheTtlMinutes()), clock);
        }
        return Optional.of(result);
    }

    /**
     * Returns null when a required option is blank; the caller skips that entry. OLLAMA is never
     * skipped because it needs no key and always has a default base url.
     */
    static AiProvider build(ProviderSettings.Entry e, HttpOptions http, Logger log) {
        String path = "provider.providers." + e.name();
        return switch (e.type()) {
            case OPENAI -> e.apiKey().isEmpty() ? missing(log, path + ".api-key", e.name())
                    : new OpenAiProvider(e.name(), e.baseUrl(), e.apiKey(), e.model(), false, http);
            case ANTHROPIC -> e.apiKey().isEmpty() ? missing(log, path + ".api-key", e.name())
                    : new AnthropicProvider(e.baseUrl(), e.apiKey(), e.model(), http);
            case OLLAMA -> new OllamaProvider(e.baseUrl(), e.model(), http);
            case CUSTOM -> {
                // CUSTOM has no default base url or model (both default to empty), so both are
                // checked here; a blank api key is allowed for it.
                if (e.baseUrl().isEmpty()) yield missing(log, path + ".base-url", e.name());
                if (e.model().isEmpty()) yield missing(log, path + ".model", e.name());
                yield new OpenAiProvider(e.name(), e.baseUrl(), e.apiKey(), e.model(), true, http);
            }
        };
    }

    /** Logs which option is missing and returns {@code null} so the entry is skipped. */
    private static AiProvider missing(Logger log, String option, String name) {
        log.warning("Provider \"" + name + "\" skipped: " + option + " is not set");
        return null;
    }
}
