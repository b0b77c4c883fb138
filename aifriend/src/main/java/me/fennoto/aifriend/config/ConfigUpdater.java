package me.fennoto.aifriend.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.fennoto.aifriend.ai.provider.ProviderSettings;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Brings an existing {@code config.yml} up to the current schema
 * ({@link #VERSION_KEY}) without touching the values the admin set.
 *
 * <p>{@link #update} adds each missing option with its comments from the
 * bundled file and moves renamed keys, after first copying the current file
 * to {@code config.yml.bak-v<old>}.
 */
public final class ConfigUpdater {
  public static final String VERSION_KEY = "config-version";

  private ConfigUpdater() {}

  /**
   * Merges the bundled schema into {@code <dataFolder>/config.yml} when the
   * version advanced.
   *
   * @return how many options were added or moved (0 = nothing done)
   */
  public static int update(JavaPlugin plugin) {
    Path file = plugin.getDataFolder().toPath().resolve("config.yml");
    YamlConfiguration defaults = new YamlConfiguration();
    try (InputStream in = plugin.getResource("config.yml")) {
      // With no bundled config.yml there is no schema to compare against, so nothing is done.
      if (in == null) {
        return 0;
      }
      defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (IOException | InvalidConfigurationException e) {
      plugin.getLogger().warning("Built-in config.yml is broken: " + e.getMessage());
      return 0;
    }
    YamlConfiguration user = new YamlConfiguration();
    try {
      user.load(file.toFile());
    } catch (IOException | InvalidConfigurationException e) {
      plugin.getLogger().warning("Cannot read config.yml for the update check: " + e.getMessage());
      return 0;
    }
    // A file without a version counts as 0, which is always older than a bundled file (read as 1
    // when unset).
    int have = user.getInt(VERSION_KEY, 0);
    // An equal or newer version leaves the file untouched, so a downgrade never rewrites it.
    if (have >= defaults.getInt(VERSION_KEY, 1)) {
      return 0;
    }
    try {
      // Snapshot the file exactly as the admin had it, before merge rewrites it.
      Files.copy(file, file.resolveSibling("config.yml.bak-v" + have), StandardCopyOption.REPLACE_EXISTING);
      // This must run before merge. Once merge copies any bundled provider.primary, the contains
      // check would always succeed and the flag would never be set.
      flagRetiredProxy(user);
      // Migrate runs after merge. If a new name was just filled from the defaults, the admin's old
      // value then overwrites it. The count is added options plus moved keys.
      int added = merge(user, defaults) + migrate(user, ConfigUpdater.RENAMES);
      user.save(file.toFile());
      plugin.getLogger().info("config.yml updated to version " + user.getInt(VERSION_KEY)
          + ": " + added + " new option(s) added (backup: config.yml.bak-v" + have + ")");
      return added;
    } catch (IOException e) {
      // If the backup copy fails, nothing is merged or saved.
      plugin.getLogger().warning("Cannot update config.yml: " + e.getMessage()
          + "; using built-in defaults for new options");
      return 0;
    }
  }

  /**
   * A config with an API key set but no {@code provider.primary} is marked
   * to use the proxy provider.
   */
  static void flagRetiredProxy(YamlConfiguration user) {
    // With ignoreDefault set, only a key written in the file counts.
    if (user.contains("provider.primary", true)) {
      return;
    }
    for (String key : new String[] {"api-key", "openai_api_key"}) {
      // Both retired key names are checked, and the first one set wins.
      if (!ProviderSettings.isUnset(user.getString(key, ""))) {
        user.set("provider.primary", "proxy");
        return;
      }
    }
  }

  /**
   * Keys retired in favour of a new name. A migration moves the value and
   * removes the old key.
   */
  public static final Map<String, String> RENAMES = Map.of(
      "chatbot_name", "chatbot-name",
      "preffered_language", "language",
      "timer_interval", "interval-seconds",
      "player_dissinterest", "stop-when-ignored");

  /** Moves retired keys to their new names. Returns how many were moved. */
  public static int migrate(YamlConfiguration user, Map<String, String> renames) {
    int moved = 0;
    for (Map.Entry<String, String> rename : renames.entrySet()) {
      // ignoreDefault: only a key the admin actually wrote is moved.
      if (!user.contains(rename.getKey(), true)) {
        continue;
      }
      // An existing value under the new name is overwritten by the old key's value.
      user.set(rename.getValue(), user.get(rename.getKey()));
      user.set(rename.getKey(), null);
      moved++;
    }
    return moved;
  }

  /**
   * Copies every option (and section) of {@code defaults} the admin's
   * {@code user} file does not define, with header comment and inline
   * comment, and stamps the new version. Never alters an existing value; an
   * existing key without comments gets the bundled ones.
   *
   * @return how many new options were added
   */
  public static int merge(YamlConfiguration user, YamlConfiguration defaults) {
    int added = 0;
    for (String key : defaults.getKeys(true)) {
      if (key.equals(VERSION_KEY)) {
        continue;
      }
      if (user.contains(key, true)) {
        if (user.getComments(key).isEmpty()) {
          List<String> comments = new ArrayList<>(defaults.getComments(key));
          while (!comments.isEmpty() && comments.getFirst() == null) {
            comments.removeFirst(); // every blank-line marker in front of the doc
          }
          user.setComments(key, comments);
        }
        continue;
      }
      // A missing section is created empty and not counted; its leaves come later as keys of their
      // own and are counted then.
      if (defaults.isConfigurationSection(key)) {
        user.createSection(key);
      } else {
        user.set(key, defaults.get(key));
        added++;
      }
      user.setComments(key, defaults.getComments(key));
      user.setInlineComments(key, defaults.getInlineComments(key));
    }
    // The version is stamped even when nothing was added or moved.
    user.set(VERSION_KEY, defaults.getInt(VERSION_KEY, 1));
    user.setComments(VERSION_KEY, defaults.getComments(VERSION_KEY));
    return added;
  }
}
