package com.hp.tetra_data_kubejs;

import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.network.TetraNetwork;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tetra_data_kubejs")
public class TetraDataKubejs {
    public static final Logger LOGGER = LoggerFactory.getLogger("tetra_data_kubejs");

    public TetraDataKubejs() {
        TetraNetwork.register();
        // Every commit of scripted translations is broadcast, so connected clients see them at once.
        TetraScriptRegistry.setOnTranslationsChangedCallback(TetraNetwork::broadcastAllTranslations);
    }
}
