// Stand-in for Tetra 6's AcceptsImprovementRequirement: met when the slot's major module accepts the improvement at the level.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class AcceptsImprovementRequirement implements CraftingRequirement {
    private String improvement;
    private int level;

    @Override
    public boolean test(CraftingContext context) {
        return context.targetMajorModule != null && improvement != null && context.targetMajorModule.acceptsImprovementLevel(improvement, level);
    }
}
