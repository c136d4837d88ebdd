// Stand-in for Tetra 6's PerkRequrement: met when the player has the perk; there are no perks here, so never met.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class PerkRequrement implements CraftingRequirement {
    private String perk;
    private IntegerPredicate level;

    @Override
    public boolean test(CraftingContext context) {
        return false;
    }
}
