/*
 * Unit tests for rules that run without a world: snow step counts and their temperature scaling,
 * the per-tick growth budget, config loads that are rejected and rolled back, TFC climate queries,
 * client fog math, and when the mod stays passive. settings() builds each variant by copying every
 * component of DEFAULTS and overriding only the named ones, so each case differs from the defaults
 * in just what it checks.
 */
package com.pellavex.deepsnowstack;

import static com.pellavex.deepsnowstack.AccumulationLogic.steps;
import static com.pellavex.deepsnowstack.AccumulationLogic.temperatureMultiplier;
import static com.pellavex.deepsnowstack.DeepSnowConfig.DEFAULTS;
import static com.pellavex.deepsnowstack.client.SnowFogMath.*;
import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.lang.reflect.RecordComponent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleSupplier;

import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.neoforged.fml.config.LoadedConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

class RulesTest {
    /** DEFAULTS with the named values changed: name, value, name, value... */
    static DeepSnowConfig.ServerSettings settings(Object... changes) throws ReflectiveOperationException {
        // getRecordComponents returns components in declaration order, which is also the canonical
        // constructor's parameter order, so values lines up with the constructor called at the
        // end.
        RecordComponent[] parts = DeepSnowConfig.ServerSettings.class.getRecordComponents();
        Object[] values = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = parts[i].getAccessor().invoke(DEFAULTS);
            // changes is read as name, value pairs; a name matching no component is ignored, and a
            // later pair for the same name wins.
            for (int c = 0; c < changes.length; c += 2) {
                if (parts[i].getName().equals(changes[c])) values[i] = changes[c + 1];
            }
        }
        // The first public constructor is taken to be the canonical one; a value the record
        // rejects comes back wrapped in InvocationTargetException, which SnowWorldTest relies on.
        return (DeepSnowConfig.ServerSettings) DeepSnowConfig.ServerSettings.class.getConstructors()[0].newInstance(values);
    }

    @Test
    void accumulationSteps() throws Exception {
        DoubleSupplier zero = () -> 0;
        // plain switches off the four named options, so the next cases vary only the first
        // argument and the draw.
        var plain = settings("temperatureScalingEnabled", false, "chanceSecondStep", 0.0,
                "chanceThirdStep", 0.0, "extremeDoublesSteps", false);
        // A disabled switch, or NaN for either number, gives 0 steps whatever the draw.
        assertEquals(0, steps(1, -9, settings("accumulationEnabled", false), zero));
        assertEquals(0, steps(Double.NaN, -9, plain, zero));
        assertEquals(0, steps(1, Double.NaN, plain, zero));
        // 1.8 steps more: the 0.8 is drawn.
        assertEquals(3, steps(0.8, -9, plain, () -> 0.79));
        // With 0.81 the draw is above the 0.8 fraction and that step is lost, so the fraction
        // counts only when the draw falls below it.
        assertEquals(2, steps(0.8, -9, plain, () -> 0.81));
        assertEquals(1, steps(0.49, -9, plain, zero));
        // 6 steps, capped to 4, then doubled.
        assertEquals(8, steps(1, -9, settings("maxStepsExtreme", 16), zero));
        // 8 capped to 6 before halving at -3.
        assertEquals(3, steps(1, -3, settings("maxStepsExtreme", 6), zero));
        assertEquals(2, steps(1, 0, DEFAULTS, zero));
        assertEquals(0, steps(1, 0.1, DEFAULTS, zero));
        // The multiplier changes in bands whose boundaries belong to the colder side: -1.99 gives
        // 0.25 but -2 gives 0.5, and -19.99 gives 1.5 but -20 gives 2.0.
        assertEquals(0.25, temperatureMultiplier(-1.99, DEFAULTS));
        assertEquals(0.5, temperatureMultiplier(-2, DEFAULTS));
        assertEquals(1.5, temperatureMultiplier(-19.99, DEFAULTS));
        assertEquals(2.0, temperatureMultiplier(-20, DEFAULTS));
        // Each seed must reproduce its own count, and across fifty seeds the count must vary, so
        // RandomStream actually drives the draws.
        Set<Integer> seen = new HashSet<>();
        for (long seed = 0; seed < 50; seed++) {
            int drawn = steps(0.7, -6, DEFAULTS, new AccumulationLogic.RandomStream(seed));
            assertEquals(drawn, steps(0.7, -6, DEFAULTS, new AccumulationLogic.RandomStream(seed)));
            seen.add(drawn);
        }
        assertTrue(seen.size() > 1);
    }

    @Test
    void growthBudget() throws Exception {
        var budget = new GrowthBudget();
        Object server = new Object();
        // With a limit of 3, a claimed column and two writes fit and the next claim is refused.
        budget.update(server, 1, settings("growthWritesPerTick", 3));
        assertTrue(budget.claimColumn() && budget.write() && budget.write());
        assertFalse(budget.claimColumn());
        // A higher limit counts within the same tick, without resetting the counters.
        budget.update(server, 1, settings("growthWritesPerTick", 4));
        assertTrue(budget.claimColumn() && budget.write() && budget.write());
        assertFalse(budget.claimColumn());
        budget.update(server, 2, settings("growthWritesPerTick", 4));
        assertTrue(budget.claimColumn() && budget.write() && budget.write() && budget.write());
        // A different server object resets the counters even at the same tick number.
        budget.update(new Object(), 2, settings("growthWritesPerTick", 4, "growthReadsPerTick", 1));
        assertTrue(budget.claimColumn() && budget.read());
        assertFalse(budget.claimColumn());
    }

    @Test
    void rejectedConfigs() {
        var builder = new ModConfigSpec.Builder().push("a");
        var x = builder.defineInRange("x", 5, 0, 10);
        var y = builder.push("b").defineInRange("y", 1, 0, 10);
        var spec = new ValidatedConfigSpec(builder.pop().pop().build(),
                () -> { ConfigValidation.require(x.get() != 7, "x is 7"); return null; });
        var config = CommentedConfig.inMemory();
        var loaded = new LoadedConfig(config, null, null);
        config.set("a.x", 7);
        config.set("a.b.y", 2);
        // On this first load the rejected x of 7 still takes effect; only the message is recorded.
        spec.acceptConfig(loaded);
        assertEquals(7, x.get());
        assertEquals("x is 7", spec.consumeRejection());
        assertNull(spec.consumeRejection());
        config.set("a.x", 3);
        spec.acceptConfig(loaded);
        assertNull(spec.consumeRejection());
        config.set("a.x", 7);
        config.set("a.b.y", 9);
        spec.acceptConfig(loaded);
        // A rejected load puts back every value from the last good load, so y returns to 2 even
        // though its new 9 was in range.
        assertEquals(List.of(3, 2), List.of(x.get(), y.get()));
        assertEquals("x is 7", spec.consumeRejection());
        config.set("a.b.y", 99);
        spec.acceptConfig(loaded);
        assertEquals(List.of(3, 2), List.of(x.get(), y.get()));
        // 99 is outside y's range of 0 to 10, and that message is reported instead of the
        // validator's although a.x is still 7 in the config; the last good values return again.
        assertEquals("invalid or missing value at a.b.y", spec.consumeRejection());
    }

    @Test
    void tfcQueries() {
        var world = new TestWorld();
        BlockPos pos = new BlockPos(0, TestWorld.Y, 0);
        // Cold and rainy, yet with weather disabled the real intensity is 0 rather than unknown.
        world.climate(-5, 1);
        WorldTracker.get(world.level).setWeatherEnabled(false);
        assertEquals(0f, PrecipTfcCompat.realIntensityOrUnknown(world.level, pos));
        WorldTracker.get(world.level).setWeatherEnabled(true);
        // temperature, rain, whether snow may settle
        float[][] cases = {{2, 1, 1}, {2.01f, 0, 0}, {0, 0.5f, 0}, {0, 0, 1}, {Float.NaN, 0, 0}};
        for (float[] c : cases) {
            world.climate(c[0], c[1]);
            assertEquals(c[2] == 1, PrecipTfcCompat.canSettle(world.level, pos));
        }
        // The rainfall query throws: the exception stays inside PrecipTfcCompat, intensity comes
        // back as NaN for unknown, and snow may not settle.
        WorldTracker.get(world.level).setClimateModel(new ClimateModel() {
            public boolean supportsRain() { return true; }
            public float getInstantRainfall(LevelReader level, BlockPos at) { throw new IllegalStateException(); }
            public float getInstantTemperature(LevelReader level, BlockPos at) { return -5; }
        });
        assertTrue(Float.isNaN(PrecipTfcCompat.realIntensityOrUnknown(world.level, pos)));
        assertFalse(PrecipTfcCompat.canSettle(world.level, pos));
    }

    @Test
    void fogMath() {
        // strength stays within 0 to 1: NaN or a value under the second argument gives 0, a value
        // past the third gives 1, and 0.6 still gives 1 when the third argument (0.3) lies below
        // the second (0.5).
        assertEquals(0.75f, strength(0.5, 0, 1, 2));
        assertEquals(0f, strength(0.1, 0.2, 1, 2));
        assertEquals(0f, strength(Double.NaN, 0, 1, 2));
        assertEquals(1f, strength(1.5, 0, 1, 2));
        assertEquals(1f, strength(0.6, 0.5, 0.3, 2));
        // advance moves toward its second argument and lands on it exactly when close, taking 0.98
        // to 1 and 0.02 to 0 without passing them.
        assertEquals(0.55f, advance(0.5f, 1, 20), 1e-6f);
        assertEquals(1f, advance(0.98f, 1, 20));
        assertEquals(0f, advance(0.02f, 0, 20));
        assertEquals(new Distances(10, 100), distances(10, 100, 50, 200, 1));
        Distances crossed = distances(10, 100, 8, 5, 1);
        assertTrue(crossed.far() == 5 && crossed.near() < 5);
    }

    @Test
    void passiveOnlyBesideWeatherSystems() {
        // Passivity needs the exact mod id in the list; another letter case or a longer id with
        // the same start does not count.
        assertTrue(WeatherSystemsCooperation.shouldBePassive(List.of("tfc", "tfcweathersystems")));
        assertFalse(WeatherSystemsCooperation.shouldBePassive(List.of("TFCWeatherSystems", "tfcweathersystems2")));
    }
}
