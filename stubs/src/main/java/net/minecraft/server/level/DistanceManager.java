// Stand-in for Minecraft 1.21.1: which chunks have players near them.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class DistanceManager {
    /** Chunks within this many chunks of a player count as near it. */
    static final int PLAYER_RANGE = 8;
    private final ServerLevel level;

    DistanceManager(ServerLevel level) {
        this.level = level;
    }

    public boolean hasPlayersNearby(long chunkPos) {
        int x = (int) chunkPos;
        int z = (int) (chunkPos >>> 32);
        return level.players().stream().anyMatch(player -> Math.abs((player.blockPosition().getX() >> 4) - x) <= PLAYER_RANGE
                && Math.abs((player.blockPosition().getZ() >> 4) - z) <= PLAYER_RANGE);
    }
}
