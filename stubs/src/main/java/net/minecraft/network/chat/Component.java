// Stand-in for Minecraft 1.20.1's Component: literal or translatable chat text, rendered through the Language.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public final class Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private final String text;
    private final String key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    /** translatable(key) */
    public static Component m_237115_(String key) {
        return new Component(null, key, new Object[0]);
    }

    /** translatable(key, args) */
    public static Component m_237110_(String key, Object... args) {
        return new Component(null, key, args);
    }

    /** A JSON text component: a string, or an object with "text" or "translate" (and "with"). */
    public static Component fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return literal(json.getAsString());
        }
        JsonObject object = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        if (object.has("text")) {
            return literal(object.get("text").getAsString());
        }
        if (!object.has("translate")) {
            throw new JsonParseException("Not a text component: " + json);
        }
        Object[] with = object.has("with") ? object.getAsJsonArray("with").asList().stream().map(Component::fromJson).toArray() : new Object[0];
        return m_237110_(object.get("translate").getAsString(), with);
    }

    public static Component fromJson(String json) {
        return fromJson(JsonParser.parseString(json));
    }

    /** The text as shown: a translatable's format from the current Language, with %s / %1$s filled. */
    public String getString() {
        if (key == null) {
            return text;
        }
        String format = Language.m_128107_().m_6834_(key);
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(format);
        int end = 0;
        int next = 0;
        while (matcher.find()) {
            out.append(format, end, matcher.start());
            end = matcher.end();
            if ("%".equals(matcher.group(2))) {
                out.append('%');
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            // Vanilla treats an out-of-range argument index as a format error and shows the raw
            // pattern; here that argument is just left out.
            if (index >= 0 && index < args.length) {
                out.append(args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]));
            }
        }
        return out.append(format.substring(end)).toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
