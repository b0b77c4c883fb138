// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A section of a configuration: paths use '.' between keys. A value missing here is looked up
 * in the root's defaults, except where a method says it ignores them.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    String getCurrentPath();

    @Nullable Object get(String path);

    @Nullable Object get(String path, @Nullable Object def);

    void set(String path, @Nullable Object value);

    ConfigurationSection createSection(String path);

    @Nullable String getString(String path);

    @Nullable String getString(String path, @Nullable String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    @Nullable List<?> getList(String path);

    boolean isList(String path);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    @Nullable ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    /** Comment lines above the key; a null entry is a blank line. */
    List<String> getComments(String path);

    List<String> getInlineComments(String path);

    void setComments(String path, @Nullable List<String> comments);

    void setInlineComments(String path, @Nullable List<String> comments);
}
