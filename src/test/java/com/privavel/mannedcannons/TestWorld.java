package com.privavel.mannedcannons;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.LoggerFactory;

import rbasamoyai.createbigcannons.CBCTags;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.AutocannonBarrelBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.material.AutocannonMaterial;
import rbasamoyai.createbigcannons.cannons.autocannon.material.AutocannonMaterialProperties;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterial;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterialProperties;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;
import rbasamoyai.createbigcannons.munitions.autocannon.config.AutocannonProjectilePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.PowderChargeBlock;

/**
 * A stand-in server with the mod loaded as the game loads it, and builders for
 * the stations the tests fire. The mod is constructed once per JVM, as a game
 * constructs it once; stopping the server clears what it kept.
 */
final class TestWorld implements AutoCloseable {
    static final ModContainer CONTAINER = new ModContainer();
    static final ListAppender<ILoggingEvent> LOG = new ListAppender<>();

    static final Block CHARGE = new PowderChargeBlock(1.0f, 1.0f, 0.5f);
    static final Block SHOT = new ProjectileBlock<>(1, level -> new AbstractBigCannonProjectile(
            new EntityType("createbigcannons:solid_shot", 0.2f, 0.2f), level, 0.02, 0.01,
            1.0f));
    static final Block BARREL = new Block(true, CBCTags.CBCBlockTags.REDUCES_SPREAD);
    static final BigCannonMaterial STEEL = new BigCannonMaterial("steel", new BigCannonMaterialProperties(0.3f, 0.1f));
    /** The standard station: mount, two dust, and a floor button on stone. */
    static final BlockPos MOUNT = new BlockPos(0, 64, 0);
    static final BlockPos BUTTON = new BlockPos(3, 64, 0);

    static {
        new MannedCannons(BusBuilder.builder().build(), CONTAINER);
        ((Logger) LoggerFactory.getLogger("MannedCannons")).addAppender(LOG);
        LOG.start();
    }

    final MinecraftServer server = new MinecraftServer();
    /** The level the builders below build in. */
    ServerLevel level = server.overworld();
    final List<String> chat = new ArrayList<>();

    TestWorld() {
        server.start();
        LOG.list.clear();
    }

    @Override
    public void close() {
        server.stop();
        for (ModConfigSpec.ConfigValue<?> value : MannedCannonsConfig.SPEC.getValues().values()) {
            reset(value);
        }
        reset(CBCConfigs.server().failure.disableAllFailure);
        reset(CBCConfigs.server().munitions.projectilesCanChunkload);
    }

    private static <T> void reset(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Ticks until the button is pressed, at most the given ticks; true if it was. */
    boolean tickUntilPressed(BlockPos button, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            if (pressed(button)) {
                return true;
            }
        }
        return false;
    }

    boolean pressed(BlockPos button) {
        return level.getBlockState(button).getValue(ButtonBlock.POWERED);
    }

