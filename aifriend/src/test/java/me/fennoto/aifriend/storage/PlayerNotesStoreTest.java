/*
 * Tests PlayerNotesStore on an in-memory database migrated to the current schema. It checks how
 * notes merge on equal text, how top notes are chosen by vector or by words, that deletion needs a
 * clear match, and the clean-up by retention and by cap. Each call returns a future, so .get()
 * waits for it. The last argument of add is the note's time in milliseconds.
 */
package me.fennoto.aifriend.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlayerNotesStoreTest {

    private static final long DAY = 86_400_000L;

    private static List<String> texts(List<PlayerNotesStore.Note> notes) {
        return notes.stream().map(PlayerNotesStore.Note::text).toList();
    }

    @Test
    void notesAreFoundByMeaningOrWordsAndForgottenOnlyWhenClearlyMeant() throws Exception {
        try (Database db = new Database(DbConfig.memory())) {
            Migrations.migrate(db);
            PlayerNotesStore s = new PlayerNotesStore(db);
            UUID alex = UUID.randomUUID(), bob = UUID.randomUUID();
            // A note without a vector can only be matched by words, until the duplicate below
            // gives it one.
            long fish = s.add(alex, "Alex", "Alex loves fishing in the lake.", null, null, 1).get();
            // The same text again is the same note; it gets the vector it lacked.
            assertEquals(fish, s.add(alex, "Alex", "ALEX LOVES FISHING IN THE LAKE.", new float[] {1, 0}, "m1", 2).get());
            s.add(alex, "Alex", "Alex digs deep mines.", new float[] {0, 1}, "m1", 3).get();
            s.add(bob, "Bob", "Bob loves fishing too.", null, null, 4).get();

            // Under model m1 the query vector (0.1, 1) lies nearest the mines note's (0, 1), so
            // the mines note wins even though the words point to fishing.
            assertEquals(List.of("Alex digs deep mines."),
                    texts(s.topNotesFor(List.of(alex), new float[] {0.1f, 1}, "m1", "fishing lake", 1).get()));
            // Vectors of another model do not compare: the words decide.
            assertEquals(List.of("Alex loves fishing in the lake."),
                    texts(s.topNotesFor(List.of(alex), new float[] {0.1f, 1}, "m2", "fishing lake", 1).get()));

            // Neither the words nor any vector match, so nothing is deleted.
            assertEquals(0, s.deleteMatching(alex, null, null, "the weather today", 0.6, 0.4, 3).get());
            // With a vector of the notes' model, the meaning decides, not the words.
            assertEquals(0, s.deleteMatching(alex, new float[] {-1, -1}, "m1", "Alex digs deep mines", 0.6, 0.4, 3).get());
            // Without a query vector the words decide. Only Alex's fishing note goes, and Bob's
            // similar note stays because deletion is limited to Alex.
            assertEquals(1, s.deleteMatching(alex, null, null, "Alex loves fishing", 0.6, 0.4, 3).get());
            assertEquals(List.of("Alex digs deep mines."), texts(s.listFor(alex).get()));
            assertEquals(List.of("Bob loves fishing too."), texts(s.listFor(bob).get()));
        }
    }

    @Test
    void theCleanUpDropsNotesUnusedPastTheRetentionAndTheLeastUsedOverTheCap() throws Exception {
        try (Database db = new Database(DbConfig.memory())) {
            Migrations.migrate(db);
            PlayerNotesStore s = new PlayerNotesStore(db);
            UUID alex = UUID.randomUUID(), bob = UUID.randomUUID();
            // Time is counted from day 100, so the 40-day-old notes lie past a 30-day retention.
            long now = 100 * DAY;
            s.add(alex, "Alex", "old", null, null, now - 40 * DAY).get();
            s.add(alex, "Alex", "two days", null, null, now - 2 * DAY).get();
            long used = s.add(alex, "Alex", "used", null, null, now - 3 * DAY).get();
            s.add(alex, "Alex", "new", null, null, now).get();
            s.add(bob, "Bob", "bob old", null, null, now - 40 * DAY).get();
            // Marking the note used at day 99 keeps it by recent use, even though it was added at
            // day 97.
            s.markUsed(List.of(used), now - DAY).get();

            assertEquals(0, s.prune(20, 0, now).get());   // 0 days: kept for ever
            // Retention removes old and bob old. Alex still has three notes over the cap of 2, so
            // the least used, two days, goes, which makes 3 deletions.
            assertEquals(3, s.prune(2, 30, now).get());
            assertEquals(List.of("new", "used"), texts(s.listFor(alex).get()));
            assertEquals(List.of(), texts(s.listFor(bob).get()));
        }
    }
}
