package me.fennoto.aifriend.ai.provider;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Wraps an ordered list of providers. A request goes to each provider that
 * is not cooling down, in order, until one succeeds. A provider that fails
 * cools down for the configured duration. If every provider is cooling,
 * all of them are tried in order. A success clears that provider's timer.
 */
public final class FailoverProvider implements AiProvider {
    private final List<AiProvider> providers;
    private final Duration cooldown;
    private final Clock clock;
    /**
     * Per-provider clock milliseconds until which it is skipped; 0 means available. Indexes match
     * the providers list.
     */
    private final AtomicLongArray blockedUntil;

    public FailoverProvider(List<AiProvider> providers, Duration cooldown, Clock clock) {
        if (providers.isEmpty()) {
            throw new IllegalArgumentException("at least one provider is required");
        }
        this.providers = List.copyOf(providers);
        this.cooldown = cooldown;
        this.clock = clock;
        this.blockedUntil = new AtomicLongArray(providers.size());
    }

    public FailoverProvider(List<AiProvider> providers) {
        this(providers, Duration.ofSeconds(60), Clock.systemUTC());
    }

    @Override
    public String id() {
        // Always reports the primary provider's id.
        return providers.getFirst().id();
    }

    @Override
    public ProviderResult complete(ProviderRequest request)
            throws IOException, InterruptedException {
        // Read once, so the availability check and the skip test agree within one call.
        long now = clock.millis();
        boolean anyAvailable = false;
        for (int i = 0; i < providers.size(); i++) {
            anyAvailable |= blockedUntil.get(i) <= now;
        }
        // Skip cooling providers only while at least one is available;
        // otherwise try them all in configuration order.
        IOException last = null;
        for (int i = 0; i < providers.size(); i++) {
            if (anyAvailable && blockedUntil.get(i) > now) {
                continue;
            }
            try {
                ProviderResult result = providers.get(i).complete(request);
                blockedUntil.set(i, 0); // demonstrated healthy: clear its timer
                return result;
            } catch (IOException e) {
                blockedUntil.set(i, clock.millis() + cooldown.toMillis());
                if (last != null) {
                    // Earlier failures ride along as suppressed exceptions on the latest one.
                    e.addSuppressed(last);
                }
                last = e;
            }
        }
        // Never null here: the list is non-empty and at least one provider is always tried.
        throw last;
    }
}
