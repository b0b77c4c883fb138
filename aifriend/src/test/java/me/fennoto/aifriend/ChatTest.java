/*
 * Exercises the plugin's chat handling end to end. Each test starts a server run with config
 * changes, joins Alex as operator and Steve, types console and player lines, and checks printed
 * lines, the chat endpoint's call count and status output. The wait helpers poll either that call
 * counter or /aifriend status until the PluginRun.WAIT deadline. The tests cover timed replies and
 * back-off after failures, direct questions and their refusals, the sleep vote, commands and
 * permissions, saved mutes and the simulate command.
 */
package me.fennoto.aifriend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat and its commands typed on the console of the stand-in server, as an admin and players would. */
class ChatTest {

    /**
     * Path of the OpenAI-style chat endpoint whose call count the helpers and assertions read.
     */
    private static final String CHAT = "/v1/chat/completions";

    /**
     * Joins the lines one command printed, so assertions can search them as one string.
     */
    private static String say(PluginRun run, String line) {
        return String.join("\n", run.run(line));
    }

    /** Waits until the AI service has had at least n chat requests. */
    private static void awaitCalls(PluginRun run, int n) throws InterruptedException {
        long end = System.nanoTime() + PluginRun.WAIT.toNanos();
        // Polls every 50 ms and fails with the call number it was waiting for once the deadline
        // has passed.
        while (run.ai.calls(CHAT) < n) {
            if (System.nanoTime() > end) throw new AssertionError("no chat request " + n);
            Thread.sleep(50);
        }
    }

    /** Types /aifriend status until it shows the text. */
    private static void awaitStatus(PluginRun run, String text) throws InterruptedException {
        long end = System.nanoTime() + PluginRun.WAIT.toNanos();
        // Retypes the command with no pause between tries until the output contains the text or
        // the deadline passes.
        while (!say(run, "/aifriend status").contains(text)) {
            if (System.nanoTime() > end) throw new AssertionError("status never showed " + text);
        }
    }

    /**
     * Waits for the ready line before joining, so every test here starts with Alex as operator and
     * Steve as a plain player online.
     */
    private static PluginRun twoPlayers(Path dir, Object... config) throws Exception {
        PluginRun run = PluginRun.start(dir, config);
        run.await("Ready in \\d+ ms");
        run.run("join Alex op");
        run.run("join Steve");
        return run;
    }

    @Test
    void timedReplyAnswersSkipsAndBacksOff(@TempDir Path dir) throws Exception {
        try (PluginRun run = twoPlayers(dir, "interval-seconds", 5)) {
            run.run("chat Alex I found diamonds today");
            run.run("chat Steve nice, where?");
            // With a 5 s interval, the timed scan answers Steve's question and echoes it back.
            run.await("^\\[broadcast] AI Friend: Steve, you ask \"nice, where\\?\"");
            int calls = run.ai.calls(CHAT);
            long said = run.server.output().stream().filter(l -> l.startsWith("[broadcast] AI Friend:")).count();
            // This line is expected to cause a call but no broadcast, so the count of bot lines
            // taken above must not change.
            run.run("chat Alex lol");
            awaitCalls(run, calls + 1);
            // Queued 0/50 shows the scan has taken the line, so an unchanged broadcast count means
            // the bot chose to say nothing.
            awaitStatus(run, "Queued: 0/50");
            assertEquals(said, run.server.output().stream().filter(l -> l.startsWith("[broadcast] AI Friend:")).count());

            // Port 1 refuses connections, so after the reload the next request fails and the
            // back-off starts at one minute.
            run.config("provider.providers.openai.base-url", "http://127.0.0.1:1/v1");
            run.run("/aifriend reload");
            run.run("chat Alex anyone there?");
            run.await("AI request failed \\(.*\\)\\. Trying again in 1 min\\.");
            String status = say(run, "/aifriend status");
            // The (?s) flag lets .* cross the line breaks of the multi-line status.
            assertTrue(status.matches("(?s).*waiting after errors, next try in \\d+ s.*Failures in a row: 1.*"), status);
        }
    }

