// Stand-in for Tetra 6's CraftingContext: a workbench slot being worked on, with its module.
package se.mickelus.tetra.module.schematic;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import se.mickelus.tetra.module.ItemModule;
import se.mickelus.tetra.module.ItemModuleMajor;
import se.mickelus.tetra.module.ModuleRegistry;

public class CraftingContext {
    public final ItemStack targetStack;
    public final String slot;
    public final Player player;
    public final ResourceLocation[] unlocks;
    public final ItemModule targetModule;
    public final ItemModuleMajor targetMajorModule;

    public CraftingContext(Level world, BlockPos pos, BlockState blockState, Player player, ItemStack targetStack, String slot,
                           ResourceLocation[] unlocks) {
        this.targetStack = targetStack;
        this.slot = slot;
        this.player = player;
        this.unlocks = unlocks;
        CompoundTag tag = targetStack.getTag();
        targetModule = tag == null || ModuleRegistry.instance == null ? null : ModuleRegistry.instance.getModule(tag.getString(slot));
        targetMajorModule = targetModule instanceof ItemModuleMajor major ? major : null;
    }
}
