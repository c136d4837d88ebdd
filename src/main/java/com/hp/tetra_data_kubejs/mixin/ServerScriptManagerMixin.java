/*
 * Injects at the return of KubeJS's ServerScriptManager.wrapResourceManager and captures its
 * locals to get the wrapped multi-pack resource manager. That manager is passed to
 * TetraRuntimeDataPackManager.refresh, which returns statistics or null. When statistics come
 * back, one log line reports the entry counts and the phase timings of the injection and of the
 * refresh.
 */
package com.hp.tetra_data_kubejs.mixin;

import com.hp.tetra_data_kubejs.TetraDataKubejs;
import com.hp.tetra_data_kubejs.data.TetraRuntimeDataPackManager;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.util.LinkedList;
import java.util.Locale;

import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(ServerScriptManager.class)
public class ServerScriptManagerMixin {
    /**
     * CAPTURE_FAILHARD makes the mixin fail when it is applied if the target's locals at RETURN do
     * not match the trailing parameters in type and order, instead of silently skipping the
     * injection. Those parameters must list the locals exactly as the target declares them.
     */
    @Inject(
            method = "wrapResourceManager",
            at = @At("RETURN"),
            locals = LocalCapture.CAPTURE_FAILHARD,
            remap = false
    )
    private void tetraDataKubejs$injectScriptedDataAfterReload(
            CloseableResourceManager resourceManager,
            CallbackInfoReturnable<MultiPackResourceManager> cir,
            VirtualKubeJSDataPack virtualDataPackLow,
            VirtualKubeJSDataPack virtualDataPackHigh,
            LinkedList<?> packs,
            MultiPackResourceManager wrappedResourceManager
    ) {
        TetraRuntimeDataPackManager.RefreshStats refreshStats = TetraRuntimeDataPackManager.refresh(wrappedResourceManager);
        // A null result means there are no statistics, so nothing is logged.
        if (refreshStats == null) {
            return;
        }

        // The counts and the first five timings come from the nested inject stats. Attach,
        // clear-runtime, inject-total and namespace-registration times come from the outer refresh
        // stats.
        TetraScriptRegistry.InjectStats injectStats = refreshStats.injectStats();
        TetraDataKubejs.LOGGER.info(
                "[tetra_data_kubejs] tetra inject timings: entries={}, injected={}, skipped={}, validationFailed={}, refreshKnownKeys={} ms, prepareExport={} ms, normalizeValidate={} ms, addData={} ms, writeGenerated={} ms, attach={} ms, clearRuntime={} ms, injectTotal={} ms, registerNamespaces={} ms, generatedExportWritten={}",
                injectStats.totalEntries(),
                injectStats.injectedEntries(),
                injectStats.skippedEntries(),
                injectStats.validationFailedEntries(),
                tetraDataKubejs$nanosToMillis(injectStats.refreshKnownKeysNanos()),
                tetraDataKubejs$nanosToMillis(injectStats.prepareExportNanos()),
                tetraDataKubejs$nanosToMillis(injectStats.normalizeAndValidateNanos()),
                tetraDataKubejs$nanosToMillis(injectStats.addDataNanos()),
                tetraDataKubejs$nanosToMillis(injectStats.writeGeneratedNanos()),
                tetraDataKubejs$nanosToMillis(refreshStats.attachNanos()),
                tetraDataKubejs$nanosToMillis(refreshStats.clearRuntimeDataNanos()),
                tetraDataKubejs$nanosToMillis(refreshStats.injectNanos()),
                tetraDataKubejs$nanosToMillis(refreshStats.registerNamespacesNanos()),
                injectStats.generatedExportWritten()
        );
    }

    /**
     * Mixin merges this private method into ServerScriptManager, and the prefix keeps it from
     * clashing with that class's own members. For example, 2_500_000 ns gives "2.50", and
     * Locale.ROOT keeps the decimal separator a dot.
     */
    private static String tetraDataKubejs$nanosToMillis(long nanos) {
        return String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0);
    }
}
