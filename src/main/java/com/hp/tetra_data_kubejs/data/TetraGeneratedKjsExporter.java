/*
 * Reads each json file in the tetra namespace from every Tetra data folder and writes KubeJS
 * server scripts that queue the same data again. read collects the files as DataFile records, in
 * id order within each folder. export groups them by folder; exportGroupedBySchematicOutcome
 * groups each schematic with the modules and improvements its outcomes name. write wraps a group
 * in one TetraDataEvents.queue handler. emit turns each file into a builder call that carries the
 * file's json unchanged, followed by text and translation calls built from the language values
 * that the client translation helper returns for the file's language keys.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.client.TetraClientTranslationHelper;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Turns Tetra's data files into KubeJS server scripts that give the same files back: each file's
 * json goes through the builder's json(...) unchanged, and its texts through the text calls.
 */
public final class TetraGeneratedKjsExporter {
    /**
     * total counts the data files that were read, not the scripts that were written.
     */
    public record ExportSummary(int total, Path root) {
    }

    /**
     * directory is the Tetra data folder and key is the file key that TetraDataUtil derives from
     * the path.
     */
    private record DataFile(String directory, String key, JsonElement json) {
    }

    private TetraGeneratedKjsExporter() {
    }

    /**
     * One script per folder, named after it.
     */
    public static ExportSummary export(ResourceManager resourceManager) throws IOException {
        // The folder is reset before reading, so scripts for folders that no longer have files do
        // not linger.
        Path root = KubeJSPaths.DIRECTORY.resolve("exported/tetra_data_kubejs/kjs");
        TetraGeneratedJsonExporter.resetDirectory(root);
        List<DataFile> files = read(resourceManager);
        Map<String, List<DataFile>> byDirectory = new LinkedHashMap<>();
        // A LinkedHashMap keeps the folders in ALL_DIRECTORIES order, and each list keeps its
        // files in id order, as read produced them.
        files.forEach(file -> byDirectory.computeIfAbsent(file.directory(), ignored -> new ArrayList<>()).add(file));
        for (Map.Entry<String, List<DataFile>> entry : byDirectory.entrySet()) {
            write(root.resolve(entry.getKey() + ".js"), entry.getKey(), entry.getValue());
        }
        return new ExportSummary(files.size(), root);
    }

    /**
     * One script per schematic with the modules and improvements its outcomes name, and rest.js
     * for the files no schematic names. A file that several schematics name is in each of their
     * scripts; running it twice gives the same entry, as json(...) merges equal data.
     */
    public static ExportSummary exportGroupedBySchematicOutcome(ResourceManager resourceManager) throws IOException {
        Path root = KubeJSPaths.DIRECTORY.resolve("exported/tetra_data_kubejs/kjs_grouped");
        TetraGeneratedJsonExporter.resetDirectory(root);
        List<DataFile> files = read(resourceManager);
        List<DataFile> rest = new ArrayList<>(files);
        for (DataFile schematic : files) {
            if (!"schematics".equals(schematic.directory())) continue;
            // Both sets are TreeSets, so the keys are sorted and each is kept once. They are
            // normalized with key() so that they compare equal to file keys.
            Set<String> modules = new TreeSet<>();
            Set<String> improvements = new TreeSet<>();
            JsonArray outcomes = TetraDataUtil.jsonArray(TetraDataUtil.jsonObject(schematic.json()), "outcomes");
            if (outcomes != null) {
                for (JsonElement outcome : outcomes) {
                    JsonObject outcomeObject = TetraDataUtil.jsonObject(outcome);
                    if (outcomeObject == null) continue;
                    if (outcomeObject.has("moduleKey") && outcomeObject.get("moduleKey").isJsonPrimitive()) {
                        // A moduleKey that is not a primitive, such as an object or an array, is
                        // skipped.
                        modules.add(key(outcomeObject.get("moduleKey").getAsString()));
                    }
                    // improvements is read as an object whose member names are improvement keys.
                    // The level values are not used here.
                    JsonObject improvementLevels = TetraDataUtil.jsonObject(outcomeObject.get("improvements"));
                    if (improvementLevels != null) {
                        improvementLevels.keySet().forEach(improvement -> improvements.add(key(improvement)));
                    }
                }
            }
            // The group is mutable and starts with the schematic itself, so the schematic's own
            // statement comes first in its script.
            List<DataFile> group = new ArrayList<>(List.of(schematic));
            for (DataFile file : files) {
                // && binds tighter than ||, so this is one module test or one improvement test. An
                // improvement file matches either by its file key or by the "key" of any element
                // it holds, so a file whose path differs from the keys it defines still joins the
                // group.
                if ("modules".equals(file.directory()) && modules.contains(file.key())
                        || "improvements".equals(file.directory()) && (improvements.contains(file.key())
                        || elementKeys(file.json()).stream().map(TetraGeneratedKjsExporter::key).anyMatch(improvements::contains))) {
                    group.add(file);
                }
            }
            // Removal uses record equality. Each group is built from files, not from rest, so a
            // file taken out by one schematic still joins every later group that names it.
            rest.removeAll(group);
            // '+' never occurs in a key, so no two schematics share a script name
            write(root.resolve("schematic." + schematic.key().replace('/', '+') + ".js"), "schematic " + schematic.key(), group);
        }
        // rest.js is written only when at least one file is left over.
        if (!rest.isEmpty()) {
            write(root.resolve("rest.js"), "files no schematic names", rest);
        }
        return new ExportSummary(files.size(), root);
    }

