// Stand-in of the host API (Minecraft): a block shape as a list of boxes in block-local units (0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    /** Receives one box as min xyz, max xyz. */
    public interface DoubleLineConsumer {
        void consume(double x0, double y0, double z0, double x1, double y1, double z1);
    }

    /** isEmpty. */
    public boolean m_83281_() { return boxes.isEmpty(); }

    /** forAllBoxes. */
    public void m_83286_(DoubleLineConsumer action) {
        for (AABB b : boxes) action.consume(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
    }

    /** clip: the first box face the segment from..to enters, with the shape placed at pos; null on a miss. */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB box = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            double[] hit = AABB.slabOf(box, from, to);
            if (hit == null || hit[0] >= bestT) continue;
            bestT = hit[0];
            Vec3 at = from.m_165921_(to, hit[0]);
            if (hit[2] < 0) {
                // the segment starts inside the box
                Vec3 d = to.m_82546_(from);
                best = new BlockHitResult(at, Direction.m_122372_(-d.f_82479_, -d.f_82480_, -d.f_82481_), pos, true);
            } else {
                int axis = (int) hit[2];
                double s = hit[3];
                Direction face = switch (axis) {
                    case 0 -> s < 0 ? Direction.WEST : Direction.EAST;
                    case 1 -> s < 0 ? Direction.DOWN : Direction.UP;
                    default -> s < 0 ? Direction.NORTH : Direction.SOUTH;
                };
                best = new BlockHitResult(at, face, pos, false);
            }
        }
        return best;
    }
}
