// Stand-in for Minecraft 1.21.1: a server level's chunks and its chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        chunkMap = new ChunkMap(level);
    }
}
