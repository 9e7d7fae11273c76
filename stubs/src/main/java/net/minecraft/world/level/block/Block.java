// Stand-in of the host API (Minecraft): a block type with one state and a shape (full cube unless given).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    /** Every block state by its numeric id (the id the network sends). */
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();

    private final BlockState defaultState;

    /** A full-cube block. */
    public Block() { this(VoxelShape.block()); }

    public Block(VoxelShape shape) { this(shape, shape); }

    public Block(VoxelShape shape, VoxelShape collisionShape) { this(shape, collisionShape, Fluids.f_76191_); }

    /** A block holding a fluid (water: empty shapes, fluid WATER). */
    public Block(VoxelShape shape, VoxelShape collisionShape, Fluid fluid) {
        synchronized (STATES_BY_ID) {
            this.defaultState = new BlockState(this, STATES_BY_ID.size(), shape, collisionShape, fluid.m_76145_());
            STATES_BY_ID.add(defaultState);
        }
    }

    /** defaultBlockState. */
    public BlockState m_49966_() { return defaultState; }

    /** stateById: null for an unknown id. */
    public static BlockState m_49803_(int id) {
        synchronized (STATES_BY_ID) {
            return id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : null;
        }
    }

    /** getId. */
    public static int m_49956_(BlockState state) { return state == null ? 0 : state.id(); }

    /** getName: the translatable name "block.ns.path". */
    public net.minecraft.network.chat.MutableComponent m_49954_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return Component.m_237115_(id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_());
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}"; }
}
