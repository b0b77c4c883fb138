package me.fennoto.aifriend.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The player-facing text layer.
 *
 * <p>Messages live in a locale file, not in the main config. Resolution
 * cascade for a key: active locale file → bundled locale file of the same
 * name (covers a translation that does not yet have a key) → {@code en}
 * (covers a custom locale that has not been updated) → a red {@code [key]}
 * tag. The fallbacks let translations lag releases without breaking.
 */
public final class Messages {
  private static final MiniMessage MM = MiniMessage.miniMessage();

  /** Locales that ship inside the jar. Keep in sync with the bundled files. */
  public static final List<String> BUNDLED_LOCALES = List.of("en", "cs");

  private final YamlConfiguration user;
  private final YamlConfiguration bundledLocale;
  private final YamlConfiguration bundledEnglish;
  private final Logger log;
  private final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();

  private Messages(YamlConfiguration user, YamlConfiguration bundledLocale,
      YamlConfiguration bundledEnglish, Logger log) {
    this.user = user;
    this.bundledLocale = bundledLocale;
    this.bundledEnglish = bundledEnglish;
    this.log = log;
  }

  public static Messages load(JavaPlugin plugin, String locale) {
    // Keeping only a-z and underscore keeps the file name inside the data folder: "../EN" becomes
    // "en".
    String safe = locale.toLowerCase(Locale.ROOT).replaceAll("[^a-z_]", "");
    // Materialize every bundled locale so admins find all of them on disk.
    for (String bundled : BUNDLED_LOCALES) {
      File f = new File(plugin.getDataFolder(), "messages_" + bundled + ".yml");
      if (!f.exists()) {
        // With replace false, a locale file the admin already edited is never overwritten.
        plugin.saveResource("messages_" + bundled + ".yml", false);
      }
    }
    File file = new File(plugin.getDataFolder(), "messages_" + safe + ".yml");
    YamlConfiguration user = new YamlConfiguration();
    if (file.exists()) {
      try {
        // A failed load leaves this config empty, so every lookup falls through to the bundled
        // text.
        user.load(file);
      } catch (IOException | InvalidConfigurationException e) {
        plugin.getLogger().warning("Cannot read " + file.getName() + ": " + e.getMessage()
            + "; using built-in text");
      }
    } else {
      plugin.getLogger().warning("messages_" + safe + ".yml not found; using English");
    }
    // An unknown locale gets an empty bundled config, so its keys resolve from English.
    return new Messages(user, bundled(plugin, safe), bundled(plugin, "en"), plugin.getLogger());
  }

  private static YamlConfiguration bundled(JavaPlugin plugin, String locale) {
    YamlConfiguration yaml = new YamlConfiguration();
    try (InputStream in = plugin.getResource("messages_" + locale + ".yml")) {
      if (in != null) {
        yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      }
    } catch (IOException | InvalidConfigurationException e) {
      plugin.getLogger().warning("Built-in messages_" + locale + ".yml is broken: "
          + e.getMessage());
    }
    return yaml;
  }

  /** Raw MiniMessage definition of a key. */
  public String raw(String key) {
    for (YamlConfiguration source : List.of(user, bundledLocale, bundledEnglish)) {
      String value = source.getString(key);
      if (value != null) {
        return value;
      }
    }
    // Each missing key is warned about once. The set is concurrent because messages are also
    // rendered from async tasks.
    if (reportedMissing.add(key)) {
      log.warning("Missing message key: " + key);
    }
    return "<red>[" + key + "]";
  }

  /**
   * Raw definitions of a multi-line key. A single-line value degrades to one
   * entry.
   */
  public List<String> rawList(String key) {
    for (YamlConfiguration source : List.of(user, bundledLocale, bundledEnglish)) {
      // At each source a list is checked before a string. The first source defining the key wins,
      // whatever its type.
      if (source.isList(key)) {
        return source.getStringList(key);
      }
      if (source.isString(key)) {
        return List.of(source.getString(key, ""));
      }
    }
    if (reportedMissing.add(key)) {
      log.warning("Missing message key: " + key);
    }
    return List.of("<red>[" + key + "]");
  }

  public Component get(String key, TagResolver... resolvers) {
    return render(raw(key), resolvers);
  }

  /**
   * A multi-line message: every line deserialized with the same resolvers and
   * returned separately.
   */
  public List<Component> list(String key, TagResolver... resolvers) {
    return rawList(key).stream().map(line -> render(line, resolvers)).toList();
  }

  private Component render(String text, TagResolver... resolvers) {
    // Every message can use <prefix>, resolved from the "prefix" key.
    TagResolver prefix = Placeholder.parsed("prefix", raw("prefix"));
    return MM.deserialize(text, TagResolver.resolver(prefix, TagResolver.resolver(resolvers)));
  }

  public static TagResolver text(String name, String value) {
    // Unparsed values, such as fact text or player names, cannot add MiniMessage tags.
    return Placeholder.unparsed(name, value); // UNPARSED: tags are inert
  }

  public static TagResolver comp(String name, Component value) {
    return Placeholder.component(name, value);
  }
}
