// Stand-in for Tetra 6's workbench block entity: holds the item being worked on.
package se.mickelus.tetra.blocks.workbench;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WorkbenchTile extends BlockEntity {
    private ItemStack targetStack = ItemStack.EMPTY;

    public WorkbenchTile(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setTargetItemStack(ItemStack stack) {
        targetStack = stack == null ? ItemStack.EMPTY : stack;
    }

    public ItemStack getTargetItemStack() {
        return targetStack;
    }

    /** No schematic unlocks exist in the stand-in host. */
    public ResourceLocation[] getUnlockedSchematics() {
        return new ResourceLocation[0];
    }
}
