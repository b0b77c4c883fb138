package me.fennoto.aifriend.chat;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.random.RandomGenerator;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * The ambient state of the world the bot shares a moment with: time, weather,
 * and per-player surroundings, held in immutable snapshots.
 */
public final class ServerContext {

    /**
     * Holds only static helpers and records; never instantiated.
     */
    private ServerContext() {
    }

    /**
     * What the snapshotter reads and shares.
     *
     * @param enabled        master switch; off means nothing is read at all
     * @param refreshSeconds how often the snapshot is rebuilt
     * @param maxPlayers     cap on how many players are reported (bounds prompt growth)
     * @param time           include time of day
     * @param weather        include weather
     * @param world          include the dimension the player is in
     * @param biome          include the biome under the player
     * @param nearbyMobs     include hostile mobs close to the player
     * @param radius         entity scan radius in blocks
     * @param sharePercent   chance in percent that the snapshot is shared with a reply
     */
    public record Config(
            boolean enabled,
            int refreshSeconds,
            int maxPlayers,
            boolean time,
            boolean weather,
            boolean world,
            boolean biome,
            boolean nearbyMobs,
            int radius,
            int sharePercent
    ) {

        /** The share percent used by {@link #defaults()} and as the configuration default. */
        public static final int DEFAULT_SHARE_PERCENT = 10;

        /** A config without a share percent always shares (100%). */
        public Config(
                boolean enabled,
                int refreshSeconds,
                int maxPlayers,
                boolean time,
                boolean weather,
                boolean world,
                boolean biome,
                boolean nearbyMobs,
                int radius
        ) {
            // Sharing at 100 means every reply gets the snapshot.
            this(enabled, refreshSeconds, maxPlayers, time, weather, world, biome, nearbyMobs,
                    radius, 100);
        }

        public static Config defaults() {
            // Sharing defaults to DEFAULT_SHARE_PERCENT, while everything else is on but the whole
            // feature is disabled.
            return new Config(false, 30, 30, true, true, true, true, true, 16, DEFAULT_SHARE_PERCENT);
        }

        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.bounded(s, "refresh-seconds", 5, 600, 30, log),
                    Cfg.bounded(s, "max-players", 1, 200, 30, log),
                    Cfg.bool(s, "time", true),
                    Cfg.bool(s, "weather", true),
                    Cfg.bool(s, "world", true),
                    Cfg.bool(s, "biome", true),
                    Cfg.bool(s, "nearby-mobs", true),
                    Cfg.bounded(s, "radius", 4, 48, 16, log),
                    Cfg.bounded(s, "share-percent", 0, 100, DEFAULT_SHARE_PERCENT, log));
        }
    }

    /**
     * What is known about one player's surroundings.
     *
     * <p>All text is already lowercase and human-readable - resource keys are cut
     * down to their path - because this is injected into a system message.
     *
     * @param name       player name
     * @param world      dimension, e.g. {@code overworld}
     * @param time       one of a fixed set such as {@code night}
     * @param weather    {@code clear}, {@code rain} or {@code thunder}
     * @param biome      biome key
     * @param nearby     hostile mobs within the configured radius
     */
    public record PlayerView(
            String name,
            @Nullable String world,
            @Nullable String time,
            @Nullable String weather,
            @Nullable String biome,
            @Nullable String nearby
    ) {
    }

    /**
     * One readout of everything ambient.
     *
     * @param time     time-of-day phrase, or {@code null} when off
     * @param weather  weather, or {@code null} when off
     * @param online   number of online players
     * @param players  per-player detail
     */
    public record Snapshot(
            @Nullable String time,
            @Nullable String weather,
            int online,
            List<PlayerView> players
    ) {

        public Snapshot {
            players = List.copyOf(players);
        }

        public static Snapshot empty() {
            return new Snapshot(null, null, 0, List.of());
        }

        public boolean isEmpty() {
            // The online count is ignored, so a snapshot holding only a count counts as empty.
            return time == null && weather == null && players.isEmpty();
        }

        /**
         * This snapshot narrowed to the named players (case-insensitively), in
         * snapshot order and capped at {@code max}.
         */
        public Snapshot forPlayers(List<String> names, int max) {
            // Order follows the snapshot, not names, and a name listed twice does not duplicate a
            // view. A max of 0 picks nobody, and a negative max makes limit throw.
            List<PlayerView> picked = players.stream()
                    .filter(v -> names.stream().anyMatch(n -> n.equalsIgnoreCase(v.name())))
                    .limit(max)
                    .toList();
            return new Snapshot(time, weather, online, picked);
        }
    }

    // Words which ask about the surroundings, in the languages players type.
    // Biomes and mobs included: "what is here" and "what are those moving things"
    // are both asking about the surroundings.
    private static final Pattern ASKS_ABOUT_SURROUNDINGS = Pattern.compile(
            "(?iu)(?<![\\p{L}\\p{N}])"
                    + "(kde|where|weather|po[c\u010d]as[i\u00ed]|biom|biome"
                    + "|mob|mobs|moby"
                    + "|zombie|zombii|creeper|skeleton|kostlivec|pavouk|spider|enderman"
                    + "|noc|night"
                    + "|rain|pr[s\u0161][i\u00ed]|bou[r\u0159]ka|storm"
                    + "|hostile|nep[r\u0159][a\u00e1]tel\\p{L}*)"
                    + "(?![\\p{L}\\p{N}])");

    /**
     * Whether to share the snapshot with this particular message.
     *
     * <p>Always at 100%; otherwise when the message asks about the surroundings,
     * or when a random roll falls below the configured share percent.
     */
    public static boolean share(Config config, String playersText, RandomGenerator random) {
        // At 100, neither keywords nor the roll matter, and no random value is drawn.
        if (config.sharePercent() >= 100) {
            return true;
        }
        // A question about the surroundings overrides the percentage, so "where are we" shares
        // even at 0 %.
        if (ASKS_ABOUT_SURROUNDINGS.matcher(playersText).find()) {
            return true;
        }
        // nextInt(100) yields 0..99, so a share percent of 10 passes on 10 of the 100 values. At
        // 0, no random value is drawn.
        return config.sharePercent() > 0 && random.nextInt(100) < config.sharePercent();
    }

    /** The phase of the day for a world time in ticks, as a readable word. */
    public static String timeOfDay(long dayTicks) {
        // floorMod keeps negative tick counts in 0..23999.
        long t = Math.floorMod(dayTicks, 24000L);
        // Phases: 0-5999 morning, 6000-11999 afternoon, 12000-13799 evening, 13800-22199 night,
        // 22200-23999 dawn. Persona.TimeOfDay counts night from 13000, so at tick 13500 a NIGHT
        // persona can be active while this still says evening.
        if (t < 6000L) {
            return "morning";
        }
        if (t < 12000L) {
            return "afternoon";
        }
        if (t < 13800L) {
            return "evening";
        }
        if (t < 22200L) {
            return "night";
        }
        return "dawn";
    }

    /** {@code minecraft:soul_sand_valley} becomes {@code soul sand valley}. */
    public static String readable(String key) {
        String result = key;
        // Only the first colon is cut, so "minecraft:a:b" becomes "a:b".
        int colon = result.indexOf(':');
        if (colon >= 0) {
            result = result.substring(colon + 1);
        }
        // Locale.ROOT keeps lowercasing the same whatever the default locale of the server.
        return result.replace('_', ' ').toLowerCase(Locale.ROOT).strip();
    }
}
