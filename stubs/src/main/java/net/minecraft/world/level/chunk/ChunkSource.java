// Stand-in for Minecraft 1.21.1: the loaded chunks of a level.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;
    private final Map<Long, LevelChunk> loaded = new HashMap<>();

    public ChunkSource(Level level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }

    /** With load set, a chunk that is not loaded is generated and loaded. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        return load ? loaded.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(level, new ChunkPos(x, z)))
                : getChunkNow(x, z);
    }

    public Collection<LevelChunk> loadedChunks() {
        return loaded.values();
    }
}
