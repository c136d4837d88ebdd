/*
 * Registers the hp_tetra_data_kubejs command tree on Forge's command registration event and runs
 * each subcommand against the live server. Every handler reports through translation keys and
 * returns 1 on success or 0 on failure; export, reload and completion handlers catch any
 * exception, log it and send a failure message instead of letting it reach the dispatcher. The
 * reload tetra path reloads KubeJS server scripts, rebuilds the staged script registry by posting
 * the registry event between begin and commit, refreshes the runtime datapack, and then re-runs
 * every Tetra data store's prepare and apply step reflectively against the same resource manager.
 */
package com.hp.tetra_data_kubejs.command;

import com.hp.tetra_data_kubejs.TetraDataKubejs;
import com.hp.tetra_data_kubejs.data.TetraGeneratedJsonExporter;
import com.hp.tetra_data_kubejs.data.TetraGeneratedKjsExporter;
import com.hp.tetra_data_kubejs.data.TetraRuntimeDataPackManager;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.debug.SchematicVisibilityDebug;
import com.hp.tetra_data_kubejs.kube.TetraDataEvents;
import com.hp.tetra_data_kubejs.kube.TetraDataProbeSnippets;
import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;
import com.mojang.brigadier.CommandDispatcher;

import dev.latvian.mods.kubejs.core.MinecraftServerKJS;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import se.mickelus.mutil.data.DataStore;
import se.mickelus.tetra.data.DataManager;

