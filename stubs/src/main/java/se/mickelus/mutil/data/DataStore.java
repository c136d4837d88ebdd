// Stand-in for mutil's (Tetra 6's library) DataStore: reads data/tetra/<directory>/**.json on reload, keeps it, tells listeners.
package se.mickelus.mutil.data;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataStore<V> extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataStore.class);
    protected final Gson gson;
    protected final String directory;
    protected final Class<V> dataClass;
    private final List<Runnable> listeners = new ArrayList<>();
    private Map<ResourceLocation, JsonElement> rawData = Map.of();
    private Map<ResourceLocation, V> data = Map.of();

    public DataStore(Gson gson, String directory, Class<V> dataClass) {
        this.gson = gson;
        this.directory = directory;
        this.dataClass = dataClass;
    }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> result = new LinkedHashMap<>();
        resourceManager.m_214159_(directory, id -> id.m_135827_().equals("tetra") && id.m_135815_().endsWith(".json")).forEach((id, resource) -> {
            String path = id.m_135815_();
            path = path.substring(path.startsWith(directory + "/") ? directory.length() + 1 : 0, path.length() - 5);
            try (Reader reader = resource.m_215508_()) {
                JsonElement json = JsonParser.parseReader(reader);
                for (JsonElement element : json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json)) {
                    if (element.isJsonObject()) {
                        JsonArray sources = new JsonArray();
                        sources.add(resource.m_247173_().packId());
                        element.getAsJsonObject().add("sources", sources);
                    }
                }
                result.put(new ResourceLocation("tetra", path), json);
            } catch (Exception e) {
                LOGGER.error("Failed to read tetra data file {}: {}", id, e.toString());
            }
        });
        return result;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
        rawData = prepared;
        Map<ResourceLocation, V> parsed = new LinkedHashMap<>();
        prepared.forEach((id, json) -> {
            try {
                V value = gson.fromJson(json, dataClass);
                if (value != null) {
                    parsed.put(id, value);
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Failed to load tetra data {} from {}: {}", id, directory, e.toString());
            }
        });
        data = parsed;
        listeners.forEach(Runnable::run);
    }

    public void onReload(Runnable listener) {
        listeners.add(listener);
    }

    public Map<ResourceLocation, JsonElement> getRawData() {
        return rawData;
    }

    public Map<ResourceLocation, V> getData() {
        return data;
    }

    /** The data whose id equals a reference, or starts with a reference ending in '/'. */
    public List<V> getMatching(String[] references) {
        List<V> result = new ArrayList<>();
        data.forEach((id, value) -> {
            String name = id.toString();
            if (references != null && Arrays.stream(references).anyMatch(ref -> ref.endsWith("/") ? name.startsWith(ref) : name.equals(ref))) {
                result.add(value);
            }
        });
        return result;
    }
}
