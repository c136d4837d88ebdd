// Stand-in for KubeJS 6's ScriptType: which scripts folder a script comes from.
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    STARTUP("startup_scripts"),
    SERVER("server_scripts"),
    CLIENT("client_scripts");

    public final String folder;

    ScriptType(String folder) {
        this.folder = folder;
    }
}
