// Stand-in for Minecraft 1.20.1's ProfilerFiller: the profiler reload listeners report to.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();
}
