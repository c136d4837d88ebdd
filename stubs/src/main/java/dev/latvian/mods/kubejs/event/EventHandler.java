// Stand-in for KubeJS 6's EventHandler: one event's script handlers, called in registration order.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class EventHandler {
    private final List<Handler> handlers = new ArrayList<>();

    EventHandler() {
    }

    synchronized void add(ScriptType type, Function function, Scriptable scope, String file) {
        handlers.add(new Handler(type, function, scope, file));
    }

    synchronized void clear(ScriptType type) {
        handlers.removeIf(handler -> handler.type == type);
    }

    /** Calls every handler of the type with the event; a failing handler is logged and the rest still run. */
    public void post(ScriptType type, EventJS event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(handlers);
        }
        Context cx = ScriptManager.enter();
        try {
            for (Handler handler : snapshot) {
                if (handler.type == type) {
                    try {
                        handler.function.call(cx, handler.scope, handler.scope, new Object[]{Context.javaToJS(event, handler.scope, cx)});
                    } catch (Exception exception) {
                        ScriptManager.logError(handler.file, exception);
                    }
                }
            }
        } finally {
            Context.exit();
        }
    }

    private record Handler(ScriptType type, Function function, Scriptable scope, String file) {
    }
}
