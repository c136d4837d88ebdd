// Stand-in for KubeJS 6: how the stand-in host starts KubeJS and gets its generated client assets.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.PackResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KubeJS {
    private static final Logger LOGGER = LoggerFactory.getLogger("KubeJS");
    private static List<KubeJSPlugin> plugins = List.of();

    private KubeJS() {
    }

    /** Reads kubejs.plugins.txt, registerEvents(), runs kubejs/startup_scripts/*.js, then initStartup(). */
    public static void startup() {
        List<KubeJSPlugin> found = new ArrayList<>();
        ClassLoader loader = KubeJS.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("kubejs.plugins.txt"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    for (String line : reader.lines().map(String::trim).toList()) {
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        try {
                            found.add((KubeJSPlugin) Class.forName(line, true, loader).getDeclaredConstructor().newInstance());
                        } catch (ReflectiveOperationException | ClassCastException exception) {
                            LOGGER.error("[kubejs] Failed to load plugin {}", line, exception);
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        plugins = List.copyOf(found);
        plugins.forEach(KubeJSPlugin::registerEvents);
        ScriptManager.load(ScriptType.STARTUP);
        plugins.forEach(KubeJSPlugin::initStartup);
    }

    public static List<KubeJSPlugin> plugins() {
        return plugins;
    }

    /** A CLIENT_RESOURCES pack holding what every plugin's generateAssetJsons writes, built anew on each call. */
    public static PackResources generateClientAssets() {
        AssetJsonGenerator generator = new AssetJsonGenerator();
        plugins.forEach(plugin -> plugin.generateAssetJsons(generator));
        return generator.toPack();
    }
}
