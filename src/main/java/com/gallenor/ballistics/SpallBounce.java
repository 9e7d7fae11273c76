package com.gallenor.ballistics;

import com.gallenor.util.ContraptionCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pure-geometry spall simulation.
 * Fires fragment rays from a burst origin along a forward cone with a
 * golden-angle direction spread and returns what each ray struck, in
 * order, plus the per-ray polyline of the traced paths.
 */
public final class SpallBounce {

    public record EntityStrike(LivingEntity entity, double energy, double distFromOrigin) {}

    /** Per-ray point counts + flat XYZ floats. Consumers group
     *  segments by rayPointCounts. */
    public static final class Polyline {
        public final int[] rayPointCounts;
        public final float[] points;
        Polyline(int[] rayPointCounts, float[] points) {
            this.rayPointCounts = rayPointCounts;
            this.points = points;
        }
    }

    /** Called on each block endpoint. Returns an extra multiplier applied to
     *  that segment's ricochet probability.
     */
    public interface BlockStopHandler {
        double onBlockStop(ServerLevel level, Entity projectile, BlockPos worldPos, BlockState state,
                           Vec3 hitPos, Vec3 normal, double energy);
    }

    public static final class Result {
        public final List<EntityStrike> strikes = new ArrayList<>();
        public int ricochets = 0;
        public Polyline polyline = new Polyline(new int[0], new float[0]);
    }

