/*
 * Answers spatial questions about Create contraption entities through reflection, so this code
 * links and runs whether or not Create is present. Level-based queries first gather candidates
 * with findContraptionEntities. They then read each contraption's local block map through
 * getContraption and getBlocks, and move points between world and contraption-local space with
 * localToWorld and worldToLocal. Those two prefer a Create Interactive pose and otherwise chain
 * Create's vector methods with the VS ship transform found by shipOf. Raycasts run as slab tests
 * in local space, and the nearest hit is mapped back to world space. Reflected members, the ship
 * cache and the last-hit slot are static state shared by all callers.
 */
package com.gallenor.util;

import com.gallenor.client.VSClientCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection-only bridge to Create contraptions.
 *
 * <p>Compiles without Create on the classpath. Accessors used:
 * <ul>
 *   <li>{@code AbstractContraptionEntity} extends {@code Entity} — found via
 *       {@code level.getEntitiesOfClass} plus a full entity scan</li>
 *   <li>{@code getContraption()} → {@code Contraption} (looked up along the superclass chain)</li>
 *   <li>{@code Contraption.getBlocks()} → {@code Map<BlockPos, BlockInfo>} (local coords)</li>
 *   <li>{@code BlockInfo} state via {@code state()}, {@code f_74676_()}, a {@code state} field,
 *       or a method scan</li>
 *   <li>{@code toGlobalVector(Vec3, float)} maps contraption-local → frame/world</li>
 * </ul>
 *
 * <p>When Create is not loaded, the public entry points return early.
 */
public final class ContraptionCompat {
    private static final Logger LOG = LoggerFactory.getLogger("CBCTB/ContraptionCompat");

    /**
     * Resolved with Class.forName on every entity search. If the class cannot be loaded, the
     * search returns an empty list and every level-based query finds nothing.
     */
    private static final String CONTRAPTION_ENTITY =
            "com.simibubi.create.content.contraptions.AbstractContraptionEntity";

    /**
     * Null until the first isLoaded call; after that it holds the answer for the life of the
     * class.
     */
    private static Boolean loaded;

    /**
     * Asks the mod list once and keeps the result. Any throwable from the lookup is stored as
     * false, and that false answer is kept like a real one.
     */
    public static boolean isLoaded() {
        if (loaded == null) {
            try {
                loaded = ModList.get().isLoaded("create");
            } catch (Throwable ignored) {
                loaded = Boolean.FALSE;
            }
        }
        return loaded;
    }

    /**
     * Returns true only when the center of {@code worldPos} lands inside a solid contraption block AABB.
     */
    public static boolean isContraptionPos(Level level, BlockPos worldPos) {
        // Delegates to blockStateAt exactly as isContraptionBlock does, so the two methods always
        // agree.
        return blockStateAt(level, worldPos) != null;
    }

    /**
     * Returns true when the center of {@code worldPos} lies inside an actual contraption block AABB
     * (tested in contraption-local space).
     */
    public static boolean isContraptionBlock(Level level, BlockPos worldPos) {
        // True exactly when blockStateAt finds some contraption entity with a block at this point.
        return blockStateAt(level, worldPos) != null;
    }

    /**
     * Returns the contraption {@link BlockState} whose local AABB contains the center of
     * {@code worldPos}, or null if no contraption block is there.
     */
    @Nullable
    public static BlockState blockStateAt(Level level, BlockPos worldPos) {
        // Returning here keeps Class.forName and the level-wide entity scan from running when
        // Create is absent.
        if (!isLoaded()) return null;
        // Entities are tested in the order findContraptionEntities discovered them, and the first
        // one with a block containing the point wins. Where contraptions overlap, the result
        // depends on that discovery order, not on distance.
        Vec3 center = Vec3.m_82512_(worldPos);
        for (Entity entity : findContraptionEntities(level, center)) {
            BlockState state = pointInContraptionBlock(center, entity);
            if (state != null) return state;
        }
        return null;
    }

    /**
     * Returns the contraption entity with a block containing the center of {@code worldPos}, or null.
     */
    @Nullable
    public static Entity contraptionEntityAt(Level level, BlockPos worldPos) {
        // Same gate and same search order as blockStateAt, so for one point both methods settle on
        // the same entity.
        if (!isLoaded()) return null;
        Vec3 center = Vec3.m_82512_(worldPos);
        for (Entity entity : findContraptionEntities(level, center)) {
            // The entity is returned as soon as any of its blocks passes the containment and state
            // test in pointInContraptionBlock.
            if (pointInContraptionBlock(center, entity) != null) return entity;
        }
        return null;
    }

    /** The contraption-local block position whose AABB contains {@code worldPoint}, or null. */
    @Nullable
    public static BlockPos localPosAt(Entity entity, Vec3 worldPoint) {
        // There is no isLoaded gate, because the caller already holds a contraption entity. Any
        // reflection or mapping failure inside the detailed test comes back as null.
        LocalHit hit = pointInContraptionBlockDetailed(worldPoint, entity);
        return hit == null ? null : hit.localPos();
    }

    /** The contraption BlockState at a specific contraption-LOCAL position.
     *  Null if the contraption is gone or there is no block there. */
    @Nullable
    public static BlockState blockStateForLocal(Entity entity, BlockPos localPos) {
        // A plain map lookup with no geometry. localPos must equal a key Create stores, such as
        // one from localPosAt or ContraptionHit.localPos.
        try {
            Object contraption = getContraption(entity);
            if (contraption == null) return null;
            Map<BlockPos, ?> blocks = getBlocks(contraption);
            if (blocks == null) return null;
            Object blockInfo = blocks.get(localPos);
            if (blockInfo == null) return null;
            BlockState state = getBlockState(blockInfo);
            // States failing the m_60795_ check are reported as null. This is the same filter the
            // raycasts and snapshot apply, so a localPos taken from a hit reads back its state
            // while the contraption is unchanged.
            return (state == null || state.m_60795_()) ? null : state;
        } catch (Throwable t) {
            LOG.debug("[ctb] blockStateForLocal failed: {}", t.getMessage());
            return null;
        }
    }

    /** The NBT of the BlockInfo at a contraption-LOCAL position, or null.
     *  Returned tag is NOT a copy — do not mutate. */
    @Nullable
    public static CompoundTag blockInfoNbtAt(Entity entity, BlockPos localPos) {
        // Same lookup path as blockStateForLocal, but it returns the entry's tag instead of its
        // state and does not filter by state.
        try {
            Object contraption = getContraption(entity);
            if (contraption == null) return null;
            Map<BlockPos, ?> blocks = getBlocks(contraption);
            if (blocks == null) return null;
            Object blockInfo = blocks.get(localPos);
            if (blockInfo == null) return null;
            // The tag comes from whichever accessor getBlockInfoNbt resolved. The result is null
            // when the BlockInfo exposes no CompoundTag.
            return getBlockInfoNbt(blockInfo);
        } catch (Throwable t) {
            LOG.debug("[ctb] blockInfoNbtAt failed: {}", t.getMessage());
            return null;
        }
    }

    /** World-space center of a contraption-LOCAL position. Null if mapping fails. */
    @Nullable
    public static Vec3 worldCenterForLocal(Entity entity, BlockPos localPos, float partialTick) {
        // The point derived with Vec3.m_82512_ is the same one raycastSingle uses as a block
        // center. Results therefore agree with the world centers behind ContraptionHit.worldPos
        // for the same partial tick.
        return localToWorld(entity, Vec3.m_82512_(localPos), partialTick);
    }

    /**
     * Read-only contraption orientation angles as {@code {yaw, pitch}} in degrees, read from the
     * entity's {@code yaw}/{@code pitch} fields; a missing field reads as 0. Null if neither exists.
     */
    @Nullable
    public static float[] orientationDegrees(Entity entity) {
        try {
            // Both fields are looked up by name on every call, walking superclasses up to but not
            // including Object.
            Field yawField = findFieldUpHierarchy(entity.getClass(), "yaw");
            Field pitchField = findFieldUpHierarchy(entity.getClass(), "pitch");
            // If only one field exists, the other angle reads as 0. For example, a pitch field
            // alone holding 15 gives {0, 15}.
            if (yawField == null && pitchField == null) return null;
            // getFloat throws for a field that cannot widen to float, such as a double. The catch
            // below turns that into null.
            float yaw = (yawField != null) ? yawField.getFloat(entity) : 0f;
            float pitch = (pitchField != null) ? pitchField.getFloat(entity) : 0f;
            return new float[]{yaw, pitch};
        } catch (Throwable t) { return null; }
    }

