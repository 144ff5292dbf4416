// Stand-in for Minecraft 1.21.1: heightmap kinds; in the stand-in world both count every block that is not air.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING }

    private Heightmap() {
    }
}
