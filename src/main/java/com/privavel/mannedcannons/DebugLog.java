package com.privavel.mannedcannons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's diagnostics, gated behind one switch. Trace and info output is
 * off until enabled; warnings are always logged.
 */
final class DebugLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("MannedCannons");

    /**
     * volatile, so a change made on one thread is seen by the thread that logs.
     */
    private static volatile boolean enabled;

    private DebugLog() {
    }

    static boolean enabled() {
        return enabled;
    }

    static void setEnabled(boolean value) {
        enabled = value;
    }

    /** Returns the new state. */
    static boolean toggle() {
        enabled = !enabled;
        return enabled;
    }

    static void reset() {
        enabled = false;
    }

    /** Per-tick chatter: projectile geometry, simulation detail. */
    static void trace(String message, Object... arguments) {
        if (enabled) {
            // Logged at INFO, the same as info(). The two differ only in intent.
            LOGGER.info(message, arguments);
        }
    }

    /** A decision: why something was chosen, where it was aimed. */
    static void info(String message, Object... arguments) {
        if (enabled) {
            LOGGER.info(message, arguments);
        }
    }

    /** A fault; logged regardless of the switch. */
    static void warn(String message, Object... arguments) {
        // Ignores the switch.
        LOGGER.warn(message, arguments);
    }
}
