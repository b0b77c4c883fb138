package me.fennoto.aifriend.knowledge;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The files of the {@code knowledge/} folder as one searchable collection.
 *
 * <p>An entry is a block of lines. It can have a title (a line starting with
 * {@code #}), body lines and optional {@code keywords:} lines with extra words
 * for the search. Lines starting with {@code //} are ignored.
 *
 * <p>The search ranks entries by the rare words they share with the question
 * (tf-idf over a small stemmed vocabulary) and keeps those above a minimum
 * score.
 */
public final class KnowledgeBase {

	/** Entries longer than this get cut, with a warning. */
	static final int MAX_ENTRY_CHARS = 600;
	/** Hard cap on the number of entries, across all files. */
	static final int MAX_ENTRIES = 2000;
	/** Minimum score an entry needs to be retrieved. */
	private static final double MIN_SCORE = 0.5;

	/**
	 * One entry as the model or an admin sees it.
	 *
	 * @param title the {@code #} title, empty when the entry had none
	 * @param text the body lines joined by spaces
	 */
	public record Entry(String title, String text) {}

	/**
	 * These are compared with whole lowercase tokens without diacritics, before the four-character
	 * cut.
	 */
	private static final Set<String> STOP = Set.of(
		"the", "and", "for", "are", "you", "what", "how", "who", "can", "was", "this", "that", "with", "have", "has",
		"jak", "jaky", "jaka", "jake", "kde", "kdy", "kdo", "co", "proc", "jsou", "jsem", "jsi", "byl", "byla", "ale", "nebo", "nez",
		"tak", "tam", "tady", "bych", "ten", "ta", "to", "se", "si", "na", "do", "za", "pro", "pod", "pri", "ze",
		"mam", "mas", "ma", "muze", "muzes", "mozno", "bot", "ahoj", "dik", "diky", "jo", "ne", "no");

	private record Indexed(Entry entry, Set<String> title, Set<String> body) {}

	private final List<Indexed> items;
	private final Map<String, Integer> docFreq;

	private KnowledgeBase(List<Indexed> items) {
		this.items = List.copyOf(items);
		Map<String, Integer> df = new HashMap<>();
		for (Indexed item : items) {
			Set<String> all = new HashSet<>(item.title());
			all.addAll(item.body());
			// A word counts once per entry, even when it is in both the title and the body.
			for (String word : all) {
				df.merge(word, 1, Integer::sum);
			}
		}
		this.docFreq = df;
	}

	/** @return a collection with nothing in it */
	public static KnowledgeBase empty() {
		return new KnowledgeBase(List.of());
	}

	/** @return how many entries this collection holds */
	public int size() {
		return items.size();
	}

	/** @return all entries in file and line order */
	public List<Entry> entries() {
		return items.stream().map(Indexed::entry).toList();
	}

	/**
	 * Merges collections, keeping the cap on the number of entries.
	 *
	 * @param parts the collections to merge, in order
	 * @return one collection with all the parts
	 */
	public static KnowledgeBase of(List<KnowledgeBase> parts) {
		List<Indexed> all = new ArrayList<>();
		for (KnowledgeBase part : parts) {
			all.addAll(part.items);
		}
		// Entries past the cap are cut from the end, so the order of parts decides which survive;
		// document frequencies are recounted over the kept entries only.
		return new KnowledgeBase(all.size() > MAX_ENTRIES ? all.subList(0, MAX_ENTRIES) : all);
	}

	/**
	 * Parses one file.
	 *
	 * @param text the file contents
	 * @param source the file name for log lines
	 * @param log where warnings go (an entry over the limit, more than {@link #MAX_ENTRIES} entries in one file)
	 * @return the file as a collection
	 */
	public static KnowledgeBase parse(String text, String source, Logger log) {
		List<Indexed> out = new ArrayList<>();
		String title = "";
		StringBuilder body = new StringBuilder();
		StringBuilder keywords = new StringBuilder();
		boolean open = false;
		// "\R" matches any line break, including CRLF, and the -1 keeps trailing empty lines.
		for (String raw : text.split("\\R", -1)) {
			String line = raw.strip();
			// Comment lines are skipped before anything else, so they neither end an entry nor add
			// text.
			if (line.startsWith("//")) {
				continue;
			}
			if (line.startsWith("#")) {
				flush(out, title, body, keywords, source, log);
				// "## Spawn" becomes "Spawn".
				title = line.replaceFirst("^#+\\s*", "");
				open = true;
			} else if (line.isEmpty()) {
				// empty lines do not end a titled entry; the next title does
				if (open && !title.isEmpty()) {
					continue;
				}
				// An untitled block ends at the first empty line, because nothing else would
				// separate two untitled entries.
				flush(out, title, body, keywords, source, log);
				title = "";
				open = false;
			} else if (line.regionMatches(true, 0, "keywords:", 0, 9)) {
				// Keywords are only searched, never part of the entry text shown to the model.
				keywords.append(' ').append(line.substring(9));
				open = true;
			} else {
				if (!body.isEmpty()) {
					body.append(' ');
				}
				body.append(line);
				open = true;
			}
		}
		flush(out, title, body, keywords, source, log);
		if (out.size() > MAX_ENTRIES) {
			log.warning("Knowledge " + source + ": more than " + MAX_ENTRIES + " entries, the rest is ignored");
			out = out.subList(0, MAX_ENTRIES);
		}
		return new KnowledgeBase(out);
	}

	private static void flush(List<Indexed> out, String title, StringBuilder body, StringBuilder keywords, String source, Logger log) {
		// The buffers are reset even when the body is empty. A title or keywords with no body
		// lines produce no entry, and those keywords are lost.
		String text = body.toString().strip();
		body.setLength(0);
		String kw = keywords.toString();
		keywords.setLength(0);
		if (text.isEmpty()) {
			return;
		}
		if (text.length() > MAX_ENTRY_CHARS) {
			log.warning("Knowledge " + source + ": an entry" + (title.isEmpty() ? "" : " (\"" + title + "\")")
				+ " is longer than " + MAX_ENTRY_CHARS + " characters and was cut; split it into several entries");
			text = text.substring(0, MAX_ENTRY_CHARS);
		}
		// Words are taken from the cut text, so words past the cut are not searchable unless they
		// are also listed as keywords.
		Set<String> bodyWords = stems(text);
		bodyWords.addAll(stems(kw));
		out.add(new Indexed(new Entry(title.strip(), text), stems(title), bodyWords));
	}

	/**
	 * Finds entries that may be worth showing to the model.
	 *
	 * @param query the player's message
	 * @param maxEntries how many entries at most
	 * @param maxChars the total size limit in characters (of titles and texts)
	 * @return the best entries in score order; empty when nothing reaches the threshold or the message
	 *         contains no content words
	 */
	public List<Entry> retrieve(String query, int maxEntries, int maxChars) {
		if (items.isEmpty() || maxEntries <= 0) {
			return List.of();
		}
		Set<String> q = stems(query);
		if (q.isEmpty()) {
			return List.of();
		}
		int n = items.size();
		record Scored(Indexed item, double score) {}
		List<Scored> scored = new ArrayList<>();
		for (Indexed item : items) {
			double score = 0;
			for (String word : q) {
				int df = docFreq.getOrDefault(word, 0);
				// Rarer words weigh more. Example: with 100 entries, a word in 4 of them gives
				// ln(1 + 100/5) ≈ 3.04, and a word in all 100 gives ln(1 + 100/101) ≈ 0.69. With a
				// single entry, one body hit gives ln(1.5) ≈ 0.41, which is below MIN_SCORE, while
				// a title hit gives 0.81 and passes.
				double idf = Math.log(1.0 + (double) n / (1 + df));
				// A word found in the title counts double and is not counted again for the body.
				if (item.title().contains(word)) {
					score += 2 * idf;
				} else if (item.body().contains(word)) {
					score += idf;
				}
			}
			if (score >= MIN_SCORE) {
				scored.add(new Scored(item, score));
			}
		}
		// List.sort is stable, so entries with equal scores keep file order.
		scored.sort(Comparator.comparingDouble(Scored::score).reversed());
		List<Entry> out = new ArrayList<>();
		int chars = 0;
		for (Scored s : scored) {
			Entry e = s.item().entry();
			int len = e.title().length() + e.text().length();
			// The first entry may exceed maxChars. The loop keeps going after a skip, so a smaller
			// entry further down can still fill the space.
			if (!out.isEmpty() && chars + len > maxChars) {
				// the first entry always goes in; later ones are skipped when they do not fit
				continue;
			}
			out.add(e);
			chars += len;
			if (out.size() >= maxEntries) {
				break;
			}
		}
		return out;
	}

	/**
	 * Splits text into stemmed words of at least three characters, two-character numbers included, without diacritics.
	 *
	 * @param text the text to split
	 * @return the stems (up to four characters long)
	 */
	static Set<String> stems(String text) {
		// NFD plus dropping the marks turns letters like "č" into "c", so stop words and keywords
		// match without diacritics.
		String n = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
			.replaceAll("\\p{M}+", "");
		Set<String> out = new HashSet<>();
		for (String token : n.split("[^\\p{L}\\p{N}]+")) {
			// Words under three characters are dropped, except two-digit numbers such as "64".
			if (token.length() < 3 && !(token.length() == 2 && token.chars().allMatch(Character::isDigit))) {
				continue;
			}
			if (STOP.contains(token)) {
				continue;
			}
			// A stem is the first four characters, so "diamond" and "diamonds" both become "diam".
			out.add(token.length() > 4 ? token.substring(0, 4) : token);
		}
		return out;
	}
}
