// Stand-in for Tetra 6's AspectRequirement: met when the slot's module has the aspect, at a matching level if given.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.aspect.ItemAspect;
import se.mickelus.tetra.module.data.AspectData;
import se.mickelus.tetra.module.schematic.CraftingContext;

public class AspectRequirement implements CraftingRequirement {
    private ItemAspect aspect;
    private IntegerPredicate level;

    @Override
    public boolean test(CraftingContext context) {
        return context.targetModule != null && test(context.targetModule.getAspects(context.targetStack));
    }

    private boolean test(AspectData aspects) {
        return aspect != null && aspects.contains(aspect) && (level == null || level.test(aspects.getLevel(aspect)));
    }
}
