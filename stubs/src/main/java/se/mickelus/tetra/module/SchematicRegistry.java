// Stand-in for Tetra 6's SchematicRegistry: one schematic per loaded schematic file.
package se.mickelus.tetra.module;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import se.mickelus.tetra.module.schematic.ConfigSchematic;
import se.mickelus.tetra.module.schematic.SchematicDefinition;
import se.mickelus.tetra.module.schematic.UpgradeSchematic;

public final class SchematicRegistry {
    private static volatile List<UpgradeSchematic> schematics = List.of();

    private SchematicRegistry() {
    }

    public static Collection<UpgradeSchematic> getAllSchematics() {
        return schematics;
    }

    public static void load(Map<ResourceLocation, SchematicDefinition> data) {
        schematics = data.entrySet().stream().<UpgradeSchematic>map(entry -> new ConfigSchematic(entry.getKey().m_135815_(), entry.getValue())).toList();
    }
}
