// Stand-in for Minecraft 1.21.1: the client's copy of a level; it holds no blocks of its own.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientLevel extends Level {
    private final ChunkSource chunkSource = new ChunkSource(this);

    public ClientLevel(ResourceKey<Level> dimension, long seed) {
        super(dimension, seed);
    }

    @Override
    public ChunkSource getChunkSource() { return chunkSource; }
    @Override
    public boolean isClientSide() { return true; }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
}
