// Stand-in for Tetra 6's OrRequirement: met when any requirement is met.
package se.mickelus.tetra.module.schematic.requirement;

import java.util.Arrays;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class OrRequirement implements CraftingRequirement {
    private CraftingRequirement[] requirements;

    @Override
    public boolean test(CraftingContext context) {
        return requirements != null && Arrays.stream(requirements).anyMatch(requirement -> requirement.test(context));
    }
}
