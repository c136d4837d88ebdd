/*
 * Clears the client's server-synced translations when the player logs out, so that values sent by
 * one server are not looked up after leaving it.
 */
package com.hp.tetra_data_kubejs.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tetra_data_kubejs", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TetraClientEvents {

    private TetraClientEvents() {
    }

    @SubscribeEvent
    public static void onClientDisconnected(ClientPlayerNetworkEvent.LoggingOut event) {
        TetraClientTranslationHelper.clearClientTranslations();
    }
}
