// Stand-in for Minecraft 1.20.1's MinecraftServer (the integrated server of a single-player game).
package net.minecraft.server;

import dev.latvian.mods.kubejs.core.MinecraftServerKJS;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.mickelus.tetra.TetraStandIn;

public class MinecraftServer implements MinecraftServerKJS, CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final PackRepository packRepository;
    private final WorldData worldData = new WorldData();
    private final PlayerList playerList = new PlayerList();
    private final Level overworld = new Level(false);
    private volatile ReloadableResources resources;
    private volatile Commands commands;
    private volatile boolean running = true;

    /** Starts the server: it becomes the current one, all available packs are selected and loaded. */
    public MinecraftServer(PackRepository packRepository) {
        this.packRepository = packRepository;
        ServerLifecycleHooks.setCurrentServer(this);
        packRepository.m_10506_();
        reloadResources(packRepository.m_10514_());
    }

    public ReloadableResources getServerResources() {
        return resources;
    }

    @Override
    public ReloadableResources kjs$getReloadableResources() {
        return resources;
    }

    /** getPackRepository() */
    public PackRepository m_129891_() {
        return packRepository;
    }

    /** getWorldData() */
    public WorldData m_129910_() {
        return worldData;
    }

    /** getPlayerList() */
    public PlayerList m_6846_() {
        return playerList;
    }

    public Level overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console: level 4, feedback printed as "[Server] <text>". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this, 4, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Vanilla logs console messages through its logger without this prefix; this stub prints
        // them to standard output.
        System.out.println("[Server] " + message.getString());
    }

    /** Loads the given packs: scripts, Tetra's data stores, then a fresh command tree. */
    public synchronized void reloadResources(Collection<String> selectedIds) {
        packRepository.setSelected(selectedIds);
        MultiPackResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, packRepository.openAllSelected());
        MultiPackResourceManager wrapped = ServerScriptManager.instance.wrapResourceManager(manager);
        for (SimplePreparableReloadListener<?> listener : TetraStandIn.reloadListeners()) {
            listener.reload(wrapped);
        }
        ReloadableResources previous = resources;
        resources = new ReloadableResources(wrapped);
        if (previous != null) {
            previous.f_206584_().close();
        }
        List<String> selected = List.copyOf(packRepository.m_10523_());
        List<String> disabled = new ArrayList<>(packRepository.m_10514_());
        disabled.removeAll(selected);
        worldData.setDataConfiguration(new WorldDataConfiguration(new DataPackConfig(selected, disabled)));
        Commands fresh = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(fresh.getDispatcher()));
        commands = fresh;
        LOGGER.info("Reloaded resources: {}", selected);
    }

    public boolean isRunning() {
        return running;
    }

    /** Asks the server to stop; the host then stops it. */
    public void halt() {
        running = false;
    }

    /**
     * Vanilla's shutdown also saves worlds and disconnects players; this only closes resources and
     * clears the current server.
     */
    public void stop() {
        running = false;
        LOGGER.info("Stopping server");
        if (resources != null) {
            resources.f_206584_().close();
        }
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** The resources of the last reload; f_206584_() is its resourceManager(). */
    public record ReloadableResources(CloseableResourceManager f_206584_) {
    }
}
