// Stand-in of the host API (Forge): chunk events.
package net.minecraftforge.event.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.eventbus.api.Event;

public class ChunkEvent extends Event {
    /** A chunk was loaded (newChunk: it was just generated). */
    public static class Load extends ChunkEvent {
            public Load(LevelChunk chunk, boolean newChunk) {
        }
    }
}
