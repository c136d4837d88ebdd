/*
 * Checks the schematic visibility debug log written when a workbench is opened for a modular
 * sword. The first test toggles logging on and off around the same command. The second writes
 * schematics into the example pack and reloads, so each hidden schematic logs one kind of reason.
 * Both tests turn logging off in finally blocks, and the second also deletes its files and
 * reloads, so state does not leak into other tests.
 */
package com.hp.tetra_data_kubejs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SchematicDebugTest {
    /**
     * The NBT is left unclosed so that each call can add more tags before appending the closing
     * brace.
     */
    private static final String SWORD = "open_workbench tetra:modular_sword{\"sword/blade\":\"sword/basic_blade\","
            + "\"sword/basic_blade_material\":\"basic_blade/iron\",\"honing_available\":1";
    private static final String HIDDEN = "[tetra_data_kubejs schematic_debug] hidden schematic=";

    @Test
    void openingWorkbenchLogsHiddenSchematicsOnlyWhileOn() {
        try {
            assertTrue(TestGame.run("/hp_tetra_data_kubejs schematic_debug on").contains("Schematic visibility debug enabled"));
            String out = TestGame.run(SWORD + "}");
            assertTrue(out.contains(HIDDEN + "hone_edge_2 sources=[kubejs:virtual_data_high] reasons=slot sword/blade:"
                    + " target module does not have improvement hone_edge\n"), out);
            // hone_edge_1 applies to an unhoned blade, so it is visible and must not be logged.
            assertFalse(out.contains(HIDDEN + "hone_edge_1 "), out);
            // The counts come from the example data: 3 schematics visible and 4 hidden for this
            // sword.
            assertTrue(out.contains("Analysis finished: visible=3 hidden=4"), out);

            TestGame.run("/hp_tetra_data_kubejs schematic_debug off");
            out = TestGame.run(SWORD + "}");
            // Once debugging is off the workbench still opens, but no debug lines appear.
            assertTrue(out.contains("Opened workbench") && !out.contains("schematic_debug]"), out);
        } finally {
            TestGame.run("/hp_tetra_data_kubejs schematic_debug off");
        }
    }

    @Test
    void reasonsForEachRequirementAndFailureKeepWorkbenchOpening() throws Exception {
        Path dir = TestGame.gameDir().resolve("world/datapacks/example_pack/data/tetra/schematics/debug_test");
        try {
            Files.createDirectories(dir);
            // Each file triggers one reason: axe names a slot the sword lacks, fuller names a slot
            // the sword does not use, and or fails both of its branches.
            Files.writeString(dir.resolve("axe.json"), "{\"slots\":[\"axe/head\"]}");
            Files.writeString(dir.resolve("fuller.json"), "{\"slots\":[\"sword/fuller\"]}");
            Files.writeString(dir.resolve("or.json"), """
                    {"slots":["sword/blade"],"requirement":{"type":"tetra:or","requirements":[{"type":"tetra:slot","slot":"sword/hilt"},
                    {"type":"tetra:and","requirements":[{"type":"tetra:never"},{"type":"tetra:module","module":"sword/basic_blade"}]}]}}""");
            // An invalid variant pattern makes the requirement's own test throw once the hilt has a variant.
            Files.writeString(dir.resolve("regex.json"), "{\"slots\":[\"sword/hilt\"],\"requirement\":{\"type\":\"tetra:module\",\"material\":\"[\"}}");
            TestGame.run("/hp_tetra_data_kubejs reload tetra");
            TestGame.run("/hp_tetra_data_kubejs schematic_debug on");

            // With hone_edge at level 2, hone_edge_1 is hidden through its not requirement, and
            // hone_edge_2 is hidden because 2 is outside [1, 1].
            String out = TestGame.run(SWORD + ",\"sword/basic_blade:hone_edge\":2}");
            assertTrue(out.contains(HIDDEN + "debug_test/axe sources=[file/example_pack] reasons=not relevant for target item\n"), out);
            assertTrue(out.contains(HIDDEN + "debug_test/fuller sources=[file/example_pack] reasons=not applicable for any slot on target item\n"), out);
            assertTrue(out.contains(HIDDEN + "debug_test/or sources=[file/example_pack] reasons=slot sword/blade: all or-branches failed:"
                    + " requires slot=sword/hilt, actual=sword/blade; requirement.type=tetra:never\n"), out);
            assertTrue(out.contains("hone_edge_1 sources=[kubejs:virtual_data_high] reasons=slot sword/blade: not requirement failed"
                    + " because inner condition matched: HasImprovementRequirement\n"), out);
            assertTrue(out.contains("hone_edge_2 sources=[kubejs:virtual_data_high] reasons=slot sword/blade:"
                    + " improvement hone_edge level does not match [1, 1]\n"), out);
            // With no hilt module the requirement never runs its pattern, so the schematic is only
            // reported as hidden.
            assertTrue(out.contains("debug_test/regex sources=[file/example_pack] reasons=slot sword/hilt: target slot has no module\n"), out);

            // Adding a hilt with a variant makes the regex requirement throw, and the log reports
            // the failure while the workbench still opens.
            out = TestGame.run(SWORD + ",\"sword/hilt\":\"sword/basic_hilt\",\"sword/basic_hilt_material\":\"basic_hilt/oak\"}");
            assertTrue(out.contains("Failed to output schematic visibility debug log"), out);
            assertTrue(out.contains("[CHAT] Opened workbench"), out);
        } finally {
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    // Reverse order deletes files before their directory, because a directory must
                    // be empty before it can be deleted.
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            // The reload drops the test schematics from the loaded data once their files are gone.
            TestGame.run("/hp_tetra_data_kubejs reload tetra");
            TestGame.run("/hp_tetra_data_kubejs schematic_debug off");
        }
    }
}