    private static List<DataFile> read(ResourceManager resourceManager) {
        List<DataFile> files = new ArrayList<>();
        for (String directory : TetraDataUtil.ALL_DIRECTORIES) {
            // The TreeSet sorts the ids, so repeated exports list files in the same order. The
            // filter keeps only ids whose m_135827_ is "tetra" and whose m_135815_ ends in .json.
            SortedSet<ResourceLocation> ids = new TreeSet<>(resourceManager.m_214159_(directory, id -> "tetra".equals(id.m_135827_())
                    && id.m_135815_().endsWith(".json")).keySet());
            for (ResourceLocation id : ids) {
                String key = TetraDataUtil.extractKeyFromPath(directory, id.m_135815_());
                JsonElement json = TetraDataUtil.readJson(resourceManager, id);
                // A file with a null json or an empty key is dropped and does not count toward the
                // total.
                if (json != null && !key.isEmpty()) {
                    files.add(new DataFile(directory, key, json));
                }
            }
        }
        return files;
    }

    private static void write(Path path, String title, List<DataFile> files) throws IOException {
        // The header line names the group. Each emit call adds one statement inside the handler,
        // and the closing "})" ends it.
        StringBuilder out = new StringBuilder("// Tetra data exported by tetra_data_kubejs: ").append(title)
                .append("\nTetraDataEvents.queue(event => {\n");
        files.forEach(file -> emit(out, file));
        out.append("})\n");
        Files.writeString(path, out, StandardCharsets.UTF_8);
    }

