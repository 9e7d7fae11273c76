// Stand-in of another mod's API (Valkyrien Skies): a ship: its id, shipyard block bounds and placement.
package org.valkyrienskies.core.api.ships;

import org.joml.primitives.AABBi;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;

public class Ship {
    private final long id;
    private final AABBi shipAABB;
    private final ShipTransform transform;

    public Ship(long id, AABBi shipAABB, ShipTransform transform) {
        this.id = id; this.shipAABB = shipAABB; this.transform = transform;
    }

    public long getId() { return id; }
    public AABBi getShipAABB() { return shipAABB; }
    public ShipTransform getTransform() { return transform; }
    /** The client's frame-interpolated placement; a ship at rest renders where it is. */
    public ShipTransform getRenderTransform() { return transform; }
}
