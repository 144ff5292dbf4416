package com.pellavex.deepsnowstack.mixin;

import com.pellavex.deepsnowstack.DeepSnowConfig;
import com.pellavex.deepsnowstack.PrecipTfcCompat;

import net.dries007.tfc.util.EnvironmentHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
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

        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof SnowLayerBlock) || !state.m_61138_(SnowLayerBlock.f_56581_)) {
            return;
        }
        int layers = state.m_61143_(SnowLayerBlock.f_56581_);
        // Topping 7 up to 8 counts as the whole placement for this call, whatever stackSteps
        // returns; upward growth starts on a later call.
        if (layers == 7) {
            level.m_7731_(pos, state.m_61124_(SnowLayerBlock.f_56581_, 8), 3);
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
            if (deepsnowstack$growSnowColumnAbove(serverLevel, pos, level.m_8055_(pos))) {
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
     * Walk up the column starting from `scrolledDown + 1`. Stop at either:
     *   - first snow layer < 8 → add 1 layer, return true.
     *   - first air cell where snow can survive → place a new 1-layer snow there, return true.
     *   - anything else, or more full snow layers than maxVerticalSearch allows → give up.
     */
    @Unique
    private static boolean deepsnowstack$growSnowColumnAbove(
            ServerLevel level,
            BlockPos scrolledDown,
            BlockState scrolledDownState
    ) {
        // New cells use the same block as pos, not plain vanilla snow, so a subclass of
        // SnowLayerBlock keeps its own type.
        BlockState oneLayerSameType = scrolledDownState.m_60734_().m_49966_()
                .m_61124_(SnowLayerBlock.f_56581_, 1);
        BlockPos cursor = scrolledDown.m_7494_();
        // The cell directly above `scrolledDown` may already hold partial snow.
        BlockState aboveSnow = level.m_8055_(cursor);
        if (aboveSnow.m_60734_() instanceof SnowLayerBlock && aboveSnow.m_61138_(SnowLayerBlock.f_56581_)) {
            int layers = aboveSnow.m_61143_(SnowLayerBlock.f_56581_);
            if (layers < 8) {
                level.m_7731_(cursor, aboveSnow.m_61124_(SnowLayerBlock.f_56581_, layers + 1), 3);
                return true;
            }
            // Also full — climb further.
        } else if (aboveSnow.m_60795_() && oneLayerSameType.m_60710_(level, cursor)) {
            level.m_7731_(cursor, oneLayerSameType, 3);
            return true;
        } else {
            return false;
        }

        // The budget counts cells beyond the one directly above. The walk reaches at most maxClimb
        // + 1 cells up, and a budget of zero or less checks only the first.
        int maxClimb = DeepSnowConfig.COMMON.maxVerticalSearch.get();
        for (int i = 0; i < maxClimb; i++) {
            cursor = cursor.m_7494_();
            BlockState s = level.m_8055_(cursor);
            // Any SnowLayerBlock gets the extra layer, even one of a different type than
            // scrolledDown.
            if (s.m_60734_() instanceof SnowLayerBlock && s.m_61138_(SnowLayerBlock.f_56581_)) {
                int layers = s.m_61143_(SnowLayerBlock.f_56581_);
                if (layers < 8) {
                    level.m_7731_(cursor, s.m_61124_(SnowLayerBlock.f_56581_, layers + 1), 3);
                    return true;
                }
                continue;
            }
            // Air takes new snow only if the survival check passes; any other block ends the
            // climb.
            if (s.m_60795_() && oneLayerSameType.m_60710_(level, cursor)) {
                level.m_7731_(cursor, oneLayerSameType, 3);
                return true;
            }
            return false;
        }
        // Every cell within the budget was full snow.
        return false;
    }
}
