// Stand-in for KubeJS 6's EventGroup: named events that scripts see as one global object.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Unlike KubeJS, which ties a startup event's handler to startup scripts, this stub ignores the
 * type supplier and lets a script of any type add to the handler.
 */
public class EventGroup {
    private static final Map<String, EventGroup> REGISTERED = new LinkedHashMap<>();
    public final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    public EventHandler startup(String name, Supplier<Class<? extends EventJS>> type) {
        return add(name);
    }

    /**
     * This also ignores the type supplier, and the handler is not limited to server scripts as it
     * is in KubeJS.
     */
    public EventHandler server(String name, Supplier<Class<? extends EventJS>> type) {
        return add(name);
    }

    private EventHandler add(String event) {
        EventHandler handler = new EventHandler();
        handlers.put(event, handler);
        return handler;
    }

    /** Makes the group a global of every script scope, under its name. */
    public void register() {
        synchronized (REGISTERED) {
            REGISTERED.put(name, this);
        }
    }

    public static List<EventGroup> registered() {
        synchronized (REGISTERED) {
            return List.copyOf(REGISTERED.values());
        }
    }

    public static void clearHandlers(ScriptType type) {
        registered().forEach(group -> group.handlers.values().forEach(handler -> handler.clear(type)));
    }

    /** The script-side object: each event is a function taking the handler, registered for the running script's type. */
    public Scriptable toJS(Context cx, Scriptable scope, ScriptType type, String file) {
        Scriptable object = cx.newObject(scope);
        handlers.forEach((event, handler) -> ScriptableObject.putProperty(object, event, new LambdaFunction(scope, event, 1, (c, s, thisObj, args) -> {
            if (args.length == 0 || !(args[0] instanceof Function function)) {
                throw ScriptRuntime.typeError(name + "." + event + " expects a function");
            }
            handler.add(type, function, scope, file);
            return Undefined.instance;
        })));
        return object;
    }
}
