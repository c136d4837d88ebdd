// Stand-in for Minecraft 1.20.1's InactiveProfiler: a profiler that records nothing.
package net.minecraft.util.profiling;

public class InactiveProfiler implements ProfilerFiller {
    /** INSTANCE */
    public static final InactiveProfiler f_18554_ = new InactiveProfiler();

    private InactiveProfiler() {
    }

    @Override
    public void push(String name) {
    }

    @Override
    public void pop() {
    }
}
