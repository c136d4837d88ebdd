// Stand-in for Tetra 6's ConfigHandler: the config values the mod reads.
package se.mickelus.tetra;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConfigHandler {
    public static final AtomicBoolean moduleProgression = new AtomicBoolean(true);

    private ConfigHandler() {
    }
}
