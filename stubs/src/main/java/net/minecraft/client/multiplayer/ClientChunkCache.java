// Stand-in of the host API (Minecraft): the client level's chunks as the server sent them.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) { this.level = level; }

    /** getLevel. */
    public ClientLevel m_7653_() { return level; }

    /** replaceWithPacketData: the column's chunk is replaced by the one the packet describes. */
    public LevelChunk m_194116_(int x, int z, FriendlyByteBuf buf, CompoundTag heightmaps,
                                Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z));
        chunk.m_187971_(buf, heightmaps, blockEntities);
        level.putChunk(chunk);
        return chunk;
    }

    /** getChunk: the held chunk; for a missing one the empty chunk when load is asked, else null. */
    public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = level.chunkNow(x, z);
        if (chunk != null) return chunk;
        return load ? new EmptyLevelChunk(level, new ChunkPos(x, z)) : null;
    }
}
