/*
 * Lets other code call WorldTracker's exactRainfallIntensity through a Mixin invoker, passing a
 * position encoded as a long.
 */
package com.pellavex.deepsnowstack.mixin;

import net.dries007.tfc.util.tracker.WorldTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(WorldTracker.class)
public interface WorldTrackerAccessor {
    @Invoker(value = "exactRainfallIntensity", remap = false)
    float deepsnowstack$callExactRainfallIntensity(long longPos);
}
