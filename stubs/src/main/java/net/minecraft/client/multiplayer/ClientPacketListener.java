// Stand-in of the host API (Minecraft): the client's end of the connection: applies game packets to its level.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        connection.m_129505_(this);
    }

    /** getConnection. */
    public Connection m_104910_() { return connection; }

    /**
     * Minecraft first moves this onto the main thread and applies the packet's light data; this
     * stub does neither.
     */
    @Override
    public void m_183388_(ClientboundLevelChunkWithLightPacket packet) {
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ClientboundLevelChunkPacketData data = packet.m_195720_();
        int x = packet.m_195716_(), z = packet.m_195717_();
        level.m_7726_().m_194116_(x, z, data.m_195652_(), data.m_195651_(), data.m_195658_(x, z));
        level.m_171649_(new net.minecraft.world.level.ChunkPos(x, z));
    }
}
