// Stand-in for Tetra 6's AndRequirement: met when every requirement is met.
package se.mickelus.tetra.module.schematic.requirement;

import java.util.Arrays;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class AndRequirement implements CraftingRequirement {
    private CraftingRequirement[] requirements;

    @Override
    public boolean test(CraftingContext context) {
        return requirements == null || Arrays.stream(requirements).allMatch(requirement -> requirement.test(context));
    }
}
