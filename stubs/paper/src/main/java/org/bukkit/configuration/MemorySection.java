// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** A section held in memory: ordered keys, each with its value and its comments. */
public class MemorySection implements ConfigurationSection {
    private static final class Entry {
        @Nullable Object value;
        List<String> comments = List.of();
        List<String> inline = List.of();
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final @Nullable MemorySection parent;
    private final String path;
    /** Only used on the root. */
    protected @Nullable MemorySection defaults;

    protected MemorySection() {
        this.parent = null;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        // Paths are joined here, and split in entry, set and createSection, on a fixed '.'; Bukkit
        // uses the path separator set in the root's options instead.
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    private MemorySection root() {
        MemorySection s = this;
        while (s.parent != null) s = s.parent;
        return s;
    }

    private @Nullable Object getDefault(String path) {
        MemorySection d = root().defaults;
        return d == null ? null : d.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    protected void clear() {
        map.clear();
    }

    private @Nullable Entry entry(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Entry e = map.get(path.substring(0, dot));
        return e != null && e.value instanceof MemorySection s ? s.entry(path.substring(dot + 1)) : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue().value);
            if (deep && e.getValue().value instanceof MemorySection s) {
                s.getValues(true).forEach((k, v) -> out.put(e.getKey() + "." + k, v));
            }
        }
        return out;
    }

    @Override public boolean contains(String path) { return contains(path, false); }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override public String getCurrentPath() { return path; }

    @Override public @Nullable Object get(String path) { return get(path, getDefault(path)); }

    @Override
    public @Nullable Object get(String path, @Nullable Object def) {
        if (path.isEmpty()) return this;
        Entry e = entry(path);
        return e == null || e.value == null ? def : e.value;
    }

    @Override
    public void set(String path, @Nullable Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection s = getConfigurationSection(head);
            if (s == null) {
                if (value == null) return;
                s = createSection(head);
            }
            s.set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else {
            map.computeIfAbsent(path, k -> new Entry()).value = value;
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection s = getConfigurationSection(head);
            return (s == null ? createSection(head) : s).createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        Entry e = new Entry();
        e.value = section;
        map.put(path, e);
        return section;
    }

    @Override
    public @Nullable String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public @Nullable String getString(String path, @Nullable String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override public boolean isString(String path) { return get(path) instanceof String; }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public @Nullable List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add(m);
            }
        }
        return out;
    }

    @Override
    public @Nullable ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection s ? s : null;
        // A section only the defaults have is created here, empty; its values then come from the defaults.
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public List<String> getComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : e.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : e.inline;
    }

    @Override
    public void setComments(String path, @Nullable List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.comments = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
    }

    @Override
    public void setInlineComments(String path, @Nullable List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.inline = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
