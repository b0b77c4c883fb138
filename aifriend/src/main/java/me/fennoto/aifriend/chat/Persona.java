package me.fennoto.aifriend.chat;

import java.util.Locale;
import java.util.Set;

/**
 * One character the bot can adopt instead of its base {@code personality}. A
 * pool of these gives the bot a different vibe depending on where the bot is
 * and whether it is day or night.
 *
 * <p>The gating conditions are world names and {@link TimeOfDay}. The model
 * still roleplays within whichever persona is chosen.
 *
 * @param name     identifier of the persona
 * @param prompt   the character sheet appended to the system prompt
 * @param worlds   lowercase world names to gate this persona to; empty = anywhere
 * @param time     when during the day it applies
 * @param weight   relative chance among the personas matching the current context
 */
public record Persona(
        String name,
        String prompt,
        Set<String> worlds,
        TimeOfDay time,
        int weight
) {

    /**
     * Minecraft day/night. Night is ticks 13000 to 22999 of the day; every other
     * tick counts as day.
     */
    public enum TimeOfDay {
        ANY,
        DAY,
        NIGHT;

        public static TimeOfDay ofTicks(long dayTime) {
            // floorMod keeps the result in 0..23999 even for negative tick counts, so -1000 maps
            // to 23000, which is day.
            long t = Math.floorMod(dayTime, 24000L);
            return t >= 13000L && t < 23000L ? NIGHT : DAY;
        }
    }

    public Persona {
        // Set.copyOf gives an unmodifiable set and throws on a null set or a null element.
        worlds = Set.copyOf(worlds);
    }

    /** Whether this persona may be spoken as in the given world at the given time. */
    public boolean matches(String world, long dayTime) {
        // A zero or negative weight keeps the persona out of every context, so select never rolls
        // against a non-positive weight.
        if (weight <= 0) {
            return false;
        }
        if (!worlds.isEmpty() && !worlds.contains(world.toLowerCase(Locale.ROOT))) {
            return false;
        }
        return time == TimeOfDay.ANY || time == TimeOfDay.ofTicks(dayTime);
    }
}
