// Stand-in for KubeJS 6's EventJS: the base of every event posted to scripts.
package dev.latvian.mods.kubejs.event;

public class EventJS {
}
