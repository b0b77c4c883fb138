/*
 * Checks learned facts through their whole life: chat proposals become candidates, repeated
 * mentions promote them to pending, and admins approve, edit, reject, disable or delete them. One
 * test runs end to end through a plugin with op notifications and the prompt. The others drive
 * LearnedFacts directly with an injected clock and a Config, using a predicate that marks a text
 * as already known. State persists to the folder, so a second instance loaded from it sees the
 * same facts and next id.
 */
package me.fennoto.aifriend.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import me.fennoto.aifriend.PluginRun;
import me.fennoto.aifriend.knowledge.LearnedFacts.Action;
import me.fennoto.aifriend.knowledge.LearnedFacts.Config;
import me.fennoto.aifriend.knowledge.LearnedFacts.Fact;
import me.fennoto.aifriend.knowledge.LearnedFacts.Proposal;
import me.fennoto.aifriend.knowledge.LearnedFacts.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LearnedFactsTest {

    @Test
    void aFactFromTheChatWaitsForAnAdminAndOnceApprovedReachesThePrompt(@TempDir Path dir) throws Exception {
        // Extracting after every exchange lets each chat line propose facts, so two lines give a
        // mention count of 2.
        try (PluginRun run = PluginRun.start(dir, "interval-seconds", 5, "knowledge.learning.enabled", true,
                "knowledge.learning.extract-every-exchanges", 1)) {
            run.await("Ready in \\d+ ms");
            run.run("join Alex op");
            run.run("join Steve");
            run.run("chat Steve the market is behind the spawn castle");
            run.await("AI Friend: Steve");
            // The second mention makes the fact pending, and only the online op Alex is told.
            // Rejoining repeats the count of facts waiting.
            run.run("chat Steve yes, the market is behind the spawn castle");
            run.await("\\[Alex\\] .*New fact #1 waits for approval \\(2x\\): The market is behind the spawn castle\\.");
            run.run("quit Alex");
            run.run("join Alex op");
            run.await("\\[Alex\\] .*1 learned fact\\(s\\) wait for your decision");
            run.run("/aifriend learned list");
            run.await("\\[console\\] #1 The market is behind the spawn castle\\. \\(2x, Steve\\)");
            // The promoted fact has left the candidates list, so that list is empty.
            run.run("/aifriend learned list candidate");
            run.await("No facts here: candidates");
            // Edits outside 8 to 200 characters are refused, and so are unknown numbers, before
            // any text changes.
            run.run("/aifriend learned edit 1 short");
            run.await("must be 8 to 200 characters");
            run.run("/aifriend learned edit 9 The market moved away");
            run.await("There is no learned fact with that number");
            run.run("/aifriend learned edit 1 The market is behind the castle at spawn");
            run.await("Changed #1: The market is behind the castle at spawn");
            run.run("/aifriend learned approve 1");
            run.await("Approved #1");
            run.run("chat Steve where is the market?");
            run.await("you ask \"where is the market\\?\" \\| kb: The market is behind the castle");
            // After approval the fact can still be rejected and then disabled. Delete removes it,
            // so a later approve no longer finds #1.
            run.run("/aifriend learned reject 1");
            run.await("console rejected #1");
            run.run("/aifriend learned disable 1");
            run.await("Disabled #1");
            run.run("/aifriend learned list disabled");
            run.await("#1 The market is behind the castle at spawn");
            run.run("/aifriend learned delete 1");
            run.await("Deleted #1");
            run.run("/aifriend learned approve 1");
            run.await("There is no learned fact with that number");
            // Steve, who is not an op, never got a new-fact notice.
            assertTrue(run.server.output().stream().noneMatch(l -> l.startsWith("[Steve]") && l.contains("New fact")));
        }
    }

    @Test
    void mentionsPromoteOnceAndAutoApprovalFollowsTheConfig(@TempDir Path dir) {
        // The clock is fixed at 1000 ms, so every fact gets the same time. In these configs the
        // third argument is the mention count needed to become pending, and the fourth turns
        // auto-approval on.
        LearnedFacts facts = new LearnedFacts(dir, PluginRun.recording(new ArrayList<>()), () -> 1000L);
        Config cfg = new Config(true, 1, 2, false, 30, true);
        String market = "The market is behind the spawn castle.";
        // the same fact twice in one pass counts once but remembers both players
        assertEquals(List.of(), facts.observe(List.of(Proposal.fresh(market, "Steve"),
            Proposal.fresh("the market is behind the spawn castle!", "Alex")), cfg, t -> false));
        Fact f = facts.get(1);
        assertEquals(Status.CANDIDATE, f.status());
        assertEquals(1, f.mentions());
        assertEquals(List.of("Steve", "Alex"), f.players());
        // The second mention reaches the threshold of 2, so the fact is returned as newly
        // promoted. The third mention still counts but returns nothing, because promotion happens
        // once.
        List<Fact> promoted = facts.observe(List.of(Proposal.known(1, "Steve")), cfg, t -> false);
        assertEquals(Status.PENDING, promoted.getFirst().status());
        assertEquals(List.of(), facts.observe(List.of(Proposal.known(1, "Bob")), cfg, t -> false));
        assertEquals(3, facts.get(1).mentions());
        // known to the admins, too short, or rejected before: never a new candidate
        facts.observe(List.of(Proposal.fresh("The shop is at spawn.", "Bob"), Proposal.fresh("short", "Bob")),
            cfg, t -> t.contains("shop"));
        facts.decide(1, Action.REJECT, "console");
        // Proposing the rejected text again neither adds a fact nor reopens it, so only one fact
        // exists in total.
        facts.observe(List.of(Proposal.fresh(market, "Bob")), cfg, t -> false);
        assertEquals(1, facts.counts().values().stream().mapToInt(Integer::intValue).sum());
        assertEquals(Status.REJECTED, facts.get(1).status());
        // auto-approval with one mention
        Fact auto = facts.observe(List.of(Proposal.fresh("Use /warp farm to reach the farm.", "Bob")),
            new Config(true, 1, 1, true, 30, true), t -> false).getFirst();
        assertEquals(Status.APPROVED, auto.status());
        assertEquals("auto", auto.decidedBy());
        // the file keeps it all and ids are not handed out again after a delete
        facts.decide(2, Action.DELETE, "console");
        LearnedFacts again = new LearnedFacts(dir, PluginRun.recording(new ArrayList<>()), () -> 1000L);
        again.load();
        assertEquals(List.of("console"), again.list(Status.REJECTED).stream().map(Fact::decidedBy).toList());
        again.observe(List.of(Proposal.fresh("The bank is in the town hall.", "Bob")), cfg, t -> false);
        assertEquals(List.of(3), again.list(Status.CANDIDATE).stream().map(Fact::id).toList());
    }

    @Test
    void editChecksTheIdAndLengthAndTheCleanUpDropsOnlyOldCandidates(@TempDir Path dir) {
        // The mutable clock lets the test age facts. The Config below keeps candidates for 3 days.
        AtomicLong now = new AtomicLong(0);
        LearnedFacts facts = new LearnedFacts(dir, PluginRun.recording(new ArrayList<>()), now::get);
        Config cfg = new Config(true, 1, 2, false, 3, true);
        facts.observe(List.of(Proposal.fresh("The old candidate was here.", "Bob")), cfg, t -> false);
        // With a threshold of 1, two players naming the same text in one pass make fact #2 pending
        // at time 0.
        facts.observe(List.of(Proposal.fresh("The pending fact is old too.", "Bob"),
            Proposal.fresh("The pending fact is old too.", "Ann")), new Config(true, 1, 1, false, 3, true), t -> false);
        now.set(3 * 86_400_000L);
        facts.observe(List.of(Proposal.fresh("The fresh candidate is new.", "Bob")), cfg, t -> false);
        // One millisecond past three days, only the candidate from time 0 has expired. Pending #2
        // is just as old but is kept, and the candidate from day 3 is still fresh.
        now.set(3 * 86_400_000L + 1);
        assertEquals(1, facts.prune(cfg));
        assertNull(facts.get(1));
        assertEquals(Status.PENDING, facts.get(2).status());
        assertEquals(Status.CANDIDATE, facts.get(3).status());
        assertEquals(0, facts.prune(new Config(true, 1, 2, false, 30, true)));

        // An edit fails with null when the text is shorter than 8 or longer than 200 characters,
        // or when the id does not exist. decide also returns null for an unknown id.
        assertNull(facts.edit(2, "short", "console"));
        assertNull(facts.edit(2, "x".repeat(201), "console"));
        assertNull(facts.edit(9, "The pending fact is fine.", "console"));
        assertNull(facts.decide(9, Action.APPROVE, "console"));
        // Surrounding spaces and the leading # are stripped and the line break is joined. The
        // status stays pending, while decidedBy records the editor.
        Fact edited = facts.edit(2, "  # The pending\nfact is fine.  ", "Alex");
        assertEquals("The pending fact is fine.", edited.text());
        assertEquals(Status.PENDING, edited.status());
        assertEquals("Alex", edited.decidedBy());
    }
}
