package me.fennoto.aifriend.longmemory;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import me.fennoto.aifriend.chat.Cfg;
import me.fennoto.aifriend.storage.PlayerNotesStore;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * The coordinator between the {@link PlayerNotesStore} and the optional {@link Embedder}.
 *
 * <p>Every method that waits on the database waits at most {@link #DB_TIMEOUT_SECONDS}; the
 * waiting methods never throw and return a default ({@code 0}, {@code List.of()}) on failure,
 * while the methods returning futures leave error handling to the caller.
 */
public final class LongTermMemory {

    /** DB calls may never stall a player-facing call longer than this. */
    private static final long DB_TIMEOUT_SECONDS = 10;
    /** After a failed embedding request, keyword mode for at least this long. */
    private static final long EMBED_PAUSE_MILLIS = 60_000L;
    /** The query text for retrieval can be long (a question); cap it before embedding. */
    private static final int MAX_EMBED_CHARS = 600;

    private final PlayerNotesStore store;
    private final @Nullable Embedder embedder;   // null -> keyword mode
    private final Config config;
    /**
     * Read as milliseconds: embedOrNull adds EMBED_PAUSE_MILLIS to it, and the same value stamps
     * new notes, note usage and pruning.
     */
    private final java.util.function.LongSupplier clock;
    private final Logger log;

    /** Embedding failures put retrieval into keyword mode for {@link #EMBED_PAUSE_MILLIS}. */
    private volatile long embedRetryAt;

    public LongTermMemory(PlayerNotesStore store, @Nullable Embedder embedder, Config config,
                          java.util.function.LongSupplier clock, Logger log) {
        this.store = store;
        this.embedder = embedder;
        this.config = config;
        this.clock = clock;
        this.log = log;
    }

    /** The config this memory runs with. */
    public Config config() {
        return config;
    }

    public PlayerNotesStore store() {
        return store;
    }

    /** Keyword mode or the configured embedding model. */
    public String mode() {
        return embedder == null ? "keywords" : "embeddings: " + embedder.model();
    }

    // --- retrieval --------------------------------------------------------------------------

    /**
     * The group's notes most relevant to {@code queryText}. Never throws and never waits longer
     * than {@link #DB_TIMEOUT_SECONDS}: a hung database degrades to "no long-term memory".
     *
     * <p>When {@code markUsed}, the returned notes' usage is recorded.
     */
    public List<PlayerNotesStore.Note> retrieve(Set<UUID> players, String queryText, boolean markUsed) {
        if (players.isEmpty()) {
            return List.of();
        }
        try {
            // The cut query is used both for the embedding and for keyword matching, so a
            // 1,000-char question is matched by its first 600 chars only.
            String query = queryText.length() > MAX_EMBED_CHARS ? queryText.substring(0, MAX_EMBED_CHARS) : queryText;
            float[] queryVector = embedOrNull(query);
            // The model tag is only sent together with a vector.
            String queryModel = queryVector != null && embedder != null ? embedder.model() : null;
            // A timeout only stops this wait; the store's future is not cancelled and may still
            // complete later.
            List<PlayerNotesStore.Note> notes = store.topNotesFor(players, queryVector, queryModel, query,
                    config.retrievalTopK()).get(DB_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // An empty result writes no usage stats.
            if (markUsed && !notes.isEmpty()) {
                // Fire and forget: a stats write is not awaited.
                store.markUsed(notes.stream().map(PlayerNotesStore.Note::id).toList(), clock.getAsLong())
                        .exceptionally(err -> {
                            log.fine("Long-term memory: cannot update note usage: " + err);
                            return null;
                        });
            }
            return notes;
        } catch (InterruptedException e) {
            // Restore the interrupted status so the rest of the pipeline still sees it.
            Thread.currentThread().interrupt();
            return List.of();
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            // RuntimeException is caught as well, so a store error still ends as an empty list
            // rather than a failed reply.
            log.warning("Long-term memory: cannot read notes (" + e.getClass().getSimpleName()
                    + "); answering without them");
            return List.of();
        }
    }

    // --- writing new notes ------------------------------------------------------------------

    /**
     * Store one extracted note, embedding it when possible. Never throws: an embedding failure
     * degrades to keywords and a store failure is logged; the DB calls are bounded like reads.
     */
    public void remember(UUID player, String name, String note) {
        try {
            // With no embedder, a paused embedder or a failed request, the note is stored with no
            // vector and a null model, so only keyword matching can find it.
            float[] vector = embedOrNull(note);
            String model = vector != null && embedder != null ? embedder.model() : null;
            // The two awaits are bounded separately, up to 10 s each, plus the embedding request
            // itself, so this call can block 20 s or more. If add fails, prune is skipped.
            await(store.add(player, name, note, vector, model, clock.getAsLong()));
            // Keep the per-player cap after every write, not only at rotation.
            await(store.prune(config.maxNotesPerPlayer(), config.retentionDays(), clock.getAsLong()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            log.warning("Long-term memory: cannot store a note (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** Cosine similarity required to forget a note from meaning alone. */
    static final double FORGET_MIN_COSINE = 0.6;
    /** Keyword overlap required to forget a note by its words. */
    static final double FORGET_MIN_KEYWORDS = 0.4;
    /** Never forget more than this many notes from one request — see {@link PlayerNotesStore}. */
    static final int FORGET_MAX_NOTES = 3;

    /**
     * Delete the notes a player asked to forget, if they are clearly about that — never throws: a
     * store failure must not break the reply.
     *
     * @return how many notes were deleted
     */
    public int forgetTopic(UUID player, String topic) {
        try {
            float[] vector = embedOrNull(topic);
            String model = vector != null && embedder != null ? embedder.model() : null;
            // The cosine 0.6, keyword 0.4 and 3-note limits are passed through; the store applies
            // them.
            return await(store.deleteMatching(player, vector, model, topic,
                    FORGET_MIN_COSINE, FORGET_MIN_KEYWORDS, FORGET_MAX_NOTES));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            log.warning("Long-term memory: cannot delete a note the player asked to forget ("
                    + e.getClass().getSimpleName() + ")");
            return 0;
        }
    }

    /** Drop notes chosen by the in-chat forget flow; never throws. */
    public int forgetNotes(UUID player, Collection<Long> noteIds) {
        try {
            return await(store.deleteIds(player, noteIds));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            log.warning("Long-term memory: cannot delete a note the player asked to forget ("
                    + e.getClass().getSimpleName() + ")");
            return 0;
        }
    }

    // --- reads/deletes for commands & forgetting --------------------------------------------

    /** The stored notes of a player. Never throws; waits bounded. */
    public List<PlayerNotesStore.Note> notesNow(UUID player) {
        try {
            return await(store.listFor(player));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            log.warning("Long-term memory: cannot read notes (" + e.getClass().getSimpleName() + ")");
            return List.of();
        }
    }

    /** Delete notes older than the retention period and over the per-player cap. */
    public CompletableFuture<Integer> prune() {
        // Unlike the waiting methods above, this and the methods below are not time-bounded, and
        // failures reach the caller through the future.
        return store.prune(config.maxNotesPerPlayer(), config.retentionDays(), clock.getAsLong());
    }

    /** Forget everything about one player. */
    public CompletableFuture<Integer> forget(UUID player) {
        return store.deleteFor(player);
    }

    /** Wipe all stored notes. */
    public CompletableFuture<Integer> forgetAll() {
        return store.deleteAll();
    }

    /** The stored notes of a player. */
    public CompletableFuture<List<PlayerNotesStore.Note>> notesOf(UUID player) {
        return store.listFor(player);
    }

    /** Players whose stored username matches {@code nameLike}. */
    public CompletableFuture<List<UUID>> findByName(String nameLike) {
        return store.findPlayersByName(nameLike);
    }

    /** Forget the notes of several players, returning the total removed. */
    public CompletableFuture<Integer> forgetMany(java.util.Collection<UUID> players) {
        // Starting from 0 means an empty collection completes at once with 0.
        CompletableFuture<Integer> total = CompletableFuture.completedFuture(0);
        for (UUID p : players) {
            // Each deleteFor starts as the loop reaches it, not after the previous one finishes;
            // if any fails, the combined total fails too. A UUID listed twice is deleted twice.
            total = total.thenCombine(store.deleteFor(p), Integer::sum);
        }
        return total;
    }

    // --- internals --------------------------------------------------------------------------

    /** Embeds {@code text}, or returns null when there is no embedder, embedding is paused after
     *  a failure, or the request fails. An InterruptedException is passed on, not degraded to a
     *  keyword query. */
    private float @Nullable [] embedOrNull(String text) throws InterruptedException {
        Embedder e = embedder;
        // embedRetryAt starts at 0, so the first call embeds; after a failure at clock t, calls
        // before t + 60,000 go straight to keywords.
        if (e == null || clock.getAsLong() < embedRetryAt) {
            return null;
        }
        try {
            return e.embed(text);
        } catch (IOException | RuntimeException ex) {
            // Concurrent failures simply overwrite the time; volatile makes the new value visible
            // to other threads.
            embedRetryAt = clock.getAsLong() + EMBED_PAUSE_MILLIS;
            log.warning("Long-term memory: the embedding request failed (" + ex.getMessage()
                    + "); using keyword matching for a minute");
            return null;
        }
    }

    private static <T> T await(CompletableFuture<T> f)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Every blocking DB wait goes through here, so the 10 s bound applies to each call
        // separately.
        return f.get(DB_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /** What {@code long-term-memory} parsed out of config.yml. */
    public record Config(boolean enabled, int extractEveryExchanges, int maxNotesPerPlayer,
                         int retentionDays, int retrievalTopK, boolean deleteOnMute, Embeddings embeddings) {

        public static Config defaults() {
            // Matches the fallbacks in load: disabled, and backend none.
            return new Config(false, 6, 20, 0, 5, true, new Embeddings("none", "", ""));
        }

        /** Parse a (possibly absent) {@code long-term-memory} section. */
        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            // e is null when the section or its embeddings subsection is absent; it is handed to
            // Cfg.string as is.
            ConfigurationSection e = s == null ? null : s.getConfigurationSection("embeddings");
            // The root locale keeps lowercasing of backend names independent of the server's
            // locale.
            String backend = Cfg.string(e, "backend", "none").toLowerCase(java.util.Locale.ROOT);
            String baseUrl = Cfg.string(e, "base-url", "");
            if (!baseUrl.isEmpty() && !baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                log.warning("long-term-memory.embeddings.base-url must be an http(s) URL; using the provider's");
                baseUrl = "";
            }
            // Ranges are inclusive: extraction every 1–1000 exchanges, 1–500 notes per player,
            // 0–36500 retention days, top-k 1–50; the last number of each is the default.
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.bounded(s, "extract-every-exchanges", 1, 1000, 6, log),
                    Cfg.bounded(s, "max-notes-per-player", 1, 500, 20, log),
                    Cfg.bounded(s, "retention-days", 0, 36500, 0, log),
                    Cfg.bounded(s, "retrieval-top-k", 1, 50, 5, log),
                    Cfg.bool(s, "delete-on-mute", true),
                    new Embeddings(backend.isEmpty() ? "none" : backend, Cfg.string(e, "model", ""), baseUrl));
        }
    }

    /** {@code backend} {@code none} means keywords only. */
    public record Embeddings(String backend, String model, String baseUrl) {
    }
}
