package com.gallenor.hitcam;

import com.gallenor.CBCTerminalBallistics;
import com.gallenor.ballistics.ProjectileClassifier;
import com.gallenor.config.TBConfig;
import com.gallenor.data.CriticalBlockManager;
import com.gallenor.goggles.GoggleLinkManager;
import com.gallenor.goggles.GogglesDebug;
import com.gallenor.network.ClientboundArtilleryUpdatePacket;
import com.gallenor.network.ClientboundTerminalBallisticsPacket;
import com.gallenor.network.ClientboundTrackProjectilePacket;
import com.gallenor.network.TBNetwork;
import com.gallenor.util.CBCReflect;
import com.gallenor.util.ContraptionCompat;
import com.gallenor.util.VSCompat;

import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

/**
 * Server-side capture for the Terminal Ballistics Hitcam. Alongside the flight path sampled by
 * {@link HitcamRecorder}, this recorder collects the events of a shell's terminal encounter
 * &mdash; plate impacts, spall cones and the blocks they hit, entity hits and kills, critical
 * blocks and the shell's blast &mdash; and sends them to the shell's audience as a
 * {@link ClientboundTerminalBallisticsPacket}. It also relays the shell's flight to the
 * audience and streams the terrain chunks around it.
 *
 * <p>One session per shell UUID.</p>
 */
public final class TerminalBallisticsRecorder {

    private TerminalBallisticsRecorder() {
    }

    private static final int MAX_PLATES = 16;
    private static final int MAX_ENTITY_HITS = 8;
    private static final int MAX_SPALL_CONES = 4;
    private static final int MAX_SPALL_BLOCKS_PER_CONE = 16;
    private static final int MAX_CRITICALS = 16;

    /** Ticks after the first recorded event after which new data is flushed by the clip-and-damage tail. */
    private static final int STALE_FLUSH_TICKS = 30;
    /** Maximum distance of a converted point from the ship anchor before the ship frame is rejected. */
    private static final double FRAME_SANITY_LIMIT = 16384.0;

    /**
     * Sessions are keyed by shell UUID, which lets an entity re-created after a chunk unload find
     * its session again.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** Recent secondary explosions bound to a session; used to attribute crew kills. */
    private static final List<SecondaryExplosion> SECONDARY_EXPLOSIONS = new ArrayList<>();
    /** Ticks a secondary explosion context stays valid. */
    private static final int SECONDARY_EXPLOSION_TICKS = 2;
    /** Maximum distance between a finished shell's last event and a position-attributed hit. */
    private static final double ATTRIBUTION_RADIUS = 8.0;

    /**
     * Reflection cache + one-shot warning latch for the preflight force-load (RPL's queueForceLoad).
     * Used by {@link #preflightChunkload}.
     */
    private static volatile Method rplQueueForceLoad;
    private static boolean preflightReflectionWarned;

    /** Ticks a shell may stay stationary before its session ends. */
    private static final int STUCK_SESSION_RELAYS = 50;
    /** Ticks to wait for a shell lost to a chunk unload to be re-created. */
    private static final int REBIND_TIMEOUT_TICKS = 200;

    /** Maximum distance from the spawn point to a seated gunner's vehicle. */
    private static final double GUNNER_MATCH_RADIUS = 16.0;

    private static final class SecondaryExplosion {
        final Session session;
        final Vec3 center;
        final double radius;
        final long expiresAt;

        SecondaryExplosion(Session session, Vec3 center, double radius, long expiresAt) {
            this.session = session;
            this.center = center;
            this.radius = radius;
            this.expiresAt = expiresAt;
        }
    }
    /** Maximum number of chunks sent to one player per stream pass. */
    private static final int TERRAIN_STREAM_BUDGET_PER_RELAY = 16;

    private static final class Session {
        /** The shell entity this session currently follows. */
        Entity bound;
        final List<ClientboundTerminalBallisticsPacket.Plate> plates = new ArrayList<>();
        final List<ClientboundTerminalBallisticsPacket.EntityHit> entities = new ArrayList<>();
        final List<ClientboundTerminalBallisticsPacket.Spall> spalls = new ArrayList<>();
        // Parallel to `spalls`: each cone's hit blocks.
        final List<List<ClientboundTerminalBallisticsPacket.SpallBlock>> spallBlocksPerCone = new ArrayList<>();
        final List<ClientboundTerminalBallisticsPacket.CriticalEntry> criticals = new ArrayList<>();
        /** Block positions already recorded as criticals; dedupes repeated reports of one block. */
        final LongOpenHashSet criticalPositions = new LongOpenHashSet();
        boolean hasCritical;
        /**
         * Only the first contraption is kept, and resolveFrame uses it as the packet frame.
         */
        UUID anchorUuid; // contraption the first plate impact belonged to
        final List<ServerPlayer> audiences = new ArrayList<>();
        /** Game time of the first recorded event; {@code -1} before any event. */
        long firstEventGameTime = -1L;
        boolean hasTerminalOutcome;
        boolean internalDamage;
        /** Block position of the first plate impact recorded in VS shipyard coordinates. */
        BlockPos vsAnchorPos;
        /** World position of the last recorded event; used for position attribution. */
        Vec3 lastWorldPos;
        /** Shell blast center (world) and radius. */
        Vec3 blastPos;
        float blastRadius;
        boolean explosiveShell;
        /** Shell classified as explosive at spawn; enables the synthetic blast. */
        boolean heShell;
        /** Highest speed seen on the shell. */
        float peakSpeed = -1F;
        /** Shell was ended after slowing down in water. */
        boolean waterCut;
        /**
         * Long.MIN_VALUE means no snapshot has been sent yet; onPlateImpact and
         * onClipAndDamageTail both test for it.
         */
        long lastSnapshotGameTime = Long.MIN_VALUE;
        /** Set by any recorded event; cleared when a snapshot is dispatched. */
        boolean dirty;
        /** Bumped on every recorded event; compared against {@link #dataVersionAtSnapshot} to detect new data. */
        int dataVersion;
        int dataVersionAtSnapshot;
        /** Per-player (by UUID) chunks already streamed for this session. */
        final Map<UUID, LongOpenHashSet> streamedChunks = new HashMap<>();
        int streamTotal;
        int streamSentLast;
        int streamNullLast;

        LongOpenHashSet streamedChunksFor(ServerPlayer player) {
            // The streamed set is keyed by player UUID, so a player who reconnects keeps it.
            return streamedChunks.computeIfAbsent(player.m_20148_(), k -> new LongOpenHashSet());
        }

        long lastStreamLogGameTime = -1L;
        boolean streamGapLogged;
        /** Position of the last live relay; reference for the stuck detector. */
        Vec3 lastRelayPos;
        /** Ticks the shell has stayed at {@link #lastRelayPos}. */
        int stuckRelays;
        /** Terminal path backfill already done for this session. */
        boolean terminalBackfill;
        /** Shell finished; the session only lingers for the posthumous grace window. */
        boolean shellGone;
        /** Game time at which a finished session expires. */
        long graceEndTick = -1L;
        // chunk-unload rebind: UUID of the lost shell and the tick it was lost
        UUID pendingUuid;
        long pendingSinceTick = -1L;
    }

    // ------------------------------------------------------------------ capture hooks

    /**
     * Shell spawn: resolve audiences and tell them to start tracking the shell. A shell spawning
     * under the UUID of a live session rebinds that session to the new entity.
     */
    public static void onProjectileSpawned(Entity projectile) {
        if (!(projectile.m_9236_() instanceof ServerLevel level)) return;
        if (!TBConfig.HITCAM_ENABLED.get()) return;

        Session existing = SESSIONS.get(projectile.m_20148_());
        // A finished session is not rebound; a spawn under its UUID falls through and replaces it
        // with a new session.
        if (existing != null && !existing.shellGone) {
            // The same entity reported again is ignored.
            if (existing.bound == projectile) return;
            // same session, new entity: rebind
            CBCTerminalBallistics.LOGGER.info(
                    "[CTB-CHUNKSTREAM] shell rebind: newId={} oldId={} uuid={}",
                    projectile.m_19879_(), existing.bound == null ? -1 : existing.bound.m_19879_(),
                    projectile.m_20148_());
            existing.bound = projectile;
            existing.pendingUuid = null;
            existing.pendingSinceTick = -1L;
            existing.lastRelayPos = null;
            existing.stuckRelays = 0;
            // Audiences are resolved again only if the session has none, for example after a spawn
            // with no audience.
            if (existing.audiences.isEmpty()) {
                existing.audiences.addAll(resolveAudiences(level, projectile));
            } else {
                GogglesDebug.report(projectile, "CAPTURED (session rebind)");
            }
            if (!existing.audiences.isEmpty() && TBConfig.HITCAM_ARTILLERY_CAM.get()) {
                sendTo(existing.audiences,
                        new ClientboundTrackProjectilePacket(projectile.m_19879_(), true));
            }
            return;
        }

        List<ServerPlayer> audiences = resolveAudiences(level, projectile);
        // With no audience, no session is created, and every later hook for this shell returns
        // early.
        if (audiences.isEmpty()) return;

        Session s = new Session();
        s.bound = projectile;
        s.audiences.addAll(audiences);
        s.heShell = ProjectileClassifier.isExplosiveShell(projectile);
        // APHE shells are not marked explosive, but they keep heShell for the synthetic blast.
        s.explosiveShell = s.heShell && !ProjectileClassifier.isApheType(projectile);
        SESSIONS.put(projectile.m_20148_(), s);

        if (!TBConfig.HITCAM_ARTILLERY_CAM.get()) return;
        sendTo(s.audiences, new ClientboundTrackProjectilePacket(projectile.m_19879_(), false));
    }

