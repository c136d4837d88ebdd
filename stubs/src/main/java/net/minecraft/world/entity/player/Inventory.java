// Stand-in for Minecraft 1.20.1's player Inventory: 36 main slots.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /** getContainerSize() */
    public int m_6643_() {
        // Gives 36, the main slots only, while the game's inventory also counts armor and offhand
        // and gives 41.
        return items.length;
    }

    /** getItem(int) */
    public ItemStack m_8020_(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }
}
