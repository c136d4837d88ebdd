package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public final class JsonMergeUtil {
    private JsonMergeUtil() {
    }

    /**
     * Returns a new element and changes neither argument. Two objects merge key by key, recursively,
     * the overlay winning; any other pair, arrays included, gives a copy of the overlay.
     */
    public static JsonElement merge(JsonElement base, JsonElement overlay) {
        if (base == null || !base.isJsonObject() || overlay == null || !overlay.isJsonObject()) {
            return overlay == null ? null : overlay.deepCopy();
        }

        JsonObject merged = base.getAsJsonObject().deepCopy();
        for (Map.Entry<String, JsonElement> entry : overlay.getAsJsonObject().entrySet()) {
            merged.add(entry.getKey(), merge(merged.get(entry.getKey()), entry.getValue()));
        }
        return merged;
    }
}
