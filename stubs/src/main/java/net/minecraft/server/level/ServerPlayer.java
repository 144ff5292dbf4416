// Stand-in for Minecraft 1.21.1: a player on the server, added to its level.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, BlockPos position) {
        super(level, position);
        level.players().add(this);
        level.getServer().getPlayerList().getPlayers().add(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }
}
