/*
 * Injects at the head of DataStore's apply so that each data store's incoming map of resource
 * locations to JSON goes to TetraDataLoadDiagnostics first. The diagnostics also receive the
 * store's directory, Gson instance and data class through the shadowed fields.
 */
package com.hp.tetra_data_kubejs.mixin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.hp.tetra_data_kubejs.data.TetraDataLoadDiagnostics;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import se.mickelus.mutil.data.DataStore;

/**
 * remap = false keeps the target method and shadowed field names as written, since DataStore comes
 * from the mutil library and not from Minecraft.
 */
@Mixin(value = DataStore.class, remap = false)
public abstract class DataStoreMixin {
    @Shadow
    @Final
    protected String directory;

    @Shadow
    @Final
    protected Gson gson;

    @Shadow
    @Final
    protected Class<?> dataClass;

    /**
     * Reports invalid Tetra data of every store as it is applied; the store's own loading goes on unchanged.
     */
    @Inject(
            method = "apply(Ljava/util/Map;Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;)V",
            at = @At("HEAD")
    )
    private void tetraDataKubejs$inspectAppliedData(Map<ResourceLocation, JsonElement> data, ResourceManager resourceManager,
                                                    ProfilerFiller profiler, CallbackInfo ci) {
        // Because the injection is at HEAD and the callback is never cancelled, inspection sees
        // the map before the store does, and apply then runs as usual.
        TetraDataLoadDiagnostics.inspectDataStore(directory, data, gson, dataClass);
    }
}
