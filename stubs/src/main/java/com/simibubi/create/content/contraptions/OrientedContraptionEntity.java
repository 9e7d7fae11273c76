// Stand-in of another mod's API (Create): a contraption turned by a yaw (about Y) and a pitch (about Z), in degrees.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class OrientedContraptionEntity extends AbstractContraptionEntity {
    public float yaw;
    public float pitch;

    public OrientedContraptionEntity(EntityType<?> type, Level level, Contraption contraption) {
        super(type, level, contraption);
    }

    @Override protected Vec3 applyRotation(Vec3 v, float partialTicks) { return turn(v, rotation()); }

    @Override protected Vec3 reverseRotation(Vec3 v, float partialTicks) { return turn(v, rotation().conjugate()); }

    private Quaterniond rotation() {
        return new Quaterniond().rotateY(Math.toRadians(yaw)).rotateZ(Math.toRadians(pitch));
    }

    private static Vec3 turn(Vec3 v, Quaterniond q) {
        Vector3d r = q.transform(new Vector3d(v.f_82479_, v.f_82480_, v.f_82481_));
        return new Vec3(r.x, r.y, r.z);
    }
}
