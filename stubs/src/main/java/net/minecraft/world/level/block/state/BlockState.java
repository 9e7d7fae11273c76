// Stand-in of the host API (Minecraft): a block state: its block, numeric id and shapes.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One fixed state per block here, with shapes that ignore the level and position passed in; in
 * Minecraft a block may have many states whose shapes can depend on placement.
 */
public class BlockState {
    private final Block block;
    private final int id;
    private final VoxelShape shape;
    private final VoxelShape collisionShape;
    private final FluidState fluid;

    public BlockState(Block block, int id, VoxelShape shape, VoxelShape collisionShape, FluidState fluid) {
        this.block = block; this.id = id; this.shape = shape; this.collisionShape = collisionShape; this.fluid = fluid;
    }

    public int id() { return id; }

    /** getBlock. */
    public Block m_60734_() { return block; }
    /** isAir. */
    public boolean m_60795_() { return block == Blocks.f_50016_; }
    /** hasBlockEntity. */
    public boolean m_155947_() { return block instanceof EntityBlock; }
    /** getFluidState. */
    public FluidState m_60819_() { return fluid; }
    /** is(tag): membership as the last tag reload bound it. */
    public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.isInTag(block, tag); }
    /** getShape (outline). */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return shape; }
    /** getCollisionShape. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return collisionShape; }

    @Override public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(block) + "}"; }
}
