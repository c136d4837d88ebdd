// Stand-in for Tetra 6's ConfigSchematic: a schematic read from a schematic JSON file.
package se.mickelus.tetra.module.schematic;

import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import se.mickelus.tetra.ConfigHandler;
import se.mickelus.tetra.data.DataManager;
import se.mickelus.tetra.items.modular.IModularItem;

public class ConfigSchematic implements UpgradeSchematic {
    private final String key;
    private final SchematicDefinition definition;

    public ConfigSchematic(String key, SchematicDefinition definition) {
        this.key = key;
        this.definition = definition;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String[] getSources() {
        return definition.sources == null ? new String[0] : definition.sources;
    }

    /** Relevant to a modular item of the same kind: a schematic slot shares its part before '/' with a slot of the item. */
    @Override
    public boolean isRelevant(ItemStack stack) {
        return stack.m_41720_() instanceof IModularItem item && definition.slots != null && Stream.concat(Arrays.stream(item.getMajorModuleKeys(stack)),
                Arrays.stream(item.getMinorModuleKeys(stack))).anyMatch(slot -> Arrays.stream(definition.slots).anyMatch(own -> kind(own).equals(kind(slot))));
    }

    private static String kind(String slot) {
        return slot.substring(0, Math.max(slot.indexOf('/'), 0));
    }

    @Override
    public boolean isApplicableForSlot(String slot, ItemStack stack) {
        return definition.slots != null && Arrays.asList(definition.slots).contains(slot);
    }

    @Override
    public boolean matchesRequirements(CraftingContext context) {
        if (definition.hone && (!ConfigHandler.moduleProgression.get() || !IModularItem.isHoneable(context.targetStack))) {
            return false;
        }
        if (definition.materialRevealSlot > -1 && !holdsMaterial(context)) {
            return false;
        }
        return (definition.requirement == null || definition.requirement.test(context)) && definition.preview != PreviewVisibility.never;
    }

    private boolean holdsMaterial(CraftingContext context) {
        Inventory inventory = context.player == null ? null : context.player.m_150109_();
        return inventory != null && IntStream.range(0, inventory.m_6643_())
                .anyMatch(i -> acceptsMaterial(context.targetStack, context.slot, definition.materialRevealSlot, inventory.m_8020_(i)));
    }

    @Override
    public boolean isHoning() {
        return definition.hone;
    }

    /** True when the material's item is listed by an outcome's material items or by the materials it names. */
    @Override
    public boolean acceptsMaterial(ItemStack target, String slot, int materialSlot, ItemStack material) {
        ResourceLocation item = material.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(material.m_41720_());
        return item != null && definition.outcomes != null && Arrays.stream(definition.outcomes).anyMatch(outcome -> outcome.material != null && outcome.material.has(item)
                || DataManager.instance.materialData.getMatching(outcome.materials).stream().anyMatch(data -> data.material != null && data.material.has(item)));
    }
}
