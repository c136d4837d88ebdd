// Stand-in for Forge 47's FMLPaths: the game folder, set by the stand-in host before anything reads it.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private static volatile Path gameDir = Path.of(".").toAbsolutePath().normalize();

    public Path get() {
        return gameDir;
    }

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
