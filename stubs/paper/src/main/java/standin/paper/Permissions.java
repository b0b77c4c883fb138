// Stand-in for the Paper server (stubs/paper): part of the small server that runs the plugin.
package standin.paper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The permissions paper-plugin.yml declares, with their defaults (true, false, op, not op) and
 * children; a permission nobody declared is held by operators only.
 */
final class Permissions {
    private record Declared(String fallback, Map<String, Boolean> children) {
    }

    private final Map<String, Declared> declared = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Permissions(Object permissions) {
        if (!(permissions instanceof Map<?, ?> map)) return;
        map.forEach((name, value) -> {
            Map<String, Object> p = value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (p.get("children") instanceof Map<?, ?> c) {
                c.forEach((k, v) -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), Boolean.TRUE.equals(v)));
            }
            declared.put(String.valueOf(name).toLowerCase(Locale.ROOT),
                    new Declared(String.valueOf(p.getOrDefault("default", "op")).toLowerCase(Locale.ROOT), children));
        });
    }

    private static boolean applies(String fallback, boolean op) {
        return switch (fallback) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "non-op", "not_op" -> !op;
            default -> op;
        };
    }

    /** Defaults first, then the holder's own settings; each one set also sets its children. */
    boolean has(boolean op, Map<String, Boolean> overrides, String node) {
        Map<String, Boolean> set = new HashMap<>();
        declared.forEach((name, p) -> {
            if (applies(p.fallback(), op)) put(set, name, true);
        });
        overrides.forEach((name, value) -> put(set, name, value));
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = set.get(key);
        if (value != null) return value;
        Declared p = declared.get(key);
        return p == null ? op : applies(p.fallback(), op);
    }

    private void put(Map<String, Boolean> set, String name, boolean value) {
        set.put(name, value);
        Declared p = declared.get(name);
        if (p != null) p.children().forEach((child, v) -> put(set, child, v == value));
    }
}