    @Test
    void directAnswersAndTheirRefusals(@TempDir Path dir) throws Exception {
        try (PluginRun run = twoPlayers(dir, "mentions.enabled", true, "mentions.triggers", List.of("buddy"),
                "opt-out.enabled", true, "limits.enabled", true, "limits.cooldown-seconds", 600)) {
            // The timed scan waits 60 s, so an answer within the 20 s of await is a direct one.
            run.run("chat Steve buddy, where is the village?");
            run.await("^\\[broadcast] AI Friend: Steve, you ask \"buddy, where is the village\\?\"");
            // /ai first tells the asker it is thinking, then broadcasts the answer.
            run.run("as Alex /ai what is redstone?");
            run.await("^\\[Alex] .*Thinking\\.\\.\\.");
            run.await("^\\[broadcast] AI Friend: Alex, you ask \"what is redstone\\?\"");
            run.run("as Steve /ai and a comparator?");
            // Steve already got an answer to his mention, so the 600 s cooldown refuses his next
            // question.
            run.await("^\\[Steve] .*Not so fast - you can ask again in \\d+ s\\.");
            run.run("as Steve /aifriend mute");
            run.run("as Steve /ai hello?");
            // After muting, his own /ai question is refused with a reminder that he muted the bot.
            run.await("^\\[Steve] .*You muted me\\.");
            run.config("mentions.enabled", false);
            run.run("/aifriend reload");
            run.run("as Alex /ai hi");
            // With mentions turned off, /ai is refused outright, so direct questions depend on
            // mentions.enabled.
            run.await("^\\[Alex] .*Direct questions are not available right now\\.");
        }
    }

    @Test
    void twoPlayersPutTheBotToSleepOneDoesNot(@TempDir Path dir) throws Exception {
        try (PluginRun run = twoPlayers(dir, "interval-seconds", 5, "sleep-minutes", 20)) {
            run.run("chat Alex stop talking");
            // The first complaint only needs to set off a scan; waiting for that call makes the
            // next two lines land together in the following scan.
            awaitCalls(run, 1);
            // Right after a scan, so both lines land in the next one.
            run.run("chat Alex shut up");
            run.run("chat Steve be quiet please");
            String slept = run.await("Players are not interested in talking to the bot; staying quiet for 20 minutes\\.");
            List<String> out = run.server.output();
            // The sleep line must come after Steve's line, so Alex's two complaints alone were not
            // enough.
            assertTrue(out.indexOf(slept) > out.indexOf("[broadcast] <Steve> be quiet please"), "slept on one player alone");
            assertTrue(say(run, "/aifriend status").contains("sleeping, 20 min left"));
            // A second wake is refused because the bot is not asleep, and a manual sleep then
            // reports its own length in status.
            assertTrue(say(run, "/aifriend wake").contains("I'm awake again."));
            assertTrue(say(run, "/aifriend wake").contains("I'm not asleep."));
            assertTrue(say(run, "/aifriend sleep 5").contains("Going to sleep for 5 min."));
            assertTrue(say(run, "/aifriend status").contains("sleeping, 5 min left"));
        }
    }

