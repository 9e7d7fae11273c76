package com.gallenor.client.hitcam;

import com.gallenor.CBCTerminalBallistics;
import com.gallenor.config.TBConfig;
import com.gallenor.hitcam.HitcamSample;
import com.gallenor.network.ServerboundStreamPreferencePacket;
import com.gallenor.network.TBNetwork;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client driver for the third-person hit-camera. Modes:
 *  - REPLAY: recorded impact replay (xyz+orientation timeline, slow-mo end).
 *  - ARTILLERY: chase a live artillery shell entity or its relayed ghost.
 *  - TERMINAL: x-ray terminal view.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientHitcam {

    private enum Mode { NONE, REPLAY, ARTILLERY, TERMINAL }

    private static Mode mode = Mode.NONE;

    private static String entityTypeKey = "";
    private static String outcomeSummary;
    private static List<HitcamSample> samples = List.of();
    private static double playHead;          // index into samples (fractional)
    private static double span;              // samples.size() - 1
    private static int holdTicks;            // post-end hold counter
    private static final int HOLD_TICKS = 40;
    private static float lastPartialTick = -1.0f;
    private static float currentSpeed = 1.0f;

    /** Entity id being chased in {@link Mode#ARTILLERY}. */
    private static int artilleryEntityId = -1;

    /**
     * Dead-reckoning fallback for artillery when the shell entity is not
     * client-loaded, fed by server-relayed shell positions.
     */
    private static String artilleryGhostTypeKey = "";
    private static Vec3 artilleryGhostPos = Vec3.f_82478_;
    private static Vec3 artilleryGhostVel = Vec3.f_82478_;
    private static long artilleryGhostUpdateGameTime;
    private static boolean artilleryGhostAlive;
    /** Ticks a relayed ghost stays live without a fresh update. */
    private static final int ARTILLERY_GHOST_TIMEOUT_TICKS = 10;
    /**
     * Ticks after a (re)lock during which the artillery view counts as live
     * even before a target entity or ghost is available.
     */
    private static final int ARTILLERY_START_GRACE_TICKS = 5;
    private static int artilleryGraceTicks;
    /** Game-tick of the last artillery relay update; → {@link ArtilleryChunkCache} active gate. */
    private static long lastArtilleryRelayGameTime = Long.MIN_VALUE;

    /**
     * Per-shell relayed ghosts. When the chased shell dies, the oldest still-fresh
     * other shell is followed (sticky chase). Pruned after {@link #SALVO_GHOST_TIMEOUT_TICKS}.
     */
    public static final class SalvoGhost {

        public String typeKey = "";

        public Vec3 pos = Vec3.f_82478_;

        public Vec3 vel = Vec3.f_82478_;

        public long updateGameTime;
    }

    private static final Map<Integer, SalvoGhost> salvoGhosts = new LinkedHashMap<>();

    private static final int SALVO_GHOST_TIMEOUT_TICKS = 20;

    /** Memory bound; the oldest-inserted ghosts are evicted first. */
    private static final int SALVO_GHOST_CAP = 24;

    private ClientHitcam() {}

    public static void start(String typeKey, List<HitcamSample> recorded, String summary) {
        // Interpolation needs two samples. Shorter recordings are ignored and leave the current
        // mode untouched.
        if (recorded.size() < 2) {
            return;
        }
        mode = Mode.REPLAY;
        entityTypeKey = typeKey == null ? "" : typeKey;
        outcomeSummary = summary;
        // List.copyOf makes an unmodifiable copy and rejects null elements.
        samples = List.copyOf(recorded);
        // Two or more samples are guaranteed here, so span = size - 1. With 5 samples the playhead
        // runs from 0 to 4.
        span = Math.max(1, samples.size() - 1);
        playHead = 0.0;
        holdTicks = 0;
        lastPartialTick = -1.0f;
        currentSpeed = 1.0f;
        // Replay drops the artillery target but keeps the ghost and salvo map.
        artilleryEntityId = -1;
        ClientTerminalView.clear();
    }

    public static void startArtillery(int entityId, boolean rebind) {
        if (!TBConfig.HITCAM_ENABLED.get()) {
            return;
        }
        // This is sent before any early return, so even ignored track requests push the current
        // preferences.
        sendStreamPreference();
        // Sticky chase: a non-rebind request for a different shell is ignored while the current
        // target is live. A request for the same id falls through and restarts grace.
        if (!rebind
            && TBConfig.ARTILLERY_STICKY_CHASE.get()
            && mode == Mode.ARTILLERY
            && hasLiveArtilleryTarget()
            && entityId != artilleryEntityId) {
            return;
        }
        // A running terminal animation is never interrupted by a new artillery track.
        if (mode == Mode.TERMINAL && ClientTerminalView.animationInProgress()) {
            CBCTerminalBallistics.LOGGER.debug(
                "[CTB-HITCAM] ignoring track packet for shell {} — terminal animation in progress",
                entityId
            );
            return;
        }
        // With terminal burst enabled, an unexpired terminal stage is kept when
        // switching to the artillery cam instead of being cleared.
        boolean keepStage = mode == Mode.TERMINAL
            && TBConfig.HITCAM_TERMINAL_BURST.get()
            && !ClientTerminalView.expired();
        mode = Mode.ARTILLERY;
        artilleryEntityId = entityId;
        artilleryGraceTicks = ARTILLERY_START_GRACE_TICKS;
        CBCTerminalBallistics.LOGGER.info(
            "[CTB-HITCAM] artillery view started for shell {}",
            entityId
        );
        // The old ghost belonged to the previous shell. The new one is filled by
        // onArtilleryUpdate.
        clearArtilleryGhost();
        if (!keepStage) {
            ClientTerminalView.clear();
        }
        resetReplay();
    }

    /**
     * Enters TERMINAL "x-ray" mode, dropping any artillery target and replay state.
     */
    public static void startTerminalView() {
        sendStreamPreference();
        mode = Mode.TERMINAL;
        artilleryEntityId = -1;
        clearArtilleryGhost();
        resetReplay();
    }

    /**
     * Sends this client's terrain and terminal stream preferences to the server.
     */
    private static void sendStreamPreference() {
        // The channel can still be null before network setup, and then nothing is sent.
        if (TBNetwork.CHANNEL == null) {
            return;
        }
        TBNetwork.CHANNEL.sendToServer(new ServerboundStreamPreferencePacket(
            TBConfig.HITCAM_TERRAIN_STREAM.get(),
            TBConfig.HITCAM_TERMINAL_STREAM.get()
        ));
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        sendStreamPreference();
    }

    public static void stop() {
        // stop resets everything, including salvo ghosts and the chunk cache.
        mode = Mode.NONE;
        artilleryEntityId = -1;
        artilleryGraceTicks = 0;
        clearArtilleryGhost();
        salvoGhosts.clear();
        // A relay seen before the stop must not turn the cache back on.
        lastArtilleryRelayGameTime = Long.MIN_VALUE;
        ArtilleryChunkCache.setActive(false);
        ClientTerminalView.clear();
        resetReplay();
    }

    private static void clearArtilleryGhost() {
        artilleryGhostTypeKey = "";
        artilleryGhostPos = Vec3.f_82478_;
        artilleryGhostVel = Vec3.f_82478_;
        artilleryGhostAlive = false;
    }

    /**
     * Feeds the salvo ghosts and the artillery dead-reckoning ghost from a
     * server-relayed shell position. Also starts the artillery view itself
     * when no view is active.
     */
    public static void onArtilleryUpdate(int entityId, String typeKey, Vec3 pos, Vec3 vel, boolean removed) {
        if (!TBConfig.HITCAM_ENABLED.get()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Without a level, time falls back to 0.
        long now = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
        if (removed) {
            // One salvo shell died: drop it, then fall through to the chased-ghost
            // tracking and (sticky chase) re-lock to another surviving shell.
            salvoGhosts.remove(entityId);
        } else {
            SalvoGhost g = salvoGhosts.get(entityId);
            if (g == null) {
                g = new SalvoGhost();
                salvoGhosts.put(entityId, g);
                // LinkedHashMap keeps insertion order, so the first key is the oldest-inserted
                // shell. Only new keys are put here, so updates never reorder entries, and the
                // entry just added is never the one evicted.
                while (salvoGhosts.size() > SALVO_GHOST_CAP) {
                    Iterator<Integer> it = salvoGhosts.keySet().iterator();
                    it.next();
                    it.remove();
                }
            }
            g.typeKey = typeKey == null ? "" : typeKey;
            g.pos = pos;
            g.vel = vel;
            g.updateGameTime = now;
        }
        if (removed) {
            // A different shell dying while one is chased only drops its salvo entry.
            if (mode == Mode.ARTILLERY
                && artilleryEntityId >= 0
                && entityId != artilleryEntityId) {
                return;
            }
            // If no fresh shell is found, or sticky chase is off, the view stays live only through
            // remaining grace or a loaded entity. Otherwise clientTick ends it.
            artilleryGhostAlive = false;
            // The chased shell died: re-lock to the oldest still-fresh shell
            // and seed the ghost from its last sample.
            if (mode == Mode.ARTILLERY && TBConfig.ARTILLERY_STICKY_CHASE.get()) {
                int next = oldestFreshSalvoGhost(entityId);
                if (next >= 0) {
                    artilleryEntityId = next;
                    artilleryGraceTicks = ARTILLERY_START_GRACE_TICKS;
                    SalvoGhost nextGhost = salvoGhosts.get(next);
                    if (nextGhost != null) {
                        artilleryGhostTypeKey = nextGhost.typeKey;
                        artilleryGhostPos = nextGhost.pos;
                        artilleryGhostVel = nextGhost.vel;
                        // The ghost keeps that shell's own update time, so extrapolation and
                        // freshness count from its last relay rather than from now.
                        artilleryGhostUpdateGameTime = nextGhost.updateGameTime;
                        artilleryGhostAlive = true;
                    } else {
                        clearArtilleryGhost();
                    }
                }
            }
            return;
        }
        // While one shell is chased, relays for other shells only feed the salvo map.
        if (mode == Mode.ARTILLERY && artilleryEntityId >= 0 && artilleryEntityId != entityId) {
            return;
        }
        // The auto-start sets no grace ticks, so liveness rests on the ghost filled in just below.
        // Outside NONE or ARTILLERY the ghost is updated but the mode is kept.
        if (mode == Mode.NONE) {
            // No view active yet: start an artillery view on this shell.
            mode = Mode.ARTILLERY;
            artilleryEntityId = entityId;
            sendStreamPreference();
            ClientTerminalView.clear();
            resetReplay();
        }
        artilleryGhostTypeKey = typeKey == null ? "" : typeKey;
        artilleryGhostPos = pos;
        artilleryGhostVel = vel;
        artilleryGhostAlive = true;
        artilleryGhostUpdateGameTime = now;
        // Only relays accepted for the chased or auto-started shell refresh this timestamp.
        // Removals and other salvo shells do not.
        lastArtilleryRelayGameTime = now;
    }

    /** Relayed salvo ghosts, in insertion order. */
    public static Map<Integer, SalvoGhost> salvoGhosts() {
        // This returns the live map itself, so callers see later updates and pruning.
        return salvoGhosts;
    }

    private static void pruneSalvoGhosts(Minecraft mc) {
        // This needs a loaded level. clientTick checks for one before calling.
        long now = mc.f_91073_.m_46467_();
        // removeIf on the values view removes whole map entries.
        salvoGhosts.values()
            .removeIf(g -> (now - g.updateGameTime) > SALVO_GHOST_TIMEOUT_TICKS);
    }

    /**
     * The oldest-inserted still-fresh relayed shell other than {@code excluding}, or -1.
     */
    private static int oldestFreshSalvoGhost(int excluding) {
        Minecraft mc = Minecraft.m_91087_();
        long now = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
        for (Map.Entry<Integer, SalvoGhost> e : salvoGhosts.entrySet()) {
            if (e.getKey() == excluding
                || (now - e.getValue().updateGameTime) > ARTILLERY_GHOST_TIMEOUT_TICKS) {
                continue;
            }
            return e.getKey();
        }
        return -1;
    }

    /** True if the server relayed an artillery shell within the last 2 seconds. */
    private static boolean relayFresh() {
        // The MIN_VALUE sentinel must be checked first, because now - Long.MIN_VALUE would
        // overflow.
        if (lastArtilleryRelayGameTime == Long.MIN_VALUE) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        // 40 ticks is 2 seconds at 20 ticks per second.
        return mc.f_91073_ != null && (mc.f_91073_.m_46467_() - lastArtilleryRelayGameTime) <= 40L;
    }

    /**
     * Keeps the terrain chunk cache active while any tactical view is live
     * (artillery chase, fresh relay, or terminal x-ray) and sweeps it around
     * the shell every 20 ticks.
     */
    private static void updateTerrainCache(Minecraft mc) {
        boolean live = mode == Mode.ARTILLERY || mode == Mode.TERMINAL || relayFresh();
        ArtilleryChunkCache.setActive(live);
        // The sweep runs once every 20 game ticks, about once per second.
        if (live && mc.f_91073_.m_46467_() % 20L == 0L) {
            Vec3 p = shellPos();
            ArtilleryChunkCache.sweep(p.f_82479_, p.f_82481_);
            ArtilleryChunkCache.logSummaryIfDue(mc.f_91073_.m_46467_());
        }
    }

    private static void resetReplay() {
        samples = List.of();
        outcomeSummary = null;
        playHead = 0.0;
        span = 0.0;
        holdTicks = 0;
        lastPartialTick = -1.0f;
        currentSpeed = 1.0f;
    }

    public static boolean active() {
        return switch (mode) {
            // REPLAY counts as active only while at least two samples are loaded.
            case REPLAY -> samples.size() >= 2;
            case ARTILLERY -> hasLiveArtilleryTarget();
            case TERMINAL -> ClientTerminalView.active();
            default -> false;
        };
    }

    public static boolean isReplay() {
        return mode == Mode.REPLAY;
    }

    public static boolean isArtillery() {
        return mode == Mode.ARTILLERY && hasLiveArtilleryTarget();
    }

    public static boolean isTerminal() {
        return mode == Mode.TERMINAL && ClientTerminalView.active();
    }

    /**
     * The artillery shell entity currently being chased, or {@code null} if
     * none is targeted or it is not loaded on the client.
     */
    @Nullable public static Entity artilleryTarget() {
        if (artilleryEntityId < 0) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return null;
        }
        return mc.f_91073_.m_6815_(artilleryEntityId);
    }

    /**
     * True when chase is armed: the start grace window is running, the real
     * shell entity is loaded, or the server-relayed ghost is fresh.
     */
    private static boolean hasLiveArtilleryTarget() {
        // Grace covers the ticks between a lock and the first relay or entity load.
        if (artilleryGraceTicks > 0) {
            return true;
        }
        if (artilleryTarget() != null) {
            return true;
        }
        if (!artilleryGhostAlive) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A relayed ghost counts as live for up to 10 ticks after its last update.
        return mc.f_91073_ != null
            && (mc.f_91073_.m_46467_() - artilleryGhostUpdateGameTime) <= ARTILLERY_GHOST_TIMEOUT_TICKS;
    }

    /** Shell registry key of the dead-reckoning ghost ("" when no relay has arrived). */
    public static String artilleryGhostTypeKey() {
        return artilleryGhostTypeKey;
    }

    /** Entity type registry key of the replayed shell. */
    public static String entityTypeKey() {
        return entityTypeKey;
    }

    /**
     * Current replay playback speed multiplier (0 once the replay has reached its end).
     */
    public static float currentSpeed() {
        return currentSpeed;
    }

    public static String statusLine() {
        return switch (mode) {
            case REPLAY -> {
                String base = (outcomeSummary != null && !outcomeSummary.isEmpty())
                    ? outcomeSummary
                    : entityTypeKey;
                // Speed is shown to two decimals, for example "0.60x", and "0.00x" once the end is
                // reached.
                yield base + "  ·  " + String.format("%.2fx", currentSpeed);
            }
            case ARTILLERY -> "Artillery cam  ·  LIVE";
            case TERMINAL -> {
                String s = "X-RAY  ·  " + ClientTerminalView.summary();
                // With 3 actors this appends "(+2)".
                int extra = ClientTerminalView.actorCount() - 1;
                if (extra > 0) {
                    s += "  (+" + extra + ")";
                }
                yield s;
            }
            default -> "";
        };
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Work runs only in the END phase, once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world ends any view and turns the chunk cache off.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            if (mode != Mode.NONE) {
                stop();
            }
            ArtilleryChunkCache.setActive(false);
            return;
        }
        // The cache is updated before pruning. Both rely on the level checked above.
        updateTerrainCache(mc);
        pruneSalvoGhosts(mc);
        // Artillery and terminal views are gated by the x-ray view setting;
        // disabling it ends any such view on the next tick.
        if ((mode == Mode.ARTILLERY || mode == Mode.TERMINAL)
            && !TBConfig.XRAY_VIEW_ENABLED.get()) {
            stop();
            return;
        }
        // Grace counts down before the ARTILLERY liveness check, so a fresh lock gets about 5
        // ticks.
        if (artilleryGraceTicks > 0) {
            artilleryGraceTicks--;
        }
        switch (mode) {
            case REPLAY -> {
                // After reaching the end, the replay holds for 40 ticks (2 seconds) before
                // stopping.
                if (playHead >= span) {
                    holdTicks++;
                    if (holdTicks >= HOLD_TICKS) {
                        stop();
                    }
                }
            }
            case ARTILLERY -> {
                if (!hasLiveArtilleryTarget()) {
                    // Log which no-target condition ended the view
                    // (entity present, ghost alive, relay silence).
                    Entity t = artilleryTarget();
                    long silence = (mc.f_91073_ != null && lastArtilleryRelayGameTime != Long.MIN_VALUE)
                        ? (mc.f_91073_.m_46467_() - lastArtilleryRelayGameTime) : -1L;
                    CBCTerminalBallistics.LOGGER.info(
                        "[CTB-HITCAM] artillery view ended: entity={}, ghostAlive={}, relaySilenceTicks={}",
                        t != null, artilleryGhostAlive, silence);
                    stop();
                }
            }
            case TERMINAL -> {
                ClientTerminalView.clientTick();
                if (ClientTerminalView.expired()) {
                    stop();
                }
            }
            // Only NONE reaches this branch, so terminal view state still ticks with no view
            // active.
            default -> ClientTerminalView.clientTick();
        }
    }

    /**
     * Advances the REPLAY playhead by the partial-tick delta times currentSpeed,
     * where currentSpeed eases from the base speed down to the minimum speed
     * over the configured end fraction of the path (slow-mo).
     *
     * Meant to be called once per render frame.
     */
    public static void advance(float partialTick) {
        if (mode != Mode.REPLAY) {
            return;
        }
        // The -1 sentinel set by start and resetReplay makes the first frame's delta 0, so the
        // playhead does not jump on its first frame.
        if (lastPartialTick < 0f) {
            lastPartialTick = partialTick;
        }
        float delta = partialTick - lastPartialTick;
        if (delta < 0f) {
            // partialTick restarts near 0 each tick, so a negative delta means one tick boundary
            // was crossed. For example, 0.9 then 0.1 gives -0.8 + 1 = 0.2. Any extra whole ticks
            // skipped between two frames are not counted.
            delta += 1f;  /* across tick boundary */
        }
        lastPartialTick = partialTick;
        if (playHead >= span) {
            currentSpeed = 0f;
            return;
        }

        // Read configuration values from the config
        float endFrac = TBConfig.HITCAM_SLOWMO_END_FRACTION.get().floatValue();
        float slowMinSpeed = TBConfig.HITCAM_SLOWMO_MIN_SPEED.get().floatValue();
        float normalSpeed = TBConfig.HITCAM_BASE_SPEED.get().floatValue();

        float progress = (float) (playHead / span);
        float speed;
        // An end fraction at or below 0.001 disables slow-mo, which also avoids dividing by a
        // near-zero endFrac.
        if (endFrac <= 0.001f || progress <= (1f - endFrac)) {
            speed = normalSpeed;
        } else {
            // Example: endFrac 0.25 and progress 0.875 give t = (0.875 - 0.75) / 0.25 = 0.5.
            // Smoothstep keeps 0.5, so with base 1.0 and min 0.2 the speed is 0.6.
            float t = (progress - (1f - endFrac)) / endFrac;
            t = t * t * (3f - 2f * t);  // smoothstep
            speed = normalSpeed - (normalSpeed - slowMinSpeed) * t;
        }
        currentSpeed = speed;

        // Clamping to span is what lets clientTick's playHead >= span check start the end hold.
        playHead = Math.min(span, playHead + delta * speed);
    }

    // ------------------------------------------------------------
    // Camera-state accessors.
    // ------------------------------------------------------------

    /** Where the shell is right now (interpolated). */
    public static Vec3 shellPos() {
        return shellPos(0f);
    }

    /**
     * Shell position at {@code partialTick}: the terminal view's shell, the
     * lerped artillery entity or its dead-reckoned ghost, otherwise the
     * replay sample at the playhead.
     */
    public static Vec3 shellPos(float partialTick) {
        if (isTerminal()) {
            Vec3 terminal = ClientTerminalView.shellPos(partialTick);
            return terminal != null ? terminal : samplePos(playHead);
        }
        if (isArtillery()) {
            Entity target = artilleryTarget();
            if (target != null) {
                return lerpedPosition(target, partialTick);
            }
            return ghostExtrapolated(partialTick);
        }
        return samplePos(playHead);
    }

    /**
     * Dead-reckoned shell position for when no entity is client-loaded:
     * linear velocity extrapolation off the last relayed sample.
     */
    private static Vec3 ghostExtrapolated(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        double elapsed = mc.f_91073_ != null
            ? mc.f_91073_.m_46467_() - artilleryGhostUpdateGameTime
            : 0.0;
        // This is straight-line extrapolation with no gravity. For example, velocity (0, -1, 2), 3
        // ticks elapsed and partialTick 0.5 add (0, -3.5, 7). Negative elapsed time is clamped so
        // the ghost never moves backward.
        return artilleryGhostPos.m_82549_(
            artilleryGhostVel.m_82490_(Math.max(0.0, elapsed + partialTick)));
    }

    /**
     * Partial-tick interpolated world position of {@code entity}.
     */
    public static Vec3 lerpedPosition(Entity entity, float partialTick) {
        return new Vec3(
            Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
            Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
            Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
    }

    /** Where the shell is heading (world-space unit-ish vector). */
    public static Vec3 shellDir() {
        return shellDir(0f);
    }

    /**
     * Unit heading: the velocity when it is non-negligible, otherwise the
     * entity's look angle, otherwise straight up.
     */
    public static Vec3 shellDir(float partialTick) {
        if (isTerminal()) {
            Vec3 terminal = ClientTerminalView.shellDir(partialTick);
            return terminal != null ? terminal : sampleDir(playHead);
        }
        if (isArtillery()) {
            Entity target = artilleryTarget();
            Vec3 v = target != null ? target.m_20184_() : artilleryGhostVel;
            // A squared length under 1e-6 (speed under 0.001) is treated as no usable velocity.
            if (v.m_82556_() > 1.0E-6) {
                return v.m_82541_();
            }
            Vec3 look = target != null ? target.m_20154_() : Vec3.f_82478_;
            if (look.m_82556_() < 1.0E-6) {
                return new Vec3(0.0, 1.0, 0.0);
            }
            return look.m_82541_();
        }
        return sampleDir(playHead);
    }

    /**
     * Camera position: the terminal view's camera, a chase position behind,
     * above and to the side of the artillery shell, or a hover behind the
     * replayed shell.
     */
    public static Vec3 cameraPos(float partialTick) {
        if (isTerminal()) {
            return ClientTerminalView.cameraPos(partialTick);
        }
        // The heading is taken at partialTick 0 even when the position is interpolated.
        Vec3 dir = shellDir();
        if (isArtillery()) {
            // Chase: 10.5 blocks behind, 3.5 up and 2.5 to the side of the heading.
            Vec3 pos = shellPos(partialTick);
            // Crossing with up gives a sideways vector. A vertical heading makes it zero, hence
            // the +X fallback.
            Vec3 tan = dir.m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (tan.m_82556_() < 1.0E-6) {
                tan = new Vec3(1.0, 0.0, 0.0);
            }
            tan = tan.m_82541_();
            // Example: shell at the origin heading (1, 0, 0) gives tan (0, 0, 1) and a camera at
            // (-10.5, 3.5, 2.5).
            return pos.m_82546_(dir.m_82490_(10.5))
                .m_82520_(0.0, 3.5, 0.0)
                .m_82549_(tan.m_82490_(2.5));
        }
        // Replay mode: hover 4.5 blocks behind, 1.2 blocks up.
        return shellPos().m_82546_(dir.m_82490_(4.5)).m_82520_(0.0, 1.2, 0.0);
    }

    /** Camera look target: a few blocks ahead of the shell nose when chasing. */
    public static Vec3 lookTarget(float partialTick) {
        if (isTerminal()) {
            return ClientTerminalView.lookPoint(partialTick);
        }
        if (isArtillery()) {
            // The camera looks 3 blocks ahead of the shell along its heading.
            return shellPos(partialTick).m_82549_(shellDir().m_82490_(3.0));
        }
        return shellPos();
    }

    // --- internal interpolation ---

    private static Vec3 samplePos(double t) {
        // With no samples, the origin is returned.
        if (samples.isEmpty()) {
            return Vec3.f_82478_;
        }
        // Example: t = 2.3 blends sample 2 toward sample 3 by 0.3. At t = span both indices are
        // the last sample.
        int i0 = (int) Math.floor(t);
        i0 = Math.max(0, Math.min(i0, samples.size() - 1));
        int i1 = Math.min(i0 + 1, samples.size() - 1);
        double frac = Math.max(0.0, Math.min(1.0, t - i0));
        HitcamSample s0 = samples.get(i0);
        HitcamSample s1 = samples.get(i1);
        return new Vec3(
            s0.x() + (s1.x() - s0.x()) * frac,
            s0.y() + (s1.y() - s0.y()) * frac,
            s0.z() + (s1.z() - s0.z()) * frac
        );
    }

    private static Vec3 sampleDir(double t) {
        if (samples.isEmpty()) {
            return new Vec3(0.0, 1.0, 0.0);
        }
        int i0 = (int) Math.floor(t);
        i0 = Math.max(0, Math.min(i0, samples.size() - 1));
        int i1 = Math.min(i0 + 1, samples.size() - 1);
        double frac = Math.max(0.0, Math.min(1.0, t - i0));
        HitcamSample s0 = samples.get(i0);
        HitcamSample s1 = samples.get(i1);
        double dx = s0.ox() + (s1.ox() - s0.ox()) * frac;
        double dy = s0.oy() + (s1.oy() - s0.oy()) * frac;
        double dz = s0.oz() + (s1.oz() - s0.oz()) * frac;
        Vec3 d = new Vec3(dx, dy, dz);
        // Opposite orientations can cancel to near zero when blended, so straight up is used
        // instead.
        if (d.m_82556_() < 1.0E-6) {
            return new Vec3(0.0, 1.0, 0.0);
        }
        return d.m_82541_();
    }
}
