/*
 * Rejects config values outside an inclusive range by throwing IllegalArgumentException with a
 * message naming the value and its bounds.
 */
package com.pellavex.deepsnowstack;

/** Range checks for config values. */
final class ConfigValidation {
    private ConfigValidation() {}

    static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    static void decimal(String name, double value, double min, double max) {
        // NaN and infinite values fail whatever the bounds.
        require(Double.isFinite(value) && value >= min && value <= max,
                name + " must be finite and within [" + min + ", " + max + "]");
    }

    static void integer(String name, int value, int min, int max) {
        require(value >= min && value <= max,
                name + " must be within [" + min + ", " + max + "]");
    }
}
