// Stand-in for Tetra 6's FeatureFlagRequirement: met when its feature flag is enabled.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.FeatureFlag;
import se.mickelus.tetra.module.schematic.CraftingContext;

public class FeatureFlagRequirement implements CraftingRequirement {
    private FeatureFlag feature;

    @Override
    public boolean test(CraftingContext context) {
        return feature != null && feature.enabled;
    }
}