    /**
     * One plate impact. A ricochet sends a snapshot right away; any outcome other than
     * ricochet or penetration marks the session as terminal.
     */
    public static void onPlateImpact(Entity projectile, Vec3 worldPos, String outcome, double damage,
                                     double toughness, boolean broken, int blockStateId,
                                     float[][] shapeBoxes, @Nullable Entity contraptionEntity) {
        if (!TBConfig.HITCAM_TERMINAL_VIEW.get()) return;
        Session s = SESSIONS.get(projectile.m_20148_());
        if (s == null) return; // no session (no audience at spawn)
        if (s.firstEventGameTime < 0)
            s.firstEventGameTime = projectile.m_9236_().m_46467_();
        // This is stored in the world frame so that attributeByPosition compares world positions.
        s.lastWorldPos = normalizePoint(projectile, worldPos);
        // The VS anchor uses the raw shipyard position, not the normalized one. It is only taken
        // while plates are still being stored, so impacts beyond MAX_PLATES never set it.
        if (s.plates.size() < MAX_PLATES) {
            if (s.vsAnchorPos == null && VSCompat.isShipyardCoordinate(worldPos)) {
                s.vsAnchorPos = BlockPos.m_274446_(worldPos);
            }
            s.plates.add(new ClientboundTerminalBallisticsPacket.Plate(
                    s.lastWorldPos, outcome, damage, toughness, broken, blockStateId,
                    shapeBoxes == null ? new float[0][] : shapeBoxes));
        }
        if (contraptionEntity != null && s.anchorUuid == null) s.anchorUuid = contraptionEntity.m_20148_();
        s.dataVersion++;
        s.dirty = true;
        if ("BOUNCE".equals(outcome)) {
            // This runs after the version bump above, so the bounce's own snapshot leaves the
            // session clean and the stale flush in onClipAndDamageTail does not send it again.
            sendSnapshot(projectile, s);
        } else if (!"PENETRATE".equals(outcome)) {
            s.hasTerminalOutcome = true;
        }
        // first penetration: send an initial snapshot if none was sent yet
        if ("PENETRATE".equals(outcome) && s.lastSnapshotGameTime == Long.MIN_VALUE
                && projectile.f_19797_ >= 2) {
            sendSnapshot(projectile, s);
        }
    }

    /**
     * One spall cone: origin, axis, aperture, range, fragment count and the fragment polylines.
     */
    public static void onSpall(Entity projectile, Vec3 origin, Vec3 dir, double coneCos,
                               double range, int fragments, float[] polylinePoints, int[] rayPointCounts) {
        if (!TBConfig.HITCAM_TERMINAL_VIEW.get()) return;
        Session s = SESSIONS.get(projectile.m_20148_());
        if (s == null || fragments <= 0) return;
        s.lastWorldPos = normalizePoint(projectile, origin);
        if (s.spalls.size() < MAX_SPALL_CONES) {
            float[] authored = polylinePoints == null ? new float[0] : polylinePoints;
            float[] converted = new float[authored.length];
            // Only whole x,y,z triples are converted. Trailing floats keep the array's zero
            // default; for example, with length 7 the triples at 0 and 3 are converted and index 6
            // stays 0.
            for (int i = 0; i + 2 < authored.length; i += 3) {
                Vec3 p = normalizePoint(projectile, new Vec3(authored[i], authored[i + 1], authored[i + 2]));
                converted[i] = (float) p.f_82479_;
                converted[i + 1] = (float) p.f_82480_;
                converted[i + 2] = (float) p.f_82481_;
            }
            s.spalls.add(new ClientboundTerminalBallisticsPacket.Spall(normalizePoint(projectile, origin),
                    dir, coneCos, range, fragments, new ArrayList<>(), converted,
                    rayPointCounts != null ? rayPointCounts : new int[0]));
            // Both lists grow together and only while under MAX_SPALL_CONES, so dispatch can index
            // them in step. onSpallBlock always appends to the last entry.
            s.spallBlocksPerCone.add(new ArrayList<>());
        }
        s.dataVersion++;
        s.dirty = true;
    }

    /**
     * Converts a recorded point to world coordinates (VS shipyard points are mapped to the world).
     */
    private static Vec3 normalizePoint(Entity projectile, Vec3 raw) {
        if (projectile.m_9236_() instanceof ServerLevel level) {
            return VSCompat.toWorldCoordinates(level, raw);
        }
        return raw;
    }

    /**
     * One block hit by spall; added to the most recent cone. A non-armor block counts as internal damage.
     */
    public static void onSpallBlock(Entity projectile, Vec3 worldPos, boolean broken, boolean armorLike) {
        if (!TBConfig.HITCAM_TERMINAL_VIEW.get()) return;
        Session s = SESSIONS.get(projectile.m_20148_());
        // A spall block reported before any stored cone is dropped.
        if (s == null || s.spallBlocksPerCone.isEmpty()) return;
        s.lastWorldPos = normalizePoint(projectile, worldPos);
        List<ClientboundTerminalBallisticsPacket.SpallBlock> cone =
                s.spallBlocksPerCone.get(s.spallBlocksPerCone.size() - 1);
        if (cone.size() >= MAX_SPALL_BLOCKS_PER_CONE) return;
        cone.add(new ClientboundTerminalBallisticsPacket.SpallBlock(normalizePoint(projectile, worldPos),
                broken, armorLike));
        // A block dropped at the per-cone cap does not set internal damage.
        if (!armorLike) s.internalDamage = true;
        s.dataVersion++;
        s.dirty = true;
    }

    /** Internal block damage after at least one plate impact. */
    public static void onInternalBlockDamage(Entity projectile) {
        if (!TBConfig.HITCAM_TERMINAL_VIEW.get()) return;
        Session s = SESSIONS.get(projectile.m_20148_());
        // Internal damage counts only after a plate impact has been stored.
        if (s == null || s.plates.isEmpty()) return;
        s.internalDamage = true;
    }

