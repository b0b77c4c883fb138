/*
 * Groups the five awareness settings: server context, mood, relationships, boredom and chat
 * supervision. defaults builds each part from its own defaults. load reads each part from its own
 * top-level section ("server-context", "mood", "relationships", "boredom", "supervision") and
 * passes one shared logger to all of them.
 */
package me.fennoto.aifriend.config;

import java.util.logging.Logger;

import me.fennoto.aifriend.chat.BoredomDetector;
import me.fennoto.aifriend.chat.ChatSupervisor;
import me.fennoto.aifriend.chat.Mood;
import me.fennoto.aifriend.chat.Relationships;
import me.fennoto.aifriend.chat.ServerContext;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Awareness subtrees, each loaded from its own top-level config section.
 */
public record Awareness(
    ServerContext.Config context,
    Mood.Config mood,
    Relationships.Config relationships,
    BoredomDetector.Config boredom,
    ChatSupervisor.Config supervision) {

  public static Awareness defaults() {
    return new Awareness(ServerContext.Config.defaults(), Mood.Config.defaults(),
        Relationships.Config.defaults(), BoredomDetector.Config.defaults(),
        ChatSupervisor.Config.defaults());
  }

  /**
   * Takes the whole file rather than one section because all five parts sit at the top level;
   * ChatFeatures.load calls it with the same file it reads.
   */
  public static Awareness load(FileConfiguration c, Logger log) {
    return new Awareness(
        ServerContext.Config.load(c.getConfigurationSection("server-context"), log),
        Mood.Config.load(c.getConfigurationSection("mood"), log),
        Relationships.Config.load(c.getConfigurationSection("relationships"), log),
        BoredomDetector.Config.load(c.getConfigurationSection("boredom"), log),
        ChatSupervisor.Config.load(c.getConfigurationSection("supervision"), log));
  }
}
