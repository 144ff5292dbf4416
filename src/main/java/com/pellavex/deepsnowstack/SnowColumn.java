/*
 * Finds the vertical run of snow layers and snow blocks containing a position, or lying just below
 * an air position, by scanning down to its bottom and then up to its top. Layers are summed with
 * snow blocks counting 8. The column is editable only when every segment passes editableSegment
 * and every layer below the top is full. scan returns null when the answer is uncertain: an
 * unreadable block, the world bottom, more segments than scanLimit, or an unrecognised snow-like
 * block at either end. Reads go through Reader so callers can meter them.
 */
package com.pellavex.deepsnowstack;

import net.dries007.tfc.common.blockentities.PileBlockEntity;
import net.dries007.tfc.common.blocks.TFCBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves the vertically contiguous snow segment containing an existing layer.
 */
public record SnowColumn(BlockPos bottom, BlockPos top, int baseY, int totalLayers,
        BlockState topState, boolean editable) {
    /**
     * Layer snow is vanilla snow or a TFC snow pile carrying the layers property.
     */
    public static boolean isLayerSnow(BlockState state) {
        return state != null && state.hasProperty(SnowLayerBlock.LAYERS)
                && (state.is(Blocks.SNOW) || state.is(TFCBlocks.SNOW_PILE.get()));
    }

    public static boolean isSnowSegment(BlockState state) {
        return isLayerSnow(state) || (state != null && state.is(Blocks.SNOW_BLOCK));
    }

    public static BlockState readLoaded(ServerLevel level, BlockPos pos) {
        // getChunkNow only returns chunks already loaded, so an unloaded chunk gives null instead
        // of being loaded.
        if (level.isOutsideBuildHeight(pos)
                || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return null;
        }
        return level.getBlockState(pos);
    }

    public static boolean hasLoadedHorizontalNeighbors(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return false;
        // Covers every chunk touched by x-1..x+1 and z-1..z+1; at x 16 that is chunks 0 and 1.
        for (int cx = (pos.getX() - 1) >> 4; cx <= (pos.getX() + 1) >> 4; cx++) {
            for (int cz = (pos.getZ() - 1) >> 4; cz <= (pos.getZ() + 1) >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
            }
        }
        return true;
    }

    public static SnowColumn scan(ServerLevel level, BlockPos start, int scanLimit,
            Reader reader) {
        if (scanLimit < 1 || level.isOutsideBuildHeight(start)) return null;
        BlockPos origin = start.immutable();
        BlockState originState = reader.read(origin);
        if (originState == null) return null;
        // An air start, such as the space above a snow layer, falls back to the block below.
        if (!isSnowSegment(originState)) {
            if (!originState.isAir()) return null;
            origin = origin.below();
            if (level.isOutsideBuildHeight(origin)) return null;
            originState = reader.read(origin);
            if (!isSnowSegment(originState)) return null;
        }
        int segments = 1;
        int layers = layers(originState);
        boolean editable = editableSegment(level, origin, originState);
        BlockPos bottom = origin;
        BlockPos top = origin;
        BlockState topState = originState;
        while (true) {
            BlockPos next = bottom.below();
            // Reaching the world bottom gives null, whereas the upward scan simply stops at the
            // build limit.
            if (level.isOutsideBuildHeight(next)) return null;
            BlockState state = reader.read(next);
            if (state == null) return null;
            if (!isSnowSegment(state)) {
                // A non-snow block ends the downward scan as ground, but a snow-like block that is
                // not a recognised segment makes the column unknown.
                if (unknownSnow(state)) return null;
                break;
            }
            // With scanLimit 3, a fourth segment gives null rather than a partial column.
            if (segments >= scanLimit) return null;
            segments++;
            layers += layers(state);
            editable &= editableSegment(level, next, state);
            editable &= !isLayerSnow(state) || state.getValue(SnowLayerBlock.LAYERS) == 8;
            bottom = next;
        }
        while (true) {
            BlockPos next = top.above();
            if (level.isOutsideBuildHeight(next)) break;
            BlockState state = reader.read(next);
            if (state == null) return null;
            if (isSnowSegment(state)) {
                if (segments >= scanLimit) return null;
                segments++;
                layers += layers(state);
                editable &= editableSegment(level, next, state);
                // A layer with another segment above it must be full for the column to stay editable.
                editable &= !isLayerSnow(topState) || topState.getValue(SnowLayerBlock.LAYERS) == 8;
                top = next;
                topState = state;
                continue;
            }
            if (unknownSnow(state)) return null;
            break;
        }
        // baseY is the y of the block under the bottom segment.
        return new SnowColumn(bottom, top, bottom.getY() - 1, layers, topState, editable);
    }

    private static int layers(BlockState state) {
        return state.is(Blocks.SNOW_BLOCK) ? 8 : state.getValue(SnowLayerBlock.LAYERS);
    }

    private static boolean unknownSnow(BlockState state) {
        // Catches SnowLayerBlock subclasses and snow-tagged blocks that isSnowSegment does not
        // recognise.
        return state.getBlock() instanceof SnowLayerBlock || state.is(BlockTags.SNOW);
    }

    private static boolean editableSegment(ServerLevel level, BlockPos pos, BlockState state) {
        if (!isLayerSnow(state)) return false;
        if (state.is(TFCBlocks.SNOW_PILE.get())) {
            // A pile is editable only with a PileBlockEntity holding an internal state.
            return level.getBlockEntity(pos) instanceof PileBlockEntity pile && pile.getInternalState() != null;
        }
        // Vanilla snow is editable only without any block entity.
        return !state.hasBlockEntity() && level.getBlockEntity(pos) == null;
    }

    public static boolean isEditableLayer(ServerLevel level, BlockPos pos,
            BlockState state) {
        return isLayerSnow(state) && editableSegment(level, pos, state);
    }

    @FunctionalInterface
    public interface Reader { BlockState read(BlockPos pos); }
}
