// Stand-in for Minecraft 1.21.1: the block tags in use.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> SNOW = new TagKey<>(ResourceLocation.withDefaultNamespace("snow"));

    private BlockTags() {
    }
}
