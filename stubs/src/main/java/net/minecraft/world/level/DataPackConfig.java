// Stand-in for Minecraft 1.20.1's DataPackConfig: the world's enabled and disabled pack ids.
package net.minecraft.world.level;

import java.util.List;

public record DataPackConfig(List<String> enabled, List<String> disabled) {
    /** getDisabled() */
    public List<String> m_45855_() {
        return disabled;
    }
}
