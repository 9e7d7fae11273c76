package com.gallenor.client.hitcam;

import com.gallenor.CBCTerminalBallistics;
import com.gallenor.client.VSClientCompat;
import com.gallenor.config.TBConfig;
import com.gallenor.hitcam.HitcamSample;
import com.gallenor.network.ClientboundTerminalBallisticsPacket;
import com.gallenor.util.ContraptionCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ClientTerminalView {

    /** Sweep ends at this fraction of the effective duration, then holds. */
    private static final double SWEEP_END_FRACTION = 0.8;

    /** Orbit angle (radians past the incoming azimuth) at which the sweep ends. */
    private static final double SWEEP_END_OFFSET = 2.0;
    /** Orbit angle (radians past the incoming azimuth) at which the sweep starts. */
    private static final double SWEEP_START_OFFSET = 0.8;

    /** Shell flight time: this many ticks per block of recorded path, clamped to [MIN, MAX]. */
    private static final double FLIGHT_TICKS_PER_BLOCK = 0.6;
    private static final double FLIGHT_MIN_TICKS = 20.0;
    private static final double FLIGHT_MAX_TICKS = 40.0;

    /** Spall cone growth draws over this many ticks once it begins firing. */
    private static final double SPALL_GROW_TICKS = 14.0;
    /** Plate flash decays over this many ticks after the shell reaches it. */
    private static final double PLATE_FLASH_TICKS = 8.0;
    /** The shell dot dims over this many ticks after arriving at its impact point. */
    private static final float SHELL_FADE_TICKS = 4.0f;

    /** Resolution of the per-shell slow-motion lookup table. */
    private static final int LUT_STEPS = 120;

    /** First this many ticks after the flight ends, the camera dollies in toward the target. */
    private static final double CLOSEUP_TICKS = 20.0;
    /** Fraction of the orbit radius the dolly-in removes (0.28 → closes to 72%). */
    private static final double CLOSEUP_FRACTION = 0.28;

    /** Fade-out length at the end of every effect, in ticks. */
    private static final double FADE_TICKS = 20.0;

    /** Lower bound of the stage-length cap, in ticks. */
    private static final long MAX_STAGE_TICKS = 1200L;
    /** Wall-clock limit for a single stage. */
    private static final long MAX_STAGE_WALL_MS = 90_000L;
    /** Extra wall-clock margin added to the quiet timeout after the last packet. */
    private static final long QUIET_WALL_MARGIN_MS = 3000L;

    /**
     * One shell's terminal event in the shared stage. {@code startTick} and {@code animEndTick} are
     * stage-local ticks; the stored appear times are relative to this actor's {@code startTick}.
     */
    static final class Actor {
        ClientboundTerminalBallisticsPacket packet;
        final boolean primary;                     // first shell of the episode sets world/camera facts
        boolean immediate;                         // added by burst mode; has no flight of its own

        // Stage-local start/end ages. The first actor starts at 0; a new burst actor uses "now".
        double startTick;
        double animEndTick;                        // stage-local time
        boolean hasPath;

        List<HitcamSample> trimmedPath = List.of(); // render path (the impacted tail)
        double[] pathCumLen;                        // cumulative world length per trimmed point
        double totalLen;
        double flightTicks;                         // effective, clamped
        double impactTime;                          // relative animation time of the impact
        double[] timeLut;                           // slow-motion: path progress per time fraction
        Vec3 incomingDirLocal = Vec3.f_82478_;      // direction of travel into the target

        // Parallel to packet.plates/spalls/entities: tick at which each starts showing.
        double[] plateAppear;
        double[] spallAppear;             // per CONE: tick the cone starts firing
        double[][] blockDistFrac;         // per CONE: [block] = clamp(dist/range, 0, 1)
        double[] entityAppear;

        /**
         * New actors start at stage tick 0 with a 20-tick end until buildTimeline sets the real
         * values.
         */
        Actor(final ClientboundTerminalBallisticsPacket packet, final boolean primary) {
            this.packet = packet;
            this.primary = primary;
            this.startTick = 0.0;
            this.animEndTick = 20.0;
        }
    }

    /**
     * Index 0 is always the primary; later entries are burst actors in arrival order.
     */
    private static final List<Actor> actors = new ArrayList<>();
    private static long startTick;
    private static long stageStartMillis;
    private static long lastPacketMillis;
    private static ResourceKey<Level> stageDim;
    private static long endTick;                  // absolute game tick at which the stage ends

    /** Single-slot parking for a terminal packet that arrived mid-animation. */
    private static ClientboundTerminalBallisticsPacket pending;

    /**
     * Anchor data from the packet: contraptions are looked up by UUID, ships by their
     * recorded reference points.
     */
    private static String anchorKind;
    private static UUID contraptionUuid;
    private static Entity anchorEntity;
    private static Vec3 vsLocalRef = Vec3.f_82478_;
    private static Vec3 vsWorldRef = Vec3.f_82478_;
    private static Vec3 vsOffset = Vec3.f_82478_;
    private static Object vsShip;

    private static Vec3 anchorCenter = Vec3.f_82478_;   // shipyard frame
    private static double orbitRadius = 8.0;
    private static Entity ghostShell;
    /**
     * Per-frame values for one actor, with ages and appear times in stage ticks and positions in
     * world space. Accessors return neutral values for missing arrays and out-of-range indices.
     */
    public static final class Timeline {
        public final float age;
        public final float fade;
        public final boolean alive;
        public final boolean hasPath;
        public final double flightTicks;
        /** Flight progress 0..1 at this age (0 before the actor starts, 1 without a path). */
        public final double shellProgress;
        /** Live shell position in world space, or null when the path isn't available. */
        @Nullable
        public final Vec3 shellPos;
        /** Unit direction the shell is traveling (nose direction), world space. */
        public final Vec3 shellDir;
        /** 1 while in flight (and the short linger after impact), easing to 0. */
        public final float shellAlpha;
        /** Per-plate appear times (stage-local ticks). */
        public final double[] plateAppear;
        public final double[] spallStarts;
        public final float[] spallGrowths;
        public final double[][] blockDistFracs;
        public final double[] entityAppear;

        Timeline(final float age, final float fade, final boolean alive, final boolean hasPath,
                 final double flightTicks, final double shellProgress, @Nullable final Vec3 shellPos,
                 final Vec3 shellDir, final float shellAlpha, final double[] plateAppear,
                 final double[] spallStarts, final float[] spallGrowths,
                 final double[][] blockDistFracs, final double[] entityAppear) {
            this.age = age;
            this.fade = fade;
            this.alive = alive;
            this.hasPath = hasPath;
            this.flightTicks = flightTicks;
            this.shellProgress = shellProgress;
            this.shellPos = shellPos;
            this.shellDir = shellDir;
            this.shellAlpha = shellAlpha;
            this.plateAppear = plateAppear;
            this.spallStarts = spallStarts;
            this.spallGrowths = spallGrowths;
            this.blockDistFracs = blockDistFracs;
            this.entityAppear = entityAppear;
        }

        public int spallCount() {
            return spallStarts == null ? 0 : spallStarts.length;
        }

        public double spallStart(final int cone) {
            // An absent cone reports Double.MAX_VALUE, so age comparisons treat it as never
            // started.
            return spallStarts != null && cone < spallStarts.length ? spallStarts[cone] : Double.MAX_VALUE;
        }

        public float spallGrowth(final int cone) {
            return spallGrowths != null && cone < spallGrowths.length ? spallGrowths[cone] : 0.0f;
        }

        public double blockDistFrac(final int cone, final int block) {
            if (blockDistFracs == null || cone >= blockDistFracs.length) {
                return 0.0;
            }
            final double[] fracs = blockDistFracs[cone];
            return fracs != null && block < fracs.length ? fracs[block] : 0.0;
        }

        /** 1 → 0 sharp flash, 0 until this plate is hit. */
        public float plateFlash(final int index) {
            if (plateAppear == null || index >= plateAppear.length) {
                return 0.0f;
            }
            final float since = age - (float) plateAppear[index];
            if (since < 0.0f) {
                return 0.0f;
            }
            // Example: 4 ticks after the hit the flash is 1 − 4/8 = 0.5; from 8 ticks on it is 0.
            return Mth.m_14036_(1.0f - since / (float) PLATE_FLASH_TICKS, 0.0f, 1.0f);
        }
    }

    public static void accept(final ClientboundTerminalBallisticsPacket packet) {
        // Every packet, including refinements and packets that end up parked, restarts the quiet
        // timer that expired() checks.
        lastPacketMillis = Util.m_137550_();
        // Same-tick diagram refinement for an already-active shell. This must bypass timing and burst
        // rules because it corrects what the current view already represents.
        if (!actors.isEmpty()) {
            for (int index = 0; index < actors.size(); index++) {
                // The projectile id is matched before any stage or burst check, so a corrected
                // packet for a shell already on stage replaces that shell's data even after its
                // diagram has faded.
                if (actors.get(index).packet.projectileId() == packet.projectileId()) {
                    refreshActor(index, packet);
                    return;
                }
            }
            // Pruning first frees burst slots and can pull endTick earlier before the age check
            // below.
            pruneFadedActors();
            // Once the stage window has closed, control falls through to start a new stage.
            if (ageTicks() < endTick - startTick) {
                final boolean burst = burstEnabled();
                // Merging needs a cap above 1, since the primary alone fills a cap of 1, and an
                // anchor frame compatible with the primary's.
                final boolean mergeable = burst && burstActors() > 1
                        && anchorsCompatible(actors.get(0).packet.anchor(), packet.anchor());
                if (mergeable) {
                    addActor(packet);
                    return;
                }
                if (ageTicks() < stageBusyEndTick()) {
                    // Same look, keep playing. With burst off, even a nearby shell waits its turn.
                    park(packet, "animation still playing");
                    return;
                }
                // The running animation has finished; start a fresh stage.
                start(packet, "previous animation finished");
                return;
            }
        }
        start(packet, "no active view");
    }

    /** Drops secondary actors whose diagram has fully faded. */
    private static void pruneFadedActors() {
        if (actors.size() <= 1) {
            return;
        }
        final long age = ageTicks();
        // Index 0 is never visited: the primary stays for the whole stage because the camera,
        // bounds and anchor data come from it.
        for (int i = actors.size() - 1; i >= 1; i--) {
            // Keep the newest actor.
            if (i == actors.size() - 1) {
                continue;
            }
            final Actor actor = actors.get(i);
            // A secondary goes CLOSEUP_TICKS after its fade start, the same test
            // indexOfExpendableSecondary uses.
            if (age >= actorFadeStartTick(actor) + CLOSEUP_TICKS) {
                CBCTerminalBallistics.LOGGER.debug("[CTB-HITCAM] burst actor {} pruned (diagram faded, shell={})",
                        i, actor.packet.projectileId());
                actors.remove(i);
            }
        }
        recomputeEndTick();
    }

    private static double stageBusyEndTick() {
        double end = 0.0;
        for (final Actor a : actors) {
            end = Math.max(end, a.animEndTick);
        }
        return end;
    }

    /** Hold a terminal packet until the running animation finishes, then start it fresh. */
    private static void park(final ClientboundTerminalBallisticsPacket packet, final String why) {
        // An earlier parked packet is overwritten; only the latest one is replayed by clientTick.
        pending = packet;   // single slot, newest wins
        CBCTerminalBallistics.LOGGER.debug(
                "[CTB-HITCAM] parked terminal packet shell={} summary=\"{}\" plates={} "
                        + "(why: {} age={} endTick={} animEnd={})",
                packet.projectileId(), packet.summary(), packet.plates().size(),
                why, ageTicks(), endTick - startTick, primaryAnimEndTick());
    }

    /** Replace an active actor's packet and rebuild its diagram timing and the stage bounds. */
    private static void refreshActor(final int index, final ClientboundTerminalBallisticsPacket packet) {
        final Actor actor = actors.get(index);
        CBCTerminalBallistics.LOGGER.debug(
                "[CTB-HITCAM] same-shell refinement shell={} plates={}->{} spalls={}->{} "
                        + "entities={}->{} criticals={}->{}",
                packet.projectileId(), actor.packet.plates().size(), packet.plates().size(),
                actor.packet.spalls().size(), packet.spalls().size(),
                actor.packet.entities().size(), packet.entities().size(),
                actor.packet.criticals().size(), packet.criticals().size());
        // The actor keeps its startTick, so the refined diagram stays aligned with the moment it
        // was first shown.
        actor.packet = packet;
        buildTimeline(actor);
        recomputeBounds();
        recomputeEndTick();
    }

    /** Append a newly fired shell to the current 3D stage. */
    private static void addActor(final ClientboundTerminalBallisticsPacket packet) {
        final Actor actor = new Actor(packet, false);
        actor.immediate = true;
        // Stage-local age, so this actor's timeline begins now, while the primary's began at 0.
        actor.startTick = ageTicks();
        actors.add(actor);
        buildTimeline(actor);
        // Over the cap, secondaries are dropped one at a time; the primary and the new actor are
        // never chosen.
        while (actors.size() > burstActors()) {
            final int drop = indexOfExpendableSecondary();
            if (drop < 1) {
                break; // only the primary plus this new tail remain
            }
            CBCTerminalBallistics.LOGGER.debug("[CTB-HITCAM] burst actor {} dropped for shell={} (cap {})",
                    drop, actors.get(drop).packet.projectileId(), burstActors());
            actors.remove(drop);
        }
        CBCTerminalBallistics.LOGGER.debug("[CTB-HITCAM] burst merged shell={} onto view shell={} (actor {} of {})",
                packet.projectileId(), actors.get(0).packet.projectileId(),
                actors.size(), burstActors());
        recomputeEndTick();
        ClientHitcam.startTerminalView();
    }

    /** Prefer the oldest shell whose own diagram has finished; otherwise the oldest secondary. */
    private static int indexOfExpendableSecondary() {
        final long age = ageTicks();
        // Skips the primary at index 0 and the newest actor at the end.
        for (int i = 1; i < actors.size() - 1; i++) {
            if (age >= actorFadeStartTick(actors.get(i)) + CLOSEUP_TICKS) {
                return i;
            }
        }
        // With only the primary and the new actor left, nothing can be dropped and -1 ends the
        // trimming loop in addActor; otherwise the oldest secondary goes.
        return actors.size() <= 2 ? -1 : 1;
    }

    private static double actorFadeStartTick(final Actor actor) {
        final double impact = actor.immediate ? 0.0 : actor.impactTime;
        // Immediate actors have no flight, so their quiet window counts from their own start.
        // Example: startTick 30, animEndTick 62, quiet 10 gives max(62, 30 + 0 + 10) = 62.
        return Math.max(actor.animEndTick, actor.startTick + impact + burstQuietTicks());
    }

    private static boolean anchorsCompatible(@Nullable final ClientboundTerminalBallisticsPacket.Anchor a,
                                             @Nullable final ClientboundTerminalBallisticsPacket.Anchor b) {
        if (a == null || b == null) {
            // Two unanchored packets share the world frame and may merge; an anchored and an
            // unanchored one never do.
            return a == null && b == null;
        }
        if (!a.kind().equals(b.kind())) {
            return false;
        }
        if ("CONTRAPTION".equals(a.kind())) {
            return a.uuid() != null && a.uuid().equals(b.uuid());
        }
        if ("VS".equals(a.kind())) {
            // Same ship frame: the recorded local reference points lie within 64 blocks.
            if (a.localRef() == null || b.localRef() == null) return false;
            // Squared distance against 64², i.e. 4096.
            return a.localRef().m_82557_(b.localRef()) < 64.0 * 64.0;
        }
        // Anchor kinds other than CONTRAPTION and VS never merge.
        return false;
    }

    /** Starts a fresh stage with this packet as the primary actor. */
    private static void start(final ClientboundTerminalBallisticsPacket packet, final String reason) {
        // Starting a stage empties the parking slot, so a packet parked before this point is
        // dropped rather than replayed.
        pending = null;
        actors.clear();
        final Actor primary = new Actor(packet, true);
        primary.startTick = 0.0;
        actors.add(primary);
        final ClientboundTerminalBallisticsPacket.Anchor anchor = packet.anchor();
        anchorKind = anchor == null ? null : anchor.kind();
        contraptionUuid = null;
        anchorEntity = null;
        vsShip = null;
        if (anchor != null && "CONTRAPTION".equals(anchor.kind()) && anchor.uuid() != null) {
            // UUID.fromString throws IllegalArgumentException on a malformed string.
            contraptionUuid = UUID.fromString(anchor.uuid());
        } else if (anchor != null && "VS".equals(anchor.kind())
                && anchor.localRef() != null && anchor.worldRef() != null) {
            vsLocalRef = anchor.localRef();
            vsWorldRef = anchor.worldRef();
            // Fallback translation used while the ship can't be resolved.
            vsOffset = vsWorldRef.m_82546_(vsLocalRef);
        }

        final Minecraft mc = Minecraft.m_91087_();
        // Stage ticks are measured from this game time; ageTicks and endTick both depend on it, so
        // it must be set before recomputeEndTick.
        startTick = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
        stageStartMillis = Util.m_137550_();
        stageDim = mc.f_91073_ != null ? mc.f_91073_.m_46472_() : null;

        recomputeBounds();
        // buildTimeline must run before recomputeEndTick, which reads animEndTick, and before the
        // log line, whose camera position uses impactTime.
        buildTimeline(primary);
        recomputeEndTick();

        CBCTerminalBallistics.LOGGER.info(
                "[CTB-HITCAM] terminal view {} shell={} pathPts={} trimmed={} flight={} impact={} "
                        + "animEnd={} endTick={} anchor={} ship={} center={} cam0={} look0={}",
                reason, packet.projectileId(), packet.path().size(), primary.trimmedPath.size(),
                String.format("%.1f", primary.flightTicks),
                String.format("%.1f", primary.impactTime),
                String.format("%.1f", primary.animEndTick), endTick - startTick,
                anchorKind, vsShip != null,
                fmtVec(center(0.0f)), fmtVec(cameraPos(0.0f)), fmtVec(lookPoint(0.0f)));
        ClientHitcam.startTerminalView();
    }

    /**
     * The stage lasts at least the base duration and until every actor's animation has ended plus a
     * quiet window, measured from the STAGE origin. The length is capped at the larger of triple the
     * base duration and {@link #MAX_STAGE_TICKS}.
     */
    private static void recomputeEndTick() {
        // Example with burst off: base 60 and primary animEndTick 48 give max(60, 48 + 20) = 68,
        // so the stage ends 68 ticks after startTick.
        double rel = baseDuration();
        if (!burstEnabled()) {
            final Actor primary = primary();
            final double animEnd = primary == null ? 0.0 : primary.animEndTick;
            rel = Math.max(rel, animEnd + CLOSEUP_TICKS);
        } else {
            for (final Actor actor : actors) {
                rel = Math.max(rel, actor.animEndTick + burstQuietTicks());
            }
            // Keeps the stage open at least CLOSEUP_TICKS past the current age, so a shell merged
            // late still gets its close-up.
            rel = Math.max(rel, ageTicks() + CLOSEUP_TICKS);
        }
        // The cap is 1200 ticks unless the base duration exceeds 400, in which case it is three
        // times the base.
        final long maxRel = Math.max(baseDuration() * 3L, MAX_STAGE_TICKS);
        endTick = startTick + Math.min((long) Math.ceil(rel), maxRel);
    }

    public static void clear() {
        actors.clear();
        anchorEntity = null;
        anchorKind = null;
        contraptionUuid = null;
        vsShip = null;
        endTick = 0L;
        stageDim = null;
        ghostShell = null;
    }

    /** True while any actor's own timeline still has ordnance left to show. */
    public static boolean animationInProgress() {
        return !actors.isEmpty() && ageTicks() < stageBusyEndTick();
    }

    public static void clientTick() {
        if (pending == null) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            pending = null;   // world gone; the slot must not survive into the next session
            return;
        }
        // Replay once the running animation or the stage has ended.
        if (actors.isEmpty() || ageTicks() >= stageBusyEndTick() || ageTicks() >= endTick - startTick) {
            final ClientboundTerminalBallisticsPacket packet = pending;
            pending = null;
            CBCTerminalBallistics.LOGGER.debug(
                    "[CTB-HITCAM] playing parked terminal packet shell={} plates={}",
                    packet.projectileId(), packet.plates().size());
            accept(packet);
        }
    }

    public static boolean active() {
        return !actors.isEmpty();
    }

    public static boolean expired() {
        if (actors.isEmpty()) {
            return true;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // Leaving the world or changing dimension ends the stage.
        if (mc.f_91073_ == null || stageDim == null || mc.f_91073_.m_46472_() != stageDim) {
            return true;
        }
        final long now = Util.m_137550_();
        // A game time before the stage start means the clock went backwards; the stage ends rather
        // than show negative ages.
        return mc.f_91073_.m_46467_() < startTick
                || now - lastPacketMillis > quietWallMs()
                // Hard wall-clock limit for the whole stage.
                || now - stageStartMillis > MAX_STAGE_WALL_MS
                || ageTicks() >= endTick - startTick;
    }

    public static int duration() {
        // Never shorter than 20 ticks, even when endTick lies before startTick.
        return (int) Math.max(20L, endTick - startTick);
    }

    private static boolean burstEnabled() {
        return TBConfig.HITCAM_TERMINAL_BURST.get();
    }

    private static int baseDuration() {
        return Math.max(20, TBConfig.HITCAM_TERMINAL_DURATION.get());
    }

    private static int burstQuietTicks() {
        return Math.max(10, TBConfig.HITCAM_TERMINAL_BURST_QUIET_TICKS.get());
    }

    private static long quietWallMs() {
        // Quiet ticks are converted at 50 ms per tick, plus 4 s of slack. At the 10-tick minimum:
        // 500 + 1000 + 3000 = 4500 ms.
        return burstQuietTicks() * 50L + 1000L + QUIET_WALL_MARGIN_MS;
    }

    private static int burstActors() {
        return Mth.m_14045_(TBConfig.HITCAM_TERMINAL_BURST_ACTORS.get(), 1, 64);
    }

    @Nullable
    static Actor primaryActor() {
        return actors.isEmpty() ? null : actors.get(0);
    }

    static List<Actor> actorsView() {
        // Returns the live list, so callers see later changes.
        return actors;
    }

    static double primaryAnimEndTick() {
        final Actor p = primaryActor();
        return p == null ? 20.0 : p.animEndTick;
    }

    private static Actor primary() {
        return actors.isEmpty() ? null : actors.get(0);
    }

    /**
     * Primary headline: the shell's own summary, plus a CRITICAL prefix if any shell in the stack
     * struck a critical and the summary doesn't already say so.
     */
    public static String summary() {
        final Actor primary = primary();
        if (primary == null) {
            return "";
        }
        String s = primary.packet.summary();
        // The prefix is added once, only when the primary's summary lacks CRITICAL; a critical
        // from any shell in the stack triggers it.
        if (!s.contains("CRITICAL")) {
            for (final Actor a : actors) {
                if (!a.packet.criticals().isEmpty()) {
                    s = "CRITICAL HIT \u00b7 " + s;
                    break;
                }
            }
        }
        return s;
    }

    /** Number of shells in the current stack. */
    public static int actorCount() {
        return actors.size();
    }

    /** Primary shell's entity type key. */
    public static String entityTypeKey() {
        final Actor primary = primary();
        return primary == null ? "" : primary.packet.entityTypeKey();
    }

    private static String fmtVec(@Nullable final Vec3 v) {
        return v == null ? "null" : String.format("%.0f,%.0f,%.0f", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** Stage age in ticks, including the partial tick. */
    public static float age(final float partialTick) {
        return ageTicks() + partialTick;
    }

    private static long ageTicks() {
        final Minecraft mc = Minecraft.m_91087_();
        // With no world loaded, the age reads 0.
        return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_() - startTick;
    }

    // ── State accessors for the primary actor, in the trajectory (local) frame.

    public static List<HitcamSample> path() {
        final Actor primary = primary();
        return primary == null ? List.of() : primary.packet.path();
    }

    public static List<ClientboundTerminalBallisticsPacket.Plate> plates() {
        final Actor primary = primary();
        return primary == null ? List.of() : primary.packet.plates();
    }

    public static List<ClientboundTerminalBallisticsPacket.Spall> spalls() {
        final Actor primary = primary();
        return primary == null ? List.of() : primary.packet.spalls();
    }

    /** First fragment cone (renderer compatibility). */
    @Nullable
    public static ClientboundTerminalBallisticsPacket.Spall spall() {
        final List<ClientboundTerminalBallisticsPacket.Spall> list = spalls();
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<ClientboundTerminalBallisticsPacket.EntityHit> entities() {
        final Actor primary = primary();
        return primary == null ? List.of() : primary.packet.entities();
    }

    /**
     * Critical-damage points for the HUD: the active view's own list for a single shell, and the
     * union over the stack for a burst.
     */
    public static List<ClientboundTerminalBallisticsPacket.CriticalEntry> criticals() {
        if (actors.isEmpty()) {
            return List.of();
        }
        if (actors.size() == 1) {
            return actors.get(0).packet.criticals();
        }
        // Entries from different shells are concatenated as they are; duplicates are kept.
        final List<ClientboundTerminalBallisticsPacket.CriticalEntry> all = new ArrayList<>();
        for (final Actor a : actors) {
            all.addAll(a.packet.criticals());
        }
        return all;
    }

    /** Trajectory-frame point → current world position, following the recorded anchor. */
    public static Vec3 toWorld(final Vec3 local, final float partialTick) {
        final Entity contraption = contraptionAnchor();
        if (contraption != null) {
            // Follow the contraption's current transform at this partial tick.
            final Vec3 world = ContraptionCompat.toGlobalVector(contraption, local, partialTick);
            return world != null ? world : local;
        }
        // Until the ship resolves, the offset recorded at stage start is used; it does not follow
        // later ship motion.
        if ("VS".equals(anchorKind)) {
            final Object ship = vsShip();
            final Vec3 world = ship != null ? VSClientCompat.shipyardToWorld(ship, local) : null;
            if (world != null) {
                return world;
            }
            // Ship not resolved: fall back to the recorded world offset.
            return local.m_82549_(vsOffset);
        }
        // Without an anchor, the trajectory frame is the world frame.
        return local;
    }

    /** Same as {@link #toWorld} but for DIRECTIONS (no translation). */
    public static Vec3 toWorldDir(final Vec3 localDir, final float partialTick) {
        // Transforming both the origin and the tip, then subtracting, cancels the translation; a
        // near-zero result falls back to the local direction.
        final Vec3 from = toWorld(Vec3.f_82478_, partialTick);
        final Vec3 to = toWorld(localDir, partialTick);
        final Vec3 dir = to.m_82546_(from);
        return dir.m_82556_() < 1.0e-8 ? localDir : dir.m_82541_();
    }

    /** Stage center in world coordinates. */
    public static Vec3 center(final float partialTick) {
        return toWorld(anchorCenter, partialTick);
    }

    public static Vec3 lookPoint(final float partialTick) {
        final Actor primary = primary();
        if (primary == null) return Vec3.f_82478_;
        final Vec3 focus = terminalFocus(partialTick);
        if (!primary.hasPath || primary.flightTicks <= 0.0) return focus;

        final float age = age(partialTick);
        final double impactFraction = Mth.m_14008_(primary.impactTime / primary.flightTicks, 0.0, 1.0);
        // Progress is capped at the impact fraction, so the look point stops where the shell
        // struck instead of running on to the path end.
        final double progress = Math.min(progressAtTime(primary, age / (float) primary.flightTicks),
                impactFraction);
        final Vec3 follow = toWorld(pathPointAt(primary, progress), partialTick);
        // After impact, ease from the shell over to the terminal focus within 10 ticks.
        if (age >= primary.impactTime) {
            final double t = Mth.m_14008_((age - (float) primary.impactTime) / 10.0, 0.0, 1.0);
            final double eased = t * t * (3.0 - 2.0 * t);
            return follow.m_165921_(focus, eased);
        }
        return follow;
    }

    /**
     * The order differs from the stage center: the first cone's origin wins over the first plate.
     */
    private static Vec3 terminalFocus(final float partialTick) {
        final ClientboundTerminalBallisticsPacket.Spall spall = spall();
        if (spall != null) return toWorld(spall.origin(), partialTick);
        final List<ClientboundTerminalBallisticsPacket.Plate> plateList = plates();
        if (!plateList.isEmpty()) return toWorld(plateList.get(0).pos(), partialTick);
        return center(partialTick);
    }

    /**
     * Cinematic camera: starts beside the shell's incoming flight axis and orbits around the
     * stage center, then dollies toward it after impact. Explosive shells keep the wide orbit.
     */
    public static Vec3 cameraPos(final float partialTick) {
        final Actor primary = primary();
        if (primary == null) {
            return Vec3.f_82478_;
        }
        final Vec3 c = center(partialTick);
        final double age = age(partialTick);
        // Example: base duration 60 gives sweepEnd 48, so the camera swings from azimuth + 0.8 to
        // azimuth + 2.0 radians by tick 48 and then holds.
        final double sweepEnd = Math.max(1.0, baseDuration() * SWEEP_END_FRACTION);
        final double t = Mth.m_14008_(age / sweepEnd, 0.0, 1.0);
        final double eased = t * t * (3.0 - 2.0 * t);
        final double base = incomingAzimuth(primary, partialTick);
        final double angle = base + SWEEP_START_OFFSET + eased * (SWEEP_END_OFFSET - SWEEP_START_OFFSET);
        double r = orbitRadius;
        // Explosions keep the wide orbit radius set in recomputeBounds.
        final ClientboundTerminalBallisticsPacket.Blast blast = primary.packet.blast();
        final boolean keepWide = blast != null && blast.explosive();
        // After impact, dolly in toward the struck point — skipped for explosive blasts.
        if (!keepWide && primary.impactTime > 0.0 && age >= primary.impactTime) {
            final double u = Mth.m_14008_((age - primary.impactTime) / CLOSEUP_TICKS, 0.0, 1.0);
            final double eu = u * u * (3.0 - 2.0 * u);
            r *= 1.0 - CLOSEUP_FRACTION * eu;
        }
        // The camera sits half the orbit radius above the center.
        return new Vec3(
                c.f_82479_ + Math.cos(angle) * r,
                c.f_82480_ + r * 0.5,
                c.f_82481_ + Math.sin(angle) * r);
    }

    /** Horizontal bearing of the incoming shot, mapped through {@link #cameraPos}'s angle formula. */
    private static double incomingAzimuth(final Actor actor, final float partialTick) {
        // A zero incoming direction is what buildTimeline leaves when there is no usable path.
        if (actor.incomingDirLocal.m_82556_() < 1e-8) {
            return Math.PI / 4.0; // no path: default 45° orbit
        }
        final Vec3 dir = toWorldDir(actor.incomingDirLocal, partialTick);
        final double horiz = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        if (horiz < 1e-6) {
            return Math.PI / 4.0; // pure vertical shot: no incoming bearing
        }
        // +PI: the camera stands at the shooter's side, looking back down the path.
        return Math.atan2(dir.f_82481_, dir.f_82479_) + Math.PI;
    }

    // ── Timeline construction ────────────────────────────────────────

    private static void buildTimeline(final Actor actor) {
        final List<HitcamSample> recorded = actor.packet.path();
        // Immediate burst actors animate plates/Spalls/target hits without a projectile path.
        if (actor.immediate) {
            actor.trimmedPath = List.of();
            actor.hasPath = false;
        } else {
            actor.trimmedPath = trimPath(recorded);
            // With fewer than two trimmed points there is no path: no shell is drawn, and plates,
            // cones and hits time from the actor's tick 0.
            actor.hasPath = actor.trimmedPath.size() >= 2;
        }

        // Cumulative true (deviated) path length.
        actor.flightTicks = 0.0;
        actor.totalLen = 0.0;
        actor.pathCumLen = null;
        actor.impactTime = 0.0;
        actor.timeLut = null;
        actor.incomingDirLocal = Vec3.f_82478_;
        if (actor.hasPath) {
            actor.pathCumLen = new double[actor.trimmedPath.size()];
            double acc = 0.0;
            for (int i = 1; i < actor.trimmedPath.size(); i++) {
                acc += samplePoint(actor.trimmedPath.get(i - 1))
                        .m_82554_(samplePoint(actor.trimmedPath.get(i)));
                actor.pathCumLen[i] = acc;
            }
            actor.totalLen = acc;
            // Example: 50 blocks × 0.6 = 30 ticks; 20 blocks gives 12, raised to 20; 100 blocks
            // gives 60, cut to 40.
            actor.flightTicks = Mth.m_14008_(actor.totalLen * FLIGHT_TICKS_PER_BLOCK,
                    FLIGHT_MIN_TICKS, FLIGHT_MAX_TICKS);
            // Direction from the first to the last trimmed point.
            final Vec3 dirIn = samplePoint(actor.trimmedPath.get(actor.trimmedPath.size() - 1))
                    .m_82546_(samplePoint(actor.trimmedPath.get(0)));
            if (dirIn.m_82556_() > 1.0e-8) {
                actor.incomingDirLocal = dirIn.m_82541_();
            }
            buildTimeLut(actor);
        }

        // Plates: the shell reaches each one at its arc-length fraction; without a path they
        // appear at once.
        final List<ClientboundTerminalBallisticsPacket.Plate> plateList = actor.packet.plates();
        actor.plateAppear = new double[plateList.size()];
        for (int i = 0; i < plateList.size(); i++) {
            // Plate times go through the inverse of the time warp, so each flash matches the drawn
            // shell reaching that plate.
            actor.plateAppear[i] = actor.hasPath
                    ? actor.flightTicks * timeAtProgress(actor, fractionOf(actor, plateList.get(i).pos())) : 0.0;
        }
        final List<ClientboundTerminalBallisticsPacket.Spall> spallList = actor.packet.spalls();
        actor.spallAppear = new double[spallList.size()];
        actor.blockDistFrac = new double[spallList.size()][];
        // Plates are taken in packet order, and the last entry counts as the final one struck.
        final double lastPlate = actor.plateAppear.length > 0
                ? actor.plateAppear[actor.plateAppear.length - 1] : 0.0;
        for (int c = 0; c < spallList.size(); c++) {
            final ClientboundTerminalBallisticsPacket.Spall cone = spallList.get(c);
            final double start = actor.hasPath
                    ? actor.flightTicks * timeAtProgress(actor, fractionOf(actor, cone.origin())) : 0.0;
            // Each cone waits until the previous cone has finished growing and the last plate
            // flash has ended.
            final double queue = c > 0 ? actor.spallAppear[c - 1] + SPALL_GROW_TICKS + 2.0 : 0.0;
            // Example: with lastPlate 24 and a path time of 20, the first cone starts at max(20,
            // 24 + 10) = 34, and a second cone starts no earlier than 34 + 16 = 50.
            actor.spallAppear[c] = Math.max(Math.max(start, lastPlate + PLATE_FLASH_TICKS + 2.0), queue);
            actor.blockDistFrac[c] = new double[cone.blocks().size()];
            // The 0.5 floor keeps a zero or negative range from dividing by zero; fractions are
            // clamped to 0..1.
            final double range = Math.max(cone.range(), 0.5);
            for (int i = 0; i < cone.blocks().size(); i++) {
                actor.blockDistFrac[c][i] = Mth.m_14008_(
                        cone.blocks().get(i).pos().m_82554_(cone.origin()) / range, 0.0, 1.0);
            }
        }

        // Impact = the final plate if plates were hit, else the start of the first fragment cone,
        // else the end of the flight.
        final ClientboundTerminalBallisticsPacket.Spall firstCone = spallList.isEmpty() ? null : spallList.get(0);
        // Impact time is relative to the actor's start, like every appear time here.
        actor.impactTime = actor.plateAppear.length > 0 ? actor.plateAppear[actor.plateAppear.length - 1]
                : firstCone != null ? actor.spallAppear[0]
                : actor.hasPath ? actor.flightTicks : 0.0;

        final List<ClientboundTerminalBallisticsPacket.EntityHit> entityList = actor.packet.entities();
        actor.entityAppear = new double[entityList.size()];
        for (int i = 0; i < entityList.size(); i++) {
            final ClientboundTerminalBallisticsPacket.EntityHit hit = entityList.get(i);
            double appear = actor.hasPath
                    ? actor.flightTicks * timeAtProgress(actor, fractionOf(actor, hit.pos())) : 0.0;
            // A target in reach of the first cone reacts once the growing cone reaches its distance.
            if (firstCone != null) {
                final double range = Math.max(firstCone.range(), 0.5);
                // Example: cone start 34, target 3 blocks from the origin of a 6-block cone:
                // max(path time, 34 + 14 × 0.5) = 41.
                appear = Math.max(appear, actor.spallAppear[0]
                        + SPALL_GROW_TICKS * Mth.m_14008_(hit.pos().m_82554_(firstCone.origin()) / range, 0.0, 1.0));
            }
            actor.entityAppear[i] = appear;
        }

        // Relative end = last appearance + grow/flash window, long enough to finish (or no
        // path).
        double end = 0.0;
        for (final double appear : actor.spallAppear) {
            end = Math.max(end, appear + SPALL_GROW_TICKS);
        }
        for (final double a : actor.entityAppear) {
            end = Math.max(end, a + PLATE_FLASH_TICKS);
        }
        if (actor.plateAppear.length > 0) {
            end = Math.max(end, actor.plateAppear[actor.plateAppear.length - 1] + PLATE_FLASH_TICKS);
        }
        if (!actor.hasPath) {
            end = Math.max(end, 30.0); // budget extra time to show plate flashes when there is no path
        }
        // At least 10 ticks, with 4 ticks of margin after the last window; startTick is added to
        // convert to stage ticks.
        actor.animEndTick = actor.startTick + Math.max(end + 4.0, 10.0);
    }

    /** Last ~PATH_BLOCKS of the path, trimmed from its start. */
    private static List<HitcamSample> trimPath(final List<HitcamSample> recorded) {
        if (recorded.size() < 2) {
            // Paths of fewer than two points are returned unchanged.
            return recorded;
        }
        final double budget = Math.max(10.0, TBConfig.HITCAM_TERMINAL_PATH_BLOCKS.get());
        int start = recorded.size() - 1;
        double acc = 0.0;
        while (start > 0) {
            final double seg = samplePoint(recorded.get(start - 1))
                    .m_82554_(samplePoint(recorded.get(start)));
            // Walks back from the final point, keeping segments while they fit the budget, but
            // always keeps at least two points, even when the last segment alone exceeds it.
            // Example: a budget of 10 with 4-block segments keeps two segments, i.e. 8 blocks and
            // three points.
            if (acc + seg > budget && recorded.size() - start >= 2) {
                break;
            }
            acc += seg;
            start--;
        }
        // subList returns a view backed by the recorded list.
        return recorded.subList(start, recorded.size());
    }

    // ── Per-shell time warp ──────────────────────────────────────────

    private static void buildTimeLut(final Actor actor) {
        final double f = Mth.m_14008_(TBConfig.HITCAM_SLOWMO_END_FRACTION.get(), 0.0, 1.0);
        final double m = Mth.m_14008_(TBConfig.HITCAM_SLOWMO_MIN_SPEED.get(), 0.01, 1.0);
        actor.timeLut = new double[LUT_STEPS + 1];

        // Normalizes the curve so the whole flight maps to progress 1.
        final double norm = f > 0.0 ? (1.0 - f) + f * (1.0 + m) * 0.5 : 1.0;
        for (int i = 0; i <= LUT_STEPS; i++) {
            final double u = i / (double) LUT_STEPS;
            final double raw;
            if (f <= 0.0 || u <= 1.0 - f) {
                raw = u;
            } else {
                final double t = (u - (1.0 - f)) / f;     // 0 → 1 through the taper
                final double ts = t * t * (3.0 - 2.0 * t);         // smoothstep
                // Inside the taper the slope of raw against u falls smoothly from 1 at t = 0 to m
                // at t = 1, so the shell slows into impact with no kink where the linear part
                // ends. The slope never drops below m, which keeps the table increasing for the
                // inverse search in timeAtProgress.
                raw = (1.0 - f) + f * (t - (1.0 - m) * (t * t * t - t * t * t * t * 0.5));
            }
            actor.timeLut[i] = raw / norm;
        }
        actor.timeLut[LUT_STEPS] = 1.0; // exact endpoint, immune to rounding
    }

    /** Normalized time u → path progress (distance fraction), LUT-interpolated. */
    private static double progressAtTime(final Actor actor, double u) {
        if (actor.timeLut == null) {
            return Mth.m_14008_(u, 0.0, 1.0);
        }
        u = Mth.m_14008_(u, 0.0, 1.0);
        final double x = u * LUT_STEPS;
        // Capping the index at LUT_STEPS - 1 keeps i + 1 in range when u is exactly 1.
        final int i = Math.min((int) x, LUT_STEPS - 1);
        return Mth.m_14139_(x - i, actor.timeLut[i], actor.timeLut[i + 1]);
    }

    /** Inverse of {@link #progressAtTime}: path progress → normalized time. */
    private static double timeAtProgress(final Actor actor, double p) {
        if (actor.timeLut == null) {
            return Mth.m_14008_(p, 0.0, 1.0);
        }
        p = Mth.m_14008_(p, 0.0, 1.0);
        for (int i = 1; i <= LUT_STEPS; i++) {
            // The table is increasing, so the first entry at or above p brackets it, and
            // interpolating inside that step inverts progressAtTime to within one step of 1/120.
            if (actor.timeLut[i] >= p) {
                final double p0 = actor.timeLut[i - 1];
                final double p1 = actor.timeLut[i];
                final double frac = p1 > p0 ? (p - p0) / (p1 - p0) : 0.0;
                return (i - 1 + frac) / LUT_STEPS;
            }
        }
        return 1.0;
    }

    /** Arc-length fraction of the trimmed point nearest to a local point. */
    private static double fractionOf(final Actor actor, final Vec3 local) {
        if (!actor.hasPath || actor.totalLen < 1.0e-6) {
            return 0.0;
        }
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < actor.trimmedPath.size(); i++) {
            // The nearest sample point wins, so fractions snap to recorded points instead of
            // projecting onto segments.
            final double d = samplePoint(actor.trimmedPath.get(i)).m_82557_(local);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return actor.pathCumLen[best] / actor.totalLen;
    }

    /** Point at arc-length fraction (0..1) along the trimmed path. */
    public static Vec3 pathPointAt(final double progress) {
        final Actor primary = primary();
        return primary == null ? Vec3.f_82478_ : pathPointAt(primary, progress);
    }

    private static Vec3 pathPointAt(final Actor actor, final double progress) {
        if (actor.trimmedPath.isEmpty()) {
            return Vec3.f_82478_;
        }
        if (actor.trimmedPath.size() == 1 || actor.totalLen < 1.0e-6) {
            return samplePoint(actor.trimmedPath.get(0));
        }
        final double target = Mth.m_14008_(progress, 0.0, 1.0) * actor.totalLen;
        for (int i = 1; i < actor.trimmedPath.size(); i++) {
            if (actor.pathCumLen[i] >= target) {
                final double segLen = actor.pathCumLen[i] - actor.pathCumLen[i - 1];
                // Zero-length segments resolve to their first point instead of dividing by zero.
                final double frac = segLen < 1.0e-6 ? 0.0 : (target - actor.pathCumLen[i - 1]) / segLen;
                return samplePoint(actor.trimmedPath.get(i - 1)).m_165921_(samplePoint(actor.trimmedPath.get(i)), frac);
            }
        }
        return samplePoint(actor.trimmedPath.get(actor.trimmedPath.size() - 1));
    }

    /** Unit heading (trajectory frame) at a path fraction. */
    public static Vec3 pathDirAt(final double progress) {
        final Actor primary = primary();
        return primary == null ? Vec3.f_82478_ : pathDirAt(primary, progress);
    }

    private static Vec3 pathDirAt(final Actor actor, final double progress) {
        if (actor.trimmedPath.size() < 2) {
            return actor.incomingDirLocal;
        }
        final double target = Mth.m_14008_(progress, 0.0, 1.0) * actor.totalLen;
        for (int i = 1; i < actor.trimmedPath.size(); i++) {
            if (actor.pathCumLen[i] >= target) {
                final Vec3 dir = samplePoint(actor.trimmedPath.get(i)).m_82546_(samplePoint(actor.trimmedPath.get(i - 1)));
                return dir.m_82556_() < 1.0e-8 ? actor.incomingDirLocal : dir.m_82541_();
            }
        }
        return actor.incomingDirLocal;
    }

    /** Arc-length fraction of trimmed point {@code index} along the path. */
    public static double pathFraction(final int index) {
        final Actor primary = primary();
        if (primary == null || !primary.hasPath || primary.totalLen < 1.0e-6) {
            return 0.0;
        }
        final int i = Mth.m_14045_(index, 0, primary.pathCumLen.length - 1);
        return primary.pathCumLen[i] / primary.totalLen;
    }

    public static int pathPointCount() {
        final Actor primary = primary();
        return primary == null ? 0 : primary.trimmedPath.size();
    }

    public static Vec3 pathPoint(final int index) {
        final Actor primary = primary();
        return primary == null || primary.trimmedPath.isEmpty()
                ? Vec3.f_82478_
                : samplePoint(primary.trimmedPath.get(Mth.m_14045_(index, 0, primary.trimmedPath.size() - 1)));
    }

    static int actorPathCount(final Actor actor) {
        return actor.trimmedPath.size();
    }

    static Vec3 actorPathPoint(final Actor actor, final int index) {
        return actor.trimmedPath.isEmpty()
                ? Vec3.f_82478_
                : samplePoint(actor.trimmedPath.get(Mth.m_14045_(index, 0, actor.trimmedPath.size() - 1)));
    }

    static double actorPathFraction(final Actor actor, final int index) {
        if (!actor.hasPath || actor.totalLen < 1.0e-6 || actor.pathCumLen == null) {
            return 0.0;
        }
        final int i = Mth.m_14045_(index, 0, actor.pathCumLen.length - 1);
        return actor.pathCumLen[i] / actor.totalLen;
    }

    private static Vec3 samplePoint(final HitcamSample sample) {
        return new Vec3(sample.x(), sample.y(), sample.z());
    }

    /** Immutable per-frame snapshot of every animation-derived value the renderers read. */
    public static Timeline snapshot(final float partialTick) {
        final Actor primary = primary();
        if (primary == null) {
            final float age = age(partialTick);
            return new Timeline(age, 0.0f, false, false, 0.0, 1.0, null, Vec3.f_82478_, 0.0f,
                    new double[0], new double[0], new float[0], new double[0][], new double[0]);
        }
        return actorSnapshot(primary, partialTick);
    }

    /** One actor's own animation timeline; positions/directions are in its CURRENT world-anchored frame. */
    @Nullable
    static Timeline actorSnapshot(final Actor actor, final float partialTick) {
        final float stageAge = age(partialTick);
        // Negative before this actor starts. Cone, plate and entity times are shifted by startTick
        // into stage ticks; blockDistFrac is passed on as the same array.
        final double localAge = stageAge - actor.startTick; // this actor's relative animTime
        final double shift = actor.startTick;               // absolute = relative + shift
        // Cone growth is time-driven even without a flight path: the blast still draws in.
        final float[] growths = new float[actor.spallAppear.length];
        final double[] spallStarts = new double[actor.spallAppear.length];
        for (int i = 0; i < growths.length; i++) {
            spallStarts[i] = actor.spallAppear[i] + shift;
            // Growth stays 0 before the cone's start and reaches 1 after 14 ticks.
            growths[i] = (float) Mth.m_14008_((localAge - actor.spallAppear[i]) / SPALL_GROW_TICKS, 0.0, 1.0);
        }
        final double[] plateAppear = shiftArray(actor.plateAppear, shift);
        final double[] entityAppear = shiftArray(actor.entityAppear, shift);
        if (localAge < 0.0) {
            // Not started yet: no shell drawn.
            return new Timeline(stageAge, snapshotFade(actor, stageAge), stageAlive(stageAge), actor.hasPath,
                    actor.flightTicks, 0.0, null, Vec3.f_82478_, 0.0f, plateAppear, spallStarts, growths,
                    actor.blockDistFrac, entityAppear);
        }
        if (!actor.hasPath) {
            return new Timeline(stageAge, snapshotFade(actor, stageAge), stageAlive(stageAge), false, 0.0,
                    1.0, null, Vec3.f_82478_, 0.0f, plateAppear, spallStarts, growths,
                    actor.blockDistFrac, entityAppear);
        }
        final double progress = progressAtTime(actor, localAge / actor.flightTicks);
        final Vec3 local = pathPointAt(actor, progress);
        final Vec3 world = toWorld(local, partialTick);
        final Vec3 dir = toWorldDir(pathDirAt(actor, progress), partialTick);
        final float linger = 1.0f
                - (float) Mth.m_14008_((localAge - actor.flightTicks) / SHELL_FADE_TICKS, 0.0, 1.0);
        return new Timeline(stageAge, snapshotFade(actor, stageAge), stageAlive(stageAge), true,
                actor.flightTicks, progress, world, dir, linger, plateAppear, spallStarts, growths,
                actor.blockDistFrac, entityAppear);
    }

    private static double[] shiftArray(final double[] src, final double shift) {
        if (src == null || src.length == 0) {
            // A null or empty array is returned as is.
            return src;
        }
        final double[] out = new double[src.length];
        for (int i = 0; i < src.length; i++) {
            out[i] = src[i] + shift;
        }
        return out;
    }

    private static float fadeAt(final float stageAge) {
        final float remaining = endTick - startTick - stageAge;
        // Example: a 100-tick stage at age 90 gives 10 / 20 = 0.5.
        return Mth.m_14036_(remaining / (float) FADE_TICKS, 0f, 1f);
    }

    /** True while the stage window is still open. */
    private static boolean stageAlive(final float stageAge) {
        return stageAge < endTick - startTick;
    }

    /**
     * This actor's motion fade. The newest actor follows the whole-stage fade exactly. Older actors
     * also fade out over FADE_TICKS from their own fade start, never later than the stage fade.
     */
    private static float snapshotFade(final Actor actor, final float stageAge) {
        // An empty list counts as newest, so the call falls back to the stage fade.
        final boolean newest = actors.isEmpty() || actor == actors.get(actors.size() - 1);
        if (newest) {
            return fadeAt(stageAge);
        }
        final float own = Mth.m_14036_((float) ((actorFadeStartTick(actor) + FADE_TICKS - stageAge) / FADE_TICKS),
                0f, 1f);
        // Older actors fade from their own fade start but never stay brighter than the stage fade.
        return Math.min(own, fadeAt(stageAge));
    }

    /** World position of the shell for the current frame, or null if it isn't drawable. */
    @Nullable
    public static Vec3 shellPos(final float partialTick) {
        final Actor primary = primary();
        if (primary == null) {
            return null;
        }
        final float stageAge = age(partialTick);
        final Actor live = liveFlightActor(stageAge);
        final Actor a = live != null ? live : primary;
        final Timeline t = actorSnapshot(a, partialTick);
        return t == null ? null : t.shellPos;
    }

    /** Unit world-space travel direction of the shell (nose direction), or ZERO if unknown. */
    public static Vec3 shellDir(final float partialTick) {
        final Actor primary = primary();
        if (primary == null) {
            return Vec3.f_82478_;
        }
        final float stageAge = age(partialTick);
        final Actor live = liveFlightActor(stageAge);
        final Actor a = live != null ? live : primary;
        final Timeline t = actorSnapshot(a, partialTick);
        return t == null ? Vec3.f_82478_ : t.shellDir;
    }

    /** True while some actor's shell is in flight or in its short linger after impact. */
    public static boolean liveFlightActive(final float partialTick) {
        return liveFlightActor(age(partialTick)) != null;
    }

    /** Ghost entity of the shell currently in flight, if any. */
    @Nullable
    public static Entity ghost(final float partialTick) {
        final Actor primary = primary();
        if (primary == null) {
            return null;
        }
        final float stageAge = age(partialTick);
        final Actor live = liveFlightActor(stageAge);
        return live == null ? null : ghostShellFor(live, partialTick);
    }

    /** The primary if its flight is live, else the newest secondary whose flight is live, or null. */
    @Nullable
    private static Actor liveFlightActor(final float stageAge) {
        if (actors.isEmpty()) {
            return null;
        }
        final Actor primary = actors.get(0);
        // The primary's flight wins over any secondary; otherwise the newest live secondary is
        // chosen.
        if (primary.hasPath && actorFlightLive(primary, stageAge)) {
            return primary;
        }
        for (int i = actors.size() - 1; i >= 1; i--) {
            final Actor a = actors.get(i);
            if (a.hasPath && actorFlightLive(a, stageAge)) {
                return a;
            }
        }
        return null;
    }

    private static boolean actorFlightLive(final Actor a, final float stageAge) {
        if (!a.hasPath) {
            return false;
        }
        final double localAge = stageAge - a.startTick;
        if (localAge < 0.0) {
            return false;
        }
        // Stays live for SHELL_FADE_TICKS after arrival so the linger fade can play.
        return localAge < a.flightTicks + SHELL_FADE_TICKS;
    }

    /** Entity type key the cached ghost shell was created from. */
    private static String ghostKeyUsed = "";

    @Nullable
    private static Entity ghostShellFor(final Actor actor, final float partialTick) {
        final Timeline t = actorSnapshot(actor, partialTick);
        // Below 0.05 alpha the ghost is hidden rather than drawn nearly transparent.
        if (t == null || t.shellAlpha <= 0.05f || t.shellPos == null) {
            return null;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return null;
        }
        final String key = actor.packet.entityTypeKey();
        if (key.isEmpty()) {
            return null;
        }
        // The ghost entity is reused across frames and rebuilt only when the type key changes.
        // After a failed creation it stays null, so creation is retried on every call.
        if (ghostShell == null || !key.equals(ghostKeyUsed)) {
            ghostKeyUsed = key;
            ghostShell = null;
            final Optional<EntityType<?>> type = EntityType.m_20632_(key);
            if (type.isPresent()) {
                try {
                    ghostShell = type.get().m_20615_(mc.f_91073_);
                } catch (final Throwable ex) {
                    ghostShell = null;
                }
            }
        }
        final Entity shell = ghostShell;
        if (shell == null) {
            return null;
        }
        shell.m_6034_(t.shellPos.f_82479_, t.shellPos.f_82480_, t.shellPos.f_82481_);
        shell.f_19790_ = shell.f_19854_ = t.shellPos.f_82479_;
        shell.f_19791_ = shell.f_19855_ = t.shellPos.f_82480_;
        shell.f_19792_ = shell.f_19856_ = t.shellPos.f_82481_;
        // Vanilla projectile yaw/pitch from the nose direction.
        final float yaw = (float) Math.toDegrees(Math.atan2(-t.shellDir.f_82479_, t.shellDir.f_82481_));
        // The y component is clamped to -1..1 so rounding cannot make asin return NaN.
        final float pitch = (float) Math.toDegrees(-Math.asin(Mth.m_14008_(t.shellDir.f_82480_, -1.0, 1.0)));
        shell.m_146922_(yaw);
        shell.m_146926_(pitch);
        shell.f_19859_ = yaw;
        shell.f_19860_ = pitch;
        ClientHitcamPiP.setGhostOrientation(shell, t.shellDir);
        return shell;
    }

    // ── Anchor resolution ────────────────────────────────────────────

    @Nullable
    private static Entity contraptionAnchor() {
        if ("CONTRAPTION".equals(anchorKind) && contraptionUuid != null) {
            final Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) {
                return null;
            }
            // A removed entity is dropped from the cache; the loaded entities are then scanned by
            // UUID on each call until a match is found.
            if (anchorEntity != null && anchorEntity.m_213877_()) {
                anchorEntity = null;
            }
            if (anchorEntity == null) {
                for (final Entity entity : mc.f_91073_.m_104735_()) {
                    if (entity.m_20148_().equals(contraptionUuid)) {
                        anchorEntity = entity;
                        break;
                    }
                }
            }
            return anchorEntity;
        }
        return null;
    }

    @Nullable
    private static Object vsShip() {
        if (!"VS".equals(anchorKind)) {
            return null;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return null;
        }
        if (vsShip != null) {
            return vsShip;
        }
        // Runtime reanchoring is ship-agnostic: it does not need to know the hit ship ID.
        vsShip = VSClientCompat.shipForReanchor(mc.f_91073_, vsWorldRef, vsLocalRef);
        if (vsShip != null) {
            CBCTerminalBallistics.LOGGER.info("[CTB-HITCAM] ship reanchor resolved for shell {}",
                    primary() != null ? primary().packet.projectileId() : -1);
        }
        return vsShip;
    }

    /**
     * Picks the stage center in trajectory/shipyard space (first plate, else first spall, blast,
     * entity hit or critical) and the orbit radius that frames the diagram.
     */
    private static void recomputeBounds() {
        final Actor primary = primary();
        if (primary == null) return;
        final ClientboundTerminalBallisticsPacket view = primary.packet;
        final List<ClientboundTerminalBallisticsPacket.Plate> plateList = view.plates();
        if (!plateList.isEmpty()) {
            // Center priority: first plate, first cone, blast, first entity hit, first critical,
            // else the local origin.
            anchorCenter = plateList.get(0).pos();
        } else if (!view.spalls().isEmpty()) {
            anchorCenter = view.spalls().get(0).origin();
        } else if (view.blast() != null) {
            anchorCenter = view.blast().pos();
        } else if (!view.entities().isEmpty()) {
            anchorCenter = view.entities().get(0).pos();
        } else if (!view.criticals().isEmpty()) {
            anchorCenter = view.criticals().get(0).pos();
        } else {
            anchorCenter = Vec3.f_82478_;
        }

        double maxDistSq = 0.0;
        for (final ClientboundTerminalBallisticsPacket.Plate p : plateList) {
            maxDistSq = Math.max(maxDistSq, p.pos().m_82557_(anchorCenter));
        }
        for (final ClientboundTerminalBallisticsPacket.Spall cone : view.spalls()) {
            // Cones and blasts count their reach from the center, origin distance plus range or
            // radius, squared to compare with the other distances.
            final double spallDist = Math.sqrt(cone.origin().m_82557_(anchorCenter)) + cone.range();
            maxDistSq = Math.max(maxDistSq, spallDist * spallDist);
        }
        for (final ClientboundTerminalBallisticsPacket.EntityHit e : view.entities()) {
            maxDistSq = Math.max(maxDistSq, e.pos().m_82557_(anchorCenter));
        }
        final ClientboundTerminalBallisticsPacket.Blast blast = view.blast();
        if (blast != null) {
            final double blastDist = Math.sqrt(blast.pos().m_82557_(anchorCenter)) + blast.radius();
            maxDistSq = Math.max(maxDistSq, blastDist * blastDist);
        }
        // Explosive shells get a wider radius cap; all other hits keep the tight framing.
        final double radiusCap = blast != null && blast.explosive() ? 24.0 : 12.0;
        // Example: plates up to 6 blocks from the center give min(12, 6 + 3) = 9; the radius never
        // drops below 5.5.
        double radius = Math.max(5.5, Math.min(radiusCap, Math.sqrt(maxDistSq) + 3.0));
        if (blast != null && blast.explosive()) {
            // Explosive blasts always get at least a 30-block orbit.
            radius = Math.max(radius, 30.0);
        }
        orbitRadius = radius;
    }

    private ClientTerminalView() {}
}
