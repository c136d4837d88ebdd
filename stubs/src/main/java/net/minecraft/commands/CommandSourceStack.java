// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command, with which permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final CommandSource source;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final ServerPlayer player;

    public CommandSourceStack(CommandSource source, MinecraftServer server, int permissionLevel, ServerPlayer player) {
        this.source = source;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.player = player;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(source, server, level, player);
    }

    /** hasPermission(int) */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer() */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** sendFailure(Component) */
    public void m_81352_(Component message) {
        source.sendSystemMessage(message);
    }

    /** sendSuccess(Supplier, broadcastToAdmins): the single player is the only admin. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        source.sendSystemMessage(message.get());
    }
}
