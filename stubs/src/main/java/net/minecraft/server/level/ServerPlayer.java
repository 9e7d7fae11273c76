// Stand-in of the host API (Minecraft): a player on the server, with its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /** connection: null until the player is connected (see ServerGamePacketListenerImpl). */
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** serverLevel. */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    /** getServer. */
    public MinecraftServer m_20194_() { return server; }

    /** trackChunk: sends the chunk packet to this player. */
    public void m_184135_(ChunkPos pos, Packet<?> packet) {
        if (f_8906_ != null) f_8906_.m_9829_(packet);
    }
}
