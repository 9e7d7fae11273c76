// Stand-in of the host API (Minecraft): the all-air chunk a client cache hands out for a missing column.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos) { super(level, pos); }

    @Override public BlockState m_6978_(BlockPos p, BlockState state, boolean moved) { return null; }
}
