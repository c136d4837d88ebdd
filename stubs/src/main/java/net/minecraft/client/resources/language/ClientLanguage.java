// Stand-in for Minecraft 1.20.1's ClientLanguage: translations read from the packs' lang/<code>.json files.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientLanguage extends Language {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientLanguage");

    private final Map<String, String> f_118910_;

    private ClientLanguage(Map<String, String> storage) {
        this.f_118910_ = storage;
    }

    /** For each pack in order, each language in order, each namespace: its lang file, later values on top. */
    public static ClientLanguage loadFrom(List<PackResources> packs, List<String> languages) {
        Map<String, String> storage = new HashMap<>();
        // Packs are the outer loop here, so a later pack's en_us entry overrides an earlier pack's
        // entry in the selected language, whereas the game loops over languages first.
        for (PackResources pack : packs) {
            for (String language : languages) {
                for (String namespace : new TreeSet<>(pack.m_5698_(PackType.CLIENT_RESOURCES))) {
                    IoSupplier<InputStream> file = pack.getResource(PackType.CLIENT_RESOURCES, new ResourceLocation(namespace, "lang/" + language + ".json"));
                    if (file == null) {
                        continue;
                    }
                    try (Reader reader = new InputStreamReader(file.get(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            // Values are kept as they are here, whereas the game rewrites %d and
                            // %f style specifiers to %s when it loads a lang file.
                            storage.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    } catch (Exception exception) {
                        LOGGER.warn("Skipped language file {}:lang/{}.json in {}: {}", namespace, language, pack.packId(), exception.toString());
                    }
                }
            }
        }
        return new ClientLanguage(Map.copyOf(storage));
    }

    /** has(key) */
    @Override
    public boolean m_6722_(String key) {
        return f_118910_.containsKey(key);
    }

    /** getOrDefault(key, default) */
    @Override
    public String m_118919_(String key, String defaultValue) {
        return f_118910_.getOrDefault(key, defaultValue);
    }
}
