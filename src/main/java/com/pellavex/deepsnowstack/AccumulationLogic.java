/*
 * Turns precipitation intensity and temperature into a whole number of extra snow layers, using a
 * supplied random source to round fractional steps and roll chance steps. Heavy precipitation adds
 * interpolated and chance steps, extreme intensity can double them, and temperature bands scale
 * the count. The nested stream gives repeatable draws from a seed.
 */
package com.pellavex.deepsnowstack;

import java.util.function.DoubleSupplier;

/** Pure accumulation calculations. */
public final class AccumulationLogic {
    private AccumulationLogic() {
    }

    /**
     * Draws happen in a fixed order (fractional step, second-step chance, third-step chance,
     * temperature rounding), and draws on untaken branches are skipped, so a seeded stream gives
     * the same result for the same inputs.
     */
    public static int steps(double intensity, double temperature,
            DeepSnowConfig.ServerSettings settings, DoubleSupplier random) {
        // Disabled accumulation or a NaN or infinite input yields zero before any random draw.
        if (!settings.accumulationEnabled()
                || !Double.isFinite(intensity) || !Double.isFinite(temperature)) return 0;
        intensity = Math.clamp(intensity, 0.0D, 1.0D);
        int steps = 1;
        if (settings.precipitationScalingEnabled()
                && intensity >= settings.heavyThreshold()) {
            if (settings.intensityWeightedSteps() && settings.maxStepsNormal() > 1) {
                // Example: threshold 0.6, intensity 0.8 and maxStepsNormal 4 give extra = 0.2 /
                // 0.4 * 3 = 1.5, so steps becomes 2, and a draw below 0.5 makes it 3.
                double extra = (intensity - settings.heavyThreshold())
                        / (1.0D - settings.heavyThreshold())
                        * (settings.maxStepsNormal() - 1);
                int whole = (int) Math.floor(extra);
                steps += whole;
                if (random.getAsDouble() < extra - whole) steps++;
            }
            if (random.getAsDouble() < settings.chanceSecondStep()) steps++;
            if (random.getAsDouble() < settings.chanceThirdStep()) steps++;
            // The normal cap applies before the extreme doubling, which has its own cap, so 4
            // doubles to 8 and is then limited by maxStepsExtreme.
            steps = Math.min(steps, settings.maxStepsNormal());
            if (settings.extremeDoublesSteps()
                    && intensity >= settings.extremeThreshold()) {
                steps = Math.min(steps * 2, settings.maxStepsExtreme());
            }
        }
        if (settings.temperatureScalingEnabled()) {
            // Rounds at random: 3 steps with multiplier 0.5 give 1.5, so 1 or 2 steps, and a
            // multiplier of 0 gives 0.
            double scaled = steps * temperatureMultiplier(temperature, settings);
            int whole = (int) Math.floor(scaled);
            steps = whole + (random.getAsDouble() < scaled - whole ? 1 : 0);
        }
        // A multiplier above one can push the count past the extreme cap, so the result is clamped
        // again.
        return Math.clamp(steps, 0, settings.maxStepsExtreme());
    }

    /** Returns the configured multiplier for the temperature band, or 0.0 above freezing or for non-finite input. */
    public static double temperatureMultiplier(double temperature,
            DeepSnowConfig.ServerSettings settings) {
        if (!Double.isFinite(temperature) || temperature > 0.0D) return 0.0D;
        // Bands include their upper bound: exactly -2.0 falls in the normal band, 0.0 in the mild
        // band, and -20.0 or below in the extreme band.
        if (temperature > -2.0D) return settings.tempMultMild();
        if (temperature > -5.0D) return settings.tempMultNormal();
        if (temperature > -8.0D) return settings.tempMultCold();
        if (temperature > -10.0D) return settings.tempMultColder();
        if (temperature > -15.0D) return settings.tempMultFrigid();
        if (temperature > -20.0D) return settings.tempMultArctic();
        return settings.tempMultExtreme();
    }

    /** Deterministic stream using Java's SplittableRandom mixing. */
    public static final class RandomStream implements DoubleSupplier {
        private long state;

        public RandomStream(long seed) {
            state = seed;
        }

        @Override
        public double getAsDouble() {
            state += 0x9E3779B97F4A7C15L;
            long value = state;
            value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
            value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
            // Keeps the top 53 bits of the mixed value and scales them by 2^-53, so results lie in
            // [0, 1).
            return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53D;
        }
    }
}
