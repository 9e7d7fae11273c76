// Stand-in of the host API (Minecraft): the server's end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketListener {
    /** connection. */
    public final Connection f_9742_;
    /** player. */
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
        connection.m_129505_(this);
    }

    /** send: reaches the client end of the connection. */
    public void m_9829_(Packet<?> packet) { f_9742_.m_129512_(packet); }
}
