/*
 * Owns the mod's single network channel and sends the whole script translation table from the
 * server to clients, either to one player or to everyone connected. register must run before any
 * send, because the packet type has to be known to the channel. Both send methods take a fresh
 * snapshot from TetraScriptRegistry each time rather than sending changes.
 */
package com.hp.tetra_data_kubejs.network;

import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TetraNetwork {

    private static final String PROTOCOL_VERSION = "1";

    /**
     * Client and server each accept only version "1", so a peer reporting any other version is
     * refused on this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("tetra_data_kubejs", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Ids are handed out in registration order, so the one packet registered below gets id 0.
     * Adding packets in a different order changes their ids on both sides.
     */
    private static int nextMessageId = 0;


    private TetraNetwork() {
    }

    public static void register() {
        CHANNEL.registerMessage(nextMessageId++,
                TetraTranslationSyncPacket.class,
                TetraTranslationSyncPacket::encode,
                TetraTranslationSyncPacket::decode,
                TetraTranslationSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void syncAllTranslationsTo(ServerPlayer player) {
        if (player == null) {
            return;
        }

        Map<String, Map<String, String>> translations = TetraScriptRegistry.getAllTranslations();
        // The player is captured in the supplier, and the packet constructor copies the map before
        // sending.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TetraTranslationSyncPacket(translations));
    }

    public static void broadcastAllTranslations() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Nothing is sent when no server is running, when m_6846_ returns null, or when its
        // m_11314_ result is empty.
        if (server == null || server.m_6846_() == null || server.m_6846_().m_11314_().isEmpty()) {
            return;
        }

        Map<String, Map<String, String>> translations = TetraScriptRegistry.getAllTranslations();
        CHANNEL.send(PacketDistributor.ALL.noArg(), new TetraTranslationSyncPacket(translations));
    }
}
