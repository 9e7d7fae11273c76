// Stand-in of the host API (Minecraft): an entity: id, uuid, type, level, position, motion, rotation, removal.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    /** Why an entity left its level. */
    public enum RemovalReason {
        DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER
    }

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private RemovalReason removalReason;
    private Entity vehicle;

    /** xo, yo, zo: position at the start of the tick (render interpolation). */
    public double f_19854_, f_19855_, f_19856_;
    /** xOld, yOld, zOld: previous position. */
    public double f_19790_, f_19791_, f_19792_;
    /** tickCount. */
    public int f_19797_;
    /** yRotO / xRotO: rotation at the start of the tick. */
    public float f_19859_, f_19860_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** getId / setId. */
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    /** getUUID / setUUID. */
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    /** getType. */
    public EntityType<?> m_6095_() { return type; }
    /** level. */
    public Level m_9236_() { return level; }

    /** position / getX / getY / getZ / blockPosition. */
    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }
    /** chunkPosition. */
    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(m_20183_()); }
    /** setPos. */
    public void m_6034_(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void m_146884_(Vec3 pos) { position = pos; }

    /** getDeltaMovement / setDeltaMovement. */
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 v) { deltaMovement = v; }

    /** getYRot / getXRot / setYRot / setXRot. */
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float v) { yRot = v; }
    public void m_146926_(float v) { xRot = v; }

    /** getLookAngle: the unit view vector from the rotations. */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** getBoundingBox: the type's box around the feet position. */
    public AABB m_20191_() {
        double w = type == null ? 0 : type.width() / 2.0, h = type == null ? 0 : type.height();
        return new AABB(position.f_82479_ - w, position.f_82480_, position.f_82481_ - w,
                position.f_82479_ + w, position.f_82480_ + h, position.f_82481_ + w);
    }

    /** distanceToSqr. */
    public double m_20238_(Vec3 p) { return position.m_82557_(p); }

    /** isInWater: water at the block the entity stands in. */
    public boolean m_20069_() { return level != null && level.m_6425_(m_20183_()).m_76152_() == Fluids.f_76193_; }

    /** isRemoved / getRemovalReason / remove / discard / isAlive. */
    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason m_146911_() { return removalReason; }
    public void m_142687_(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public boolean m_6084_() { return !m_213877_(); }

    /** getRootVehicle / startRiding. */
    public Entity m_20201_() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }
    public boolean m_20329_(Entity v) { vehicle = v; return true; }

    /** tick: keeps the previous position and rotation, counts the tick. Moving entities override. */
    public void m_8119_() {
        f_19854_ = f_19790_ = position.f_82479_;
        f_19855_ = f_19791_ = position.f_82480_;
        f_19856_ = f_19792_ = position.f_82481_;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", pos=" + position + (removalReason != null ? ", removed=" + removalReason : "") + "]";
    }
}
