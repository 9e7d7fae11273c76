/*
 * Keeps recent per-shell verdicts sent by the server and shows them as wireframe cubes in the
 * world and as a text list on the HUD. accept turns each packet into an Entry and appends it to
 * the shared ENTRIES deque. The deque is capped at 64 entries and pruned of entries older than 30
 * seconds, and both render handlers prune again before reading. Entry classifies its verdict by
 * prefix, and color and markerColor give the HUD and world colours for the same classes.
 */
package com.gallenor.client;

import com.gallenor.client.hitcam.ClientHitcamPiP;
import com.gallenor.network.ClientboundShellHitDebugPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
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
 * Client-side receiver for {@link ClientboundShellHitDebugPacket}. Renders the last 16 shell
 * verdicts as a HUD list and outlines their positions in the world with colored boxes
 * (green = OUTCOME, orange = SKIP, yellow = JAM, red = anything else).
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientShellHitDebug {

    /**
     * Lifetime counted from client receipt; the world pass writes its 25 s and 30 s fade points as
     * literals, and the HUD header prints "30s", so neither follows a change to this value.
     */
    private static final long TTL_MILLIS = 30_000L;
    /**
     * Cap on buffered entries; the oldest is evicted first once a new arrival exceeds it.
     */
    private static final int MAX_ENTRIES = 64;
    /**
     * Limits the listed entries, not the rows: an entry with detail text takes two rows, so up to
     * 32 rows can follow the header.
     */
    private static final int MAX_HUD_LINES = 16;

    private ClientShellHitDebug() {}

    /**
     * Immutable snapshot of one packet, stamped with the client time at arrival.
     */
    public static final class Entry {
        final Vec3 pos;
        final String shell;
        final String verdict;
        final String detail;
        final long millis;

        Entry(ClientboundShellHitDebugPacket pkt) {
            this.pos = new Vec3(pkt.x(), pkt.y(), pkt.z());
            this.shell = pkt.shell();
            this.verdict = pkt.verdict();
            this.detail = pkt.detail();
            this.millis = System.currentTimeMillis();
        }

        /**
         * Plain prefix test, so "OUTCOME" also matches any longer verdict that starts with it.
         */
        boolean is(String prefix) { return verdict.startsWith(prefix); }

        /**
         * The tests run in a fixed order and the first match wins; a verdict matching no prefix,
         * the empty one included, is red.
         */
        ChatFormatting color() {
            if (is("OUTCOME")) return ChatFormatting.GREEN;
            if (is("SKIP")) return ChatFormatting.GOLD;
            if (is("JAM")) return ChatFormatting.YELLOW;
            return ChatFormatting.RED;
        }

        /**
         * Same order and classes as color, given as RGB in 0..1, so a cube and its HUD verdict
         * share a hue; each call returns a fresh array.
         */
        float[] markerColor() {
            if (is("OUTCOME")) return new float[]{0.2f, 1.0f, 0.4f};
            if (is("SKIP")) return new float[]{1.0f, 0.55f, 0.1f};
            if (is("JAM")) return new float[]{1.0f, 0.9f, 0.2f};
            return new float[]{1.0f, 0.25f, 0.2f};
        }
    }

    /**
     * Oldest entry at the head, newest at the tail; prune relies on this order to stop at the
     * first entry young enough to keep.
     */
    private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();

    /**
     * The count cap runs before the age pruning, so a 65th arrival evicts the oldest entry even
     * when it is still fresh.
     */
    public static void accept(ClientboundShellHitDebugPacket pkt) {
        ENTRIES.addLast(new Entry(pkt));
        while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
        prune();
    }

    /**
     * Removes from the head while the oldest entry is strictly older than now minus 30 000 ms, so
     * an entry exactly 30 s old survives this call.
     */
    private static void prune() {
        long cutoff = System.currentTimeMillis() - TTL_MILLIS;
        while (!ENTRIES.isEmpty() && ENTRIES.peekFirst().millis < cutoff) ENTRIES.removeFirst();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing only at this stage gives a single marker pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Skip while the hitcam picture-in-picture is being rendered.
        if (ClientHitcamPiP.isRenderingPip()) return;
        // With nothing buffered, returns before touching the client or any buffer.
        if (ENTRIES.isEmpty()) return;
        prune();

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        PoseStack poseStack = event.getPoseStack();
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        // Every cube in this pass goes into this consumer, and the same render type is passed
        // again after the loop.
        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_110504_());

        poseStack.m_85836_();
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);

        long now = System.currentTimeMillis();
        for (Entry e : ENTRIES) {
            float age = (now - e.millis) / 1000f;
            // At age 26 s alpha is (30 - 26) / 5 = 0.8. The check below skips entries that passed
            // 30 s between prune's clock reading and this one.
            float alpha = age > 25f ? (30f - age) / 5f : 1f;
            if (alpha <= 0f) continue;
            float[] c = e.markerColor();
            // Edge length is 0.5 for OUTCOME and 0.9 otherwise, on all three axes.
            float half = e.is("OUTCOME") ? 0.25f : 0.45f;
            drawBox(poseStack, buf, AABB.m_165882_(e.pos, half * 2f, half * 2f, half * 2f),
                    c[0], c[1], c[2], alpha);
        }

        poseStack.m_85849_();
        bufferSource.m_109912_(RenderType.m_110504_());
    }

    @SubscribeEvent
    public static void onHudOverlay(RenderGuiOverlayEvent.Post event) {
        // Answering only the hotbar's post event draws the list once per frame.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        if (ENTRIES.isEmpty()) return;
        prune();

        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics gui = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int x = 4;
        int y = 4;
        long now = System.currentTimeMillis();

        gui.m_280430_(font, Component.m_237113_("CBCTB shell debug (30s):")
                .m_130940_(ChatFormatting.WHITE), x, y, 0xFFFFFF);
        y += 10;

        int shown = 0;
        Iterator<Entry> it = ENTRIES.descendingIterator();
        while (it.hasNext() && shown < MAX_HUD_LINES) {
            Entry e = it.next();
            shown++;
            // Whole seconds rounded down: 4 999 ms prints as -4s.
            int age = (int) ((now - e.millis) / 1000L);
            // %d receives floored values, so a shell at x = -0.2 prints -1; the prefix is grey and
            // only the verdict takes its class colour.
            MutableComponent line = Component.m_237113_(String.format("[-%ds] %s (%d %d %d) ",
                            age, e.shell,
                            (int) Math.floor(e.pos.f_82479_),
                            (int) Math.floor(e.pos.f_82480_),
                            (int) Math.floor(e.pos.f_82481_)))
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(e.verdict).m_130940_(e.color()));
            gui.m_280430_(font, line, x, y, 0xFFFFFF);
            y += 10;
            // Detail gets its own indented dark grey row only when non-empty, and y advances for
            // it too, so the next entry never overlaps it.
            if (!e.detail.isEmpty()) {
                gui.m_280430_(font, Component.m_237113_("    " + e.detail)
                        .m_130940_(ChatFormatting.DARK_GRAY), x, y, 0xFFFFFF);
                y += 10;
            }
        }
    }

    private static void drawBox(PoseStack poseStack, VertexConsumer buf, AABB box,
                                float r, float g, float bl, float alpha) {
        Vec3 mn = new Vec3(box.f_82288_, box.f_82289_, box.f_82290_);
        Vec3 mx = new Vec3(box.f_82291_, box.f_82292_, box.f_82293_);
        // Twelve edges: the min-y ring, the max-y ring, then four verticals; drawLine shares no
        // vertices, so that is 24 vertices per cube.
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mn.f_82480_, mn.f_82481_), new Vec3(mx.f_82479_, mn.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mn.f_82480_, mn.f_82481_), new Vec3(mx.f_82479_, mn.f_82480_, mx.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mn.f_82480_, mx.f_82481_), new Vec3(mn.f_82479_, mn.f_82480_, mx.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mn.f_82480_, mx.f_82481_), new Vec3(mn.f_82479_, mn.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mx.f_82480_, mn.f_82481_), new Vec3(mx.f_82479_, mx.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mx.f_82480_, mn.f_82481_), new Vec3(mx.f_82479_, mx.f_82480_, mx.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mx.f_82480_, mx.f_82481_), new Vec3(mn.f_82479_, mx.f_82480_, mx.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mx.f_82480_, mx.f_82481_), new Vec3(mn.f_82479_, mx.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mn.f_82480_, mn.f_82481_), new Vec3(mn.f_82479_, mx.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mn.f_82480_, mn.f_82481_), new Vec3(mx.f_82479_, mx.f_82480_, mn.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mx.f_82479_, mn.f_82480_, mx.f_82481_), new Vec3(mx.f_82479_, mx.f_82480_, mx.f_82481_), r, g, bl, alpha);
        drawLine(poseStack, buf, new Vec3(mn.f_82479_, mn.f_82480_, mx.f_82481_), new Vec3(mn.f_82479_, mx.f_82480_, mx.f_82481_), r, g, bl, alpha);
    }

    /**
     * Each call emits two vertices, forming one isolated segment; their normal is the segment's
     * direction, along which the line shader lays the line out.
     */
    private static void drawLine(PoseStack poseStack, VertexConsumer buf, Vec3 a, Vec3 b,
                                 float r, float g, float bl, float alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        // The direction is computed once and shared by both vertices.
        Vec3 n = b.m_82546_(a).m_82541_();
        buf.m_252986_(pose.m_252922_(), (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                .m_85950_(r, g, bl, alpha).m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
        buf.m_252986_(pose.m_252922_(), (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                .m_85950_(r, g, bl, alpha).m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
    }
}
