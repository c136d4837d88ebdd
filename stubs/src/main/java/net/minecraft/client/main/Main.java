// Stand-in for Minecraft 1.20.1's client Main: starts a single-player game over a game folder.
package net.minecraft.client.main;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import se.mickelus.tetra.TetraStandIn;

public final class Main {
    private static final List<String> ATTRIBUTES = List.of("generic.max_health", "generic.movement_speed", "generic.attack_damage",
            "generic.attack_speed", "generic.armor", "generic.armor_toughness", "generic.luck");

    private Main() {
    }

    /** --gameDir <dir>; then each line of standard input is a chat command of the player, until EOF or stop. */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--gameDir".equals(args[i])) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        Minecraft minecraft = start(gameDir);
        MinecraftServer server = minecraft.getSingleplayerServer();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = input.readLine()) != null) {
            if (!line.isBlank()) {
                minecraft.sendCommand(line.strip());
            }
        }
        minecraft.disconnect();
        server.stop();
        System.exit(0);
    }

    /** Starts the game once per JVM: mods, KubeJS, client language, integrated server, player login. */
    public static synchronized Minecraft start(Path gameDir) throws Exception {
        if (Minecraft.m_91087_() != null) {
            return Minecraft.m_91087_();
        }
        FMLPaths.setGameDir(gameDir);
        String language = readLanguage(FMLPaths.GAMEDIR.get().resolve("options.txt"));
        Minecraft minecraft = new Minecraft(new LanguageManager(language));
        // Only these seven vanilla attributes are registered here, each with its own id as the
        // value, whereas the game registers every vanilla attribute as an Attribute object.
        for (String attribute : ATTRIBUTES) {
            ResourceLocation id = new ResourceLocation("minecraft", attribute);
            ForgeRegistries.ATTRIBUTES.register(id, id);
        }
        TetraStandIn.setup();
        List<Path> modRoots = ModLoader.loadMods();
        KubeJS.startup();
        PathPackResources classPath = new PathPackResources("classpath", PathPackResources.classPathRoots("assets"));
        List<String> languages = List.copyOf(new LinkedHashSet<>(List.of("en_us", language)));
        Language.inject(ClientLanguage.loadFrom(List.of(classPath, KubeJS.generateClientAssets()), languages));
        new ServerScriptManager();
        MinecraftServer server = new MinecraftServer(new PackRepository(modRoots, FMLPaths.GAMEDIR.get().resolve("world/datapacks")));
        minecraft.joinSingleplayer(server);
        return minecraft;
    }

    /** The "lang:" entry of options.txt; en_us when absent. */
    private static String readLanguage(Path options) throws IOException {
        if (Files.isRegularFile(options)) {
            for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                if (line.startsWith("lang:") && !line.substring(5).isBlank()) {
                    return line.substring(5).strip().toLowerCase(Locale.ROOT);
                }
            }
        }
        return "en_us";
    }
}
