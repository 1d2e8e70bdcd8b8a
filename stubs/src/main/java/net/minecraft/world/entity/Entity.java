// Stand-in for Minecraft's Entity: position, motion, box, tags, team, riding and removal.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public class Entity {
    private final EntityType type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    private PlayerTeam team;
    private Entity vehicle;

    public Entity(EntityType type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        setPos(new Vec3(x, y, z));
    }

    public void setPos(Vec3 position) {
        this.position = position;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public float getBbWidth() {
        return type.width();
    }

    /** Centred on the position horizontally, standing on it vertically. */
    public AABB getBoundingBox() {
        double half = type.width() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
                position.x + half, position.y + type.height(), position.z + half);
    }

    public Set<String> getTags() {
        return tags;
    }

    /**
     * No limit here; Minecraft refuses once an entity has 1024 tags.
     */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean isSpectator() {
        return false;
    }

    public PlayerTeam getTeam() {
        return team;
    }

    public void setTeam(PlayerTeam team) {
        this.team = team;
    }

    /**
     * Always succeeds and does not add to the vehicle's passengers; Minecraft can refuse and
     * records the passenger on the vehicle too.
     */
    public boolean startRiding(Entity vehicle) {
        this.vehicle = vehicle;
        return true;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }
}
