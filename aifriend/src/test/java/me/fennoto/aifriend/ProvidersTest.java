/*
 * Walks one run through the provider choices: failover from a dead OpenAI URL to Anthropic, a
 * switch to Ollama, a custom OpenAI-style provider with the reply cache, the refused proxy
 * provider, and an old one-key config migrated onto that proxy. Each provider is told apart by the
 * endpoint path whose calls the AI service counts, and the final total ties all steps together.
 */
package me.fennoto.aifriend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProvidersTest {

    @Test
    void eachProviderAnswersTheDeadOneIsSkippedAndTheProxyStaysRefused(@TempDir Path dir) throws Exception {
        try (PluginRun run = PluginRun.start(dir, "interval-seconds", 600, "mentions.enabled", true,
                "provider.providers.openai.base-url", "http://127.0.0.1:1/v1", "provider.failover", List.of("anthropic"))) {
            run.await("Ready in \\d+ ms");
            run.run("join Alex");
            ask(run, "who answers first?");
            // /v1/messages is the Anthropic path, and /api/chat is the Ollama path checked next.
            assertEquals(1, run.ai.calls("/v1/messages"));
            run.config("provider.primary", "ollama", "provider.failover", List.of());
            run.run("/aifriend reload");
            ask(run, "and now?");
            assertEquals(1, run.ai.calls("/api/chat"));
            run.config("provider.primary", "mine", "provider.providers.mine.type", "custom",
                    "provider.providers.mine.base-url", run.ai.baseUrl() + "/v1",
                    "provider.providers.mine.model", "any-model", "provider.cache.enabled", true);
            run.run("/aifriend reload");
            ask(run, "and the custom one?");
            assertEquals(1, run.ai.calls("/v1/chat/completions"));

            // The cache answers the same prompt a second time without a call.
            run.run("chat Alex what a day");
            run.run("/aifriend simulate");
            run.await("Raw reply: Alex, you say \"what a day\"");
            run.run("/aifriend simulate");
            run.await("Raw reply: Alex, you say \"what a day\"");
            // The first simulate adds one call to the custom ask's one, and the cached second
            // simulate adds none, giving two.
            assertEquals(2, run.ai.calls("/v1/chat/completions"));

            run.config("provider.primary", "proxy");
            run.run("/aifriend reload");
            assertTrue(String.join("\n", run.run("/aifriend status")).contains("no usable AI provider"));
            run.run("as Alex /ai hello?");
            run.await("\\[Alex] \\[AI Friend] Direct questions are not available");

            // A 1.x file with only the old key is updated onto the retired proxy and says why it is quiet.
            Files.writeString(run.dataFolder().resolve("config.yml"), "api-key: sk-old-trial-key-123456\n");
            run.restart();
            run.await("config.yml updated to version");
            run.await("still uses the removed provider \"proxy\"");
            assertTrue(String.join("\n", run.run("/aifriend status")).contains("no usable AI provider"));
            // Four calls in all: one each for anthropic and ollama, two on the custom path, and
            // none from the proxy or the migrated file.
            assertEquals(4, run.ai.calls("/v1/messages") + run.ai.calls("/api/chat") + run.ai.calls("/v1/chat/completions"));
        }
    }

    /**
     * Escapes ? so the question can sit inside the regex that matches the echoed broadcast.
     */
    private static void ask(PluginRun run, String question) {
        run.run("as Alex /ai " + question);
        run.await("\\[broadcast] AI Friend: Alex, you ask \"" + question.replace("?", "\\?") + "\"");
    }
}
