package com.gallenor.client;

import com.gallenor.client.hitcam.ClientHitcamPiP;
import com.gallenor.util.ContraptionCompat;
import com.gallenor.util.CreateInteractiveBridge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Debug overlay for contraption coordinates. While active, draws in world space
 * for every nearby contraption entity:
 *  - a colour-coded local-to-world axis triad (red=+X, green=+Y, blue=+Z) at the
 *    contraption's pose,
 *  - a cross at the entity position and, when available, a cross at the
 *    Create Interactive render position,
 *  - a line box around each solid contraption block.
 *
 * Activated for a number of seconds via {@link #activate(int)} and expires on its
 * own. Markers are drawn at AFTER_TRANSLUCENT_BLOCKS and the line batch is
 * flushed right away.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientContraptionViz {
    /**
     * Expiry deadline in wall-clock milliseconds. It is volatile so a deadline set on another
     * thread is seen by the render thread. Zero means inactive because the current time is always
     * greater.
     */
    private static volatile long activeUntilMillis = 0L;

    /**
     * The multiplication is done in long to avoid int overflow, so 5 gives a deadline 5000 ms from
     * now. Each call replaces the deadline rather than extending it, and zero or negative seconds
     * leave the overlay inactive.
     */
    public static void activate(int seconds) { activeUntilMillis = System.currentTimeMillis() + seconds * 1000L; }
    private static boolean active() { return System.currentTimeMillis() < activeUntilMillis; }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage, so filtering to one stage keeps each frame from drawing
        // the overlay several times.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!active()) return;
        // Skip frames rendered for the hitcam picture-in-picture; only the main
        // camera view gets the overlay.
        if (ClientHitcamPiP.isRenderingPip()) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        float pt = event.getPartialTick();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        List<Entity> contraptions = ContraptionCompat.findNearbyContraptionEntities(mc.f_91073_, camera, camera);
        if (contraptions.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer lineBuf = buffers.m_6299_(RenderType.m_110504_());

        // Fade the markers out near the end of the self-expiring window.
        long remaining = activeUntilMillis - System.currentTimeMillis();
        // Remaining time over 2000 ms, clamped to [0.15, 1]. With 1000 ms left alpha is 0.5, and
        // anything over 2 s gives 1. If the deadline passes between the check and here, remaining
        // is negative and the floor keeps alpha at 0.15.
        float alpha = Math.max(0.15f, Math.min(1f, remaining / 2000f));

        poseStack.m_85836_();
        // Vertices below are given in world coordinates, so the negated camera position is applied
        // once here to make them camera-relative.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        for (Entity entity : contraptions) {
            // --- contraption pose axis triad (red=+X, green=+Y, blue=+Z) ---
            Matrix4f basis = ContraptionCompat.localToWorldMatrix(entity, pt);
            // A contraption without a basis gets no markers at all, not even the entity cross.
            if (basis == null) continue;
            // The translation column of the basis is the contraption origin in world space.
            // Contraptions more than 128 blocks away are skipped, and comparing squared distances
            // avoids a square root.
            if (new Vec3(basis.m30(), basis.m31(), basis.m32()).m_82557_(camera) > 128.0 * 128.0) continue;
            drawAxes(poseStack, lineBuf, basis, alpha);

            // --- cross at the entity position ---
            drawCross(poseStack, lineBuf, entity.m_20182_(), 0.3f, 1f, 0f, 1f, alpha);

            // --- cross at the Create Interactive render position ---
            double[] pr = CreateInteractiveBridge.posRotRender(entity, pt);
            // Indices 0 to 2 hold the render position. A null result means there is nothing to
            // mark.
            if (pr != null) drawCross(poseStack, lineBuf, new Vec3(pr[0], pr[1], pr[2]), 0.25f, 0f, 1f, 1f, alpha);

            // --- outline each solid contraption block, transformed by the basis ---
            for (BlockPos pos : ContraptionCompat.solidLocalPositions(entity)) {
                drawLocalBox(poseStack, lineBuf, basis, pos, 0f, 1f, 0.3f, alpha * 0.9f);
            }
        }

        // This must pair with the earlier push so the camera offset does not leak into later
        // rendering.
        poseStack.m_85849_();
        // Flush the line batch now so the markers are drawn this frame.
        buffers.m_109912_(RenderType.m_110504_());
    }

    private static void drawAxes(PoseStack poseStack, VertexConsumer buf, Matrix4f basis, float alpha) {
        // Axis ends sit 1.5 local units out, so any scale in the basis stretches the triad.
        Vector3f o = basis.transformPosition(new Vector3f(0, 0, 0));
        Vector3f x = basis.transformPosition(new Vector3f(1.5f, 0, 0));
        Vector3f y = basis.transformPosition(new Vector3f(0, 1.5f, 0));
        Vector3f z = basis.transformPosition(new Vector3f(0, 0, 1.5f));
        line(poseStack, buf, new Vec3(o.x, o.y, o.z), new Vec3(x.x, x.y, x.z), 1f, 0.2f, 0.2f, alpha);
        line(poseStack, buf, new Vec3(o.x, o.y, o.z), new Vec3(y.x, y.y, y.z), 0.2f, 1f, 0.2f, alpha);
        line(poseStack, buf, new Vec3(o.x, o.y, o.z), new Vec3(z.x, z.y, z.z), 0.2f, 0.4f, 1f, alpha);
    }

    /**
     * s is the half-length, so s = 0.3 gives arms 0.6 blocks long.
     */
    private static void drawCross(PoseStack poseStack, VertexConsumer buf, Vec3 p, float s, float r, float g, float b, float a) {
        line(poseStack, buf, new Vec3(p.f_82479_ - s, p.f_82480_, p.f_82481_), new Vec3(p.f_82479_ + s, p.f_82480_, p.f_82481_), r, g, b, a);
        line(poseStack, buf, new Vec3(p.f_82479_, p.f_82480_ - s, p.f_82481_), new Vec3(p.f_82479_, p.f_82480_ + s, p.f_82481_), r, g, b, a);
        line(poseStack, buf, new Vec3(p.f_82479_, p.f_82480_, p.f_82481_ - s), new Vec3(p.f_82479_, p.f_82480_, p.f_82481_ + s), r, g, b, a);
    }

    private static void drawLocalBox(PoseStack poseStack, VertexConsumer buf, Matrix4f basis, BlockPos pos, float r, float g, float b, float a) {
        // The box spans one local block cell, from pos to pos + 1.
        float x0 = pos.m_123341_(), y0 = pos.m_123342_(), z0 = pos.m_123343_();
        float x1 = x0 + 1f, y1 = y0 + 1f, z1 = z0 + 1f;
        Vector3f c000 = basis.transformPosition(new Vector3f(x0, y0, z0));
        Vector3f c100 = basis.transformPosition(new Vector3f(x1, y0, z0));
        Vector3f c101 = basis.transformPosition(new Vector3f(x1, y0, z1));
        Vector3f c001 = basis.transformPosition(new Vector3f(x0, y0, z1));
        Vector3f c010 = basis.transformPosition(new Vector3f(x0, y1, z0));
        Vector3f c110 = basis.transformPosition(new Vector3f(x1, y1, z0));
        Vector3f c111 = basis.transformPosition(new Vector3f(x1, y1, z1));
        Vector3f c011 = basis.transformPosition(new Vector3f(x0, y1, z1));
        // Corner names follow the x, y, z offsets, so c101 is (x1, y0, z1). The twelve edges are
        // the bottom ring, the top ring and four verticals.
        edge(poseStack, buf, c000, c100, r, g, b, a); edge(poseStack, buf, c100, c101, r, g, b, a);
        edge(poseStack, buf, c101, c001, r, g, b, a); edge(poseStack, buf, c001, c000, r, g, b, a);
        edge(poseStack, buf, c010, c110, r, g, b, a); edge(poseStack, buf, c110, c111, r, g, b, a);
        edge(poseStack, buf, c111, c011, r, g, b, a); edge(poseStack, buf, c011, c010, r, g, b, a);
        edge(poseStack, buf, c000, c010, r, g, b, a); edge(poseStack, buf, c100, c110, r, g, b, a);
        edge(poseStack, buf, c101, c111, r, g, b, a); edge(poseStack, buf, c001, c011, r, g, b, a);
    }

    private static void edge(PoseStack poseStack, VertexConsumer buf, Vector3f from, Vector3f to, float r, float g, float b, float a) {
        line(poseStack, buf, new Vec3(from.x, from.y, from.z), new Vec3(to.x, to.y, to.z), r, g, b, a);
    }

    private static void line(PoseStack poseStack, VertexConsumer buf, Vec3 from, Vec3 to, float r, float g, float b, float a) {
        // Each segment is two vertices that share the colour and, as the normal, the segment's
        // direction, along which the line shader lays the line out.
        PoseStack.Pose pose = poseStack.m_85850_();
        Vec3 n = to.m_82546_(from).m_82541_();
        buf.m_252986_(pose.m_252922_(), (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_).m_85950_(r, g, b, a).m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
        buf.m_252986_(pose.m_252922_(), (float) to.f_82479_, (float) to.f_82480_, (float) to.f_82481_).m_85950_(r, g, b, a).m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
    }

    private ClientContraptionViz() {}
}
