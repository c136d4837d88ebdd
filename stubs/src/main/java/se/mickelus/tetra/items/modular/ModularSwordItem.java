// Stand-in for Tetra 6's modular sword (tetra:modular_sword): blade and hilt, guard and pommel.
package se.mickelus.tetra.items.modular;

import net.minecraft.world.item.Item;

public class ModularSwordItem extends ModularItem {
    public ModularSwordItem() {
        super(new Item.Properties());
        majorModuleKeys = new String[] {"sword/blade", "sword/hilt"};
        minorModuleKeys = new String[] {"sword/guard", "sword/pommel"};
    }
}
