/*
 * Collects Tetra data entries and translations that KubeJS scripts register, and turns them into
 * JSON for a virtual data pack, for exported files, for tetra lang assets and for script typings.
 * Scripts write to a startup state or to a server staging state. Committing the staging state
 * copies it into the active server state. Reads merge startup first and active server second, so
 * server entries replace or merge into startup ones with the same key. Injection copies that
 * merge, refreshes improvement aliases from resources, normalizes each entry per directory,
 * validates it, and adds or exports the result. State changes hold the class lock, and
 * translations are read through a lazily rebuilt immutable snapshot that every change clears.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;
import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TetraScriptRegistry {
    /**
     * Names the only two states scripts can write to; the active server state has no scope and
     * changes only when staging is committed.
     */
    public enum Scope {
        STARTUP,
        SERVER_STAGING
    }

    /**
     * Counts and per-phase timings from one inject or export run. Each scanned entry lands in
     * exactly one of injected, skipped or validation-failed, so totalEntries equals their sum.
     */
    public record InjectStats(
            int totalEntries,
            int injectedEntries,
            int skippedEntries,
            int validationFailedEntries,
            long refreshKnownKeysNanos,
            long prepareExportNanos,
            long normalizeAndValidateNanos,
            long addDataNanos,
            long writeGeneratedNanos,
            boolean generatedExportWritten
    ) {
        /**
         * Adds the five phase timings; e.g. 2,000,000 + 0 + 5,000,000 + 1,000,000 + 0 gives
         * 8,000,000 ns. Work outside those phases, such as taking the entry snapshot, is not
         * counted.
         */
        public long totalNanos() {
            return refreshKnownKeysNanos
                    + prepareExportNanos
                    + normalizeAndValidateNanos
                    + addDataNanos
                    + writeGeneratedNanos;
        }
    }

    /**
     * Entries and translations from startup scripts; only clearStartup resets it.
     */
    private static final RegistryState STARTUP = new RegistryState();
    /**
     * Committed server state that reads merge over STARTUP; filled only by copying SERVER_STAGING
     * in commitServerStaging.
     */
    private static final RegistryState SERVER_ACTIVE = new RegistryState();
    /**
     * Server scripts write here between beginServerStaging and commitServerStaging, so reads keep
     * seeing the previous SERVER_ACTIVE until the commit.
     */
    private static final RegistryState SERVER_STAGING = new RegistryState();
    /**
     * Path-derived keys per completion directory. It always holds one set for each
     * COMPLETION_DIRECTORIES name, so snapshotKnownKeys can look each one up without a null check.
     */
    private static final Map<String, SortedSet<String>> KNOWN_KEYS = createKnownKeysMap();
    /**
     * This set and the known-key sets after it are refilled from resources by refreshKnownKeys.
     * Typings read them merged with keys from scripted entries.
     */
    private static final SortedSet<String> KNOWN_EFFECT_KEYS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_ATTRIBUTE_KEYS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_MODULE_VARIANT_KEYS = new TreeSet<>();
    private static final Map<String, SortedSet<String>> KNOWN_MODULE_VARIANTS_BY_MODULE = new LinkedHashMap<>();
    private static final SortedSet<String> KNOWN_IMPROVEMENT_GROUPS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_MATERIAL_IMPROVEMENT_KEYS = new TreeSet<>();
    /**
     * Maps a path-derived improvement key to the single data key found in that file, and is used
     * to rewrite material improvement names. Both refreshImprovementAliases and refreshKnownKeys
     * replace it.
     */
    private static final Map<String, String> IMPROVEMENT_PATH_KEY_ALIASES = new LinkedHashMap<>();
    /**
     * Unmodifiable merge of startup and active server translations, built on first read. It is set
     * to null on each change so the next read rebuilds it.
     */
    private static volatile Map<String, Map<String, String>> translationCache = null;
    /**
     * Single listener run after a server commit; volatile so setting it needs no lock.
     */
    private static volatile Runnable onTranslationsChanged = null;

    private TetraScriptRegistry() {
    }

    /**
     * Empties startup state and drops the translation cache; the change listener is not run here.
     */
    public static synchronized void clearStartup() {
        STARTUP.clear();
        invalidateCaches();
    }

    /**
     * Starts a staging pass by emptying SERVER_STAGING. The cache is left alone because cached
     * translations are built only from STARTUP and SERVER_ACTIVE.
     */
    public static synchronized void beginServerStaging() {
        SERVER_STAGING.clear();
    }

    /**
     * Copying clears SERVER_ACTIVE first, so entries absent from the new staging disappear. The
     * cache is dropped before the listener runs, so a listener that reads translations sees the
     * new data. The listener runs while the class lock is held.
     */
    public static synchronized void commitServerStaging() {
        SERVER_ACTIVE.copyFrom(SERVER_STAGING);
        invalidateCaches();
        notifyTranslationsChanged();
    }

    /**
     * Returns the live entry for the normalized pair and creates an empty one on the first call.
     * Calls that normalize to the same directory and key share one entry, which the caller changes
     * in place.
     */
    public static synchronized ScriptedTetraEntry entry(Scope scope, String directory, String key) {
        invalidateCaches();
        return state(scope).entry(directory, key);
    }

    public static synchronized boolean hasEntry(Scope scope, String directory, String key) {
        return state(scope).hasEntry(directory, key);
    }

    /**
     * A later call for the same language and key overwrites the earlier value.
     */
    public static synchronized void addTranslation(Scope scope, String language, String fullKey, String value) {
        state(scope).addTranslation(language, fullKey, value);
        invalidateCaches();
    }

    /**
     * Moves the value in every language of the chosen scope; RegistryState.remapTranslation
     * decides what happens when the new key is already taken.
     */
    public static synchronized void remapTranslation(Scope scope, String oldFullKey, String newFullKey) {
        state(scope).remapTranslation(oldFullKey, newFullKey);
        invalidateCaches();
    }

    public static synchronized void remapEntryKey(Scope scope, ScriptedTetraEntry entry, String oldKey, String newKey) {
        state(scope).remapEntryKey(entry, oldKey, newKey);
        invalidateCaches();
    }

    public static synchronized boolean hasTranslation(Scope scope, String language, String fullKey) {
        return state(scope).hasTranslation(language, fullKey);
    }

    public static synchronized void setDebugOutput(Scope scope, boolean enabled) {
        state(scope).setDebugOutput(enabled);
    }

    /**
     * Reads the cached merged snapshot without taking the class lock. The language is normalized
     * the same way addTranslation normalizes it, so null looks up the default language. A null or
     * empty key returns null at once.
     */
    public static String findTranslation(String language, String fullKey) {
        if (fullKey == null || fullKey.isEmpty()) return null;
        String normalizedLanguage = normalizeLanguage(language);
        Map<String, String> translations = cachedTranslations().get(normalizedLanguage);
        return translations == null ? null : translations.get(fullKey);
    }

    /**
     * Returns fresh mutable copies of each language map, so callers cannot alter the cached
     * unmodifiable snapshot.
     */
    public static Map<String, Map<String, String>> getAllTranslations() {
        Map<String, Map<String, String>> cache = cachedTranslations();
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : cache.entrySet()) {
            result.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }
        return result;
    }

    /**
     * Replaces any earlier listener; passing null turns notification off.
     */
    public static void setOnTranslationsChangedCallback(Runnable callback) {
        onTranslationsChanged = callback;
    }

    private static void notifyTranslationsChanged() {
        // Read into a local so a concurrent reset to null between the check and the call cannot
        // throw a NullPointerException.
        Runnable callback = onTranslationsChanged;
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * For each entry the JSON is built, normalized per directory and validated, then added to the
     * virtual pack under its resource id and optionally exported. Entries come from a merged copy,
     * so nothing done here alters the registry states.
     */
    public static InjectStats inject(VirtualKubeJSDataPack pack, ResourceManager resourceManager, boolean writeGeneratedJson) {
        Collection<ScriptedTetraEntry> entries = snapshotEntries();
        // The alias refresh reads every improvement file, so it runs only when some material could
        // need aliases. Its time is reported as refreshKnownKeysNanos.
        long refreshAliasesStart = System.nanoTime();
        if (hasMaterialWithImprovements(entries)) {
            refreshImprovementAliases(resourceManager);
        }
        long refreshKnownKeysNanos = System.nanoTime() - refreshAliasesStart;
        long prepareExportNanos = 0L;
        if (writeGeneratedJson) {
            long prepareExportStart = System.nanoTime();
            // Export preparation finishes before the loop calls writeEntry.
            TetraGeneratedJsonExporter.prepareExports(entries);
            prepareExportNanos = System.nanoTime() - prepareExportStart;
        }
        // Aliases are copied once here, so every entry in this run sees the same map.
        Map<String, String> improvementAliases = snapshotImprovementPathAliases(entries);
        boolean debugOutput = isDebugOutputEnabled();
        long normalizeAndValidateNanos = 0L;
        long addDataNanos = 0L;
        long writeGeneratedNanos = 0L;
        int injectedEntries = 0;
        int skippedEntries = 0;
        int validationFailedEntries = 0;
        // Each pass ends in exactly one counter: skipped when no JSON is produced,
        // validation-failed when the check rejects it, otherwise injected.
        for (ScriptedTetraEntry entry : entries) {
            long normalizeStart = System.nanoTime();
            JsonElement json = prepareEntryJson(entry, resourceManager, improvementAliases);
            normalizeAndValidateNanos += (System.nanoTime() - normalizeStart);
            if (json == null || json.isJsonNull()) {
                skippedEntries++;
                continue;
            }
            // Validation time is added on both branches, so normalizeAndValidateNanos covers it
            // whether the entry passes or fails.
            long validateStart = System.nanoTime();
            if (!TetraDataLoadDiagnostics.validateScriptedEntry(entry, json)) {
                normalizeAndValidateNanos += (System.nanoTime() - validateStart);
                validationFailedEntries++;
                continue;
            }
            normalizeAndValidateNanos += (System.nanoTime() - validateStart);
            if (debugOutput) {
                TetraDataKubejs.LOGGER.info(
                        "[tetra_data_kubejs] inject {} -> {} {}",
                        entry.getDirectory(),
                        entry.getResourceId(),
                        JsonIO.toString(json)
                );
            }
            long addDataStart = System.nanoTime();
            pack.addData(entry.getResourceId(), JsonIO.toString(json));
            addDataNanos += (System.nanoTime() - addDataStart);
            injectedEntries++;
            // Only entries that were added to the pack are written to generated files.
            if (writeGeneratedJson) {
                long writeGeneratedStart = System.nanoTime();
                TetraGeneratedJsonExporter.writeEntry(entry, json);
                writeGeneratedNanos += (System.nanoTime() - writeGeneratedStart);
            }
        }

        // generatedExportWritten echoes the flag and is true even when no entry was written.
        return new InjectStats(
                entries.size(),
                injectedEntries,
                skippedEntries,
                validationFailedEntries,
                refreshKnownKeysNanos,
                prepareExportNanos,
                normalizeAndValidateNanos,
                addDataNanos,
                writeGeneratedNanos,
                writeGeneratedJson
        );
    }

    /**
     * Runs the same preparation and validation as inject, but sends results only to generated
     * files. Exported entries are reported in the injectedEntries slot, addDataNanos is 0 and
     * generatedExportWritten is always true.
     */
    public static InjectStats exportGeneratedJson(ResourceManager resourceManager) {
        Collection<ScriptedTetraEntry> entries = snapshotEntries();
        // Here export preparation happens before the alias refresh, the reverse of the order in
        // inject.
        long prepareExportStart = System.nanoTime();
        TetraGeneratedJsonExporter.prepareExports(entries);
        long prepareExportNanos = System.nanoTime() - prepareExportStart;
        long refreshAliasesStart = System.nanoTime();
        if (hasMaterialWithImprovements(entries)) {
            refreshImprovementAliases(resourceManager);
        }
        long refreshKnownKeysNanos = System.nanoTime() - refreshAliasesStart;
        Map<String, String> improvementAliases = snapshotImprovementPathAliases(entries);
        long normalizeAndValidateNanos = 0L;
        long writeGeneratedNanos = 0L;
        int exportedEntries = 0;
        int skippedEntries = 0;
        int validationFailedEntries = 0;
        for (ScriptedTetraEntry entry : entries) {
            long normalizeStart = System.nanoTime();
            JsonElement json = prepareEntryJson(entry, resourceManager, improvementAliases);
            normalizeAndValidateNanos += (System.nanoTime() - normalizeStart);
            if (json == null || json.isJsonNull()) {
                skippedEntries++;
                continue;
            }
            long validateStart = System.nanoTime();
            if (!TetraDataLoadDiagnostics.validateScriptedEntry(entry, json)) {
                normalizeAndValidateNanos += (System.nanoTime() - validateStart);
                validationFailedEntries++;
                continue;
            }
            normalizeAndValidateNanos += (System.nanoTime() - validateStart);
            long writeGeneratedStart = System.nanoTime();
            TetraGeneratedJsonExporter.writeEntry(entry, json);
            writeGeneratedNanos += (System.nanoTime() - writeGeneratedStart);
            exportedEntries++;
        }
        return new InjectStats(
                entries.size(),
                exportedEntries,
                skippedEntries,
                validationFailedEntries,
                refreshKnownKeysNanos,
                prepareExportNanos,
                normalizeAndValidateNanos,
                0L,
                writeGeneratedNanos,
                true
        );
    }

    /**
     * Emits one tetra lang file per language. For example, language "en_us" becomes
     * tetra:lang/en_us, holding every key of that language as a string property.
     */
    public static void generateAssetJsons(AssetJsonGenerator generator) {
        for (Map.Entry<String, Map<String, String>> entry : cachedTranslations().entrySet()) {
            JsonObject json = new JsonObject();
            entry.getValue().forEach(json::addProperty);
            generator.json(new ResourceLocation("tetra", "lang/" + entry.getKey()), json);
        }
    }

    /**
     * Merges the stored known-key sets with keys from the current scripted entries and passes them
     * to the typings generator. The stored sets are used as they stand until refreshKnownKeys runs
     * again.
     */
    public static void updateTypings() {
        Collection<ScriptedTetraEntry> entries = snapshotEntries();
        Map<String, SortedSet<String>> knownKeysByDirectory = snapshotKnownKeys();
        SortedSet<String> knownEffectKeys = snapshotKnownEffectKeys(entries);
        SortedSet<String> knownAttributeKeys = snapshotKnownAttributeKeys(entries);
        SortedSet<String> knownModuleVariantKeys = snapshotKnownModuleVariantKeys(entries);
        Map<String, SortedSet<String>> knownModuleVariantsByModule = snapshotKnownModuleVariantsByModule(entries);
        SortedSet<String> knownImprovementGroups = snapshotKnownImprovementGroups(entries);
        SortedSet<String> knownSlotKeys = snapshotKnownSlotKeys();
        SortedSet<String> knownMaterialImprovementKeys = snapshotKnownMaterialImprovementKeys(entries);
        TetraTypingsGenerator.write(
                entries,
                knownKeysByDirectory,
                knownEffectKeys,
                knownAttributeKeys,
                knownModuleVariantKeys,
                knownModuleVariantsByModule,
                knownImprovementGroups,
                knownSlotKeys,
                knownMaterialImprovementKeys
        );
    }

    /**
     * With a resource manager the known-key sets are rescanned first; with null the previous sets
     * are used.
     */
    public static void updateTypings(ResourceManager resourceManager) {
        if (resourceManager != null) {
            refreshKnownKeys(resourceManager);
        }
        updateTypings();
    }

    /**
     * Returns null when the entry produces no data, and callers count that as skipped. Materials
     * get defaults first and alias rewriting second, so the aliases act on the defaulted copy.
     */
    private static JsonElement prepareEntryJson(ScriptedTetraEntry entry, ResourceManager resourceManager, Map<String, String> improvementAliases) {
        JsonElement json = entry.createInjectedData(resourceManager);
        if (json == null || json.isJsonNull()) return null;
        return switch (entry.getDirectory()) {
            case "materials" -> normalizeMaterialImprovementAliases(normalizeMaterialDefaults(entry, json, resourceManager), improvementAliases);
            case "modules" -> normalizeMultiModuleSlotSuffixes(json);
            case "improvements" -> normalizeImprovementLevelBases(json);
            default -> json;
        };
    }

    /**
     * Defaults are added only when no base resource exists for the id, or when the entry replaces.
     * An entry that adds onto an existing base resource is returned as is.
     */
    private static JsonElement normalizeMaterialDefaults(ScriptedTetraEntry entry, JsonElement json, ResourceManager resourceManager) {
        JsonObject object = TetraDataUtil.jsonObject(json);
        if (object == null) {
            return json;
        }
        boolean existsInBasePacks = TetraDataUtil.hasBaseResource(resourceManager, entry.getResourceId());
        if (existsInBasePacks && !entry.shouldReplace()) {
            return object;
        }

        // Defaults go into a deep copy, so the entry's own JSON is left unchanged.
        JsonObject result = object.deepCopy();
        if (!result.has("key")) {
            result.addProperty("key", TetraDataUtil.materialKeySuffix(entry.getKey()));
        }
        // The category is the normalized key up to its last slash, lowercased. For example,
        // "metal/steel" gives category "metal", while a key without a slash gets no category.
        if (!result.has("category")) {
            String normalizedKey = TetraDataUtil.normalizeKey(entry.getKey());
            int separatorIndex = normalizedKey.lastIndexOf('/');
            if (separatorIndex >= 0) {
                result.addProperty("category", normalizedKey.substring(0, separatorIndex).toLowerCase(Locale.ROOT));
            }
        }
        if (!result.has("textures")) {
            JsonArray textures = new JsonArray();
            textures.add("default");
            result.add("textures", textures);
        }
        // A tints value that is present but not an object is replaced as well.
        if (!result.has("tints") || !result.get("tints").isJsonObject()) {
            JsonObject tints = new JsonObject();
            tints.addProperty("glyph", "ffffff");
            tints.addProperty("texture", "ffffff");
            result.add("tints", tints);
        }
        if (!result.has("primary")) {
            result.addProperty("primary", 0);
        }
        if (!result.has("secondary")) {
            result.addProperty("secondary", 0);
        }
        if (!result.has("tertiary")) {
            result.addProperty("tertiary", 0);
        }
        return result;
    }

    /**
     * Returns true as soon as one material has an improvements field or merges existing data or
     * copies from another key. The last two count without their data being inspected.
     */
    private static boolean hasMaterialWithImprovements(Collection<ScriptedTetraEntry> entries) {
        for (ScriptedTetraEntry entry : entries) {
            if (!"materials".equals(entry.getDirectory())) continue;
            if (entry.shouldMergeExisting() || entry.getCopyFromKey() != null) return true;
            JsonObject obj = TetraDataUtil.jsonObject(entry.getData());
            if (obj != null && obj.has("improvements")) return true;
        }
        return false;
    }

    /**
     * Builds into a fresh map and swaps it in only at the end, so the old aliases stay if an
     * exception escapes the scan. A file yields an alias only when all its elements share one key:
     * two levels keyed "a" give an alias to "a", while keys "a" and "b" give none. A null resource
     * manager leaves the aliases unchanged.
     */
    private static synchronized void refreshImprovementAliases(ResourceManager resourceManager) {
        if (resourceManager == null) return;
        Map<String, String> refreshedAliases = new LinkedHashMap<>();
        // Keeps only locations whose m_135827_() is "tetra" and whose m_135815_() ends in .json.
        resourceManager.m_214159_("improvements", location -> "tetra".equals(location.m_135827_()) && location.m_135815_().endsWith(".json")).keySet().forEach(location -> {
            JsonElement json = TetraDataUtil.readJson(resourceManager, location);
            SortedSet<String> keys = extractImprovementDataKeys(json);
            if (keys.size() == 1) {
                refreshedAliases.put(TetraDataUtil.extractKeyFromPath("improvements", location.m_135815_()), keys.first());
            }
        });
        IMPROVEMENT_PATH_KEY_ALIASES.clear();
        IMPROVEMENT_PATH_KEY_ALIASES.putAll(refreshedAliases);
    }

    /**
     * Startup entries go in first and server entries merge over them by registry key. The result
     * holds fresh copies, so callers may change them freely.
     */
    private static synchronized Collection<ScriptedTetraEntry> snapshotEntries() {
        Map<String, ScriptedTetraEntry> merged = new LinkedHashMap<>();
        mergeEntriesInto(merged, STARTUP.entries);
        mergeEntriesInto(merged, SERVER_ACTIVE.entries);
        List<ScriptedTetraEntry> snapshot = new ArrayList<>(merged.size());
        merged.values().forEach(entry -> snapshot.add(new ScriptedTetraEntry(entry)));
        return snapshot;
    }

    /**
     * Server translations are applied after startup ones, so for the same language and key the
     * server value wins. When neither state has translations, an empty immutable map is returned.
     */
    private static synchronized Map<String, Map<String, String>> buildImmutableTranslationSnapshot() {
        Map<String, LinkedHashMap<String, String>> merged = new LinkedHashMap<>();
        mergeTranslationsInto(merged, STARTUP.translations);
        mergeTranslationsInto(merged, SERVER_ACTIVE.translations);
        if (merged.isEmpty()) return Map.of();
        Map<String, Map<String, String>> immutableOuter = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : merged.entrySet()) {
            immutableOuter.put(entry.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(immutableOuter);
    }

    /**
     * Copies into a fresh map of fresh sets, so typings never see a later refresh. It depends on
     * KNOWN_KEYS having the same directory keys that createKnownKeysMap produces.
     */
    private static synchronized Map<String, SortedSet<String>> snapshotKnownKeys() {
        Map<String, SortedSet<String>> snapshot = createKnownKeysMap();
        for (Map.Entry<String, SortedSet<String>> entry : KNOWN_KEYS.entrySet()) {
            snapshot.get(entry.getKey()).addAll(entry.getValue());
        }
        return snapshot;
    }

    /**
     * Union of the built-in base keys, keys scanned from resources and keys found in scripted
     * entries.
     */
    private static synchronized SortedSet<String> snapshotKnownEffectKeys(Collection<ScriptedTetraEntry> entries) {
        SortedSet<String> snapshot = TetraDataUtil.baseKnownEffectKeys();
        snapshot.addAll(KNOWN_EFFECT_KEYS);
        for (ScriptedTetraEntry entry : entries) {
            collectEffectKeys(entry, snapshot);
        }
        return snapshot;
    }

    /**
     * Built the same way as the effect keys, but from "attributes" objects.
     */
    private static synchronized SortedSet<String> snapshotKnownAttributeKeys(Collection<ScriptedTetraEntry> entries) {
        SortedSet<String> snapshot = TetraDataUtil.baseKnownAttributeKeys();
        snapshot.addAll(KNOWN_ATTRIBUTE_KEYS);
        for (ScriptedTetraEntry entry : entries) {
            collectAttributeKeys(entry, snapshot);
        }
        return snapshot;
    }

    private static SortedSet<String> snapshotKnownSlotKeys() {
        return TetraDataUtil.baseKnownSlotKeys();
    }

    /**
     * Only "modules" entries are scanned; entries from other directories add no variant keys.
     */
    private static synchronized SortedSet<String> snapshotKnownModuleVariantKeys(Collection<ScriptedTetraEntry> entries) {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_MODULE_VARIANT_KEYS);
        for (ScriptedTetraEntry entry : entries) {
            if ("modules".equals(entry.getDirectory())) {
                collectModuleVariantKeys(entry.getData(), snapshot);
            }
        }
        return snapshot;
    }

    /**
     * Each stored set is copied, so adding scripted variants does not change
     * KNOWN_MODULE_VARIANTS_BY_MODULE.
     */
    private static synchronized Map<String, SortedSet<String>> snapshotKnownModuleVariantsByModule(Collection<ScriptedTetraEntry> entries) {
        Map<String, SortedSet<String>> snapshot = new LinkedHashMap<>();
        KNOWN_MODULE_VARIANTS_BY_MODULE.forEach((moduleKey, variants) -> snapshot.put(moduleKey, new TreeSet<>(variants)));
        for (ScriptedTetraEntry entry : entries) {
            if (!"modules".equals(entry.getDirectory())) continue;
            collectModuleVariantKeys(entry.getKey(), entry.getData(), snapshot);
        }
        return snapshot;
    }

    /**
     * Adds the "key" values of scripted improvement entries to the keys read from resources.
     */
    private static synchronized SortedSet<String> snapshotKnownMaterialImprovementKeys(Collection<ScriptedTetraEntry> entries) {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_MATERIAL_IMPROVEMENT_KEYS);
        for (ScriptedTetraEntry entry : entries) {
            if ("improvements".equals(entry.getDirectory())) {
                collectImprovementDataKeys(entry.getData(), snapshot);
            }
        }
        return snapshot;
    }

    /**
     * Adds the "group" values of scripted improvement entries to the groups read from resources.
     */
    private static synchronized SortedSet<String> snapshotKnownImprovementGroups(Collection<ScriptedTetraEntry> entries) {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_IMPROVEMENT_GROUPS);
        for (ScriptedTetraEntry entry : entries) {
            if ("improvements".equals(entry.getDirectory())) {
                collectImprovementGroups(entry.getData(), snapshot);
            }
        }
        return snapshot;
    }

    /**
     * Rescans all tetra resources and builds every set locally, replacing the static sets only
     * after the scan, so an exception during the scan leaves them all as they were. Completion
     * directories contribute path-derived keys. Every directory in ALL_DIRECTORIES is also read
     * for effect and attribute keys, and modules and improvements are read for variants, groups,
     * data keys and aliases.
     */
    private static synchronized void refreshKnownKeys(ResourceManager resourceManager) {
        if (resourceManager == null) return;
        Map<String, SortedSet<String>> refreshed = createKnownKeysMap();
        SortedSet<String> refreshedEffectKeys = TetraDataUtil.baseKnownEffectKeys();
        SortedSet<String> refreshedAttributeKeys = TetraDataUtil.baseKnownAttributeKeys();
        SortedSet<String> refreshedModuleVariantKeys = new TreeSet<>();
        Map<String, SortedSet<String>> refreshedModuleVariantsByModule = new LinkedHashMap<>();
        SortedSet<String> refreshedImprovementGroups = new TreeSet<>();
        SortedSet<String> refreshedMaterialImprovementKeys = new TreeSet<>();
        Map<String, String> refreshedImprovementAliases = new LinkedHashMap<>();
        // refreshed.get(directory) always finds a set, because refreshed was built from this same
        // directory list.
        for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
            resourceManager.m_214159_(
                    directory,
                    location -> "tetra".equals(location.m_135827_()) && location.m_135815_().endsWith(".json")
            ).keySet()
                    .stream()
                    .map(ResourceLocation::m_135815_)
                    .map(path -> TetraDataUtil.extractKeyFromPath(directory, path))
                    .forEach(refreshed.get(directory)::add);
        }
        for (String directory : TetraDataUtil.ALL_DIRECTORIES) {
            resourceManager.m_214159_(
                    directory,
                    location -> "tetra".equals(location.m_135827_()) && location.m_135815_().endsWith(".json")
            ).keySet()
                    .forEach(location -> {
                        // Each file is parsed once and the result is fed to every collector.
                        JsonElement json = TetraDataUtil.readJson(resourceManager, location);
                        collectEffectKeys(directory, json, refreshedEffectKeys);
                        collectAttributeKeys(directory, json, refreshedAttributeKeys);
                        if ("modules".equals(directory)) {
                            collectModuleVariantKeys(json, refreshedModuleVariantKeys);
                            collectModuleVariantKeys(
                                    TetraDataUtil.extractKeyFromPath(directory, location.m_135815_()),
                                    json,
                                    refreshedModuleVariantsByModule
                            );
                        }
                        if ("improvements".equals(directory)) {
                            SortedSet<String> keys = extractImprovementDataKeys(json);
                            refreshedMaterialImprovementKeys.addAll(keys);
                            collectImprovementGroups(json, refreshedImprovementGroups);
                            // Uses the same single-key rule as refreshImprovementAliases, so both
                            // fill the alias map the same way.
                            if (keys.size() == 1) {
                                refreshedImprovementAliases.put(
                                        TetraDataUtil.extractKeyFromPath(directory, location.m_135815_()),
                                        keys.first()
                                );
                            }
                        }
                    });
        }
        KNOWN_KEYS.clear();
        KNOWN_KEYS.putAll(refreshed);
        KNOWN_EFFECT_KEYS.clear();
        KNOWN_EFFECT_KEYS.addAll(refreshedEffectKeys);
        KNOWN_ATTRIBUTE_KEYS.clear();
        KNOWN_ATTRIBUTE_KEYS.addAll(refreshedAttributeKeys);
        KNOWN_MODULE_VARIANT_KEYS.clear();
        KNOWN_MODULE_VARIANT_KEYS.addAll(refreshedModuleVariantKeys);
        KNOWN_MODULE_VARIANTS_BY_MODULE.clear();
        refreshedModuleVariantsByModule.forEach((moduleKey, variants) -> KNOWN_MODULE_VARIANTS_BY_MODULE.put(moduleKey, new TreeSet<>(variants)));
        KNOWN_IMPROVEMENT_GROUPS.clear();
        KNOWN_IMPROVEMENT_GROUPS.addAll(refreshedImprovementGroups);
        KNOWN_MATERIAL_IMPROVEMENT_KEYS.clear();
        KNOWN_MATERIAL_IMPROVEMENT_KEYS.addAll(refreshedMaterialImprovementKeys);
        IMPROVEMENT_PATH_KEY_ALIASES.clear();
        IMPROVEMENT_PATH_KEY_ALIASES.putAll(refreshedImprovementAliases);
    }

    /**
     * Only the two writable scopes can be reached here; SERVER_ACTIVE is never returned.
     */
    private static RegistryState state(Scope scope) {
        return switch (scope) {
            case STARTUP -> STARTUP;
            case SERVER_STAGING -> SERVER_STAGING;
        };
    }

    /**
     * Null maps to "zh_cn". Any other value is trimmed and lowercased with the root locale, so "
     * EN_US " becomes "en_us".
     */
    private static String normalizeLanguage(String language) {
        return language == null ? "zh_cn" : language.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * One empty sorted set per completion directory, in the order of that list.
     */
    private static Map<String, SortedSet<String>> createKnownKeysMap() {
        Map<String, SortedSet<String>> keysByDirectory = new LinkedHashMap<>();
        for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
            keysByDirectory.put(directory, new TreeSet<>());
        }
        return keysByDirectory;
    }

    /**
     * The target only ever holds copies, so merging into an existing value changes the copy and
     * never the source state. A source entry marked to replace discards what was there. Otherwise
     * its data is merged in and its merge and copy-from flags are carried over, and a later
     * copy-from key overwrites an earlier one.
     */
    private static void mergeEntriesInto(Map<String, ScriptedTetraEntry> target, Map<String, ScriptedTetraEntry> source) {
        for (Map.Entry<String, ScriptedTetraEntry> sourceEntry : source.entrySet()) {
            ScriptedTetraEntry existing = target.get(sourceEntry.getKey());
            if (existing == null) {
                target.put(sourceEntry.getKey(), new ScriptedTetraEntry(sourceEntry.getValue()));
                continue;
            }
            if (sourceEntry.getValue().shouldReplace()) {
                target.put(sourceEntry.getKey(), new ScriptedTetraEntry(sourceEntry.getValue()));
                continue;
            }
            if (sourceEntry.getValue().getData() != null) {
                existing.merge(sourceEntry.getValue().getData());
            }
            if (sourceEntry.getValue().shouldMergeExisting()) {
                existing.setMergeExisting(true);
            }
            if (sourceEntry.getValue().getCopyFromKey() != null) {
                existing.setCopyFromKey(sourceEntry.getValue().getCopyFromKey());
            }
        }
    }

    /**
     * Within each language, later sources overwrite equal keys from earlier ones.
     */
    private static void mergeTranslationsInto(Map<String, LinkedHashMap<String, String>> target, Map<String, LinkedHashMap<String, String>> source) {
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : source.entrySet()) {
            target.computeIfAbsent(entry.getKey(), ignored -> new LinkedHashMap<>()).putAll(entry.getValue());
        }
    }

    /**
     * One scope's entries, keyed as normalized directory, "|" and normalized key, plus its
     * translations per normalized language.
     */
    private static final class RegistryState {
        private final Map<String, ScriptedTetraEntry> entries = new LinkedHashMap<>();
        private final Map<String, LinkedHashMap<String, String>> translations = new LinkedHashMap<>();
        /**
         * Null means unset, so isDebugOutputEnabled falls through to the next state instead of
         * reading it as false.
         */
        private Boolean debugOutput;

        private void clear() {
            this.entries.clear();
            this.translations.clear();
            this.debugOutput = null;
        }

        private ScriptedTetraEntry entry(String directory, String key) {
            String normalizedDirectory = TetraDataUtil.normalizeDirectory(directory);
            String normalizedKey = TetraDataUtil.normalizeKey(key);
            // For example, an already normalized directory "modules" and key "sword/blade" are
            // stored under "modules|sword/blade".
            String registryKey = normalizedDirectory + "|" + normalizedKey;
            return this.entries.computeIfAbsent(registryKey, ignored -> new ScriptedTetraEntry(normalizedDirectory, normalizedKey));
        }

        private boolean hasEntry(String directory, String key) {
            String normalizedDirectory = TetraDataUtil.normalizeDirectory(directory);
            String normalizedKey = TetraDataUtil.normalizeKey(key);
            return this.entries.containsKey(normalizedDirectory + "|" + normalizedKey);
        }

        private void addTranslation(String language, String fullKey, String value) {
            String normalizedLanguage = normalizeLanguage(language);
            this.translations.computeIfAbsent(normalizedLanguage, ignored -> new LinkedHashMap<>()).put(fullKey, value);
        }

        private boolean hasTranslation(String language, String fullKey) {
            String normalizedLanguage = normalizeLanguage(language);
            LinkedHashMap<String, String> values = this.translations.get(normalizedLanguage);
            return values != null && values.containsKey(fullKey);
        }

        /**
         * Null or identical keys are ignored. In each language the old key is removed, and if that
         * language already has the new key, its existing value is kept and the moved value is
         * dropped.
         */
        private void remapTranslation(String oldFullKey, String newFullKey) {
            if (oldFullKey == null || newFullKey == null || oldFullKey.equals(newFullKey)) return;
            for (LinkedHashMap<String, String> values : this.translations.values()) {
                if (!values.containsKey(oldFullKey)) continue;
                String value = values.remove(oldFullKey);
                values.putIfAbsent(newFullKey, value);
            }
        }

        private void setDebugOutput(boolean enabled) {
            this.debugOutput = enabled;
        }

        /**
         * Re-registers the entry under its new key. Any other entry found at the old or new key is
         * first folded into this one, and every other mapping to this entry is dropped, so
         * afterwards exactly one map key refers to it. For example, remapping an entry at
         * "modules|a" to "b" while "modules|b" exists merges b into the entry and leaves only
         * "modules|b".
         */
        private void remapEntryKey(ScriptedTetraEntry entry, String oldKey, String newKey) {
            if (entry == null || oldKey == null || newKey == null) return;
            String normalizedDirectory = TetraDataUtil.normalizeDirectory(entry.getDirectory());
            String normalizedOldKey = TetraDataUtil.normalizeKey(oldKey);
            String normalizedNewKey = TetraDataUtil.normalizeKey(newKey);
            String oldRegistryKey = normalizedDirectory + "|" + normalizedOldKey;
            String newRegistryKey = normalizedDirectory + "|" + normalizedNewKey;
            // When normalization makes both registry keys equal, only the stored key is updated
            // and the map is not touched.
            if (oldRegistryKey.equals(newRegistryKey)) {
                entry.setKey(normalizedNewKey);
                return;
            }
            ScriptedTetraEntry removed = this.entries.remove(oldRegistryKey);
            if (removed != null && removed != entry) {
                mergeEntries(entry, removed);
            }
            // Also removes the entry if it was stored under some key other than the old one.
            this.entries.entrySet().removeIf(mapEntry -> mapEntry.getValue() == entry);
            ScriptedTetraEntry existing = this.entries.remove(newRegistryKey);
            if (existing != null && existing != entry) {
                mergeEntries(entry, existing);
            }
            entry.setKey(normalizedNewKey);
            this.entries.put(newRegistryKey, entry);
        }

        /**
         * Folds the source entry's data and flags into the target entry in place;
         * the target keeps its own copy-from key if it already has one.
         */
        private void mergeEntries(ScriptedTetraEntry target, ScriptedTetraEntry source) {
            if (target == null || source == null || target == source) return;
            JsonElement sourceData = source.getData();
            JsonElement targetData = target.getData();
            // When the target has no data the source data is used directly; when the source has
            // none, the target keeps its data.
            if (sourceData != null && !sourceData.isJsonNull()) {
                target.setData(targetData != null && !targetData.isJsonNull()
                        ? JsonMergeUtil.merge(sourceData, targetData)
                        : sourceData);
            }
            // The merge flag is only ever switched on here, never off.
            if (source.shouldMergeExisting()) {
                target.setMergeExisting(true);
            }
            if (target.getCopyFromKey() == null && source.getCopyFromKey() != null) {
                target.setCopyFromKey(source.getCopyFromKey());
            }
        }

        /**
         * Entries go through the copy constructor and each language map is copied, so later
         * staging writes do not reach this state. Clearing first drops entries that the other
         * state lacks.
         */
        private void copyFrom(RegistryState other) {
            clear();
            for (Map.Entry<String, ScriptedTetraEntry> entry : other.entries.entrySet()) {
                this.entries.put(entry.getKey(), new ScriptedTetraEntry(entry.getValue()));
            }
            for (Map.Entry<String, LinkedHashMap<String, String>> entry : other.translations.entrySet()) {
                this.translations.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
            }
            this.debugOutput = other.debugOutput;
        }
    }

    /**
     * Rewrites material improvement names to the data keys their files use, via the alias map.
     * Non-object input, or a missing or empty improvements object, is returned unchanged.
     */
    private static JsonElement normalizeMaterialImprovementAliases(JsonElement json, Map<String, String> aliases) {
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        JsonObject improvements = jsonObject == null ? null : TetraDataUtil.jsonObject(jsonObject.get("improvements"));
        if (jsonObject == null || improvements == null || improvements.size() == 0) return json;
        JsonObject normalized = new JsonObject();
        boolean changed = false;
        for (Map.Entry<String, JsonElement> entry : improvements.entrySet()) {
            String normalizedKey = TetraDataUtil.normalizeKey(entry.getKey());
            String resolvedKey = aliases.getOrDefault(normalizedKey, normalizedKey);
            // Only alias hits mark the result as changed. If none hit, the original JSON is
            // returned even when normalizeKey altered a name or names collided.
            changed |= !resolvedKey.equals(normalizedKey);
            JsonElement existing = normalized.get(resolvedKey);
            JsonElement value = entry.getValue();
            // Two names that resolve to the same key keep the larger number. For example, with
            // "foo" aliased to "bar", improvements {"foo":1,"bar":3} become {"bar":3}. Values are
            // read with getAsInt, so fractions are truncated, and a clash involving a non-number
            // keeps the later value.
            if (existing != null
                    && existing.isJsonPrimitive() && value.isJsonPrimitive()
                    && existing.getAsJsonPrimitive().isNumber() && value.getAsJsonPrimitive().isNumber()) {
                normalized.addProperty(resolvedKey, Math.max(existing.getAsInt(), value.getAsInt()));
            } else {
                normalized.add(resolvedKey, value.deepCopy());
            }
        }
        if (!changed) return json;
        // The change goes into a copy of the whole material, so other fields carry over and the
        // input is not changed.
        JsonObject copy = jsonObject.deepCopy();
        copy.add("improvements", normalized);
        return copy;
    }

    /**
     * The fast path reads the volatile field without locking. On a miss it takes the class lock,
     * the same lock the static synchronized methods use, and checks again, so only one thread
     * builds the snapshot.
     */
    private static Map<String, Map<String, String>> cachedTranslations() {
        Map<String, Map<String, String>> cache = translationCache;
        if (cache != null) return cache;
        synchronized (TetraScriptRegistry.class) {
            cache = translationCache;
            if (cache == null) {
                cache = buildImmutableTranslationSnapshot();
                translationCache = cache;
            }
        }
        return cache;
    }

    private static void invalidateCaches() {
        translationCache = null;
    }

    /**
     * Starts from the resource aliases. Each scripted improvement entry whose data has exactly one
     * distinct key then maps its own key to that key, overriding a resource alias for the same
     * path.
     */
    private static synchronized Map<String, String> snapshotImprovementPathAliases(Collection<ScriptedTetraEntry> entries) {
        Map<String, String> snapshot = new LinkedHashMap<>(IMPROVEMENT_PATH_KEY_ALIASES);
        for (ScriptedTetraEntry entry : entries) {
            if (!"improvements".equals(entry.getDirectory())) continue;
            SortedSet<String> keys = extractImprovementDataKeys(entry.getData());
            if (keys.size() == 1) {
                snapshot.put(entry.getKey(), keys.first());
            }
        }
        return snapshot;
    }

    /**
     * The active server setting wins over the startup one, and output is off when neither state
     * set it. The staging flag has no effect until it is committed.
     */
    private static synchronized boolean isDebugOutputEnabled() {
        if (SERVER_ACTIVE.debugOutput != null) return SERVER_ACTIVE.debugOutput;
        if (STARTUP.debugOutput != null) return STARTUP.debugOutput;
        return false;
    }

    /**
     * Expands a base-plus-levels improvement array. When the first object has no "level" and every
     * later element is an object that has one, each later element is merged with the base through
     * JsonMergeUtil. For example, [{"group":"g"},{"level":1},{"level":2}] becomes two merged
     * elements. Any other shape is returned unchanged, including arrays of one element.
     */
    private static JsonElement normalizeImprovementLevelBases(JsonElement json) {
        if (json == null || json.isJsonNull() || !json.isJsonArray()) return json;
        JsonArray array = json.getAsJsonArray();
        if (array.size() <= 1) return json;
        JsonObject base = TetraDataUtil.jsonObject(array.get(0));
        if (base == null || base.has("level")) return json;
        boolean hasLevelEntries = false;
        JsonArray expanded = new JsonArray();
        for (int i = 1; i < array.size(); i++) {
            JsonObject levelObject = TetraDataUtil.jsonObject(array.get(i));
            if (levelObject == null || !levelObject.has("level")) {
                return json;
            }
            hasLevelEntries = true;
            expanded.add(JsonMergeUtil.merge(base, levelObject).getAsJsonObject());
        }
        return hasLevelEntries ? expanded : json;
    }

    /**
     * For the two multi-module types, pads slotSuffixes with empty strings until it is as long as
     * slots. For example, 3 slots with ["_a"] become ["_a","",""]. A longer suffix array is left
     * as is, and the changes are made on the object that jsonObject returns.
     */
    private static JsonElement normalizeMultiModuleSlotSuffixes(JsonElement json) {
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) return json;
        JsonElement typeElement = jsonObject.get("type");
        if (typeElement == null || !typeElement.isJsonPrimitive() || !typeElement.getAsJsonPrimitive().isString()) {
            return json;
        }
        String type = typeElement.getAsString();
        if (!"tetra:multi_module".equals(type) && !"tetra:multi_major_module".equals(type)) {
            return json;
        }
        JsonArray slots = TetraDataUtil.jsonArray(jsonObject, "slots");
        if (slots == null || slots.size() == 0) return json;
        JsonArray slotSuffixes = TetraDataUtil.jsonArray(jsonObject, "slotSuffixes");
        if (slotSuffixes == null) {
            slotSuffixes = new JsonArray();
            jsonObject.add("slotSuffixes", slotSuffixes);
        }
        while (slotSuffixes.size() < slots.size()) {
            slotSuffixes.add("");
        }
        return jsonObject;
    }

    private static void collectEffectKeys(ScriptedTetraEntry entry, SortedSet<String> target) {
        collectEffectKeys(entry.getDirectory(), entry.getData(), target);
    }

    private static void collectAttributeKeys(ScriptedTetraEntry entry, SortedSet<String> target) {
        collectAttributeKeys(entry.getDirectory(), entry.getData(), target);
    }

    /**
     * In item_effects files the top-level "effect" primitive is itself an effect key. Every file
     * is then also walked for nested effects objects.
     */
    private static void collectEffectKeys(String directory, JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) return;
        if ("item_effects".equals(directory)) {
            JsonObject jsonObject = TetraDataUtil.jsonObject(json);
            JsonElement effectElement = jsonObject == null ? null : jsonObject.get("effect");
            if (effectElement != null && effectElement.isJsonPrimitive()) {
                // getAsString also accepts number and boolean primitives, so such values are
                // recorded as their text.
                String effectKey = effectElement.getAsString().trim();
                if (!effectKey.isEmpty()) {
                    target.add(effectKey);
                }
            }
        }
        collectNestedEffectKeys(json, target);
    }

    private static void collectAttributeKeys(String directory, JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) return;
        collectNestedAttributeKeys(json, target);
    }

    /**
     * A recursive walk that adds the names in every "effects" object at any depth and skips blank
     * names. For example, {"variants":[{"effects":{"bleeding":1}}]} adds "bleeding". The values
     * inside an effects object are not walked further.
     */
    private static void collectNestedEffectKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) return;
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectNestedEffectKeys(element, target));
            return;
        }
        if (!json.isJsonObject()) return;
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject effectsObject = TetraDataUtil.jsonObject(jsonObject.get("effects"));
        if (effectsObject != null) {
            effectsObject.entrySet().stream()
                    .map(Map.Entry::getKey)
                    .filter(key -> !key.isBlank())
                    .forEach(target::add);
        }
        jsonObject.entrySet().forEach(entry -> {
            if ("effects".equals(entry.getKey())) return;
            collectNestedEffectKeys(entry.getValue(), target);
        });
    }

    /**
     * Same walk as for effects, but it collects the names in every "attributes" object.
     */
    private static void collectNestedAttributeKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) return;
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectNestedAttributeKeys(element, target));
            return;
        }
        if (!json.isJsonObject()) return;
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject attributesObject = TetraDataUtil.jsonObject(jsonObject.get("attributes"));
        if (attributesObject != null) {
            attributesObject.entrySet().stream()
                    .map(Map.Entry::getKey)
                    .filter(key -> !key.isBlank())
                    .forEach(target::add);
        }
        jsonObject.entrySet().forEach(entry -> {
            if ("attributes".equals(entry.getKey())) return;
            collectNestedAttributeKeys(entry.getValue(), target);
        });
    }

    /**
     * Collects the trimmed string "key" of each element in a top-level "variants" array, passed
     * through normalizeVariantKey. Elements that are not objects or lack a string key are skipped.
     */
    private static void collectModuleVariantKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) return;
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) return;
        JsonArray variants = TetraDataUtil.jsonArray(jsonObject, "variants");
        if (variants == null) return;
        variants.forEach(variant -> {
            JsonObject variantObject = TetraDataUtil.jsonObject(variant);
            if (variantObject == null) return;
            JsonElement keyElement = variantObject.get("key");
            if (keyElement == null || !keyElement.isJsonPrimitive() || !keyElement.getAsJsonPrimitive().isString()) return;
            String key = keyElement.getAsString().trim();
            if (!key.isEmpty()) {
                target.add(TetraDataUtil.normalizeVariantKey(key));
            }
        });
    }

    /**
     * Files the variant keys under the normalized module key. A module with a variants array gets
     * a set even when none of its variants has a usable key.
     */
    private static void collectModuleVariantKeys(String moduleKey, JsonElement json, Map<String, SortedSet<String>> target) {
        if (moduleKey == null || moduleKey.isBlank() || json == null || json.isJsonNull()) return;
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) return;
        JsonArray variants = TetraDataUtil.jsonArray(jsonObject, "variants");
        if (variants == null) return;
        String normalizedModuleKey = TetraDataUtil.normalizeKey(moduleKey);
        SortedSet<String> keys = target.computeIfAbsent(normalizedModuleKey, ignored -> new TreeSet<>());
        collectModuleVariantKeys(json, keys);
    }

    /**
     * Returns the distinct normalized data keys; callers treat exactly one key as an alias target.
     */
    private static SortedSet<String> extractImprovementDataKeys(JsonElement json) {
        SortedSet<String> keys = new TreeSet<>();
        collectImprovementDataKeys(json, keys);
        return keys;
    }

    /**
     * Arrays are walked at any depth, but an object is read only for its own "key" field, not for
     * nested ones.
     */
    private static void collectImprovementDataKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) return;
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectImprovementDataKeys(element, target));
            return;
        }
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) return;
        JsonElement keyElement = jsonObject.get("key");
        if (keyElement == null || !keyElement.isJsonPrimitive() || !keyElement.getAsJsonPrimitive().isString()) return;
        String key = keyElement.getAsString().trim();
        if (!key.isEmpty()) {
            target.add(TetraDataUtil.normalizeKey(key));
        }
    }

    /**
     * Group names are trimmed but, unlike data keys, not normalized.
     */
    private static void collectImprovementGroups(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) return;
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectImprovementGroups(element, target));
            return;
        }
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) return;
        JsonElement groupElement = jsonObject.get("group");
        if (groupElement == null || !groupElement.isJsonPrimitive() || !groupElement.getAsJsonPrimitive().isString()) return;
        String group = groupElement.getAsString().trim();
        if (!group.isEmpty()) {
            target.add(group);
        }
    }
}
