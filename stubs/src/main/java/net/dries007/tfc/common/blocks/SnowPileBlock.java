// Stand-in for TerraFirmaCraft 1.21: snow layers that hide the block (and the block above) they were piled onto.
package net.dries007.tfc.common.blocks;

import net.dries007.tfc.common.blockentities.PileBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SnowPileBlock extends SnowLayerBlock implements EntityBlock {
    public SnowPileBlock(String name) {
        super(name);
    }

    public static void removePileOrSnow(LevelAccessor level, BlockPos pos, BlockState state) {
        removePileOrSnow(level, pos, state, level.getBlockEntity(pos) instanceof PileBlockEntity pile ? pile : null);
    }

    /** One layer less; the last layer of a pile gives back the hidden blocks. */
    public static void removePileOrSnow(LevelAccessor level, BlockPos pos, BlockState state, PileBlockEntity snowPile) {
        int layers = state.getValue(LAYERS);
        if (layers > 1) {
            level.setBlock(pos, state.setValue(LAYERS, layers - 1), Block.UPDATE_ALL);
        } else if (snowPile == null) {
            level.removeBlock(pos, false);
        } else {
            BlockState above = snowPile.getAboveState();
            level.setBlock(pos, snowPile.getInternalState(), Block.UPDATE_ALL);
            if (above != null && level.isEmptyBlock(pos.above())) level.setBlock(pos.above(), above, Block.UPDATE_ALL);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PileBlockEntity(pos, state);
    }
}
