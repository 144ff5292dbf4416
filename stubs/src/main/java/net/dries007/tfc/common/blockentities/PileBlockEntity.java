// Stand-in for TerraFirmaCraft 1.21: what a pile hides, saved with the block entity.
package net.dries007.tfc.common.blockentities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PileBlockEntity extends TFCBlockEntity {
    private BlockState internalState = Blocks.AIR.defaultBlockState();
    private BlockState aboveState;

    public PileBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public BlockState getInternalState() { return internalState; }
    public BlockState getAboveState() { return aboveState; }

    public void setHiddenStates(BlockState internalState, BlockState aboveState, boolean byPlayer) {
        this.internalState = internalState;
        this.aboveState = aboveState;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("internal", NbtUtils.writeBlockState(internalState));
        if (aboveState != null) tag.put("above", NbtUtils.writeBlockState(aboveState));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        internalState = NbtUtils.readBlockState(tag.getCompound("internal"));
        aboveState = tag.contains("above") ? NbtUtils.readBlockState(tag.getCompound("above")) : null;
    }
}