    private static void emit(StringBuilder out, DataFile file) {
        String key = file.key();
        String builder = switch (file.directory()) {
            case "materials" -> "material(";
            case "modules" -> "module(";
            case "schematics" -> "schematic(";
            default -> "data(" + js(file.directory()) + ", ";
        };
        // The json is pretty-printed, and every newline gains two more spaces so that it lines up
        // inside the handler. For example, {"a":1} is written as json({, then a line of four
        // spaces and "a": 1, then a line of two spaces and }).
        out.append("  event.").append(builder).append(js(key)).append(").json(")
                .append(TetraGeneratedJsonExporter.GSON.toJson(file.json()).replace("\n", "\n  ")).append(')');
        // Variant and improvement texts use language keys built from element keys, not from the
        // file key. They are therefore collected here and written as separate event.translation
        // calls after the statement ends, not chained onto the builder.
        List<String> translations = new ArrayList<>();
        switch (file.directory()) {
            case "materials" -> {
                text(out, "name", "", TetraDataUtil.materialNameKey(key));
                text(out, "prefix", "", TetraDataUtil.materialPrefixKey(key));
            }
            case "modules" -> {
                text(out, "name", "", TetraDataUtil.moduleNameKey(key));
                text(out, "description", "", TetraDataUtil.moduleDescriptionKey(key));
                text(out, "prefix", "", TetraDataUtil.modulePrefixKey(key));
                text(out, "itemName", "", TetraDataUtil.moduleItemNameKey(key));
                text(out, "materialName", "", TetraDataUtil.moduleMaterialNameKey(key));
                JsonObject object = TetraDataUtil.jsonObject(file.json());
                for (String variant : elementKeys(object == null ? null : object.get("variants"))) {
                    translations.add(TetraDataUtil.variantNameKey(variant));
                    translations.add(TetraDataUtil.variantPrefixKey(variant));
                    translations.add(TetraDataUtil.variantItemNameKey(variant));
                    translations.add(TetraDataUtil.variantDescriptionKey(variant));
                }
            }
            case "improvements" -> {
                for (String improvement : elementKeys(file.json())) {
                    translations.add(TetraDataUtil.improvementNameKey(improvement));
                    translations.add(TetraDataUtil.improvementDescriptionKey(improvement));
                }
            }
            case "schematics" -> {
                text(out, "name", "", TetraDataUtil.schematicNameKey(key));
                text(out, "description", "", TetraDataUtil.schematicDescriptionKey(key));
                JsonObject object = TetraDataUtil.jsonObject(file.json());
                JsonElement count = object == null ? null : object.get("materialSlotCount");
                // A missing, non-primitive or non-number count gives 0. The loop below always
                // calls text first and continues while a text was found or slot is below the
                // count. With a count of 2 and a text only for slot 1, it tries slots 1 and 2 and
                // stops. With a count of 0, it stops at the first slot that has no text.
                int slots = count != null && count.isJsonPrimitive() && count.getAsJsonPrimitive().isNumber() ? count.getAsInt() : 0;
                // Declared slots, then any further ones that have a text
                for (int slot = 1; text(out, "slot", slot + ", ", TetraDataUtil.schematicSlotKey(key, slot)) || slot < slots; slot++) {
                }
            }
            default -> {
            }
        }
        // This ends the chained statement; the collected translations follow as statements of
        // their own.
        out.append(";\n");
        for (String languageKey : translations) {
            texts(languageKey).forEach((language, value) -> out.append("  event.translation(").append(js(language)).append(", ")
                    .append(js(languageKey)).append(", ").append(js(value)).append(");\n"));
        }
    }

    /**
     * Appends one chained call per language, in the form .method(arguments value, language). For
     * slot 2 with one language that is .slot(2, "text", "lang"). The result is true when at least
     * one text existed, and the slot loop depends on this.
     */
    private static boolean text(StringBuilder out, String method, String arguments, String languageKey) {
        Map<String, String> texts = texts(languageKey);
        texts.forEach((language, value) -> out.append("\n    .").append(method).append('(').append(arguments)
                .append(js(value)).append(", ").append(js(language)).append(')'));
        return !texts.isEmpty();
    }

    /**
     * The map goes from language to value and is empty when the key has no text in any language.
     */
    private static Map<String, String> texts(String languageKey) {
        return TetraClientTranslationHelper.exportTranslation(languageKey);
    }

    /**
     * The distinct, trimmed string "key" values of an array's objects (or of one object).
     */
    private static Set<String> elementKeys(JsonElement json) {
        // A TreeSet gives sorted keys without duplicates. A single object is treated as an array
        // of one, and null gives an empty set.
        Set<String> keys = new TreeSet<>();
        List<JsonElement> elements = new ArrayList<>();
        if (json != null && json.isJsonArray()) {
            json.getAsJsonArray().forEach(elements::add);
        } else if (json != null) {
            elements.add(json);
        }
        for (JsonElement element : elements) {
            JsonObject object = TetraDataUtil.jsonObject(element);
            JsonElement key = object == null ? null : object.get("key");
            if (key != null && key.isJsonPrimitive() && !key.getAsString().isBlank()) {
                keys.add(key.getAsString().trim());
            }
        }
        return keys;
    }

    /**
     * When normalizeKey throws, the trimmed raw key is used instead, so one malformed key does not
     * stop the whole export.
     */
    private static String key(String key) {
        try {
            return TetraDataUtil.normalizeKey(key);
        } catch (RuntimeException exception) {
            return key.trim();
        }
    }

    /** A JavaScript string literal of the value. */
    static String js(String value) {
        // Gson writes a String as a double-quoted json string with escapes; for example, a"b
        // becomes "a\"b". That form is also valid JavaScript.
        return TetraGeneratedJsonExporter.GSON.toJson(value);
    }
}
