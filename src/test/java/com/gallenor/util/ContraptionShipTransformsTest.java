/*
 * Builds contraptions with ContraptionFixture and ships with the ship helper, then checks that
 * points map between local, shipyard and world frames in both directions against hand-traced
 * values. Each test first calls mods: the first flag turns on the Create paths and the second the
 * ship paths. The last test registers the same fixtures with both flags off and expects every
 * lookup to give null, -1 or its input back.
 */
package com.gallenor.util;

import static com.gallenor.util.ContraptionFixture.PLATE;
import static com.gallenor.util.ContraptionFixture.contraption;
import static com.gallenor.util.ContraptionFixture.mods;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.client.VSClientCompat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.primitives.AABBi;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/** Contraption and ship transforms through ContraptionCompat, VSCompat and VSClientCompat. */
class ContraptionShipTransformsTest {
    /** A shipyard block of the test ship, and where the ship's transform puts its centre. */
    private static final Vec3 SHIPYARD_POINT = new Vec3(27_000_010.5, 8.5, 27_000_008.5);
    /**
     * Traced: SHIPYARD_POINT minus the ship centre (27_000_008, 8, 27_000_008) is (2.5, 0.5, 0.5);
     * turning 90 degrees about Y makes the new x the old z and the new z minus the old x, giving
     * (0.5, 0.5, -2.5); adding (100, 70, 50) gives (100.5, 70.5, 47.5).
     */
    private static final Vec3 SHIPYARD_POINT_IN_WORLD = new Vec3(100.5, 70.5, 47.5);

    @AfterEach
    void unload() {
        mods(false, false);
    }

    /**
     * The null check runs first, so a missing result fails with the message rather than a
     * NullPointerException.
     */
    private static void assertNear(Vec3 expected, Vec3 actual) {
        assertTrue(actual != null && expected.m_82554_(actual) < 1e-6, () -> "expected " + expected + " but was " + actual);
    }

    /** Ship 7: shipyard blocks 27e6..27e6+15, its centre placed at (100, 70, 50), turned 90 degrees about Y. */
    private static Ship ship(Level level) {
        // The box holds the shipyard blocks the ship owns; the transform takes the ship's centre
        // in the world, the same centre in shipyard coordinates, the rotation and a scale of 1.
        Ship ship = new Ship(7, new AABBi(27_000_000, 0, 27_000_000, 27_000_015, 15, 27_000_015),
                new ShipTransform(new Vector3d(100, 70, 50), new Vector3d(27_000_008, 8, 27_000_008),
                        new Quaterniond().rotateY(Math.toRadians(90)), 1));
        // The lookups below find the ship through this list; the client test registers a second
        // ship in its own level.
        VSGameUtilsKt.getAllShips(level).add(ship);
        return ship;
    }

    @Test
    void turnedAndMovedContraptionMapsPointsBothWaysAndFindsItsCells() {
        mods(true, false);
        ServerLevel level = ContraptionFixture.level();
        // Yaw 90 turns local +X to world -Z about the centre of local block 0,0,0.
        Entity e = contraption(level, new Vec3(10, 64, -3), 90, 0,
                new BlockPos(0, 0, 0), new BlockPos(1, 0, 0), new BlockPos(2, 0, 0));

        // Local (2.5, 0.5, 0.5) is 2 blocks along +X from the centre of cell 0,0,0; the yaw turns
        // that into 2 blocks along -Z from the centre's world spot (10.5, 64.5, -2.5), giving z
        // -4.5.
        assertNear(new Vec3(10.5, 64.5, -4.5), ContraptionCompat.localToWorld(e, new Vec3(2.5, 0.5, 0.5), 1f));
        assertNear(new Vec3(2.5, 0.5, 0.5), ContraptionCompat.worldToLocal(e, new Vec3(10.5, 64.5, -4.5), 1f));

        // The same turn puts cell 2,0,0 in world block (10, 64, -5).
        assertSame(PLATE.m_49966_(), ContraptionCompat.blockStateAt(level, new BlockPos(10, 64, -5)));
        assertEquals(new BlockPos(2, 0, 0), ContraptionCompat.localPosAt(e, new Vec3(10.5, 64.5, -4.5)));
        // Where the unturned contraption's last cell would be there is nothing.
        assertNull(ContraptionCompat.blockStateAt(level, new BlockPos(12, 64, -3)));

        // A ray along the turned row (world -Z) meets cell 0,0,0 first, on its south face.
        ContraptionCompat.ContraptionHit hit = ContraptionCompat.raycast(level,
                new Vec3(10.5, 64.5, 5), new Vec3(10.5, 64.5, -10));
        // Cell 0,0,0 spans world z -3 to -2, so a ray coming from z 5 enters it at z -2 through
        // its +Z (south) face, before it can reach cells 1 and 2.
        assertEquals(new BlockPos(0, 0, 0), hit.localPos());
        assertEquals(new BlockPos(10, 64, -3), hit.worldPos());
        assertEquals(Direction.SOUTH, hit.direction());
        assertNear(new Vec3(10.5, 64.5, -2), hit.hitLocation());
        assertSame(PLATE.m_49966_(), hit.state());
    }

