/*
 * Keeps a folder of generated json under the KubeJS directory. prepareExports empties the folder,
 * and writeEntry then adds one pretty-printed file per scripted entry under data/tetra, at the
 * entry's resource id. Files written before a later prepareExports call are deleted by it. Both
 * methods catch IOException and log it, so a failure drops only that file. The script exporter and
 * the typings generator also use resetDirectory and GSON.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Writes the completed json of each scripted entry as it is injected. Failures are logged and
 * skipped, since inject runs inside a server reload.
 */
public final class TetraGeneratedJsonExporter {
    /**
     * Pretty printing makes the files readable. With HTML escaping off, characters such as < > & =
     * and ' are written as they are, which also keeps the string literals built from GSON
     * readable.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private TetraGeneratedJsonExporter() {
    }

    public static Path root() {
        return KubeJSPaths.DIRECTORY.resolve("exported/tetra_data_kubejs/generated");
    }

    public static void prepareExports(Collection<ScriptedTetraEntry> entries) {
        try {
            resetDirectory(root());
        } catch (IOException exception) {
            TetraDataKubejs.LOGGER.error("[tetra_data_kubejs] Failed to prepare {} for {} generated jsons", root(), entries.size(), exception);
        }
    }

    public static void writeEntry(ScriptedTetraEntry entry, JsonElement json) {
        Path file = root().resolve("data/tetra").resolve(entry.getResourceId().m_135815_());
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            TetraDataKubejs.LOGGER.error("[tetra_data_kubejs] Failed to write generated json {}", file, exception);
        }
    }

    /**
     * Deletes the folder with everything in it, then creates it empty.
     */
    static void resetDirectory(Path directory) throws IOException {
        if (Files.exists(directory)) {
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(directory)) {
                // Reverse order puts every path before its parent, so a/b/c comes before a/b. Each
                // folder is therefore already empty when Files.delete reaches it.
                paths = walk.sorted(Comparator.reverseOrder()).toList();
            }
            for (Path path : paths) {
                Files.delete(path);
            }
        }
        Files.createDirectories(directory);
    }
}
