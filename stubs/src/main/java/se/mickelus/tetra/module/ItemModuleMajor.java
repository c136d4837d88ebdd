// Stand-in for Tetra 6's ItemModuleMajor: a module that takes improvements, levels kept in the stack's tag.
package se.mickelus.tetra.module;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import se.mickelus.tetra.data.DataManager;
import se.mickelus.tetra.items.modular.ModularItem;
import se.mickelus.tetra.module.data.ImprovementData;
import se.mickelus.tetra.module.data.ModuleData;

public class ItemModuleMajor extends ItemModule {
    public ItemModuleMajor(String key, String slot, ModuleData data) {
        super(key, slot, data);
    }

    public boolean acceptsImprovementLevel(String improvement, int level) {
        return improvements().anyMatch(data -> improvement.equals(data.key) && data.level == level);
    }

    /** The improvement data at the level the tag's "<module key>:<improvement>" holds, or null. */
    public ImprovementData getImprovement(ItemStack stack, String improvement) {
        int level = getImprovementLevel(stack, improvement);
        return level < 0 ? null : ModularItem.cached(stack, "improvement " + key + ":" + improvement,
                () -> improvements().filter(data -> improvement.equals(data.key) && data.level == level).findFirst().orElse(null));
    }

    /** The tag's level, -1 when absent. */
    public int getImprovementLevel(ItemStack stack, String improvement) {
        CompoundTag tag = stack.getTag();
        String name = key + ":" + improvement;
        return tag != null && tag.contains(name) ? tag.getInt(name) : -1;
    }

    private Stream<ImprovementData> improvements() {
        return DataManager.instance.improvementData.getMatching(data.improvements).stream().flatMap(Arrays::stream).filter(Objects::nonNull);
    }
}
