/*
 * Injects at the end of Tetra's ModularItem constructor. Once a modular item is built, its
 * clearCaches method is registered as a reload listener on the material, improvement and synergy
 * data of the DataManager, so the item's caches are dropped when any of these reload. Nothing is
 * registered when no DataManager instance exists yet.
 */
package com.hp.tetra_data_kubejs.mixin;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import se.mickelus.tetra.data.DataManager;
import se.mickelus.tetra.items.modular.IModularItem;
import se.mickelus.tetra.items.modular.ModularItem;

@Mixin(value = ModularItem.class, remap = false)
public abstract class ModularItemMixin {
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void tetraDataKubejs$listenExtraReloads(Item.Properties properties, CallbackInfo ci) {
        // An item built before the DataManager instance exists gets no listeners, and this code
        // gives it none later.
        if (DataManager.instance == null) {
            return;
        }

        // At runtime this is the ModularItem being constructed, so the cast to IModularItem
        // succeeds.
        IModularItem modularItem = (IModularItem) this;
        DataManager.instance.materialData.onReload(modularItem::clearCaches);
        DataManager.instance.improvementData.onReload(modularItem::clearCaches);
        DataManager.instance.synergyData.onReload(modularItem::clearCaches);
    }
}
