// Stand-in of the host API (Minecraft): the server level's loaded chunks.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {
    private final ServerLevel level;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** getChunkNow: the loaded chunk or null. */
    public LevelChunk m_7131_(int cx, int cz) { return level.chunkNow(cx, cz); }
    /** hasChunk. */
    public boolean m_5563_(int cx, int cz) { return level.chunkNow(cx, cz) != null; }
    /** getLightEngine. */
    public LevelLightEngine m_7827_() { return lightEngine; }
}
