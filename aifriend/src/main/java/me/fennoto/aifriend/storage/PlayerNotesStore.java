package me.fennoto.aifriend.storage;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * Per-player AI memory: notes the companion keeps about a player so it can bring them up
 * in later conversations.
 *
 * <p>Retrieval is hybrid: when the query and the note were embedded with the same model,
 * score by cosine similarity; otherwise fall back to keyword overlap against the note
 * text. {@link #topNotesFor} searches multiple players at once.
 *
 * <p>{@link #prune} bounds growth both ways: notes unused for a retention window are
 * dropped, and a per-player cap keeps only the most recently used ones.
 */
public final class PlayerNotesStore {

    private static final String TABLE = Migrations.table("player_notes");
    private static final String COLUMNS = "id, player_uuid, player_name, note, embedding, "
            + "embedding_model, created_at, last_used_at, use_count";

    private final Database db;

    public record Note(long id, UUID player, String playerName, String text,
                       long createdAt, long lastUsedAt, int useCount, boolean embedded) {}

    private record Row(Note note, float @Nullable [] embedding, @Nullable String model) {}

    public PlayerNotesStore(Database db) {
        this.db = db;
    }

    /**
     * Add a note, deduplicating by player + exact (case-insensitive) text: a repeat updates
     * the existing row's timestamps instead of growing the table. Returns the note id.
     */
    public CompletableFuture<Long> add(UUID player, String playerName, String note,
                                       float @Nullable [] embedding, @Nullable String embeddingModel,
                                       long now) {
        // The duplicate check compares case-insensitively in Java over all of this player's notes.
        return db.supply(c -> {
            for (Row r : load(c, "WHERE player_uuid = ?", ps -> ps.setString(1, player.toString()))) {
                if (r.note.text().equalsIgnoreCase(note)) {
                    try (PreparedStatement ps = c.prepareStatement(
                            "UPDATE " + TABLE + " SET last_used_at = ?, player_name = ? WHERE id = ?")) {
                        ps.setLong(1, now);
                        ps.setString(2, playerName);
                        ps.setLong(3, r.note.id());
                        ps.executeUpdate();
                    }
                    // A note stored without an embedding gets its vector now.
                    if (embedding != null && r.embedding == null) {
                        try (PreparedStatement ps = c.prepareStatement(
                                "UPDATE " + TABLE + " SET embedding = ?, embedding_model = ? WHERE id = ?")) {
                            ps.setBytes(1, encode(embedding));
                            ps.setString(2, embeddingModel);
                            ps.setLong(3, r.note.id());
                            ps.executeUpdate();
                        }
                    }
                    return r.note.id();
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + TABLE + " (player_uuid, player_name, note, embedding, embedding_model, "
                            + "created_at, last_used_at, use_count) VALUES (?, ?, ?, ?, ?, ?, ?, 0)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, player.toString());
                ps.setString(2, playerName);
                ps.setString(3, note);
                if (embedding == null) {
                    ps.setNull(4, java.sql.Types.BLOB);
                    ps.setNull(5, java.sql.Types.VARCHAR);
                } else {
                    ps.setBytes(4, encode(embedding));
                    ps.setString(5, embeddingModel);
                }
                ps.setLong(6, now);
                ps.setLong(7, now);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // -1 signals that the driver returned no generated key.
                    return keys.next() ? keys.getLong(1) : -1L;
                }
            }
        });
    }

    /** The {@code k} most relevant notes across all given players, best first. */
    public CompletableFuture<List<Note>> topNotesFor(Collection<UUID> players,
                                                     float @Nullable [] queryEmbedding,
                                                     @Nullable String embeddingModel,
                                                     String queryText, int k) {
        if (players.isEmpty() || k <= 0) return CompletableFuture.completedFuture(List.of());
        // Removes duplicate players while keeping their order. The copy also means later changes
        // to the caller's collection do not affect the query.
        List<UUID> ids = List.copyOf(new LinkedHashSet<>(players));
        return db.supply(c -> {
            List<Row> rows = new ArrayList<>();
            // IN lists are chunked to at most 400 players per statement.
            for (int from = 0; from < ids.size(); from += 400) {
                List<UUID> part = ids.subList(from, Math.min(ids.size(), from + 400));
                // part is never empty here, so placeholders always matches the number of bound
                // values.
                rows.addAll(load(c, "WHERE player_uuid IN (" + placeholders(part.size()) + ")", ps -> {
                    for (int i = 0; i < part.size(); i++) ps.setString(i + 1, part.get(i).toString());
                }));
            }
            return rank(rows, queryEmbedding, embeddingModel, queryText, k);
        });
    }

    /** Refresh recency and bump the use count of the given notes. */
    public CompletableFuture<Void> markUsed(Collection<Long> noteIds, long now) {
        if (noteIds.isEmpty()) return CompletableFuture.completedFuture(null);
        List<Long> ids = List.copyOf(noteIds);
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + TABLE + " SET last_used_at = ?, use_count = use_count + 1 WHERE id = ?")) {
                // Ids are not deduplicated: an id listed twice is bumped twice. Ids with no row
                // are no-ops.
                for (long id : ids) {
                    ps.setLong(1, now);
                    ps.setLong(2, id);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    /** The most recently created notes across everyone. */
    public CompletableFuture<List<Note>> recent(int limit) {
        // A limit below 1 is raised to 1.
        return db.supply(c -> load(c, "ORDER BY created_at DESC, id DESC LIMIT " + Math.max(1, limit),
                ps -> {}).stream().map(Row::note).toList());
    }

    public CompletableFuture<Long> count() {
        return db.supply(c -> scalar(c, "SELECT COUNT(*) FROM " + TABLE, ps -> {}));
    }

    public CompletableFuture<Long> countFor(UUID player) {
        return db.supply(c -> scalar(c, "SELECT COUNT(*) FROM " + TABLE + " WHERE player_uuid = ?",
                ps -> ps.setString(1, player.toString())));
    }

    public CompletableFuture<List<Note>> listFor(UUID player) {
        return db.supply(c -> load(c,
                "WHERE player_uuid = ? ORDER BY created_at DESC, id DESC",
                ps -> ps.setString(1, player.toString())).stream().map(Row::note).toList());
    }

    /** Players with notes stored under this name (case-insensitive). */
    public CompletableFuture<List<UUID>> findPlayersByName(String name) {
        return db.supply(c -> {
            // Keeps the order in which the database returns the players while dropping repeats.
            Set<UUID> out = new LinkedHashSet<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT DISTINCT player_uuid FROM " + TABLE + " WHERE LOWER(player_name) = ?")) {
                ps.setString(1, name.toLowerCase(Locale.ROOT));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(UUID.fromString(rs.getString(1)));
                }
            }
            return List.copyOf(out);
        });
    }

    /** Drop every note held about a player. */
    public CompletableFuture<Integer> deleteFor(UUID player) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + TABLE + " WHERE player_uuid = ?")) {
                ps.setString(1, player.toString());
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Drop specific notes about a player. The owner check in the WHERE clause is a safety
     * floor: even a caller holding foreign ids can only remove that player's own rows.
     */
    public CompletableFuture<Integer> deleteIds(UUID player, Collection<Long> noteIds) {
        if (noteIds.isEmpty()) return CompletableFuture.completedFuture(0);
        // Deduplicating the ids keeps the removed count equal to the number of distinct rows
        // deleted.
        List<Long> ids = List.copyOf(new LinkedHashSet<>(noteIds));
        return db.supply(c -> {
            int removed = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + TABLE + " WHERE id = ? AND player_uuid = ?")) {
                for (long id : ids) {
                    ps.setLong(1, id);
                    ps.setString(2, player.toString());
                    removed += ps.executeUpdate();
                }
            }
            return removed;
        });
    }

    /**
     * Drop up to {@code max} of a player's notes that match {@code topic}, best matches
     * first. Mirrors {@link #topNotesFor}'s scoring: cosine (at least {@code minCosine})
     * when the query vector and the note share an embedding model, keyword overlap (at
     * least {@code minKeywords}) otherwise.
     */
    public CompletableFuture<Integer> deleteMatching(UUID player,
                                                     float @Nullable [] queryEmbedding,
                                                     @Nullable String embeddingModel,
                                                     String topic, double minCosine,
                                                     double minKeywords, int max) {
        return db.supply(c -> {
            record Hit(long id, double score) {}
            Set<String> queryWords = words(topic);
            List<Hit> hits = new ArrayList<>();
            for (Row r : load(c, "WHERE player_uuid = ?",
                    ps -> ps.setString(1, player.toString()))) {
                double score = score(r, queryEmbedding, embeddingModel, queryWords);
                // The threshold is chosen per row, because within one player some notes may be
                // scored by cosine and others by keywords.
                double floor = comparable(r, queryEmbedding, embeddingModel) ? minCosine : minKeywords;
                if (score >= floor) hits.add(new Hit(r.note.id(), score));
            }
            hits.sort(Comparator.comparingDouble(Hit::score).reversed());
            int removed = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + TABLE + " WHERE id = ?")) {
                for (Hit h : hits.subList(0, Math.min(max, hits.size()))) {
                    ps.setLong(1, h.id);
                    removed += ps.executeUpdate();
                }
            }
            return removed;
        });
    }

    public CompletableFuture<Integer> deleteAll() {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE);) {
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Keep the table bounded: drop notes unused for {@code retentionDays} (0 = keep
     * forever), then cap each player to their {@code maxPerPlayer} most-recently-used
     * notes (0 = unlimited).
     */
    public CompletableFuture<Integer> prune(int maxPerPlayer, int retentionDays, long now) {
        return db.supply(c -> {
            int removed = 0;
            if (retentionDays > 0) {
                try (PreparedStatement ps = c.prepareStatement(
                        "DELETE FROM " + TABLE + " WHERE last_used_at < ?")) {
                    // retentionDays is widened to long before multiplying. Example: 30 days gives
                    // 2,592,000,000 ms before now.
                    ps.setLong(1, now - retentionDays * 86_400_000L);
                    removed += ps.executeUpdate();
                }
            }
            if (maxPerPlayer > 0) {
                // Rank everyone's notes newest-use-first in one pass, then delete whatever
                // falls past the cap for its player. The id tie-break keeps the eviction
                // deterministic when last_used_at collides.
                Map<String, Integer> seen = new HashMap<>();
                List<Long> doomed = new ArrayList<>();
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT id, player_uuid FROM " + TABLE + " ORDER BY last_used_at DESC, id DESC");
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Counts each player's notes in recency order; the (maxPerPlayer+1)-th and
                        // later are removed. Example: a cap of 50 with 53 notes removes the 3
                        // least recently used. Rows already deleted by the retention step are not
                        // seen here.
                        if (seen.merge(rs.getString(2), 1, Integer::sum) > maxPerPlayer) {
                            doomed.add(rs.getLong(1));
                        }
                    }
                }
                // Deletes are chunked at 400 ids, the same as in topNotesFor.
                for (int from = 0; from < doomed.size(); from += 400) {
                    List<Long> part = doomed.subList(from, Math.min(doomed.size(), from + 400));
                    try (PreparedStatement ps = c.prepareStatement(
                            "DELETE FROM " + TABLE + " WHERE id IN (" + placeholders(part.size()) + ")")) {
                        for (int i = 0; i < part.size(); i++) ps.setLong(i + 1, part.get(i));
                        removed += ps.executeUpdate();
                    }
                }
            }
            return removed;
        });
    }

    // -- Ranking ------------------------------------------------------------

    /** Top-k rows by relevance, ties broken by most recent use, then newest id. */
    private static List<Note> rank(List<Row> rows, float @Nullable [] query,
                                   @Nullable String model, String queryText, int k) {
        Set<String> queryWords = words(queryText);
        record Scored(Note note, double score) {}
        List<Scored> scored = new ArrayList<>(rows.size());
        for (Row r : rows) {
            double score = score(r, query, model, queryWords);
            scored.add(new Scored(r.note, score));
        }
        scored.sort(Comparator.comparingDouble(Scored::score).reversed()
                .thenComparing(Comparator.<Scored>comparingLong(s -> s.note.lastUsedAt()).reversed())
                .thenComparing(Comparator.<Scored>comparingLong(s -> s.note.id()).reversed()));
        return scored.stream().limit(k).map(Scored::note).toList();
    }

    // Cosine only for rows embedded with the query's current model;
    // everything else is scored by keyword overlap against the note's own text.
    private static double score(Row r, float @Nullable [] query, @Nullable String model,
                                Set<String> queryWords) {
        if (query != null && r.embedding != null && comparable(r, query, model)) {
            // Negative similarity is clamped to 0, so both scoring paths fall in [0, 1] and can be
            // ranked in one sort.
            return Math.max(0.0, cosine(query, r.embedding));
        }
        return keywordScore(words(r.note.text()), queryWords);
    }

    private static boolean comparable(Row r, float @Nullable [] query, @Nullable String model) {
        // The length check matters because cosine walks a's length and indexes into b.
        return query != null && r.embedding != null && model != null && model.equals(r.model)
                && r.embedding.length == query.length;
    }

    static double cosine(float[] a, float[] b) {
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            // Accumulating in double limits rounding error over long vectors. Example: (1,0)
            // against (1,1) gives 1 / √2 ≈ 0.707.
            dot += (double) a[i] * b[i];
            na += (double) a[i] * a[i];
            nb += (double) b[i] * b[i];
        }
        // A zero vector scores 0 instead of NaN.
        return na == 0 || nb == 0 ? 0 : dot / (Math.sqrt(na) * Math.sqrt(nb));
    }

    /** Fraction of the note's significant words that appear in the query. */
    static double keywordScore(Set<String> noteWords, Set<String> queryWords) {
        if (noteWords.isEmpty() || queryWords.isEmpty()) return 0.0;
        int hits = 0;
        for (String w : noteWords) if (queryWords.contains(w)) hits++;
        // The score is normalised by the note's word count, not the query's. Example: the note
        // words {diamond, pickaxe, lost} with a query containing only "diamond" score 1/3.
        return (double) hits / noteWords.size();
    }

    /** Lowercase, accent-stripped word set of length >= 3. */
    static Set<String> words(String text) {
        // NFD splits accented letters into base letter plus combining mark, and the marks are then
        // removed. Example: "Café" becomes "cafe".
        String plain = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        Set<String> out = new HashSet<>();
        StringBuilder w = new StringBuilder();
        // Running to i == length flushes the last word. Words shorter than 3 characters, such as
        // "is", are dropped, while digits count as letters.
        for (int i = 0; i <= plain.length(); i++) {
            if (i < plain.length() && Character.isLetterOrDigit(plain.charAt(i))) {
                w.append(plain.charAt(i));
            } else {
                if (w.length() >= 3) out.add(w.toString());
                w.setLength(0);
            }
        }
        return out;
    }

    // -- SQL helpers --------------------------------------------------------

    @FunctionalInterface
    private interface Binder {
        void bind(PreparedStatement ps) throws SQLException;
    }

    /**
     * tail must start with WHERE, ORDER BY or similar, since it is appended after the table name.
     */
    private static List<Row> load(Connection c, String tail, Binder binder) throws SQLException {
        List<Row> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLUMNS + " FROM " + TABLE + " " + tail)) {
            binder.bind(ps);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    byte[] blob = rs.getBytes(5);
                    // Defensive decode: a malformed BLOB must not turn every query over the
                    // table into an exception — treat it as a note without an embedding.
                    float[] emb = blob == null || blob.length == 0 || blob.length % 4 != 0
                            ? null : decode(blob);
                    // Column indices follow the order of COLUMNS, so the two must change together.
                    out.add(new Row(new Note(rs.getLong(1), UUID.fromString(rs.getString(2)),
                            rs.getString(3), rs.getString(4), rs.getLong(7), rs.getLong(8),
                            rs.getInt(9), emb != null), emb, rs.getString(6)));
                }
            }
        }
        return out;
    }

    private static long scalar(Connection c, String sql, Binder binder) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            binder.bind(ps);
            try (ResultSet rs = ps.executeQuery()) {
                // An empty result reads as 0.
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    private static String placeholders(int n) {
        // Example: n = 3 gives "?, ?, ?". n ≤ 0 still yields one "?", so callers pass only
        // non-empty lists.
        return "?" + ", ?".repeat(Math.max(0, n - 1));
    }

    static byte[] encode(float[] v) {
        // Each float takes 4 bytes in ByteBuffer's default big-endian order. Example: a
        // 384-dimension vector becomes 1536 bytes. decode must read back in the same order.
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (float f : v) b.putFloat(f);
        return b.array();
    }

    static float[] decode(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        // Any trailing bytes beyond a multiple of 4 are ignored. load only passes lengths that are
        // exact multiples.
        float[] v = new float[bytes.length / 4];
        for (int i = 0; i < v.length; i++) v[i] = b.getFloat();
        return v;
    }
}
