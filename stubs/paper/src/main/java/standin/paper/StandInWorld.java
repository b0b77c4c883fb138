// Stand-in for the Paper server (stubs/paper): part of the small server that runs the plugin.
package standin.paper;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.key.Key;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;

/** A world: its clock runs in real time (one tick per 50 ms), weather, a biome per block column, entities. */
final class StandInWorld implements World {
    record BiomeKey(Key key) implements Biome {
        static BiomeKey of(String key) {
            return new BiomeKey(Key.key(key.toLowerCase(Locale.ROOT)));
        }
    }

    private final String name;
    private final Environment environment;
    private final Biome defaultBiome;
    private final Map<Integer, Biome> biomes = new ConcurrentHashMap<>();
    final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private volatile long timeBase = 1000;
    private volatile long timeSetAt = System.nanoTime();
    private volatile boolean storm;
    private volatile boolean thunder;

    StandInWorld(String name, Environment environment, String defaultBiome) {
        this.name = name;
        this.environment = environment;
        this.defaultBiome = BiomeKey.of(defaultBiome);
    }

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public boolean hasStorm() { return storm; }
    @Override public boolean isThundering() { return thunder; }
    @Override public long getTime() { return getFullTime() % 24000; }

    @Override
    public long getFullTime() {
        // Time follows the wall clock, one tick per elapsed TICK_MS, whereas a real server
        // advances it only as ticks are processed.
        return timeBase + (System.nanoTime() - timeSetAt) / (Schedulers.TICK_MS * 1_000_000);
    }

    void setTime(long ticks) {
        timeSetAt = System.nanoTime();
        timeBase = ticks;
    }

    void setWeather(boolean storm, boolean thunder) {
        this.storm = storm;
        this.thunder = thunder;
    }

    void setBiome(int blockX, Biome biome) {
        biomes.put(blockX, biome);
    }

    @Override
    public Block getBlockAt(Location location) {
        // Biome depends on block X alone, ignoring Y and Z, unlike the real server, where biomes
        // vary over all three coordinates.
        Biome biome = biomes.getOrDefault(location.getBlockX(), defaultBiome);
        return () -> biome;
    }
}
