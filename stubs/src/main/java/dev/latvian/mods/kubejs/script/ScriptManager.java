// Stand-in for KubeJS 6's ScriptManager: runs one folder's scripts with Rhino, each file in its own context.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.event.EventGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScriptManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("KubeJS");
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            WrapFactory wrapFactory = new WrapFactory();
            wrapFactory.setJavaPrimitiveWrap(false);
            cx.setWrapFactory(wrapFactory);
            return cx;
        }
    };

    private ScriptManager() {
    }

    /** Drops the type's handlers, then runs kubejs/<type folder>/*.js in file-name order. */
    public static void load(ScriptType type) {
        EventGroup.clearHandlers(type);
        Path folder = FMLPaths.GAMEDIR.get().resolve("kubejs").resolve(type.folder);
        if (!Files.isDirectory(folder)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> stream = Files.list(folder)) {
            // Only files directly in the folder are read here, in path order, while KubeJS also
            // reads subfolders and orders files by their priority header.
            files = stream.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".js")).sorted().toList();
        } catch (IOException exception) {
            LOGGER.error("[kubejs] Failed to list {}", folder, exception);
            return;
        }
        for (Path file : files) {
            String name = type.folder + "/" + file.getFileName();
            Context cx = enter();
            try {
                // Each file gets a fresh scope here, so one file's top-level names are not visible
                // in the next, whereas KubeJS 6 runs a folder's files in one shared scope.
                Scriptable scope = cx.initStandardObjects();
                EventGroup.registered().forEach(group -> ScriptableObject.putProperty(scope, group.name, group.toJS(cx, scope, type, name)));
                cx.evaluateString(scope, Files.readString(file), name, 1, null);
                LOGGER.info("[kubejs] Loaded script {}", name);
            } catch (Exception exception) {
                logError(name, exception);
            } finally {
                Context.exit();
            }
        }
    }

    /** Enters a Rhino context set up for scripts (ES6, interpreted, strings returned as JS strings). */
    public static Context enter() {
        return FACTORY.enterContext();
    }

    public static void logError(String file, Exception exception) {
        if (exception instanceof RhinoException rhino) {
            LOGGER.error("[kubejs] Error in {}#{}: {}", rhino.sourceName() == null ? file : rhino.sourceName(), rhino.lineNumber(), rhino.details(), rhino.getCause());
        } else {
            LOGGER.error("[kubejs] Error in {}", file, exception);
        }
    }
}
