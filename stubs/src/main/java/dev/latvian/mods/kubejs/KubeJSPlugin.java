// Stand-in for KubeJS 6's KubeJSPlugin: the hooks KubeJS calls on every plugin named in kubejs.plugins.txt.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;

public class KubeJSPlugin {
    public void registerEvents() {
    }

    public void initStartup() {
    }

    public void onServerReload() {
    }

    public void generateAssetJsons(AssetJsonGenerator generator) {
    }
}
