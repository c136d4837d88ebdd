// Stand-in for Tetra 6's CraftingRequirement: a condition on a crafting context, read by its JSON "type".
package se.mickelus.tetra.module.schematic.requirement;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import se.mickelus.tetra.module.schematic.CraftingContext;

public interface CraftingRequirement {
    boolean test(CraftingContext context);

    static CraftingRequirement deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonElement name = json.isJsonObject() ? json.getAsJsonObject().get("type") : null;
        Class<? extends CraftingRequirement> requirementClass = switch (name != null && name.isJsonPrimitive() ? name.getAsString() : "") {
            case "tetra:and" -> AndRequirement.class;
            case "tetra:or" -> OrRequirement.class;
            case "tetra:not" -> NotRequirement.class;
            case "tetra:locked" -> LockedRequirement.class;
            case "tetra:slot" -> SlotRequirement.class;
            case "tetra:never" -> NeverRequirement.class;
            case "tetra:feature_flag" -> FeatureFlagRequirement.class;
            case "tetra:accepts_improvement" -> AcceptsImprovementRequirement.class;
            case "tetra:improvement" -> HasImprovementRequirement.class;
            case "tetra:aspect" -> AspectRequirement.class;
            case "tetra:module" -> ModuleRequirement.class;
            case "tetra:perk" -> PerkRequrement.class;
            default -> throw new JsonParseException("Unknown crafting requirement type: " + name);
        };
        return context.deserialize(json, requirementClass);
    }
}
