// Stand-in of another mod's API (Create): an entity carrying a contraption; its frame is its rotation and position.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    /** Contraptions turn about the centre of local block 0,0,0. */
    private static final Vec3 ROTATION_OFFSET = new Vec3(0.5, 0.5, 0.5);

    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level, Contraption contraption) {
        super(type, level);
        this.contraption = contraption;
    }

    public Contraption getContraption() { return contraption; }

    /** Contraption-local → world: turned about the rotation offset, then carried to the entity's position. */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        return applyRotation(localVec.m_82546_(ROTATION_OFFSET), partialTicks).m_82549_(ROTATION_OFFSET).m_82549_(m_20182_());
    }

    /** World → contraption-local, the inverse of {@link #toGlobalVector}. */
    public Vec3 toLocalVector(Vec3 globalVec, float partialTicks) {
        return reverseRotation(globalVec.m_82546_(m_20182_()).m_82546_(ROTATION_OFFSET), partialTicks).m_82549_(ROTATION_OFFSET);
    }

    protected abstract Vec3 applyRotation(Vec3 localPos, float partialTicks);

    protected abstract Vec3 reverseRotation(Vec3 localPos, float partialTicks);
}
