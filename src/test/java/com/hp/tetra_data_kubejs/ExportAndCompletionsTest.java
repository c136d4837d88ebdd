/*
 * Drives the game through TestGame commands to check the three export commands and the completions
 * writer against the example data. Each export test checks the files under
 * kubejs/exported/tetra_data_kubejs together with the chat output. The round-trip test copies
 * export_kjs output into server_scripts, reloads it and compares regenerated JSON with the
 * datapack. Its finally block removes the copies and reloads, so later tests see the starting
 * data.
 */
package com.hp.tetra_data_kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ExportAndCompletionsTest {
    private static final String CMD = "/hp_tetra_data_kubejs ";
    /**
     * Kept in alphabetical order so that it can be compared directly with the sorted output of
     * files.
     */
    private static final List<String> SCRIPTS = List.of("improvements.js", "materials.js", "modules.js", "schematics.js");

    @Test
    void exportGeneratedWritesEveryValidScriptedEntry() throws IOException {
        // The stale file seeded here has to be gone afterwards, because exactly 13 files must
        // remain, all of them exported.
        Path root = exported("generated"), stale = root.resolve("data/tetra/stale.json");
        Files.createDirectories(stale.getParent());
        Files.writeString(stale, "{}");
        String out = TestGame.run(CMD + "export_generated");
        // The one entry that fails validation is metal/broken, and the next asserts show it was
        // not written.
        assertTrue(out.contains("[CHAT] Exported 13 generated Tetra jsons to " + root + " (skipped 0, failed validation 1)"), out);
        assertEquals(13, files(root).size(), files(root)::toString);
        assertFalse(Files.exists(root.resolve("data/tetra/materials/metal/broken.json")));
        // The substring checks for pretty-printing with a two-space indent as well as the
        // durability value.
        assertTrue(read(root.resolve("data/tetra/materials/metal/iron.json")).contains("\n  \"durability\": 320,\n"));
    }

    @Test
    void exportKjsWritesOneScriptPerFolder() throws IOException {
        Path root = exported("kjs");
        Files.createDirectories(root);
        // stale.js must be deleted by the export, because the folder must then contain exactly the
        // four scripts.
        Files.writeString(root.resolve("stale.js"), "");
        String out = TestGame.run(CMD + "export_kjs");
        // 7 datapack files and 13 scripted entries, iron in both
        assertTrue(out.contains("[CHAT] Exported 19 Tetra data files as KubeJS scripts to " + root), out);
        assertEquals(SCRIPTS, files(root));
        String all = "";
        for (String script : SCRIPTS) {
            all += read(root.resolve(script));
        }
        // Splitting on n call sites gives n + 1 pieces, and limit -1 keeps a trailing empty piece,
        // so subtracting 1 counts the event.material, module, schematic and data calls across all
        // scripts.
        assertEquals(19, all.split("\n  event\\.(material|module|schematic|data)\\(", -1).length - 1, all);
        assertTrue(all.contains("\n    .slot(1, \"Blade material\", \"en_us\");"), all);
        assertTrue(all.contains("\n  event.translation(\"en_us\", \"tetra.improvement.hone_edge.name\", \"Honed Edge\");"), all);
    }

    @Test
    void exportKjsGroupedWritesOneScriptPerSchematic() throws IOException {
        Path root = exported("kjs_grouped");
        String out = TestGame.run(CMD + "export_kjs_grouped");
        assertTrue(out.contains("[CHAT] Exported Tetra data as KubeJS scripts grouped by schematic to " + root), out);
        // One script per schematic plus rest.js, which holds entries that belong to no schematic.
        assertEquals(9, files(root).size(), files(root)::toString);
        assertTrue(read(root.resolve("schematic.sword+basic_blade.js")).contains("\n  event.module(\"sword/basic_blade\").json("));
        assertTrue(read(root.resolve("schematic.hone_edge_3.js")).contains("\n  event.data(\"improvements\", \"shared/hone_edge\").json("));
        String rest = read(root.resolve("rest.js"));
        assertTrue(rest.contains("event.module(\"sword/decorative_pommel\")") && rest.contains("event.material(\"metal/iron\")"), rest);
        // Entries already placed in a schematic's script must not appear again in rest.js, and no
        // schematic call may land there.
        assertFalse(rest.contains("\"sword/basic_blade\")") || rest.contains("\"shared/hone_edge\")") || rest.contains("event.schematic("), rest);
    }

    @Test
    void exportedScriptsGiveBackTheirJson() throws IOException {
        Path root = exported("kjs"), scripts = TestGame.gameDir().resolve("kubejs/server_scripts");
        Path pack = TestGame.gameDir().resolve("world/datapacks/example_pack/data/tetra"), generated = exported("generated/data/tetra");
        TestGame.run(CMD + "export_kjs");
        try {
            for (String script : SCRIPTS) {
                // The "exported_" prefix keeps the copies from overwriting existing scripts and
                // lets the finally block find them.
                Files.copy(root.resolve(script), scripts.resolve("exported_" + script));
            }
            assertTrue(TestGame.run(CMD + "reload tetra").contains("[CHAT] Reran server scripts and reloaded Tetra data"));
            TestGame.run(CMD + "export_generated");
            // The pack's other two files are changed by the example script or fail validation
            for (String file : List.of("modules/sword/basic_blade.json", "modules/sword/basic_hilt.json", "modules/sword/decorative_pommel.json",
                    "improvements/shared/polished.json", "schematics/sword/basic_blade.json")) {
                // Parsed trees are compared rather than text, so formatting differences between
                // the pack files and the generated files do not count.
                assertEquals(JsonParser.parseString(read(pack.resolve(file))), JsonParser.parseString(read(generated.resolve(file))), file);
            }
        } finally {
            for (String script : SCRIPTS) {
                Files.deleteIfExists(scripts.resolve("exported_" + script));
            }
            TestGame.run(CMD + "reload tetra");
        }
    }

    @Test
    void reloadCompletionsWritesTypingsAndSnippetsOnlyWhenChanged() throws IOException {
        Path typings = TestGame.gameDir().resolve("kubejs/probe/user/tetra_data_kubejs.d.ts");
        Path snippets = TestGame.gameDir().resolve(".vscode/tetra_data_kubejs.code-snippets");
        Files.deleteIfExists(typings);
        Files.deleteIfExists(snippets);
        assertTrue(TestGame.run(CMD + "reload_completions").contains("[CHAT] Wrote Tetra data typings and snippets"));
        String ts = read(typings), code = read(snippets);
        assertTrue(union(ts, "TetraMaterialKey").contains("| \"metal/iron\""), ts);
        assertTrue(union(ts, "TetraModuleKey").contains("| \"sword/decorative_pommel\""), ts);
        assertTrue(union(ts, "TetraVariantKey").contains("| \"serrated_blade/iron\""), ts);
        assertTrue(ts.contains("\n    \"sword/serrated_blade\": | \"serrated_blade/iron\" |"), ts);
        assertTrue(union(ts, "TetraAttributeKey").contains("| \"generic.attack_damage\""), ts);
        assertEquals(Set.of("tetra material", "tetra module", "tetra improvement", "tetra schematic", "tetra hone improvement chain"),
                JsonParser.parseString(code).getAsJsonObject().keySet());
        // After the timestamps are backdated, a second run that keeps them and the contents
        // unchanged shows the files are rewritten only when their content differs.
        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(typings, old);
        Files.setLastModifiedTime(snippets, old);
        TestGame.run(CMD + "reload_completions");
        assertEquals(List.of(old, old, ts, code), List.of(Files.getLastModifiedTime(typings), Files.getLastModifiedTime(snippets),
                read(typings), read(snippets)));
    }

    /**
     * Returns the type alias from its declaration up to the first semicolon; if the name is
     * missing, start is -1 and substring throws.
     */
    private static String union(String ts, String name) {
        int start = ts.indexOf("\ntype " + name + " =");
        return ts.substring(start, ts.indexOf(';', start));
    }

    private static Path exported(String folder) {
        return TestGame.gameDir().resolve("kubejs/exported/tetra_data_kubejs/" + folder);
    }

    private static String read(Path file) throws IOException {
        return Files.readString(file);
    }

    /**
     * Walks recursively and returns sorted paths relative to root, so nested exports count and the
     * order is stable.
     */
    private static List<String> files(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).map(path -> root.relativize(path).toString()).sorted().toList();
        }
    }
}
