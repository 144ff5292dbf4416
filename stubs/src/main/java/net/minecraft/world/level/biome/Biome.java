// Stand-in for Minecraft 1.21.1: only the precipitation kinds.
package net.minecraft.world.level.biome;

public final class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }

    private Biome() {
    }
}
