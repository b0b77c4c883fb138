package me.fennoto.aifriend.knowledge;

import java.util.ArrayList;
import java.util.List;

import me.fennoto.aifriend.config.Awareness;
import me.fennoto.aifriend.config.ChatFeatures;
import me.fennoto.aifriend.config.Settings;

/**
 * Facts about this plugin that the model cannot know by itself: which optional features are turned on
 * and which are off on this server.
 */
final class SelfKnowledge {

	private SelfKnowledge() {}

	/**
	 * Builds the text from the given settings, as two knowledge entries.
	 *
	 * @param settings the settings to read, current
	 * @return the status text
	 */
	static String status(Settings settings) {
		ChatFeatures f = settings.features();
		Awareness aw = f.awareness();
		List<String> on = new ArrayList<>();
		List<String> off = new ArrayList<>();
		// Each feature goes into exactly one of the two lists, in the order written here.
		add(f.personas().enabled(), "personas by world and time", on, off);
		add(f.memory().enabled(), "short conversation memory", on, off);
		add(f.longMemory().enabled(), "long-term memory of what players tell about themselves", on, off);
		add(f.limits().enabled(), "rate limits (/aifriend limits)", on, off);
		add(f.mentions().enabled(), "direct questions with /ai or by writing my name", on, off);
		add(f.events().enabled(), "reactions to game events (deaths, advancements, first joins...)", on, off);
		add(aw.context().enabled(), "awareness of players' surroundings (time, weather, biome, mobs)", on, off);
		add(aw.mood().enabled(), "a mood", on, off);
		add(aw.relationships().enabled(), "getting to know players (nicknames)", on, off);
		add(aw.boredom().enabled(), "starting a conversation when the chat is quiet", on, off);
		add(aw.supervision().enabled(), "friendly private hints about caps lock, spam and language", on, off);
		add(f.knowledge().learningOn(), "learning server facts from the chat (approved by an admin)", on, off);
		add(f.optOut().enabled(), "players can mute me with /aifriend mute", on, off);
		// search words shared by both entries, in English and Czech
		String keywords = "keywords: features funkce zapnute zapnuto vypnuto umis um\u00ed\u0161 co umis what can you do schopnosti nastaveni settings pamatujes pamatuje\u0161 pamet pam\u011b\u0165\n";
		// Each "#" line starts a new entry when parsed. Each body is cut at
		// KnowledgeBase.MAX_ENTRY_CHARS (600) characters, so the joined feature list must stay
		// below that.
		return "# Which features are on at this server right now\n" + keywords
			+ "On: " + (on.isEmpty() ? "none of the optional features" : String.join("; ", on)) + ".\n\n"
			+ "# Which features are off at this server right now\n" + keywords
			+ "Off: " + (off.isEmpty() ? "nothing" : String.join("; ", off)) + ".\n";
	}

	private static void add(boolean enabled, String feature, List<String> on, List<String> off) {
		(enabled ? on : off).add(feature);
	}
}
