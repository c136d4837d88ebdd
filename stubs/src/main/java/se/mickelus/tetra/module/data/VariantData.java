// Stand-in for Tetra 6's VariantData: one variant of a module.
package se.mickelus.tetra.module.data;

import java.util.Map;

import se.mickelus.tetra.aspect.ItemAspect;

public class VariantData {
    public String key;
    public String[] materials;
    public Map<ItemAspect, Integer> aspects;

    /** This variant for one material of a material-wide variant ("basic_blade/" → "basic_blade/iron"). */
    public VariantData withKey(String key) {
        VariantData copy = new VariantData();
        copy.key = key;
        copy.materials = materials;
        copy.aspects = aspects;
        return copy;
    }
}
