/*
 * Uses reflection to reach two private "cannonMaterial" fields, one on the big-cannon contraption
 * and one on the autocannon contraption, and the projectile's getForces(Vec3, Vec3) method. The
 * three lookups run in static initialisers when the class loads, and each is left as null if it
 * cannot be found or opened. Every accessor then goes through a guarded read or invoke that turns
 * a missing member, a thrown error or a result of the wrong type into null. intact() lets callers
 * check up front whether all three lookups succeeded.
 */
package com.privavel.mannedcannons;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannons.autocannon.material.AutocannonMaterial;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterial;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

/**
 * The Create Big Cannons internals the mod needs and CBC does not expose: each
 * contraption's material and a projectile's forces for one tick. Resolved
 * once; a read or call that fails answers null, which callers treat as
 * unavailable.
 */
final class CbcReflection {
    /**
     * The lookup helpers catch reflective, runtime and linkage failures, so a renamed member
     * leaves its constant null instead of failing class initialisation.
     */
    private static final Field BIG_CANNON_MATERIAL = field(MountedBigCannonContraption.class, "cannonMaterial");
    private static final Field AUTOCANNON_MATERIAL = field(MountedAutocannonContraption.class, "cannonMaterial");
    private static final Method FORCES = forcesMethod();

    private CbcReflection() {
    }

    /** True only when all three members resolved. */
    static boolean intact() {
        return BIG_CANNON_MATERIAL != null && AUTOCANNON_MATERIAL != null && FORCES != null;
    }

    static BigCannonMaterial bigCannonMaterial(MountedBigCannonContraption contraption) {
        // The pattern match turns both a null read and a value of another type into null.
        return read(BIG_CANNON_MATERIAL, contraption) instanceof BigCannonMaterial material ? material : null;
    }

    static AutocannonMaterial autocannonMaterial(MountedAutocannonContraption contraption) {
        return read(AUTOCANNON_MATERIAL, contraption) instanceof AutocannonMaterial material ? material : null;
    }

    /** One tick's acceleration of the projectile at that position and velocity. */
    static Vec3 forces(AbstractCannonProjectile projectile, Vec3 position, Vec3 velocity) {
        if (FORCES == null) {
            return null;
        }
        try {
            // An exception thrown inside getForces arrives as InvocationTargetException, a
            // ReflectiveOperationException, so it also yields null, as does a non-Vec3 return.
            return FORCES.invoke(projectile, position, velocity) instanceof Vec3 accel ? accel : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            return null;
        }
    }

    private static Object read(Field field, Object owner) {
        if (field == null) {
            return null;
        }
        try {
            // An owner of the wrong class makes get throw IllegalArgumentException, which the
            // RuntimeException branch turns into null.
            return field.get(owner);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            return null;
        }
    }

    private static Field field(Class<?> owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the given class itself, not inherited
            // ones.
            Field field = owner.getDeclaredField(name);
            // Module access rules can make setAccessible throw a RuntimeException, which is caught
            // like a missing field.
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            return null;
        }
    }

    private static Method forcesMethod() {
        try {
            // The parameter types must match exactly, and only a method declared on
            // AbstractCannonProjectile itself is found.
            Method method = AbstractCannonProjectile.class.getDeclaredMethod("getForces", Vec3.class, Vec3.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            return null;
        }
    }
}
