// Stand-in of the host API (Minecraft): the inputs of a block ray clip.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    /** Which block shape the ray meets. */
    public enum Block { COLLIDER, OUTLINE, VISUAL }
    /** Which fluids the ray meets (any non-empty fluid counts as a full cube). */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid;
    }

    /** getFrom / getTo. */
    public Vec3 m_45702_() { return from; }
    public Vec3 m_45693_() { return to; }

    /** getBlockShape. */
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.COLLIDER ? state.m_60812_(level, pos) : state.m_60808_(level, pos);
    }

    /** getFluidShape. */
    public VoxelShape m_45698_(BlockState state) {
        return fluid == Fluid.NONE || state.m_60819_().m_76178_() ? VoxelShape.empty() : VoxelShape.block();
    }
}
