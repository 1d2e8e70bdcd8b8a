// Stand-in for Minecraft's ParticleTypes: the particle the mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");

    private ParticleTypes() {
    }
}
