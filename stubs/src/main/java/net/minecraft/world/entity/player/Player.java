// Stand-in for Minecraft 1.20.1's Player: a named entity with an inventory.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final String name;
    private final Inventory inventory = new Inventory();

    protected Player(String name) {
        this.name = name;
    }

    /** getScoreboardName() */
    public String m_6302_() {
        return name;
    }

    /** getInventory() */
    public Inventory m_150109_() {
        return inventory;
    }
}
