/*
 * Mixin into TFC's WeatherHelpers that routes native snowfall and snow removal through the mod
 * while its runtime is registered. A whole handleSnowAccumulation call is wrapped, so
 * SnowAccumulation receives TFC's body as a callback. The requested position at the start of
 * placeSnowOrSnowPile and the result of placeSnowOrSnowPileAt are reported to SnowAccumulation.
 * removeSnowAt is first offered to SnowMelting, and TFC's body is skipped when SnowMelting reports
 * that it handled the removal.
 */
package com.pellavex.deepsnowstack.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.pellavex.deepsnowstack.DeepSnowStackMod;
import com.pellavex.deepsnowstack.SnowAccumulation;
import com.pellavex.deepsnowstack.SnowMelting;

import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Joins TFC 1.21's snow code in WeatherHelpers. Under passive mode nothing was registered, so every
 * hook leaves TFC alone.
 */
@Mixin(WeatherHelpers.class)
public class WeatherHelpersMixin {

    /** One native snow event of one column runs inside SnowAccumulation, which adds layers afterwards. */
    @WrapMethod(method = "handleSnowAccumulation(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)V",
            remap = false)
    private static void deepsnowstack$runNative(ServerLevel level, BlockPos surfacePos, Operation<Void> original) {
        // The early return stops the original from running a second time through SnowAccumulation
        // below.
        if (!DeepSnowStackMod.runtimeRegistered()) {
            original.call(level, surfacePos);
            return;
        }
        // The original call becomes a Runnable, so SnowAccumulation decides when TFC's own
        // snowfall code runs relative to its extra layers.
        SnowAccumulation.runNative(level, surfacePos, () -> original.call(level, surfacePos));
    }

    /**
     * At HEAD, the position recorded is the one requested, before TFC has picked where the snow
     * actually goes.
     */
    @Inject(method = "placeSnowOrSnowPile(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)Z",
            at = @At("HEAD"), remap = false)
    private static void deepsnowstack$recordRequested(ServerLevel level, BlockPos initialPos,
            CallbackInfoReturnable<Boolean> cir) {
        if (DeepSnowStackMod.runtimeRegistered()) SnowAccumulation.recordRequested(level, initialPos);
    }

    /**
     * At RETURN, the boolean result is known, and getReturnValueZ reads it as a primitive.
     */
    @Inject(method = "placeSnowOrSnowPileAt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z",
            at = @At("RETURN"), remap = false)
    private static void deepsnowstack$recordPlacement(ServerLevel level, BlockPos pos, BlockState state,
            CallbackInfoReturnable<Boolean> cir) {
        if (DeepSnowStackMod.runtimeRegistered()) {
            SnowAccumulation.recordPlacement(level, pos, state, cir.getReturnValueZ());
        }
    }

    /** Snow melts from the top of its column; TFC's own removal runs only where the mod leaves it. */
    @Inject(method = "removeSnowAt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void deepsnowstack$meltFromTop(ServerLevel level, BlockPos pos, CallbackInfo ci) {
        // Cancelling only on true means that TFC's removal still runs wherever removeSnowTop
        // returns false.
        if (DeepSnowStackMod.runtimeRegistered() && SnowMelting.removeSnowTop(level, pos)) ci.cancel();
    }
}
