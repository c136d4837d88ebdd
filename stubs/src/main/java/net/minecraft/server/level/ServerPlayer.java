// Stand-in for Minecraft 1.20.1's ServerPlayer: the server side of a connected player.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    private final Consumer<Component> connection;
    private int containerCounter;

    /** connection: what the player's client does with a chat message it receives. */
    public ServerPlayer(MinecraftServer server, String name, Consumer<Component> connection) {
        super(name);
        this.server = server;
        this.connection = connection;
        setLevel(server.overworld());
    }

    @Override
    public void sendSystemMessage(Component message) {
        connection.accept(message);
    }

    /** Level 4: the owner of a single-player world with cheats on. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, server, 4, this);
    }

    public int nextContainerCounter() {
        return ++containerCounter;
    }
}
