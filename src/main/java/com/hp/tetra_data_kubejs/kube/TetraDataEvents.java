package com.hp.tetra_data_kubejs.kube;

import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;

/**
 * Scripts reach these as TetraDataEvents.register (startup scripts) and TetraDataEvents.queue (server scripts).
 */
public interface TetraDataEvents {
    EventGroup GROUP = EventGroup.of("TetraDataEvents");
    EventHandler REGISTER = GROUP.startup("register", () -> TetraDataRegistryEventJS.class);
    EventHandler QUEUE = GROUP.server("queue", () -> TetraDataRegistryEventJS.class);
}