@Mod.EventBusSubscriber(modid = "tetra_data_kubejs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TetraDataCommands {

    private TetraDataCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Delegates so the command tree is built from the dispatcher alone, independent of the
        // event object.
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate on the root gates every subcommand beneath it, so no leaf repeats
        // the check.
        dispatcher.register(Commands.m_82127_("hp_tetra_data_kubejs")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("apply")
                        .executes(context -> apply(context.getSource())))
                .then(Commands.m_82127_("reload")
                        .then(Commands.m_82127_("tetra")
                                .executes(context -> reloadTetra(context.getSource()))))
                .then(Commands.m_82127_("schematic_debug")
                        .then(Commands.m_82127_("on")
                                .executes(context -> setSchematicDebug(context.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(context -> setSchematicDebug(context.getSource(), false)))
                        .then(Commands.m_82127_("toggle")
                                .executes(context -> toggleSchematicDebug(context.getSource())))
                        .then(Commands.m_82127_("status")
                                .executes(context -> schematicDebugStatus(context.getSource()))))
                .then(Commands.m_82127_("export_kjs")
                        .executes(context -> exportKjs(context.getSource())))
                .then(Commands.m_82127_("export_kjs_grouped")
                        .executes(context -> exportGroupedKjs(context.getSource())))
                .then(Commands.m_82127_("export_generated")
                        .executes(context -> exportGenerated(context.getSource())))
                .then(Commands.m_82127_("reload_completions")
                        .executes(context -> reloadCompletions(context.getSource()))));
    }

    /**
     * Stops with an error before touching packs while ServerScriptManager.instance is still null;
     * otherwise announces the start and passes the pack ids to ReloadCommand.m_138235_ with the
     * same source.
     */
    private static int apply(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        if (ServerScriptManager.instance == null) {
            source.m_81352_(Component.m_237115_("command.tetra_data_kubejs.error.script_manager_not_ready"));
            return 0;
        }

        source.m_288197_(
                () -> Component.m_237115_("command.tetra_data_kubejs.apply.start"),
                true
        );

        ReloadCommand.m_138235_(discoverNewPacks(server), source);
        return 1;
    }

    // Selected packs plus any newly found packs that the world has not disabled
    private static Collection<String> discoverNewPacks(MinecraftServer server) {
        server.m_129891_().m_10506_();
        // Copying into a LinkedHashSet keeps the existing order first and appends discoveries
        // after it; for example, with a,b here, a loop list of a,b,c,d and d disabled, the result
        // is a,b,c.
        Collection<String> selected = new LinkedHashSet<>(server.m_129891_().m_10523_());
        WorldData worldData = server.m_129910_();
        Collection<String> disabled = worldData.m_6645_().f_244096_().m_45855_();

        // An id is added only when it is neither disabled nor already present, so duplicates and
        // disabled packs never enter the result.
        for (String id : server.m_129891_().m_10514_()) {
            if (!disabled.contains(id) && !selected.contains(id)) {
                selected.add(id);
            }
        }

        return selected;
    }

    private static int setSchematicDebug(CommandSourceStack source, boolean enabled) {
        // The flag lives in SchematicVisibilityDebug as shared state, so it affects everything
        // reading it, not just this source.
        SchematicVisibilityDebug.setEnabled(enabled);
        source.m_288197_(
                () -> Component.m_237115_(enabled
                        ? "command.tetra_data_kubejs.schematic_debug.enabled"
                        : "command.tetra_data_kubejs.schematic_debug.disabled"),
                true
        );
        return 1;
    }

    private static int toggleSchematicDebug(CommandSourceStack source) {
        // The message uses the state toggle returns rather than re-reading the flag afterwards.
        boolean enabled = SchematicVisibilityDebug.toggle();
        source.m_288197_(
                () -> Component.m_237115_(enabled
                        ? "command.tetra_data_kubejs.schematic_debug.enabled"
                        : "command.tetra_data_kubejs.schematic_debug.disabled"),
                true
        );
        return 1;
    }

    private static int schematicDebugStatus(CommandSourceStack source) {
        source.m_288197_(
                () -> Component.m_237115_(SchematicVisibilityDebug.isEnabled()
                        ? "command.tetra_data_kubejs.schematic_debug.status_on"
                        : "command.tetra_data_kubejs.schematic_debug.status_off"),
                false
        );
        return 1;
    }

    private static int exportKjs(CommandSourceStack source) {
        try {
            // Reads from getServerResources, unlike reloadTetra, which uses KubeJS's reloadable
            // resources.
            ResourceManager resourceManager = source.m_81377_().getServerResources().f_206584_();
            TetraGeneratedKjsExporter.ExportSummary summary = TetraGeneratedKjsExporter.export(resourceManager);
            source.m_288197_(
                    () -> Component.m_237110_("command.tetra_data_kubejs.export_kjs.success", summary.total(), summary.root().toString()),
                    true
            );
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to export tetra datapack jsons as KJS scripts", exception);
            source.m_81352_(Component.m_237115_("command.tetra_data_kubejs.export_kjs.failed"));
            return 0;
        }
    }

    private static int exportGroupedKjs(CommandSourceStack source) {
        try {
            ResourceManager resourceManager = source.m_81377_().getServerResources().f_206584_();
            TetraGeneratedKjsExporter.ExportSummary summary = TetraGeneratedKjsExporter.exportGroupedBySchematicOutcome(resourceManager);
            source.m_288197_(
                    () -> Component.m_237110_("command.tetra_data_kubejs.export_kjs_grouped.success", summary.root().toString()),
                    true
            );
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to export grouped tetra KJS scripts", exception);
            source.m_81352_(Component.m_237115_("command.tetra_data_kubejs.export_kjs_grouped.failed"));
            return 0;
        }
    }

    /**
     * The Tetra DataManager and the KubeJS script manager are both checked up front, so a failure
     * message names which one is missing and nothing has been reloaded yet.
     */
    private static int reloadTetra(CommandSourceStack source) {
        DataManager dataManager = DataManager.instance;
        if (dataManager == null) {
            source.m_81352_(Component.m_237115_("command.tetra_data_kubejs.error.tetra_not_ready"));
            return 0;
        }

        try {
            ServerScriptManager manager = ServerScriptManager.instance;
            if (manager == null) {
                source.m_81352_(Component.m_237115_("command.tetra_data_kubejs.error.script_manager_not_ready"));
                return 0;
            }

            // Scripts and the runtime datapack are refreshed before the stores are reloaded, so
            // the stores prepare against the resource manager after the refresh.
            ResourceManager resourceManager = ((MinecraftServerKJS) source.m_81377_()).kjs$getReloadableResources().f_206584_();
            reloadServerScriptsAndQueue(manager, resourceManager);
            // Stores reload in array order; an exception from one skips the rest and is reported
            // by the catch below.
            for (DataStore<?> dataStore : tetraDataStores(dataManager)) {
                reloadDataStore(dataStore, resourceManager);
            }

            source.m_288197_(
                    () -> Component.m_237115_("command.tetra_data_kubejs.reload_tetra.success"),
                    true
            );
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to reload tetra data stores only", exception);
            source.m_81352_(Component.m_237115_("command.tetra_data_kubejs.reload_tetra.failed"));
            return 0;
        }
    }

    private static int exportGenerated(CommandSourceStack source) {
        try {
            ResourceManager resourceManager = source.m_81377_().getServerResources().f_206584_();
            TetraScriptRegistry.InjectStats stats = TetraScriptRegistry.exportGeneratedJson(resourceManager);
            source.m_288197_(
                    () -> Component.m_237110_(
                            "command.tetra_data_kubejs.export_generated.success",
                            stats.injectedEntries(),
                            TetraGeneratedJsonExporter.root().toString(),
                            stats.skippedEntries(),
                            stats.validationFailedEntries()
                    ),
                    true
            );
            // Timings are logged only after a successful export; all durations arrive in
            // nanoseconds and are formatted as milliseconds.
            TetraDataKubejs.LOGGER.info(
                    "[tetra_data_kubejs] export generated timings: entries={}, exported={}, skipped={}, validationFailed={}, refreshKnownKeys={} ms, prepareExport={} ms, normalizeValidate={} ms, writeGenerated={} ms, total={} ms",
                    stats.totalEntries(),
                    stats.injectedEntries(),
                    stats.skippedEntries(),
                    stats.validationFailedEntries(),
                    nanosToMillis(stats.refreshKnownKeysNanos()),
                    nanosToMillis(stats.prepareExportNanos()),
                    nanosToMillis(stats.normalizeAndValidateNanos()),
                    nanosToMillis(stats.writeGeneratedNanos()),
                    nanosToMillis(stats.totalNanos())
            );
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to export generated tetra jsons", exception);
            source.m_81352_(Component.m_237115_("command.tetra_data_kubejs.export_generated.failed"));
            return 0;
        }
    }

    private static void reloadServerScriptsAndQueue(ServerScriptManager manager, ResourceManager resourceManager) {
        // Order matters: scripts are reloaded first, then staging begins, the event posts with
        // SERVER_STAGING scope so handlers register into the staged registry, and commit follows
        // before the datapack refresh reads it.
        manager.reload(resourceManager);
        TetraScriptRegistry.beginServerStaging();
        TetraDataEvents.QUEUE.post(ScriptType.SERVER, new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.SERVER_STAGING));
        TetraScriptRegistry.commitServerStaging();
        TetraRuntimeDataPackManager.RefreshStats refreshStats = TetraRuntimeDataPackManager.refresh(resourceManager);
        // A null result becomes an exception so reloadTetra's catch reports failure instead of
        // logging absent statistics.
        if (refreshStats == null) {
            throw new IllegalStateException("Current ResourceManager does not support refreshing scripted Tetra datapack");
        }

        TetraScriptRegistry.InjectStats injectStats = refreshStats.injectStats();
        TetraDataKubejs.LOGGER.info(
                "[tetra_data_kubejs] command reload tetra timings: entries={}, injected={}, skipped={}, validationFailed={}, refreshKnownKeys={} ms, normalizeValidate={} ms, addData={} ms, attach={} ms, clearRuntime={} ms, injectTotal={} ms, registerNamespaces={} ms, total={} ms",
                injectStats.totalEntries(),
                injectStats.injectedEntries(),
                injectStats.skippedEntries(),
                injectStats.validationFailedEntries(),
                nanosToMillis(injectStats.refreshKnownKeysNanos()),
                nanosToMillis(injectStats.normalizeAndValidateNanos()),
                nanosToMillis(injectStats.addDataNanos()),
                nanosToMillis(refreshStats.attachNanos()),
                nanosToMillis(refreshStats.clearRuntimeDataNanos()),
                nanosToMillis(refreshStats.injectNanos()),
                nanosToMillis(refreshStats.registerNamespacesNanos()),
                nanosToMillis(refreshStats.totalNanos())
        );
    }

    private static int reloadCompletions(CommandSourceStack source) {
        try {
            ResourceManager resourceManager = source.m_81377_().getServerResources().f_206584_();
            // Typings are updated before snippets are written; if updating throws, no snippets are
            // written.
            TetraScriptRegistry.updateTypings(resourceManager);
            TetraDataProbeSnippets.writeSnippets();
            source.m_288197_(
                    () -> Component.m_237115_("command.tetra_data_kubejs.reload_completions.success"),
                    true
            );
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to reload tetra_data_kubejs completions", exception);
            source.m_81352_(Component.m_237115_("command.tetra_data_kubejs.reload_completions.failed"));
            return 0;
        }
    }

    // Tetra keeps its data stores in a private field, so it is read reflectively
    @SuppressWarnings("unchecked")
    private static List<DataStore<?>> tetraDataStores(DataManager dataManager) {
        try {
            // Arrays.asList gives a fixed-size list backed by the read array; any reflection
            // failure is wrapped in IllegalStateException, which reloadTetra's catch handles.
            Field field = DataManager.class.getDeclaredField("dataStores");
            field.setAccessible(true);
            DataStore<?>[] stores = (DataStore<?>[]) field.get(dataManager);
            return Arrays.asList(stores);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to read DataManager.dataStores", exception);
        }
    }

    private static void reloadDataStore(DataStore<?> dataStore, ResourceManager resourceManager) throws Exception {
        // Both lookups use the store's runtime class, since the methods may be declared on a
        // superclass.
        Method prepareMethod = findMethod(dataStore.getClass(), "prepare", ResourceManager.class, ProfilerFiller.class);
        Method applyMethod = findMethod(dataStore.getClass(), "apply", Map.class, ResourceManager.class, ProfilerFiller.class);
        // The map returned by prepare is passed straight into apply, with
        // InactiveProfiler.f_18554_ as the profiler for both calls.
        Map<?, ?> prepared = (Map<?, ?>) prepareMethod.invoke(dataStore, resourceManager, InactiveProfiler.f_18554_);
        applyMethod.invoke(dataStore, prepared, resourceManager, InactiveProfiler.f_18554_);
    }

    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = type;
        // Walks from the given class up through superclasses, so a subclass's declaration wins
        // over an inherited one; setAccessible lets non-public methods be invoked.
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        // Reached only after Object has been checked too; the exception carries the method name
        // only.
        throw new NoSuchMethodException(name);
    }

    private static String nanosToMillis(long nanos) {
        // Example: 1_234_567 nanoseconds gives "1.23"; Locale.ROOT keeps the dot as decimal
        // separator whatever the default locale.
        return String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0D);
    }
}
