// Stand-in of the host API (Minecraft): the packet that sends a chunk column to a client.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;
    private final ClientboundLevelChunkPacketData chunkData;

    /**
     * The light engine and bit sets are ignored; the game's packet also carries light data.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.x = chunk.m_7697_().f_45578_;
        this.z = chunk.m_7697_().f_45579_;
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
    }

    /** getX / getZ / getChunkData. */
    public int m_195716_() { return x; }
    public int m_195717_() { return z; }
    public ClientboundLevelChunkPacketData m_195720_() { return chunkData; }

    @Override public void m_5797_(ClientGamePacketListener listener) { listener.m_183388_(this); }
}
