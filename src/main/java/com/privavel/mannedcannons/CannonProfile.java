/*
 * Works out the next shot of a loaded Create Big Cannons mount without firing it, so a caller can
 * see where and how fast the projectile would leave. of dispatches on the contraption type to
 * bigCannon or autocannon. Each walks the bore block by block from the assembled start position
 * along its orientation, adding up charge, stress and spread (or speed and spread), then builds
 * the projectile and hands it to launch. launch shoots in the gun's frame and maps position and
 * velocity into world space through ShipFrames. Every refusal goes through reject, which records
 * the reason in a per-thread slot that lastRejection reads on the same thread right after of
 * returns null.
 */
package com.privavel.mannedcannons;

import dev.ryanhcode.sable.companion.SubLevelAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.CBCTags;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.ItemCannonBehavior;
import rbasamoyai.createbigcannons.cannons.autocannon.IAutocannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.material.AutocannonMaterial;
import rbasamoyai.createbigcannons.cannons.autocannon.material.AutocannonMaterialProperties;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.QuickfiringBreechBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterial;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterialProperties;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;
import rbasamoyai.createbigcannons.munitions.autocannon.config.AutocannonProjectilePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.IntegratedPropellantProjectile;

/**
 * The next shot of a loaded CBC mount, worked out without firing it: the built
 * projectile, its world-space muzzle and velocity, and a readable summary.
 * Nothing is taken out of the bore or the breech.
 */
