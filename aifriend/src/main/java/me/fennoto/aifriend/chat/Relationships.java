package me.fennoto.aifriend.chat;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import me.fennoto.aifriend.ai.Text;
import me.fennoto.aifriend.storage.RelationshipStore;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * How well the bot knows each player.
 *
 * <p>Tracks how often each player has spoken to the bot, since when, and what
 * nickname the bot uses for them, so the model can be told how much history sits
 * behind each player. Entries can be persisted to a {@link RelationshipStore}.
 *
 * <p>The level is computed from the number of interactions rather than assigned.
 */
public final class Relationships {

    /**
     * An acquaintance, in order. "Is the player a regular" is expressed as a
     * comparison of these values.
     */
    public enum Level {
        /**
         * Declaration order is the ranking, because levels are compared by order. A new level must
         * be inserted in its place.
         */
        STRANGER,
        ACQUAINTANCE,
        REGULAR,
        FRIEND
    }

    /**
     * When someone crosses from one rank to the next, counted in interactions.
     *
     * @param enabled            master switch
     * @param acquaintanceAfter  interactions before the bot has met the player
     * @param regularAfter       before it treats them as somebody it talks to often
     * @param friendAfter        before they count as a friend
     * @param nicknames          whether nicknames are allowed
     */
    public record Config(
            boolean enabled,
            int acquaintanceAfter,
            int regularAfter,
            int friendAfter,
            boolean nicknames
    ) {

        public static Config defaults() {
            // Disabled by default, with thresholds 5, 25, 80 and nicknames allowed.
            return new Config(false, 5, 25, 80, true);
        }

        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            // Each threshold is bounded on its own here; their ordering is only checked below.
            int acquaintance = Cfg.bounded(s, "acquaintance-after", 1, 100_000, 5, log);
            int regular = Cfg.bounded(s, "regular-after", 1, 100_000, 25, log);
            int friend = Cfg.bounded(s, "friend-after", 1, 100_000, 80, log);

            // Out-of-order thresholds would mean a player could be a friend without
            // being an acquaintance, which the ordering itself cannot represent.
            if (acquaintance >= regular || regular >= friend) {
                log.warning("relationships: acquaintance-after < regular-after < friend-after"
                        + " must hold; using 5, 25, 80");
                acquaintance = 5;
                regular = 25;
                friend = 80;
            }
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    acquaintance,
                    regular,
                    friend,
                    Cfg.bool(s, "nicknames", true));
        }

        /** The level a player with this many interactions has reached. */
        public Level levelFor(int interactions) {
            // Checked from the highest level down, so the first threshold met wins. With the
            // defaults, 30 interactions give REGULAR.
            if (interactions >= friendAfter) {
                return Level.FRIEND;
            }
            if (interactions >= regularAfter) {
                return Level.REGULAR;
            }
            if (interactions >= acquaintanceAfter) {
                return Level.ACQUAINTANCE;
            }
            return Level.STRANGER;
        }
    }

    /**
     * What is known about one player.
     *
     * @param name         last seen name, used by {@link #findByName}
     * @param nickname     what the bot calls them, or {@code null} for their real name
     */
    public record Entry(
            UUID player,
            String name,
            int interactions,
            long firstSeen,
            long lastSeen,
            @Nullable String nickname
    ) {
    }

    /**
     * What the bot knows about a player right now.
     *
     * @param level        how close the relationship is
     * @param knownDays    whole days since the bot first saw them
     * @param nickname     what the bot calls them, or {@code null}
     * @param interactions how many interactions are recorded for them
     */
    public record View(Level level, long knownDays, @Nullable String nickname, int interactions) {
    }

    /**
     * Concurrent maps, because none of these methods are synchronized.
     */
    private final ConcurrentHashMap<UUID, Entry> entries = new ConcurrentHashMap<>();
    /** Ids whose entries changed since the last flush and still have to be saved. */
    private final ConcurrentHashMap<UUID, Boolean> dirty = new ConcurrentHashMap<>();
    /** Ids forgotten since the last flush: their rows must be deleted from the store. */
    private final ConcurrentHashMap<UUID, Boolean> deleted = new ConcurrentHashMap<>();
    /** Set by {@link #forgetAll}: the next flush clears the store outright instead
     *  of deleting ids one by one. */
    private volatile boolean wipe;

    /**
     * Stays false if loadAll throws, so load can be retried.
     */
    private volatile boolean loaded;

    /** Where this is persisted to; {@code null} = memory only, lost on restart. */
    private volatile @Nullable RelationshipStore store;

    /**
     * Point persistence at a store. When the entries were already loaded, every
     * known entry is marked dirty so that it gets written to the new store.
     */
    public void attach(@Nullable RelationshipStore store) {
        this.store = store;
        if (store != null && loaded) {
            // Every entry is marked, even unchanged ones, so the new store gets the full set.
            entries.keySet().forEach(id -> dirty.put(id, Boolean.TRUE));
        }
    }

    /** Whether anything survives a restart. */
    public boolean persistent() {
        return store != null;
    }

    /**
     * Load the stored relationships into memory, once.
     *
     * <p>Anything observed before this finishes is not lost - it is merged in rather
     * than overwritten, so the first message a player sends after a restart cannot
     * reset them to a stranger.
     */
    public void load() throws SQLException {
        // Read once, so a concurrent attach cannot swap the store partway through the load.
        RelationshipStore s = this.store;
        if (s == null || loaded) {
            return;
        }
        List<Entry> rows = s.loadAll();
        loaded = true;
        for (Entry stored : rows) {
            if (deleted.containsKey(stored.player())) {
                continue; // forgotten while we were loading; do not resurrect it
            }
            // An id not yet in memory takes the stored entry as is. Otherwise the counts are
            // added: 3 interactions this run plus 40 stored gives 43.
            entries.merge(
                    stored.player(),
                    stored,
                    (mine, old) -> new Entry(
                            mine.player(),
                            // Observed now, so this is the freshest name there is.
                            mine.name(),
                            // This run's interactions plus the stored history.
                            mine.interactions() + old.interactions(),
                            Math.min(mine.firstSeen(), old.firstSeen()),
                            Math.max(mine.lastSeen(), old.lastSeen()),
                            // A nickname set this run wins over the stored one.
                            mine.nickname() != null ? mine.nickname() : old.nickname()));
        }
    }

    /**
     * Note that this player spoke to us.
     *
     * @param now epoch millis
     */
    public void interaction(UUID player, String name, long now) {
        // New players are not tracked once the cap is reached, so the map cannot
        // grow without bound.
        if (entries.size() >= MAX_ENTRIES && !entries.containsKey(player)) {
            return;
        }
        // compute is atomic per key. Interactions saturate at Integer.MAX_VALUE instead of
        // wrapping negative. firstSeen and nickname are kept, while name and lastSeen are
        // refreshed.
        entries.compute(
                player,
                (id, e) -> e == null
                        ? new Entry(id, name, 1, now, now, null)
                        : new Entry(
                                id,
                                name,
                                e.interactions() == Integer.MAX_VALUE ? e.interactions() : e.interactions() + 1,
                                e.firstSeen(),
                                now,
                                e.nickname()));
        // Marked dirty only after the entry is stored, so a flush that picks up the id finds the
        // new entry.
        dirty.put(player, Boolean.TRUE);
    }

    /** Everything known about a player, for the prompt. STRANGER when never met. */
    public View view(UUID player, long now, Config config) {
        Entry e = entries.get(player);
        if (e == null) {
            return new View(Level.STRANGER, 0L, null, 0);
        }
        // Integer division rounds down, so 36 hours known is 1 day. Math.max keeps a clock earlier
        // than firstSeen from giving negative days.
        return new View(
                config.levelFor(e.interactions()),
                Math.max(0, (now - e.firstSeen()) / DAY_MS),
                e.nickname(),
                e.interactions());
    }

    /** What the bot calls this player, or {@code null}. */
    public @Nullable String nickname(UUID player) {
        Entry e = entries.get(player);
        return e == null ? null : e.nickname();
    }

    /**
     * Set or clear a player's nickname.
     *
     * <p>Creates the entry when it does not exist yet, with no interactions.
     */
    public void setNickname(UUID player, String name, @Nullable String nickname, long now) {
        // Interactions and both timestamps are kept; only name and nickname change. A null
        // nickname clears it.
        entries.compute(
                player,
                (id, e) -> e == null
                        ? new Entry(id, name, 0, now, now, nickname)
                        : new Entry(id, name, e.interactions(), e.firstSeen(), e.lastSeen(), nickname));
        dirty.put(player, Boolean.TRUE);
    }

    /**
     * Reduce a model-supplied nickname to something safe to show in chat and store:
     * only letters, digits and {@code _ - . '} are kept, runs of whitespace become
     * one space, and the result is capped at {@link #MAX_NICKNAME} characters.
     *
     * @return the cleaned nickname, or {@code null} when nothing usable remains
     */
    public static @Nullable String sanitizeNickname(String raw) {
        StringBuilder out = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < raw.length() && out.length() < MAX_NICKNAME; i++) {
            char c = raw.charAt(i);
            // The check works per UTF-16 char, so characters stored as surrogate pairs are
            // dropped. Other characters are dropped without leaving a gap: "  Bob   the!Great "
            // becomes "Bob theGreat".
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '\'') {
                // Leading whitespace never yields a space because out is still empty. Trailing
                // whitespace only sets the flag and is never appended.
                if (space && !out.isEmpty()) {
                    out.append(' ');
                }
                space = false;
                out.append(c);
            } else if (Character.isWhitespace(c)) {
                space = true; // collapse runs of whitespace into one space
            }
        }
        // A space and a letter may both be appended at the last step, so cut to the cap once more.
        String s = Text.cut(out.toString(), MAX_NICKNAME).strip();
        return s.isEmpty() ? null : s;
    }

    /**
     * Known players whose last seen name matches, case-insensitively.
     *
     * <p>A list, not an entry, because two different accounts can share a name.
     */
    public List<UUID> findByName(String name) {
        List<UUID> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            // A linear scan over every tracked entry.
            if (e.name().equalsIgnoreCase(name)) {
                out.add(e.player());
            }
        }
        return out;
    }

    /** How many players are known at all, online or not. */
    public int size() {
        return entries.size();
    }

    /**
     * Drop one player's relationship.
     *
     * @return whether there was anything to drop
     */
    public boolean forget(UUID player) {
        boolean had = entries.remove(player) != null;
        // A forgotten id has nothing left to save.
        dirty.remove(player);
        // Even one we never knew gets a delete queued: it may still have a row
        // in the store.
        deleted.put(player, Boolean.TRUE);
        return had;
    }

    /**
     * Drop everybody.
     *
     * @return how many relationships were dropped
     */
    public int forgetAll() {
        // Counts in-memory entries only. Rows in the store that were never loaded are wiped too,
        // but are not counted.
        int n = entries.size();
        entries.clear();
        dirty.clear();
        // Queued per-id deletes are covered by the wipe.
        deleted.clear();
        // The next flush clears the whole store instead of deleting ids one by one.
        wipe = true;
        return n;
    }

    /**
     * Save what changed, and drop the stored rows for anybody {@link #forget forgotten}.
     * A no-op without a store.
     *
     * <p>Safe to call again after a failure: every entry that could not be saved is
     * back in the dirty set.
     */
    public void flush() throws SQLException {
        RelationshipStore s = this.store;
        if (s == null) {
            return;
        }
        // The wipe runs before deletes and saves, so entries observed after forgetAll are written
        // into the emptied store. wipe is reset only after deleteAll succeeds, so a failed wipe is
        // retried on the next flush.
        if (wipe) {
            s.deleteAll();
            wipe = false;
        }
        List<UUID> gone = new ArrayList<>(deleted.keySet());
        if (!gone.isEmpty()) {
            s.delete(gone);
            // Ids leave the queue only after the delete succeeds; on failure they stay queued.
            gone.forEach(deleted::remove);
        }
        List<Entry> changed = new ArrayList<>();
        // Iterates over a copy of the keys. remove() claims each id, so two concurrent flushes
        // never both save the same entry.
        for (UUID id : new ArrayList<>(dirty.keySet())) {
            // The id is claimed before the entry is read, so a change made after the read marks it
            // dirty again for the next flush.
            if (dirty.remove(id) == null) continue;
            Entry e = entries.get(id);
            // An entry that is gone (forgotten) has nothing left to persist.
            if (e != null) {
                changed.add(e);
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        try {
            s.save(changed);
        } catch (SQLException | RuntimeException e) {
            // Nothing was saved: everything still known goes back into the dirty set.
            for (Entry c : changed) {
                if (entries.containsKey(c.player())) {
                    dirty.put(c.player(), Boolean.TRUE);
                }
            }
            throw e;
        }
    }

    /** A snapshot copy of all entries, in no particular order. */
    public Collection<Entry> all() {
        // List.copyOf gives an unmodifiable snapshot, unaffected by later changes to the map.
        return List.copyOf(entries.values());
    }

    /** Maximum length of a sanitized nickname. */
    static final int MAX_NICKNAME = 24;

    /** Bound on tracked players. */
    static final int MAX_ENTRIES = 50_000;

    /**
     * 24 * 60 * 60 * 1000 milliseconds.
     */
    static final long DAY_MS = 86_400_000L;
}
