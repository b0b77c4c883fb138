package me.fennoto.aifriend.ai.provider;

import java.io.IOException;

/**
 * A chat-completion backend: one request in, one completion out.
 *
 * <p>Implementations speak their provider's own HTTP API and return a
 * uniform {@link ProviderResult}.
 */
public interface AiProvider {
    /** Stable id of this provider. */
    String id();

    /** Runs one completion. Throws on HTTP errors, timeouts and malformed responses. */
    ProviderResult complete(ProviderRequest request) throws IOException, InterruptedException;
}
