// Stand-in for Tetra 6's SchematicDefinition: one schematic JSON file.
package se.mickelus.tetra.module.schematic;

import se.mickelus.tetra.module.data.MaterialData;
import se.mickelus.tetra.module.schematic.requirement.CraftingRequirement;

public class SchematicDefinition {
    public String[] slots;
    public int materialSlotCount;
    public boolean hone;
    public int materialRevealSlot = -1;
    public PreviewVisibility preview = PreviewVisibility.always;
    public CraftingRequirement requirement;
    public Outcome[] outcomes;
    public String[] sources;

    public static class Outcome {
        public String[] materials;
        public MaterialData.Items material;
    }
}
