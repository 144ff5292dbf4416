package com.pellavex.deepsnowstack.mixin;

import com.pellavex.deepsnowstack.DeepSnowStackMod;
import com.pellavex.deepsnowstack.SnowColumn;
import com.pellavex.deepsnowstack.SnowLevelerHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public class ServerLevelMixin {

    /**
     * Every block change that leaves snow queues its column for leveling: native snow, the mod's
     * extra layers and snow placed by players. The leveler's own writes are skipped by enqueue.
     */
    @Inject(method = "onBlockStateChange(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At("TAIL"), remap = false)
    private void deepsnowstack$queueSnow(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        if (DeepSnowStackMod.runtimeRegistered() && SnowColumn.isLayerSnow(newState)) {
            SnowLevelerHandler.enqueue((ServerLevel) (Object) this, pos);
        }
    }
}
