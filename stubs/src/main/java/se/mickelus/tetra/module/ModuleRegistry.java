// Stand-in for Tetra 6's ModuleRegistry: the modules built from module data, one per slot.
package se.mickelus.tetra.module;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import se.mickelus.tetra.module.data.ModuleData;

public class ModuleRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleRegistry.class);
    public static ModuleRegistry instance;
    private final Map<String, ItemModule> modules = new LinkedHashMap<>();

    public ModuleRegistry(Map<ResourceLocation, ModuleData> data) {
        data.forEach((id, module) -> {
            String type = String.valueOf(module.type);
            boolean multi = type.startsWith("tetra:multi_");
            if (!type.matches("tetra:(basic|multi)_(major_)?module") || module.slots == null
                    || multi && (module.slotSuffixes == null || module.slotSuffixes.length < module.slots.length)) {
                LOGGER.warn("Skipping module {}: unknown type {} or missing slots", id, type);
                return;
            }
            for (int i = 0; i < module.slots.length; i++) {
                String key = id.m_135815_() + (multi ? module.slotSuffixes[i] : "");
                modules.put(key, type.endsWith("major_module") ? new ItemModuleMajor(key, module.slots[i], module) : new ItemModule(key, module.slots[i], module));
            }
        });
    }

    public Collection<ItemModule> getAllModules() {
        return modules.values();
    }

    public ItemModule getModule(String key) {
        return modules.get(key);
    }
}
