// Stand-in of the host API (Minecraft): an axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        f_82288_ = Math.min(x1, x2); f_82289_ = Math.min(y1, y2); f_82290_ = Math.min(z1, z2);
        f_82291_ = Math.max(x1, x2); f_82292_ = Math.max(y1, y2); f_82293_ = Math.max(z1, z2);
    }
    public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }
    public AABB(Vec3 a, Vec3 b) { this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_); }

    /** ofSize: a box of the given extents around a centre. */
    public static AABB m_165882_(Vec3 c, double x, double y, double z) {
        return new AABB(c.f_82479_ - x / 2, c.f_82480_ - y / 2, c.f_82481_ - z / 2, c.f_82479_ + x / 2, c.f_82480_ + y / 2, c.f_82481_ + z / 2);
    }

    /** getXsize / getYsize / getZsize. */
    public double m_82362_() { return f_82291_ - f_82288_; }
    public double m_82376_() { return f_82292_ - f_82289_; }
    public double m_82385_() { return f_82293_ - f_82290_; }

    /** contains (max faces exclusive). */
    public boolean m_82390_(Vec3 p) {
        return p.f_82479_ >= f_82288_ && p.f_82479_ < f_82291_ && p.f_82480_ >= f_82289_ && p.f_82480_ < f_82292_
                && p.f_82481_ >= f_82290_ && p.f_82481_ < f_82293_;
    }
    /** inflate. */
    public AABB m_82400_(double d) { return new AABB(f_82288_ - d, f_82289_ - d, f_82290_ - d, f_82291_ + d, f_82292_ + d, f_82293_ + d); }
    /** minmax: the union of two boxes. */
    public AABB m_82367_(AABB o) {
        return new AABB(Math.min(f_82288_, o.f_82288_), Math.min(f_82289_, o.f_82289_), Math.min(f_82290_, o.f_82290_),
                Math.max(f_82291_, o.f_82291_), Math.max(f_82292_, o.f_82292_), Math.max(f_82293_, o.f_82293_));
    }
    /** move. */
    public AABB m_82386_(double x, double y, double z) { return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z); }
    /** intersects. */
    public boolean m_82381_(AABB o) {
        return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_ && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_
                && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_;
    }

    /** clip: the entry point of the segment from..to, by the slab method; empty if it misses. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double[] t = slabOf(this, from, to);
        return t == null ? Optional.empty() : Optional.of(from.m_165921_(to, t[0]));
    }

    /**
     * Segment from..to against a box: {tEnter, tExit, entry axis (0..2, -1 when from is inside), sign of the
     * entry face normal}, or null on a miss.
     */
    public static double[] slabOf(AABB box, Vec3 from, Vec3 to) {
        double[] o = { from.f_82479_, from.f_82480_, from.f_82481_ };
        double[] d = { to.f_82479_ - o[0], to.f_82480_ - o[1], to.f_82481_ - o[2] };
        double[] mn = { box.f_82288_, box.f_82289_, box.f_82290_ }, mx = { box.f_82291_, box.f_82292_, box.f_82293_ };
        double t0 = 0, t1 = 1, axis = -1, sign = 0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < mn[i] || o[i] > mx[i]) return null;
                continue;
            }
            double a = (mn[i] - o[i]) / d[i], b = (mx[i] - o[i]) / d[i];
            double s = -1;
            if (a > b) { double tmp = a; a = b; b = tmp; s = 1; }
            if (a > t0) { t0 = a; axis = i; sign = s; }
            if (b < t1) t1 = b;
            if (t0 > t1) return null;
        }
        return new double[] { t0, t1, axis, sign };
    }

    @Override public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
