/*
 * Bundles the chat-feature settings into one immutable record. defaults builds every part from its
 * own defaults without a file. load reads each part from a named top-level section of the same
 * file, and the section names do not always match the component names. Awareness is the one part
 * given the whole file, since its five subtrees are top-level sections too. Each part's load gets
 * the shared logger.
 */
package me.fennoto.aifriend.config;

import java.util.logging.Logger;

import me.fennoto.aifriend.chat.ConversationMemory;
import me.fennoto.aifriend.chat.CostTracker;
import me.fennoto.aifriend.chat.EventPrompts;
import me.fennoto.aifriend.chat.MentionDetector;
import me.fennoto.aifriend.chat.OptOutStore;
import me.fennoto.aifriend.chat.PersonaSelector;
import me.fennoto.aifriend.chat.RateLimiter;
import me.fennoto.aifriend.chat.ReplyFilter;
import me.fennoto.aifriend.knowledge.ServerKnowledge;
import me.fennoto.aifriend.longmemory.LongTermMemory;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Chat-feature subtrees of the config.
 */
public record ChatFeatures(
    PersonaSelector.Config personas,
    ConversationMemory.Config memory,
    RateLimiter.Config limits,
    CostTracker.Config cost,
    ReplyFilter.Config replyFilter,
    MentionDetector.Config mentions,
    OptOutStore.Config optOut,
    EventPrompts.Config events,
    LongTermMemory.Config longMemory,
    Awareness awareness,
    ServerKnowledge.Config knowledge) {

  /**
   * The arguments are positional and must follow the record's component order, with Awareness
   * second to last and knowledge last.
   */
  public static ChatFeatures defaults() {
    return new ChatFeatures(PersonaSelector.Config.defaults(), ConversationMemory.Config.defaults(),
        RateLimiter.Config.defaults(), CostTracker.Config.defaults(),
        ReplyFilter.Config.defaults(), MentionDetector.Config.defaults(),
        OptOutStore.Config.defaults(), EventPrompts.Config.defaults(),
        LongTermMemory.Config.defaults(), Awareness.defaults(),
        ServerKnowledge.Config.defaults());
  }

  /**
   * Section names are fixed strings here: replyFilter reads "reply-filter", optOut reads "opt-out"
   * and longMemory reads "long-term-memory". Renaming a config section means changing the matching
   * string.
   */
  public static ChatFeatures load(FileConfiguration c, Logger log) {
    return new ChatFeatures(
        PersonaSelector.Config.load(c.getConfigurationSection("personas"), log),
        ConversationMemory.Config.load(c.getConfigurationSection("memory"), log),
        RateLimiter.Config.load(c.getConfigurationSection("limits"), log),
        CostTracker.Config.load(c.getConfigurationSection("cost"), log),
        ReplyFilter.Config.load(c.getConfigurationSection("reply-filter"), log),
        MentionDetector.Config.load(c.getConfigurationSection("mentions"), log),
        OptOutStore.Config.load(c.getConfigurationSection("opt-out"), log),
        EventPrompts.Config.load(c.getConfigurationSection("events"), log),
        LongTermMemory.Config.load(c.getConfigurationSection("long-term-memory"), log),
        Awareness.load(c, log),
        ServerKnowledge.Config.load(c.getConfigurationSection("knowledge"), log));
  }
}
