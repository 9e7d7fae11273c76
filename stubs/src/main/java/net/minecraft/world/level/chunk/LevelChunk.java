// Stand-in of the host API (Minecraft): a chunk column: the non-air block states inside it.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps non-air states in a map keyed by position, not in sections as Minecraft does, and ignores
 * the level it is given.
 */
public class LevelChunk {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) { this.pos = pos; }

    /** getPos. */
    public ChunkPos m_7697_() { return pos; }

    /** getBlockState. */
    public BlockState m_8055_(BlockPos p) {
        BlockState s = blocks.get(p);
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }

    /** setBlockState: returns the previous state. */
    public BlockState m_6978_(BlockPos p, BlockState state, boolean moved) {
        // Returns the old state even when it equals the new one, unlike Minecraft, which returns
        // null then.
        BlockState old = m_8055_(p);
        if (state.m_60795_()) blocks.remove(p.m_7949_());
        else blocks.put(p.m_7949_(), state);
        return old;
    }

    public Map<BlockPos, BlockState> blocks() { return blocks; }

    /** replaceWithPacketData: reads the blocks the chunk packet wrote (count, then packed pos and state id each). */
    public void m_187971_(FriendlyByteBuf buf, CompoundTag heightmaps,
                          Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        blocks.clear();
        int n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            BlockPos p = BlockPos.m_122022_(buf.readLong());
            BlockState state = Block.m_49803_(buf.m_130242_());
            if (state != null && !state.m_60795_()) blocks.put(p, state);
        }
    }

    @Override public String toString() { return "LevelChunk" + pos; }
}
