// Stand-in for KubeJS 6's JsonIO: turns what scripts pass into Gson JSON and JSON into compact text.
package dev.latvian.mods.kubejs.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.Map;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public final class JsonIO {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private JsonIO() {
    }

    public static String toString(JsonElement json) {
        return GSON.toJson(json);
    }

    public static JsonElement of(Object value) {
        if (value instanceof Wrapper wrapper) {
            value = wrapper.unwrap();
        }
        if (value == null || Undefined.isUndefined(value)) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement json) {
            return json.deepCopy();
        } else if (value instanceof Map<?, ?> map) {
            JsonObject object = new JsonObject();
            map.forEach((key, entry) -> {
                // A JS object's Map view reads undefined as null; its own get keeps undefined, which is skipped.
                Object raw = map instanceof Scriptable js ? key instanceof Integer i ? js.get(i, js) : js.get(String.valueOf(key), js) : entry;
                if (!Undefined.isUndefined(raw)) {
                    object.add(String.valueOf(key), of(raw));
                }
            });
            return object;
        } else if (value instanceof Iterable<?> list) {
            JsonArray array = new JsonArray();
            list.forEach(entry -> array.add(of(entry)));
            return array;
        } else if (value.getClass().isArray()) {
            JsonArray array = new JsonArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.add(of(Array.get(value, i)));
            }
            return array;
        } else if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        } else if (value instanceof Double number && number == Math.rint(number) && !number.isInfinite()) {
            return new JsonPrimitive(number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE
                    ? (Number) number.intValue() : number >= Long.MIN_VALUE && number < Long.MAX_VALUE ? (Number) number.longValue() : number);
        } else if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        return new JsonPrimitive(value.toString());
    }
}
