/*
 * Checks the chat rules as plain objects, with no server running. The rules are the back-off after
 * failed calls, finding a mention of the bot, deciding when chat counts as public, the bounded
 * chat buffer and the opt-out file. Each test builds its object directly and asserts on its
 * results. Only the opt-out test touches the disk, inside a JUnit temporary folder that is removed
 * after the run.
 */
package me.fennoto.aifriend.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import me.fennoto.aifriend.chat.MentionDetector;
import me.fennoto.aifriend.chat.OptOutStore;
import me.fennoto.aifriend.listener.ChatListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the chat rests on: back-off, mentions, public chat, the buffer, the opt-out file. */
class ChatRulesTest {

    private static final Logger LOG = Logger.getLogger("test");

    @Test
    void backOffDoublesFromOneMinuteUpToFifteen() {
        // The index is the failure count. Zero and one failure both wait 60 seconds, and each
        // further failure doubles the wait: 2 gives 120, 3 gives 240 and 4 gives 480. At 5 the
        // doubling would give 960, but it is capped at 900.
        long[] expected = {60, 60, 120, 240, 480, 900, 900};
        for (int failures = 0; failures < expected.length; failures++) {
            assertEquals(expected[failures], ChatBot.backoffSeconds(failures), "failures " + failures);
        }
        // An extreme failure count must still come out at the 900 cap, so the doubling must not
        // overflow into a wrong or negative wait.
        assertEquals(900, ChatBot.backoffSeconds(Integer.MAX_VALUE));
    }

    @Test
    void mentionsNameTheBotOrATrigger() {
        MentionDetector d = new MentionDetector("AI Friend", new MentionDetector.Config(true, true, List.of("buddy"), false));
        assertEquals(Optional.of(new MentionDetector.Mention("why did I die?")), d.detect("AI Friend, why did I die?"));
        // The name matches without regard to case or the space inside it, and a colon works as a
        // separator just as a comma does.
        assertEquals("explain redstone", d.detect("aifriend: explain redstone").orElseThrow().question());
        assertEquals("hi", d.detect("@Buddy hi").orElseThrow().question());
        assertEquals("hey how are you", d.detect("hey @ai friend how are you").orElseThrow().question());
        // The accented spelling still matches the trigger "buddy", and the non-ASCII question text
        // comes back unchanged.
        assertEquals("tschüss", d.detect("Búddy, tschüss").orElseThrow().question());
        // These must not count as mentions: the name with no separator, a trigger that only begins
        // a longer word, an @ inside a word, the name with no question after it, and an empty
        // line.
        for (String not : List.of("AI Friend is cool", "buddyguard, hi", "me@buddy hi", "@buddyguard hi", "AI Friend", "")) {
            assertTrue(d.detect(not).isEmpty(), not);
        }
        // Only the last flag differs from the detector above. With it set, a name at the start
        // with no separator still counts, and the whole line becomes the question.
        assertEquals("AI Friend is cool", new MentionDetector("AI Friend",
                new MentionDetector.Config(true, true, List.of(), true)).detect("AI Friend is cool").orElseThrow().question());
        // With the default config, even a clear address to the bot gives no mention.
        assertTrue(new MentionDetector("AI Friend", MentionDetector.Config.defaults()).detect("AI Friend, hi").isEmpty());
    }

    @Test
    void chatSeenByNearlyEveryoneIsPublic() {
        // The ratios 8/10 and 4/4 count as public, while 7/10 and 3/4 do not. So the cut-off lies
        // above three quarters and at or below four fifths.
        assertTrue(ChatListener.isPublic(8, 10));
        assertFalse(ChatListener.isPublic(7, 10));
        assertTrue(ChatListener.isPublic(4, 4));
        assertFalse(ChatListener.isPublic(3, 4));
    }

    @Test
    void theBufferDropsTheOldestAndKeepsWhatArrivedDuringACall() {
        ChatBuffer b = new ChatBuffer(3);
        for (int i = 1; i <= 4; i++) b.add(new ChatLine(i % 2 == 0 ? "Steve" : "Alex", "line " + i));
        List<ChatLine> batch = b.snapshot();
        assertEquals("line 2", batch.getFirst().text());
        b.add(new ChatLine("Alex", "line 5"));
        b.remove(batch);
        assertEquals(List.of(new ChatLine("Alex", "line 5")), b.snapshot());
        b.add(new ChatLine("Steve", "line 6"));
        b.removeFrom("Alex");
        assertEquals(1, b.size());
        // Text that is only whitespace gives no line at all.
        assertTrue(ChatLine.of("Alex", " \n ") == null);
    }

    @Test
    void theOptOutFileSurvivesARestartAndSkipsBadLines(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("muted-players.yml");
        UUID alex = UUID.randomUUID(), steve = UUID.randomUUID();
        // The file holds a comment, an unquoted key set to true, a quoted key set to false, a key
        // that is not a UUID, and a line with no colon. The two bad lines must be skipped without
        // failing the load.
        Files.writeString(file, "# muted\n" + alex + ": true\n'" + steve + "': false\nnot-a-uuid: true\nbroken\n");
        OptOutStore store = new OptOutStore(file, LOG);
        assertTrue(store.isMuted(alex));
        assertFalse(store.isMuted(steve));
        assertEquals(1, store.mutedCount());
        // setMuted returns false when the value does not change, and true when it does.
        assertFalse(store.setMuted(alex, true));
        assertTrue(store.setMuted(steve, true) && store.setMuted(alex, false));
        assertTrue(store.flush());
        // A fresh store reading the same file must see the flushed changes, the same as after a
        // restart.
        OptOutStore again = new OptOutStore(file, LOG);
        assertTrue(again.isMuted(steve));
        assertFalse(again.isMuted(alex));
    }
}
