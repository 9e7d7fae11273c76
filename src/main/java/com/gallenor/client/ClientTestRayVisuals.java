/*
 * Keeps one test-ray result from the server in static fields and redraws it every frame until it
 * expires. accept() copies the packet's endpoints, hit flag, hit point and flat block array into
 * these fields and sets expireTick. onRenderLevelStage reads the fields, fades the alpha near the
 * end and draws the ray line, one wireframe per traced block and a cross at the hit point, all
 * through drawLine and drawBox. A new packet replaces the previous result entirely, and an
 * expireTick of zero means nothing is drawn.
 */
package com.gallenor.client;

import com.gallenor.client.hitcam.ClientHitcamPiP;
import com.gallenor.network.ClientboundTestRayPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 测试射弹可视化渲染器。
 *
 * <p>接收服务端发来的测试射弹射线路径数据，在客户端世界中绘制：
 * <ul>
 *   <li>起点 → 终点的彩色线</li>
 *   <li>射线路径经过的方块（标记为黄色线框）</li>
 *   <li>命中方块高亮为绿色线框</li>
 * </ul>
 *
 * <p>渲染持续一段固定时长后自动消失。</p>
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientTestRayVisuals {

    /** 可视化显示时长（游戏刻）= 10 秒 */
    private static final int DISPLAY_TICKS = 200;

    /** 当前活跃的可视化到期时间 */
    private static long expireTick = 0;

    // ── 可视化数据 ──────────────────────────────────────────────────

    private static Vec3 rayFrom;
    private static Vec3 rayTo;
    private static boolean hasHit;
    private static Vec3 hitLocation;
    /**
     * Parallel lists that only accept() fills, adding to both in the same step: entry i of
     * blockBoxes holds six box bounds and entry i of blockCenters the three center coordinates of
     * the same block, so both lists always have equal length.
     */
    private static List<float[]> blockBoxes = new ArrayList<>();
    private static List<float[]> blockCenters = new ArrayList<>();

    // ── 公共 API ────────────────────────────────────────────────────

    /** 收到测试射弹射线包时设置可视化数据 */
    public static void accept(ClientboundTestRayPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // With mc.f_91073_ null the packet is dropped, and any earlier visualization keeps its
        // data and its expiry.
        if (mc.f_91073_ == null) {
            return;
        }

        rayFrom = packet.from();
        rayTo = packet.to();
        hasHit = packet.hit();
        hitLocation = packet.hitLocation();

        // Clearing first keeps blocks from an earlier packet from mixing with this one.
        blockBoxes.clear();
        blockCenters.clear();
        double[] data = packet.blockData();
        int count = packet.blockCount();
        // Each block is a 9-double record, the six box bounds and then the center. The guard stops
        // at the first incomplete record: with count 3 and a 20-long array, i=2 gives base 18 and
        // 26 >= 20, so only two blocks are kept.
        for (int i = 0; i < count; i++) {
            int base = i * 9;
            if (base + 8 >= data.length) {
                break;
            }
            blockBoxes.add(new float[]{
                    (float) data[base], (float) data[base + 1], (float) data[base + 2],
                    (float) data[base + 3], (float) data[base + 4], (float) data[base + 5]
            });
            blockCenters.add(new float[]{
                    (float) data[base + 6], (float) data[base + 7], (float) data[base + 8]
            });
        }

        // expireTick is in the same ticks that m_46467_() returns; a reading of 1000 gives 1200.
        expireTick = mc.f_91073_.m_46467_() + DISPLAY_TICKS;
    }

    // ── 渲染事件 ────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing only at this one stage means the lines are emitted once per frame, not once per
        // stage the event fires for.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // 画中画渲染期间不绘制射弹射线
        if (ClientHitcamPiP.isRenderingPip()) return;
        // Zero means no visualization is active, so nothing below runs and no field is read.
        if (expireTick == 0) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // Once the tick passes expireTick, the sentinel is restored and later frames return at the
        // check above.
        if (mc.f_91073_.m_46467_() > expireTick) {
            expireTick = 0;
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        VertexConsumer lineBuf = bufferSource.m_6299_(RenderType.m_110504_());

        // 淡出
        long remaining = expireTick - mc.f_91073_.m_46467_();
        // Full alpha for the first 160 of 200 ticks, then a linear fade: 20 ticks remaining gives
        // 0.5, and at exactly expireTick alpha is 0.
        float alpha = remaining < 40 ? (float) remaining / 40.0f : 1.0f;

        poseStack.m_85836_();
        // Every vertex below is in world coordinates, so shifting by the negated camera position
        // puts them relative to the camera read at 108; m_85849_ later closes this m_85836_ entry.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        // 射弹轨迹线
        float rayR = hasHit ? 1.0f : 0.0f;
        // A hit draws the ray yellow (1,1,0) and a miss green (0,1,0); only red changes, green is
        // 1 in both cases.
        float rayG = hasHit ? 1.0f : 1.0f;
        float rayB = hasHit ? 0.0f : 0.0f;
        drawLine(poseStack, lineBuf, rayFrom, rayTo, rayR, rayG, rayB, alpha);

        // 追踪方块：命中方块为绿色，其余黄色
        for (int i = 0; i < blockBoxes.size(); i++) {
            float[] box = blockBoxes.get(i);
            float[] center = blockCenters.get(i);
            AABB aabb = new AABB(box[0], box[1], box[2], box[3], box[4], box[5]);
            // A block counts as hit when its center is within 0.6 of the hit point on every axis:
            // a hit at (10.5, 64.0, 3.2) against a center at (10.5, 64.5, 3.5) gives differences
            // 0, 0.5 and 0.3, so that box turns green.
            boolean isHitBlock = hasHit && hitLocation != null
                    && Math.abs(hitLocation.f_82479_ - center[0]) < 0.6
                    && Math.abs(hitLocation.f_82480_ - center[1]) < 0.6
                    && Math.abs(hitLocation.f_82481_ - center[2]) < 0.6;
            if (isHitBlock) {
                drawBox(poseStack, lineBuf, aabb, 0.0f, 1.0f, 0.0f, alpha);
            } else {
                // Blocks that were passed but not hit are drawn at 60% of the current alpha.
                drawBox(poseStack, lineBuf, aabb, 1.0f, 1.0f, 0.0f, alpha * 0.6f);
            }
        }

        // 命中点十字标记
        if (hasHit && hitLocation != null) {
            // Each arm runs s either side of the hit point, giving three 0.3-long segments
            // crossing there along x, y and z.
            double s = 0.15;
            Vec3 h = hitLocation;
            drawLine(poseStack, lineBuf, new Vec3(h.f_82479_ - s, h.f_82480_, h.f_82481_), new Vec3(h.f_82479_ + s, h.f_82480_, h.f_82481_),
                    0.0f, 1.0f, 0.0f, alpha);
            drawLine(poseStack, lineBuf, new Vec3(h.f_82479_, h.f_82480_ - s, h.f_82481_), new Vec3(h.f_82479_, h.f_82480_ + s, h.f_82481_),
                    0.0f, 1.0f, 0.0f, alpha);
            drawLine(poseStack, lineBuf, new Vec3(h.f_82479_, h.f_82480_, h.f_82481_ - s), new Vec3(h.f_82479_, h.f_82480_, h.f_82481_ + s),
                    0.0f, 1.0f, 0.0f, alpha);
        }

        poseStack.m_85849_();
        // The same line render type that was opened at 110 is handed back once every vertex of
        // this frame is written.
        bufferSource.m_109912_(RenderType.m_110504_());
    }

    // ── 渲染助手 ────────────────────────────────────────────────────

    private static void drawLine(PoseStack poseStack, VertexConsumer buf,
                                  Vec3 from, Vec3 to, float r, float g, float b, float a) {
        // One segment is two vertices, and both get the segment's direction as normal, along which
        // the line shader lays the line out.
        PoseStack.Pose pose = poseStack.m_85850_();
        Vec3 n = to.m_82546_(from).m_82541_();
        buf.m_252986_(pose.m_252922_(), (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_)
                .m_85950_(r, g, b, a).m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
        buf.m_252986_(pose.m_252922_(), (float) to.f_82479_, (float) to.f_82480_, (float) to.f_82481_)
                .m_85950_(r, g, b, a).m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
    }

    /**
     * Writes the box's 12 edges as 12 drawLine calls: four at min y, four at max y and four
     * vertical ones joining them.
     */
    private static void drawBox(PoseStack poseStack, VertexConsumer buf,
                                 AABB box, float r, float g, float b, float a) {
        Vec3 min = new Vec3(box.f_82288_, box.f_82289_, box.f_82290_);
        Vec3 max = new Vec3(box.f_82291_, box.f_82292_, box.f_82293_);
        // 底面
        drawLine(poseStack, buf, new Vec3(min.f_82479_, min.f_82480_, min.f_82481_), new Vec3(max.f_82479_, min.f_82480_, min.f_82481_), r, g, b, a);
        drawLine(poseStack, buf, new Vec3(max.f_82479_, min.f_82480_, min.f_82481_), new Vec3(max.f_82479_, min.f_82480_, max.f_82481_), r, g, b, a);
        drawLine(poseStack, buf, new Vec3(max.f_82479_, min.f_82480_, max.f_82481_), new Vec3(min.f_82479_, min.f_82480_, max.f_82481_), r, g, b, a);
        drawLine(poseStack, buf, new Vec3(min.f_82479_, min.f_82480_, max.f_82481_), new Vec3(min.f_82479_, min.f_82480_, min.f_82481_), r, g, b, a);
        // 顶面
        drawLine(poseStack, buf, new Vec3(min.f_82479_, max.f_82480_, min.f_82481_), new Vec3(max.f_82479_, max.f_82480_, min.f_82481_), r, g, b, a);
        drawLine(poseStack, buf, new Vec3(max.f_82479_, max.f_82480_, min.f_82481_), new Vec3(max.f_82479_, max.f_82480_, max.f_82481_), r, g, b, a);
        drawLine(poseStack, buf, new Vec3(max.f_82479_, max.f_82480_, max.f_82481_), new Vec3(min.f_82479_, max.f_82480_, max.f_82481_), r, g, b, a);
        drawLine(poseStack, buf, new Vec3(min.f_82479_, max.f_82480_, max.f_82481_), new Vec3(min.f_82479_, max.f_82480_, min.f_82481_), r, g, b, a);
        // 立柱
        drawLine(poseStack, buf, new Vec3(min.f_82479_, min.f_82480_, min.f_82481_), new Vec3(min.f_82479_, max.f_82480_, min.f_82481_), r, g, b, a);
        drawLine(poseStack, buf, new Vec3(max.f_82479_, min.f_82480_, min.f_82481_), new Vec3(max.f_82479_, max.f_82480_, min.f_82481_), r, g, b, a);
        drawLine(poseStack, buf, new Vec3(max.f_82479_, min.f_82480_, max.f_82481_), new Vec3(max.f_82479_, max.f_82480_, max.f_82481_), r, g, b, a);
        drawLine(poseStack, buf, new Vec3(min.f_82479_, min.f_82480_, max.f_82481_), new Vec3(min.f_82479_, max.f_82480_, max.f_82481_), r, g, b, a);
    }

    /**
     * All members are static; the class is never instantiated.
     */
    private ClientTestRayVisuals() {
    }
}
