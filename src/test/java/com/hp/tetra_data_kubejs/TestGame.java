/*
 * Gives the tests one shared client. start boots it on the first call from a fresh temporary copy
 * of example/ and returns the same Minecraft after that, while gameDir exposes that copy for tests
 * that edit scripts or datapacks. run sends a chat command, and capture collects everything
 * printed to System.out meanwhile. start and capture both lock on the class, so concurrent tests
 * neither boot two games nor mix captured output.
 */
package com.hp.tetra_data_kubejs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * The example game, started once per test JVM over a copy of example/, as the README's start command runs it.
 */
public final class TestGame {
    /**
     * Stays null until Main.start returns, so callers never get a partly started game.
     */
    private static Minecraft minecraft;
    private static Path gameDir;

    private TestGame() {
    }

    public static synchronized Minecraft start() {
        if (minecraft == null) {
            try {
                // The temporary copy lets tests rewrite scripts and add packs without touching
                // example/.
                gameDir = Files.createTempDirectory("tetra_data_kubejs_game");
                copy(Path.of("example"), gameDir);
                minecraft = Main.start(gameDir);
            } catch (Exception exception) {
                // minecraft stays null here, so a later call tries again in a new temporary
                // directory.
                throw new IllegalStateException("The example game did not start", exception);
            }
        }
        return minecraft;
    }

    public static Path gameDir() {
        // Starting first means the returned directory is never null.
        start();
        return gameDir;
    }

    /** Runs the line as the player's chat command and returns what it printed: chat and log lines. */
    public static String run(String command) {
        return capture(() -> start().sendCommand(command));
    }

    public static synchronized String capture(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is process-wide, hence the lock; autoflush with UTF-8 keeps chat text such as
        // 磨砺 intact.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally so a throwing action cannot leave output redirected; in that
            // case nothing is echoed or returned.
            System.setOut(original);
        }
        String output = buffer.toString(StandardCharsets.UTF_8);
        // Echoed so the test log still shows the command's output.
        original.print(output);
        return output;
    }

    public static void copy(Path source, Path target) throws IOException {
        // Files.walk yields each directory before its contents, so createDirectories runs before
        // files are copied in.
        try (Stream<Path> paths = Files.walk(source)) {
            paths.forEach(path -> {
                try {
                    // Resolving the relative path as a string lets source and target sit on
                    // different file systems.
                    Path destination = target.resolve(source.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(destination);
                    } else {
                        // Files.copy throws if the destination exists, so the target must not
                        // already hold these files.
                        Files.copy(path, destination);
                    }
                } catch (IOException exception) {
                    // Wrapped because the lambda cannot throw IOException; it ends the walk.
                    throw new UncheckedIOException(exception);
                }
            });
        }
    }
}