    @Test
    void commandsReloadAliasesAndPermissions(@TempDir Path dir) throws Exception {
        try (PluginRun run = twoPlayers(dir, "command.aliases", List.of("aif"))) {
            assertTrue(say(run, "/aifriend").contains("AI Friend 3.0.0"));
            List<String> status = run.run("/aifriend status");
            // Status prints exactly seven console lines. The next check rejects any unfilled
            // placeholder such as <name>, or a label whose colon is followed by nothing or a bar.
            assertEquals(7, status.stream().filter(l -> l.startsWith("[console] ")).count(), status::toString);
            status.forEach(l -> assertFalse(l.matches(".*(<[a-z-]+>|:\\s*(\\||$)).*"), l));
            // These changes take effect only on reload: the new name shows through the alias, and
            // the 7 s interval is then replaced by 9 s in the next step.
            run.config("chatbot-name", "Robo", "interval-seconds", 7);
            run.run("/aifriend reload");
            assertTrue(say(run, "/aif status").contains("Bot: Robo"));
            run.config("interval-seconds", 9);
            // /aifriendreload is expected to work as a command of its own and pick up the 9 s
            // interval.
            assertTrue(say(run, "/aifriendreload").contains("Configuration and messages reloaded."));
            assertTrue(say(run, "as Alex /aif status").contains("Every 9 s"));
            // Tab completion after forget offers the names of the online players.
            assertTrue(say(run, "tab Alex /aifriend forget ").contains("[tab] Alex, Steve"));
            // Without aifriend.use, Steve gets neither the main command nor its alias.
            run.run("perm Steve aifriend.use false");
            assertTrue(say(run, "as Steve /aifriend").contains("Unknown or incomplete command"));
            assertTrue(say(run, "as Steve /aif").contains("Unknown or incomplete command"));
        }
    }

    @Test
    void muteIsSavedAndAMutedPlayerIsNotHeard(@TempDir Path dir) throws Exception {
        try (PluginRun run = twoPlayers(dir, "opt-out.enabled", true, "mentions.enabled", true)) {
            Path file = run.dataFolder().resolve("muted-players.yml");
            // Offline-mode players get a name-based UUID from "OfflinePlayer:" plus the name, so
            // the saved line can be built here without asking the server.
            String steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)) + ": true";
            assertTrue(say(run, "as Steve /aifriend mute").contains("I no longer read your messages"));
            assertTrue(say(run, "as Steve /aifriend mute").contains("You have already muted me."));
            assertTrue(say(run, "/aifriend mute").contains("[console] [AI Friend] Only players can use this command."));
            // A muted player's line is not queued even though it names the bot, and no AI call is
            // made.
            run.run("chat Steve AI Friend, are you there?");
            String status = say(run, "/aifriend status");
            assertTrue(status.contains("Queued: 0/50") && status.contains("Muted players: 1"), status);
            assertEquals(0, run.ai.calls(CHAT));
            assertTrue(Files.readAllLines(file).contains(steve));
            assertTrue(say(run, "as Steve /aifriend unmute").contains("Welcome back"));
            run.run("chat Steve hello again");
            // After unmute, a plain chat line is queued again.
            assertTrue(say(run, "/aifriend status").contains("Queued: 1/50"));
            run.run("stop");
            // The file is checked after stop, by which time the unmute must have reached disk.
            assertFalse(Files.readAllLines(file).contains(steve));
        }
    }

    @Test
    void simulateShowsRequestBlockersAndAnswers(@TempDir Path dir) throws Exception {
        try (PluginRun run = twoPlayers(dir, "reply-filter.enabled", true,
                "reply-filter.banned-words", List.of("castle"))) {
            run.run("/aifriend simulate");
            // With nothing new in chat, simulate only names the blocker.
            run.await("Would answer: no \\| Blocked by: nothing new in chat");
            run.run("chat Alex I built a castle today");
            // nocall builds and prints the request but skips the provider, which the zero call
            // count confirms.
            run.run("/aifriend simulate nocall");
            run.await("Would answer: yes \\| Blocked by: none");
            run.await("Raw reply: none");
            run.await("Request: <chat_log> .*\"player\":\"Alex\",\"text\":\"I built a castle today\"");
            assertEquals(0, run.ai.calls(CHAT));
            run.run("/aifriend simulate");
            run.await("Raw reply: Alex, you say \"I built a castle today\"");
            // The raw reply keeps the banned word, and only the filtered version masks it.
            run.await("After the filter: Alex, you say \"I built a \\*+ today\"");
            run.run("/aifriend sleep");
            run.run("/aifriend simulate");
            run.await("Blocked by: sleeping");
            // While the bot sleeps, simulate names the blocker and makes no call, so the count
            // stays at the one real call.
            assertEquals(1, run.ai.calls(CHAT));
        }
    }
}