    /**
     * Rays travel {@code range}; each block endpoint is ricochet-tested via
     * {@code chainToBlock}. On bounce the ray continues with reflected,
     * energy-damped direction from the bounce point. Entities struck along any
     * segment (terrain-clipped) feed {@code strikes} in distance order, each
     * damping energy by {@link #BODY_ENERGY_BLEED}; strikes stop once energy
     * falls below {@code energyFloor}.
     */
    public static Result simulate(
            ServerLevel level,
            Entity projectile,
            @Nullable ContraptionCompat.ContraptionSnapshot contraption,
            Vec3 origin,
            Vec3 coneDir,
            double coneCos,
            int fragments,
            double range,
            @Nullable List<LivingEntity> candidates,
            BlockStopHandler chainToBlock,
            int maxBounces,
            double ricochetProb,
            double glancingFraction,
            double retentionMin,
            double retentionMax,
            double energyFloor,
            double entityInflate,
            int maxSegments,
            double directionJitter,
            boolean sweepEntities,
            RandomSource rng) {
        Result result = new Result();
        // One entry per fragment, filled with that ray's point count once its loop ends. Every ray
        // gets an entry, so consumers can index by fragment.
        int[] counts = new int[fragments];
        List<Float> points = new ArrayList<>(fragments * 6);
        // The segment budget is shared by the whole burst, not reset per ray. Once maxSegments is
        // spent, later rays skip the bounce loop and keep only their origin point.
        int segmentsUsed = 0;
        for (int f = 0; f < fragments; f++) {
            int rayStart = points.size() / 3;
            Vec3 pos = origin;
            // Only the sign of directionJitter matters here. With no jitter the rotation is 0 and
            // every burst uses the same pattern.
            Vec3 dir = fragmentDirection(coneDir, f, fragments, coneCos, directionJitter > 0 ? rng.m_188500_() : 0);
            double energy = 1.0;
            double pathUsed = 0.0;
            points.add((float) origin.f_82479_);
            points.add((float) origin.f_82480_);
            points.add((float) origin.f_82481_);
            // Holds each entity this ray has already hit, so it is struck at most once across all
            // of the ray's bounces.
            List<LivingEntity> struckThisRay = new ArrayList<>(0);
            // up to maxBounces + 1 segments per ray
            bounce:
            for (int bounce = 0; bounce <= maxBounces && segmentsUsed < maxSegments && energy >= energyFloor; bounce++) {
                // Ends the ray once less than half a block of range is left.
                if (range - pathUsed < 0.5) break;
                segmentsUsed++;
                double remaining = range - pathUsed;
                Vec3 segEnd = pos.m_82549_(dir.m_82490_(remaining));
                BlockHitResult worldHit = level.m_45547_(new ClipContext(pos, segEnd, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, projectile));
                double worldDistSqr = worldHit.m_6662_() == HitResult.Type.BLOCK
                        ? worldHit.m_82450_().m_82557_(pos) : Double.POSITIVE_INFINITY;
                ContraptionCompat.ContraptionSnapshot.Hit contraHit =
                        contraption != null ? contraption.raycast(pos, segEnd) : null;
                // Squared so it can be compared with the squared world-hit distance. Infinity
                // means nothing was hit.
                double contraDistSqr = contraHit != null
                        ? contraHit.distance() * contraHit.distance() : Double.POSITIVE_INFINITY;
                double stopDistSqr = Math.min(worldDistSqr, contraDistSqr);
                Vec3 segStop = stopDistSqr == Double.POSITIVE_INFINITY
                        ? segEnd : pos.m_82549_(dir.m_82490_(Math.sqrt(stopDistSqr)));
                if (sweepEntities && candidates != null) {
                    List<EntityStrike> segStrikes = new ArrayList<>(0);
                    for (LivingEntity entity : candidates) {
                        // Entities the ray already struck on an earlier segment are skipped.
                        if (struckThisRay.contains(entity)) continue;
                        Optional<Vec3> hitPoint = entity.m_20191_()
                                .m_82400_(entityInflate).m_82371_(pos, segStop);
                        if (hitPoint.isEmpty()) continue;
                        // Measured from the burst origin, not from this segment's start.
                        double d = hitPoint.get().m_82554_(origin);
                        // Until the strike is recorded below, its energy slot holds the distance
                        // along this segment, the order the ray meets the bodies in.
                        segStrikes.add(new EntityStrike(entity, hitPoint.get().m_82554_(pos), d));
                    }
                    // Strikes are sorted only within this segment, by travel along it (a ricochet
                    // can head back toward the origin). Earlier segments' strikes are already in
                    // result.strikes.
                    segStrikes.sort((a, b) -> Double.compare(a.energy(), b.energy()));
                    for (EntityStrike strike : segStrikes) {
                        result.strikes.add(new EntityStrike(strike.entity(), energy, strike.distFromOrigin()));
                        struckThisRay.add(strike.entity());
                        // Each body bleeds energy, for example 1.0 → 0.6 → 0.36. Once energy drops
                        // below energyFloor, no further bodies are recorded. The outer loop
                        // condition then stops the ray after this segment's block stop.
                        energy *= BODY_ENERGY_BLEED;
                        if (energy < energyFloor) break;
                    }
                }
                // Nothing blocked the segment, so the ray ends at full range and adds no end
                // point.
                if (stopDistSqr == Double.POSITIVE_INFINITY) break;
                double stopDist = Math.sqrt(stopDistSqr);
                pathUsed += stopDist;
                Vec3 hitPos;
                Vec3 normal;
                BlockPos worldPos;
                BlockState state;
                // On an equal distance the contraption hit wins over the world hit.
                if (contraHit != null && contraDistSqr <= worldDistSqr) {
                    hitPos = contraHit.hitLocation();
                    // With no face direction, the normal points straight back along the ray.
                    normal = contraHit.direction() == null ? dir.m_82548_()
                            : Vec3.m_82528_(contraHit.direction().m_122436_());
                    worldPos = contraHit.worldPos();
                    state = contraHit.state();
                } else {
                    if (worldHit.m_6662_() != HitResult.Type.BLOCK) break;
                    hitPos = worldHit.m_82450_();
                    normal = Vec3.m_82528_(worldHit.m_82434_().m_122436_());
                    worldPos = worldHit.m_82425_();
                    state = level.m_8055_(worldPos);
                    // World air where a contraption is present: the contraption's block at that
                    // position stands in as the hit block.
                    if (state.m_60795_() && contraption != null) {
                        BlockState contraState = ContraptionCompat.blockStateAt(level, worldPos);
                        if (contraState == null) break bounce; // air with no contraption block — ray ends
                        state = contraState;
                    }
                }
                // Runs for every block stop, even when the ricochet roll then ends the ray.
                double chainMultiplier = chainToBlock.onBlockStop(
                        level, projectile, worldPos, state, hitPos, normal, energy);
                points.add((float) hitPos.f_82479_);
                points.add((float) hitPos.f_82480_);
                points.add((float) hitPos.f_82481_);
                // Blend the base chance by graze angle so glancing hits bounce
                // more. cosA = |dir·normal| -> graze = 1 - cosA
                double cosA = Math.abs(dir.m_82526_(normal));
                double grazing = 1.0 - cosA;
                // Grazing ≥ 0.92 means |cos| ≤ 0.08, about 85° or more from the normal. Such a
                // skim always bounces and ignores the multiplier and the cap.
                boolean skipping = grazing >= SKIM_GRAZE;
                // For example, ricochetProb 0.5, glancingFraction 0.3, grazing 0.5 and multiplier
                // 1 give 0.5 × 0.65 = 0.325. The result is capped at 0.95.
                double probability = skipping ? 1.0 : Math.min(ricochetProb
                        * (glancingFraction + (1.0 - glancingFraction) * grazing) * chainMultiplier,
                        MAX_RICOCHET_PROBABILITY);
                // A probability of zero or less, for example from a zero multiplier, always ends
                // the ray.
                if (probability <= 0 || rng.m_188500_() >= probability) break;
                result.ricochets++;
                // For example, min 0.4, max 0.8 and a skimming graze of 0.95 give 0.78 × 0.5 =
                // 0.39 of the energy kept.
                double retention = (retentionMin + (retentionMax - retentionMin) * grazing)
                        * (skipping ? SKIM_RETENTION_PENALTY : 1.0);
                energy *= retention;
                dir = ricochetDirection(dir, normal, rng);
                pos = hitPos.m_82549_(normal.m_82490_(0.02)); // nudge off face so next clip doesn't re-hit
            }
            // This count includes the origin, so it is 1 plus the number of block hits.
            counts[f] = points.size() / 3 - rayStart;
        }
        float[] flat = new float[points.size()];
        for (int i = 0; i < flat.length; i++) {
            flat[i] = points.get(i);
        }
        result.polyline = new Polyline(counts, flat);
        return result;
    }

