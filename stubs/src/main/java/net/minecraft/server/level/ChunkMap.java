// Stand-in for Minecraft 1.21.1: the chunk map, here only its distance manager.
package net.minecraft.server.level;

public class ChunkMap {
    private final DistanceManager distanceManager;

    ChunkMap(ServerLevel level) {
        distanceManager = new DistanceManager(level);
    }

    public DistanceManager getDistanceManager() {
        return distanceManager;
    }
}
