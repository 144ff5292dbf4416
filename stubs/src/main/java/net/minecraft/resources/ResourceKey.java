// Stand-in for Minecraft 1.21.1: a typed key of a registry entry, such as a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
}
