// Stand-in of another mod's API (Valkyrien Skies): a ship's placement, shipyard <-> world.
package org.valkyrienskies.core.api.ships.properties;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public class ShipTransform {
    private final Matrix4d shipToWorld;
    private final Matrix4d worldToShip;

    /** world = positionInWorld + rotation * (scale * (shipyard - positionInShip)). */
    public ShipTransform(Vector3dc positionInWorld, Vector3dc positionInShip, Quaterniondc rotation, double scale) {
        shipToWorld = new Matrix4d().translate(positionInWorld).rotate(rotation).scale(scale)
                .translate(-positionInShip.x(), -positionInShip.y(), -positionInShip.z());
        worldToShip = new Matrix4d(shipToWorld).invertAffine();
    }

    public Matrix4dc getShipToWorld() { return shipToWorld; }
    public Matrix4dc getWorldToShip() { return worldToShip; }
}
