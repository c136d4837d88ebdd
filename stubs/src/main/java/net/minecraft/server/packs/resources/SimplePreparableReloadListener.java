// Stand-in for Minecraft 1.20.1's SimplePreparableReloadListener: prepare reads, apply keeps.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> {
    protected abstract T prepare(ResourceManager resourceManager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);

    /** What a server reload does with each listener, on one thread. */
    public void reload(ResourceManager resourceManager) {
        apply(prepare(resourceManager, InactiveProfiler.f_18554_), resourceManager, InactiveProfiler.f_18554_);
    }
}
