/*
 * Buffers diagnostic packets on the client and draws them every frame, as wireframe boxes and
 * lines in the world and as a text list on the HUD. accept builds an immutable Entry from each
 * packet and appends it to the shared ENTRIES deque, which both render handlers read. Every path
 * calls prune first, so entries past their 30-second lifetime are dropped before use. The world
 * pass fades and colours each entry and its resolved links, while the HUD pass prints a link
 * breakdown and then a newest-first list. drawBox splits each box into twelve drawLine segments.
 */
package com.gallenor.client;

import com.gallenor.client.hitcam.ClientHitcamPiP;
import com.gallenor.network.ClientboundGogglesDebugPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side receiver for {@link ClientboundGogglesDebugPacket}. Keeps a rolling buffer of the
 * most recent diagnostics and renders them in the world as bounding boxes.
 *
 * <p>Two overlay modes
 * <ul>
 *   <li><b>3D world overlay</b> ({@link RenderLevelStageEvent.Stage#AFTER_TRANSLUCENT_BLOCKS}):
 *       one AABB per fresh entry, one box per resolved link (green = matched, red = not matched)
 *       and, for non-captures, a white line to the nearest resolved link. Entry boxes are
 *       green = captured, orange = flying, yellow = never ticked, red = anything else.</li>
 *   <li><b>2D HUD overlay</b> ({@link RenderGuiOverlayEvent.Post} on the hotbar overlay):
 *       the per-link breakdown of the newest entry with links, followed by a text list of
 *       the last 16 entries with class, position, outcome and nearest-link distance.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientGogglesDebug {

    /** Entries older than this get pruned. */
    private static final long TTL_MILLIS = 30_000L;
    /** Max buffered entries; oldest-first eviction past this cap. */
    private static final int MAX_ENTRIES = 64;
    /** Maximum number of entries the HUD list shows at once. */
    private static final int MAX_HUD_LINES = 16;

    /**
     * Private so the class is never instantiated; all state and handlers are static.
     */
    private ClientGogglesDebug() {}

    /** Per-link diagnostic copied from the packet. */
    public record LinkDiag(BlockPos resolved, double dist, boolean matched, String label) {}

    /**
     * Snapshot of one packet taken on arrival; every field is final and the link list cannot be
     * modified, so the render handlers read it each frame without copying.
     */
    public static final class Entry {
        final Vec3 pos;
        final String className;
        final String outcome;
        final List<LinkDiag> links;
        final long millis;
        final boolean captured;
        final boolean neverTicked;
        final boolean flyingUnhooked;

        Entry(ClientboundGogglesDebugPacket pkt) {
            this.pos = new Vec3(pkt.x(), pkt.y(), pkt.z());
            this.className = pkt.className();
            this.outcome = pkt.outcome();
            // Each packet link becomes this class's own LinkDiag record, so entries hold no packet
            // types; the list is presized to the packet's link count.
            List<LinkDiag> copy = new ArrayList<>(pkt.links().size());
            for (ClientboundGogglesDebugPacket.LinkDiag l : pkt.links()) {
                copy.add(new LinkDiag(l.resolved(), l.dist(), l.matched(), l.label()));
            }
            // List.copyOf makes the stored list unmodifiable; it throws on a null element, but
            // every element here is a freshly built record.
            this.links = List.copyOf(copy);
            // Stamped with the client clock on receipt, so the lifetime, the fade and the HUD age
            // all count from arrival here.
            this.millis = System.currentTimeMillis();
            // The three flags test distinct prefixes, so at most one is true; an outcome matching
            // none falls to the red, anything-else case in both renderers.
            this.captured = outcome.startsWith("CAPTURED");
            this.neverTicked = outcome.startsWith("NEVER TICKED");
            this.flyingUnhooked = outcome.startsWith("FLYING");
        }

        /** Nearest resolved link, used for the status line when there's no capture. */
        LinkDiag nearestLink() {
            // Links with no resolved position are skipped, and the strict comparison keeps the
            // earlier of two equal distances: resolved links at 3.2 and 3.2 return the first.
            // Returns null when the list is empty or nothing is resolved.
            LinkDiag best = null;
            for (LinkDiag ld : links) {
                if (ld.resolved() == null) continue;
                if (best == null || ld.dist() < best.dist()) best = ld;
            }
            return best;
        }
    }

    /**
     * Shared buffer with the oldest entry at the head and the newest at the tail; accept appends,
     * and the handlers read and prune it.
     */
    private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();

    /**
     * The count cap runs before the age pruning, so a 65th arrival evicts the oldest entry even
     * when it is still fresh.
     */
    public static void accept(ClientboundGogglesDebugPacket pkt) {
        ENTRIES.addLast(new Entry(pkt));
        while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
        prune();
    }

    /**
     * Drops head entries strictly older than the cutoff: with now = 100 000 ms, an entry stamped
     * 69 999 goes and one stamped 70 000 stays. Scanning stops at the first survivor, because
     * every later entry arrived later.
     */
    private static void prune() {
        long cutoff = System.currentTimeMillis() - TTL_MILLIS;
        while (!ENTRIES.isEmpty() && ENTRIES.peekFirst().millis < cutoff) {
            ENTRIES.removeFirst();
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event is posted for several stages; drawing only at this one gives a single marker
        // pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Skip while the hitcam picture-in-picture is being rendered.
        if (ClientHitcamPiP.isRenderingPip()) return;
        // Returning before prune skips all buffer work when nothing is buffered; if prune then
        // empties the deque, the pass still runs but draws nothing.
        if (ENTRIES.isEmpty()) return;
        prune();

        Minecraft mc = Minecraft.m_91087_();
        // Either checked client field being null ends the pass before any buffer is requested.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        PoseStack poseStack = event.getPoseStack();
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        // Every box and line of this pass goes into this one consumer, and the same render type is
        // passed again after the loop.
        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_110504_());

        poseStack.m_85836_();
        // Given the negated camera position once, so the loop passes world coordinates to drawBox
        // and drawLine unchanged.
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);

        // One clock reading for the whole loop keeps every marker's fade consistent within a
        // frame.
        long now = System.currentTimeMillis();
        for (Entry e : ENTRIES) {
            // Fade linearly in the last 5s of the 30s TTL so markers vanish smoothly
            float age = (now - e.millis) / 1000f;
            // At age 27.5 s alpha is (30 - 27.5) / 5 = 0.5; at 25 s or younger it stays 1. prune
            // read the clock earlier, so an entry can be just over 30 s here, and its alpha at or
            // below 0 is skipped.
            float alpha = age > 25f ? (30f - age) / 5f : 1f;
            if (alpha <= 0f) continue;

            // Checked in the same order as the HUD colour choice, so a marker and its list line
            // share a hue.
            float[] c = e.captured ? new float[]{0.2f, 1.0f, 0.4f}
                    : e.flyingUnhooked ? new float[]{1.0f, 0.55f, 0.1f}
                    : e.neverTicked ? new float[]{1.0f, 0.9f, 0.2f}
                    : new float[]{1.0f, 0.25f, 0.2f};
            // Captures get a smaller marker.
            float half = e.captured ? 0.25f : 0.5f;
            // half is half an edge, so the size passed is 0.5 for captures and 1.0 otherwise, on
            // all three axes.
            drawBox(poseStack, buf, AABB.m_165882_(e.pos, half * 2f, half * 2f, half * 2f),
                    c[0], c[1], c[2], alpha);

            // Finds the nearest resolved link inline, by the same rule as nearestLink, while
            // drawing each resolved link's block box; unresolved links draw nothing here and
            // appear only in the HUD.
            LinkDiag best = null;
            for (LinkDiag ld : e.links) {
                if (ld.resolved() == null) continue;
                if (best == null || ld.dist() < best.dist()) best = ld;
                float[] lc = ld.matched ? new float[]{0.2f, 1.0f, 0.4f} : new float[]{1.0f, 0.25f, 0.2f};
                // Link boxes take 90% of the entry's alpha, so they fade with it.
                drawBox(poseStack, buf, new AABB(ld.resolved()), lc[0], lc[1], lc[2], alpha * 0.9f);
            }
            // Captured entries get no line, and neither do entries with no resolved link; the line
            // runs from the entry to its nearest link's block at 60% alpha.
            if (!e.captured && best != null) {
                drawLine(poseStack, buf, e.pos, Vec3.m_82512_(best.resolved()),
                        1f, 1f, 1f, alpha * 0.6f);
            }
        }

        // Pairs with the pose-stack call before the loop, and receives the same render type that
        // buf came from.
        poseStack.m_85849_();
        bufferSource.m_109912_(RenderType.m_110504_());
    }

    /** 2D HUD list pinned top-left, newest entry first. */
    @SubscribeEvent
    public static void onHudOverlay(RenderGuiOverlayEvent.Post event) {
        // The post event fires once per overlay; answering only the hotbar draws the list once per
        // frame.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        if (ENTRIES.isEmpty()) return;
        prune();

        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics gui = event.getGuiGraphics();
        Font font = mc.f_91062_;
        // Text starts 4 pixels from the top-left corner, and every row steps down 10 pixels.
        int x = 4;
        int y = 4;
        long now = System.currentTimeMillis();

        gui.m_280430_(font,
                Component.m_237113_("CBCTB goggles debug (30s):").m_130940_(ChatFormatting.WHITE),
                x, y, 0xFFFFFF);
        y += 10;

        // Per-link breakdown of the newest entry that has links.
        Entry newest = null;
        // descendingIterator walks from the tail, so the first entry with links is the newest one;
        // if no entry has links, the breakdown is left out.
        Iterator<Entry> itNew = ENTRIES.descendingIterator();
        while (itNew.hasNext()) {
            Entry e = itNew.next();
            if (!e.links.isEmpty()) { newest = e; break; }
        }
        if (newest != null) {
            for (LinkDiag ld : newest.links) {
                // A resolved link prints as its block coordinates, e.g. "  L @ (10, 64, -3)", and
                // an unresolved one as UNRESOLVED; dark green marks matched links and dark red the
                // rest.
                String where = ld.resolved() != null
                        ? "(" + ld.resolved().m_123341_() + ", " + ld.resolved().m_123342_()
                        + ", " + ld.resolved().m_123343_() + ")"
                        : "UNRESOLVED";
                MutableComponent line = Component.m_237113_("  " + ld.label() + " @ " + where)
                        .m_130940_(ld.matched ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED);
                gui.m_280430_(font, line, x, y, 0xFFFFFF);
                y += 10;
            }
        }

        int shown = 0;
        Iterator<Entry> it = ENTRIES.descendingIterator();
        // Lists at most MAX_HUD_LINES entries, newest first; older buffered entries stay in the
        // deque but are not shown.
        while (it.hasNext() && shown < MAX_HUD_LINES) {
            Entry e = it.next();
            shown++;
            // Whole seconds rounded down: 29 999 ms shows as [-29s].
            int age = (int) ((now - e.millis) / 1000L);
            StringBuilder lineStr = new StringBuilder();
            // Coordinates are floored before the int cast, so -0.5 shows as -1 where a bare cast
            // would give 0.
            lineStr.append("[-").append(age).append("s] ")
                    .append(e.className).append(" (")
                    .append((int) Math.floor(e.pos.f_82479_)).append(' ')
                    .append((int) Math.floor(e.pos.f_82480_)).append(' ')
                    .append((int) Math.floor(e.pos.f_82481_)).append(") ");
            // Same precedence as the world marker colours; the prefix text stays grey and only the
            // outcome takes this colour.
            ChatFormatting color = e.captured ? ChatFormatting.GREEN
                    : e.flyingUnhooked ? ChatFormatting.GOLD
                    : e.neverTicked ? ChatFormatting.YELLOW
                    : ChatFormatting.RED;
            MutableComponent line = Component.m_237113_(lineStr.toString()).m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(e.outcome).m_130940_(color));
            // Append the nearest-link distance for non-capture entries
            LinkDiag nearest = e.nearestLink();
            // Only non-captured entries with a resolved link get the suffix; the cast truncates,
            // so a distance of 7.9 shows as d=7.
            if (!e.captured && nearest != null) {
                line.m_7220_(Component.m_237113_(" d=" + (int) nearest.dist())
                        .m_130940_(ChatFormatting.GRAY));
            }
            gui.m_280430_(font, line, x, y, 0xFFFFFF);
            y += 10;
        }
    }

    private static void drawLine(PoseStack poseStack, VertexConsumer buf,
                                 Vec3 a, Vec3 b, float r, float g, float bl, float alpha) {
        // Each call emits exactly two vertices, forming one segment that shares no vertex with any
        // other. Its normal is the segment's direction, along which the line shader lays the line
        // out.
        PoseStack.Pose pose = poseStack.m_85850_();
        // The direction is computed once and shared by both vertices.
        Vec3 n = b.m_82546_(a).m_82541_();
        buf.m_252986_(pose.m_252922_(), (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                .m_85950_(r, g, bl, alpha)
                .m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_)
                .m_5752_();
        buf.m_252986_(pose.m_252922_(), (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                .m_85950_(r, g, bl, alpha)
                .m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_)
                .m_5752_();
    }

    /**
     * Splits the box into its 12 edges: four on the min-y face, four on the max-y face, then four
     * verticals; at two vertices per edge that is 24 vertices per box.
     */
    private static void drawBox(PoseStack poseStack, VertexConsumer buf,
                                AABB box, float r, float g, float bl, float alpha) {
        Vec3 mn = new Vec3(box.f_82288_, box.f_82289_, box.f_82290_);
        Vec3 mx = new Vec3(box.f_82291_, box.f_82292_, box.f_82293_);
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mn.f_82480_, mn.f_82481_), new Vec3(mx.f_82479_, mn.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mn.f_82480_, mn.f_82481_), new Vec3(mx.f_82479_, mn.f_82480_, mx.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mn.f_82480_, mx.f_82481_), new Vec3(mn.f_82479_, mn.f_82480_, mx.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mn.f_82480_, mx.f_82481_), new Vec3(mn.f_82479_, mn.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mx.f_82480_, mn.f_82481_), new Vec3(mx.f_82479_, mx.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mx.f_82480_, mn.f_82481_), new Vec3(mx.f_82479_, mx.f_82480_, mx.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mx.f_82480_, mx.f_82481_), new Vec3(mn.f_82479_, mx.f_82480_, mx.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mx.f_82480_, mx.f_82481_), new Vec3(mn.f_82479_, mx.f_82480_, mn.f_82481_), r, g, bl, alpha);
        // Verticals: each joins a bottom corner to the top corner directly above it.
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mn.f_82480_, mn.f_82481_), new Vec3(mn.f_82479_, mx.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mn.f_82480_, mn.f_82481_), new Vec3(mx.f_82479_, mx.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mn.f_82480_, mx.f_82481_), new Vec3(mx.f_82479_, mx.f_82480_, mx.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mn.f_82480_, mx.f_82481_), new Vec3(mn.f_82479_, mx.f_82480_, mx.f_82481_), r, g, bl, alpha);
    }
}
