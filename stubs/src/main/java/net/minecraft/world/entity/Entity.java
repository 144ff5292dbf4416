// Stand-in for Minecraft 1.21.1: something standing at a block position in a level.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final Level level;
    private final BlockPos position;

    protected Entity(Level level, BlockPos position) {
        this.level = level;
        this.position = position;
    }

    public Level level() { return level; }
    public BlockPos blockPosition() { return position; }
}
