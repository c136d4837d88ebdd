// Stand-in for Tetra 6: how the stand-in host starts Tetra and reloads its data.
package se.mickelus.tetra;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraftforge.registries.ForgeRegistries;
import se.mickelus.tetra.data.DataManager;
import se.mickelus.tetra.items.modular.ModularSwordItem;
import se.mickelus.tetra.module.ModuleRegistry;
import se.mickelus.tetra.module.SchematicRegistry;

public final class TetraStandIn {
    private TetraStandIn() {
    }

    /** Creates DataManager.instance and registers Tetra's items in ForgeRegistries.ITEMS. */
    public static void setup() {
        DataManager manager = new DataManager();
        DataManager.instance = manager;
        ModuleRegistry.instance = new ModuleRegistry(Map.of());
        SchematicRegistry.load(Map.of());
        manager.moduleData.onReload(() -> ModuleRegistry.instance = new ModuleRegistry(manager.moduleData.getData()));
        manager.schematicData.onReload(() -> SchematicRegistry.load(manager.schematicData.getData()));
        ForgeRegistries.ITEMS.register(new ResourceLocation("tetra", "modular_sword"), new ModularSwordItem());
    }

    /** Tetra's data stores, in the order a server reload runs them. */
    public static List<SimplePreparableReloadListener<?>> reloadListeners() {
        return List.<SimplePreparableReloadListener<?>>of(DataManager.instance.getDataStores());
    }
}
