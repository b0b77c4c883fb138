/*
 * Tests how a provider is chosen from config and the two wrappers around providers: failover with
 * a cooldown for each provider, and a cache of answers. Fake providers share one log list, and
 * each fails while its one-element flag array holds false, so a test can switch a provider up or
 * down between calls. A Clock subclass with a mutable instant lets the tests step past cooldowns
 * and expiry without sleeping. The three tests share only the immutable HTTP options and the
 * request.
 */
package me.fennoto.aifriend.ai.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ProviderRulesTest {

    static final HttpOptions HTTP = new HttpOptions(Duration.ofSeconds(1), Duration.ofSeconds(1), "test");
    /**
     * The 50 is the output limit, which the cache test changes to make a different prompt.
     */
    static final ProviderRequest REQ = new ProviderRequest(List.of(new ChatMessage(ChatMessage.Role.USER, "hi")), 50, true);

    /** Answers or fails as told, and logs who was asked. */
    record Fake(String id, boolean[] up, List<String> log) implements AiProvider {
        /**
         * The id is logged before any failure, so failed attempts show in the log too. The fixed
         * token counts 7 and 3 are what the cache test checks against.
         */
        @Override public ProviderResult complete(ProviderRequest r) throws IOException {
            log.add(id);
            if (!up[0]) throw new IOException(id + " is down");
            return new ProviderResult(id + " says hi", 7, 3, "m");
        }
    }

    /** A clock the test moves. */
    static final class Now extends Clock {
        /**
         * This starts at the epoch, and the tests move it forward by assigning a new instant.
         */
        Instant at = Instant.EPOCH;
        @Override public ZoneOffset getZone() { return ZoneOffset.UTC; }
        /**
         * Returning this means a clock taken for another zone still follows the test's instant.
         */
        @Override public Clock withZone(ZoneId z) { return this; }
        @Override public Instant instant() { return at; }
    }

    @Test
    void nothingMakesTheRetiredProxyWork() throws Exception {
        // Each config names the retired "proxy" provider in a different way: as the primary next
        // to a real provider, in upper case with a provider entry of that name, or as the primary
        // with a failover list. The test expects every one of them to produce no provider.
        for (String yaml : List.of(
                "primary: proxy\nproviders:\n  openai: {api-key: sk-real-key-1234567}\n",
                "primary: PROXY\nproviders:\n  proxy: {type: openai, api-key: sk-real-key-1234567}\n",
                "primary: proxy\nfailover: [ollama]\n")) {
            YamlConfiguration c = new YamlConfiguration();
            c.loadFromString(yaml);
            ProviderSettings s = ProviderSettings.load(c, Logger.getAnonymousLogger());
            assertTrue(ProviderFactory.create(s, HTTP, Clock.systemUTC(), Logger.getAnonymousLogger()).isEmpty(), yaml);
        }
        YamlConfiguration c = new YamlConfiguration();
        // "proxy" is dropped from the failover list, and the entry named proxy is ignored, while
        // the rest of the config still builds.
        c.loadFromString("primary: ollama\nfailover: [proxy, openai]\nproviders:\n  proxy: {type: ollama}\n");
        ProviderSettings s = ProviderSettings.load(c, Logger.getAnonymousLogger());
        assertEquals(List.of("openai"), s.failover());
        assertEquals("ollama", ProviderFactory.create(s, HTTP, Clock.systemUTC(), Logger.getAnonymousLogger()).orElseThrow().id());
    }

    @Test
    void failoverSkipsAFailedProviderUntilItsCooldownEnds() throws Exception {
        List<String> log = new ArrayList<>();
        boolean[] first = {false}, second = {true};
        Now clock = new Now();
        // Each provider that fails is skipped for 60 seconds of the injected clock.
        FailoverProvider f = new FailoverProvider(List.of(new Fake("a", first, log), new Fake("b", second, log)),
                Duration.ofSeconds(60), clock);
        assertEquals("b says hi", f.complete(REQ).text());
        // Provider "a" failed on the first call, so this call goes straight to "b". That gives the
        // log a, b, b.
        assertEquals("b says hi", f.complete(REQ).text());
        assertEquals(List.of("a", "b", "b"), log);
        // At exactly 60 seconds the cooldown is over, and "a" is tried first again.
        clock.at = clock.at.plusSeconds(60);
        first[0] = true;
        assertEquals("a says hi", f.complete(REQ).text());
        first[0] = false;
        second[0] = false;
        log.clear();
        // Both providers fail. Both are tried, and the exception thrown carries one suppressed
        // exception, so both failures reach the caller.
        IOException e = assertThrows(IOException.class, () -> f.complete(REQ));
        assertEquals(List.of("a", "b"), log);
        assertEquals(1, e.getSuppressed().length);
        log.clear();
        assertThrows(IOException.class, () -> f.complete(REQ));   // all cooling: all are tried
        assertEquals(List.of("a", "b"), log);
        // The wrapper reports the id of the first provider in its list.
        assertEquals("a", f.id());
    }

    @Test
    void theCacheAnswersARepeatWithoutACallUntilItExpires() throws Exception {
        List<String> log = new ArrayList<>();
        boolean[] up = {false};
        Now clock = new Now();
        // The cache holds up to 10 entries, each kept for 10 minutes of the injected clock.
        CachingProvider c = new CachingProvider(new Fake("a", up, log), 10, Duration.ofMinutes(10), clock);
        assertThrows(IOException.class, () -> c.complete(REQ));       // a failure is not kept
        up[0] = true;
        // A real call passes through the provider's own token counts.
        assertEquals(7, c.complete(REQ).inputTokens());
        ProviderResult hit = c.complete(REQ);
        assertEquals("a says hi", hit.text());
        // A cache hit reports zero tokens, so usage that depends on these counts is not charged
        // twice.
        assertEquals(0, hit.inputTokens() + hit.outputTokens());
        c.complete(new ProviderRequest(REQ.messages(), 51, true));    // another output limit is another prompt
        assertEquals(List.of("a", "a", "a"), log);
        // At exactly 10 minutes the entry has expired, so this is a fourth real call.
        clock.at = clock.at.plus(Duration.ofMinutes(10));
        c.complete(REQ);
        assertEquals(4, log.size());
    }
}
