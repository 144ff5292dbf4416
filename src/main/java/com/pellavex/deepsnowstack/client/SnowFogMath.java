/*
 * Float helpers for snow fog: map intensity to a 0..1 strength, ease it per tick, blend between
 * ticks, and pull fog distances toward targets.
 */
package com.pellavex.deepsnowstack.client;

public final class SnowFogMath {
    private SnowFogMath() {
    }

    public static float strength(double intensity, double start, double maximum, double curve) {
        if (!Double.isFinite(intensity) || intensity <= start) return 0.0F;
        // Example: intensity 0.5 between start 0 and maximum 1 with curve 2 gives normalized 0.5
        // and strength 1 - 0.5^2 = 0.75.
        double normalized = intensity >= maximum ? 1.0 : (intensity - start) / (maximum - start);
        return (float) (1.0 - Math.pow(1.0 - normalized, curve));
    }

    public static float advance(float current, float target, int transitionTicks) {
        // With 20 transition ticks the value moves 0.05 per call and never overshoots the target.
        float step = 1.0F / transitionTicks;
        return target > current ? Math.min(target, current + step) : Math.max(target, current - step);
    }

    public static float interpolate(float previous, float current, double partialTick) {
        float fraction = (float) Math.max(0.0, Math.min(1.0, partialTick));
        return previous + (current - previous) * fraction;
    }

    public static Distances distances(float nativeNear, float nativeFar, double targetNear, double targetFar, float strength) {
        float end = Math.min(nativeFar, interpolate(nativeFar, (float) targetFar, strength));
        float start = Math.min(nativeNear, interpolate(nativeNear, (float) targetNear, strength));
        // Distances can only shrink from the native values, and near stays at least 0.001 below
        // far.
        start = Math.min(start, end - 0.001F);
        return new Distances(start, end);
    }

    public record Distances(float near, float far) {
    }
}
