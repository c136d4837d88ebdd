/*
 * Exposes MultiPackResourceManager's private map from namespace to FallbackResourceManager, so
 * other code can reach a single namespace's manager directly.
 */
package com.hp.tetra_data_kubejs.mixin;

import java.util.Map;

import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiPackResourceManager.class)
public interface MultiPackResourceManagerAccessor {
    @Accessor(value = "namespacedManagers", remap = false)
    Map<String, FallbackResourceManager> tetraDataKubejs$getNamespacedManagers();
}
