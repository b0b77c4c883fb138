package me.fennoto.aifriend.knowledge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.logging.Logger;

import me.fennoto.aifriend.chat.Cfg;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * The facts the bot picked up from the chat and their life cycle.
 *
 * <p>A fact starts as a candidate, becomes pending (or approved with
 * auto-approve) once it was mentioned often enough, and is then approved,
 * disabled or rejected by an admin. Rejected facts are kept so they are not
 * proposed again. Decisions are recorded in the {@code decided-by} field of
 * the fact itself.
 *
 * <p>The store is kept in memory and written to {@value #FILE} after every
 * change.
 */
public final class LearnedFacts {

	public static final String FILE = "knowledge-learned.json";

	/** Facts shorter than this are ignored. */
	public static final int MIN_FACT_LENGTH = 8;
	/** Facts longer than this get rejected rather than cut. */
	public static final int MAX_FACT_LENGTH = 200;
	/** Cap on stored facts; at the cap the oldest candidate makes room for a new one. */
	static final int MAX_FACTS = 1000;
	/** Players remembered per fact; the mentions keep counting past this. */
	static final int MAX_PLAYERS_KEPT = 5;
	/** Token-overlap (Jaccard) from which two fact texts are treated as the same fact. */
	static final double SAME_JACCARD = 0.6;
	/**
	 * When the shorter fact's own tokens are mostly contained in the larger one ({@code intersection /
	 * smaller}, here as a fraction) it is the same fact said in fewer words.
	 */
	static final double SAME_CONTAINED = 0.85;

	/**
	 * Reads the {@code knowledge.learning.*} section of the config.
	 *
	 * @param enabled whether the extractor runs
	 * @param extractEveryExchanges how many exchanges between two extraction passes
	 * @param minMentions how often a fact must turn up before it is promoted
	 * @param autoApprove whether such a candidate goes straight to APPROVED instead of waiting for a decision; an automatic decision is recorded as {@code auto} in {@code decided-by}
	 * @param candidateDays how long a candidate not seen again is kept
	 * @param notifyAdmins whether to tell admins when something is waiting
	 */
	public record Config(
		boolean enabled,
		int extractEveryExchanges,
		int minMentions,
		boolean autoApprove,
		int candidateDays,
		boolean notifyAdmins) {

		/** @return the defaults: off, and facts wait for an admin's approval */
		public static Config defaults() {
			// These values match the fallbacks in load; change both together.
			return new Config(false, 6, 2, false, 30, true);
		}

		/**
		 * Reads the section, substituting defaults for missing keys.
		 *
		 * @param s the {@code knowledge.learning} section; {@code null} means all defaults
		 * @param log where warnings about out-of-range values go
		 * @return the config
		 */
		public static Config load(@org.jspecify.annotations.Nullable ConfigurationSection s, java.util.logging.Logger log) {
			return new Config(
				Cfg.bool(s, "enabled", false),
				Cfg.bounded(s, "extract-every-exchanges", 1, 1000, 6, log),
				Cfg.bounded(s, "min-mentions", 1, 50, 2, log),
				Cfg.bool(s, "auto-approve", false),
				Cfg.bounded(s, "forget-candidates-after-days", 1, 3650, 30, log),
				Cfg.bool(s, "notify-admins", true));
		}
	}

	/**
	 * Lifecycle status of a learned fact.
	 */
	public enum Status {
		/** Seen, but not yet mentioned the threshold number of times. */
		CANDIDATE,
		/** Confirmed but waiting for an admin decision. */
		PENDING,
		/** Approved for the bot to use. */
		APPROVED,
		/** Explicitly disabled by an admin. */
		DISABLED,
		/** Rejected; kept so it is not proposed again. */
		REJECTED
	}

	/**
	 * One stored fact.
	 *
	 * @param id the stable identifier assigned at creation
	 * @param text the fact text
	 * @param status the lifecycle status
	 * @param mentions how often the extractor has seen it
	 * @param players the most recent few distinct players, oldest first (capped at {@value #MAX_PLAYERS_KEPT})
	 * @param firstSeen when the fact was first recorded (epoch millis)
	 * @param lastSeen when it was last seen (epoch millis)
	 * @param decidedBy who last decided on or edited it, or empty when nobody did
	 * @param decidedAt when {@link #decidedBy()} did so (epoch millis)
	 */
	public record Fact(
		int id,
		String text,
		Status status,
		int mentions,
		List<String> players,
		long firstSeen,
		long lastSeen,
		String decidedBy,
		long decidedAt) {

		Fact with(Status newStatus, String by, long at) {
			return new Fact(id, text, newStatus, mentions, players, firstSeen, lastSeen, by, at);
		}
	}

	/**
	 * A fact the extractor suggests. Either an existing one (identified by {@code id}) to reinforce, or a
	 * fresh one (raw {@code text}) to add.
	 *
	 * @param id the existing fact's id, or {@code -1} for a fresh one
	 * @param text the fact text; used only when no fact has {@code id}
	 * @param player the player credited for this mention
	 */
	public record Proposal(int id, String text, String player) {

		/** @return a reinforcement of an existing fact */
		public static Proposal known(int id, String player) {
			return new Proposal(id, "", player);
		}

		/** @return a fresh candidate */
		public static Proposal fresh(String text, String player) {
			return new Proposal(-1, text, player);
		}
	}

	/**
	 * What an admin does to a fact.
	 */
	public enum Action {
		/** Approve for use. */
		APPROVE,
		/** Disable. */
		DISABLE,
		/** Reject. */
		REJECT,
		/** Forget entirely. */
		DELETE
	}

	private record Snapshot(long version, String json) {}

	/**
	 * Without HTML escaping, characters like < and ' stay readable in the file.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private final Path file;
	private final Logger log;
	private final LongSupplier clock;
	/**
	 * Insertion order decides which fact similar() matches first and the order in the file; load
	 * keeps the file's order.
	 */
	private final Map<Integer, Fact> facts = new LinkedHashMap<>();
	private int nextId = 1;
	// snapshots are written outside the store lock and may reach the file lock out of order;
	// the version counters make sure an older list never overwrites a newer one on disk
	private long version;
	private final Object fileLock = new Object();
	/**
	 * This is the version last on disk, read and changed only under fileLock.
	 */
	private long written;

	/**
	 * @param folder the plugin's data folder
	 * @param log warnings about a damaged or unwritable file
	 * @param clock the time source in millis
	 */
	public LearnedFacts(Path folder, Logger log, LongSupplier clock) {
		this.file = folder.resolve(FILE);
		this.log = log;
		this.clock = clock;
	}

	/** Reads the file; a damaged one is set aside and learning starts empty. */
	public synchronized void load() {
		facts.clear();
		nextId = 1;
		if (!Files.exists(file)) {
			return;
		}
		try {
			JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
			for (JsonElement e : root.getAsJsonArray("facts")) {
				Fact f = read(e.getAsJsonObject());
				if (f != null) {
					facts.put(f.id(), f);
				}
			}
			int maxId = facts.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
			// Taking the larger of the two means ids of deleted facts are not handed out again,
			// and a missing or too low next-id cannot collide with a stored id.
			nextId = Math.max(maxId + 1, root.has("next-id") ? root.get("next-id").getAsInt() : 1);
		} catch (IOException | JsonParseException | IllegalStateException | ClassCastException | NullPointerException
				| NumberFormatException | UnsupportedOperationException e) {
			// set the damaged file aside and start over empty instead of failing
			facts.clear();
			Path broken = file.resolveSibling(FILE + ".broken");
			try {
				// An earlier .broken file is overwritten.
				Files.move(file, broken, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ignored) {
				// learning must not depend on this rename
			}
			log.warning("Cannot read " + FILE + " (" + e.getClass().getSimpleName() + "); it was moved to "
				+ broken.getFileName() + " and learning starts empty");
		}
	}

	private static @Nullable Fact read(JsonObject o) {
		// A missing field throws, and the whole file is set aside. An unknown status only skips
		// that one fact.
		String text = o.get("text").getAsString();
		Status status;
		try {
			status = Status.valueOf(o.get("status").getAsString().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
		List<String> players = new ArrayList<>();
		if (o.has("players")) {
			for (JsonElement p : o.getAsJsonArray("players")) {
				players.add(p.getAsString());
			}
		}
		return new Fact(
			o.get("id").getAsInt(),
			clean(text),
			status,
			o.has("mentions") ? o.get("mentions").getAsInt() : 1,
			List.copyOf(players),
			long0(o, "first-seen"),
			long0(o, "last-seen"),
			o.has("decided-by") ? o.get("decided-by").getAsString() : "",
			long0(o, "decided-at"));
	}

	private static long long0(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsLong() : 0L;
	}

	/**
	 * Folds one extraction pass into the store: bumps known facts, adds fresh candidates, and promotes a
	 * candidate that reached {@code minMentions} to {@code PENDING} (or straight to {@code APPROVED} with
	 * auto-approve).
	 *
	 * @param proposals the extractor's suggestions for this one pass
	 * @param cfg the current config, which decides the promotion threshold and auto-approval
	 * @param knownElsewhere returns true when a fact's text is already covered elsewhere, so it is not added
	 * @return the facts promoted by this pass (pending, or approved with auto-approve)
	 */
	public List<Fact> observe(List<Proposal> proposals, Config cfg, Predicate<String> knownElsewhere) {
		if (proposals.isEmpty()) {
			return List.of();
		}
		List<Fact> promoted = new ArrayList<>();
		Snapshot snap;
		// Only the in-memory change holds the lock. The disk write happens after it is released,
		// so readers do not wait on I/O.
		synchronized (this) {
			snap = observeLocked(proposals, cfg, knownElsewhere, promoted);
		}
		write(snap);
		return promoted;
	}

	private @Nullable Snapshot observeLocked(List<Proposal> proposals, Config cfg, Predicate<String> knownElsewhere, List<Fact> promoted) {
		long now = clock.getAsLong();
		// a fact proposed several times in one pass counts as one mention
		Set<Integer> counted = new HashSet<>();
		boolean changed = false;
		for (Proposal p : proposals) {
			// A reinforcement for an id that no longer exists carries empty text, so the length
			// check below drops it.
			Fact f = p.id() >= 0 ? facts.get(p.id()) : null;
			String text = clean(p.text());
			if (f == null) {
				if (text.length() < MIN_FACT_LENGTH || text.length() > MAX_FACT_LENGTH) {
					continue;
				}
				// The match can be a rejected or disabled fact. The text then reinforces that fact
				// instead of coming back as a new candidate.
				f = similar(text);
			}
			if (f == null) {
				// The outside check runs only for text that would become a new fact.
				if (knownElsewhere.test(text)) {
					continue;
				}
				// At the cap with no candidate left to drop, the proposal is discarded.
				if (facts.size() >= MAX_FACTS && !dropOldestCandidate()) {
					continue;
				}
				// The count starts at 0 and the step below raises it to 1 before the fact is
				// stored.
				f = new Fact(nextId++, text, Status.CANDIDATE, 0, List.of(), now, now, "", 0);
			}
			if (!counted.add(f.id())) {
				// already counted in this pass: only record another player
				Fact c = facts.get(f.id());
				// A player already in the list adds nothing, so the store is written only when the
				// list changes.
				if (c != null && c.players().stream().noneMatch(n -> n.equalsIgnoreCase(p.player()))) {
					facts.put(c.id(), new Fact(c.id(), c.text(), c.status(), c.mentions(),
						withPlayer(c.players(), p.player()), c.firstSeen(), c.lastSeen(), c.decidedBy(), c.decidedAt()));
					changed = true;
				}
				continue;
			}
			changed = true;
			// Approved, disabled and rejected facts only gain a mention and a newer last-seen;
			// their status never changes here.
			if (f.status() != Status.CANDIDATE && f.status() != Status.PENDING) {
				facts.put(f.id(), new Fact(f.id(), f.text(), f.status(), f.mentions() + 1,
					withPlayer(f.players(), p.player()), f.firstSeen(), now, f.decidedBy(), f.decidedAt()));
				continue;
			}
			Fact next = new Fact(f.id(), f.text(), f.status(), f.mentions() + 1,
				withPlayer(f.players(), p.player()), f.firstSeen(), now, f.decidedBy(), f.decidedAt());
			// Only candidates are promoted; pending facts just gain mentions. With min-mentions 2,
			// the second pass that brings the fact up promotes it, and with 1 a new fact is
			// promoted in the same pass.
			if (next.status() == Status.CANDIDATE && next.mentions() >= cfg.minMentions()) {
				next = cfg.autoApprove()
					? next.with(Status.APPROVED, "auto", now)
					: next.with(Status.PENDING, "", 0);
				promoted.add(next);
			}
			facts.put(next.id(), next);
		}
		// With no change there is no snapshot, and write() does nothing.
		return changed ? snapshot() : null;
	}

	/**
	 * Applies an admin decision.
	 *
	 * @param id the fact to act on
	 * @param action what to do
	 * @param admin who did it; recorded as {@code decided-by} unless the fact is deleted
	 * @return the fact after the action (for a delete, the removed fact), or {@code null} when no fact has that id
	 */
	public @org.jspecify.annotations.Nullable Fact decide(int id, Action action, String admin) {
		Fact result;
		Snapshot snap;
		synchronized (this) {
			Fact f = facts.get(id);
			if (f == null) {
				return null;
			}
			long now = clock.getAsLong();
			result = switch (action) {
				case APPROVE -> f.with(Status.APPROVED, admin, now);
				case DISABLE -> f.with(Status.DISABLED, admin, now);
				case REJECT -> f.with(Status.REJECTED, admin, now);
				case DELETE -> f;
			};
			// A delete returns the fact as it was, without the admin recorded.
			if (action == Action.DELETE) {
				facts.remove(id);
			} else {
				facts.put(id, result);
			}
			snap = snapshot();
		}
		write(snap);
		return result;
	}

	/**
	 * Rewrites an existing fact's text.
	 *
	 * @param id the fact to edit
	 * @param newText the replacement text
	 * @param admin who edited it; recorded as {@code decided-by}
	 * @return the updated fact, or {@code null} when the id is unknown or the text is too short or too long
	 */
	public @org.jspecify.annotations.Nullable Fact edit(int id, String newText, String admin) {
		String text = clean(newText);
		Fact edited;
		Snapshot snap;
		synchronized (this) {
			Fact f = facts.get(id);
			if (f == null || text.length() < MIN_FACT_LENGTH || text.length() > MAX_FACT_LENGTH) {
				return null;
			}
			// Status, mentions and players are kept; only the text and the decision fields change.
			edited = new Fact(f.id(), text, f.status(), f.mentions(), f.players(),
				f.firstSeen(), f.lastSeen(), admin, clock.getAsLong());
			facts.put(id, edited);
			snap = snapshot();
		}
		write(snap);
		return edited;
	}

	/**
	 * Drops candidates not seen within {@code candidateDays}. Facts in any other status are never pruned.
	 *
	 * @param cfg supplies the pruning age
	 * @return how many candidates were dropped
	 */
	public int prune(Config cfg) {
		Snapshot snap = null;
		int removed;
		synchronized (this) {
			// The cast comes before the multiply: 3650 days is 315,360,000,000 ms, which does not
			// fit in an int. 30 days is 2,592,000,000 ms.
			long cutoff = clock.getAsLong() - (long) cfg.candidateDays() * 86_400_000L;
			int before = facts.size();
			facts.values().removeIf(f -> f.status() == Status.CANDIDATE && f.lastSeen() < cutoff);
			removed = before - facts.size();
			if (removed > 0) {
				snap = snapshot();
			}
		}
		write(snap);
		return removed;
	}

	/**
	 * Looks up one fact.
	 *
	 * @param id the fact's id
	 * @return the fact, or {@code null}
	 */
	public synchronized @org.jspecify.annotations.Nullable Fact get(int id) {
		return facts.get(id);
	}

	/**
	 * Facts with one status: pending oldest-first (so the longest-waiting one comes first), everything
	 * else newest-first.
	 *
	 * @param status which lifecycle status to list
	 * @return the matching facts in display order
	 */
	public synchronized List<Fact> list(Status status) {
		// Ties on last-seen fall back to id order, so the listing is stable.
		Comparator<Fact> order = status == Status.PENDING
			? Comparator.comparingLong(Fact::lastSeen)
			: Comparator.comparingLong(Fact::lastSeen).reversed();
		return facts.values().stream()
			.filter(f -> f.status() == status)
			.sorted(order.thenComparingInt(Fact::id))
			.toList();
	}

	/**
	 * @param status the status to count
	 * @return how many facts have it
	 */
	public synchronized int count(Status status) {
		return (int) facts.values().stream().filter(f -> f.status() == status).count();
	}

	/** @return a count per status, zeroes included, in one pass */
	public synchronized Map<Status, Integer> counts() {
		Map<Status, Integer> out = new EnumMap<>(Status.class);
		for (Status s : Status.values()) {
			out.put(s, 0);
		}
		for (Fact f : facts.values()) {
			out.merge(f.status(), 1, Integer::sum);
		}
		return out;
	}

	/**
	 * Facts that look most related to a message, by the share of each fact's words found in the message.
	 *
	 * @param message the player's message
	 * @param max the cap
	 * @return the most related facts, most related first, newer first on ties; empty when nothing overlaps
	 */
	public synchronized List<Fact> related(String message, int max) {
		Set<String> q = KnowledgeBase.stems(message);
		if (q.isEmpty() || max <= 0) {
			return List.of();
		}
		record Scored(Fact fact, double score) {}
		List<Scored> scored = new ArrayList<>();
		for (Fact f : facts.values()) {
			Set<String> w = KnowledgeBase.stems(f.text());
			if (w.isEmpty()) {
				continue;
			}
			int hits = 0;
			for (String s : w) {
				if (q.contains(s)) {
					hits++;
				}
			}
			if (hits > 0) {
				// coverage of the fact's words, not of the message's
				scored.add(new Scored(f, (double) hits / w.size()));
			}
		}
		scored.sort(Comparator.comparingDouble(Scored::score).reversed()
			.thenComparing(s -> -s.fact().lastSeen()));
		return scored.stream().limit(max).map(Scored::fact).toList();
	}

	/**
	 * Whether two fact texts mean the same thing: either their stemmed words overlap enough (Jaccard), or
	 * the smaller set of at least three words is almost wholly contained in the other.
	 *
	 * @param a one fact text
	 * @param b the other
	 * @return true when {@link #observe} would merge them
	 */
	public static boolean same(String a, String b) {
		Set<String> x = KnowledgeBase.stems(a);
		Set<String> y = KnowledgeBase.stems(b);
		if (x.isEmpty() || y.isEmpty()) {
			return false;
		}
		int common = 0;
		for (String w : x) {
			if (y.contains(w)) {
				common++;
			}
		}
		// Example: 4 and 6 words sharing 4 give a union of 6 and Jaccard 0.67, so they match. 4
		// and 5 sharing 3 give 0.5 and 3/4 = 0.75, so they do not. Sets of one or two words match
		// only by Jaccard.
		int union = x.size() + y.size() - common;
		int smaller = Math.min(x.size(), y.size());
		return (double) common / union >= SAME_JACCARD
			|| smaller >= 3 && (double) common / smaller >= SAME_CONTAINED;
	}

	private @org.jspecify.annotations.Nullable Fact similar(String text) {
		for (Fact f : facts.values()) {
			if (same(f.text(), text)) {
				return f;
			}
		}
		return null;
	}

	/** Makes room by dropping the longest-unseen candidate; without candidates there is nothing safe to drop. */
	private boolean dropOldestCandidate() {
		// min() ends the stream before the removal, so the map is not changed while it is being
		// iterated.
		return facts.values().stream()
			.filter(f -> f.status() == Status.CANDIDATE)
			.min(Comparator.comparingLong(Fact::lastSeen))
			.map(f -> facts.remove(f.id()) != null)
			.orElse(false);
	}

	/** Keeps the most recent {@value #MAX_PLAYERS_KEPT} distinct players, compared ignoring case. */
	private static List<String> withPlayer(List<String> players, String player) {
		List<String> out = new ArrayList<>(players);
		// A repeat mention moves the player to the end. With five kept, a sixth new player pushes
		// out the first.
		out.removeIf(p -> p.equalsIgnoreCase(player));
		out.add(player);
		while (out.size() > MAX_PLAYERS_KEPT) {
			out.removeFirst();
		}
		return List.copyOf(out);
	}

	/** Collapses whitespace to single spaces and strips leading '#', '//' and a leading 'keywords:' label. */
	static String clean(String raw) {
		String t = raw == null ? "" : raw.replaceAll("[\\r\\n]+", " ").replaceAll("\\s+", " ").strip();
		// a pasted knowledge-file snippet must not turn into an "entry" that starts with a '#'
		while (t.startsWith("#") || t.startsWith("//")) {
			t = t.replaceFirst("^(#+|//)", "").strip();
		}
		// The label is removed once, after the prefixes.
		if (t.regionMatches(true, 0, "keywords:", 0, 9)) {
			t = t.substring(9).strip();
		}
		return t;
	}

	private Snapshot snapshot() {
		JsonObject root = new JsonObject();
		root.addProperty("next-id", nextId);
		JsonArray arr = new JsonArray();
		for (Fact f : facts.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("id", f.id());
			o.addProperty("text", f.text());
			// The status is stored in lowercase; read() uppercases it again.
			o.addProperty("status", f.status().name().toLowerCase(Locale.ROOT));
			o.addProperty("mentions", f.mentions());
			JsonArray ps = new JsonArray();
			f.players().forEach(ps::add);
			o.add("players", ps);
			o.addProperty("first-seen", f.firstSeen());
			o.addProperty("last-seen", f.lastSeen());
			// Without decided-by, decided-at is not written either and loads as 0.
			if (!f.decidedBy().isEmpty()) {
				o.addProperty("decided-by", f.decidedBy());
				o.addProperty("decided-at", f.decidedAt());
			}
			arr.add(o);
		}
		root.add("facts", arr);
		// the version is stamped where the snapshot is taken, i.e. while the caller holds the lock
		return new Snapshot(++version, GSON.toJson(root) + "\n");
	}

	/** Writes a snapshot through a temporary file, so a crash mid-write leaves the previous file. */
	private void write(@Nullable Snapshot snap) {
		if (snap == null) {
			return;
		}
		synchronized (fileLock) {
			// a snapshot older than the one already written is skipped
			if (snap.version() <= written) {
				return;
			}
			Path tmp = file.resolveSibling(FILE + ".tmp");
			try {
				Files.createDirectories(file.getParent());
				Files.writeString(tmp, snap.json(), StandardCharsets.UTF_8);
				// If the move fails, written stays put, so the next snapshot is still written.
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
				written = snap.version();
			} catch (IOException e) {
				log.warning("Cannot write " + FILE + " (" + e.getClass().getSimpleName() + ")");
			}
		}
	}
}
