// Stand-in for Minecraft 1.21.1: a named tag; blocks list the tags they carry.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
}
