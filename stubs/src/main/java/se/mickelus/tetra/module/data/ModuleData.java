// Stand-in for Tetra 6's module data: one module JSON file.
package se.mickelus.tetra.module.data;

import java.util.Map;

import se.mickelus.tetra.aspect.ItemAspect;

public class ModuleData {
    public String type;
    public String[] slots;
    public String[] slotSuffixes;
    public String[] improvements;
    public VariantData[] variants;
    public Map<ItemAspect, Integer> aspects;
}
