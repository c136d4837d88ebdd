/*
 * Connects the mod to KubeJS's plugin lifecycle. It registers the event group, clears the startup
 * scope and then posts the startup registration event into it. On each server reload it opens a
 * staging scope, posts the server queue event into it and commits it, logging the time of each
 * phase and the total. Asset JSON generation is passed straight to the script registry.
 */
package com.hp.tetra_data_kubejs.kube;

import com.hp.tetra_data_kubejs.TetraDataKubejs;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.Locale;

public class TetraDataKubejsPlugin extends KubeJSPlugin {
    @Override
    public void registerEvents() {
        TetraDataEvents.GROUP.register();
    }

    @Override
    public void initStartup() {
        // Cleared before posting so the startup scope holds only what the scripts of this posting
        // register.
        TetraScriptRegistry.clearStartup();
        TetraDataEvents.REGISTER.post(
                ScriptType.STARTUP,
                new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.STARTUP)
        );
    }

    @Override
    public void onServerReload() {
        long totalStart = System.nanoTime();

        long beginStagingStart = System.nanoTime();
        // Staging has to begin before the queue event is posted, because that event writes into
        // the SERVER_STAGING scope, and the commit has to follow it so the committed data includes
        // what the scripts added.
        TetraScriptRegistry.beginServerStaging();
        long beginStagingNanos = System.nanoTime() - beginStagingStart;

        long queueStart = System.nanoTime();
        TetraDataEvents.QUEUE.post(
                ScriptType.SERVER,
                new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.SERVER_STAGING)
        );
        long queueNanos = System.nanoTime() - queueStart;

        long commitStart = System.nanoTime();
        // If posting the queue event throws, the exception leaves this method before the commit
        // and before the timing log.
        TetraScriptRegistry.commitServerStaging();
        long commitNanos = System.nanoTime() - commitStart;
        // The total also covers the nanoTime calls between phases, so it can be slightly larger
        // than the sum of the three phase times.
        long totalNanos = System.nanoTime() - totalStart;

        TetraDataKubejs.LOGGER.info(
                "[tetra_data_kubejs] server reload timings: beginStaging={} ms, queue={} ms, commit={} ms, total={} ms",
                nanosToMillis(beginStagingNanos),
                nanosToMillis(queueNanos),
                nanosToMillis(commitNanos),
                nanosToMillis(totalNanos)
        );
    }

    @Override
    public void generateAssetJsons(AssetJsonGenerator generator) {
        TetraScriptRegistry.generateAssetJsons(generator);
    }

    private static String nanosToMillis(long nanos) {
        // Converts to milliseconds with two decimals, for example 1_234_567 ns gives "1.23".
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0);
    }
}
