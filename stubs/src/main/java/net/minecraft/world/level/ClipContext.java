// Stand-in of the host API (Minecraft): the inputs of a block ray clip.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    /** Which block shape the ray meets. */
    public enum Block { COLLIDER }
    /** Which fluids the ray meets: none. */
    public enum Fluid { NONE }

    private final Vec3 from, to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to;
    }

    /** getFrom / getTo. */
    public Vec3 m_45702_() { return from; }
    public Vec3 m_45693_() { return to; }

    /** getBlockShape. */
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60812_(level, pos);
    }

    /** getFluidShape. */
    public VoxelShape m_45698_(BlockState state) {
        return VoxelShape.empty();
    }
}