    /** Captures the solid blocks of a contraption for repeated raycasts; null if none. */
    @Nullable
    public static ContraptionSnapshot snapshot(Entity entity) {
        // Copies the block list once, so later ray tests skip the reflective map and state reads.
        // The entity is kept, so its pose is read afresh on each raycast, while block changes
        // after this call are not seen.
        try {
            Object contraption = getContraption(entity);
            if (contraption == null) return null;
            Map<BlockPos, ?> blocks = getBlocks(contraption);
            if (blocks == null || blocks.isEmpty()) return null;
            List<ContraptionSnapshot.Box> boxes = new ArrayList<>(blocks.size());
            for (Map.Entry<BlockPos, ?> e : blocks.entrySet()) {
                BlockState state = getBlockState(e.getValue());
                // Only states passing this filter become boxes, the same filter raycastSingle
                // applies.
                if (state != null && !state.m_60795_()) {
                    // Keys pass through m_7949_ before they are stored, as in solidLocalPositions.
                    boxes.add(new ContraptionSnapshot.Box(e.getKey().m_7949_(), state));
                }
            }
            // A contraption whose blocks all fail the filter yields null. A snapshot that exists
            // therefore never has a boxCount of zero.
            if (boxes.isEmpty()) return null;
            return new ContraptionSnapshot(entity, boxes);
        } catch (Throwable t) {
            LOG.debug("[ctb] snapshot failed: {}", t.getMessage());
            return null;
        }
    }

    /** Raycast that reports every step of the search to {@code source} (debug command). */
    @Nullable
    public static ContraptionHit raycastDebug(Level level, Vec3 from, Vec3 to, CommandSourceStack source) {
        // Every outcome is reported to the command source as well as returned, so the command
        // shows why a ray found nothing.
        if (!isLoaded()) {
            source.m_288197_(() -> Component.m_237113_("Create is not loaded!").m_130940_(ChatFormatting.RED), false);
            return null;
        }
        try {
            // This uses the same candidate search as raycast. The exclude-UUID filter is not
            // applied here, and the last-hit slot is never written.
            List<Entity> entities = findContraptionEntities(level, from, to);
            source.m_288197_(() -> Component.m_237113_("Entities found: " + entities.size()), false);
            source.m_288197_(() -> Component.m_237113_("CreateInteractive available: "
                    + CreateInteractiveBridge.available()), false);
            if (entities.isEmpty()) {
                source.m_288197_(() -> Component.m_237113_("No contraption entities in search box.")
                        .m_130940_(ChatFormatting.YELLOW), false);
                return null;
            }
            ContraptionHit best = null;
            double bestDistSq = Double.MAX_VALUE;
            for (Entity entity : entities) {
                Vec3 epos = entity.m_20182_();
                source.m_288197_(() -> Component.m_237113_(String.format("  Entity: %s at (%.1f, %.1f, %.1f)",
                        entity.m_6095_().m_147048_(), epos.f_82479_, epos.f_82480_, epos.f_82481_)), false);
                // Index layout used throughout: 0 to 2 are position, 3 to 6 are quaternion x, y,
                // z, w (the JOML Quaterniond constructor order used in posRotToWorld), and 7 is
                // scale.
                double[] posRot = CreateInteractiveBridge.posRotTick(entity);
                if (posRot != null) {
                    source.m_288197_(() -> Component.m_237113_(String.format(
                            "    CI posRot: pos=(%.1f, %.1f, %.1f) quat=(%.2f, %.2f, %.2f, %.2f) scale=%.2f",
                            posRot[0], posRot[1], posRot[2], posRot[3], posRot[4], posRot[5], posRot[6], posRot[7])),
                            false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("    CI posRot: unavailable")
                            .m_130940_(ChatFormatting.YELLOW), false);
                }
                Object contraption = getContraption(entity);
                if (contraption == null) {
                    source.m_288197_(() -> Component.m_237113_("    getContraption() returned null"), false);
                    // An entity whose contraption cannot be read is reported and skipped rather
                    // than ending the whole debug run.
                    continue;
                }
                Map<BlockPos, ?> blocks = getBlocks(contraption);
                if (blocks == null || blocks.isEmpty()) {
                    source.m_288197_(() -> Component.m_237113_("    blocks map is null or empty"), false);
                    continue;
                }
                source.m_288197_(() -> Component.m_237113_("    Blocks: " + blocks.size()), false);
                // shown counts printed entries. While fewer than five are printed the loop
                // continues. After the fifth it prints a remainder line only if more than five
                // exist, then stops. For example, 12 blocks print five lines then "... and 7
                // more", while exactly 5 blocks print five lines with no tail.
                int shown = 0;
                for (Map.Entry<BlockPos, ?> e : blocks.entrySet()) {
                    BlockPos lp = e.getKey();
                    BlockState bs = getBlockState(e.getValue());
                    // Partial tick 1 here matches the one raycastSingle uses, so the printed
                    // centers are the ones the ray is tested against.
                    Vec3 wc = localToWorld(entity, Vec3.m_82512_(lp), 1f);
                    source.m_288197_(() -> Component.m_237113_(String.format("      local=%s worldCenter=%s state=%s",
                            lp, wc, bs)), false);
                    if (++shown < 5) continue;
                    if (blocks.size() > 5) {
                        source.m_288197_(() -> Component.m_237113_("      ... and " + (blocks.size() - 5) + " more"),
                                false);
                    }
                    break;
                }
                // Each entity is raycast on its own. Only the hit nearest to from survives,
                // compared by squared distance, which keeps the same order as real distance
                // without a square root.
                ContraptionHit hit = raycastSingle(level, from, to, entity);
                if (hit != null) {
                    source.m_288197_(() -> Component.m_237113_("    -> HIT! worldPos=" + hit.worldPos() + " face="
                            + hit.direction() + " state=" + hit.state()).m_130940_(ChatFormatting.GREEN), false);
                    double distSq = from.m_82557_(hit.hitLocation());
                    if (distSq < bestDistSq) {
                        bestDistSq = distSq;
                        best = hit;
                    }
                } else {
                    source.m_288197_(() -> Component.m_237113_("    -> MISS").m_130940_(ChatFormatting.RED), false);
                    // On a miss, prints the local-space diagnosis of how close the segment came to
                    // any solid block.
                    source.m_288197_(() -> Component.m_237113_("      " + debugRayInfo(entity, from, to)), false);
                }
            }
            return best;
        } catch (Throwable t) {
            source.m_288197_(() -> Component.m_237113_("Error: " + t.getMessage()).m_130940_(ChatFormatting.RED), false);
            LOG.error("[ctb] raycastDebug threw", t);
            return null;
        }
    }

