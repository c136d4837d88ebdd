/*
 * Checks Tetra data JSON for the schematics, modules, materials and improvements directories and
 * reports what it finds as error logs, without throwing. validateScriptedEntry checks one scripted
 * entry and returns false so the caller can skip it. inspectDataStore walks every loaded entry,
 * runs the same structural checks and also tries a Gson deserialization, logging only. The
 * structural checks recurse through the JSON and dispatch on the directory, collecting Problem
 * records whose paths read like "$.outcomes[0].material.tag". The log lines rebuild a data file
 * path and list datapack names found in any "sources" arrays.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.TetraDataKubejs;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

public final class TetraDataLoadDiagnostics {
    /**
     * Only these names get structural checks; the switch in validateByDirectory matches the same
     * four strings.
     */
    private static final Set<String> SUPPORTED_DIRECTORIES = Set.of(
        "schematics",
        "modules",
        "materials",
        "improvements"
    );

    private TetraDataLoadDiagnostics() {
    }

    /**
     * Returns true both for valid data and for input it does not check (null entry, null or
     * JSON-null data, other directories), so true means "not rejected" rather than "verified".
     */
    public static boolean validateScriptedEntry(ScriptedTetraEntry entry, JsonElement data) {
        if (entry == null || data == null || data.isJsonNull()) {
            return true;
        }

        String directory = TetraDataUtil.normalizeDirectory(entry.getDirectory());
        if (!SUPPORTED_DIRECTORIES.contains(directory)) {
            return true;
        }

        List<Problem> problems = validateStructure(directory, data);
        if (problems.isEmpty()) {
            return true;
        }

        // The trailing null means no stack trace is attached to these log lines.
        logProblems("Skipping invalid scripted Tetra entry", directory, entry.getResourceId(), "tetra_data_kubejs virtual datapack", problems, null);
        return false;
    }

    /**
     * Missing arguments or an unchecked directory make this a no-op; otherwise every entry is
     * checked and nothing is removed from the map.
     */
    public static void inspectDataStore(String directory, Map<ResourceLocation, JsonElement> data, Gson gson, Class<?> type) {
        if (directory == null || data == null || gson == null || type == null) {
            return;
        }

        String normalizedDirectory = TetraDataUtil.normalizeDirectory(directory);
        if (!SUPPORTED_DIRECTORIES.contains(normalizedDirectory)) {
            return;
        }

        for (Map.Entry<ResourceLocation, JsonElement> entry : data.entrySet()) {
            JsonElement json = entry.getValue();
            List<Problem> problems = validateStructure(normalizedDirectory, json);
            if (!problems.isEmpty()) {
                logProblems("Detected invalid Tetra data that may break reload", normalizedDirectory, entry.getKey(), sourcesOf(json), problems, null);
            }

            // Deserialization is tried even after structural problems, so one entry can produce
            // both kinds of log line.
            inspectDeserialization(normalizedDirectory, entry.getKey(), json, gson, type);
        }
    }

    private static void inspectDeserialization(String directory, ResourceLocation id, JsonElement json, Gson gson, Class<?> type) {
        try {
            // The result is discarded; the call only tests whether Gson can build the type.
            // Throwable is caught so that errors, not just exceptions, are logged and the loop
            // over the store carries on.
            gson.fromJson(json, type);
        } catch (Throwable throwable) {
            logProblems(
                "Failed to deserialize Tetra data",
                directory,
                id,
                sourcesOf(json),
                List.of(new Problem("$", describe(throwable))),
                null
            );

            // Retry each array element on its own to pinpoint the failing entries.
            if (type.isArray() && json != null && json.isJsonArray()) {
                // For a Foo[] target this yields Foo. Each failing element is logged with its own
                // path, such as "$[3]", and with the sources of that element alone.
                Class<?> elementType = type.getComponentType();
                JsonArray array = json.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonElement element = array.get(i);
                    try {
                        gson.fromJson(element, elementType);
                    } catch (Throwable elementThrowable) {
                        logProblems(
                            "Failed to deserialize Tetra data array element",
                            directory,
                            id,
                            sourcesOf(element),
                            List.of(new Problem("$[" + i + "]", describe(elementThrowable))),
                            null
                        );
                    }
                }
            }
        }
    }

    private static List<Problem> validateStructure(String directory, JsonElement data) {
        List<Problem> problems = new ArrayList<>();
        validateByDirectory(directory, data, "$", problems);
        return problems;
    }

    /**
     * Arrays are walked element by element under the same directory rule, so a top-level array of
     * modules gets the paths "$[0]", "$[1]" and so on. Other values that are not objects, such as
     * bare strings or numbers, are ignored rather than reported.
     */
    private static void validateByDirectory(String directory, JsonElement data, String path, List<Problem> problems) {
        if (data == null || data.isJsonNull()) {
            return;
        }

        if (data.isJsonArray()) {
            JsonArray array = data.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                validateByDirectory(directory, array.get(i), path + "[" + i + "]", problems);
            }
            return;
        }

        JsonObject object = TetraDataUtil.jsonObject(data);
        if (object == null) {
            return;
        }

        switch (directory) {
            case "schematics" -> validateSchematic(object, path, problems);
            case "modules" -> validateModule(object, path, problems);
            case "materials" -> validateMaterial(object, path, problems);
            case "improvements" -> validateImprovement(object, path, problems);
            default -> {
            }
        }
    }

    /**
     * A missing "outcomes" array ends the check after the requirement; a requirement set to JSON
     * null is not checked.
     */
    private static void validateSchematic(JsonObject object, String path, List<Problem> problems) {
        JsonElement requirement = object.get("requirement");
        if (requirement != null && !requirement.isJsonNull()) {
            validateRequirement(requirement, path + ".requirement", problems);
        }

        JsonArray outcomes = TetraDataUtil.jsonArray(object, "outcomes");
        if (outcomes == null) {
            return;
        }

        for (int i = 0; i < outcomes.size(); i++) {
            validateOutcome(outcomes.get(i), path + ".outcomes[" + i + "]", problems);
        }
    }

    /**
     * Checking stops at the first fault in the type field, because the nested fields cannot be
     * read without a type. Example: {"type":"tetra:and","requirements":[{}]} reports "requirement
     * is missing 'type' field" at "$.requirement.requirements[0]".
     */
    private static void validateRequirement(JsonElement requirement, String path, List<Problem> problems) {
        JsonObject object = TetraDataUtil.jsonObject(requirement);
        if (object == null) {
            problems.add(new Problem(path, "requirement must be a JSON object"));
            return;
        }

        JsonElement typeElement = object.get("type");
        if (typeElement == null || typeElement.isJsonNull()) {
            problems.add(new Problem(path, "requirement is missing 'type' field"));
            return;
        }
        if (!typeElement.isJsonPrimitive() || !typeElement.getAsJsonPrimitive().isString()) {
            problems.add(new Problem(path + ".type", "requirement 'type' must be a string"));
            return;
        }

        String type = typeElement.getAsString();
        if ("tetra:and".equals(type) || "tetra:or".equals(type)) {
            JsonArray nested = TetraDataUtil.jsonArray(object, "requirements");
            if (nested == null) {
                return;
            }
            // and/or recurse into every nested requirement; if the "requirements" array is absent,
            // nothing is reported.
            for (int i = 0; i < nested.size(); i++) {
                validateRequirement(nested.get(i), path + ".requirements[" + i + "]", problems);
            }
            return;
        }

        // For tetra:not, a present but null inner requirement is reported as not being a JSON
        // object. Other type strings are accepted without further checks.
        if ("tetra:not".equals(type) && object.has("requirement")) {
            validateRequirement(object.get("requirement"), path + ".requirement", problems);
        }
    }

    /**
     * Outcomes that are not objects are skipped without a problem.
     */
    private static void validateOutcome(JsonElement outcome, String path, List<Problem> problems) {
        JsonObject object = TetraDataUtil.jsonObject(outcome);
        if (object == null) {
            return;
        }

        JsonElement material = object.get("material");
        if (material != null && !material.isJsonNull()) {
            validateOutcomeMaterial(material, path + ".material", problems);
        }

        validateResourceLocationArray(object.get("materials"), path + ".materials", problems);
    }

    private static void validateModule(JsonObject object, String path, List<Problem> problems) {
        JsonArray slots = TetraDataUtil.jsonArray(object, "slots");
        JsonArray slotSuffixes = TetraDataUtil.jsonArray(object, "slotSuffixes");
        // An absent or empty slotSuffixes passes. Example: 3 slots with 2 suffixes is reported; 3
        // with 3 or more passes.
        if (slotSuffixes != null && slotSuffixes.size() > 0 && slots != null && slotSuffixes.size() < slots.size()) {
            problems.add(new Problem(path + ".slotSuffixes", "slotSuffixes length cannot be smaller than slots length"));
        }

        JsonArray variants = TetraDataUtil.jsonArray(object, "variants");
        if (variants == null) {
            return;
        }

        for (int i = 0; i < variants.size(); i++) {
            JsonObject variant = TetraDataUtil.jsonObject(variants.get(i));
            if (variant == null) {
                continue;
            }

            JsonElement key = variant.get("key");
            // A key that is absent, null, not a string, or blank or whitespace-only counts as
            // missing.
            if (key == null || key.isJsonNull() || !key.isJsonPrimitive() || !key.getAsJsonPrimitive().isString()
                || key.getAsString().isBlank()) {
                problems.add(new Problem(path + ".variants[" + i + "]", "module variant is missing 'key' field"));
            }

            validateResourceLocationArray(variant.get("materials"), path + ".variants[" + i + "].materials", problems);
        }
    }

    /**
     * Materials share the outcome material checks, applied to their own "material" member.
     */
    private static void validateMaterial(JsonObject object, String path, List<Problem> problems) {
        JsonElement material = object.get("material");
        if (material != null && !material.isJsonNull()) {
            validateOutcomeMaterial(material, path + ".material", problems);
        }
    }

    private static void validateImprovement(JsonObject object, String path, List<Problem> problems) {
        JsonElement key = object.get("key");
        if (key == null || key.isJsonNull() || !key.isJsonPrimitive() || !key.getAsJsonPrimitive().isString()
            || key.getAsString().isBlank()) {
            problems.add(new Problem(path, "improvement is missing 'key' field"));
        }

        validateResourceLocationArray(object.get("materials"), path + ".materials", problems);
    }

    /**
     * Each of items, tag and nbt is optional. Only a present nbt value must be a string that
     * TagParser.m_129359_ accepts; its CommandSyntaxException message becomes the reason.
     */
    private static void validateOutcomeMaterial(JsonElement material, String path, List<Problem> problems) {
        JsonObject object = TetraDataUtil.jsonObject(material);
        if (object == null) {
            problems.add(new Problem(path, "material must be a JSON object"));
            return;
        }

        JsonElement items = object.get("items");
        if (items != null && !items.isJsonNull()) {
            validateResourceLocationArray(items, path + ".items", problems);
        }

        JsonElement tag = object.get("tag");
        if (tag != null && !tag.isJsonNull()) {
            validateResourceLocationString(tag, path + ".tag", problems);
        }

        JsonElement nbt = object.get("nbt");
        if (nbt == null || nbt.isJsonNull()) {
            return;
        }

        if (!nbt.isJsonPrimitive() || !nbt.getAsJsonPrimitive().isString()) {
            problems.add(new Problem(path + ".nbt", "material nbt must be an SNBT string"));
            return;
        }

        try {
            TagParser.m_129359_(nbt.getAsString());
        } catch (CommandSyntaxException exception) {
            problems.add(new Problem(path + ".nbt", "invalid SNBT string: " + exception.getMessage()));
        }
    }

    /**
     * An absent or null array passes; a single string where an array is expected is reported once,
     * without checking that string.
     */
    private static void validateResourceLocationArray(JsonElement element, String path, List<Problem> problems) {
        if (element == null || element.isJsonNull()) {
            return;
        }

        if (!element.isJsonArray()) {
            problems.add(new Problem(path, "expected an array of resource location strings"));
            return;
        }

        JsonArray array = element.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            validateResourceLocationString(array.get(i), path + "[" + i + "]", problems);
        }
    }

    /**
     * A null element in an array is reported here, unlike a null field, which callers skip before
     * calling.
     */
    private static void validateResourceLocationString(JsonElement element, String path, List<Problem> problems) {
        if (element == null || element.isJsonNull()) {
            problems.add(new Problem(path, "expected a resource location string"));
            return;
        }

        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            problems.add(new Problem(path, "expected a resource location string, not an object or array"));
            return;
        }

        String value = element.getAsString();
        // Tag references carry a leading '#'.
        String candidate = value.startsWith("#") ? value.substring(1) : value;
        // A null result from ResourceLocation.m_135820_ marks the string invalid; the message
        // quotes the original value, including any '#'.
        if (ResourceLocation.m_135820_(candidate) == null) {
            problems.add(new Problem(path, "invalid resource location: " + value));
        }
    }

    /**
     * One log line per problem; the throwable overload is used only when a throwable is given, so
     * SLF4J prints its stack trace.
     */
    private static void logProblems(
        String title,
        String directory,
        ResourceLocation id,
        String source,
        List<Problem> problems,
        Throwable throwable
    ) {
        String dataPath = dataPath(directory, id);
        for (Problem problem : problems) {
            if (throwable == null) {
                TetraDataKubejs.LOGGER.error(
                    "[tetra_data_kubejs] {}: {}, source: {}, at: {}, reason: {}",
                    title,
                    dataPath,
                    source,
                    problem.path(),
                    problem.reason()
                );
            } else {
                TetraDataKubejs.LOGGER.error(
                    "[tetra_data_kubejs] {}: {}, source: {}, at: {}, reason: {}",
                    title,
                    dataPath,
                    source,
                    problem.path(),
                    problem.reason(),
                    throwable
                );
            }
        }
    }

    /**
     * Without an id the path falls back to the tetra namespace with "<unknown>" as the file name.
     */
    private static String dataPath(String directory, ResourceLocation id) {
        if (id == null) {
            return "data/tetra/" + directory + "/<unknown>.json";
        }

        // Ids may already hold the full file path or only the bare data key.
        String path = id.m_135815_();
        // Example: directory "modules" with the path value "sword/blade" gives "data/<m_135827_
        // value>/modules/sword/blade.json"; the value "modules/sword/blade.json" is used as it
        // stands.
        if (path.startsWith(directory + "/") && path.endsWith(".json")) {
            return "data/" + id.m_135827_() + "/" + path;
        }
        return "data/" + id.m_135827_() + "/" + directory + "/" + path + ".json";
    }

    /**
     * A LinkedHashSet keeps the first-seen order and drops repeated names. If nothing is found,
     * the log reads "unknown datapack".
     */
    private static String sourcesOf(JsonElement data) {
        LinkedHashSet<String> sources = new LinkedHashSet<>();
        collectSources(data, sources);
        return sources.isEmpty() ? "unknown datapack" : String.join(", ", sources);
    }

    /**
     * Source names are read from a "sources" array on each object, recursing into arrays;
     * "sources" members nested deeper inside an object are not searched.
     */
    private static void collectSources(JsonElement data, LinkedHashSet<String> sources) {
        if (data == null || data.isJsonNull()) {
            return;
        }

        if (data.isJsonArray()) {
            data.getAsJsonArray().forEach(element -> collectSources(element, sources));
            return;
        }

        JsonObject object = TetraDataUtil.jsonObject(data);
        if (object == null) {
            return;
        }

        JsonArray sourceArray = TetraDataUtil.jsonArray(object, "sources");
        if (sourceArray == null) {
            return;
        }

        sourceArray.forEach(source -> {
            // Entries that are not strings are skipped rather than reported.
            if (source == null || !source.isJsonPrimitive() || !source.getAsJsonPrimitive().isString()) {
                return;
            }
            sources.add(source.getAsString());
        });
    }

    /**
     * Follows the cause chain to the innermost throwable, since a wrapper's message is usually
     * less specific. Example: a wrapper around an IllegalStateException("x") gives
     * "java.lang.IllegalStateException: x"; a blank message leaves just the class name.
     */
    private static String describe(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }

        String message = root.getMessage();
        if (message == null || message.isBlank()) {
            return root.getClass().getName();
        }
        return root.getClass().getName() + ": " + message;
    }

    /**
     * Path is the JSON location of the fault; reason is the text written to the log.
     */
    private record Problem(String path, String reason) {
    }
}
