// Stand-in of the host API (Minecraft): something the data reload runs (here in one step, on the calling thread).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Reads what it needs from the data packs and applies it. */
    void reload(ResourceManager manager);
}
