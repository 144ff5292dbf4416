// Stand-in for Minecraft 1.21.1: the vanilla blocks of the stand-in world.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", false);
    public static final Block STONE = new Block("minecraft:stone", true);
    public static final Block SNOW = new SnowLayerBlock("minecraft:snow");
    public static final Block SNOW_BLOCK = new Block("minecraft:snow_block", true, BlockTags.SNOW);

    private Blocks() {
    }
}
