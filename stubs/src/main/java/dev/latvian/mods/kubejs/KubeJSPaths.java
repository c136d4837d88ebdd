// Stand-in for KubeJS 6's KubeJSPaths: the kubejs folder in the game folder.
package dev.latvian.mods.kubejs;

import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class KubeJSPaths {
    public static final Path DIRECTORY = FMLPaths.GAMEDIR.get().resolve("kubejs");

    private KubeJSPaths() {
    }
}
