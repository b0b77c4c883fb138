/*
 * Tests the awareness features. The reply filter, chat supervisor, boredom detector and the
 * context-sharing rule are checked as plain objects, each from a hand-built config. The last test
 * wires a ChatBot from fakes: a model that records its requests, a scheduler that runs every task
 * at once, and counters for wall time and world time. It then drives the bot by calling tick
 * directly, with no timers running. That lets it check that a quiet chat gets exactly one nudge,
 * and that the system prompt carries the quiet-time line and the persona picked by world time.
 */
package me.fennoto.aifriend.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import me.fennoto.aifriend.PluginRun;
import me.fennoto.aifriend.Scheduler;
import me.fennoto.aifriend.ai.ChatBot;
import me.fennoto.aifriend.ai.provider.AiProvider;
import me.fennoto.aifriend.ai.provider.ProviderRequest;
import me.fennoto.aifriend.ai.provider.ProviderResult;
import me.fennoto.aifriend.config.Settings;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AwarenessRulesTest {

    static final UUID BOB = UUID.randomUUID();

    @Test
    void theReplyFilterMasksWholeWordsDropsOrStripsLinks() {
        // Reading from this test: the 40 is the maximum reply length, REPLACE masks banned words,
        // and the last flag strips links.
        ReplyFilter mask = new ReplyFilter(new ReplyFilter.Config(true, 40, List.of("dang", "bad word"), ReplyFilter.BannedMode.REPLACE, true));
        // Matching ignores case, covers the multi-word phrase, and puts *** in place of each hit.
        // The link is removed and the space left before it is trimmed.
        assertEquals(Optional.of("***? no, *** and ***, see"), mask.apply("Dang? no, DANG and bad word, see www.x.example.com/a"));
        // Only whole words are masked, so "endanger" keeps the "dang" inside it.
        assertEquals(Optional.of("endanger"), mask.apply("endanger"));
        // A reply made only of links is empty after stripping, so it is dropped.
        assertEquals(Optional.empty(), mask.apply("https://x.example/a example.org"));
        // A 100-character reply is cut to the 40-character limit.
        assertEquals(40, mask.apply("a".repeat(100)).orElseThrow().length());
        ReplyFilter drop = new ReplyFilter(new ReplyFilter.Config(true, 256, List.of("dang"), ReplyFilter.BannedMode.DROP, false));
        // In DROP mode a banned word rejects the whole reply instead of masking it.
        assertEquals(Optional.empty(), drop.apply("oh dang"));
        ReplyFilter off = new ReplyFilter(new ReplyFilter.Config(false, 256, List.of("dang"), ReplyFilter.BannedMode.DROP, true));
        // With the first flag off, the banned word and the link both pass, but the line break is
        // still flattened to a space.
        assertEquals(Optional.of("oh dang x.com"), off.apply("oh dang\nx.com"));
    }

    @Test
    void supervisionNamesOneIssuePerLineOncePerCooldown() {
        // Cooldowns are tracked for each issue separately, for each player. The language issue is
        // still raised two seconds after a caps issue, and caps is raised again after 61 seconds.
        ChatSupervisor s = new ChatSupervisor(new ChatSupervisor.Config(true, true, true, true, List.of("heck"), 12, 70, 60));
        assertEquals(Optional.of(ChatSupervisor.Issue.CAPS), s.inspect(BOB, "WHY IS NOBODY HERE", 0));
        assertEquals(Optional.empty(), s.inspect(BOB, "WHY IS NOBODY HERE AGAIN", 1000));      // caps cooldown
        // "H3CK" is caught as "heck", so digits that look like letters are matched too.
        assertEquals(Optional.of(ChatSupervisor.Issue.LANGUAGE), s.inspect(BOB, "what the H3CK", 2000));
        assertEquals(Optional.of(ChatSupervisor.Issue.CAPS), s.inspect(BOB, "I SAID WHY IS NOBODY HERE", 61_000));
        UUID alex = UUID.randomUUID();
        assertEquals(Optional.empty(), s.inspect(alex, "buy my stuff now", 0));
        assertEquals(Optional.empty(), s.inspect(alex, "Buy my stuff, now!", 1000));
        // Three near-identical lines that differ only in case and punctuation count as spam. Spam
        // is reported ahead of the caps issue the last line also has.
        assertEquals(Optional.of(ChatSupervisor.Issue.SPAM), s.inspect(alex, "BUY MY STUFF NOW", 2000)); // spam before caps
        // A new player's short mixed-case line raises nothing.
        assertEquals(Optional.empty(), s.inspect(UUID.randomUUID(), "Short CAPS OK", 0));
    }

    @Test
    void boredomWaitsForQuietBacksOffWhenIgnoredAndCountsTheDay() {
        // Reading from the test below: 10 quiet minutes, a 30-minute cooldown, at least 2 players
        // and at most 3 nudges a day, with only jokes allowed.
        BoredomDetector b = new BoredomDetector(new BoredomDetector.Config(true, 10, 30, 2, 3,
                EnumSet.of(BoredomDetector.Kind.JOKE)), ZoneOffset.UTC);
        long t = 1_740_830_400_000L, min = 60_000L;   // 2025-03-01 12:00 UTC
        // A fixed seed makes the random choice the same on every run.
        Random r = new Random(1);
        assertTrue(b.ready(t, 1, r).isEmpty());                        // too few players
        assertTrue(b.ready(t, 2, r).isEmpty());                        // the first look arms the clock
        assertTrue(b.ready(t + 9 * min, 2, r).isEmpty());
        assertEquals(Optional.of(BoredomDetector.Kind.JOKE), b.ready(t + 10 * min, 2, r));
        b.commit(t + 10 * min);
        assertTrue(b.ready(t + 39 * min, 2, r).isEmpty());             // cooldown 30
        assertTrue(b.ready(t + 40 * min, 2, r).isPresent());
        b.commit(t + 40 * min);
        assertTrue(b.ready(t + 99 * min, 2, r).isEmpty());             // two ignored: 60 minutes
        assertTrue(b.ready(t + 100 * min, 2, r).isPresent());
        b.commit(t + 100 * min);
        // A player's chat restarts the quiet clock, so the quiet time is measured from the chat,
        // not from the last nudge.
        b.playerChatted(t + 101 * min);
        assertTrue(b.ready(t + 105 * min, 2, r).isEmpty());            // quiet counts from the chat
        assertTrue(b.ready(t + 140 * min, 2, r).isEmpty());            // three today: the daily ceiling
        // A day later the count of nudges for the day starts over. Days are cut in UTC because of
        // the zone the detector was given.
        assertTrue(b.ready(t + 24 * 60 * min, 2, r).isPresent());
        // With one player the prompt uses the singular "player".
        assertTrue(BoredomDetector.prompt(BoredomDetector.Kind.JOKE, 12, 1)
                .startsWith("Nobody has written in the chat for 12 minutes and 1 player is online."));
        ServerContext.Config zero = new ServerContext.Config(true, 30, 30, true, true, true, true, true, 16, 0);
        // With this config, a question with the whole word "night" shares server context, while
        // "nightly" does not.
        assertTrue(ServerContext.share(zero, "is it night yet?", r));
        assertFalse(ServerContext.share(zero, "nightly build", r));
    }

    @Test
    void aQuietChatGetsOneNudgeInThePersonaOfTheHour(@TempDir Path dir) throws Exception {
        // Nudges come after one quiet minute, and there is one persona that applies only at night.
        YamlConfiguration c = PluginRun.bundledConfig();
        c.set("boredom.enabled", true);
        c.set("boredom.quiet-minutes", 1);
        c.set("personas.enabled", true);
        c.set("personas.list", List.of(Map.of("name", "pirate", "prompt", "Talk like a pirate.", "time", "night")));
        Logger log = Logger.getAnonymousLogger();
        List<ProviderRequest> asked = new ArrayList<>();
        // The model always answers with a JSON "say" action, and only its text must reach the
        // chat.
        AiProvider model = new AiProvider() {
            @Override public String id() { return "fake"; }
            @Override public ProviderResult complete(ProviderRequest r) {
                asked.add(r);
                return new ProviderResult("{\"action\":\"say\",\"text\":\"Quiz time!\"}", 10, 5, "m");
            }
        };
        // Every task runs at once on the calling thread, and timers never fire, so the bot moves
        // only when the test calls tick.
        Scheduler now = new Scheduler() {
            @Override public void runGlobal(Runnable t) { t.run(); }
            @Override public void runForEntity(Entity e, Runnable t, Runnable retired) { t.run(); }
            @Override public void runAsync(Runnable t) { t.run(); }
            @Override public void runLater(Runnable t, long d) { t.run(); }
            @Override public Runnable runGlobalTimer(Runnable t, long d, long p) { return () -> { }; }
            @Override public Runnable runAsyncTimer(Runnable t, long d, long p) { return () -> { }; }
        };
        // The clock counts milliseconds. The world time of 18000 ticks counts as night here, as
        // the pirate check below shows.
        AtomicLong clock = new AtomicLong(1_740_830_400_000L), ticks = new AtomicLong(18000);
        List<String> said = new ArrayList<>();
        // Broadcast lines are collected in said. The bot sees two players online and a world at
        // the current tick value.
        ChatBot bot = new ChatBot(log, now, s -> Optional.of(model), (name, text) -> said.add(text),
                null, () -> new ChatBot.WorldView("world", ticks.get()), () -> 2, clock::get,
                new OptOutStore(dir.resolve("muted.yml"), log), Settings.load(c, log));

        bot.tick();                                  // arms the quiet clock
        // 61 seconds past the armed clock is more than the one quiet minute.
        clock.addAndGet(61_000);
        bot.tick();
        bot.tick();                                  // one nudge, not one per scan
        assertEquals(List.of("Quiz time!"), said);
        // The first message of the first request is taken as the system prompt.
        String system = asked.getFirst().messages().getFirst().content();
        assertTrue(system.contains("- Nobody has written in the chat for 1 minutes and 2 players are online."), system);
        assertTrue(system.contains("Your personality (trusted, from the server admin): Talk like a pirate."), system);

        ticks.set(1000);                             // day: the base personality
        // Bob's line gives the bot something to answer on the next tick, which makes a second
        // request. That request is made in daytime, so it has no pirate persona.
        bot.onChat(BOB, "Bob", "morning all", false, false);
        bot.tick();
        assertEquals(2, asked.size());
        assertFalse(asked.get(1).messages().getFirst().content().contains("pirate"));
    }
}
