// Stand-in for Minecraft's LivingEntity: health, age and arm swing.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public boolean swinging;
    private float health = 20.0f;
    private boolean baby;

    public LivingEntity(EntityType type, Level level) {
        super(type, level);
    }

    public boolean isAlive() {
        return !isRemoved() && health > 0;
    }

    /** At no health it dies, and a dead mob leaves its level. */
    public void setHealth(float health) {
        this.health = health;
        if (health <= 0 && !isRemoved()) {
            discard();
        }
    }

    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
    }
}