    /**
     * Local→world transform as a matrix built from mapped points:
     * translation = world(origin), basis columns = world(origin+X/Y/Z) - world(origin).
     * Null if any of the four points cannot be mapped.
     */
    @Nullable
    public static Matrix4f localToWorldMatrix(Entity entity, float partialTick) {
        // Maps the local origin and the three unit points. Each basis column is the mapped unit
        // point minus the mapped origin. For example, a pure translation to (10, 64, 5) maps the
        // origin to (10, 64, 5) and (1, 0, 0) to (11, 64, 5), giving an X column of (1, 0, 0).
        Vec3 origin = localToWorld(entity, Vec3.f_82478_, partialTick);
        Vec3 px = localToWorld(entity, new Vec3(1, 0, 0), partialTick);
        Vec3 py = localToWorld(entity, new Vec3(0, 1, 0), partialTick);
        Vec3 pz = localToWorld(entity, new Vec3(0, 0, 1), partialTick);
        // One unmappable point makes the whole matrix unavailable instead of partly filled.
        if (origin == null || px == null || py == null || pz == null) return null;
        // JOML's sixteen-value constructor takes values column by column. Each group of four below
        // is therefore one column: three basis columns with a zero w, then the translation with a
        // w of 1.
        return new Matrix4f(
                (float) (px.f_82479_ - origin.f_82479_), (float) (px.f_82480_ - origin.f_82480_), (float) (px.f_82481_ - origin.f_82481_), 0f,
                (float) (py.f_82479_ - origin.f_82479_), (float) (py.f_82480_ - origin.f_82480_), (float) (py.f_82481_ - origin.f_82481_), 0f,
                (float) (pz.f_82479_ - origin.f_82479_), (float) (pz.f_82480_ - origin.f_82480_), (float) (pz.f_82481_ - origin.f_82481_), 0f,
                (float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_, 1f);
    }

    /** Diagnostic string for a failing world segment: was it ever inside the local union? */
    public static String debugRayInfo(Entity entity, Vec3 from, Vec3 to) {
        try {
            Object ship = shipOf(entity);
            // Both endpoints go into local space at partial tick 1, the same as raycastSingle, so
            // the report describes the segment the raycast actually tested.
            Vec3 lf = worldToLocal(entity, from, 1f);
            Vec3 lt = worldToLocal(entity, to, 1f);
            if (lf == null || lt == null) return "local mapping unavailable";
            double minDist = Double.MAX_VALUE;
            BlockPos minPos = null;
            // The max seeds use -Double.MAX_VALUE because Double.MIN_VALUE is the smallest
            // positive double, not the most negative one.
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (BlockPos pos : solidLocalPositions(entity)) {
                minX = Math.min(minX, pos.m_123341_());
                minY = Math.min(minY, pos.m_123342_());
                minZ = Math.min(minZ, pos.m_123343_());
                // The +1 makes each max the far face of the block. For example, solid blocks at
                // local x 0 and x 3 give a union of 0..4.
                maxX = Math.max(maxX, pos.m_123341_() + 1);
                maxY = Math.max(maxY, pos.m_123342_() + 1);
                maxZ = Math.max(maxZ, pos.m_123343_() + 1);
                Vec3 center = Vec3.m_82512_(pos);
                // Distance is measured in local units from each block center to the local segment.
                // With a Create Interactive scale other than 1, this differs from the world
                // distance.
                double d = segmentPointDistance(lf, lt, center);
                if (d < minDist) { minDist = d; minPos = pos; }
            }
            // No solid blocks means there is no nearest block to report, so the string says so
            // instead of printing the sentinel extremes.
            if (minPos == null) return "no solid local blocks";
            return String.format("ship=%s localFrom=(%.2f, %.2f, %.2f) localTo=(%.2f, %.2f, %.2f) "
                            + "union=[(%d..%d, %d..%d, %d..%d)] nearest=%s dist=%.2f",
                    ship == null ? "none" : VSCompat.shipId(ship),
                    lf.f_82479_, lf.f_82480_, lf.f_82481_, lt.f_82479_, lt.f_82480_, lt.f_82481_,
                    (int) minX, (int) maxX, (int) minY, (int) maxY, (int) minZ, (int) maxZ,
                    minPos.m_123344_(), minDist);
        } catch (Throwable t) {
            return "debugRayInfo failed: " + t;
        }
    }

    /**
     * Projects p onto the segment and clamps the parameter to 0..1. For example, with a=(0,0,0),
     * b=(10,0,0) and p=(12,3,0), t=1.2 clamps to 1 and the distance is sqrt(4+9), about 3.61. A
     * segment shorter than about 3e-5 counts as the single point a.
     */
    private static double segmentPointDistance(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.m_82546_(a);
        double lenSq = ab.m_82556_();
        double t = lenSq < 1e-9 ? 0 : p.m_82546_(a).m_82526_(ab) / lenSq;
        t = Math.max(0, Math.min(1, t));
        return a.m_82549_(ab.m_82490_(t)).m_82554_(p);
    }

    /** Nearest distance from a segment to the world center of any contraption block. */
    public static double nearestBlockDistance(Entity entity, Vec3 from, Vec3 to) {
        // Measured in world space, unlike debugRayInfo. The result is positive infinity when there
        // are no solid blocks or when no center can be mapped.
        double best = Double.POSITIVE_INFINITY;
        for (BlockPos pos : solidLocalPositions(entity)) {
            Vec3 center = localToWorld(entity, Vec3.m_82512_(pos), 1f);
            if (center == null) continue;
            double d = segmentPointDistance(from, to, center);
            if (d < best) best = d;
        }
        return best;
    }

    /**
     * One decimal per axis, for trace lines only.
     */
    private static String trTuple(Vec3 v) {
        return String.format("%.1f, %.1f, %.1f", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /**
     * Returns the contraption entity whose local block bounds (padded by 1.5 blocks) contain
     * the projectile's current position, or null.
     */
    @Nullable
    public static Entity sourceContraptionCandidate(Entity projectile) {
        // Passing one point makes both ends of the search box that point, so candidates come from
        // 256 blocks around the projectile plus the level-wide scan.
        if (!isLoaded()) return null;
        try {
            Vec3 point = projectile.m_20182_();
            for (Entity entity : findContraptionEntities(projectile.m_9236_(), point)) {
                Object contraption = getContraption(entity);
                if (contraption == null) continue;
                Map<BlockPos, ?> blocks = getBlocks(contraption);
                if (blocks == null || blocks.isEmpty()) continue;
                Vec3 local = worldToLocal(entity, point, 1f);
                if (local == null) continue;
                AABB bounds = null;
                // The bounds cover every key in the map, including blocks the state filter would
                // drop elsewhere. For example, keys spanning local x 0..2 give x bounds 0..3, and
                // after padding -1.5..4.5.
                for (BlockPos lp : blocks.keySet()) {
                    bounds = (bounds == null) ? new AABB(lp) : bounds.m_82367_(new AABB(lp));
                }
                // The padded test is done in local space, so the 1.5 margin is in contraption
                // blocks, not world blocks, when the pose is scaled.
                if (bounds == null || !bounds.m_82400_(1.5).m_82390_(local)) continue;
                return entity;
            }
            return null;
        } catch (Throwable t) {
            LOG.debug("[ctb] sourceContraptionCandidate failed: {}", t.getMessage());
            return null;
        }
    }

    // ------------------------------------------------------------------
    //  Public hit result
    // ------------------------------------------------------------------

    public record ContraptionHit(
            BlockPos worldPos,
            Vec3 hitLocation,
            Direction direction,
            BlockState state,
            Entity entity,
            Vec3 trueNormal,   // orientation-correct normal from the local→world transform
            BlockPos localPos  // contraption-LOCAL position
    ) {
        /**
         * Keeps only the world position, hit point and world face. The last argument marks the hit
         * as not inside the block, and entity, true normal and local position are dropped.
         */
        public BlockHitResult toBlockHitResult() {
            return new BlockHitResult(hitLocation, direction, worldPos, false);
        }
    }

    /** The true normal of the most recent raycast hit, if {@code hitLocation} is that hit. */
    @Nullable
    public static synchronized Vec3 matchedContraptionNormal(Vec3 hitLocation) {
        // A null normal means the last hit had no usable true normal, so a matching location still
        // returns null.
        if (lastHitLocation == null || lastHitNormal == null) return null;
        // Compares squared distance against 1e-6, so the location must lie within 0.001 blocks of
        // the stored hit.
        if (lastHitLocation.m_82557_(hitLocation) > 1e-6) return null;
        return lastHitNormal;
    }

    /**
     * Exposes the same UUID-deduplicated candidate list the raycasts use.
     */
    public static List<Entity> findNearbyContraptionEntities(Level level, Vec3 from, Vec3 to) {
        return findContraptionEntities(level, from, to);
    }

    @Nullable
    public static Object getContraptionObject(Entity entity) {
        // The object is Create's own contraption, typed as Object because this code does not link
        // against Create.
        return getContraption(entity);
    }

    @Nullable
    public static Map<BlockPos, ?> getBlocksObject(Object contraption) {
        // The map is Create's own live map, not a copy.
        return getBlocks(contraption);
    }

    @Nullable
    public static Vec3 toGlobalVector(Entity entity, Vec3 localVec, float pt) {
        // Frame-space result only: no Create Interactive pose and no ship transform are applied,
        // unlike localToWorld.
        return toGlobalVectorImpl(entity, localVec, pt);
    }

    // ------------------------------------------------------------------
    //  Raycast — returns ContraptionHit, caller handles penetration
    // ------------------------------------------------------------------

    /** Outcome of matching a world hit point back to the contraption block that produced it. */
    public record MatchedContraptionHit(Entity entity, BlockPos localPos) {}

    /** One-shot diagnostic per contraption entity. */
    private static final Map<Entity, Boolean> DIAG_LOGGED = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Logs one detailed contact line per contraption entity. put returns the previous value, so
     * only the first hit for an entity logs. The synchronized map makes that check and set a
     * single step across threads.
     */
    private static void diagnoseOnce(ContraptionHit hit) {
        try {
            if (DIAG_LOGGED.put(hit.entity(), Boolean.TRUE) != null) return;
            Object ship = shipOf(hit.entity());
            double[] posRot = CreateInteractiveBridge.posRotTick(hit.entity());
            // Scale is shown from index 7 alongside the position from indices 0 to 2.
            LOG.info("[ctb] contraption contact: entity={} at {} ci={} ship={} "
                            + "localPos={} worldPos={} hitLoc={} posRot={}",
                    hit.entity().m_6095_().m_147048_(), hit.entity().m_20182_(),
                    CreateInteractiveBridge.available(),
                    ship == null ? "none" : VSCompat.shipId(ship),
                    hit.localPos(), hit.worldPos(), hit.hitLocation(),
                    posRot == null ? "unavailable"
                            : String.format("(%.1f, %.1f, %.1f) scale %.2f",
                            posRot[0], posRot[1], posRot[2], posRot[7]));
        } catch (Throwable t) {
            // Diagnostics never propagate a failure into the raycast that called them.
            LOG.debug("[ctb] diagnoseOnce failed: {}", t.getMessage());
        }
    }

    /** Trace-until time (System.currentTimeMillis). */
    private static volatile long traceUntilMillis = 0L;
    /**
     * These two fields, together with lastHitEntity and lastHitLocalPos, form the last-hit slot
     * that raycast writes under the class lock.
     */
    private static Vec3 lastHitLocation;
    private static Vec3 lastHitNormal;

    /** Arms per-ray tracing for {@code seconds} wall-clock seconds. */
    public static void setTraceSeconds(int seconds) {
        // The multiplication is done in long, so large second counts do not overflow int. For
        // example, 30 arms tracing for 30000 ms. Zero or a negative value disarms it, since
        // traceActive needs the current time to be strictly before the deadline.
        traceUntilMillis = System.currentTimeMillis() + seconds * 1000L;
    }

    /**
     * Compared against wall-clock time, not game ticks, so tracing also runs out while the game is
     * paused.
     */
    private static boolean traceActive() {
        return System.currentTimeMillis() < traceUntilMillis;
    }

    /** Solid contraption LOCAL block positions. */
    public static List<BlockPos> solidLocalPositions(Entity entity) {
        // Never returns null. Any failure yields whatever positions were gathered before it, which
        // may be none.
        List<BlockPos> result = new ArrayList<>();
        try {
            Object contraption = getContraption(entity);
            if (contraption == null) return result;
            Map<BlockPos, ?> blocks = getBlocks(contraption);
            if (blocks == null) return result;
            for (Map.Entry<BlockPos, ?> e : blocks.entrySet()) {
                BlockState state = getBlockState(e.getValue());
                if (state != null && !state.m_60795_()) {
                    // Keys pass through m_7949_ before they are added, as in snapshot.
                    result.add(e.getKey().m_7949_());
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    // ------------------------------------------------------------------

    @Nullable
    public static ContraptionHit raycast(Level level, Vec3 from, Vec3 to) {
        // Equivalent to passing no excluded contraption.
        return raycast(level, from, to, null);
    }

    /** Raycast against all nearby contraptions, skipping the one with UUID {@code excludeContraption}. */
    @Nullable
    public static ContraptionHit raycast(Level level, Vec3 from, Vec3 to,
                                         @Nullable UUID excludeContraption) {
        // Unlike raycastDebug, this path only logs at debug level, because it may run for every
        // ray.
        if (!isLoaded()) {
            LOG.debug("[ctb] raycast: Create not loaded");
            return null;
        }
        try {
            List<Entity> entities = findContraptionEntities(level, from, to);
            // Read once, so a deadline passing mid-call cannot split one ray's trace output.
            boolean trace = traceActive();
            if (trace) {
                StringBuilder sb = new StringBuilder();
                // Lists each candidate's type and rounded position on one line.
                for (Entity e : entities) sb.append(' ').append(e.m_6095_().m_147048_())
                        .append('@').append(String.format("%.0f,%.0f,%.0f",
                                e.m_20182_().f_82479_, e.m_20182_().f_82480_, e.m_20182_().f_82481_));
                LOG.info("[ctb][trace] ray ({}) -> ({}): {} entities{}",
                        trTuple(from), trTuple(to), entities.size(), sb);
            }
            // An empty candidate list returns before the last-hit slot is touched.
            if (entities.isEmpty()) return null;
            ContraptionHit best = null;
            double bestDistSq = Double.MAX_VALUE;
            for (Entity entity : entities) {
                // Matched on the entity's UUID from m_20148_, the same key used to deduplicate
                // candidates.
                if (excludeContraption != null
                        && excludeContraption.equals(entity.m_20148_())) continue;
                // A null result fails the pattern match and falls into the miss branch.
                Object hitResult = raycastSingle(level, from, to, entity);
                if (hitResult instanceof ContraptionHit ch) {
                    if (trace) LOG.info("[ctb][trace]   {} HIT worldPos={} hitLoc={}",
                            entity.m_6095_().m_147048_(), ch.worldPos(), ch.hitLocation());
                    // The nearest hit by squared distance from the ray start wins. An equal
                    // distance keeps the entity found first.
                    double distSq = from.m_82557_(ch.hitLocation());
                    if (distSq < bestDistSq) {
                        bestDistSq = distSq;
                        best = ch;
                    }
                } else if (trace) {
                    LOG.info("[ctb][trace]   {} MISS: {}",
                            entity.m_6095_().m_147048_(), debugRayInfo(entity, from, to));
                }
            }
            // Store the nearest hit's data for matchedContraptionHit() / matchedContraptionNormal().
            if (best != null) {
                // These fields form one shared slot for all levels. Only a hit overwrites them, so
                // a later miss leaves the previous hit matchable. raycastDebug never writes them.
                // They are written and read under the class lock, as client and server both raycast.
                synchronized (ContraptionCompat.class) {
                    lastHitLocation = best.hitLocation();
                    lastHitNormal = best.trueNormal();
                    lastHitEntity = best.entity();
                    lastHitLocalPos = best.localPos();
                }
                // Called after the lock is released, so the logging and ship lookup inside do not
                // hold the class lock.
                diagnoseOnce(best);
            }
            return best;
        } catch (Throwable t) {
            LOG.error("[ctb] raycast threw", t);
            return null;
        }
    }

    // ------------------------------------------------------------------
    //  Hit matching — for mapping an entity hit back to (entity, localPos)
    // ------------------------------------------------------------------

    private static Entity lastHitEntity;
    /**
     * Written only by raycast, together with the other last-hit fields.
     */
    private static BlockPos lastHitLocalPos;

    /**
     * Returns the contraption (entity, localPos) of the most recent {@link #raycast} hit,
     * if {@code hitLocation} matches that hit's location; otherwise null.
     */
    @Nullable
    public static synchronized MatchedContraptionHit matchedContraptionHit(Vec3 hitLocation) {
        // Every needed field must be set. Before the first raycast hit this always returns null.
        if (lastHitEntity == null || lastHitLocalPos == null
                || lastHitLocation == null) return null;
        // Same 0.001-block tolerance as matchedContraptionNormal.
        if (lastHitLocation.m_82557_(hitLocation) > 1e-6) return null; // different hit point
        return new MatchedContraptionHit(lastHitEntity, lastHitLocalPos);
    }

    /**
     * Holds one contraption's solid local boxes for repeated ray tests against a pose that is read
     * live.
     */
    public static final class ContraptionSnapshot {
        private final Entity entity;
        private final List<Box> boxes;

        public record Box(BlockPos localPos, BlockState state) {}
        public record Hit(BlockPos worldPos, Vec3 hitLocation, Direction direction,
                          BlockState state, BlockPos localPos, double distance) {}

        private ContraptionSnapshot(Entity entity, List<Box> boxes) {
            this.entity = entity; this.boxes = boxes;
        }

        /**
         * Never zero, because snapshot returns null instead of building an empty snapshot.
         */
        public int boxCount() { return boxes.size(); }

        /**
         * The distance is measured along the local ray. With a Create Interactive scale of 2, a
         * 10-block world gap reads as 5. A miss gives positive infinity, so the results can be
         * compared directly.
         */
        public double rayDistance(Vec3 from, Vec3 to) {
            Hit h = raycast(from, to);
            return h == null ? Double.POSITIVE_INFINITY : h.distance();
        }

        @Nullable
        public Hit raycast(Vec3 from, Vec3 to) {
            // Same local-space setup as raycastSingle, so both report the same hits apart from the
            // start-box rule below.
            Vec3 lFrom = worldToLocal(entity, from, 1f);
            Vec3 lTo = worldToLocal(entity, to, 1f);
            if (lFrom == null || lTo == null) return null;
            Vec3 rayDir = lTo.m_82546_(lFrom);
            double rayLen = rayDir.m_82553_();
            // A segment whose local length is under 1e-6 has no direction to normalize and is
            // treated as a miss.
            if (rayLen < 1e-6) return null;
            Vec3 rayNorm = rayDir.m_82490_(1.0 / rayLen);
            Hit best = null;
            double bestT = Double.MAX_VALUE;
            for (Box box : boxes) {
                AABB lBox = new AABB(box.localPos());
                // Skip the block the ray starts inside.
                if (lBox.m_82390_(lFrom)) continue;
                double t = rayAabbIntersect(lFrom, rayNorm, lBox);
                // A box at the same distance as the current best is rejected, so ties keep the
                // earlier box in list order.
                if (t < 0 || t > rayLen || t >= bestT) continue;
                bestT = t;
                Vec3 lHit = lFrom.m_82549_(rayNorm.m_82490_(t));
                Vec3 lCenter = Vec3.m_82512_(box.localPos());
                // The local face is picked from where the hit lies relative to the block center.
                // The world face then comes from the true normal when that can be computed.
                Direction lFace = ContraptionCompat.determineFace(lCenter, lHit);
                Vec3 wHit = ContraptionCompat.localToWorld(entity, lHit, 1f);
                Vec3 wCenter = ContraptionCompat.localToWorld(entity, lCenter, 1f);
                if (wHit == null || wCenter == null) continue;
                Vec3 trueNormal = ContraptionCompat.trueNormalFromLocal(
                        entity, lCenter, lFace, wCenter);
                Direction wFace = trueNormal != null ? ContraptionCompat.dominantDirection(trueNormal) : lFace;
                // The world block is derived from the mapped center, not the hit point. A hit
                // lying on a face shared by two blocks still names the struck block.
                best = new Hit(BlockPos.m_274446_(wCenter), wHit, wFace, box.state(), box.localPos(), t);
            }
            return best;
        }
    }

    // ------------------------------------------------------------------
    //  Internal: Contraption API (resolved via reflection walking class hierarchy)
    // ------------------------------------------------------------------

    @Nullable private static Method getContraptionMethod;
    /**
     * Each Method is resolved on first use against the class of the object passed then, and reused
     * for every later call.
     */
    @Nullable private static Method getBlocksMethod;
    @Nullable private static Method toGlobalVectorMethod;
    @Nullable private static Method toLocalVectorMethod;
    @Nullable private static Method getAnchorVecMethod;

    @Nullable
    private static Object getContraption(Entity entity) {
        try {
            // Any failure, including the RuntimeException from findMethodUpHierarchy, returns
            // null. The cache stays unset, so the next call searches again.
            if (getContraptionMethod == null)
                getContraptionMethod = findMethodUpHierarchy(entity.getClass(), "getContraption");
            return getContraptionMethod.invoke(entity);
        } catch (Throwable ignored) { return null; }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static Map<BlockPos, ?> getBlocks(Object contraption) {
        try {
            // Same lazy resolution and null-on-failure rule as getContraption. The unchecked cast
            // assumes Create's map is keyed by BlockPos.
            if (getBlocksMethod == null)
                getBlocksMethod = findMethodUpHierarchy(contraption.getClass(), "getBlocks");
            return (Map<BlockPos, ?>) getBlocksMethod.invoke(contraption);
        } catch (Throwable ignored) { return null; }
    }

    /** Map a contraption-LOCAL vector through Create's {@code toGlobalVector} (frame space;
     *  {@link #localToWorld} applies the ship transform on top when the contraption is on a ship). */
    @Nullable
    private static Vec3 toGlobalVectorImpl(Entity entity, Vec3 localVec, float pt) {
        try {
            // Looked up with the exact (Vec3, float) signature.
            if (toGlobalVectorMethod == null)
                toGlobalVectorMethod = findMethodUpHierarchy(entity.getClass(), "toGlobalVector", Vec3.class, float.class);
            return (Vec3) toGlobalVectorMethod.invoke(entity, localVec, pt);
        } catch (Throwable t) {
            // Logged at warn level on every failure, unlike the debug-level logging of the other
            // reflective calls.
            LOG.warn("[ctb] toGlobalVector failed for {}: {}",
                    entity.getClass().getSimpleName(), t.getMessage());
            return null;
        }
    }

    /** Cached contraption→ship resolution, re-resolved after 20 game ticks. */
    private record ShipCacheEntry(@Nullable Object ship, long expireGameTime) {}

    /**
     * Weak keys keep this cache from holding removed entities. Synchronized, as the client's render
     * thread and the integrated server both map contraption coordinates.
     */
    private static final Map<Entity, ShipCacheEntry> SHIP_BY_CONTRAPTION = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * An entry made at game time 1000 is reused through 1020, because the check is now <= expire.
     * That is 21 ticks.
     */
    private static final long SHIP_CACHE_TICKS = 20L;

    @Nullable
    private static Object shipOf(Entity entity) {
        // Game time comes from m_46467_ on the entity's own level, so expiry follows that level's
        // clock.
        Level level = entity.m_9236_();
        long now = level.m_46467_();
        ShipCacheEntry cached = SHIP_BY_CONTRAPTION.get(entity);
        // Null ships are cached too, so contraptions not on a ship do not repeat the VS lookups
        // each call.
        if (cached != null && now <= cached.expireGameTime()) return cached.ship();
        Object ship = null;
        try {
            // The position from m_20183_ is tried first. If it gives nothing, the lookup falls
            // back to a ship the entity is mounted at, by its exact position.
            if (level instanceof ServerLevel serverLevel) {
                ship = VSCompat.shipManaging(serverLevel, entity.m_20183_());
                if (ship == null) ship = VSCompat.shipMountedAt(serverLevel, entity.m_20182_());
            } else if (level instanceof ClientLevel clientLevel) {
                ship = VSClientCompat.shipManaging(clientLevel, entity.m_20183_());
                if (ship == null) ship = VSClientCompat.shipMountedAt(clientLevel, entity.m_20182_());
            }
        } catch (Throwable t) {
            // A failed lookup is cached as null for the full window, like a real miss.
            LOG.debug("[ctb] shipOf failed: {}", t.getMessage());
        }
        SHIP_BY_CONTRAPTION.put(entity, new ShipCacheEntry(ship, now + SHIP_CACHE_TICKS));
        return ship;
    }

    /**
     * localToWorld that tries Create Interactive's single-transform result first,
     * then Create's toGlobalVector plus the VS ship transform.
     */
    @Nullable
    public static Vec3 localToWorld(Entity entity, Vec3 contraptionLocal, float partialTick) {
        // When f_46443_ is set (the branch that uses the client render helpers), the render pose
        // at partialTick is used. Otherwise the tick pose is used and partialTick is ignored.
        double[] posRot = entity.m_9236_().f_46443_
                ? CreateInteractiveBridge.posRotRender(entity, partialTick)
                : CreateInteractiveBridge.posRotTick(entity);
        // A Create Interactive pose already includes the whole transform, so neither Create's
        // method nor the ship transform is applied on top.
        if (posRot != null) return posRotToWorld(posRot, contraptionLocal);
        Vec3 framePos = toGlobalVectorImpl(entity, contraptionLocal, partialTick);
        if (framePos == null) return null;
        Object ship = shipOf(entity);
        // Without a ship, the frame result from toGlobalVector is already the world position.
        if (ship == null) return framePos; // no ship: frame == world
        // The client uses the ship's render transform, so coordinates line up with what is drawn.
        if (entity.m_9236_().f_46443_) return VSClientCompat.shipRenderLocalToWorld(ship, framePos);
        return VSCompat.shipLocalToWorld(ship, framePos);
    }

    /**
     * worldToLocal that tries Create Interactive's single-transform result first,
     * then VS ships, then Create's toLocalVector.
     */
    @Nullable
    public static Vec3 worldToLocal(Entity entity, Vec3 worldPos, float partialTick) {
        // Chooses the pose with the same rule as localToWorld, so mapping a point there and back
        // uses one pose.
        double[] posRot = entity.m_9236_().f_46443_
                ? CreateInteractiveBridge.posRotRender(entity, partialTick)
                : CreateInteractiveBridge.posRotTick(entity);
        if (posRot != null) return worldToPosRot(posRot, worldPos);
        // This is the reverse of localToWorld's order: world to ship-local first, then Create's
        // toLocalVector.
        Object ship = shipOf(entity);
        Vec3 framePos = worldPos;
        if (ship != null) {
            Vec3 shipLocal = entity.m_9236_().f_46443_
                    ? VSClientCompat.shipRenderWorldToLocal(ship, worldPos)
                    : VSCompat.toShipLocal(ship, worldPos);
            // An unmappable ship position aborts instead of treating the world point as a frame
            // point.
            if (shipLocal == null) return null;
            framePos = shipLocal;
        }
        return toLocalVector(entity, framePos, partialTick);
    }

    /** CreateInteractive's transform: {@code world = quat * ((local-0.5)*scale) + pos}. */
    @Nullable
    private static Vec3 posRotToWorld(double[] posRot, Vec3 local) {
        // JOML's Quaterniond(x, y, z, w) constructor fixes indices 3 to 6 as x, y, z, w.
        Quaterniond q = new Quaterniond(posRot[3], posRot[4], posRot[5], posRot[6]);
        double s = posRot[7];
        // Subtracting 0.5 pins local (0.5, 0.5, 0.5) to the pose position. For example, with pos
        // (100, 64, 20), scale 1 and an identity rotation, local (1.5, 0.5, 0.5) maps to (101, 64,
        // 20).
        Vector3d v = new Vector3d(
                (local.f_82479_ - 0.5) * s, (local.f_82480_ - 0.5) * s, (local.f_82481_ - 0.5) * s);
        q.transform(v);
        return new Vec3(posRot[0] + v.x, posRot[1] + v.y, posRot[2] + v.z);
    }

    /** Inverse of {@link #posRotToWorld}; a zero scale is treated as 1. */
    @Nullable
    private static Vec3 worldToPosRot(double[] posRot, Vec3 world) {
        // For a unit quaternion the conjugate is the inverse rotation. This undoes posRotToWorld
        // step by step in reverse order.
        Quaterniond q = new Quaterniond(posRot[3], posRot[4], posRot[5], posRot[6]).conjugate();
        Vector3d v = new Vector3d(
                world.f_82479_ - posRot[0], world.f_82480_ - posRot[1], world.f_82481_ - posRot[2]);
        q.transform(v);
        // Continuing the example, world (101, 64, 20) goes back to (1, 0, 0), then to (1.5, 0.5,
        // 0.5). A zero scale divides by 1 instead.
        double invScale = posRot[7] != 0 ? 1.0 / posRot[7] : 1;
        return new Vec3(v.x * invScale + 0.5, v.y * invScale + 0.5, v.z * invScale + 0.5);
    }

    /**
     * Map a FRAME-world vector/point to contraption-local via Create's {@code toLocalVector}.
     */
    @Nullable
    public static Vec3 toLocalVector(Entity entity, Vec3 worldVec, float pt) {
        // Expects a frame-space point. worldToLocal removes any ship transform before calling
        // this.
        try {
            if (toLocalVectorMethod == null)
                toLocalVectorMethod = findMethodUpHierarchy(entity.getClass(), "toLocalVector", Vec3.class, float.class);
            return (Vec3) toLocalVectorMethod.invoke(entity, worldVec, pt);
        } catch (Throwable t) {
            LOG.debug("[ctb] toLocalVector failed: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Recover the CONTRAPTION-LOCAL block face at a world hit: probe ±0.25 along the
     * hit face's WORLD normal and diff in local space. Null if either probe cannot be mapped.
     */
    @Nullable
    public static Direction localFaceAt(Entity entity, Vec3 worldPoint, Direction worldFace) {
        // The two probes straddle the hit point along the world face normal, and their local
        // difference points along that normal in contraption space. For example, a difference of
        // (0.35, 0, 0.35) has no strictly largest x, and y is not above z, so the result is SOUTH.
        Vec3 normal = Vec3.m_82528_(worldFace.m_122436_());
        Vec3 a = worldToLocal(entity, worldPoint.m_82549_(normal.m_82490_(0.25)), 1f);
        Vec3 b = worldToLocal(entity, worldPoint.m_82546_(normal.m_82490_(0.25)), 1f);
        if (a == null || b == null) return null;
        Vec3 d = a.m_82546_(b);
        double ax = Math.abs(d.f_82479_), ay = Math.abs(d.f_82480_), az = Math.abs(d.f_82481_);
        if (ax > ay && ax > az) return d.f_82479_ > 0 ? Direction.EAST : Direction.WEST;
        if (ay > az) return d.f_82480_ > 0 ? Direction.UP : Direction.DOWN;
        return d.f_82481_ > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ------------------------------------------------------------------
    //  Internal: entity-level search
    // ------------------------------------------------------------------

    private static Class<?> getContraptionEntityClass() {
        // Called on every search. A null result makes findContraptionEntities return an empty
        // list.
        try { return Class.forName(CONTRAPTION_ENTITY); }
        catch (ClassNotFoundException e) { return null; }
    }

    /**
     * Live contraption-class entities relevant to the query, preserving discovery order.
     * Combines a {@code getEntitiesOfClass} query around the ray endpoints (expanded by 256)
     * with a scan over all entities of the level, deduplicated by UUID. Entities from the
     * scan further than 1e6 from the origin on any axis are skipped.
     */
    private static List<Entity> findContraptionEntities(Level level, Vec3... rayEndpoints) {
        Class<?> entityClass = getContraptionEntityClass();
        if (entityClass == null) return List.of();
        // Only the first and last endpoints shape the box. For example, a ray from (0, 64, 0) to
        // (10, 70, 0) searches (-256, -192, -256) to (266, 326, 256). With no endpoints, the box
        // is around the fixed position BlockPos.f_121853_.
        AABB searchBox = rayEndpoints.length == 0
                ? new AABB(BlockPos.f_121853_).m_82400_(256.0)
                : new AABB(rayEndpoints[0], rayEndpoints[rayEndpoints.length - 1]).m_82400_(256.0);
        // LinkedHashMap keyed by UUID: dedupe without disturbing discovery order.
        LinkedHashMap<UUID, Entity> found = new LinkedHashMap<>();
        // Range-bound query first; it may throw, so it is never the only discovery method.
        try {
            for (Entity e : level.m_45976_(entityClass.asSubclass(Entity.class), searchBox)) {
                // putIfAbsent keeps the first entity found for each UUID, so range-query results
                // keep their place ahead of scan results.
                if (e.m_6084_()) found.putIfAbsent(e.m_20148_(), e);
            }
        } catch (Throwable t) {
            LOG.debug("[ctb] getEntitiesOfClass search failed: {}", t.getMessage());
        }
        // Level-wide iteration catches contraptions the range query did not return.
        Iterable<Entity> all;
        // Only server and client levels can be scanned. Any other Level type relies on the range
        // query alone.
        if (level instanceof ServerLevel serverLevel) {
            all = serverLevel.m_8583_();
        } else if (level instanceof ClientLevel clientLevel) {
            all = clientLevel.m_104735_();
        } else {
            all = List.of();
        }
        for (Entity e : all) {
            if (!entityClass.isInstance(e) || !e.m_6084_()) continue;
            Vec3 pos = e.m_20182_();
            // The scan has no distance limit beyond this bound, so every live contraption within
            // it is a candidate for each query.
            if (Math.abs(pos.f_82479_) > 1.0E6
                    || Math.abs(pos.f_82480_) > 1.0E6
                    || Math.abs(pos.f_82481_) > 1.0E6) continue;
            found.putIfAbsent(e.m_20148_(), e);
        }
        // Returned as a fresh list, so callers may change it without touching the map.
        return new ArrayList<>(found.values());
    }

    // ------------------------------------------------------------------
    //  Internal: per-contraption ray intersection (local space)
    // ------------------------------------------------------------------

    /** Contraption-local block position and state containing a point. */
    private record LocalHit(BlockPos localPos, BlockState state) {}

    /**
     * Test whether {@code point} is inside any solid contraption block's local AABB.
     */
    @Nullable
    private static LocalHit pointInContraptionBlockDetailed(Vec3 point, Entity entity) {
        // The point is mapped into local space once and then tested against each key's unit box in
        // map iteration order. The first box that contains the point and whose state passes the
        // filter is returned. A containing box with a filtered state does not stop the search.
        try {
            Object contraption = getContraption(entity);
            if (contraption == null) return null;
            Map<BlockPos, ?> blocks = getBlocks(contraption);
            if (blocks == null || blocks.isEmpty()) return null;
            Vec3 localPoint = worldToLocal(entity, point, 1f);
            if (localPoint == null) return null;
            for (var e : blocks.entrySet()) {
                BlockPos lp = e.getKey();
                if (!new AABB(lp).m_82390_(localPoint)) continue;
                BlockState bs = getBlockState(e.getValue());
                if (bs != null && !bs.m_60795_()) return new LocalHit(lp, bs);
            }
            return null;
        } catch (Throwable t) {
            LOG.debug("[ctb] pointInContraptionBlock failed: {}", t.getMessage());
            return null;
        }
    }

    @Nullable
    private static BlockState pointInContraptionBlock(Vec3 point, Entity entity) {
        // Drops the local position, for callers that only need the state.
        LocalHit hit = pointInContraptionBlockDetailed(point, entity);
        return hit == null ? null : hit.state();
    }

    /**
     * Core contraption raycast: maps the segment into contraption-local space and returns
     * the nearest solid block AABB it enters, with the hit mapped back to world space.
     */
    @Nullable
    private static ContraptionHit raycastSingle(Level level, Vec3 from, Vec3 to, Entity entity) {
        try {
            Object contraption = getContraption(entity);
            if (contraption == null) return null;
            Map<BlockPos, ?> blocks = getBlocks(contraption);
            if (blocks == null || blocks.isEmpty()) return null;
            // Both endpoints are mapped at partial tick 1, so on the client the ray is tested
            // against the pose for that value.
            Vec3 lFrom = worldToLocal(entity, from, 1.0f);
            Vec3 lTo = worldToLocal(entity, to, 1.0f);
            if (lFrom == null || lTo == null) return null;
            Vec3 rayDir = lTo.m_82546_(lFrom);
            double rayLen = rayDir.m_82553_();
            // A segment shorter than 1e-6 in local space has no direction and counts as a miss.
            if (rayLen < 1e-6) return null;
            Vec3 rayNorm = rayDir.m_82490_(1.0 / rayLen);
            ContraptionHit best = null;
            double bestT = Double.MAX_VALUE;
            for (var e : blocks.entrySet()) {
                BlockPos localPos = e.getKey();
                BlockState state = getBlockState(e.getValue());
                if (state == null || state.m_60795_()) continue;
                // If lFrom lies inside this box, rayAabbIntersect returns the exit distance. A ray
                // starting inside a block can therefore hit that block's far face.
                double t = rayAabbIntersect(lFrom, rayNorm, new AABB(localPos));
                // Rejecting t equal to bestT keeps the first box at a given distance in map order.
                // Rejecting t beyond rayLen keeps hits within the segment.
                if (t < 0 || t >= bestT || t > rayLen) continue;
                bestT = t;
                Vec3 lHit = lFrom.m_82549_(rayNorm.m_82490_(t));
                Vec3 lCenter = Vec3.m_82512_(localPos);
                Direction lFace = determineFace(lCenter, lHit);
                Vec3 wHitLoc = localToWorld(entity, lHit, 1.0f);
                Vec3 wCenter = localToWorld(entity, lCenter, 1.0f);
                // If mapping fails for this box, no hit is recorded for it.
                if (wHitLoc == null || wCenter == null) continue;
                Vec3 trueNormal = trueNormalFromLocal(entity, lCenter, lFace, wCenter);
                // The true normal gives the world face even when the contraption is rotated. The
                // local face is used only when no true normal could be computed.
                Direction wFace = trueNormal != null ? dominantDirection(trueNormal) : lFace;
                BlockPos worldBlockPos = BlockPos.m_274446_(wCenter);
                best = new ContraptionHit(worldBlockPos, wHitLoc, wFace, state, entity, trueNormal, localPos);
            }
            return best;
        } catch (Throwable t) {
            LOG.error("[ctb] raycastSingle threw", t);
            return null;
        }
    }

    /** World normal of the local block's {@code localFace}, from a probe 0.5 along the local
     *  face normal mapped to world space. Null if the probe cannot be mapped or is degenerate. */
    @Nullable
    private static Vec3 trueNormalFromLocal(Entity entity, Vec3 localCenter,
                                            Direction localFace, Vec3 worldCenter) {
        // The probe sits at the center of the local face. For example, EAST on a block centered at
        // (2.5, 0.5, 0.5) probes (3, 0.5, 0.5). With a pure translation, the world delta is (0.5,
        // 0, 0), which normalizes to (1, 0, 0). Normalizing also removes any scale.
        Vec3 localNormal = Vec3.m_82528_(localFace.m_122436_());
        Vec3 probe = localToWorld(entity, localCenter.m_82549_(localNormal.m_82490_(0.5)), 1.0f);
        if (probe == null) return null;
        Vec3 delta = probe.m_82546_(worldCenter);
        // A squared length under 1e-10, as with a zero scale, has no direction to normalize.
        if (delta.m_82556_() < 1e-10) return null;
        return delta.m_82541_();
    }

    /**
     * Ties are settled in a fixed order. X wins only when strictly largest, then Y must beat Z,
     * otherwise Z decides. For example, (0.7, 0, 0.7) gives SOUTH.
     */
    private static Direction dominantDirection(Vec3 normal) {
        double ax = Math.abs(normal.f_82479_), ay = Math.abs(normal.f_82480_), az = Math.abs(normal.f_82481_);
        if (ax > ay && ax > az) return normal.f_82479_ > 0 ? Direction.EAST  : Direction.WEST;
        if (ay > az)            return normal.f_82480_ > 0 ? Direction.UP    : Direction.DOWN;
        return                         normal.f_82481_ > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Slab-method ray/AABB test: distance along the unit ray to the box, or -1 on a miss. */
    private static double rayAabbIntersect(Vec3 origin, Vec3 rayNorm, AABB box) {
        // Each axis gives entry and exit distances across its slab. tmin is the latest entry and
        // tmax the earliest exit. The distance is only a length when rayNorm is unit length, as
        // every caller ensures.
        double tmin = Double.NEGATIVE_INFINITY;
        double tmax = Double.POSITIVE_INFINITY;
        if (rayNorm.f_82479_ != 0) {
            double t1 = (box.f_82288_ - origin.f_82479_) / rayNorm.f_82479_;
            double t2 = (box.f_82291_ - origin.f_82479_) / rayNorm.f_82479_;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tmin = Math.max(tmin, t1);
            tmax = Math.min(tmax, t2);
        } else if (origin.f_82479_ < box.f_82288_ || origin.f_82479_ > box.f_82291_) {
            return -1;
        }
        if (rayNorm.f_82480_ != 0) {
            double t1 = (box.f_82289_ - origin.f_82480_) / rayNorm.f_82480_;
            double t2 = (box.f_82292_ - origin.f_82480_) / rayNorm.f_82480_;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tmin = Math.max(tmin, t1);
            tmax = Math.min(tmax, t2);
        } else if (origin.f_82480_ < box.f_82289_ || origin.f_82480_ > box.f_82292_) {
            return -1;
        }
        if (rayNorm.f_82481_ != 0) {
            double t1 = (box.f_82290_ - origin.f_82481_) / rayNorm.f_82481_;
            double t2 = (box.f_82293_ - origin.f_82481_) / rayNorm.f_82481_;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tmin = Math.max(tmin, t1);
            tmax = Math.min(tmax, t2);
        } else if (origin.f_82481_ < box.f_82290_ || origin.f_82481_ > box.f_82293_) {
            return -1;
        }
        // Empty overlap means a miss, and a box wholly behind the origin also misses.
        if (tmax < tmin || tmax < 0) return -1;
        // From outside the box, this is the entry distance: origin (-1, 0.5, 0.5) heading +X into
        // the unit box at 0 gives 1. From inside, it is the exit: origin (0.5, 0.5, 0.5) gives
        // 0.5.
        return tmin >= 0 ? tmin : tmax;
    }

    // ------------------------------------------------------------------
    //  Internal: direction determination
    // ------------------------------------------------------------------

    private static Direction determineFace(Vec3 blockCenter, Vec3 hitLoc) {
        // Picks the face by the largest offset of the hit from the center. On an edge or corner
        // tie, X loses to Y or Z and Y loses to Z, as in dominantDirection.
        double dx = hitLoc.f_82479_ - blockCenter.f_82479_;
        double dy = hitLoc.f_82480_ - blockCenter.f_82480_;
        double dz = hitLoc.f_82481_ - blockCenter.f_82481_;
        double adx = Math.abs(dx), ady = Math.abs(dy), adz = Math.abs(dz);
        if (adx > ady && adx > adz) return dx > 0 ? Direction.EAST  : Direction.WEST;
        if (ady > adz)              return dy > 0 ? Direction.UP    : Direction.DOWN;
        return                           dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ------------------------------------------------------------------
    //  Reflection helpers
    // ------------------------------------------------------------------

    @Nullable private static Field stateField;
    @Nullable private static Method stateAccessor;
    @Nullable private static Field nbtField;
    @Nullable private static Method nbtAccessor;

    /**
     * The accessor is resolved once, from the first BlockInfo seen, and reused for all later ones.
     * The order tried is a public state(), a public f_74676_(), a declared state field, then the
     * first declared no-argument method returning BlockState.
     */
    @Nullable
    private static BlockState getBlockState(Object blockInfo) {
        try {
            if (stateField == null && stateAccessor == null) {
                // Try record accessor first ("state()").
                try {
                    Method m = blockInfo.getClass().getMethod("state");
                    // A void method of that name cannot supply a state, so it is not cached.
                    if (m.getReturnType() != void.class) { stateAccessor = m; }
                } catch (Throwable ignored) { }
                // Fallback: obfuscated accessor f_74676_().
                if (stateAccessor == null) {
                    try {
                        Method m = blockInfo.getClass().getMethod("f_74676_");
                        if (m.getReturnType() != void.class) { stateAccessor = m; }
                    } catch (Throwable ignored) { }
                }
                if (stateAccessor == null) {
                    try {
                        stateField = blockInfo.getClass().getDeclaredField("state");
                        stateField.setAccessible(true);
                    } catch (Throwable ignored) { }
                }
                if (stateField == null && stateAccessor == null) {
                    // Fallback: scan declared methods for a BlockState-returning method.
                    for (Method m : blockInfo.getClass().getDeclaredMethods()) {
                        if (m.getReturnType() == BlockState.class && m.getParameterCount() == 0) {
                            m.setAccessible(true);
                            stateAccessor = m;
                            LOG.info("[ctb] getBlockState: found via method scan: {}()", m.getName());
                            break;
                        }
                    }
                }
                // Nothing is cached on this path, so the next call runs the whole resolution
                // again.
                if (stateField == null && stateAccessor == null) {
                    LOG.error("[ctb] getBlockState: no way to access BlockState on {} (methods: {})",
                            blockInfo.getClass().getName(), Arrays.toString(blockInfo.getClass().getDeclaredMethods()));
                    return null;
                }
            }
            Object val;
            if (stateAccessor != null)
                val = stateAccessor.invoke(blockInfo);
            else
                val = stateField.get(blockInfo);
            // Any value that is not a BlockState, null included, reads as no state.
            if (!(val instanceof BlockState bs)) return null;
            return bs;
        } catch (Throwable e) {
            // Clearing both members makes the next call resolve the accessor from scratch instead
            // of reusing one that just failed.
            stateField = null; stateAccessor = null; // reset for retry
            LOG.error("[ctb] getBlockState threw on {}: {}", blockInfo.getClass().getName(), e.getMessage());
            return null;
        }
    }

    /** The BlockInfo NBT, or null when it cannot be read. */
    @Nullable
    private static CompoundTag getBlockInfoNbt(Object blockInfo) {
        // Same resolution order as getBlockState, using nbt and f_74677_, with a final scan for a
        // CompoundTag-returning method. Unlike getBlockState, an unresolvable class returns null
        // without logging.
        try {
            if (nbtField == null && nbtAccessor == null) {
                try {
                    Method m = blockInfo.getClass().getMethod("nbt");
                    if (m.getReturnType() != void.class) nbtAccessor = m;
                } catch (Throwable ignored) { }
                if (nbtAccessor == null) {
                    try {
                        Method m = blockInfo.getClass().getMethod("f_74677_");
                        if (m.getReturnType() != void.class) nbtAccessor = m;
                    } catch (Throwable ignored) { }
                }
                if (nbtAccessor == null) {
                    try {
                        nbtField = blockInfo.getClass().getDeclaredField("nbt");
                        nbtField.setAccessible(true);
                    } catch (Throwable ignored) { }
                }
                if (nbtField == null && nbtAccessor == null) {
                    for (Method m : blockInfo.getClass().getDeclaredMethods()) {
                        if (m.getReturnType() == CompoundTag.class && m.getParameterCount() == 0) {
                            m.setAccessible(true);
                            nbtAccessor = m;
                            break;
                        }
                    }
                }
                if (nbtField == null && nbtAccessor == null) return null;
            }
            // An accessor, when present, wins over the field, matching the resolution order above.
            Object val = nbtAccessor != null ? nbtAccessor.invoke(blockInfo) : nbtField.get(blockInfo);
            if (!(val instanceof CompoundTag tag)) return null;
            return tag;
        } catch (Throwable e) {
            nbtField = null; nbtAccessor = null;
            LOG.debug("[ctb] getBlockInfoNbt threw on {}: {}", blockInfo.getClass().getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Searches declared methods from the given class upward, so non-public methods declared on a
     * superclass are found. For example, getContraption declared only on the abstract entity class
     * is reached from a subclass.
     */
    private static Method findMethodUpHierarchy(Class<?> clazz, String name, Class<?>... paramTypes) {
        Class<?> c = clazz;
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod(name, paramTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) { c = c.getSuperclass(); }
        }
        // A last attempt through public lookup, which also covers public methods inherited from
        // interfaces.
        try { return clazz.getMethod(name, paramTypes); }
        catch (NoSuchMethodException e) {
            // Throws instead of returning null. The callers in this class catch it and turn it
            // into their own null result.
            throw new RuntimeException("Cannot find method " + name + " on " + clazz.getName(), e);
        }
    }

    @Nullable
    private static Field findFieldUpHierarchy(Class<?> clazz, String name) {
        Class<?> c = clazz;
        // Stops before Object, so no Object field can ever match.
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) { c = c.getSuperclass(); }
        }
        return null;
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private ContraptionCompat() {}
}
