// Stand-in of the host API (Forge): chunk events.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.eventbus.api.Event;

public class ChunkEvent extends Event {
    private final LevelChunk chunk;

    public ChunkEvent(LevelChunk chunk) { this.chunk = chunk; }

    public Level getLevel() { return chunk.m_62953_(); }

    /** A chunk was loaded (newChunk: it was just generated). */
    public static class Load extends ChunkEvent {
            public Load(LevelChunk chunk, boolean newChunk) {
            super(chunk);
        }
    }
}
