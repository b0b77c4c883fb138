package me.fennoto.aifriend.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import me.fennoto.aifriend.Scheduler;
import me.fennoto.aifriend.chat.ServerContext;

import org.bukkit.Bukkit;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Reads the world around each player into a {@link ServerContext.Snapshot}.
 *
 * <p>The read is per player: for each online player (up to the configured maximum) the collector
 * schedules a task on that player's own entity scheduler, reads its world, time, weather, biome
 * and nearby hostiles, and caches the result. {@link #snapshot()} builds its picture from that
 * cache only.
 */
public final class ContextCollector {

    /** How many distinct mob kinds to name. */
    private static final int MAX_KINDS = 3;

    private final Scheduler scheduler;
    private final Supplier<ServerContext.Config> config;
    private final LongSupplier clock;

    private record Timed(ServerContext.PlayerView view, long at) {
    }

    /**
     * The map is concurrent because readPlayer writes from each player's region thread while tick
     * and snapshot read it elsewhere.
     */
    private final ConcurrentHashMap<UUID, Timed> views = new ConcurrentHashMap<>();
    private volatile long lastRefresh;

    /** Builds a collector with an injected clock for refresh timing. */
    public ContextCollector(final Scheduler scheduler, final Supplier<ServerContext.Config> config,
                            final LongSupplier clock) {
        this.scheduler = scheduler;
        this.config = config;
        this.clock = clock;
    }

    /** Kicks off a refresh when the configured interval has elapsed. */
    public void tick() {
        final ServerContext.Config c = this.config.get();
        if (!c.enabled()) {
            this.views.clear();
            return;
        }
        final long now = this.clock.getAsLong();
        // The lastRefresh starts at 0, so the first tick refreshes. After that, for example,
        // refreshSeconds 30 means at most one refresh per 30000 ms.
        if (now - this.lastRefresh < c.refreshSeconds() * 1000L) {
            return;
        }
        final Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        // The lastRefresh is not advanced here, so the next tick that finds players refreshes at
        // once.
        if (online.isEmpty()) {
            this.views.clear();
            return;
        }
        // The timestamp is taken before the reads are scheduled. The readings themselves land
        // later, stamped with their own time.
        this.lastRefresh = now;
        final Set<UUID> ids = new HashSet<>();
        for (final Player p : online) {
            ids.add(p.getUniqueId());
        }
        this.views.keySet().retainAll(ids);     // drop players who logged off
        int n = 0;
        for (final Player p : online) {
            // Only the first maxPlayers in iteration order are read. Anyone beyond that never gets
            // a fresh reading and ages out in snapshot.
            if (++n > c.maxPlayers()) {
                break;
            }
            // Player and world state is read on that player's entity scheduler, not on the calling
            // thread.
            this.scheduler.runForEntity(p, () -> readPlayer(c, p), null);  // one region task each
        }
    }

    /** The most recent world picture, built from the cache; touches no world. */
    public ServerContext.Snapshot snapshot() {
        final ServerContext.Config c = this.config.get();
        if (!c.enabled()) {
            return ServerContext.Snapshot.empty();
        }
        // A reading counts as fresh for five refresh intervals, but never less than 60 s. For
        // example, 10 s gives 60 s, and 30 s gives 150 s.
        final long fresh = this.clock.getAsLong() - Math.max(c.refreshSeconds() * 5000L, 60_000L);
        final List<ServerContext.PlayerView> list = new ArrayList<>();
        for (final Timed t : this.views.values()) {
            if (t.at() >= fresh) {
                list.add(t.view());                 // skip stale readings
            }
        }
        // The player count covers everyone online, even players whose view was skipped or never
        // read.
        return new ServerContext.Snapshot(
            common(list, ServerContext.PlayerView::time),
            common(list, ServerContext.PlayerView::weather),
            Bukkit.getOnlinePlayers().size(), list);
    }

    /** The field's shared value, or null when players disagree (or any is unknown). */
    private static @Nullable String common(final List<ServerContext.PlayerView> views,
                                           final Function<ServerContext.PlayerView, @Nullable String> field) {
        // An empty list yields null.
        String value = null;
        for (final ServerContext.PlayerView v : views) {
            final String f = field.apply(v);
            if (f == null || (value != null && !value.equals(f))) {
                return null;
            }
            value = f;
        }
        return value;
    }

    /** Reads one player's world. Runs on that player's own region thread. */
    private void readPlayer(final ServerContext.Config c, final Player p) {
        final World w = p.getWorld();
        final String world = c.world() ? w.getName() : null;
        // Time and weather are only reported in a normal (overworld-type) world.
        final boolean cycle = w.getEnvironment() == World.Environment.NORMAL;
        final String time = c.time() && cycle ? ServerContext.timeOfDay(p.getPlayerTime()) : null;
        final String weather = c.weather() && cycle ? weatherOf(p, w) : null;
        String biome = null;
        if (c.biome()) {
            biome = ServerContext.readable(p.getLocation().getBlock().getBiome().key().value());
        }
        final String nearby = c.nearbyMobs() ? nearbyHostiles(p, c.radius()) : null;
        this.views.put(p.getUniqueId(),
            new Timed(new ServerContext.PlayerView(p.getName(), world, time, weather, biome, nearby), this.clock.getAsLong()));
    }

    /**
     * What the player sees — their own weather override wins over the world's.
     */
    private static String weatherOf(final Player p, final World w) {
        final WeatherType own = p.getPlayerWeather();
        if (own != null) {
            // A player override maps only to rain or clear; thunder is never reported for it.
            return own == WeatherType.DOWNFALL ? "raining" : "clear";
        }
        // Thunder is checked first so it wins over plain rain.
        return w.isThundering() ? "thunderstorm" : w.hasStorm() ? "raining" : "clear";
    }

    /** "3 zombie, 1 creeper" — the most common hostile kinds nearby, or null when none are close. */
    private static @Nullable String nearbyHostiles(final Player p, final int radius) {
        final Map<String, Integer> counts = new LinkedHashMap<>();
        // The search area is a box extending radius in each axis, not a sphere.
        for (final Entity e : p.getNearbyEntities(radius, radius, radius)) {
            if (e instanceof Monster) {
                // For example, ZOMBIE_VILLAGER becomes "zombie villager".
                counts.merge(e.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '), 1, Integer::sum);
            }
        }
        if (counts.isEmpty()) {
            return null;
        }
        // Sorting is by count, descending. Ties keep first-seen order because the sort is stable
        // over a LinkedHashMap. For example, 3 zombie, 1 creeper, 1 spider, 1 skeleton gives "3
        // zombie, 1 creeper, 1 spider".
        return counts.entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .limit(MAX_KINDS)
            .map(e -> e.getValue() + " " + e.getKey())
            .collect(Collectors.joining(", "));
    }
}
