// Stand-in for Minecraft 1.20.1's Minecraft: the client of a single-player game.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static volatile Minecraft instance;

    private final LanguageManager languageManager;
    private final List<String> chatLog = new CopyOnWriteArrayList<>();
    private MinecraftServer server;
    private ServerPlayer player;

    public Minecraft(LanguageManager languageManager) {
        this.languageManager = languageManager;
        instance = this;
    }

    /** getInstance() */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getLanguageManager() */
    public LanguageManager m_91102_() {
        return languageManager;
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    /** The local player (name "Dev") joins the integrated server. */
    public void joinSingleplayer(MinecraftServer server) {
        this.server = server;
        player = new ServerPlayer(server, "Dev", this::receiveChat);
        server.m_6846_().placeNewPlayer(player);
    }

    /** Runs a chat command as the player; its result, 0 when it does not parse. */
    public int sendCommand(String line) {
        return server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    public List<String> chatLog() {
        return List.copyOf(chatLog);
    }

    public void disconnect() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    /** A chat message reaches the client: rendered with the client language, printed and logged. */
    private void receiveChat(Component message) {
        String text = message.getString();
        System.out.println("[CHAT] " + text);
        chatLog.add(text);
    }
}
