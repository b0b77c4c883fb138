package me.fennoto.aifriend.chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.random.RandomGenerator;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * Picks which {@link Persona} to speak as for a given message. Pure selection
 * given a context: the randomness is injected so the weighting is testable.
 */
public final class PersonaSelector {

    /**
     * Operator config for persona selection.
     *
     * @param enabled  master switch; when off the bot always speaks as the base {@code personality}
     * @param personas the candidate characters
     */
    public record Config(
            boolean enabled,
            List<Persona> personas
    ) {

        public Config {
            // List.copyOf makes the list unmodifiable and rejects null entries.
            personas = List.copyOf(personas);
        }

        public static Config defaults() {
            return new Config(false, List.of());
        }

        /**
         * A missing section means defaults. A bad entry is skipped with a warning, and the
         * remaining entries still load.
         */
        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            if (s == null) {
                return defaults();
            }
            List<Persona> list = new ArrayList<>();
            for (Map<?, ?> raw : s.getMapList("list")) {
                Persona p = parse(raw, log);
                if (p != null) {
                    list.add(p);
                }
            }
            return new Config(s.getBoolean("enabled", false), list);
        }

        private static @Nullable Persona parse(Map<?, ?> m, Logger log) {
            String name = str(m.get("name"));
            String prompt = str(m.get("prompt"));
            if (name.isEmpty() || prompt.isEmpty()) {
                log.warning("personas.list: an entry needs a name and a prompt; skipped");
                return null;
            }

            Set<String> worlds = new HashSet<>();
            // A worlds value that is not a list is ignored, so the persona applies anywhere. Names
            // are lowercased because Persona.matches lowercases the world it is asked about.
            if (m.get("worlds") instanceof List<?> l) {
                for (Object o : l) {
                    String w = str(o).toLowerCase(Locale.ROOT);
                    if (!w.isEmpty()) {
                        worlds.add(w);
                    }
                }
            }

            var time = Persona.TimeOfDay.ANY;
            String t = str(m.get("time")).toUpperCase(Locale.ROOT);
            if (!t.isEmpty()) {
                try {
                    // valueOf is case-sensitive, hence the uppercasing above: "night" becomes
                    // NIGHT.
                    time = Persona.TimeOfDay.valueOf(t);
                } catch (IllegalArgumentException e) {
                    log.warning("personas.list." + name + ".time must be any, day or night; using any");
                }
            }

            int weight = 1;
            // A non-numeric weight leaves the default 1. intValue truncates, so 2.7 becomes 2. A
            // weight of 0 is accepted and keeps the persona out of every roll.
            if (m.get("weight") instanceof Number n) {
                weight = n.intValue();
                if (weight < 0 || weight > 1000) {
                    log.warning("personas.list." + name + ".weight must be between 0 and 1000; using 1");
                    weight = 1;
                }
            }

            return new Persona(name, prompt, worlds, time, weight);
        }

        /**
         * Stripping makes a whitespace-only value count as missing.
         */
        private static String str(@Nullable Object o) {
            return o == null ? "" : o.toString().strip();
        }
    }

    private final Config config;

    public PersonaSelector(Config config) {
        this.config = config;
    }

    /**
     * Choose the persona to speak as, or empty when personas are disabled or none
     * match. Empty means "fall back to the base personality" - this is never an error.
     *
     * @param world          world name
     * @param worldTimeTicks the world time in ticks
     * @param random         randomness source for the weighted roll
     */
    public Optional<Persona> select(String world, long worldTimeTicks, RandomGenerator random) {
        if (!config.enabled()) {
            return Optional.empty();
        }
        List<Persona> candidates = config.personas().stream()
                .filter(persona -> persona.matches(world, worldTimeTicks))
                .toList();
        if (candidates.isEmpty()) {
            return Optional.empty();
        }

        int total = candidates.stream().mapToInt(Persona::weight).sum();
        // total is positive because matches() rejects weights <= 0. Each persona owns as many
        // consecutive roll values as its weight. For example, with weights 1 and 3 the total is 4:
        // roll 0 picks the first and rolls 1 to 3 pick the second.
        int roll = random.nextInt(total);
        for (Persona p : candidates) {
            roll -= p.weight();
            if (roll < 0) {
                return Optional.of(p);
            }
        }
        // Unreachable when total > 0, but keep the method total rather than throw.
        return Optional.of(candidates.getLast());
    }
}
