/*
 * Builds a VS Code snippets file with five templates for KubeJS scripts that call this mod's
 * registration builders, and writes it to a .vscode folder beside the KubeJS directory. Each add
 * method passes a snippet name, trigger prefixes, body lines and a description to addSnippet, and
 * addSnippet stores one entry in a root object shared by all of them. writeSnippets then
 * serializes the root and writes the file only when its text differs from what is already on disk.
 */
package com.hp.tetra_data_kubejs.kube;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class TetraDataProbeSnippets {
    /**
     * Resolves against the parent of the KubeJS directory, so the file lands in a .vscode folder
     * that sits next to that directory, not inside it.
     */
    private static final Path SNIPPET_OUTPUT = KubeJSPaths.DIRECTORY
            .getParent()
            .resolve(".vscode")
            .resolve("tetra_data_kubejs.code-snippets");

    /**
     * Holds only static helpers, so no instances are created.
     */
    private TetraDataProbeSnippets() {
    }

    /**
     * A fresh root is built on every call. Entries appear in the JSON in the order of the add
     * calls, because Gson's JsonObject keeps insertion order.
     */
    public static void writeSnippets() {
        JsonObject root = new JsonObject();
        addMaterialSnippet(root);
        addModuleSnippet(root);
        addImprovementSnippet(root);
        addSchematicSnippet(root);
        addHoneImprovementChainSnippet(root);

        try {
            // Creates the .vscode folder when it is missing and does nothing when it already
            // exists.
            Files.createDirectories(SNIPPET_OUTPUT.getParent());
            String content = root.toString();
            // Skips the write when the file already holds exactly this text, so an unchanged file
            // is not rewritten. If the existing file is not valid UTF-8, readString throws an
            // IOException, and the catch below handles it.
            if (!Files.exists(SNIPPET_OUTPUT)
                    || !Files.readString(SNIPPET_OUTPUT, StandardCharsets.UTF_8).equals(content)) {
                Files.writeString(SNIPPET_OUTPUT, content, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            TetraDataKubejs.LOGGER.warn("Failed to write tetra_data_kubejs ProbeJS snippets", exception);
        }
    }

    private static void addMaterialSnippet(JsonObject root) {
        // Body text uses VS Code snippet syntax: ${n:text} is tab stop n with default text, and
        // the editor moves through the stops in number order. This template has stops 1 to 14.
        addSnippet(
                root,
                "tetra material",
                List.of("@material"),
                List.of(
                        "event.material('${1:metal}/${2:example}')",
                        "  .ingredient('${3:minecraft:iron_ingot}')",
                        "  .durability(${4:200})",
                        "  .integrity(${5:2}, ${6:1})",
                        "  .stats(${7:5}, ${8:3}, ${9:2})",
                        "  .magicCapacity(${10:60})",
                        "  .tool('${11:minecraft:iron}', ${12:6})",
                        "  .name('${13:材料名}')",
                        "  .prefix('${14:前缀}')"
                ),
                "生成 tetra material 模板"
        );
    }

    private static void addModuleSnippet(JsonObject root) {
        // The variant is configured inside a nested callback passed to addVariant, so the closing
        // "})" line ends that callback before the chain ends.
        addSnippet(
                root,
                "tetra module",
                List.of("@module"),
                List.of(
                        "event.module('${1:double/example}')",
                        "  .slots('${2:double/head_left}')",
                        "  .type('${3:tetra:basic_major_module}')",
                        "  .improvements('${4:tetra:shared/}')",
                        "  .renderLayer('${5:HIGH}')",
                        "  .name('${6:模组名}')",
                        "  .description('${7:模组描述}')",
                        "  .addVariant(variant => {",
                        "    variant.key('${8:example/}')",
                        "      .materials('${9:tetra:metal/}')",
                        "      .name('${10:变体名}')",
                        "      .prefix('${11:变体前缀}')",
                        "  })"
                ),
                "生成 tetra module 模板"
        );
    }

    private static void addImprovementSnippet(JsonObject root) {
        // atLevel takes a level number and a callback that sets that level's durability, integrity
        // and magic capacity.
        addSnippet(
                root,
                "tetra improvement",
                List.of("@improvement"),
                List.of(
                        "event.improvement()",
                        "  .path('${1:shared/}')",
                        "  .improvementKey('${2:example/improvement}')",
                        "  .name('${3:强化名}')",
                        "  .description('${4:强化描述}')",
                        "  .atLevel(${5:1}, level => {",
                        "    level.durability(${6:50})",
                        "      .integrity(${7:0})",
                        "      .magicCapacity(${8:0})",
                        "  })"
                ),
                "生成 tetra improvement 模板"
        );
    }

    private static void addSchematicSnippet(JsonObject root) {
        // materialSlotCount(1) and the "tetra:" start of the materials argument are fixed text
        // rather than tab stops, so only what follows them can be tabbed to. The first argument of
        // slot(1, ...) matches that single material slot.
        addSnippet(
                root,
                "tetra schematic",
                List.of("@schematic"),
                List.of(
                        "event.schematic('${1:double/example}')",
                        "  .name('${2:图纸名}')",
                        "  .description('${3:图纸描述}')",
                        "  .materialSlotCount(1)",
                        "  .slot(1, '${4:主材料}')",
                        "  .slots('${5:double/head_left}')",
                        "  .displayType('${6:major}')",
                        "  .rarity('${7:basic}')",
                        "  .addOutcome(outcome => {",
                        "    outcome.module('${8:double/example}', '${9:example/}')",
                        "      .materials('tetra:${10:metal/}')",
                        "      .experienceCost(${11:1})",
                        "  })"
                ),
                "生成 tetra schematic 模板"
        );
    }

    /**
     * Emits a JavaScript loop that registers, for each level i, one improvement and one hone
     * schematic keyed improvementKey + '_' + i.
     */
    private static void addHoneImprovementChainSnippet(JsonObject root) {
        // With the default count of 5, i runs from 1 to 5. Integrity is -Math.floor(i / 2), giving
        // 0, -1, -1, -2, -2, and the effect named by stop 9 gets value i. Level 1 requires that
        // the item lacks the improvement and has the required module. Each later level requires
        // the improvement at level i - 1, so the schematics form a chain.
        addSnippet(
                root,
                "tetra hone improvement chain",
                List.of("@hone_chain"),
                List.of(
                        "for (let i = 1; i <= ${1:5}; i++) {",
                        "    let config = {",
                        "        namePrefix: '${2:强化名称前缀}',",
                        "        descriptionPrefix: '${3:描述前缀}',",
                        "        descriptionSuffix: '${4:描述后缀}',",
                        "        improvementPath: '${5:shared/}',",
                        "        improvementKey: '${6:improvement_key}',",
                        "        slot: '${7:sword/blade}',",
                        "        requiredModule: '${8:sword/basic_blade}'",
                        "    }",
                        "    let effectMap = {}",
                        "    effectMap['${9:criticalStrike}'] = i",
                        "",
                        "    let name = config.namePrefix + i",
                        "    let description = config.descriptionPrefix + i + config.descriptionSuffix",
                        "    event.improvement()",
                        "        .path(config.improvementPath)",
                        "        .improvementKey(config.improvementKey)",
                        "        .name(name)",
                        "        .description(description)",
                        "        .integrity(-Math.floor(i / 2))",
                        "        .level(i)",
                        "        .effects(effectMap)",
                        "    event.schematic(config.improvementKey + '_' + i)",
                        "        .name(name)",
                        "        .description(description)",
                        "        .slots(config.slot)",
                        "        .hone(true)",
                        "        .displayType('${10:major}')",
                        "        .rarity('${11:hone}')",
                        "        .glyph('${12:tetra:textures/gui/gui_glyphs.png}', ${13:96}, ${14:48})",
                        "        .requirement(req => {",
                        "            if (i == 1) {",
                        "                req.and()",
                        "                    .addRequirement(child => {",
                        "                        child.not().requirement(nested => nested.hasImprovement(config.improvementKey))",
                        "                    })",
                        "                    .addRequirement(child => {",
                        "                        child.module(config.requiredModule)",
                        "                    })",
                        "            } else {",
                        "                req.hasImprovement(config.improvementKey, i - 1)",
                        "            }",
                        "        })",
                        "        .addOutcome(outcome => {",
                        "            outcome.improvement(config.improvementKey, i)",
                        "        })",
                        "}"
                ),
                "生成 hone 强化链图纸模板"
        );
    }

    /**
     * Produces an entry shaped as {"prefix": [...], "body": [...], "description": "..."}. VS Code
     * joins the body array with line breaks when it inserts the snippet. An empty prefix list
     * gives an empty array.
     */
    private static void addSnippet(JsonObject root, String name, List<String> prefixes, List<String> body, String description) {
        JsonObject snippet = new JsonObject();
        JsonArray prefixArray = new JsonArray();
        for (String prefix : prefixes) {
            prefixArray.add(new JsonPrimitive(prefix));
        }
        JsonArray bodyArray = new JsonArray();
        for (String line : body) {
            bodyArray.add(new JsonPrimitive(line));
        }
        snippet.add("prefix", prefixArray);
        snippet.add("body", bodyArray);
        snippet.addProperty("description", description);
        // JsonObject.add replaces an existing member, so a second snippet with the same name
        // overwrites the first.
        root.add(name, snippet);
    }
}
