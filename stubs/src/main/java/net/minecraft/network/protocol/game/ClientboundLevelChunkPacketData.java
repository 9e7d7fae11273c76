// Stand-in of the host API (Minecraft): a chunk's blocks as sent to a client (count, then packed pos and state id each).
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkPacketData {
    /** Receives the block entities of a chunk (none are sent by this stand-in). */
    public interface BlockEntityTagOutput {
    }

    private final byte[] buffer;
    private final CompoundTag heightmaps = new CompoundTag();

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(chunk.blocks().size());
        for (Map.Entry<BlockPos, BlockState> e : chunk.blocks().entrySet()) {
            buf.writeLong(e.getKey().m_121878_());
            buf.m_130130_(Block.m_49956_(e.getValue()));
        }
        buffer = new byte[buf.readableBytes()];
        buf.readBytes(buffer);
    }

    /** getReadBuffer: a fresh reader over the written bytes. */
    public FriendlyByteBuf m_195652_() { return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer)); }
    /** getHeightmaps. */
    public CompoundTag m_195651_() { return heightmaps; }
    /** getBlockEntitiesTagsConsumer. */
    public Consumer<BlockEntityTagOutput> m_195658_(int chunkX, int chunkZ) { return output -> { }; }
}
