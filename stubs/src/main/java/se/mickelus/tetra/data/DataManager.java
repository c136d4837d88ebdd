// Stand-in for Tetra 6's DataManager: one data store per data folder, sharing one Gson.
package se.mickelus.tetra.data;

import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import se.mickelus.mutil.data.DataStore;
import se.mickelus.tetra.aspect.ItemAspect;
import se.mickelus.tetra.effect.ItemEffect;
import se.mickelus.tetra.module.data.ImprovementData;
import se.mickelus.tetra.module.data.MaterialData;
import se.mickelus.tetra.module.data.ModuleData;
import se.mickelus.tetra.module.schematic.SchematicDefinition;
import se.mickelus.tetra.module.schematic.requirement.CraftingRequirement;
import se.mickelus.tetra.module.schematic.requirement.IntegerPredicate;

public class DataManager {
    public static DataManager instance;
    public final DataStore<MaterialData> materialData;
    public final DataStore<ImprovementData[]> improvementData;
    public final DataStore<JsonElement> synergyData;
    public final DataStore<ModuleData> moduleData;
    public final DataStore<SchematicDefinition> schematicData;
    private final DataStore<?>[] dataStores;

    public DataManager() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CraftingRequirement.class, (JsonDeserializer<CraftingRequirement>) CraftingRequirement::deserialize)
                .registerTypeAdapter(IntegerPredicate.class, (JsonDeserializer<IntegerPredicate>) IntegerPredicate::deserialize)
                .registerTypeAdapter(ItemAspect.class, (JsonDeserializer<ItemAspect>) (json, type, context) -> ItemAspect.get(json.getAsString()))
                .registerTypeAdapter(ItemEffect.class, (JsonDeserializer<ItemEffect>) (json, type, context) -> ItemEffect.get(json.getAsString()))
                .registerTypeAdapter(ResourceLocation.class, (JsonDeserializer<ResourceLocation>) (json, type, context) -> new ResourceLocation(json.getAsString()))
                .create();
        materialData = new DataStore<>(gson, "materials", MaterialData.class);
        improvementData = new DataStore<>(gson, "improvements", ImprovementData[].class);
        synergyData = new DataStore<>(gson, "synergies", JsonElement.class);
        moduleData = new DataStore<>(gson, "modules", ModuleData.class);
        schematicData = new DataStore<>(gson, "schematics", SchematicDefinition.class);
        dataStores = Stream.of("tiers", "tweaks", "materials", "improvements", "modules", "repairs", "enchantments", "synergies",
                        "replacements", "schematics", "crafting_effects", "actions", "destabilization", "unlocks", "archetypes", "item_effects")
                .<DataStore<?>>map(directory -> switch (directory) {
                    case "materials" -> materialData;
                    case "improvements" -> improvementData;
                    case "synergies" -> synergyData;
                    case "modules" -> moduleData;
                    case "schematics" -> schematicData;
                    // The folders other than the five typed above keep raw JSON here, whereas
                    // Tetra parses each folder into its own data class.
                    default -> new DataStore<>(gson, directory, JsonElement.class);
                })
                .toArray(DataStore<?>[]::new);
    }

    public DataStore<?>[] getDataStores() {
        return dataStores.clone();
    }
}