    /**
     * A critical block was hit. Records it once per block position and marks the session as a
     * critical hit. Falls back to position attribution when the shell has no session.
     */
    public static void onCriticalBlock(Entity projectile, Vec3 worldPos, BlockState state) {
        if (!TBConfig.HITCAM_TERMINAL_VIEW.get() || !TBConfig.HITCAM_TERMINAL_CRITICALS.get()) return;
        if (state == null || !CriticalBlockManager.INSTANCE.isCritical(state)) return;
        Session s = SESSIONS.get(projectile.m_20148_());
        if (s == null) {
            s = attributeByPosition(projectile.m_9236_(), worldPos);
            if (s == null) return;
        }
        Vec3 frameWorld = normalizePoint(projectile, worldPos);
        s.lastWorldPos = frameWorld;

        // dedupe by block position
        long packed = BlockPos.m_274446_(frameWorld).m_121878_();
        // The position is remembered even when criticals are full, so each new block sets
        // hasCritical exactly once.
        if (!s.criticalPositions.add(packed)) return;
        if (s.criticals.size() < MAX_CRITICALS) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            s.criticals.add(new ClientboundTerminalBallisticsPacket.CriticalEntry(frameWorld, id == null ? "" : id.toString(), false));
        }
        s.hasCritical = true;
        s.dataVersion++;
        s.dirty = true;
    }

    /**
     * A secondary explosion started. Binds it to the source shell's session, or by position to a
     * finished shell's session when there is no source, for {@link #SECONDARY_EXPLOSION_TICKS} ticks.
     */
    public static void onSecondaryExplosionStart(Level level, @Nullable Entity source, Vec3 center, float radius) {
        if (!TBConfig.HITCAM_TERMINAL_VIEW.get()) return;

        Session session = source == null
                ? attributeByPosition(level, center)
                : SESSIONS.get(source.m_20148_());
        if (session == null) return;

        long now = level.m_46467_();
        // Expired contexts are pruned here and in onSecondaryExplosionCrewKill; the list is never
        // cleared otherwise.
        SECONDARY_EXPLOSIONS.removeIf(context -> context.expiresAt < now);
        SECONDARY_EXPLOSIONS.add(new SecondaryExplosion(
                session,
                center,
                Math.max(0D, radius),
                now + SECONDARY_EXPLOSION_TICKS
        ));
        CBCTerminalBallistics.LOGGER.info(
                "[CTB-HITCAM] secondary explosion bound shell={} source={} radius={} at ({},{},{})",
                session.bound == null ? -1 : session.bound.m_19879_(), source == null ? "none" : source.m_19879_(), radius,
                (long) Math.floor(center.f_82479_), (long) Math.floor(center.f_82480_), (long) Math.floor(center.f_82481_));
    }

    /**
     * A critical block destroyed without a known shell; attributed by position to a finished
     * shell's session.
     */
    public static void onUnattributedCriticalBlock(Level level, Vec3 worldPos, BlockState state) {
        if (!TBConfig.HITCAM_TERMINAL_VIEW.get() || !TBConfig.HITCAM_TERMINAL_CRITICALS.get()) return;
        if (state == null || !CriticalBlockManager.INSTANCE.isCritical(state)) return;
        Session s = attributeByPosition(level, worldPos);
        if (s == null) return;
        s.lastWorldPos = worldPos;

        long packed = BlockPos.m_274446_(worldPos).m_121878_();
        if (!s.criticalPositions.add(packed)) return;
        if (s.criticals.size() < MAX_CRITICALS) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            s.criticals.add(new ClientboundTerminalBallisticsPacket.CriticalEntry(
                    worldPos, id == null ? "" : id.toString(), false));
        }
        s.hasCritical = true;
        s.dataVersion++;
        s.dirty = true;
    }


    /**
     * Returns the finished (shell gone) session in {@code level} whose last event lies closest to
     * {@code pos} within {@link #ATTRIBUTION_RADIUS}, or null. Disabled when there is no
     * posthumous grace window.
     */
    @Nullable
    private static Session attributeByPosition(Level level, Vec3 pos) {
        // With no grace window, markShellGone drops sessions at once, so no finished session could
        // match.
        if (TBConfig.HITCAM_TERMINAL_POSTHUMOUS_TICKS.get() <= 0) return null;
        Session best = null;
        double bestDistSq = ATTRIBUTION_RADIUS * ATTRIBUTION_RADIUS;
        for (Session s : SESSIONS.values()) {
            if (!s.shellGone) continue;
            if (s.lastWorldPos == null || s.bound == null) continue;
            if (s.bound.m_9236_() != level) continue;
            double d = s.lastWorldPos.m_82557_(pos);
            // Using <= means that on equal distance the later session in map order wins. Only
            // sessions within 8 blocks can match.
            if (d <= bestDistSq) {
                bestDistSq = d;
                best = s;
            }
        }
        return best;
    }

    /** A living entity hit by spall. */
    public static void onSpallEntityHit(Entity projectile, LivingEntity target, float damage) {
        recordEntityHit(projectile, target, damage, false);
    }

    /** A living entity hit directly by the shell. */
    public static void onDirectEntityHit(Entity projectile, LivingEntity target, float amount) {
        recordEntityHit(projectile, target, amount, false);
    }

    /** A living entity killed directly by the shell. */
    public static void onDirectEntityKill(Entity projectile, LivingEntity target) {
        recordEntityHit(projectile, target, 0F, true);
    }

    /** A crew member killed by a secondary explosion; attributed to the nearest live explosion context. */
    public static void onSecondaryExplosionCrewKill(Level level, LivingEntity target) {
        if (!TBConfig.HITCAM_TERMINAL_VIEW.get()) return;

        long now = level.m_46467_();
        Session best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (Iterator<SecondaryExplosion> iter = SECONDARY_EXPLOSIONS.iterator(); iter.hasNext();) {
            SecondaryExplosion context = iter.next();
            // Contexts that are expired, unbound or in another level are dropped during the scan.
            if (context.expiresAt < now || context.session.bound == null
                    || context.session.bound.m_9236_() != level) {
                iter.remove();
                continue;
            }
            double distSq = context.center.m_82557_(target.m_20182_());
            // There are 2 blocks of slack beyond the blast radius. Example: a radius of 3 accepts
            // a squared distance of up to 25.
            double reach = context.radius + 2.0;
            if (distSq <= reach * reach && distSq < bestDistSq) {
                bestDistSq = distSq;
                best = context.session;
            }
        }
        if (best == null) return;
        CBCTerminalBallistics.LOGGER.info(
                "[CTB-HITCAM] secondary crew kill attributed shell={} victim={} at ({},{},{})",
                best.bound.m_19879_(), target.m_19879_(), (long) Math.floor(target.m_20185_()),
                (long) Math.floor(target.m_20186_()), (long) Math.floor(target.m_20189_()));
        // best.bound is non-null here because unbound contexts were removed in the loop.
        recordEntityHit(best, target, 0F, true);
    }

    /**
     * The shell exploded. Records the first blast center/radius and dispatches a snapshot right away.
     */
    public static void onShellExplosion(Entity projectile, Vec3 center, float radius) {
        if (!TBConfig.HITCAM_TERMINAL_VIEW.get()) return;
        Session s = SESSIONS.get(projectile.m_20148_());
        if (s == null) return;
        // Later explosions of the same shell are ignored, including their radius.
        if (s.blastPos != null) return; // only the first blast is recorded
        s.blastPos = normalizePoint(projectile, center);
        s.blastRadius = radius;
        // The spawn-time flag is overridden by an APHE check only; heShell is not consulted here.
        s.explosiveShell = !ProjectileClassifier.isApheType(projectile);
        s.lastWorldPos = s.blastPos;
        s.dataVersion++;
        s.dirty = true;
        CBCTerminalBallistics.LOGGER.info(
                "[CTB-HITCAM] shell blast recorded shell={} tick={} radius={} explosive={} at ({},{},{})",
                projectile.m_19879_(), projectile.f_19797_, radius, s.explosiveShell,
                (long) Math.floor(center.f_82479_), (long) Math.floor(center.f_82480_), (long) Math.floor(center.f_82481_));
        // This is the same bookkeeping as sendSnapshot. Setting the snapshot time means the tail
        // no longer treats the session as awaiting its first terminal outcome.
        dispatch(projectile, s);
        s.lastSnapshotGameTime = projectile.m_9236_().m_46467_();
        s.dataVersionAtSnapshot = s.dataVersion;
        s.dirty = false;
    }

    /**
     * Records a blast at the shell's position for a fuzed explosive shell that ended without a
     * recorded blast, using the caliber-class radius.
     */
    private static void syntheticBlast(Session s, Entity projectile) {
        if (s.blastPos != null) return;
        // Only shells classified as explosive at spawn that also carry a fuze get a synthetic
        // blast.
        if (!s.heShell || !CBCReflect.hasFuze(projectile)) return;
        Vec3 base = projectile.m_20182_();
        s.blastPos = normalizePoint(projectile, base);
        s.blastRadius = caliberBlastRadius(projectile);
        s.dataVersion++;
        s.dirty = true;
        CBCTerminalBallistics.LOGGER.info(
                "[CTB-HITCAM] synthetic HE blast shell={} tick={} radius={} at ({},{},{})",
                projectile.m_19879_(), projectile.f_19797_, s.blastRadius,
                (long) Math.floor(base.f_82479_), (long) Math.floor(base.f_82480_), (long) Math.floor(base.f_82481_));
    }

    /**
     * Blast radius from the shell's caliber class:
     * BIG 4.5 · MEDIUM 3.0 · SMALL_MEDIUM 2.2 · SMALL 1.8 · HEAVY_AUTOCANNON 1.5 · AUTOCANNON 1.2,
     * scaled by {@link TBConfig#HITCAM_BLAST_RADIUS_SCALE}.
     */
    private static float caliberBlastRadius(Entity projectile) {
        float base = switch (ProjectileClassifier.classify(projectile, false)) {
            case BIG -> 4.5F;
            case MEDIUM -> 3.0F;
            case SMALL_MEDIUM -> 2.2F;
            case SMALL -> 1.8F;
            case HEAVY_AUTOCANNON -> 1.5F;
            case AUTOCANNON -> 1.2F;
        };
        // Example: MEDIUM with a scale of 1.5 gives 4.5.
        return base * TBConfig.HITCAM_BLAST_RADIUS_SCALE.get().floatValue();
    }

    private static void recordEntityHit(Entity projectile, LivingEntity target, float damage, boolean killed) {
        if (!TBConfig.HITCAM_TERMINAL_VIEW.get()) return;
        Session s = SESSIONS.get(projectile.m_20148_());
        // Only kills fall back to position attribution; a plain hit on a shell without a session
        // is dropped.
        if (s == null && killed) {
            // kills without a live session are attributed by the victim's position
            s = attributeByPosition(projectile.m_9236_(), target.m_20182_());
        }
        if (s == null) return;
        recordEntityHit(s, target, damage, killed);
    }

    private static void recordEntityHit(Session s, LivingEntity target, float damage, boolean killed) {
        // The version is bumped before the merge and cap checks, so a hit dropped at
        // MAX_ENTITY_HITS still leaves the session dirty.
        s.dataVersion++;
        s.dirty = true;
        // merge repeated hits on the same entity
        for (int i = 0; i < s.entities.size(); i++) {
            ClientboundTerminalBallisticsPacket.EntityHit prev = s.entities.get(i);
            // Hits are merged by entity id. Damage keeps the maximum rather than the sum (hits of
            // 4 then 6 record 6), and the killed flag is sticky.
            if (prev.entityId() != target.m_19879_()) continue;
            boolean nowKilled = prev.killed() || killed;
            s.entities.set(i, new ClientboundTerminalBallisticsPacket.EntityHit(
                    prev.entityId(), prev.pos(), Math.max(prev.damage(), damage), nowKilled));
            // A crew critical is added only on the first kill of an entity, so repeated kill
            // reports add no duplicate.
            if (killed && !prev.killed()) recordCrewCritical(s, target);
            return;
        }
        if (s.entities.size() < MAX_ENTITY_HITS) {
            s.entities.add(new ClientboundTerminalBallisticsPacket.EntityHit(
                    target.m_19879_(), target.m_20182_(), damage, killed));
            // A kill beyond MAX_ENTITY_HITS records neither the hit nor a crew critical.
            if (killed) recordCrewCritical(s, target);
        }
    }

    /** A crew kill counts as a critical hit. */
    private static void recordCrewCritical(Session s, LivingEntity target) {
        if (!TBConfig.HITCAM_TERMINAL_CRITICALS.get()) return;
        if (s.criticals.size() < MAX_CRITICALS) {
            s.criticals.add(new ClientboundTerminalBallisticsPacket.CriticalEntry(
                    target.m_20182_(), "", true));
        }
        s.hasCritical = true;
    }

    /** CBC clip-and-damage tail: finalize on a terminal outcome, or once stale with unsent data. */
    public static void onClipAndDamageTail(Entity projectile) {
        Session s = SESSIONS.get(projectile.m_20148_());
        if (s == null) return;
        long gameTime = projectile.m_9236_().m_46467_();
        boolean stale = s.firstEventGameTime >= 0
                && gameTime - s.firstEventGameTime >= STALE_FLUSH_TICKS;
        boolean awaitingFirstTerminal = !s.hasTerminalOutcome && s.lastSnapshotGameTime == Long.MIN_VALUE;
        // A terminal outcome finalizes at once. Otherwise the session finalizes only once it is
        // stale (30 or more game ticks after the first event) and dirty, and only if no snapshot
        // has gone out yet or data is newer than the last one. Example: first event at tick 1000
        // means nothing is flushed at 1029, but a flush is possible from 1030.
        if (s.hasTerminalOutcome || (stale && s.dirty && (awaitingFirstTerminal || s.dataVersion > s.dataVersionAtSnapshot))) {
            finalizeAndSend(projectile, s);
        }
    }

    // ------------------------------------------------------------------ tick pass

    /**
     * Every other tick: relays each live shell's position to its audience, streams terrain around
     * it and ends the session when the shell is removed, sinks in water or stays stationary.
     */
    public static void onServerTick(MinecraftServer server) {
        if (!TBConfig.HITCAM_ENABLED.get()) return;
        // Expiry runs every tick and before the artillery-cam gate, so finished sessions still
        // expire when relaying is off.
        expirePosthumousSessions(server);
        if (!TBConfig.HITCAM_ARTILLERY_CAM.get()) return;
        // Relays run only on even server ticks.
        if (SESSIONS.isEmpty() || server.m_129921_() % 2 != 0) return;

        // iterate over a copy: sessions may be removed while relaying
        for (Iterator<Map.Entry<UUID, Session>> it = new ArrayList<>(SESSIONS.entrySet()).iterator(); it.hasNext();) {
            Map.Entry<UUID, Session> entry = it.next();
            Session s = entry.getValue();
            if (s.shellGone) continue; // handled by expirePosthumousSessions
            Entity projectile = s.bound;
            if (projectile == null || s.audiences.isEmpty()) continue;

            if (projectile.m_213877_()) {
                // An unload is not the end of the shell: the session waits for the entity to be
                // re-created under the same UUID.
                if (projectile.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                    handleChunkUnload(s, projectile, server);
                    continue;
                }
                BlockPos deathPos = projectile.m_20183_();
                Level deathLevel = projectile.m_9236_();
                CBCTerminalBallistics.LOGGER.info(
                        "[CTB-CHUNKSTREAM] shell {} removed server-side: reason={} tick={} at {} block={} fluid={} below={}",
                        projectile.m_19879_(), projectile.m_146911_(), projectile.f_19797_,
                        projectile.m_20182_(),
                        deathLevel.m_8055_(deathPos).m_60734_(),
                        deathLevel.m_6425_(deathPos).m_76152_(),
                        deathLevel.m_6425_(deathPos.m_7495_()).m_76152_());
                // The synthetic blast is added before the dispatch below so that it is included in
                // the final snapshot.
                syntheticBlast(s, projectile);
                // Only data newer than the last snapshot is sent, so a session that has just been
                // snapshotted is not resent.
                if (s.dirty && s.dataVersion > s.dataVersionAtSnapshot) {
                    dispatch(projectile, s);
                    s.dataVersionAtSnapshot = s.dataVersion;
                    s.dirty = false;
                }
                sendTo(s.audiences, new ClientboundArtilleryUpdatePacket(
                        projectile.m_19879_(), "", projectile.m_20182_(), Vec3.f_82478_, true));
                if (projectile.m_9236_() instanceof ServerLevel slevel)
                    streamTerrain(s, slevel, projectile.m_20182_(), Vec3.f_82478_, projectile);
                markShellGone(s, projectile.m_9236_().m_46467_());
                continue;
            }

            // ---- stuck detector: a shell that stays at the same position ends the session
            Vec3 posNow = projectile.m_20182_();
            // The check compares squared distance against 0.0001, so "same position" means within
            // 0.01 blocks.
            if (s.lastRelayPos != null && posNow.m_82557_(s.lastRelayPos) < 0.0001) {
                // With a cadence of 2, STUCK_SESSION_RELAYS = 50 is reached after 25 stationary
                // relays, which is 50 ticks.
                s.stuckRelays += 2; // cadence is 2 ticks: count real ticks, not relays
            } else {
                s.stuckRelays = 0;
                s.lastRelayPos = posNow;
            }
            // water cut: a shell that slowed down in water ends the session
            float speed = (float) projectile.m_20184_().m_82553_();
            if (speed > s.peakSpeed) s.peakSpeed = speed;
            // All three conditions must hold: the shell is in water, below the configured speed,
            // and at no more than a third of its peak. Example: with a peak of 3.0, a speed of 1.0
            // qualifies but 1.1 does not.
            if (!s.waterCut && projectile.m_20069_() && speed < TBConfig.HITCAM_WATER_CUT_SPEED.get().floatValue() && speed * 3F <= s.peakSpeed) {
                s.waterCut = true;
                CBCTerminalBallistics.LOGGER.info(
                        "[CTB-HITCAM] shell {} sunk out: vel={} peak={} tick={} at {}",
                        projectile.m_19879_(), String.format("%.2f", speed),
                        String.format("%.2f", s.peakSpeed), projectile.f_19797_, posNow);
                if (s.dirty && s.dataVersion > s.dataVersionAtSnapshot) {
                    dispatch(projectile, s);
                    s.dataVersionAtSnapshot = s.dataVersion;
                    s.dirty = false;
                }
                sendTo(s.audiences, new ClientboundArtilleryUpdatePacket(
                        projectile.m_19879_(), "", posNow, Vec3.f_82478_, true));
                markShellGone(s, projectile.m_9236_().m_46467_());
                continue;
            }
            if (s.stuckRelays >= STUCK_SESSION_RELAYS) {
                CBCTerminalBallistics.LOGGER.info(
                        "[CTB-HITCAM] session for shell {} ended: stationary {} ticks at {}",
                        projectile.m_19879_(), s.stuckRelays, posNow);
                if (s.dirty && s.dataVersion > s.dataVersionAtSnapshot) {
                    dispatch(projectile, s);
                    s.dataVersionAtSnapshot = s.dataVersion;
                    s.dirty = false;
                }
                sendTo(s.audiences, new ClientboundArtilleryUpdatePacket(
                        projectile.m_19879_(), "", posNow, Vec3.f_82478_, true));
                if (projectile.m_9236_() instanceof ServerLevel slevel)
                    streamTerrain(s, slevel, posNow, Vec3.f_82478_, projectile);
                markShellGone(s, projectile.m_9236_().m_46467_());
                continue;
            }
            // ---- live relay
            sendTo(s.audiences, new ClientboundArtilleryUpdatePacket(
                    projectile.m_19879_(), EntityType.m_20613_(projectile.m_6095_()).toString(),
                    posNow, projectile.m_20184_(), false));
            if (projectile.m_9236_() instanceof ServerLevel slevel) {
                Vec3 vel = projectile.m_20184_();
                // Force-loading is queued before streaming, so the chunks ahead have a chance to
                // be loaded by the time they are streamed.
                preflightChunkload(slevel, posNow, vel);
                streamTerrain(s, slevel, posNow, vel, projectile);
            }
        }
    }

    /**
     * The shell was unloaded with its chunk. Keeps the chunk force-loaded and looks for an entity
     * with the same UUID; found &rarr; the session is rebound to it. Not found within
     * {@link #REBIND_TIMEOUT_TICKS} &rarr; the session ends. Meanwhile the last known position
     * keeps being relayed.
     */
    private static void handleChunkUnload(Session s, Entity removed, MinecraftServer server) {
        // Only the first call after a loss records the pending UUID and start tick. Later calls
        // reuse them until a rebind or the timeout.
        if (s.pendingUuid == null) {
            s.pendingUuid = removed.m_20148_();
            s.pendingSinceTick = server.m_129921_();
            // The position of the last relay is preferred, and the removed entity's position is
            // used only when there is none.
            if (s.lastRelayPos == null) s.lastRelayPos = removed.m_20182_();
            s.stuckRelays = 0;
            CBCTerminalBallistics.LOGGER.info(
                    "[CTB-CHUNKSTREAM] shell {} lost to chunk unload; waiting for its re-created entity",
                    removed.m_19879_());
        }
        if (removed.m_9236_() instanceof ServerLevel sl) {
            // A zero velocity keeps only the current chunk force-loaded.
            preflightChunkload(sl, s.lastRelayPos, Vec3.f_82478_);
            Entity reborn = findEntityByUuid(sl, s.pendingUuid);
            // The removed instance itself can still be found by UUID, so it is excluded along with
            // removed entities.
            if (reborn != null && reborn != removed && !reborn.m_213877_()) {
                CBCTerminalBallistics.LOGGER.info(
                        "[CTB-CHUNKSTREAM] shell rebind (scan): oldId={} newId={} after={} ticks",
                        removed.m_19879_(), reborn.m_19879_(), server.m_129921_() - s.pendingSinceTick);
                s.bound = reborn;
                s.pendingUuid = null;
                s.pendingSinceTick = -1L;
                s.lastRelayPos = null;
                s.stuckRelays = 0;
                if (TBConfig.HITCAM_ARTILLERY_CAM.get()) {
                    sendTo(s.audiences, new ClientboundTrackProjectilePacket(reborn.m_19879_(), true));
                }
                return;
            }
            // This timeout counts server ticks. Example: a loss at 1000 ends the session on the
            // first relay tick at or after 1200.
            if (server.m_129921_() - s.pendingSinceTick >= REBIND_TIMEOUT_TICKS) {
                CBCTerminalBallistics.LOGGER.info(
                        "[CTB-CHUNKSTREAM] shell {} never re-created after chunk unload; ending session",
                        removed.m_19879_());
                // Data recorded since the last snapshot is sent before the session ends.
                if (s.dirty && s.dataVersion > s.dataVersionAtSnapshot) dispatch(removed, s);
                sendTo(s.audiences, new ClientboundArtilleryUpdatePacket(
                        removed.m_19879_(), "", s.lastRelayPos, Vec3.f_82478_, true));
                // The session is removed outright rather than through markShellGone, so there is
                // no grace window.
                s.audiences.clear();
                SESSIONS.remove(s.pendingUuid);
                return;
            }
            // keep relaying the last known position while waiting
            sendTo(s.audiences, new ClientboundArtilleryUpdatePacket(
                    removed.m_19879_(), EntityType.m_20613_(removed.m_6095_()).toString(),
                    s.lastRelayPos, Vec3.f_82478_, false));
            streamTerrain(s, sl, s.lastRelayPos, Vec3.f_82478_, s.bound != null ? s.bound : removed);
        }
    }

    /**
     * Queues force-loading (via RPL's {@code queueForceLoad}, resolved reflectively) of the chunk at
     * {@code pos} and of the chunks 3 and 6 ticks ahead along {@code vel}. Disabled when the
     * method cannot be resolved.
     */
    private static void preflightChunkload(ServerLevel level, Vec3 pos, Vec3 vel) {
        if (!TBConfig.HITCAM_PREFLIGHT_CHUNKLOAD.get()) return;
        Method queue = rplQueueForceLoad;
        if (queue == null) {
            try {
                // A successful lookup is cached in the volatile field. A failed one is not cached,
                // so every call tries again, and only the first failure is logged.
                queue = Class.forName("rbasamoyai.ritchiesprojectilelib.RitchiesProjectileLib")
                        .getMethod("queueForceLoad", ServerLevel.class, int.class, int.class);
                rplQueueForceLoad = queue;
            } catch (ReflectiveOperationException e) {
                rplQueueForceLoad = null;
                if (!preflightReflectionWarned) {
                    preflightReflectionWarned = true;
                    CBCTerminalBallistics.LOGGER.warn(
                            "[CTB-CHUNKSTREAM] RPL queueForceLoad not resolvable; preflight chunk loading disabled",
                            e);
                }
                return;
            }
        }

        // Current chunk plus the chunks ahead, without duplicates.
        long[] chunks = new long[3];
        int chunkCount = 0;
        chunks[chunkCount++] = new ChunkPos(BlockPos.m_274446_(pos)).m_45588_();
        for (int ahead = 1; ahead <= 2; ahead++) {
            // The lookahead points are 3 and 6 ticks of velocity ahead. Example: at x=0 with
            // vel.x=20, the points are x=60 and x=120, which are chunks 3 and 7.
            Vec3 step = pos.m_82549_(vel.m_82490_(ahead * 3));
            long chunk = new ChunkPos(BlockPos.m_274446_(step)).m_45588_();
            boolean duplicate = false;
            for (int i = 0; i < chunkCount; i++) {
                if (chunks[i] == chunk) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                chunks[chunkCount++] = chunk;
            }
        }
        try {
            for (int i = 0; i < chunkCount; i++) {
                queue.invoke(null, level, ChunkPos.m_45592_(chunks[i]),
                        ChunkPos.m_45602_(chunks[i]));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // force-loading is best-effort
        }
    }

    private static void streamTerrain(Session session, ServerLevel level, Vec3 pos, Vec3 vel,
            Entity bodyEntity) {
        // Artillery viewers always get terrain; terminal viewers only once the shell hit something
        // or exploded.
        boolean evidenced = !session.plates.isEmpty() || session.blastPos != null;
        for (ServerPlayer viewer : session.audiences) {
            boolean artillery = StreamPreferences.wantsArtillery(viewer);
            if (!artillery && !(evidenced && StreamPreferences.wantsTerminal(viewer))) continue;
            streamTerrainFor(session, level, pos, vel, viewer);
        }
        // The backfill is attempted on every evidenced stream, but backfillTerminalPath itself
        // runs only once per session.
        if (evidenced) backfillTerminalPath(session, level, bodyEntity);
    }

    /**
     * Once per session: walks back up to {@link TBConfig#HITCAM_TERMINAL_PATH_BLOCKS} blocks of the
     * recorded flight path, taking a point every 8 blocks or more, and streams the chunks around
     * those points to terminal-only viewers.
     */
    private static void backfillTerminalPath(Session session, ServerLevel level, Entity bodyEntity) {
        if (session.terminalBackfill) return;
        // The flag is set before the path is read, so an empty or too-short path is never retried.
        session.terminalBackfill = true;
        List<HitcamSample> path = HitcamRecorder.samplesOf(bodyEntity);
        if (path.isEmpty()) return;
        ArrayList<Vec3> sampleVecs = new ArrayList<>();
        double maxSpan = TBConfig.HITCAM_TERMINAL_PATH_BLOCKS.get();
        double reached = 0.0;
        Vec3 last = null;
        // The walk goes from the newest sample backward and stops once the kept spacing sums to at
        // least the configured span.
        for (int i = path.size() - 1; i >= 0 && reached < maxSpan; i--) {
            HitcamSample sample = path.get(i);
            Vec3 point = new Vec3(sample.x(), sample.y(), sample.z());
            if (last == null) {
                sampleVecs.add(point);
                last = point;
            } else {
                // Distance is measured from the last kept sample.
                double d = last.m_82554_(point);
                if (d >= 8.0) {
                    sampleVecs.add(point);
                    reached += d;
                    last = point;
                }
            }
        }
        // A single point (the newest sample) is not enough to backfill.
        if (sampleVecs.size() <= 1) return;
        for (ServerPlayer viewer : session.audiences) {
            // artillery viewers are already streamed along the flight
            if (StreamPreferences.wantsArtillery(viewer) || !StreamPreferences.wantsTerminal(viewer)) {
                continue;
            }
            int sent = 0;
            for (Vec3 sampled : sampleVecs) {
                // The budget is checked before each point, and a radius-1 pass covers up to 9
                // chunks, so the total can reach 47 + 9 = 56.
                if (sent >= TERMINAL_BACKFILL_BUDGET) break;
                sent += streamTerrainFor(session, level, sampled, Vec3.f_82478_, viewer, 1);
            }
        }
    }

    /** Maximum number of chunks sent to one player by the terminal path backfill. */
    private static final int TERMINAL_BACKFILL_BUDGET = 48;

    private static void streamTerrainFor(Session session, ServerLevel level, Vec3 pos, Vec3 vel,
            ServerPlayer viewer) {
        streamTerrainFor(session, level, pos, vel, viewer, -1);
    }

    /**
     * Sends the loaded chunks around {@code pos} (and ahead along {@code vel}) that the viewer has
     * not received yet in this session, nearest first, up to {@link #TERRAIN_STREAM_BUDGET_PER_RELAY}.
     *
     * @param radiusOverride &ge;0: fixed radius and no lead; &lt;0: configured radius and lead.
     * @return chunks actually sent.
     */
    private static int streamTerrainFor(Session session, ServerLevel level, Vec3 pos, Vec3 vel,
            ServerPlayer viewer, int radiusOverride) {
        // A viewer in another dimension gets nothing, and no streamed set is created for it.
        if (viewer.m_9236_() != level) return 0;
        LongOpenHashSet streamed = session.streamedChunksFor(viewer);
        ServerChunkCache chunks = level.m_7726_();
        // The radius is clamped to 1..4, so the square is at most 9×9 = 81 chunks. The lead is
        // clamped to 0..40.
        int radius = radiusOverride >= 0
                ? Mth.m_14045_(radiusOverride, 1, 4)
                : Mth.m_14045_(TBConfig.HITCAM_TERRAIN_STREAM_RADIUS.get(), 1, 4);
        int leadTicks = radiusOverride >= 0
                ? 0
                : Mth.m_14045_(TBConfig.HITCAM_TERRAIN_STREAM_LEAD_TICKS.get(), 0, 40);
        ChunkPos center = new ChunkPos(BlockPos.m_274446_(pos));
        LongOpenHashSet wanted = new LongOpenHashSet();
        // square of chunks around the shell
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                wanted.add(ChunkPos.m_45589_(
                        center.f_45578_ + dx, center.f_45579_ + dz));
            }
        }
        // chunks ahead along the velocity, every 5 ticks from 10 ticks up to the lead
        if (leadTicks >= 10) {
            for (int step = 10; step <= leadTicks; step += 5) {
                Vec3 ahead = pos.m_82549_(vel.m_82490_(step));
                wanted.add(new ChunkPos(BlockPos.m_274446_(ahead)).m_45588_());
            }
        }
        int budget = TERRAIN_STREAM_BUDGET_PER_RELAY;
        int sentLast = 0;
        int nullLast = 0;
        // nearest chunks first
        long[] ordered = wanted.toLongArray();
        // Ordering is by Chebyshev ring around the center. The sort is unstable, so the order
        // within one ring is arbitrary, and far lead chunks come last.
        LongArrays.unstableSort(ordered, (a, b) -> {
            int ra = Math.max(Math.abs(ChunkPos.m_45592_(a) - center.f_45578_),
                    Math.abs(ChunkPos.m_45602_(a) - center.f_45579_));
            int rb = Math.max(Math.abs(ChunkPos.m_45592_(b) - center.f_45578_),
                    Math.abs(ChunkPos.m_45602_(b) - center.f_45579_));
            return Integer.compare(ra, rb);
        });
        for (long packed : ordered) {
            // The streamed set is per viewer and per session, so a chunk is never resent to the
            // same viewer in this session.
            if (streamed.contains(packed)) continue; // already sent to this viewer
            int cx = ChunkPos.m_45592_(packed);
            int cz = ChunkPos.m_45602_(packed);
            // loaded chunks only
            LevelChunk chunk = chunks.m_7131_(cx, cz);
            // Unloaded chunks are not marked as streamed, so they are tried again on later passes.
            if (chunk == null) {
                nullLast++;
                continue;
            }
            viewer.m_184135_(new ChunkPos(cx, cz),
                    new ClientboundLevelChunkWithLightPacket(
                            chunk, chunks.m_7827_(), null, null));
            streamed.add(packed);
            sentLast++;
            // At most 16 chunks are sent per call. Example: a radius-4 square of 81 chunks needs
            // at least 6 passes.
            if (--budget <= 0) break;
        }
        session.streamTotal += sentLast;
        session.streamSentLast = sentLast;
        session.streamNullLast = nullLast;
        if (nullLast > 0 && !session.streamGapLogged) {
            session.streamGapLogged = true;
            CBCTerminalBallistics.LOGGER.info(
                    "[CTB-CHUNKSTREAM] {} chunk(s) around the shell are not loaded server-side "
                    + "(simulation distance) \u2014 nothing to stream for them", nullLast);
        }

        // The debug line is logged at most every 40 game ticks. The initial -1 makes the first
        // call log.
        if (level.m_46467_() - session.lastStreamLogGameTime >= 40L) {
            session.lastStreamLogGameTime = level.m_46467_();
            CBCTerminalBallistics.LOGGER.debug(
                    "[CTB-CHUNKSTREAM] server stream: shell=[{},{}] total={} sentLast={} nullLast={} pending={}",
                    center.f_45578_, center.f_45579_, session.streamTotal, sentLast, nullLast,
                    session.pendingUuid != null);
        }
        return sentLast;
    }

    // ------------------------------------------------------------------ shell end + dispatch

    private static void finalizeAndSend(Entity projectile, Session s) {
        dispatch(projectile, s);
        s.dataVersionAtSnapshot = s.dataVersion;
        s.dirty = false;
        markShellGone(s, projectile.m_9236_().m_46467_());
    }

    /**
     * Marks the shell as finished. With a {@link TBConfig#HITCAM_TERMINAL_POSTHUMOUS_TICKS} grace
     * window the session stays to collect late criticals and is dropped by
     * {@link #expirePosthumousSessions}; without one it is dropped immediately.
     */
    private static void markShellGone(Session s, long gameTime) {
        s.shellGone = true;
        s.lastRelayPos = null; // stop the stuck detector
        s.stuckRelays = 0;
        int grace = TBConfig.HITCAM_TERMINAL_POSTHUMOUS_TICKS.get();
        // Example: with a grace of 20 ticks and the shell gone at tick 500, the session expires
        // once time reaches 520.
        s.graceEndTick = grace > 0 ? gameTime + grace : -1L;
        if (grace <= 0) dropSession(s);
    }

    private static void dropSession(Session s) {
        // The key is not at hand, so the entry is removed by session identity.
        SESSIONS.entrySet().removeIf(e -> e.getValue() == s);
    }

    /**
     * Drops finished sessions whose grace window has passed, first dispatching any data recorded
     * since the last snapshot.
     */
    private static void expirePosthumousSessions(MinecraftServer server) {
        if (SESSIONS.isEmpty()) return;
        for (Iterator<Map.Entry<UUID, Session>> it = SESSIONS.entrySet().iterator(); it.hasNext();) {
            Session s = it.next().getValue();
            if (!s.shellGone) continue;
            Entity shell = s.bound;
            // Time comes from the shell's level. Without a shell, the server's level shown here is
            // used, and if that is null too, Long.MAX_VALUE forces expiry.
            long now = shell != null ? shell.m_9236_().m_46467_()
                    : server.m_129783_() != null ? server.m_129783_().m_46467_() : Long.MAX_VALUE;
            if (now < s.graceEndTick) continue; // grace still open
            if (s.dirty && s.dataVersion > s.dataVersionAtSnapshot
                    && !s.audiences.isEmpty() && shell != null) {
                CBCTerminalBallistics.LOGGER.info(
                        "[CTB-HITCAM] posthumous criticals flush: shell={} criticals={}",
                        shell.m_19879_(), s.criticals.size());
                dispatch(shell, s);
            }
            it.remove();
        }
    }

    private static void sendSnapshot(Entity projectile, Session s) {
        dispatch(projectile, s);
        s.lastSnapshotGameTime = projectile.m_9236_().m_46467_();
        s.dataVersionAtSnapshot = s.dataVersion;
        s.dirty = false;
    }

    private static void dispatch(Entity projectile, Session s) {
        // nothing to show yet, or nobody to show it to
        if ((s.plates.isEmpty() && s.blastPos == null && s.entities.isEmpty()
                && s.criticals.isEmpty()) || s.audiences.isEmpty()) return;

        if (!(projectile.m_9236_() instanceof ServerLevel level)) return;
        ShipFrame frame = resolveFrame(level, s);

        List<HitcamSample> rawPath = HitcamRecorder.samplesOf(projectile);
        // VS frame sanity check: the first plate (or blast) and the last path sample must land
        // within FRAME_SANITY_LIMIT of the anchor after conversion, else fall back to the world frame.
        if (frame.vsShipyardPos != null) {
            double mismatchSq = FRAME_SANITY_LIMIT * FRAME_SANITY_LIMIT;
            Vec3 center = Vec3.m_82512_(frame.vsShipyardPos);
            // vsShipyardPos is only set when vsAnchorPos was set, and that happens only where a
            // plate is also stored, so plates is non-empty here and probeFirst is never null.
            Vec3 probeFirst = s.plates.isEmpty() ? s.blastPos : s.plates.get(0).pos();
            // Plates are converted with toItemLocal and path samples with toLocal, matching how
            // dispatch converts each of them below.
            probeFirst = frame.toItemLocal(probeFirst);
            boolean plateSane = probeFirst.m_82557_(center) <= mismatchSq;
            boolean pathSane = true;
            if (!rawPath.isEmpty()) {
                HitcamSample tail = rawPath.get(rawPath.size() - 1);
                Vec3 probe = frame.toLocal(new Vec3(tail.x(), tail.y(), tail.z()));
                pathSane = probe.m_82557_(center) <= mismatchSq;
            }
            if (!plateSane || !pathSane) {
                CBCTerminalBallistics.LOGGER.warn(
                        "[CTB-HITCAM] ship frame conversion failed (plateSane={} pathSane={}) \u2014 falling back to world frame",
                        plateSane, pathSane);
                // The fallback applies to every part of this packet: path, plates, spall,
                // entities, criticals and blast.
                frame = ShipFrame.world();
            }
        }
        List<HitcamSample> path = new ArrayList<>(rawPath.size());
        for (HitcamSample sample : rawPath) {
            path.add(anchoredSample(frame, sample));
        }
        List<ClientboundTerminalBallisticsPacket.Plate> plates = new ArrayList<>(s.plates.size());
        for (ClientboundTerminalBallisticsPacket.Plate p : s.plates) {
            plates.add(new ClientboundTerminalBallisticsPacket.Plate(frame.toItemLocal(p.pos()), p.outcome(), p.damage(),
                    p.toughness(), p.broken(), p.blockStateId(), p.shapeBoxes()));
        }
        List<ClientboundTerminalBallisticsPacket.Spall> spalls = new ArrayList<>(s.spalls.size());
        for (int i = 0; i < s.spalls.size(); i++) {
            ClientboundTerminalBallisticsPacket.Spall cone = s.spalls.get(i);
            List<ClientboundTerminalBallisticsPacket.SpallBlock> blocks =
                    new ArrayList<>(s.spallBlocksPerCone.get(i).size());
            for (ClientboundTerminalBallisticsPacket.SpallBlock b : s.spallBlocksPerCone.get(i)) {
                blocks.add(new ClientboundTerminalBallisticsPacket.SpallBlock(
                        frame.toItemLocal(b.pos()), b.broken(), b.armorLike()));
            }
            float[] coneClip = cone.polylinePoints();
            float[] resolvedClip = new float[coneClip.length];
            for (int p = 0; p + 2 < coneClip.length; p += 3) {
                Vec3 rc = frame.toItemLocal(new Vec3(coneClip[p], coneClip[p + 1], coneClip[p + 2]));
                resolvedClip[p] = (float) rc.f_82479_;
                resolvedClip[p + 1] = (float) rc.f_82480_;
                resolvedClip[p + 2] = (float) rc.f_82481_;
            }
            spalls.add(new ClientboundTerminalBallisticsPacket.Spall(frame.toItemLocal(cone.origin()),
                    frame.toLocalDir(cone.dir()), cone.coneCos(), cone.range(), cone.fragments(), blocks,
                    resolvedClip, cone.rayPointCounts()));
        }
        List<ClientboundTerminalBallisticsPacket.EntityHit> entities = new ArrayList<>(s.entities.size());
        for (ClientboundTerminalBallisticsPacket.EntityHit hit : s.entities) {
            entities.add(new ClientboundTerminalBallisticsPacket.EntityHit(
                    hit.entityId(), frame.toLocal(hit.pos()), hit.damage(), hit.killed()));
        }
        List<ClientboundTerminalBallisticsPacket.CriticalEntry> criticals =
                new ArrayList<>(s.criticals.size());
        for (ClientboundTerminalBallisticsPacket.CriticalEntry c : s.criticals) {
            criticals.add(new ClientboundTerminalBallisticsPacket.CriticalEntry(
                    frame.toLocal(c.pos()), c.blockId(), c.crew()));
        }
        ClientboundTerminalBallisticsPacket.Blast blast = s.blastPos == null ? null
                : new ClientboundTerminalBallisticsPacket.Blast(
                        frame.toItemLocal(s.blastPos), s.blastRadius, s.explosiveShell);

        String summary = buildSummary(s);
        int spallFragments = 0;
        for (ClientboundTerminalBallisticsPacket.Spall c : spalls) {
            spallFragments += c.fragments();
        }
        Vec3 traceLead = plates.isEmpty() ? (blast != null ? blast.pos() : Vec3.f_82478_) : plates.get(0).pos();
        CBCTerminalBallistics.LOGGER.debug(
                "[CTB-HITCAM] dispatch shell={} tick={} anchor={} pathPts={} plates={} spalls={} spallFragments={} "
                        + "entities={} criticals={} plate0=({},{},{}) blast={} summary=\"{}\"",
                projectile.m_19879_(), projectile.f_19797_,
                frame.anchor == null ? "world" : frame.anchor.kind(),
                path.size(), plates.size(), spalls.size(), spallFragments, entities.size(), criticals.size(),
                (long) Math.floor(traceLead.f_82479_), (long) Math.floor(traceLead.f_82480_), (long) Math.floor(traceLead.f_82481_),
                blast == null ? "none" : String.format("r=%.1f,explosive=%s", blast.radius(), blast.explosive()),
                summary);
        sendTo(s.audiences,
                new ClientboundTerminalBallisticsPacket(projectile.m_19879_(),
                        EntityType.m_20613_(projectile.m_6095_()).toString(),
                        summary, frame.anchor, path, plates, spalls, entities, criticals, blast));
    }

    /**
     * Frame for the packet: the recorded contraption if it still exists, else the VS ship of the
     * first shipyard plate impact if it maps to a different world position, else the world frame.
     */
    private static ShipFrame resolveFrame(ServerLevel level, Session s) {
        if (s.anchorUuid != null) {
            // The contraption frame wins whenever the entity is still found, even if a VS anchor
            // was also recorded.
            Entity anchor = findEntityByUuid(level, s.anchorUuid);
            if (anchor != null) {
                return ShipFrame.contraption(anchor);
            }
        }
        if (s.vsAnchorPos != null) {
            Vec3 shipyardCenter = Vec3.m_82512_(s.vsAnchorPos);
            Vec3 worldRef = VSCompat.toWorldCoordinates(level, shipyardCenter);
            // The comparison is on squared distance, so the ship frame is used only if the
            // shipyard point maps more than 1 block away. A point that maps to itself is treated
            // as having no ship.
            if (worldRef != null && worldRef.m_82557_(shipyardCenter) > 1.0) {
                return ShipFrame.vs(level, s.vsAnchorPos,
                        ClientboundTerminalBallisticsPacket.Anchor.vs(shipyardCenter, worldRef));
            }
        }
        return ShipFrame.world();
    }

    /**
     * Coordinate frame of a packet: a contraption, a VS ship (by shipyard position) or the world.
     */
    private record ShipFrame(@Nullable ClientboundTerminalBallisticsPacket.Anchor anchor,
                              @Nullable Entity contraption, @Nullable ServerLevel level,
                              @Nullable BlockPos vsShipyardPos) {

        static ShipFrame contraption(Entity anchor) {
            return new ShipFrame(
                    ClientboundTerminalBallisticsPacket.Anchor.contraption(anchor.m_20148_().toString()),
                    anchor, null, null);
        }

        static ShipFrame vs(ServerLevel level, BlockPos shipyardPos,
                            ClientboundTerminalBallisticsPacket.Anchor anchor) {
            return new ShipFrame(anchor, null, level, shipyardPos);
        }

        static ShipFrame world() {
            return new ShipFrame(null, null, null, null);
        }

        Vec3 toLocal(Vec3 worldPos) {
            if (contraption != null) return toAnchor(contraption, worldPos);
            if (vsShipyardPos != null) {
                Vec3 local = VSCompat.toShipCoordinates(level, vsShipyardPos, worldPos);
                return local != null ? local : worldPos;
            }
            return worldPos;
        }

        /** Like {@link #toLocal}, but points already in shipyard coordinates are kept as they are. */
        Vec3 toItemLocal(Vec3 recorded) {
            if (contraption != null) return toAnchor(contraption, recorded);
            if (vsShipyardPos != null) {
                return VSCompat.isShipyardCoordinate(recorded) ? recorded : toLocal(recorded);
            }
            return recorded;
        }

        Vec3 toLocalDir(Vec3 worldDir) {
            if (contraption != null) return toAnchorDirection(contraption, worldDir);
            if (vsShipyardPos != null) {
                // Transforming both origin and tip and then subtracting removes the translation
                // and keeps only the rotation.
                Vec3 localOrigin = VSCompat.toShipCoordinates(level, vsShipyardPos, Vec3.f_82478_);
                Vec3 localTip = VSCompat.toShipCoordinates(level, vsShipyardPos, worldDir);
                if (localOrigin != null && localTip != null) return localTip.m_82546_(localOrigin);
            }
            return worldDir;
        }
    }

    /**
     * Summary line: {@code "CRITICAL HIT"} or the {@link #classify} verdict, plus the total spall
     * fragment count when there was spall.
     */
    private static String buildSummary(Session s) {
        // A critical overrides the verdict. Example result: "CRITICAL HIT · 12 spall" or "HIT · 5
        // spall".
        StringBuilder sb = new StringBuilder(s.hasCritical ? "CRITICAL HIT" : classify(s));
        if (!s.spalls.isEmpty()) {
            int fragments = 0;
            for (ClientboundTerminalBallisticsPacket.Spall c : s.spalls) fragments += c.fragments();
            sb.append(" \u00b7 ").append(fragments).append(" spall");
        }
        return sb.toString();
    }

    /** Verdict from internal damage, entity hits, plate outcomes and the blast. */
    private static String classify(Session s) {
        // The verdict checks in priority order: any internal damage or entity hit, then no plates,
        // then any ricochet.
        if (s.internalDamage || !s.entities.isEmpty()) return "HIT";
        if (s.plates.isEmpty()) return s.blastPos != null ? "DETONATION" : "NO PENETRATION";
        for (ClientboundTerminalBallisticsPacket.Plate p : s.plates) {
            if ("BOUNCE".equals(p.outcome())) return "RICOCHET";
        }
        return "NO PENETRATION";
    }

    /**
     * Converts a path sample into the frame; the direction falls back to the original one when the
     * converted direction is degenerate.
     */
    private static HitcamSample anchoredSample(ShipFrame frame, HitcamSample s) {
        Vec3 local = frame.toLocal(new Vec3(s.x(), s.y(), s.z()));
        Vec3 arrow = frame.toLocalDir(new Vec3(s.ox(), s.oy(), s.oz()));
        // A zero or near-zero converted direction (squared length below 1e-8) falls back to the
        // original before it is normalized.
        if (arrow.m_82556_() < 1.0e-8) arrow = new Vec3(s.ox(), s.oy(), s.oz());
        arrow = arrow.m_82541_();
        return new HitcamSample(local.f_82479_, local.f_82480_, local.f_82481_, (float) arrow.f_82479_, (float) arrow.f_82480_, (float) arrow.f_82481_);
    }

    // ------------------------------------------------------------------ helpers

    /** World point &rarr; the {@code anchor}'s local frame; unchanged when it cannot be converted. */
    @Nullable
    private static Vec3 toAnchor(@Nullable Entity anchor, Vec3 world) {
        if (anchor == null) return world;
        Vec3 local = ContraptionCompat.toLocalVector(anchor, world, 0F);
        return local != null ? local : world;
    }

    /** World direction &rarr; anchor-local. */
    private static Vec3 toAnchorDirection(@Nullable Entity anchor, Vec3 dir) {
        if (anchor == null) return dir;
        // This is the same origin-and-tip subtraction as toLocalDir, so directions are not shifted
        // by the anchor's position.
        Vec3 origin = toAnchor(anchor, Vec3.f_82478_);
        Vec3 tip = toAnchor(anchor, dir);
        return tip.m_82546_(origin);
    }

    /**
     * Audience: the shell's player owner, else the nearest seated gunner, plus the goggle-linked
     * viewers from {@link GoggleLinkManager#goggleAudiences}, capped at
     * {@link TBConfig#HITCAM_MAX_AUDIENCES}.
     */
    private static List<ServerPlayer> resolveAudiences(ServerLevel level, Entity projectile) {
        // The set deduplicates players and keeps insertion order, so the cap below keeps the owner
        // or gunner first.
        LinkedHashSet<ServerPlayer> audiences = new LinkedHashSet<>();
        String source = null;

        if (projectile instanceof Projectile projectileEntity
                && projectileEntity.m_19749_() instanceof ServerPlayer owner) {
            audiences.add(owner);
            source = "owner";
        }
        // The gunner is looked up only when the shell has no player owner.
        if (audiences.isEmpty()) {
            ServerPlayer gunner = nearestSeatedGunner(level, projectile.m_20182_());
            if (gunner != null) {
                audiences.add(gunner);
                source = "gunner";
            }
        }
        boolean linkedGoggle = false;
        for (ServerPlayer viewer : GoggleLinkManager.goggleAudiences(level, projectile.m_20182_())) {
            audiences.add(viewer);
            linkedGoggle = true;
        }
        if (source == null && linkedGoggle) source = "goggles";

        GogglesDebug.report(projectile, source == null ? "NO AUDIENCE" : "CAPTURED (" + source + ")");

        // The cap is at least 1, whatever the configured value.
        int cap = Math.max(1, TBConfig.HITCAM_MAX_AUDIENCES.get());
        List<ServerPlayer> out = new ArrayList<>(Math.min(audiences.size(), cap));
        for (ServerPlayer p : audiences) {
            if (out.size() >= cap) break;
            out.add(p);
        }
        return out;
    }

    private static ServerPlayer nearestSeatedGunner(ServerLevel level, Vec3 spawnPos) {
        ServerPlayer best = null;
        double bestDistSq = GUNNER_MATCH_RADIUS * GUNNER_MATCH_RADIUS;
        for (Player player : level.m_6907_()) {
            if (!(player instanceof ServerPlayer sp)) continue;
            Entity vehicle = player.m_20201_();
            // A player with no vehicle, or whose vehicle is itself, is skipped.
            if (vehicle == null || vehicle == player) continue;
            String vehicleName = vehicle.getClass().getName();
            // Vehicles are matched by class-name substring, so any class whose name contains
            // either string qualifies.
            if (!(vehicleName.contains("PitchOrientedContraptionEntity")
                    || vehicleName.contains("CannonCarriageEntity"))) continue;
            double d = vehicle.m_20238_(spawnPos);
            if (d <= bestDistSq) {
                bestDistSq = d;
                best = sp;
            }
        }
        return best;
    }

    /** Linear scan over all entities of the level. */
    private static Entity findEntityByUuid(ServerLevel level, UUID uuid) {
        // This scan runs on every unload-wait relay and on every dispatch that has a contraption
        // anchor.
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e.m_20148_().equals(uuid)) return e;
        }
        return null;
    }

    private static void send(ServerPlayer p, Object payload) {
        if (TBNetwork.CHANNEL == null
                || p.f_8906_ == null) return;
        TBNetwork.CHANNEL.sendTo(payload, p.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /** Sends the packet to each player that has a connection. */
    private static void sendTo(List<ServerPlayer> audiences, Object payload) {
        if (TBNetwork.CHANNEL == null) return;
        // Players without a connection are skipped silently.
        for (ServerPlayer player : audiences) {
            if (player.f_8906_ != null) {
                TBNetwork.CHANNEL.sendTo(payload, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
            }
        }
    }
}
