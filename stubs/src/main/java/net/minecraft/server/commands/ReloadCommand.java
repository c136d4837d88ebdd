// Stand-in for Minecraft 1.20.1's ReloadCommand: /reload and the pack reload other commands call.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

public final class ReloadCommand {
    private ReloadCommand() {
    }

    /** reloadPacks(selectedIds, source) */
    public static void m_138235_(Collection<String> selectedIds, CommandSourceStack source) {
        try {
            source.m_81377_().reloadResources(selectedIds);
        } catch (RuntimeException exception) {
            LoggerFactory.getLogger("ReloadCommand").warn("Reload failed", exception);
            source.m_81352_(Component.m_237115_("commands.reload.failure"));
        }
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("reload").requires(source -> source.m_6761_(2)).executes(context -> {
            CommandSourceStack source = context.getSource();
            source.m_288197_(() -> Component.m_237115_("commands.reload.success"), true);
            // Vanilla first rescans the repository and adds newly found packs that are not
            // disabled; this reloads only the current selection.
            m_138235_(source.m_81377_().m_129891_().m_10523_(), source);
            return 1;
        }));
    }
}
