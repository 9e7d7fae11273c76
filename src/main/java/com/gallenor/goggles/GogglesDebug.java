package com.gallenor.goggles;

import com.gallenor.network.ClientboundGogglesDebugPacket;
import com.gallenor.network.TBNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

/**
 * Server-side flight debug for the {@code /goggles} view: tracks munition-like entities from the
 * moment they join a level and reports each one's outcome to every viewer on that level, either
 * when the projectile code reports it or when it has stayed pending for too long.
 */
@Mod.EventBusSubscriber(modid = "gallenor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GogglesDebug {

    private GogglesDebug() {}

    /** Players with the debug turned on. */
    private static final Set<UUID> VIEWERS = new HashSet<>();

    /** Munitions seen joining a level and not yet reported, keyed by entity id. */
    private static final Map<Integer, Candidate> PENDING = new HashMap<>();

    /** Real time after which a pending munition is reported by the sweep. */
    private static final long PENDING_TIMEOUT_MILLIS = 10_000L;

    /** Size at which {@link #PENDING} is cleared to keep it bounded. */
    private static final int PENDING_CAP = 256;

    private static final int MAX_LINK_DIAGS = 16;

    /** A munition seen joining a level, with what is needed to report it later. */
    private static final class Candidate {
        final ServerLevel level;
        /**
         * Held until the entry is reported or cleared; classify reads this entity's current state,
         * while pos and className keep their join-time values.
         */
        final Entity entity;
        final Vec3 pos;
        final String className;
        final long joinedMillis;
        /** Link diagnostics for this munition. */
        List<ClientboundGogglesDebugPacket.LinkDiag> links = List.of();

        Candidate(ServerLevel level, Entity entity, Vec3 pos, String className, long joinedMillis) {
            this.level = level;
            this.entity = entity;
            this.pos = pos;
            this.className = className;
            this.joinedMillis = joinedMillis;
        }
    }

    /** Most recently stashed link diagnostics, handed to the next report and then dropped. */
    private static List<ClientboundGogglesDebugPacket.LinkDiag> lastLinks = List.of();

    /** Sweep cadence, in server ticks. */
    private static final int SWEEP_EVERY_TICKS = 20;
    /**
     * Counts END-phase ticks only while someone watches and something is pending; it keeps its
     * value through idle periods and resets to 0 after each sweep.
     */
    private static int tickCounter;

    /** Toggles the debug for a player; returns the new state. */
    public static boolean toggle(ServerPlayer player) {
        boolean on;
        if (VIEWERS.remove(player.m_20148_())) {
            on = false;                       // was on -> now off
        } else {
            VIEWERS.add(player.m_20148_());   // was off -> now on
            on = true;
        }
        if (VIEWERS.isEmpty()) {              // last viewer gone -> stop tracking, free memory
            PENDING.clear();
            lastLinks = List.of();
        }
        return on;
    }

    public static boolean hasViewers() {
        return !VIEWERS.isEmpty();
    }

    /**
     * Whether an entity's class looks like a munition — matched by name substring, so no
     * compile-time link to the munition classes is needed.
     */
    private static final String[] MUNITION_TOKENS = {
        "projectile", "bullet", "shell", "missile", "rocket", "torpedo", "mortar", "cannon",
        "artillery", "bomb", "grenade", "shrapnel", "ammo", "flak"
    };

    public static boolean isMunitionLike(Entity entity) {
        // Locale.ROOT keeps lower-casing independent of the default locale. The full name includes
        // the package, so a token in a package name matches every class in that package.
        String cls = entity.getClass().getName().toLowerCase(Locale.ROOT);
        for (String token : MUNITION_TOKENS) {
            if (cls.contains(token)) return true;
        }
        return false;
    }

    /**
     * Records munition-like entities joining a server level into {@link #PENDING}, only while a
     * viewer is on.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (VIEWERS.isEmpty() || event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        if (!isMunitionLike(entity)) return;

        // Sweeping before the cap check lets timed-out entries be reported rather than dropped by
        // the clear below.
        sweep(System.currentTimeMillis());     // flush timed-out entries
        // Entries lost to this clear are never swept; their munitions only show up if report is
        // called later, with data read at that moment.
        if (PENDING.size() >= PENDING_CAP) PENDING.clear();   // last-resort bound
        PENDING.put(entity.m_19879_(), new Candidate(level, entity, entity.m_20182_(),
                entity.getClass().getName(), System.currentTimeMillis()));
    }

    /** Keeps the given link diagnostics for the next {@link #report}. */
    public static void stashLinks(List<ClientboundGogglesDebugPacket.LinkDiag> links) {
        // Null becomes an empty list so a packet never carries null links; a non-null list is kept
        // as given.
        lastLinks = links == null ? List.of() : links;
    }

    /**
     * Reports one munition's outcome to the viewers on its level, using the data recorded when it
     * joined if there is any.
     */
    public static void report(Entity projectile, String outcome) {
        if (VIEWERS.isEmpty()) return;
        if (!(projectile.m_9236_() instanceof ServerLevel level)) return;
        // Claiming the entry also keeps the sweep from reporting this munition again.
        Candidate candidate = PENDING.remove(projectile.m_19879_());
        Vec3 pos = candidate != null ? candidate.pos : projectile.m_20182_();
        String className = candidate != null ? candidate.className : projectile.getClass().getName();
        // Per-munition links win only when non-empty; otherwise the last stashed list is used.
        List<ClientboundGogglesDebugPacket.LinkDiag> links =
                (candidate != null && !candidate.links.isEmpty()) ? candidate.links : lastLinks;
        lastLinks = List.of();   // never leak onto the next munition
        send(new ClientboundGogglesDebugPacket(pos.f_82479_, pos.f_82480_, pos.f_82481_, shortName(className),
                outcome, links), level);
    }

    /** Sweeps the pending munitions every {@value #SWEEP_EVERY_TICKS} server ticks while anyone watches. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases; acting only on END counts each
        // server tick once.
        if (event.phase != TickEvent.Phase.END) return;
        if (VIEWERS.isEmpty() || PENDING.isEmpty()) return;
        // At the usual 20 ticks per second this sweeps about once a second, so an unclaimed entry
        // is reported roughly 10 to 11 seconds after it joined.
        if (++tickCounter < SWEEP_EVERY_TICKS) return;
        tickCounter = 0;
        sweep(System.currentTimeMillis());
    }

    /**
     * Removes every pending entry older than {@link #PENDING_TIMEOUT_MILLIS} and reports it with
     * its classification. Entries are collected first and sent after iterating.
     */
    private static void sweep(long now) {
        if (PENDING.isEmpty()) return;
        Iterator<Map.Entry<Integer, Candidate>> it = PENDING.entrySet().iterator();
        List<Candidate> expired = null;
        while (it.hasNext()) {
            Candidate candidate = it.next().getValue();
            // Strictly greater: an entry exactly 10,000 ms old waits for a later sweep. This is
            // wall-clock time, so a system clock change shifts expiry.
            if (now - candidate.joinedMillis > PENDING_TIMEOUT_MILLIS) {
                it.remove();
                if (expired == null) expired = new ArrayList<>();
                expired.add(candidate);
            }
        }
        if (expired == null) return;
        for (Candidate candidate : expired) {
            send(new ClientboundGogglesDebugPacket(candidate.pos.f_82479_, candidate.pos.f_82480_,
                    candidate.pos.f_82481_, shortName(candidate.className), classify(candidate), candidate.links),
                    candidate.level);
        }
    }

    /** Describes the state of a munition that timed out without being reported. */
    private static String classify(Candidate candidate) {
        Entity entity = candidate.entity;
        // The removed branch is checked first, so a munition that also moved is still labelled
        // NEVER TICKED.
        if (entity.m_213877_()) {
            Entity.RemovalReason reason = entity.m_146911_();
            return "NEVER TICKED (removed: " + (reason != null ? reason.name() : "UNKNOWN") + ")";
        }
        // Any change from the join position beyond the 1.0E-2 threshold counts as flying.
        if (entity.m_20182_().m_82557_(candidate.pos) > 1.0E-2) {
            // The >> 4 shifts turn block coordinates into chunk coordinates; negatives floor, e.g.
            // -1 >> 4 = -1 and 31 >> 4 = 1.
            boolean chunkLoaded = candidate.level.m_7726_()
                    .m_5563_(entity.m_20183_().m_123341_() >> 4, entity.m_20183_().m_123343_() >> 4);
            return "FLYING UNHOOKED (chunk-loaded=" + chunkLoaded + ")";
        }
        return "NEVER TICKED (idle at spawn)";
    }

    private static String shortName(String cls) {
        int dot = cls.lastIndexOf('.');
        return dot >= 0 ? cls.substring(dot + 1) : cls;
    }

    /** Sends the packet to every viewer who is in the given level. */
    private static void send(ClientboundGogglesDebugPacket packet, ServerLevel level) {
        if (TBNetwork.CHANNEL == null) return;
        for (UUID uuid : VIEWERS) {
            // Viewers not found or in another level are skipped but stay in VIEWERS, so they still
            // count as watching.
            ServerPlayer viewer = level.m_7654_().m_6846_().m_11259_(uuid);
            if (viewer != null && viewer.m_9236_() == level && viewer.f_8906_ != null) {
                TBNetwork.CHANNEL.sendTo(packet, viewer.f_8906_.f_9742_,
                        NetworkDirection.PLAY_TO_CLIENT);
            }
        }
    }
}
