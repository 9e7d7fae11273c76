// Stand-in of the host API (Minecraft): a world: chunks of block states, a list of entities, a game clock.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements BlockGetter {
    /** OVERWORLD. */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    /** isClientSide. */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** isClientSide. */
    public boolean m_5776_() { return f_46443_; }

    /** dimension. */
    public ResourceKey<Level> m_46472_() { return dimension; }
    /** getGameTime. */
    public long m_46467_() { return gameTime; }

    /** players. */
    public abstract List<? extends Player> m_6907_();

    // ---- chunks and blocks ----

    /** The loaded chunk at a column, or null. */
    public LevelChunk chunkNow(int cx, int cz) { return chunks.get(ChunkPos.m_45589_(cx, cz)); }

    /** Loads (creates empty) the chunk at a column. */
    public LevelChunk loadChunk(int cx, int cz) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(cx, cz), k -> new LevelChunk(this, new ChunkPos(cx, cz)));
    }

    /** Puts a chunk in place of whatever the column held. */
    public void putChunk(LevelChunk chunk) { chunks.put(chunk.m_7697_().m_45588_(), chunk); }

    public LevelChunk unloadChunk(int cx, int cz) { return chunks.remove(ChunkPos.m_45589_(cx, cz)); }

    @Override public BlockState m_8055_(BlockPos pos) {
        LevelChunk chunk = chunkNow(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    /** setBlockAndUpdate: loads the chunk if needed. */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        loadChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_6978_(pos, state, false);
        return true;
    }

    /** getFluidState. */
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** getMinSection / getMaxSection (build height -64..320). */
    public int m_151560_() { return -4; }
    public int m_151561_() { return 20; }

    /**
     * clip: walks the blocks the segment crosses in order ({@link BlockGetter#m_151361_}) and returns the first hit on
     * a block's shape (collision or outline, as the context says), else a miss at the end point.
     */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        return BlockGetter.m_151361_(from, to, ctx, (c, pos) -> {
            BlockState state = m_8055_(pos);
            return nearer(c.m_45694_(state, this, pos).m_83220_(from, to, pos), c.m_45698_(state).m_83220_(from, to, pos), from);
        }, c -> miss(from, to));
    }

    private static BlockHitResult nearer(BlockHitResult a, BlockHitResult b, Vec3 from) {
        if (a == null) return b;
        if (b == null) return a;
        return a.m_82450_().m_82557_(from) <= b.m_82450_().m_82557_(from) ? a : b;
    }

    private static BlockHitResult miss(Vec3 from, Vec3 to) {
        Vec3 d = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, Direction.m_122372_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274446_(to));
    }

    // ---- entities ----

    /** addFreshEntity: posts EntityJoinLevelEvent. */
    public boolean m_7967_(Entity entity) {
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        entities.add(entity);
        return true;
    }

    /** getEntitiesOfClass: entities of the class whose box meets the area. */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(area)) out.add(type.cast(e));
        }
        return out;
    }

    /** One game tick: the clock advances, live entities tick, removed ones leave the list. */
    public void tick() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.m_213877_()) e.m_8119_();
        }
        entities.removeIf(Entity::m_213877_);
    }
}
