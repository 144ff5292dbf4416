package com.pellavex.deepsnowstack.mixin;

import com.pellavex.deepsnowstack.PrecipTfcCompat;

import net.dries007.tfc.util.EnvironmentHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnvironmentHelpers.class)
public class EnvironmentHelpersSnowStackMixin {

    /**
     * When the block at {@code pos} is already a snow layer, add up to
     * {@link PrecipTfcCompat#stackSteps} layers in place. If at least one layer was added,
     * TFC's own placement is skipped.
     */
    @Inject(method = "placeSnowOrSnowPileAt(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/util/RandomSource;I)Z",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void deepsnowstack$stackSnowLayers(
            LevelAccessor level,
            BlockPos pos,
            BlockState stateAtPos,
            RandomSource random,
            int expectedHeight,
            CallbackInfoReturnable<Boolean> cir) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // The entry check uses the state passed in, and accumulateHere reads the block again on
        // each pass.
        if (!(stateAtPos.getBlock() instanceof SnowLayerBlock) || !stateAtPos.hasProperty(SnowLayerBlock.LAYERS)) {
            return;
        }

        // A 5-layer cell with steps 2 ends at 7. A full cell fails on the first pass, so TFC's
        // placement runs.
        int steps = PrecipTfcCompat.stackSteps(serverLevel, pos);
        boolean didAnything = false;
        for (int i = 0; i < steps; i++) {
            if (deepsnowstack$accumulateHere(level, pos)) {
                didAnything = true;
            } else {
                break;
            }
        }
        if (didAnything) {
            cir.setReturnValue(true);
        }
        // If nothing was added, TFC's own placement runs.
    }

    /**
     * Add one snow layer at {@code pos}. Returns {@code true} if a layer was added, {@code false}
     * if the block is not a snow layer or is already at 8 layers.
     */
    @Unique
    private static boolean deepsnowstack$accumulateHere(LevelAccessor level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SnowLayerBlock) || !state.hasProperty(SnowLayerBlock.LAYERS)) {
            return false;
        }
        int layers = state.getValue(SnowLayerBlock.LAYERS);
        // The cap is 8 layers, and this path never spills snow into the cell above.
        if (layers >= 8) {
            return false;
        }
        // Set the next layer directly, without a survival check.
        level.setBlock(pos, state.setValue(SnowLayerBlock.LAYERS, layers + 1), Block.UPDATE_ALL);
        return true;
    }
}
