// Stand-in for Minecraft 1.20.1's WorldData: the saved world settings the server keeps.
package net.minecraft.world.level.storage;

import java.util.List;

import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.WorldDataConfiguration;

public class WorldData {
    private volatile WorldDataConfiguration dataConfiguration = new WorldDataConfiguration(new DataPackConfig(List.of(), List.of()));

    /** getDataConfiguration() */
    public WorldDataConfiguration m_6645_() {
        return dataConfiguration;
    }

    public void setDataConfiguration(WorldDataConfiguration dataConfiguration) {
        this.dataConfiguration = dataConfiguration;
    }
}
