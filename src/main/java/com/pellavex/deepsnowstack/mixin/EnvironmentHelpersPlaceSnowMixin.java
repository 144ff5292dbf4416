package com.pellavex.deepsnowstack.mixin;

import com.pellavex.deepsnowstack.DeepSnowConfig;
import com.pellavex.deepsnowstack.PrecipTfcCompat;

import net.dries007.tfc.util.EnvironmentHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnvironmentHelpers.class)
public class EnvironmentHelpersPlaceSnowMixin {

    /**
     * When enabled in the config and the target is a snow layer:
     *  - a 7-layer cell is topped up to 8 layers.
     *  - a full (8-layer) cell grows snow upward instead, up to
     *    {@link PrecipTfcCompat#stackSteps} times.
     * Otherwise TFC's own placement runs.
     */
    @Inject(method = "placeSnowOrSnowPile(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;I)Z",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void deepsnowstack$preferVerticalWhenFull(
            Level level,
            BlockPos pos,
            RandomSource random,
            int expectedHeight,
            CallbackInfoReturnable<Boolean> cir) {
        // With the option off, every call falls through to TFC's placement unchanged.
        if (!DeepSnowConfig.COMMON.enableVerticalOverSpread.get()) {
            return;
        }
        // stackSteps and the column walk need a ServerLevel; any other level type gets TFC's
        // placement.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SnowLayerBlock) || !state.hasProperty(SnowLayerBlock.LAYERS)) {
            return;
        }
        int layers = state.getValue(SnowLayerBlock.LAYERS);
        // Topping 7 up to 8 counts as the whole placement for this call, whatever stackSteps
        // returns; upward growth starts on a later call.
        if (layers == 7) {
            level.setBlock(pos, state.setValue(SnowLayerBlock.LAYERS, 8), Block.UPDATE_ALL);
            cir.setReturnValue(true);
            return;
        }

        if (layers < 8) {
            // Not full — leave TFC's normal path alone.
            return;
        }

        // If steps is zero or negative the loop never runs, and TFC's placement runs instead.
        int steps = PrecipTfcCompat.stackSteps(serverLevel, pos);
        boolean didAnything = false;
        for (int i = 0; i < steps; i++) {
            // Each pass restarts the climb from pos, which stays full. With steps 3 and six layers
            // above, the first two passes bring that cell to 8, and the third climbs past it.
            if (deepsnowstack$growSnowColumnAbove(serverLevel, pos, level.getBlockState(pos))) {
                didAnything = true;
            } else {
                // A failed pass means the column is blocked or out of budget, and later passes
                // would hit the same stop.
                break;
            }
        }
        // When nothing was placed, the callback is left alone so TFC's own placement still runs.
        if (didAnything) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Walk up the column starting from `fullPos + 1`. Stop at either:
     *   - first snow layer < 8 → add 1 layer, return true.
     *   - first air cell where snow can survive → place a new 1-layer snow there, return true.
     *   - anything else, or more full snow layers than maxVerticalSearch allows → give up.
     */
    @Unique
    private static boolean deepsnowstack$growSnowColumnAbove(
            ServerLevel level,
            BlockPos fullPos,
            BlockState fullState
    ) {
        // New cells use the same block as pos, not plain vanilla snow, so a subclass of
        // SnowLayerBlock keeps its own type.
        BlockState oneLayerSameType = fullState.getBlock().defaultBlockState()
                .setValue(SnowLayerBlock.LAYERS, 1);
        BlockPos cursor = fullPos.above();
        // The cell directly above `fullPos` may already hold partial snow.
        BlockState aboveSnow = level.getBlockState(cursor);
        if (aboveSnow.getBlock() instanceof SnowLayerBlock && aboveSnow.hasProperty(SnowLayerBlock.LAYERS)) {
            int layers = aboveSnow.getValue(SnowLayerBlock.LAYERS);
            if (layers < 8) {
                level.setBlock(cursor, aboveSnow.setValue(SnowLayerBlock.LAYERS, layers + 1), Block.UPDATE_ALL);
                return true;
            }
            // Also full — climb further.
        } else if (aboveSnow.isAir() && oneLayerSameType.canSurvive(level, cursor)) {
            level.setBlock(cursor, oneLayerSameType, Block.UPDATE_ALL);
            return true;
        } else {
            return false;
        }

        // The budget counts cells beyond the one directly above. The walk reaches at most maxClimb
        // + 1 cells up, and a budget of zero or less checks only the first.
        int maxClimb = DeepSnowConfig.COMMON.maxVerticalSearch.get();
        for (int i = 0; i < maxClimb; i++) {
            cursor = cursor.above();
            BlockState s = level.getBlockState(cursor);
            // Any SnowLayerBlock gets the extra layer, even one of a different type than
            // fullState.
            if (s.getBlock() instanceof SnowLayerBlock && s.hasProperty(SnowLayerBlock.LAYERS)) {
                int layers = s.getValue(SnowLayerBlock.LAYERS);
                if (layers < 8) {
                    level.setBlock(cursor, s.setValue(SnowLayerBlock.LAYERS, layers + 1), Block.UPDATE_ALL);
                    return true;
                }
                continue;
            }
            // Air takes new snow only if the survival check passes; any other block ends the
            // climb.
            if (s.isAir() && oneLayerSameType.canSurvive(level, cursor)) {
                level.setBlock(cursor, oneLayerSameType, Block.UPDATE_ALL);
                return true;
            }
            return false;
        }
        // Every cell within the budget was full snow.
        return false;
    }
}