record CannonProfile(AbstractCannonProjectile projectile,
                     Vec3 muzzle,
                     Vec3 velocity,
                     float spread,
                     double radius,
                     int lifetimeTicks,
                     SubLevelAccess sourceVessel,
                     String description) {

    /**
     * Per-thread, so concurrent evaluations cannot overwrite each other's reasons; it reads "not
     * evaluated" until this thread first reaches reject or launch.
     */
    private static final ThreadLocal<String> LAST_REJECTION =
            ThreadLocal.withInitial(() -> "not evaluated");

    /** Why the most recent {@link #of} call returned null, or "ready". */
    static String lastRejection() {
        // Only meaningful when read on the thread that made the of call, before any other call on
        // that thread overwrites it.
        return LAST_REJECTION.get();
    }

    /**
     * The firing line, in world space. Null for drop mortars, for contraptions
     * that are neither a big cannon nor an autocannon, and for unreadable bores.
     */
    static Vec3 aimDirection(PitchOrientedContraptionEntity entity) {
        Object contraption = entity.getContraption();
        if (contraption instanceof MountedBigCannonContraption mbc) {
            if (mbc.isDropMortar()) {
                return null;
            }
            // The endpoint here is the start position, not the muzzle, but the private overload
            // normalizes the line from the origin, so only the direction is kept.
            return aimDirection(entity, mbc.initialOrientation(), mbc.getStartPos());
        }
        if (contraption instanceof MountedAutocannonContraption mac) {
            return aimDirection(entity, mac.initialOrientation(), mac.getStartPos());
        }
        return null;
    }

    static CannonProfile of(ServerLevel level, PitchOrientedContraptionEntity entity) {
        // Checked first, because the material lookups in both branches go through CbcReflection.
        if (!CbcReflection.intact()) {
            return reject("Create Big Cannons internals did not resolve");
        }
        Object contraption = entity.getContraption();
        if (contraption instanceof MountedBigCannonContraption mbc) {
            return bigCannon(level, entity, mbc);
        }
        if (contraption instanceof MountedAutocannonContraption mac) {
            return autocannon(level, entity, mac);
        }
        return reject("mount carries no big cannon or autocannon");
    }

    private static CannonProfile bigCannon(ServerLevel level, PitchOrientedContraptionEntity entity,
                                           MountedBigCannonContraption mbc) {
        if (mbc.isDropMortar()) {
            return reject("drop mortars fire on their own delayed path");
        }
        Direction direction = mbc.initialOrientation();
        BlockPos start = mbc.getStartPos();
        if (direction == null || start == null) {
            return reject("cannon has no assembled orientation");
        }
        // A null material stops the shot before any spread limits are read from it.
        BigCannonMaterial material = CbcReflection.bigCannonMaterial(mbc);
        if (material == null) {
            return reject("cannon material unavailable");
        }
        BigCannonMaterialProperties properties = material.properties();

        // Spread limits come from the cannon's material.
        float spreadReduction = properties.spreadReductionPerBarrel();
        float minimumSpread = properties.minimumSpread();
        // Decides whether the squib, stress and over-length checks run at all; with failure
        // disabled, those shots pass.
        boolean canExplode = cannonsCanFail();

        // An open quickfiring breech behind the bore cannot fire.
        BlockPos breechPos = start.relative(direction.getOpposite());
        // Any open progress above zero counts, so a breech that is partly open also refuses the
        // shot.
        if (mbc.presentBlockEntities.get(breechPos) instanceof QuickfiringBreechBlockEntity breech
                && breech.getOpenProgress() > 0) {
            return reject("quickfiring breech is open");
        }

        float charge = 0.0f;
        float stress = 0.0f;
        float spread = 0.0f;
        int charges = 0;
        // Parts are kept in bore order from the breech outward, the order isComplete and
        // getProjectile both receive.
        List<StructureTemplate.StructureBlockInfo> projectileBlocks = new ArrayList<>();
        ProjectileBlock<?> projectileBlock = null;
        boolean projectileComplete = false;
        BlockPos pos = start.immutable();
        // The walk stops at the first position without a big-cannon block entity; pos is then one
        // past the last bore block, and that position later serves as the muzzle endpoint.
        while (mbc.presentBlockEntities.get(pos) instanceof IBigCannonBlockEntity ibc) {
            StructureTemplate.StructureBlockInfo cannonBlock = mbc.getBlocks().get(pos);
            if (cannonBlock == null) {
                break;
            }
            BigCannonBehavior behavior = ibc.cannonBehavior();
            StructureTemplate.StructureBlockInfo loaded = behavior.block();
            Block block = loaded.state().getBlock();
            // Air only tightens the spread once a projectile has been seen. For example, with a
            // propellant spread of 2.0, a reduction of 0.5 and a minimum of 0.25, three reducing
            // empty blocks take it 2.0, 1.5, 1.0, 0.5.
            if (loaded.state().isAir()) {
                // Empty bore ahead of the projectile still tightens the spread.
                if (projectileBlock != null && cannonBlock.state().is(CBCTags.CBCBlockTags.REDUCES_SPREAD)) {
                    spread = Math.max(spread - spreadReduction, minimumSpread);
                }
            } else if (block instanceof BigCannonPropellantBlock propellantBlock && !(block instanceof ProjectileBlock<?>)) {
                if (charges == 0 && !propellantBlock.canBeIgnited(loaded, direction)) {
                    // The first charge has to be ignitable.
                    return reject("propellant cannot be ignited");
                }
                // Negative charge power adds nothing.
                charge += Math.max(0.0f, propellantBlock.getChargePower(loaded));
                // Stress and spread are summed unclamped, unlike charge, so a negative value
                // lowers the total.
                stress += propellantBlock.getStressOnCannon(loaded);
                spread += propellantBlock.getSpread(loaded);
                charges++;
            } else if (block instanceof ProjectileBlock<?> found) {
                // The first projectile block found fixes the type; later projectile blocks are
                // judged by that block's isComplete.
                if (projectileBlock == null) {
                    projectileBlock = found;
                }
                // Collect projectile parts until the projectile reports itself complete.
                if (!projectileComplete) {
                    projectileBlocks.add(loaded);
                    projectileComplete = projectileBlock.isComplete(projectileBlocks, direction);
                }
                // This runs even after the projectile is complete, so any trailing projectile
                // blocks in reducing barrels still tighten the spread.
                if (cannonBlock.state().is(CBCTags.CBCBlockTags.REDUCES_SPREAD)) {
                    spread = Math.max(spread - spreadReduction, minimumSpread);
                }
            } else {
                // Anything else in the bore blocks the shot.
                return reject("unrecognised block in the bore");
            }
            pos = pos.relative(direction);
        }
        // The checks run in this order, so an empty cannon reports a missing projectile before
        // missing propellant.
        if (projectileBlock == null || projectileBlocks.isEmpty()) {
            return reject("no projectile loaded");
        }
        if (charges == 0) {
            return reject("no propellant loaded");
        }
        if (!projectileComplete) {
            return reject("projectile is incompletely loaded");
        }
        // Built only now, after the bore has passed every check, so a rejected shot never creates
        // a projectile.
        AbstractBigCannonProjectile projectile = projectileBlock.getProjectile(level, projectileBlocks);
        if (projectile == null) {
            return reject("projectile could not be built");
        }

        // Added as is, unlike the integrated charge below, which is floored at zero.
        charge += projectile.addedChargePower();
        if (projectile instanceof IntegratedPropellantProjectile integrated) {
            charge += Math.max(0.0f, integrated.getChargePower());
            stress += integrated.getStressOnCannon();
            spread += integrated.getSpread();
        }

        // Refuse shots that would squib or overstress the cannon.
        if (charge <= 0.0f) {
            return reject("no charge behind the projectile");
        }
        // With failure disabled, a charge below the minimum still fires as long as it is positive.
        if (canExplode && charge < projectile.minimumChargePower()) {
            return reject("charge below the projectile's minimum; would squib");
        }
        int maxSafe = mbc.getMaxSafeCharges();
        // For example, a stress of 3.5 against a limit of 3 is refused with "propellant stress
        // 3.50 exceeds the safe limit of 3".
        if (canExplode && stress > maxSafe) {
            return reject("propellant stress " + round(stress) + " exceeds the safe limit of " + maxSafe);
        }
        // Reducing blocks already stop at the minimum, but propellant or integrated spreads below
        // it are raised here.
        if (spread < minimumSpread) {
            spread = minimumSpread;
        }

        // Aim along the bore up to the last block walked.
        Vec3 muzzle = aimDirection(entity, direction, pos);
        if (muzzle == null) {
            return reject("barrel direction is degenerate");
        }
        // The shell starts two blocks back from the point past the muzzle.
        Vec3 spawn = entity.toGlobalVector(Vec3.atCenterOf(pos.relative(direction)), 0.0f);
        spawn = spawn.subtract(muzzle.scale(2.0));
        // Spread is floored at zero too, should a material's minimum be negative.
        return launch(level, projectile, spawn, muzzle, charge, Math.max(0f, spread), 0,
                "big cannon, " + name(projectile) + ", charge " + round(charge)
                        + ", stress " + round(stress) + "/" + maxSafe);
    }

    private static CannonProfile autocannon(ServerLevel level, PitchOrientedContraptionEntity entity,
                                            MountedAutocannonContraption mac) {
        Direction direction = mac.initialOrientation();
        BlockPos start = mac.getStartPos();
        if (direction == null || start == null) {
            return reject("autocannon has no assembled orientation");
        }
        // For an autocannon the start position is the breech itself; barrels begin one block ahead
        // of it.
        if (!(mac.presentBlockEntities.get(start) instanceof AbstractAutocannonBreechBlockEntity breech)) {
            return reject("autocannon breech missing");
        }
        // Only the next round is examined; nothing is taken out of the buffer or magazine.
        ItemStack round = chamberedRound(breech);
        if (round.isEmpty() || !(round.getItem() instanceof AutocannonAmmoItem ammoItem)) {
            return reject("no autocannon round available");
        }
        AutocannonMaterial material = CbcReflection.autocannonMaterial(mac);
        if (material == null) {
            return reject("autocannon material unavailable");
        }
        AutocannonMaterialProperties properties = material.properties();
        AutocannonProjectilePropertiesComponent ammoProperties = ammoItem.getAutocannonProperties(round);
        // Missing ammo properties are treated as able to squib, unless CBC failure is disabled.
        boolean canExplode = cannonsCanFail() && (ammoProperties == null || ammoProperties.canSquib());

        float speed = properties.baseSpeed();
        float spread = properties.baseSpread();
        int barrels = 0;
        BlockPos pos = start.relative(direction);
        while (mac.presentBlockEntities.get(pos) instanceof IAutocannonBlockEntity iac) {
            ItemCannonBehavior behavior = iac.cannonBehavior();
            // The round is tested against each barrel, and any one that refuses it rejects the
            // whole shot.
            if (!behavior.canLoadItem(round)) {
                return reject("autocannon barrel is obstructed");
            }
            barrels++;
            // Speed gains stop after maxSpeedIncreases barrels. For example, a base of 2.0, a gain
            // of 0.5 and a cap of 2 give 3.0 after four barrels; barrels three and four add
            // nothing.
            if (barrels <= properties.maxSpeedIncreases()) {
                speed += properties.speedIncreasePerBarrel();
            }
            // Each barrel tightens the spread, never below zero.
            spread = Math.max(spread - properties.spreadReductionPerBarrel(), 0.0f);
            // Checked inside the loop, so the shot is refused as soon as the count passes the
            // limit, before the rest of the barrel is walked.
            if (canExplode && barrels > properties.maxBarrelLength()) {
                return reject("autocannon barrel is over length; would squib");
            }
            pos = pos.relative(direction);
        }
        if (barrels == 0) {
            return reject("autocannon has no barrel");
        }
        // Possible only if the material's base speed or per-barrel gains are zero or negative.
        if (speed <= 0.0f) {
            return reject("autocannon muzzle speed is zero");
        }
        AbstractAutocannonProjectile projectile = ammoItem.getAutocannonProjectile(round, level);
        if (projectile == null) {
            return reject("autocannon projectile could not be built");
        }
        // The same lifetime is also stored in the profile so callers need not read it back from
        // the projectile.
        projectile.setLifetime(properties.projectileLifetime());

        Vec3 muzzle = aimDirection(entity, direction, pos);
        if (muzzle == null) {
            return reject("barrel direction is degenerate");
        }
        // The round starts a block and a half back from the point past the muzzle.
        Vec3 spawn = entity.toGlobalVector(Vec3.atCenterOf(pos.relative(direction)), 0.0f);
        // With L the last barrel, the point is the centre of L+2, and backing off 1.5 units along
        // a bore-aligned aim line lands on the face between L and L+1.
        spawn = spawn.subtract(muzzle.scale(1.5));
        return launch(level, projectile, spawn, muzzle, speed, spread, properties.projectileLifetime(),
                "autocannon, " + name(projectile) + ", " + barrels + " barrel(s), "
                        + properties.projectileLifetime() + "t lifetime");
    }

    /** Whether CBC's failure modes (squibs, bursting) are enabled. */
    private static boolean cannonsCanFail() {
        // Unreadable config means the default: failure on.
        try {
            // A true disableAllFailure setting means cannons cannot fail.
            return !CBCConfigs.server().failure.disableAllFailure.get();
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    private static ItemStack chamberedRound(AbstractAutocannonBreechBlockEntity breech) {
        // Looks at the input buffer first, then the magazine's main ammo, then its tracer ammo.
        ItemStack buffered = breech.getInputBuffer().peekFirst();
        if (buffered != null && !buffered.isEmpty()) {
            return buffered;
        }
        ItemStack magazine = breech.getMagazine();
        if (magazine == null || magazine.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack main = AutocannonAmmoContainerItem.getMainAmmoStack(magazine);
        if (!main.isEmpty()) {
            return main;
        }
        // May itself be empty; autocannon then rejects with no round available.
        return AutocannonAmmoContainerItem.getTracerAmmoStack(magazine);
    }

    private static CannonProfile launch(ServerLevel level, AbstractCannonProjectile projectile, Vec3 spawn,
                                        Vec3 direction, float speed, float spread, int lifetimeTicks, String what) {
        // Shoot in the gun's frame, then carry position and velocity into world
        // space when the gun sits on a vessel.
        projectile.setPos(spawn);
        // For an autocannon this is the muzzle speed rather than a propellant charge.
        projectile.setChargePower(speed);
        // Inaccuracy is passed as zero, so the stored velocity is the exact barrel line; spread is
        // carried separately in the profile.
        projectile.shoot(direction.x, direction.y, direction.z, speed, 0.0f);
        Vec3 gunVelocity = projectile.getDeltaMovement();
        // A squared length below 1e-6 means a speed under 0.001.
        if (gunVelocity.lengthSqr() < 1.0E-6) {
            return reject("launch velocity is zero");
        }
        // A null vessel means the gun is not on a vessel, which also drops "airship-mounted" from
        // the summary.
        SubLevelAccess vessel = ShipFrames.containing(level, spawn);
        Vec3 world = ShipFrames.toWorld(vessel, spawn);
        Vec3 worldVelocity = ShipFrames.rotateToWorld(vessel, gunVelocity);
        // Position and velocity are overwritten with their world-space values, so the returned
        // projectile agrees with the profile's muzzle and velocity.
        projectile.setPos(world);
        projectile.setDeltaMovement(worldVelocity);
        // Set only on success, so lastRejection reads "ready" after a profile is returned.
        LAST_REJECTION.set("ready");
        // The radius is half the projectile's bounding-box width, never below 0.05; a negative
        // lifetime is stored as 0.
        return new CannonProfile(projectile, world, worldVelocity, spread,
                Math.max(0.05, projectile.getBbWidth() * 0.5), Math.max(0, lifetimeTicks), vessel,
                what + ", muzzle speed " + round((float) worldVelocity.length())
                        + (vessel == null ? "" : ", airship-mounted"));
    }

    /**
     * The normalized line from the contraption origin to the block past
     * {@code endpoint}, in world space; null if it is degenerate.
     */
    private static Vec3 aimDirection(PitchOrientedContraptionEntity entity, Direction direction, BlockPos endpoint) {
        if (direction == null || endpoint == null) {
            return null;
        }
        Vec3 end = entity.toGlobalVector(Vec3.atCenterOf(endpoint.relative(direction)), 0.0f);
        // Both points use partial tick 0, so the line reflects the entity's current rather than
        // interpolated pose.
        Vec3 start = entity.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO), 0.0f);
        Vec3 line = end.subtract(start);
        // A line shorter than 0.001 blocks is treated as having no direction.
        return line.lengthSqr() < 1.0E-6 ? null : line.normalize();
    }

    /**
     * Returns null so each branch can write return reject(...) and stop in one step.
     */
    private static CannonProfile reject(String why) {
        LAST_REJECTION.set(why);
        return null;
    }

    private static String name(AbstractCannonProjectile projectile) {
        // The short string of the entity type's id, used only in the summary text.
        return projectile.getType().toShortString();
    }

    private static String round(float value) {
        // Formats with two decimals in the default locale, so some locales print a comma as the
        // decimal separator.
        return String.format("%.2f", value);
    }
}
