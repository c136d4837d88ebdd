// Stand-in for Minecraft 1.20.1's PathPackResources: a pack read from folders (or a jar's file system).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Vanilla reads one root; this searches several in order, so getResource takes the first root
 * holding the file, while namespaces and listings merge all roots.
 */
public class PathPackResources implements PackResources {
    private final String id;
    private final List<Path> roots;

    public PathPackResources(String id, List<Path> roots) {
        this.id = id;
        this.roots = List.copyOf(roots);
    }

    /** The class-path roots (folders or jar file systems) that hold the given resource. */
    public static List<Path> classPathRoots(String resource) throws IOException {
        List<Path> found = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(resource))) {
            String location = url.toString();
            int separator = location.indexOf("!/");
            Path path = location.startsWith("jar:")
                    ? FileSystems.newFileSystem(Path.of(URI.create(location.substring(4, separator)))).getPath(location.substring(separator + 1))
                    : Path.of(URI.create(location));
            for (String ignored : resource.split("/")) {
                path = path.getParent();
            }
            found.add(path);
        }
        return found;
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new LinkedHashSet<>();
        for (Path root : roots) {
            Path dir = root.resolve(type.getDirectory());
            if (Files.isDirectory(dir)) {
                try (Stream<Path> children = Files.list(dir)) {
                    // Vanilla logs a warning for a folder whose name is not a valid namespace;
                    // here it is skipped without a message.
                    children.filter(Files::isDirectory).map(child -> child.getFileName().toString().replace("/", ""))
                            .filter(ResourceLocation::isValidNamespace).forEach(namespaces::add);
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
        }
        return namespaces;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        for (Path root : roots) {
            Path file = root.resolve(type.getDirectory()).resolve(id.m_135827_()).resolve(id.m_135815_());
            if (Files.isRegularFile(file)) {
                return () -> Files.newInputStream(file);
            }
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String folder, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
        for (Path root : roots) {
            Path base = root.resolve(type.getDirectory()).resolve(namespace);
            if (!Files.isDirectory(base.resolve(folder))) {
                continue;
            }
            try (Stream<Path> files = Files.walk(base.resolve(folder))) {
                files.filter(Files::isRegularFile).sorted().forEach(file -> {
                    ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + base.relativize(file).toString().replace('\\', '/'));
                    if (id != null) {
                        output.accept(id, () -> Files.newInputStream(file));
                    }
                });
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    @Override
    public String packId() {
        return id;
    }
}
