// Stand-in for Minecraft 1.20.1's PackRepository: the built-in mod pack and the world's datapack folders.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;

public class PackRepository {
    private final List<Path> modRoots;
    private final Path datapacks;
    private final Map<String, List<Path>> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(List<Path> modRoots, Path datapacks) {
        this.modRoots = modRoots;
        this.datapacks = datapacks;
    }

    /** reload(): rescans the packs; selected packs that are gone are dropped. */
    public synchronized void m_10506_() {
        available.clear();
        available.put("mod_resources", modRoots);
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> folders = Files.list(datapacks)) {
                // Only folders holding a pack.mcmeta become packs, each named file/ plus the
                // folder name; zip archives in the folder are not listed, unlike the game, whose
                // folder source lists them too.
                folders.filter(folder -> Files.isRegularFile(folder.resolve("pack.mcmeta"))).sorted()
                        .forEach(folder -> available.put("file/" + folder.getFileName(), List.of(folder)));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        selected.retainAll(available.keySet());
    }

    /** getSelectedIds() */
    public synchronized Collection<String> m_10523_() {
        return List.copyOf(selected);
    }

    /** getAvailableIds() */
    public synchronized Collection<String> m_10514_() {
        return List.copyOf(available.keySet());
    }

    public synchronized void setSelected(Collection<String> ids) {
        selected.clear();
        ids.stream().distinct().filter(available::containsKey).forEach(selected::add);
    }

    public synchronized List<PackResources> openAllSelected() {
        List<PackResources> packs = new ArrayList<>();
        selected.forEach(id -> packs.add(new PathPackResources(id, available.get(id))));
        return packs;
    }
}
