// Stand-in for Tetra 6's aspect holder: the aspects of a module on a stack, with levels.
package se.mickelus.tetra.module.data;

import java.util.Map;

import se.mickelus.tetra.aspect.ItemAspect;

public record AspectData(Map<ItemAspect, Integer> levels) {
    public boolean contains(ItemAspect aspect) {
        return levels.containsKey(aspect);
    }

    public int getLevel(ItemAspect aspect) {
        return levels.getOrDefault(aspect, 0);
    }
}
