// Stand-in of another mod's API (Valkyrien Skies): the ship queries on a level.
package org.valkyrienskies.mod.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.primitives.AABBi;
import org.valkyrienskies.core.api.ships.QueryableShipData;
import org.valkyrienskies.core.api.ships.Ship;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class VSGameUtilsKt {
    /** The shipyard: blocks at |x| or |z| from here out; ships' blocks live there. */
    public static final double SHIPYARD_START = 27_000_000;

    private static final Map<Level, QueryableShipData> SHIPS = new WeakHashMap<>();

    /** The level's ships (add one to put it in the level). */
    public static synchronized QueryableShipData getAllShips(Level level) {
        return SHIPS.computeIfAbsent(level, l -> new QueryableShipData());
    }

    /** The ship whose claim (the chunk columns under its shipyard bounds) holds pos, or null. */
    public static Ship getShipManagingPos(Level level, BlockPos pos) {
        int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
        for (Ship s : getAllShips(level)) {
            AABBi b = s.getShipAABB();
            if (cx >= b.minX() >> 4 && cx <= b.maxX() >> 4 && cz >= b.minZ() >> 4 && cz <= b.maxZ() >> 4) return s;
        }
        return null;
    }

    /** Ships whose world bounds (the shipyard block bounds carried to the world) meet the box. */
    public static Iterable<Ship> getShipsIntersecting(Level level, AABB box) {
        List<Ship> out = new ArrayList<>();
        for (Ship s : getAllShips(level)) if (worldBounds(s).m_82381_(box)) out.add(s);
        return out;
    }

    public static boolean isBlockInShipyard(Level level, double x, double y, double z) {
        return Math.abs(x) >= SHIPYARD_START || Math.abs(z) >= SHIPYARD_START;
    }

    private static AABB worldBounds(Ship s) {
        AABBi b = s.getShipAABB();
        Matrix4dc m = s.getTransform().getShipToWorld();
        AABB out = null;
        for (int i = 0; i < 8; i++) {
            Vector3d c = m.transformPosition(new Vector3d((i & 1) == 0 ? b.minX() : b.maxX() + 1,
                    (i & 2) == 0 ? b.minY() : b.maxY() + 1, (i & 4) == 0 ? b.minZ() : b.maxZ() + 1));
            AABB p = new AABB(c.x, c.y, c.z, c.x, c.y, c.z);
            out = out == null ? p : out.m_82367_(p);
        }
        return out;
    }

    private VSGameUtilsKt() {}
}