    private static final double SKIM_GRAZE = 0.92;
    private static final double SKIM_RETENTION_PENALTY = 0.5;
    private static final double BODY_ENERGY_BLEED = 0.6;
    private static final double MAX_RICOCHET_PROBABILITY = 0.95;
    private static final double RICOCHET_JITTER_DEGREES = 12;

    // ==================== geometry ====================

    private static Vec3 ricochetDirection(Vec3 dir, Vec3 normal, RandomSource rng) {
        // Mirror reflection r = d − 2(d·n)n.
        Vec3 reflected = dir.m_82546_(normal.m_82490_(2.0 * dir.m_82526_(normal)));
        if (reflected.m_82556_() < 1.0E-8) {
            return dir.m_82548_();
        }
        reflected = reflected.m_82541_();
        // Random vector in the unit cube. Its component along the reflection is removed to leave a
        // sideways tilt direction.
        Vec3 u = new Vec3(rng.m_188500_() * 2 - 1, rng.m_188500_() * 2 - 1, rng.m_188500_() * 2 - 1);
        Vec3 perp = u.m_82546_(reflected.m_82490_(u.m_82526_(reflected)));
        if (perp.m_82556_() < 1.0E-8) {
            return reflected;
        }
        // tan(12°) ≈ 0.21, scaled by a factor in [0.3, 1). This tilts the reflection by roughly
        // 3.6° to 12°.
        double scatter = Math.tan(Math.toRadians(RICOCHET_JITTER_DEGREES)) * (0.3 + 0.7 * rng.m_188500_());
        Vec3 scattered = reflected.m_82549_(perp.m_82541_().m_82490_(scatter)).m_82541_();
        if (scattered.m_82526_(normal) < 0.05) { // never scattered back into the surface
            scattered = reflected.m_82549_(normal.m_82490_(0.15)).m_82541_();
        }
        return scattered;
    }

    /** Unit vector inside a cone of half-angle {@code acos(cosHalfAngle)} about
     *  {@code forward}, spread by a golden-angle sunflower pattern with a small
     *  rotation offset so successive bursts can differ. */
    public static Vec3 fragmentDirection(Vec3 forward, int index, int fragments, double cosHalfAngle, double rotation) {
        Vec3 f = forward.m_82541_();
        // Switches to the X axis when forward is nearly vertical, so the cross product does not
        // collapse.
        Vec3 up = Math.abs(f.f_82480_) < 0.92 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = f.m_82537_(up).m_82541_();
        Vec3 orthoUp = right.m_82537_(f).m_82541_();
        // The golden angle, about 2.4 rad (137.5°).
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        // Centred samples in (0, 1). For 4 fragments: 0.125, 0.375, 0.625, 0.875. Fragments of 0
        // or less are treated as 1.
        double t = (index + 0.5) / Math.max(1, fragments);
        // For example, cosHalfAngle 0.5 and t 0.875 give cos ≈ 0.617. Index 0 sits nearest the
        // axis.
        double cos = 1.0 - (1.0 - cosHalfAngle) * t * t; // denser toward the axis
        double sin = Math.sqrt(Math.max(0, 1.0 - cos * cos));
        // The rotation is in [0, 1) from the caller, so the pattern turns by at most 0.35 rad.
        double phi = index * golden + rotation * 0.35;
        return f.m_82490_(cos).m_82549_(right.m_82490_(Math.cos(phi) * sin))
                .m_82549_(orthoUp.m_82490_(Math.sin(phi) * sin)).m_82541_();
    }

    private SpallBounce() {}
}
