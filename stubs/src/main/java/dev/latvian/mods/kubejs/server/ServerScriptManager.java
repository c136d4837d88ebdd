// Stand-in for KubeJS 6's ServerScriptManager: runs kubejs/server_scripts and wraps the server's resources.
package dev.latvian.mods.kubejs.server;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;

import java.util.LinkedList;
import java.util.List;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class ServerScriptManager {
    public static ServerScriptManager instance;

    public ServerScriptManager() {
        instance = this;
    }

    /** Clears the server event handlers and reruns kubejs/server_scripts/*.js. */
    public void reload(ResourceManager resourceManager) {
        ScriptManager.load(ScriptType.SERVER);
    }

    /** Reruns the server scripts, calls every plugin's onServerReload(), and puts the virtual packs below and above the original packs. */
    public MultiPackResourceManager wrapResourceManager(CloseableResourceManager original) {
        // Nothing fills these two packs in this stub, so they stay empty, whereas KubeJS posts its
        // low and high priority data events with them so that scripts can add files.
        VirtualKubeJSDataPack virtualDataPackLow = new VirtualKubeJSDataPack(false);
        VirtualKubeJSDataPack virtualDataPackHigh = new VirtualKubeJSDataPack(true);
        reloadScriptsAndPlugins(original);
        LinkedList<PackResources> packs = new LinkedList<>(packsOf(original));
        packs.addFirst(virtualDataPackLow);
        packs.addLast(virtualDataPackHigh);
        MultiPackResourceManager wrappedResourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        return wrappedResourceManager;
    }

    private void reloadScriptsAndPlugins(ResourceManager resourceManager) {
        reload(resourceManager);
        KubeJS.plugins().forEach(KubeJSPlugin::onServerReload);
    }

    private static List<PackResources> packsOf(CloseableResourceManager original) {
        return original instanceof MultiPackResourceManager manager ? manager.listPacks() : List.of();
    }
}
