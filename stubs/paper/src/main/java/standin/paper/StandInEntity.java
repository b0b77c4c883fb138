// Stand-in for the Paper server (stubs/paper): part of the small server that runs the plugin.
package standin.paper;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.jspecify.annotations.Nullable;

/** An entity in a world; the subclasses make it living, a monster, or a boss, as its type is. */
class StandInEntity implements Entity {
    private static final Set<EntityType> MONSTERS = EnumSet.range(EntityType.ZOMBIE, EntityType.WARDEN);

    private final UUID id;
    private final EntityType type;
    private final StandInWorld world;
    private final EntityScheduler scheduler;
    private final double x;
    private volatile boolean valid = true;

    StandInEntity(Schedulers schedulers, UUID id, EntityType type, StandInWorld world, double x) {
        this.id = id;
        this.type = type;
        this.world = world;
        this.x = x;
        this.scheduler = schedulers.entity(this);
        world.entities.add(this);
    }

    /** A new entity of the type, x blocks along the world's one line of places. */
    static StandInEntity create(Schedulers schedulers, EntityType type, StandInWorld world, double x) {
        UUID id = UUID.randomUUID();
        return switch (type) {
            case ENDER_DRAGON -> new Dragon(schedulers, id, world, x);
            case WITHER -> new WitherBoss(schedulers, id, world, x);
            case TNT -> new StandInEntity(schedulers, id, type, world, x);
            default -> MONSTERS.contains(type) ? new Mob(schedulers, id, type, world, x) : new Living(schedulers, id, type, world, x);
        };
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public World getWorld() { return world; }
    /**
     * Every entity stands at y 64 and z 0 and never moves, so only x tells places apart; a Bukkit
     * location follows the entity.
     */
    @Override public Location getLocation() { return new Location(world, x, 64, 0); }
    @Override public boolean isValid() { return valid; }
    @Override public EntityScheduler getScheduler() { return scheduler; }

    void remove() {
        valid = false;
        world.entities.remove(this);
    }

    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        // Only the distance along x is checked and dy and dz are ignored, where Bukkit tests a box
        // around the entity; e.g. x 100 and 104 are neighbours within dx 5 whatever dy is.
        return world.entities.stream().filter(e -> e != this && e.isValid() && Math.abs(e.x - x) <= dx)
                .map(e -> (Entity) e).toList();
    }

    static class Living extends StandInEntity implements LivingEntity {
        private volatile @Nullable Player killer;

        Living(Schedulers schedulers, UUID id, EntityType type, StandInWorld world, double x) {
            super(schedulers, id, type, world, x);
        }

        @Override public @Nullable Player getKiller() { return killer; }
        void killer(@Nullable Player player) { killer = player; }
    }

    static class Mob extends Living implements Monster {
        Mob(Schedulers schedulers, UUID id, EntityType type, StandInWorld world, double x) {
            super(schedulers, id, type, world, x);
        }
    }

    static final class Dragon extends Living implements EnderDragon {
        Dragon(Schedulers schedulers, UUID id, StandInWorld world, double x) {
            super(schedulers, id, EntityType.ENDER_DRAGON, world, x);
        }
    }

    static final class WitherBoss extends Mob implements Wither {
        WitherBoss(Schedulers schedulers, UUID id, StandInWorld world, double x) {
            super(schedulers, id, EntityType.WITHER, world, x);
        }
    }
}
