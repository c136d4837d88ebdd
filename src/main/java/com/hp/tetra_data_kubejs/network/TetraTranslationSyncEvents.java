/*
 * Sends the full translation table to a player when they log in, so a joining client starts with
 * the server's current script translations.
 */
package com.hp.tetra_data_kubejs.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tetra_data_kubejs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TetraTranslationSyncEvents {

    private TetraTranslationSyncEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match both filters and casts, since the sync call needs a ServerPlayer
        // target.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            TetraNetwork.syncAllTranslationsTo(serverPlayer);
        }
    }
}
