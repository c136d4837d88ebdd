// Stand-in for Tetra 6's HasImprovementRequirement: met when the slot's major module has the improvement, at a matching level if given.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class HasImprovementRequirement implements CraftingRequirement {
    private String improvement;
    private IntegerPredicate level;

    @Override
    public boolean test(CraftingContext context) {
        return context.targetMajorModule != null && improvement != null && context.targetMajorModule.getImprovement(context.targetStack, improvement) != null
                && (level == null || level.test(context.targetMajorModule.getImprovementLevel(context.targetStack, improvement)));
    }
}
