// Stand-in of the host API (Minecraft): the profiler handed to reload steps (it records nothing here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** INSTANCE of the inactive profiler. */
    ProfilerFiller INACTIVE = new ProfilerFiller() { };
}
