package me.fennoto.aifriend.chat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * Persists the set of players who muted the bot, so it survives restarts and reloads.
 *
 * <p>A plain {@code UUID: true/false} YAML-style file; it is rewritten by {@link #flush()} only when the
 * set changed. The set is loaded lazily on first access and is safe to read from any thread.
 */
public final class OptOutStore {

    /** Typed opt-out config from the {@code opt-out} section. */
    public record Config(boolean enabled, String file) {

        /** Opt-outs off; the real values live in {@code config.yml → opt-out}. */
        public static Config defaults() {
            return new Config(false, "muted-players.yml");
        }

        /**
         * Load from the {@code opt-out} section. {@code file} must be a plain file name; a value containing
         * {@code /}, {@code \} or {@code ..} (or an empty one) resets to the default, so the opt-out store
         * can't be pointed at an arbitrary path.
         */
        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            String file = Cfg.string(s, "file", "muted-players.yml");
            // Any "..", even inside a name like "a..b", is rejected along with separators.
            if (file.isEmpty() || file.contains("/") || file.contains("\\") || file.contains("..")) {
                log.warning("opt-out.file must be a plain file name; using muted-players.yml");
                file = "muted-players.yml";
            }
            return new Config(Cfg.bool(s, "enabled", false), file);
        }
    }

    private final Path file;
    private final Logger log;
    private final Object lock = new Object();
    /** Null until the first access, when the file is read. */
    private volatile @Nullable Set<UUID> muted;
    /** True when the in-memory set diverged from disk since the last successful flush. */
    private boolean dirty;

    public OptOutStore(Path file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** Whether {@code player} has opted out. */
    public boolean isMuted(UUID player) {
        return set().contains(player);
    }

    /**
     * Set whether {@code player} is muted. Returns {@code true} if the state actually changed — marking
     * the in-memory set dirty — or {@code false} if it was already in the requested state. Persistence is
     * deferred to {@link #flush()}.
     */
    public boolean setMuted(UUID player, boolean mute) {
        Set<UUID> s = set();
        // The set is a concurrent key set, so add and remove are safe outside the lock. The change
        // result alone decides whether a write is needed.
        boolean changed = mute ? s.add(player) : s.remove(player);
        if (changed) {
            // This waits for any running flush() to release the lock, so the flag lands after
            // flush clears it and the change is written by the next flush.
            synchronized (lock) { dirty = true; }
        }
        return changed;
    }

    /** Number of opted-out players. */
    public int mutedCount() {
        return set().size();
    }

    /**
     * Atomically persist the set now if it changed since the last successful flush. Returns {@code true} on
     * success or no-op, {@code false} on an I/O error (logged). A failed write stays dirty, so the next
     * flush retries it.
     */
    public boolean flush() {
        Set<UUID> s = set();
        synchronized (lock) {
            // An unchanged set reports success without touching the disk.
            if (!dirty) return true;
            List<String> lines = new ArrayList<>();
            lines.add("# AI Friend: players who muted the bot (managed by the plugin)");
            new TreeSet<>(s).forEach(id -> lines.add(id + ": true")); // sorted → stable diffs, full UUID as the map key
            // Write to a temp file and move it over the real one, so a crash mid-write can't truncate it.
            // Clear dirty only after the move so a transient write error doesn't lose the change.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try {
                Path dir = file.toAbsolutePath().getParent();
                // Creates a missing data folder before the temp file is written into it.
                if (dir != null) Files.createDirectories(dir);
                Files.write(tmp, lines, StandardCharsets.UTF_8);
                try {
                    // ATOMIC_MOVE is tried first, falling back to a plain replace on file systems
                    // that can't move atomically.
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException amns) {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                }
                dirty = false;
                return true;
            } catch (IOException e) {
                // A failed write leaves dirty true and the temp file possibly in place, and the
                // next flush() overwrites both.
                log.warning("Could not save " + this.file.getFileName() + ": " + e.getMessage());
                return false;
            }
        }
    }

    /** The live set, loaded from disk on first access (thread-safe). */
    private Set<UUID> set() {
        Set<UUID> s = muted;
        if (s != null) return s;
        synchronized (lock) {
            // The check is repeated under the lock so two threads racing on first access read the
            // file only once.
            if (muted == null) muted = load();
            return muted;
        }
    }

    /** Parse the file into a set; tolerant — an unreadable file means an empty list, bad lines are skipped. */
    private Set<UUID> load() {
        // A concurrent set lets setMuted() change it from any thread without holding the lock.
        Set<UUID> out = ConcurrentHashMap.newKeySet();
        // A missing file is the normal first-run case: the set starts empty and no warning is
        // logged.
        if (!Files.isRegularFile(file)) return out;
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            log.warning(file.getFileName() + " is unreadable (" + e.getMessage()
                    + "); starting with an empty list");
            // After quarantine the set is empty and not dirty, so nothing is written until a
            // player's state changes.
            quarantine();
            return out;
        }
        int bad = 0;
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // UUIDs contain no colon, so the last colon separates the key from the value, and
            // colon <= 0 means there is no key.
            int colon = line.lastIndexOf(':');
            if (colon <= 0) {
                bad++;
                continue;
            }
            // Quotes are removed so both "uuid": true and 'uuid': true parse.
            String key = line.substring(0, colon).strip().replace("\"", "").replace("'", "");
            String value = line.substring(colon + 1).strip();
            try {
                UUID id = UUID.fromString(key);
                // A "false" row is valid but not stored. It disappears at the next flush(), which
                // writes only true rows.
                if (value.equalsIgnoreCase("true")) {
                    out.add(id);
                } else if (!value.equalsIgnoreCase("false")) {
                    bad++; // malformed value isn't a clean opt-out
                }
            } catch (IllegalArgumentException e) {
                bad++; // skip non-UUID rows instead of throwing
            }
        }
        if (bad > 0) {
            log.warning(file.getFileName() + ": skipped " + bad + " unreadable line(s)");
        }
        return out;
    }

    /**
     * Move a file we couldn't read out of the way (to {@code *.corrupt}), so a later {@link #flush()}
     * doesn't overwrite it and operators can recover it by hand.
     */
    private void quarantine() {
        try {
            // REPLACE_EXISTING means an older .corrupt copy is overwritten by the newest
            // unreadable file.
            Files.move(file, file.resolveSibling(file.getFileName() + ".corrupt"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException m) {
            log.warning("Could not move the damaged file aside: " + m.getMessage());
        }
    }
}
