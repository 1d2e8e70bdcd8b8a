// Stand-in for Minecraft's ServerLevel: a server's dimension, ticked by it; particles sent are recorded.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<SentParticles> sentParticles = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    /**
     * Records instead of sending; Minecraft returns how many players received it.
     */
    public int sendParticles(SimpleParticleType type, double x, double y, double z, int count,
                             double xSpread, double ySpread, double zSpread, double speed) {
        sentParticles.add(new SentParticles(type, new Vec3(x, y, z), count));
        return count;
    }

    public List<SentParticles> sentParticles() {
        return sentParticles;
    }

    /** One game tick: the clock, walking mobs, then the block ticks that are due. */
    public void tick() {
        gameTime++;
        // Only mob navigation runs here; Minecraft ticks blocks first, then whole entities.
        for (Entity entity : List.copyOf(entities)) {
            if (entity instanceof Mob mob) {
                mob.getNavigation().tick();
            }
        }
        List<ScheduledTick> due = scheduledTicks.stream().filter(tick -> tick.dueAt() <= gameTime).toList();
        scheduledTicks.removeAll(due);
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.getBlock() == tick.block()) {
                tick.block().tick(state, this, tick.pos());
            }
        }
    }

    public record SentParticles(SimpleParticleType type, Vec3 position, int count) {
    }
}