    <T extends Entity> T add(T entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    Villager villager(double x, double y, double z) {
        return add(new Villager(level), x, y, z);
    }

    void place(BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), 3);
    }

    /** A floor button on a stone block. */
    void button(BlockPos pos) {
        level.setBlock(pos, Blocks.STONE_BUTTON.defaultBlockState().setValue(ButtonBlock.FACE, AttachFace.FLOOR), 3);
        place(pos.below(), Blocks.STONE);
    }

    /** A cannon facing north, loaded from the breech: each block is what one bore block holds. */
    static MountedBigCannonContraption bigCannon(int maxSafeCharges, boolean dropMortar, Block... bore) {
        MountedBigCannonContraption cannon = new MountedBigCannonContraption(Direction.NORTH, BlockPos.ZERO, STEEL,
                maxSafeCharges, dropMortar);
        for (int i = 0; i < bore.length; i++) {
            BlockPos pos = new BlockPos(0, 0, -i);
            cannon.getBlocks().put(pos, new StructureBlockInfo(pos, BARREL.defaultBlockState(), null));
            cannon.presentBlockEntities.put(pos,
                    new BigCannonBlockEntity(pos, new StructureBlockInfo(pos, bore[i].defaultBlockState(), null)));
        }
        return cannon;
    }

    /** A cannon mount firing from the given face, carrying the contraption one block up. */
    PitchOrientedContraptionEntity mount(BlockPos pos, Direction firingFace, Object contraption) {
        level.setBlock(pos, new CannonMountBlock().defaultBlockState()
                .setValue(CannonMountBlock.HORIZONTAL_FACING, firingFace), 3);
        PitchOrientedContraptionEntity entity = contraption == null ? null
                : new PitchOrientedContraptionEntity(level, contraption, 0.0f, 0.0f);
        if (entity != null) {
            entity.setPos(pos.getX(), pos.getY() + 1, pos.getZ());
        }
        level.setBlockEntity(new CannonMountBlockEntity(pos, entity));
        return entity;
    }

    /** The standard station with the given cannon: its shot leaves from (0.5, 65.5, -4.5) heading north. */
    void station(Object contraption) {
        mount(MOUNT, Direction.EAST, contraption);
        place(MOUNT.relative(Direction.EAST), Blocks.REDSTONE_WIRE);
        place(BUTTON.relative(Direction.WEST), Blocks.REDSTONE_WIRE);
        button(BUTTON);
    }

    /** Two charges, a shot and three empty barrels. */
    static MountedBigCannonContraption loadedCannon() {
        return bigCannon(4, false, CHARGE, CHARGE, SHOT, Blocks.AIR, Blocks.AIR, Blocks.AIR);
    }

    void loadedStation() {
        station(loadedCannon());
    }

    /** Runs a command as an op standing at the point; its replies go to chat. */
    void command(String command, Vec3 at) throws CommandSyntaxException {
        server.getDispatcher().execute(command, new CommandSourceStack(level, at, 2,
                line -> chat.add(line.getString())));
    }

    /** The verdict on the standard station's next shot, as the mod reaches it. */
    ShotAssessment assess(Mob operator) {
        return CbcBallistics.assess(level, operator, StationFinder.resolve(level, BUTTON));
    }

    /** An autocannon facing north: a breech, then barrels holding the given stacks (empty for clear). */
    static MountedAutocannonContraption autocannon(AutocannonMaterialProperties properties,
                                                   AbstractAutocannonBreechBlockEntity breech,
                                                   ItemStack... barrels) {
        MountedAutocannonContraption cannon = new MountedAutocannonContraption(Direction.NORTH, BlockPos.ZERO,
                new AutocannonMaterial("steel", properties));
        cannon.presentBlockEntities.put(BlockPos.ZERO, breech);
        for (int i = 0; i < barrels.length; i++) {
            BlockPos pos = new BlockPos(0, 0, -1 - i);
            cannon.presentBlockEntities.put(pos, new AutocannonBarrelBlockEntity(pos, barrels[i]));
        }
        return cannon;
    }

    /** A round whose projectile has the given type name. */
    static ItemStack round(String name, boolean canSquib) {
        return new ItemStack(new AutocannonAmmoItem(new AutocannonProjectilePropertiesComponent(canSquib),
                level -> new AbstractAutocannonProjectile(new EntityType("createbigcannons:" + name, 0.2f, 0.2f),
                        level, 0.02, 0.01)), 1);
    }

    /** A vessel whose plot box has its corner block at the world point, turned by the yaw about that corner. */
    ServerSubLevel vessel(BoundingBox3i plot, Vec3 world, double yawDegrees) {
        Vector3d corner = new Vector3d(plot.minX(), plot.minY(), plot.minZ());
        return new ServerSubLevel(level, plot, new Pose3d(new Vector3d(world.x, world.y, world.z),
                new Quaterniond().rotateY(Math.toRadians(yawDegrees)), corner));
    }

    List<String> logLines() {
        return LOG.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
    }
}
