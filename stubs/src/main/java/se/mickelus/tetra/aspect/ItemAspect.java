// Stand-in for Tetra 6's ItemAspect: a named aspect a module has, one instance per name.
package se.mickelus.tetra.aspect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemAspect {
    private static final Map<String, ItemAspect> aspectMap = new ConcurrentHashMap<>();
    private final String key;

    private ItemAspect(String key) {
        this.key = key;
    }

    public static ItemAspect get(String key) {
        return aspectMap.computeIfAbsent(key, ItemAspect::new);
    }

    @Override
    public String toString() {
        return key;
    }
}
