// Stand-in of the host API (Minecraft): the client's handler of game packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    /** handleLevelChunkWithLight. */
    void m_183388_(ClientboundLevelChunkWithLightPacket packet);
}
