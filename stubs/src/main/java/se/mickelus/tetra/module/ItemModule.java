// Stand-in for Tetra 6's ItemModule: a module in one slot; the stack's tag names its variant.
package se.mickelus.tetra.module;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import se.mickelus.tetra.aspect.ItemAspect;
import se.mickelus.tetra.data.DataManager;
import se.mickelus.tetra.items.modular.ModularItem;
import se.mickelus.tetra.module.data.AspectData;
import se.mickelus.tetra.module.data.ModuleData;
import se.mickelus.tetra.module.data.VariantData;

public class ItemModule {
    protected final String key;
    protected final String slot;
    protected final ModuleData data;

    public ItemModule(String key, String slot, ModuleData data) {
        this.key = key;
        this.slot = slot;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public String getSlot() {
        return slot;
    }

    /** The variant named by the tag's "<module key>_material", or null. */
    public VariantData getVariantData(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        String name = tag == null ? "" : tag.getString(key + "_material");
        // When no variant matches, this stub returns null, while Tetra's own ItemModule falls back
        // to a default variant: its first one, or an empty one when it has none.
        return ModularItem.cached(stack, "variant " + key, () -> findVariant(name));
    }

    private VariantData findVariant(String name) {
        for (VariantData variant : data.variants == null ? new VariantData[0] : data.variants) {
            if (name.equals(variant.key)) {
                return variant;
            }
            if (variant.key != null && variant.key.endsWith("/") && name.startsWith(variant.key)
                    && DataManager.instance.materialData.getMatching(variant.materials).stream().anyMatch(material -> name.equals(variant.key + material.key))) {
                return variant.withKey(name);
            }
        }
        return null;
    }

    public AspectData getAspects(ItemStack stack) {
        Map<ItemAspect, Integer> levels = new HashMap<>();
        if (data.aspects != null) {
            levels.putAll(data.aspects);
        }
        VariantData variant = getVariantData(stack);
        if (variant != null && variant.aspects != null) {
            levels.putAll(variant.aspects);
        }
        return new AspectData(levels);
    }
}
