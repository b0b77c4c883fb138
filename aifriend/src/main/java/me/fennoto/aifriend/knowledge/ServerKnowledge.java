package me.fennoto.aifriend.knowledge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Logger;

import me.fennoto.aifriend.chat.Cfg;
import me.fennoto.aifriend.config.Settings;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * <b>Per-server knowledge</b> (config section {@code knowledge}): a plain text file in
 * the plugin folder, the facts added with {@code /aifriend teach}, the approved learned
 * facts and, optionally, the bot's self-knowledge, merged into one {@link KnowledgeBase}
 * that is searched for entries relevant to a question.
 *
 * <p>Opt-in ({@code enabled: false} by default); {@link #load} re-reads the files.
 */
public final class ServerKnowledge {

    /** Cap on facts in the taught file. */
    public static final int MAX_TAUGHT = 500;
    /** Cap on a single taught fact's length (chars). */
    public static final int MAX_TAUGHT_CHARS = 400;

    /**
     * Knowledge config, including the settings of the learned-facts layer.
     */
    public record Config(boolean enabled, String file, int maxEntries, int maxChars, boolean selfKnowledge,
            LearnedFacts.Config learning) {

        /** The file used when the config leaves it blank. */
        public static final String DEFAULT_FILE = "knowledge.txt";

        /** The taught-facts file name (used to guard a {@code knowledge.file} set to it). */
        public static final String TAUGHT_FILE = "knowledge-taught.txt";

        public Config(boolean enabled, String file, int maxEntries, int maxChars, boolean selfKnowledge) {
            this(enabled, file, maxEntries, maxChars, selfKnowledge, LearnedFacts.Config.defaults());
        }

        /** Off by default — the plugin ships no facts, the admin writes their own. */
        public static Config defaults() {
            return new Config(false, DEFAULT_FILE, 3, 1200, true);
        }

        /** Learning only runs while the knowledge feature itself is on. */
        public boolean learningOn() {
            return enabled && learning.enabled();
        }

        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            String file = Cfg.string(s, "file", DEFAULT_FILE);
            // Only a bare file name is accepted, so folder.resolve cannot escape the plugin
            // folder. The taught file is refused too, because it is always read separately and
            // would otherwise be loaded and counted twice. An empty name also falls back to the
            // default.
            if (file.isEmpty() || file.contains("/") || file.contains("\\") || file.contains("..")
                    || file.equals(TAUGHT_FILE)) {
                log.warning("knowledge.file must be a plain file name inside the plugin folder"
                        + " (not " + TAUGHT_FILE + "); using " + DEFAULT_FILE);
                file = DEFAULT_FILE;
            }
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    file,
                    Cfg.bounded(s, "max-entries-per-request", 1, 10, 3, log),
                    Cfg.bounded(s, "max-chars-per-request", 200, 6000, 1200, log),
                    Cfg.bool(s, "self-knowledge", true),
                    LearnedFacts.Config.load(s == null ? null : s.getConfigurationSection("learning"), log));
        }
    }

    private final Path folder;
    private final Logger log;
    /**
     * The merged base is rebuilt and then swapped in with one volatile write, so readers always
     * see either the previous pool or the new one, never a half-built one.
     */
    private volatile KnowledgeBase base = KnowledgeBase.empty();

    /**
     * Just the admin-authored entries (the knowledge file and the taught file),
     * <b>without</b> the learned facts and self-knowledge layered into {@link #base}.
     * Read by {@link #adminRelated} and {@link #knownByAdmin}.
     */
    private volatile KnowledgeBase fileBase = KnowledgeBase.empty();
    /** What the model figured out by itself — see {@link LearnedFacts}. */
    private final LearnedFacts learned;
    /** How many learned facts are currently in the retrievable layer (for monitoring). */
    private volatile int learnedEntries;
    /** The settings of the last {@link #load}, reused by {@link #refreshLearned}. */
    private volatile @Nullable Settings lastSettings;
    private volatile int fileEntries;
    private volatile int selfEntries;

    /** Serialises the taught-file read-modify-write ({@link #teach} / {@link #forgetTaught}). */
    private final Object taughtLock = new Object();

    public ServerKnowledge(Path folder, Logger log) {
        this(folder, log, System::currentTimeMillis);
    }

    /** Takes the clock used by {@link LearnedFacts}. */
    public ServerKnowledge(Path folder, Logger log, java.util.function.LongSupplier now) {
        this.folder = folder;
        this.log = log;
        this.learned = new LearnedFacts(folder, log, now);
    }

    /** (Re)loads the knowledge file (self-knowledge included per its own toggle) — part of {@code /aifriend reload}. */
    public synchronized void load(Settings settings) {
        this.lastSettings = settings;
        Config c = settings.features().knowledge();
        // When the feature is off, every layer and count is cleared. adminRelated and knownByAdmin
        // do not check the enabled flag, so they rely on fileBase being empty here.
        if (!c.enabled()) {
            base = KnowledgeBase.empty();
            fileBase = KnowledgeBase.empty();
            fileEntries = 0;
            selfEntries = 0;
            learnedEntries = 0;
            return;
        }
        // The learned store must be read before learnedBase lists its approved facts below.
        if (c.learningOn()) learned.load();

        java.util.List<KnowledgeBase> parts = new java.util.ArrayList<>();
        Path file = folder.resolve(c.file());
        // The sample is written only when the file is missing; copySample uses CREATE_NEW, so an
        // existing file is never overwritten.
        if (!Files.exists(file)) copySample(file);
        KnowledgeBase fromFile = parseFile(file, c.file());
        fileEntries = fromFile.size();
        parts.add(fromFile);
        // …then the facts /aifriend teach wrote — the same pool, knowledge.file style.
        KnowledgeBase taught = parseFile(folder.resolve(Config.TAUGHT_FILE), Config.TAUGHT_FILE);
        parts.add(taught);
        fileEntries += taught.size();
        // The admins' facts alone, before the learned and self-knowledge layers are added.
        fileBase = KnowledgeBase.of(java.util.List.copyOf(parts));
        // The approved learned facts join the pool.
        KnowledgeBase approved = learnedBase(c);
        learnedEntries = approved.size();
        parts.add(approved);
        KnowledgeBase self = KnowledgeBase.empty();
        if (c.selfKnowledge()) {
            self = KnowledgeBase.of(java.util.List.of(
                    KnowledgeBase.parse(resource("/self-knowledge.txt"), "self-knowledge", log),
                    KnowledgeBase.parse(SelfKnowledge.status(settings), "self-knowledge", log)));
            parts.add(self);
        }
        // This stays 0 when self-knowledge is off, because self is still the empty base.
        selfEntries = self.size();
        base = KnowledgeBase.of(parts);
    }

    /**
     * The retrievable layer for the model-learned facts: the approved records'
     * text as one more {@link KnowledgeBase}; empty while learning is off.
     */
    private KnowledgeBase learnedBase(Config c) {
        if (!c.learningOn()) return KnowledgeBase.empty();
        // Approved facts are joined with blank lines, the same one-fact-per-paragraph layout the
        // taught file uses.
        StringBuilder text = new StringBuilder();
        for (LearnedFacts.Fact fact : learned.list(LearnedFacts.Status.APPROVED)) {
            text.append(fact.text()).append("\n\n");
        }
        return KnowledgeBase.parse(text.toString(), "knowledge-learned.json", log);
    }

    /**
     * Re-merges just the model-learned layer into the live base, reusing the
     * admin-authored entries from the last {@link #load} instead of re-reading the files.
     */
    public synchronized void refreshLearned() {
        // lastSettings is read once into a local. Nothing happens before the first load or while
        // the feature is off. fileEntries and selfEntries are left as they were.
        Settings s = lastSettings;
        if (s == null || !s.features().knowledge().enabled()) return;
        java.util.List<KnowledgeBase> parts = new java.util.ArrayList<>();
        parts.add(fileBase);
        KnowledgeBase approved = learnedBase(s.features().knowledge());
        learnedEntries = approved.size();
        parts.add(approved);
        // Self-knowledge is rebuilt from the settings of the last load, not from any newer ones.
        if (s.features().knowledge().selfKnowledge()) {
            parts.add(KnowledgeBase.parse(resource("/self-knowledge.txt"), "self-knowledge", log));
            parts.add(KnowledgeBase.parse(SelfKnowledge.status(s), "self-knowledge", log));
        }
        base = KnowledgeBase.of(parts);
    }

    /** The learned-facts store. */
    public LearnedFacts learned() {
        return learned;
    }

    /** How many learned facts are currently in the retrievable layer. */
    public int learnedEntries() {
        return learnedEntries;
    }

    /**
     * The <b>admin-authored</b> entries retrieved for {@code query}, as readable lines —
     * the taught facts and the knowledge file, but <b>not</b> the learned facts or the
     * self-knowledge reference.
     */
    public java.util.List<String> adminRelated(String query, Config config) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Only the knowledge file and the taught file are searched, with the same entry and
        // character limits as the full pool.
        for (KnowledgeBase.Entry e : fileBase.retrieve(query, config.maxEntries(), config.maxChars())) {
            out.add(e.title().isEmpty() ? e.text() : e.title() + ": " + e.text());
        }
        return out;
    }

    /**
     * Whether an admin-authored entry already says the same as {@code candidate},
     * compared by its text alone or by its title and text together.
     */
    public boolean knownByAdmin(String candidate) {
        for (KnowledgeBase.Entry e : fileBase.entries()) {
            // A titled entry is matched both by its text alone and by its title and text together,
            // so either phrasing counts as already known.
            if (LearnedFacts.same(e.text(), candidate)
                    || (!e.title().isEmpty() && LearnedFacts.same(e.title() + " " + e.text(), candidate))) {
                return true;
            }
        }
        return false;
    }

    /** Reads one knowledge file, treating an oversized one as absent. */
    private KnowledgeBase parseFile(Path file, String name) {
        try {
            if (!Files.exists(file)) return KnowledgeBase.empty();
            // 512 * 1024 = 524,288 bytes. The size is checked before reading, so an oversized file
            // is never loaded into memory.
            if (Files.size(file) > 512 * 1024) {
                log.warning("Knowledge file " + name + " is larger than 512 KB and was ignored");
                return KnowledgeBase.empty();
            }
            return KnowledgeBase.parse(Files.readString(file, StandardCharsets.UTF_8), name, log);
        } catch (IOException e) {
            log.warning("Cannot read " + name + " (" + e.getClass().getSimpleName() + ")");
            return KnowledgeBase.empty();
        }
    }

    /** Writes the bundled sample knowledge file on first run (never overwrites). */
    private void copySample(Path target) {
        try {
            Files.createDirectories(folder);
            Files.writeString(target, resource("/knowledge-sample.txt"), StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE_NEW);
        } catch (IOException e) {
            log.warning("Cannot create the sample knowledge file (" + e.getClass().getSimpleName() + ")");
        }
    }

    private static String resource(String path) {
        try (InputStream in = ServerKnowledge.class.getResourceAsStream(path)) {
            // A missing resource yields an empty string, which then parses to no entries.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The entries retrieved for {@code query} from the whole pool. Empty when the
     * feature is off.
     */
    public List<KnowledgeBase.Entry> retrieve(String query, Config config) {
        if (!config.enabled()) return java.util.List.of();
        return base.retrieve(query, config.maxEntries(), config.maxChars());
    }

    /** File + taught facts currently loaded (self-knowledge counted separately). */
    public int fileEntries() {
        return fileEntries;
    }

    /** Self-knowledge entries currently loaded. */
    public int selfEntries() {
        return selfEntries;
    }

    // ===== On-the-fly teaching (/aifriend teach) =====

    /**
     * Outcome of {@link #teach}.
     */
    public enum TeachResult {
        /** Appended and the knowledge reloaded. */
        ADDED,
        /** Nothing to save after trimming whitespace / a leading {@code //}. */
        EMPTY,
        /** Longer than {@link #MAX_TAUGHT_CHARS}. */
        TOO_LONG,
        /** {@link #MAX_TAUGHT} facts already stored — remove one first. */
        FULL,
        /** The file could not be written (disk error) — nothing changed. */
        ERROR
    }

    /**
     * Appends a fact to {@code knowledge-taught.txt} and reloads the knowledge. Line
     * breaks and {@code #} characters become spaces so one call is exactly one fact.
     * The append is serialised (two calls must not read the same count and both squeeze
     * in) and goes through a temp file + move so the taught file is never left half-written.
     */
    public TeachResult teach(String raw, Settings settings) {
        // Newlines would split one fact across several lines, and taught() reads line by line.
        // Example: "a\n#b  c" becomes "a b c".
        String text = raw.replaceAll("[\\r\\n#]+", " ").replaceAll("\\s+", " ").strip();
        // taught() skips lines starting with "//" as comments, so a fact kept with that prefix
        // would be saved and then never read back.
        if (text.startsWith("//")) text = text.substring(2).strip();
        if (text.isEmpty()) return TeachResult.EMPTY;
        // The length limit applies to the normalised text, not the raw input.
        if (text.length() > MAX_TAUGHT_CHARS) return TeachResult.TOO_LONG;
        synchronized (taughtLock) {
            // The count is read and the fact appended under the same lock, so two concurrent calls
            // cannot both pass the limit check. The monitor is reentrant, so taught() can take it
            // again.
            java.util.List<String> all = taught();
            if (all.size() >= MAX_TAUGHT) return TeachResult.FULL;
            all.add(text);
            if (!write(all)) return TeachResult.ERROR;
        }
        // The reload runs after taughtLock is released, so the knowledge lock and the taught lock
        // are never held together.
        load(settings);
        return TeachResult.ADDED;
    }

    /** The facts currently stored in the taught file, in file order (empty if it does not exist). */
    public java.util.List<String> taught() {
        // Each non-empty, non-comment line counts as one fact. A fact an admin wraps over several
        // lines shows up here, and is numbered, as several facts.
        synchronized (taughtLock) {
            Path file = folder.resolve(Config.TAUGHT_FILE);
            java.util.List<String> out = new java.util.ArrayList<>();
            try {
                if (Files.exists(file)) {
                    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                        String t = line.strip();
                        if (!t.isEmpty() && !t.startsWith("//")) out.add(t);
                    }
                }
            } catch (IOException e) {
                log.warning("Cannot read " + Config.TAUGHT_FILE + " (" + e.getClass().getSimpleName() + ")");
            }
            return out;
        }
    }

    /**
     * Removes the taught fact numbered {@code number} (1-based, the order of {@link #taught})
     * and reloads the knowledge. Returns the removed fact, or null when the number is out of
     * range / the file cannot be written. Serialised with {@link #teach} and goes through
     * temp+move so the file is never left half-written.
     */
    public @Nullable String forgetTaught(int number, Settings settings) {
        String removed;
        synchronized (taughtLock) {
            java.util.List<String> all = taught();
            // Numbers are 1-based: 1 removes the first fact, and 0 or anything above the count
            // returns null.
            if (number < 1 || number > all.size()) return null;
            removed = all.remove(number - 1);
            // If the write fails, the file on disk is unchanged; only this in-memory list lost the
            // fact.
            if (!write(all)) return null;
        }
        load(settings);
        return removed;
    }

    /**
     * Rewrites the taught file from {@code facts} (one per paragraph), temp+move. False on a
     * disk error — {@code knowledge-taught.txt} is never left half-written. Private: every
     * caller holds {@link #taughtLock}.
     */
    private boolean write(java.util.List<String> facts) {
        Path file = folder.resolve(Config.TAUGHT_FILE);
        Path tmp = folder.resolve(Config.TAUGHT_FILE + ".tmp");
        try {
            Files.createDirectories(folder);
            Files.writeString(tmp,
                    "// Facts added with /aifriend teach. One per paragraph; you can edit this file.\n\n"
                            + String.join("\n\n", facts) + (facts.isEmpty() ? "" : "\n"),
                    StandardCharsets.UTF_8);
            // The temp file sits in the same folder, and the move replaces the old file in one
            // step.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            log.warning("Cannot write " + Config.TAUGHT_FILE + " (" + e.getClass().getSimpleName() + ")");
            return false;
        }
    }
}