    @Test
    void shipyardPointsMapToWorldAndBack() {
        mods(true, true);
        ServerLevel level = ContraptionFixture.level();
        Ship ship = ship(level);

        assertTrue(VSCompat.isShipyardCoordinate(SHIPYARD_POINT));
        assertFalse(VSCompat.isShipyardCoordinate(SHIPYARD_POINT_IN_WORLD));
        assertNear(SHIPYARD_POINT_IN_WORLD, VSCompat.toWorldCoordinates(level, SHIPYARD_POINT));
        // The block position made from SHIPYARD_POINT picks the ship whose frame the world point
        // is mapped back into.
        assertNear(SHIPYARD_POINT, VSCompat.toShipCoordinates(level, BlockPos.m_274446_(SHIPYARD_POINT), SHIPYARD_POINT_IN_WORLD));
        // A world point is no shipyard point: unchanged.
        assertSame(SHIPYARD_POINT_IN_WORLD, VSCompat.toWorldCoordinates(level, SHIPYARD_POINT_IN_WORLD));

        assertSame(ship, VSCompat.shipById(level, 7));
        assertEquals(7, VSCompat.shipId(VSCompat.shipManaging(level, BlockPos.m_274446_(SHIPYARD_POINT))));
        assertEquals(new Vec3(27_000_000, 0, 27_000_000), VSCompat.shipAABBMin(ship));
        assertSame(ship, VSCompat.shipMountedAt(level, SHIPYARD_POINT_IN_WORLD));

        // A contraption built on the ship: Create's frame is the shipyard, the ship carries it to the world.
        Entity onShip = contraption(level, new Vec3(27_000_004, 9, 27_000_004), 0, 0, new BlockPos(0, 0, 0));
        // Local (0.5, 0.5, 0.5) is shipyard (27_000_004.5, 9.5, 27_000_004.5), which is (-3.5,
        // 1.5, -3.5) from the ship centre; the turn makes that (-3.5, 1.5, 3.5), and adding (100,
        // 70, 50) gives (96.5, 71.5, 53.5).
        assertNear(new Vec3(96.5, 71.5, 53.5), ContraptionCompat.localToWorld(onShip, new Vec3(0.5, 0.5, 0.5), 1f));
        assertNear(new Vec3(0.5, 0.5, 0.5), ContraptionCompat.worldToLocal(onShip, new Vec3(96.5, 71.5, 53.5), 1f));

        // The client finds the ship of a recorded anchor and draws through its render transform.
        ClientLevel client = new ClientLevel(Level.f_46428_);
        Ship clientShip = ship(client);
        assertSame(clientShip, VSClientCompat.shipForReanchor(client, SHIPYARD_POINT_IN_WORLD, SHIPYARD_POINT));
        // The render transform must map the same pair of points as the ship's transform did above.
        assertNear(SHIPYARD_POINT_IN_WORLD, VSClientCompat.shipRenderLocalToWorld(clientShip, SHIPYARD_POINT));
        assertNear(SHIPYARD_POINT, VSClientCompat.shipRenderWorldToLocal(clientShip, SHIPYARD_POINT_IN_WORLD));
    }

    @Test
    void withCreateAndShipsAbsentTheFallbacksHold() {
        // The contraption and ship are still registered, yet every call must ignore them.
        mods(false, false);
        ServerLevel level = ContraptionFixture.level();
        contraption(level, new Vec3(10, 64, -3), 0, 0, new BlockPos(0, 0, 0));
        ship(level);

        assertNull(ContraptionCompat.blockStateAt(level, new BlockPos(10, 64, -3)));
        assertNull(ContraptionCompat.raycast(level, new Vec3(10.5, 70, -2.5), new Vec3(10.5, 60, -2.5)));
        assertFalse(CreateInteractiveBridge.available());

        assertNull(VSCompat.shipManaging(level, BlockPos.m_274446_(SHIPYARD_POINT)));
        assertNull(VSCompat.shipById(level, 7));
        assertEquals(-1, VSCompat.shipId(null));
        assertNull(VSCompat.shipAABBMin(null));
        assertFalse(VSCompat.isShipyardCoordinate(SHIPYARD_POINT));
        // With ships off, even a point in the shipyard range comes back as the same instance.
        assertSame(SHIPYARD_POINT, VSCompat.toWorldCoordinates(level, SHIPYARD_POINT));
        assertNull(VSCompat.toShipCoordinates(level, BlockPos.m_274446_(SHIPYARD_POINT), SHIPYARD_POINT_IN_WORLD));
        assertNull(VSClientCompat.shipForReanchor(new ClientLevel(Level.f_46428_), SHIPYARD_POINT_IN_WORLD, SHIPYARD_POINT));
    }
}
