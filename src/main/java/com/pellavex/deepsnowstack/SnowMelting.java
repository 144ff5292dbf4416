/*
 * Redirects melting of a selected snow layer to the top of its column, removing the top through
 * the TFC pile helper only when the scan succeeds, the top is editable, unchanged on re-read, and
 * surrounded by loaded chunks. It returns false only when the selected block is not layer snow;
 * every other path reports the melt as handled, even when nothing is removed.
 */
package com.pellavex.deepsnowstack;

import net.dries007.tfc.common.blockentities.PileBlockEntity;
import net.dries007.tfc.common.blocks.SnowPileBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Melts snow from the top of a column instead of from the selected layer. */
public final class SnowMelting {
    private SnowMelting() {}

    public static boolean removeSnowTop(ServerLevel level, BlockPos selected) {
        BlockState selectedState = SnowColumn.readLoaded(level, selected);
        if (!SnowColumn.isLayerSnow(selectedState)) return false;
        SnowColumn column = SnowColumn.scan(level, selected,
                DeepSnowConfig.server().columnScanLimit(), pos -> SnowColumn.readLoaded(level, pos));
        if (column == null || !SnowColumn.isEditableLayer(level, column.top(), column.topState())) {
            // Uncertain columns are left untouched but still count as handled.
            return true;
        }
        // Re-reads the top to confirm the scanned state still holds.
        if (!column.topState().equals(SnowColumn.readLoaded(level, column.top()))) return true;
        // A one-layer pile that records a block above is removed only when the position above is
        // loaded air.
        if (column.topState().getValue(SnowLayerBlock.LAYERS) == 1
                && level.getBlockEntity(column.top()) instanceof PileBlockEntity pile
                && pile.getAboveState() != null) {
            BlockState above = SnowColumn.readLoaded(level, column.top().above());
            if (above == null || !above.isAir()) return true;
        }
        if (!SnowColumn.hasLoadedHorizontalNeighbors(level, column.top())) return true;
        SnowPileBlock.removePileOrSnow(level, column.top(), column.topState());
        return true;
    }
}
