// Stand-in for Tetra 6's ItemEffect: a named item effect, one instance per name, created as data names it.
package se.mickelus.tetra.effect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemEffect {
    private static final Map<String, ItemEffect> effectMap = new ConcurrentHashMap<>();
    private final String key;

    private ItemEffect(String key) {
        this.key = key;
    }

    public static ItemEffect get(String key) {
        return effectMap.computeIfAbsent(key, ItemEffect::new);
    }

    @Override
    public String toString() {
        return key;
    }
}
