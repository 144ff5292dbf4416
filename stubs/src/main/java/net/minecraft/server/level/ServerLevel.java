// Stand-in for Minecraft 1.21.1: the server's level, ticked chunk by chunk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, seed);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public MinecraftServer getServer() { return server; }
    public long getSeed() { return seed; }
    public List<ServerPlayer> players() { return players; }
    @Override
    public boolean isClientSide() { return false; }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null
                && chunkSource.chunkMap.getDistanceManager().hasPlayersNearby(ChunkPos.asLong(pos));
    }

    public void tick() {
        for (LevelChunk chunk : List.copyOf(chunkSource.loadedChunks())) tickChunk(chunk, 3);
    }

    /** TFC's weather runs at the end of each chunk tick, as its mixin on this method does. */
    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        WeatherHelpers.onTickChunk(this, chunk);
    }

    /** The stand-in client mirrors no blocks, so there is nothing to send. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** In the game this updates points of interest; the stand-in world has none. */
    @Override
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }
}
