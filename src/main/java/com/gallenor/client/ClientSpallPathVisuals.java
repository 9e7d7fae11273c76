package com.gallenor.client;

import com.gallenor.client.hitcam.ClientHitcamPiP;
import com.gallenor.network.ClientboundSpallPathPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a replayed spall burst ({@link ClientboundSpallPathPacket}): each ray's polyline in world
 * space for the packet's render ticks, fading out over the last 40 ticks.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientSpallPathVisuals {

    private static final int FADE_TICKS = 40;

    /** Level tick at which the burst stops being drawn; 0 when nothing is shown. */
    private static long expireTick = 0;
    private static float[] points = new float[0];
    private static int[] rayPointCounts = new int[0];

    /** Replaces any burst shown so far. Dropped when no level is loaded. */
    public static void accept(ClientboundSpallPathPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || packet.renderTicks() <= 0) return;
        points = packet.points();
        rayPointCounts = packet.rayPointCounts();
        expireTick = mc.f_91073_.m_46467_() + packet.renderTicks();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Not drawn into the hitcam picture-in-picture.
        if (ClientHitcamPiP.isRenderingPip()) return;
        if (expireTick == 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        long remaining = expireTick - mc.f_91073_.m_46467_();
        if (remaining < 0) {
            expireTick = 0;
            return;
        }
        float alpha = remaining < FADE_TICKS ? (float) remaining / FADE_TICKS : 1.0f;

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        VertexConsumer lineBuf = bufferSource.m_6299_(RenderType.m_110504_());
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        PoseStack.Pose pose = poseStack.m_85850_();
        // Rays follow one another in points; a ray of n points gives n - 1 segments. A count
        // running past the end of points stops the drawing there.
        int start = 0;
        for (int count : rayPointCounts) {
            for (int p = start; p + 1 < start + count && (p + 2) * 3 <= points.length; p++) {
                Vec3 n = new Vec3(points[p * 3 + 3] - points[p * 3], points[p * 3 + 4] - points[p * 3 + 1],
                        points[p * 3 + 5] - points[p * 3 + 2]).m_82541_();
                vertex(lineBuf, pose, p, n, alpha);
                vertex(lineBuf, pose, p + 1, n, alpha);
            }
            start += Math.max(count, 0);
        }
        poseStack.m_85849_();
        bufferSource.m_109912_(RenderType.m_110504_());
    }

    /**
     * One orange line vertex at point {@code i} of the flat list. Its normal {@code n} is its
     * segment's direction, along which the line shader lays the line out.
     */
    private static void vertex(VertexConsumer buf, PoseStack.Pose pose, int i, Vec3 n, float alpha) {
        buf.m_252986_(pose.m_252922_(), points[i * 3], points[i * 3 + 1], points[i * 3 + 2])
                .m_85950_(1.0f, 0.55f, 0.1f, alpha)
                .m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
    }

    private ClientSpallPathVisuals() {}
}
