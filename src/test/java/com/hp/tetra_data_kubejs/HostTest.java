/*
 * Checks behaviour that needs the running game from TestGame.start(): language lookup of
 * script-added translations, the permission level on commands, clearing of modular item caches on
 * reload, and reporting of invalid datapack files. Reload tests go through the reload tetra
 * command and check its chat output.
 */
package com.hp.tetra_data_kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import se.mickelus.tetra.module.ItemModuleMajor;
import se.mickelus.tetra.module.ModuleRegistry;

class HostTest {
    @Test
    void clientLanguageLookupReachesTheMixin() {
        TestGame.start();
        // Server scripts ran after the client language was loaded, so only the mixin can find this key.
        assertEquals("Honed Edge", Language.m_128107_().m_6834_("tetra.improvement.hone_edge.name"));
        // The key must also count as present, not just resolve to a value.
        assertTrue(Language.m_128107_().m_6722_("tetra.improvement.hone_edge.name"));
    }

    @Test
    void everyCommandNeedsPermissionLevelTwo() {
        MinecraftServer server = TestGame.start().getSingleplayerServer();
        CommandSourceStack source = server.createCommandSourceStack();
        String command = "hp_tetra_data_kubejs schematic_debug status";
        // With permission 0 the command is rejected and the call returns 0; level 2 lets it run
        // and return 1.
        assertEquals(0, server.getCommands().performPrefixedCommand(source.withPermission(0), command));
        assertEquals(1, server.getCommands().performPrefixedCommand(source.withPermission(2), command));
    }

    @Test
    void tetraDataReloadClearsModularItemCaches() {
        TestGame.start();
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("tetra", "modular_sword")));
        CompoundTag tag = stack.getOrCreateTag();
        tag.putString("sword/blade", "sword/basic_blade");
        tag.putInt("sword/basic_blade:hone_edge", 1);
        ItemModuleMajor blade = (ItemModuleMajor) ModuleRegistry.instance.getModule("sword/basic_blade");
        Object before = blade.getImprovement(stack, "hone_edge");
        // Two lookups returning the same value show that the improvement is cached for the stack.
        assertEquals(before, blade.getImprovement(stack, "hone_edge"));

        assertTrue(TestGame.run("/hp_tetra_data_kubejs reload tetra").contains("Reran server scripts and reloaded Tetra data"));
        // After the reload a different instance must come back, which is only possible if the
        // cache was cleared.
        assertNotSame(before, blade.getImprovement(stack, "hone_edge"));
    }

    @Test
    void invalidDatapackFileIsReportedOnLoad() {
        TestGame.start();
        String output = TestGame.run("/hp_tetra_data_kubejs reload tetra");
        // The example pack's broken_requirement.json lacks the requirement's type, and the message
        // gives its path, pack source and JSON path.
        assertTrue(output.contains("Detected invalid Tetra data that may break reload: data/tetra/schematics/broken_requirement.json,"
                + " source: file/example_pack, at: $.requirement, reason: requirement is missing 'type' field"), output);
    }
}
