/*
 * Sets up a flat server world for the integration tests, with block helpers over it: the
 * constructor loads the chunks from -1 to 1 in x and z and adds a player, and climate() sets TFC's
 * overworld climate directly.
 */
package com.pellavex.deepsnowstack;

import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** A flat stand-in world: 3x3 loaded chunks around one player standing at 0 Y 0. */
final class TestWorld {
    static final int Y = LevelChunk.GROUND_Y + 1;
    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level = server.createLevel(Level.OVERWORLD, 1L);

    TestWorld() {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) level.getChunkSource().getChunk(x, z, true);
        }
        new ServerPlayer(level, new BlockPos(0, Y, 0));
    }

    /**
     * The cast throws ClassCastException if the level's climate model is not TFC's overworld
     * model.
     */
    void climate(float temperature, float rain) {
        ((OverworldClimateModel) WorldTracker.get(level).getClimateModel()).setClimate(temperature, rain);
    }

    /**
     * setValue throws for layer counts outside the LAYERS range of 1 to 8.
     */
    static BlockState snow(int layers) {
        return Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers);
    }

    /** Full blocks of eight layers from the ground up, the rest on top. */
    void column(int x, int z, int layers) {
        // For 20 layers: 8 at Y, 8 at Y+1 and 4 at Y+2.
        for (int y = Y; layers > 0; y++, layers -= 8) set(x, y, z, snow(Math.min(8, layers)));
    }

    void set(int x, int y, int z, BlockState state) {
        level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_KNOWN_SHAPE);
    }

    BlockState at(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z));
    }

    /** Total layers of the snow standing on the ground at x z. */
    int layers(int x, int z) {
        int layers = 0;
        // Counting stops at the first block that is not layer snow, so snow above a gap is left
        // out and a non-snow block at Y gives 0.
        for (int y = Y; SnowColumn.isLayerSnow(at(x, y, z)); y++) layers += at(x, y, z).getValue(SnowLayerBlock.LAYERS);
        return layers;
    }
}
