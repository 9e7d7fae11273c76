package com.gallenor.util;

import com.gallenor.config.TBConfig;
import com.gallenor.data.IgnoredBlockManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared "pass through an ignored block" behavior for code that consumes a vanilla
 * {@link BlockHitResult}.
 *
 * <p>If the hit block is ignored, the hit is moved to just past the block's other face along the
 * hit's approach direction. The returned {@link BlockHitResult} always reports not being inside a
 * block.
 */
public final class IgnoredBlockSkip {
    private IgnoredBlockSkip() {}

    /**
     * @return {@code hit} unchanged if it isn't a block, its block isn't currently ignored, or
     *         ignored-block pass-through is disabled; otherwise a new {@link BlockHitResult}
     *         positioned just past the ignored block along the same approach direction, with
     *         {@code insideBlock == false}.
     */
    public static BlockHitResult skipPastIgnored(Level level, BlockHitResult hit) {
        // Misses and entity hits pass through untouched.
        if (hit.m_6662_() != HitResult.Type.BLOCK) return hit;
        if (!TBConfig.ENABLED.get()) return hit;
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        if (!IgnoredBlockManager.INSTANCE.isIgnored(state)) return hit;

        // The reverse of the hit face's normal points into the block, as a unit vector. A hit on
        // the top face gives (0, -1, 0).
        Vec3 dir = Vec3.m_82528_(hit.m_82434_().m_122424_().m_122436_());
        // Fallback exit 1.05 blocks in, kept when the shape check below is skipped or the clip
        // finds nothing.
        Vec3 pastPoint = hit.m_82450_().m_82549_(dir.m_82490_(1.05)); // just past where we already know it hit
        VoxelShape shape = state.m_60812_(level, pos);
        if (!shape.m_83281_()) {
            // Clip backwards from beyond the block to find where the ray exits the shape on the
            // far side.
            BlockHitResult exit = shape.m_83220_(
                    hit.m_82450_().m_82549_(dir.m_82490_(2.0)),
                    hit.m_82450_().m_82549_(dir.m_82490_(0.001)),
                    pos);
            if (exit != null) pastPoint = exit.m_82450_();
        }
        // The extra 0.05 keeps the new hit off the block's own surface.
        return new BlockHitResult(pastPoint.m_82549_(dir.m_82490_(0.05)), hit.m_82434_(), pos, false);
    }
}
