// Stand-in for Tetra 6's ModuleRequirement: met when the slot's module, variant and variant pattern match.
package se.mickelus.tetra.module.schematic.requirement;

import com.google.gson.annotations.SerializedName;

import se.mickelus.tetra.module.data.VariantData;
import se.mickelus.tetra.module.schematic.CraftingContext;

public class ModuleRequirement implements CraftingRequirement {
    @SerializedName("module")
    private String moduleKey;
    @SerializedName("variant")
    private String moduleVariant;
    @SerializedName("material")
    private String materialPattern;

    @Override
    public boolean test(CraftingContext context) {
        if (context.targetModule == null || moduleKey != null && !moduleKey.equals(context.targetModule.getKey())) {
            return false;
        }
        VariantData variant = context.targetModule.getVariantData(context.targetStack);
        String key = variant == null ? null : variant.key;
        return (moduleVariant == null || moduleVariant.equals(key)) && (materialPattern == null || key != null && key.matches(materialPattern));
    }
}
