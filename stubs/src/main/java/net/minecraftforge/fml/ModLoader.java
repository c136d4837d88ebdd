// Stand-in for Forge 47's ModLoader: finds the mods on the class path, constructs them, registers their subscribers.
package net.minecraftforge.fml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.packs.PathPackResources;
import net.minecraftforge.common.MinecraftForge;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private ModLoader() {
    }

    /** Scans the class files of each root with META-INF/mods.toml (no class is loaded for it); returns the roots. */
    public static List<Path> loadMods() throws ReflectiveOperationException, IOException {
        List<Path> roots = PathPackResources.classPathRoots("META-INF/mods.toml");
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        for (Path root : roots) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                    ClassNode node = new ClassNode();
                    new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                        if (MOD.equals(annotation.desc)) {
                            mods.add(node.name.replace('/', '.'));
                        } else if (SUBSCRIBER.equals(annotation.desc) && onClientForgeBus(annotation)) {
                            subscribers.add(node.name.replace('/', '.'));
                        }
                    }
                }
            }
        }
        for (String mod : mods) {
            LOGGER.info("Constructing mod {}", mod);
            // Uses the no-argument constructor and fires no lifecycle events, such as common
            // setup, which Forge posts on the mod bus after construction.
            Class.forName(mod).getDeclaredConstructor().newInstance();
        }
        for (String subscriber : subscribers) {
            MinecraftForge.EVENT_BUS.register(Class.forName(subscriber));
        }
        return roots;
    }

    /** The game bus (the mod bus is not modelled), on the client side (the default is both sides). */
    private static boolean onClientForgeBus(AnnotationNode annotation) {
        boolean client = true;
        boolean forgeBus = true;
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            Object value = annotation.values.get(i + 1);
            if ("bus".equals(annotation.values.get(i))) {
                forgeBus = "FORGE".equals(((String[]) value)[1]);
            } else if ("value".equals(annotation.values.get(i))) {
                client = ((List<?>) value).stream().anyMatch(dist -> "CLIENT".equals(((String[]) dist)[1]));
            }
        }
        return client && forgeBus;
    }
}
