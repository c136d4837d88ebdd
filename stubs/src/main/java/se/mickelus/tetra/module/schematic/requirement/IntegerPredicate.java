// Stand-in for Tetra 6's IntegerPredicate: optional bounds; a plain int n in JSON means exactly n.
package se.mickelus.tetra.module.schematic.requirement;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class IntegerPredicate {
    private final Integer min;
    private final Integer max;

    public IntegerPredicate(Integer min, Integer max) {
        this.min = min;
        this.max = max;
    }

    public boolean test(int value) {
        return (min == null || value >= min) && (max == null || value <= max);
    }

    public static IntegerPredicate deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (!json.isJsonObject()) {
            return new IntegerPredicate(json.getAsInt(), json.getAsInt());
        }
        JsonObject object = json.getAsJsonObject();
        return new IntegerPredicate(object.has("min") ? object.get("min").getAsInt() : null, object.has("max") ? object.get("max").getAsInt() : null);
    }
}
