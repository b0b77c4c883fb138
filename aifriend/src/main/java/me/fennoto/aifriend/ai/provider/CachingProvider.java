package me.fennoto.aifriend.ai.provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A read-through completion cache: identical requests — same messages,
 * same output limit — within the TTL are answered from memory instead of
 * calling the underlying provider again.
 *
 * <p>Exact-match keys only, bounded by an LRU eviction, and never stores
 * failures. Token counts on cached results are zeroed.
 */
public final class CachingProvider implements AiProvider {
    private final AiProvider delegate;
    private final long ttlMillis;
    private final Clock clock;
    private final Map<String, Cached> entries;

    /**
     * expiresAt is absolute clock milliseconds, not a remaining duration.
     */
    private record Cached(ProviderResult result, long expiresAt) {}

    public CachingProvider(AiProvider delegate, int maxEntries, Duration ttl, Clock clock) {
        if (maxEntries < 1) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.delegate = delegate;
        this.ttlMillis = ttl.toMillis();
        this.clock = clock;
        // With access order (true), get() moves an entry to the tail, so removeEldestEntry drops
        // the least recently used one. The map is not thread-safe, so every access holds its lock.
        this.entries = new LinkedHashMap<>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Cached> eldest) {
                // Checked after each put, so the map never holds more than maxEntries.
                return size() > maxEntries;
            }
        };
    }

    public CachingProvider(AiProvider delegate, int maxEntries, Duration ttl) {
        this(delegate, maxEntries, ttl, Clock.systemUTC());
    }

    @Override
    public String id() {
        return delegate.id();
    }

    /** Current number of cached entries. */
    public int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    @Override
    public ProviderResult complete(ProviderRequest request)
            throws IOException, InterruptedException {
        String key = hash(request);
        // The lock is released before calling the delegate, so concurrent identical misses each
        // call it and the last put wins.
        synchronized (entries) {
            Cached hit = entries.get(key);
            if (hit != null) {
                // Strict comparison: an entry counts as expired at exactly expiresAt.
                if (hit.expiresAt() > clock.millis()) {
                    ProviderResult r = hit.result();
                    // A cache hit reports no token usage.
                    return new ProviderResult(r.text(), 0, 0, r.model());
                }
                entries.remove(key);
            }
        }
        // Failures propagate uncached.
        ProviderResult result = delegate.complete(request);
        synchronized (entries) {
            entries.put(key, new Cached(result, clock.millis() + ttlMillis));
        }
        return result;
    }

    /** Stable digest over everything that changes the model's output. */
    static String hash(ProviderRequest request) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Reply mode changes the request body, so it is part of the key.
            update(md, request.jsonReply() ? "json" : "text");
            update(md, Integer.toString(request.maxOutputTokens()));
            for (ChatMessage m : request.messages()) {
                update(md, m.role().name());
                update(md, m.content());
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is always available", e);
        }
    }

    private static void update(MessageDigest md, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // Length-prefix every field so ["ab","c"] and ["a","bc"] differ.
        md.update((b.length + ":").getBytes(StandardCharsets.US_ASCII));
        md.update(b);
    }
}
