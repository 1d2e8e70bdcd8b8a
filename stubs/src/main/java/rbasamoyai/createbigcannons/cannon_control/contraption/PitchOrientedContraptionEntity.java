// Stand-in for Create Big Cannons' PitchOrientedContraptionEntity: a mounted cannon turned by yaw and pitch.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Its position is the anchor: the world corner of contraption-local block 0,0,0. */
public class PitchOrientedContraptionEntity extends Entity {
    private static final EntityType TYPE = new EntityType("createbigcannons:pitch_contraption", 1.0f, 1.0f);
    private static final Vec3 CENTRE = new Vec3(0.5, 0.5, 0.5);

    private final Object contraption;
    private final float yaw;
    private final float pitch;

    public PitchOrientedContraptionEntity(Level level, Object contraption, float yaw, float pitch) {
        super(TYPE, level);
        this.contraption = contraption;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Object getContraption() {
        return contraption;
    }

    /** Turns a local point about the centre of block 0,0,0: pitch about X, then yaw about Y. */
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        Vec3 relative = local.subtract(CENTRE);
        double pitchRadians = Math.toRadians(pitch);
        double y = relative.y * Math.cos(pitchRadians) - relative.z * Math.sin(pitchRadians);
        double z = relative.y * Math.sin(pitchRadians) + relative.z * Math.cos(pitchRadians);
        double yawRadians = Math.toRadians(yaw);
        double x = relative.x * Math.cos(yawRadians) + z * Math.sin(yawRadians);
        z = -relative.x * Math.sin(yawRadians) + z * Math.cos(yawRadians);
        return new Vec3(x, y, z).add(CENTRE).add(position());
    }
}
