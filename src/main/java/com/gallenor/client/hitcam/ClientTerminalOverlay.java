/*
 * Draws a see-through overlay of terminal ballistics results in the world. For each actor held by
 * ClientTerminalView it renders the shell path, armour plates, spall rays and struck blocks,
 * entity hit boxes and a blast flash. render builds one Ctx per frame from the camera and view
 * pose, opens a single QUADS buffer and calls the per-actor draw methods in a fixed order. It
 * flushes in a finally block that also restores blend, depth and cull state. Every shape becomes
 * camera-facing quads through drawThickLine, drawDot or quadWorld, which feed vertexWorld, and
 * widths given in display pixels are scaled by depth so they keep a steady on-screen thickness.
 */
package com.gallenor.client.hitcam;

import com.gallenor.config.TBConfig;
import com.gallenor.network.ClientboundTerminalBallisticsPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/**
 * Static-only renderer: timing and visibility come from each actor's Timeline snapshot, while
 * geometry comes from the actor's packet and is mapped with ClientTerminalView.toWorld for the
 * partial tick.
 */
public final class ClientTerminalOverlay {

    /**
     * Configured widths in display pixels, bounded to 0.5..8.0 (the marker size to 0.5..12.0) and
     * read again on every call, so a config change shows on the next frame.
     */
    private static double pathPx() { return Mth.m_14008_(TBConfig.XRAY_PATH_THICKNESS.get(), 0.5, 8.0); }
    private static double platePx() { return Mth.m_14008_(TBConfig.XRAY_PLATE_THICKNESS.get(), 0.5, 8.0); }
    private static double spallPx() { return Mth.m_14008_(TBConfig.XRAY_SPALL_THICKNESS.get(), 0.5, 8.0); }
    private static double markerPx() { return Mth.m_14008_(TBConfig.XRAY_MARKER_SIZE.get(), 0.5, 12.0); }

    /**
     * RGB triples, with alpha supplied by each caller; plates pick one through colorFor, and
     * entity boxes reuse STOP_COLOR and BOUNCE_COLOR for killed and not killed.
     */
    private static final float[] PENETRATE_COLOR = {0.25f, 1.0f, 0.30f};
    private static final float[] STOP_COLOR = {1.0f, 0.25f, 0.20f};
    private static final float[] BOUNCE_COLOR = {1.0f, 0.72f, 0.15f};
    /**
     * Spall block markers for broken blocks and for other non-armour blocks; armour-like blocks
     * get a grey built inline.
     */
    private static final float[] SPALL_BROKEN_COLOR = {1.0f, 0.30f, 0.12f};
    private static final float[] SPALL_INTERNAL_COLOR = {1.0f, 0.55f, 0.10f};

    /**
     * Default width in display pixels for the drawThickLine and drawThickBox overloads that take
     * no width.
     */
    private static final double LINE_DISPLAY_PX = 2.8;
    /**
     * Alpha multiplier for the faces of full-cube plates, so the fill stays fainter than the
     * outline.
     */
    private static final float FILL_ALPHA = 0.34f;
    /**
     * Tolerance used when deciding whether a block-local box spans the whole 0..1 cube.
     */
    private static final float SHAPE_EPSILON = 0.001f;

    /**
     * Per-frame projection data shared by every draw call: the view matrix, camera position and
     * forward direction, plus what is needed to turn a pixel width into a world width at a given
     * depth.
     */
    public static final class Ctx {
        private final Matrix4f view;
        /**
         * The view matrix's (m02, m12, m22) row; its dot product with a camera-relative offset
         * gives minus the view depth.
         */
        private final double vzx, vzy, vzz;
        private final Vec3 cam;
        private final Vec3 fwd;
        private final double tanHalfFov;
        /**
         * Half of fboH, the pixel height that matches the vertical half-angle behind tanHalfFov.
         */
        private final double halfFboPx;
        /**
         * How many fboW pixels one display pixel of the picture covers, never below 1.
         */
        private final double fboPerDisplayPx;

        private Ctx(final Matrix4f view, final Vec3 cam, final Vec3 fwd,
                    final double vzx, final double vzy, final double vzz,
                    final double tanHalfFov, final double halfFboPx, final double fboPerDisplayPx) {
            this.view = view;
            this.cam = cam;
            this.fwd = fwd;
            this.vzx = vzx;
            this.vzy = vzy;
            this.vzz = vzz;
            this.tanHalfFov = tanHalfFov;
            this.halfFboPx = halfFboPx;
            this.fboPerDisplayPx = fboPerDisplayPx;
        }

        /**
         * The view matrix is copied into a new Matrix4f, so later pushes or pops on the pose stack
         * leave this context unchanged.
         */
        public static Ctx of(final Minecraft mc, final Camera camera, final PoseStack viewPose) {
            final Matrix4f view = new Matrix4f(viewPose.m_85850_().m_252922_());
            final double vzx = view.m02();
            final double vzy = view.m12();
            final double vzz = view.m22();
            // The view looks down its own negative z, so negating the z row gives the world-space
            // forward; a near-zero row falls back to +z so normalising never divides by zero.
            Vec3 fwd = new Vec3(-vzx, -vzy, -vzz);
            if (fwd.m_82556_() < 1.0e-8) {
                fwd = new Vec3(0, 0, 1);
            }
            fwd = fwd.m_82541_();

            final double fboW = mc.m_91385_().f_83915_;
            final double fboH = mc.m_91385_().f_83916_;
            // Configured display width bounded to 80..960, then capped to 4 less than the width
            // read from mc.m_91268_() and kept at least 1; e.g. 480 with fboW 1920 gives
            // fboPerDisp 4.0.
            final int dispCfg = Mth.m_14045_(TBConfig.HITCAM_PIP_DISPLAY_WIDTH.get(), 80, 960);
            final int disp = Math.max(1, Math.min(dispCfg, Math.max(1, mc.m_91268_().m_85445_() - 4)));
            final double fboPerDisp = Math.max(1.0, fboW / disp);

            // Half of the field-of-view option, taken as degrees, turned into a tangent: 70 gives
            // tan(35°) ≈ 0.70.
            final double tanHalf = Math.tan(Math.toRadians(mc.f_91066_.m_231837_().m_231551_()) / 2.0);
            return new Ctx(view, camera.m_90583_(), fwd,
                    vzx, vzy, vzz, tanHalf, fboH * 0.5, fboPerDisp);
        }

        /**
         * At depth d, the half screen height spans d*tanHalfFov world units across halfFboPx
         * pixels, so a pixel width scales linearly with depth. For example, depth 10, tanHalfFov
         * 0.70, 1.4 display px, fboPerDisplayPx 4 and halfFboPx 540 give 10*0.70*5.6/540 ≈ 0.073
         * blocks.
         */
        public double worldHalfWidth(final double depth, final double displayPxHalfWidth) {
            final double fboPxHalfWidth = displayPxHalfWidth * fboPerDisplayPx;
            return depth * tanHalfFov * fboPxHalfWidth / halfFboPx;
        }
    }

    /**
     * Called each frame; does nothing unless ClientTerminalView reports an active view.
     */
    public static void render(final Minecraft mc, final Camera camera, final float partialTick, final PoseStack viewPose) {
        if (!ClientTerminalView.active()) {
            return;
        }
        final Ctx ctx = Ctx.of(mc, camera, viewPose);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth testing off the overlay shows through terrain, and with culling off a quad
        // shows whichever way its vertices wind.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        final Tesselator tesselator = Tesselator.m_85913_();
        final BufferBuilder buffer = tesselator.m_85915_();
        // Every shape shares this one QUADS buffer, so every helper must emit vertices in groups
        // of four.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        try {
            final float stageAge = ClientTerminalView.age(partialTick);
            for (final ClientTerminalView.Actor actor : ClientTerminalView.actorsView()) {
                // Skips actors whose start tick the stage clock has not reached, actors with no
                // snapshot and actors almost fully faded out.
                if (stageAge < actor.startTick) continue;
                final ClientTerminalView.Timeline tl = ClientTerminalView.actorSnapshot(actor, partialTick);
                if (tl == null || tl.fade <= 0.02f) continue;

                // With depth testing off, draw order decides layering: each later layer is blended
                // over the earlier ones.
                drawPath(buffer, ctx, actor, tl, partialTick);
                drawPlates(buffer, ctx, actor, tl, partialTick);
                drawSpall(buffer, ctx, actor, tl, partialTick);
                drawEntityHits(buffer, ctx, actor, tl, partialTick);
                // Only the blast layer is guarded. A throwable there skips that actor's blast, and
                // a warning is logged the first time each throwable class appears; later
                // throwables of the same class are silent.
                try {
                    drawBlast(buffer, ctx, actor, tl, partialTick);
                } catch (final Throwable t) {
                    if (blastDrawWarned.add(t.getClass().getName())) {
                        LogUtils.getLogger().warn("[CTB-HITCAM] blast draw failed, skipping it for this session", t);
                    }
                }
            }
        } finally {
            // Runs even when a draw throws, so the buffer is always ended and the render state
            // restored.
            tesselator.m_85914_();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Outlines an axis-aligned box with the default line width.
     */
    public static void drawThickBox(final BufferBuilder buffer, final Ctx ctx, final Vec3 min, final Vec3 max,
                                    final float r, final float g, final float b, final float a) {
        drawThickBox(buffer, ctx, min, max, LINE_DISPLAY_PX, r, g, b, a);
    }

    /**
     * Draws the twelve edges: four at min y, four at max y, then the four verticals.
     */
    public static void drawThickBox(final BufferBuilder buffer, final Ctx ctx, final Vec3 min, final Vec3 max,
                                    final double widthPx, final float r, final float g, final float b, final float a) {
        drawThickLine(buffer, ctx, new Vec3(min.f_82479_, min.f_82480_, min.f_82481_), new Vec3(max.f_82479_, min.f_82480_, min.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(max.f_82479_, min.f_82480_, min.f_82481_), new Vec3(max.f_82479_, min.f_82480_, max.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(max.f_82479_, min.f_82480_, max.f_82481_), new Vec3(min.f_82479_, min.f_82480_, max.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(min.f_82479_, min.f_82480_, max.f_82481_), new Vec3(min.f_82479_, min.f_82480_, min.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(min.f_82479_, max.f_82480_, min.f_82481_), new Vec3(max.f_82479_, max.f_82480_, min.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(max.f_82479_, max.f_82480_, min.f_82481_), new Vec3(max.f_82479_, max.f_82480_, max.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(max.f_82479_, max.f_82480_, max.f_82481_), new Vec3(min.f_82479_, max.f_82480_, max.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(min.f_82479_, max.f_82480_, max.f_82481_), new Vec3(min.f_82479_, max.f_82480_, min.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(min.f_82479_, min.f_82480_, min.f_82481_), new Vec3(min.f_82479_, max.f_82480_, min.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(max.f_82479_, min.f_82480_, min.f_82481_), new Vec3(max.f_82479_, max.f_82480_, min.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(max.f_82479_, min.f_82480_, max.f_82481_), new Vec3(max.f_82479_, max.f_82480_, max.f_82481_), widthPx, r, g, b, a);
        drawThickLine(buffer, ctx, new Vec3(min.f_82479_, min.f_82480_, max.f_82481_), new Vec3(min.f_82479_, max.f_82480_, max.f_82481_), widthPx, r, g, b, a);
    }

    /**
     * Default-width overload of the method below.
     */
    public static void drawThickLine(final BufferBuilder buf, final Ctx ctx, final Vec3 from, final Vec3 to,
                                     final float r, final float g, final float b, final float a) {
        drawThickLine(buf, ctx, from, to, LINE_DISPLAY_PX, r, g, b, a);
    }

    /**
     * Draws the segment as one flat quad facing the camera: its width vector is perpendicular to
     * both the segment and the view direction.
     */
    public static void drawThickLine(final BufferBuilder buf, final Ctx ctx, final Vec3 from, final Vec3 to,
                                     final double widthPx, final float r, final float g, final float b, final float a) {
        final Vec3 seg = to.m_82546_(from);
        // Zero-length segments, and segments pointing straight along the view, give no width
        // direction and are dropped.
        if (seg.m_82556_() < 1.0e-10) return;
        Vec3 perp = seg.m_82537_(ctx.fwd);
        final double perpLen = perp.m_82553_();
        if (perpLen < 1.0e-8) return;
        perp = perp.m_82490_(1.0 / perpLen);

        // Width comes from the depth of the midpoint; a midpoint behind the camera, or closer than
        // 0.06 in front of it, drops the line.
        final double depth = viewDepth(ctx, from.m_82549_(to).m_82490_(0.5));
        if (depth < 0.06) return;
        // Half-width bounded to 0.01..0.5 blocks, so far lines stay visible and near lines do not
        // balloon.
        final double halfW = Mth.m_14008_(ctx.worldHalfWidth(depth, widthPx * 0.5), 0.01, 0.5);
        perp = perp.m_82490_(halfW);

        // Vertices go round the rectangle (from-, from+, to+, to-), the order QUADS needs.
        vertexWorld(buf, ctx, from.m_82546_(perp), r, g, b, a);
        vertexWorld(buf, ctx, from.m_82549_(perp), r, g, b, a);
        vertexWorld(buf, ctx, to.m_82549_(perp), r, g, b, a);
        vertexWorld(buf, ctx, to.m_82546_(perp), r, g, b, a);
    }

    /**
     * Draws the shell path as a polyline: segments the shell has already passed are bright, the
     * rest are a faint ghost.
     */
    private static void drawPath(final BufferBuilder buffer, final Ctx ctx, final ClientTerminalView.Actor actor,
                                 final ClientTerminalView.Timeline tl, final float partialTick) {
        final int count = ClientTerminalView.actorPathCount(actor);
        // At least two points are needed to form a segment.
        if (count < 2) return;
        Vec3 prev = ClientTerminalView.toWorld(ClientTerminalView.actorPathPoint(actor, 0), partialTick);
        for (int i = 1; i < count; i++) {
            final Vec3 point = ClientTerminalView.toWorld(ClientTerminalView.actorPathPoint(actor, i), partialTick);
            // actorPathFraction is the progress value at point i; a segment ending at or before
            // shellProgress is complete.
            if (ClientTerminalView.actorPathFraction(actor, i) <= tl.shellProgress) {
                drawThickLine(buffer, ctx, prev, point, pathPx(), 0.95f, 0.95f, 1.0f, tl.fade * 0.9f);
            } else {
                // For the one segment the shell is inside, a bright piece runs from its start to
                // shellPos, and the ghost still covers the whole segment. For example, fractions
                // 0, 0.5, 1.0 with progress 0.7 give a bright first segment, then a bright piece
                // to shellPos plus a ghost of the second.
                if (tl.shellPos != null && ClientTerminalView.actorPathFraction(actor, i - 1) < tl.shellProgress) {
                    drawThickLine(buffer, ctx, prev, tl.shellPos, pathPx(), 0.95f, 0.95f, 1.0f, tl.fade * 0.9f);
                }
                drawThickLine(buffer, ctx, prev, point, pathPx(), 0.80f, 0.85f, 1.0f, tl.fade * 0.22f);
            }
            prev = point;
        }
    }

    /**
     * For each plate that has appeared, draws its block-shape outlines, a fill for full cubes and
     * an X when broken; for the primary actor it adds an impact cross at the last plate.
     */
    private static void drawPlates(final BufferBuilder buffer, final Ctx ctx, final ClientTerminalView.Actor actor,
                                   final ClientTerminalView.Timeline tl, final float partialTick) {
        final List<ClientboundTerminalBallisticsPacket.Plate> plates = actor.packet.plates();
        for (int i = 0; i < plates.size(); i++) {
            final ClientboundTerminalBallisticsPacket.Plate plate = plates.get(i);
            // A plate with no entry in plateAppear appears from age 0.
            final double appear = tl.plateAppear != null && i < tl.plateAppear.length ? tl.plateAppear[i] : 0.0;
            if (tl.age < appear) continue;
            final float[] color = colorFor(plate.outcome());
            final float flash = tl.plateFlash(i);
            // The flash raises alpha up to 1.9 times fade, capped at 1.
            final float alpha = Math.min(1.0F, tl.fade * (1.0f + flash * 0.9f));
            final float[][] localBoxes = plateLocalBoxes(plate);
            final Vec3[][] boxes;
            final boolean fullCube;
            // With no shape boxes, uses a unit cube centred on plate.pos. For example, pos (10.5,
            // 64.5, -3.5) spans 10..11, 64..65 and -4..-3, the same block that floorPos picks for
            // shaped plates.
            if (localBoxes.length == 0) {
                fullCube = true;
                boxes = new Vec3[][]{cubeCorners(plate.pos(), partialTick)};
            } else {
                final BlockPos lpos = floorPos(plate.pos());
                // Only a single box covering the whole block counts as a full cube and gets
                // filled; a slab box (0,0,0,1,0.5,1) is outlined only.
                fullCube = localBoxes.length == 1 && isFullCubeBox(localBoxes[0]);
                boxes = new Vec3[localBoxes.length][];
                for (int b = 0; b < localBoxes.length; b++) {
                    boxes[b] = boxCorners(lpos, localBoxes[b], partialTick);
                }
            }
            if (fullCube) {
                filledCorners(buffer, ctx, boxes[0], color[0], color[1], color[2], alpha * FILL_ALPHA);
            }
            for (final Vec3[] c : boxes) {
                drawThickCorners(buffer, ctx, c, platePx(), color[0], color[1], color[2], alpha);
            }
            // Broken plates get two body diagonals of the first box, c[0] to c[6] and c[5] to
            // c[3], crossing through it.
            if (plate.broken()) {
                final Vec3[] c = boxes[0];
                drawThickLine(buffer, ctx, c[0], c[6], platePx(), color[0], color[1], color[2], alpha * 0.8f);
                drawThickLine(buffer, ctx, c[5], c[3], platePx(), color[0], color[1], color[2], alpha * 0.8f);
            }
        }

        // Appears once the last plate's appear time is reached. s is the half-length of each of
        // the three axis arms, bounded to 0.1..1.5 blocks; w is its width in display pixels.
        if (actor.primary && !plates.isEmpty()) {
            final double lastAppear = tl.plateAppear != null && tl.plateAppear.length > 0
                    ? tl.plateAppear[tl.plateAppear.length - 1] : 0.0;
            if (tl.age >= lastAppear) {
                final Vec3 last = ClientTerminalView.toWorld(plates.get(plates.size() - 1).pos(), partialTick);
                final float[] color = colorFor(plates.get(plates.size() - 1).outcome());
                final double s = Mth.m_14008_(TBConfig.XRAY_IMPACT_CROSS_SIZE.get(), 0.1, 1.5);
                final double w = Mth.m_14008_(TBConfig.XRAY_IMPACT_CROSS_THICKNESS.get(), 0.5, 8.0);
                drawThickLine(buffer, ctx, last.m_82520_(-s, 0, 0), last.m_82520_(s, 0, 0), w, color[0], color[1], color[2], tl.fade);
                drawThickLine(buffer, ctx, last.m_82520_(0, -s, 0), last.m_82520_(0, s, 0), w, color[0], color[1], color[2], tl.fade);
                drawThickLine(buffer, ctx, last.m_82520_(0, 0, -s), last.m_82520_(0, 0, s), w, color[0], color[1], color[2], tl.fade);
            }
        }
    }

    /**
     * Pairs of corner indices from boxCorners or cubeCorners: bottom ring 0-3, top ring 4-7, then
     * each vertical i to i+4.
     */
    private static final int[][] BOX_EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}};

    /**
     * Returns block-local boxes as {x0,y0,z0,x1,y1,z1}: the packet's boxes if it has any,
     * otherwise at most 8 boxes from the block state looked up by blockStateId. An empty array
     * makes the caller draw a unit cube.
     */
    private static float[][] plateLocalBoxes(final ClientboundTerminalBallisticsPacket.Plate plate) {
        if (plate.shapeBoxes() != null && plate.shapeBoxes().length > 0) {
            return plate.shapeBoxes();
        }
        // A negative id, a null state or any throwable while reading the shape all give the empty
        // result.
        if (plate.blockStateId() < 0) {
            return new float[0][];
        }
        final BlockState state = Block.m_49803_(plate.blockStateId());
        if (state == null) {
            return new float[0][];
        }
        try {
            final List<float[]> boxes = new ArrayList<>();
            shapeFor(state, floorPos(plate.pos())).m_83286_((x0, y0, z0, x1, y1, z1) -> {
                if (boxes.size() < 8) {
                    boxes.add(new float[]{(float) x0, (float) y0, (float) z0, (float) x1, (float) y1, (float) z1});
                }
            });
            return boxes.toArray(new float[0][]);
        } catch (final Throwable ignored) {
            return new float[0][];
        }
    }

    /**
     * Passes the current client level and lpos when a level exists, so a shape that depends on
     * them can be resolved there. If that throws, or there is no level, it falls back to
     * EmptyBlockGetter at a fixed position.
     */
    private static VoxelShape shapeFor(final BlockState state, final BlockPos lpos) {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            try {
                return state.m_60808_(mc.f_91073_, lpos);
            } catch (final Throwable ignored) {
            }
        }
        return state.m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    /**
     * Block containing the point, each axis rounded down; e.g. (10.5, 64.5, -3.5) gives (10, 64,
     * -4).
     */
    private static BlockPos floorPos(final Vec3 center) {
        return new BlockPos(Mth.m_14107_(center.f_82479_), Mth.m_14107_(center.f_82480_), Mth.m_14107_(center.f_82481_));
    }

    /**
     * True only when the box comes within SHAPE_EPSILON of 0 on every min side and of 1 on every
     * max side.
     */
    private static boolean isFullCubeBox(final float[] box) {
        return box[0] <= SHAPE_EPSILON && box[1] <= SHAPE_EPSILON && box[2] <= SHAPE_EPSILON
                && box[3] >= 1.0f - SHAPE_EPSILON && box[4] >= 1.0f - SHAPE_EPSILON && box[5] >= 1.0f - SHAPE_EPSILON;
    }

    /**
     * Offsets the local box by the block position, then maps the eight corners through toWorld.
     * The order is what BOX_EDGES and filledCorners expect: the y0 ring (x0z0, x1z0, x1z1, x0z1),
     * then the same ring at y1.
     */
    private static Vec3[] boxCorners(final BlockPos lpos, final float[] box, final float partialTick) {
        final double x0 = lpos.m_123341_() + box[0];
        final double y0 = lpos.m_123342_() + box[1];
        final double z0 = lpos.m_123343_() + box[2];
        final double x1 = lpos.m_123341_() + box[3];
        final double y1 = lpos.m_123342_() + box[4];
        final double z1 = lpos.m_123343_() + box[5];
        return new Vec3[]{
                ClientTerminalView.toWorld(new Vec3(x0, y0, z0), partialTick),
                ClientTerminalView.toWorld(new Vec3(x1, y0, z0), partialTick),
                ClientTerminalView.toWorld(new Vec3(x1, y0, z1), partialTick),
                ClientTerminalView.toWorld(new Vec3(x0, y0, z1), partialTick),
                ClientTerminalView.toWorld(new Vec3(x0, y1, z0), partialTick),
                ClientTerminalView.toWorld(new Vec3(x1, y1, z0), partialTick),
                ClientTerminalView.toWorld(new Vec3(x1, y1, z1), partialTick),
                ClientTerminalView.toWorld(new Vec3(x0, y1, z1), partialTick)
        };
    }

    /**
     * Outlines any eight-corner box by walking BOX_EDGES.
     */
    private static void drawThickCorners(final BufferBuilder buf, final Ctx ctx, final Vec3[] c,
                                         final double widthPx, final float r, final float g, final float b, final float a) {
        for (final int[] e : BOX_EDGES) {
            drawThickLine(buf, ctx, c[e[0]], c[e[1]], widthPx, r, g, b, a);
        }
    }

    /**
     * Emits the six faces as quads, in this order: x0, x1, y0, y1, z0, z1.
     */
    private static void filledCorners(final BufferBuilder buf, final Ctx ctx, final Vec3[] c,
                                      final float r, final float g, final float b, final float a) {
        quadWorld(buf, ctx, c[0], c[3], c[7], c[4], r, g, b, a);
        quadWorld(buf, ctx, c[2], c[1], c[5], c[6], r, g, b, a);
        quadWorld(buf, ctx, c[0], c[1], c[2], c[3], r, g, b, a);
        quadWorld(buf, ctx, c[7], c[6], c[5], c[4], r, g, b, a);
        quadWorld(buf, ctx, c[0], c[4], c[5], c[1], r, g, b, a);
        quadWorld(buf, ctx, c[2], c[6], c[7], c[3], r, g, b, a);
    }

    /**
     * Same corner order as boxCorners, for a unit cube around a centre point.
     */
    private static Vec3[] cubeCorners(final Vec3 center, final float partialTick) {
        final double x0 = center.f_82479_ - 0.5;
        final double y0 = center.f_82480_ - 0.5;
        final double z0 = center.f_82481_ - 0.5;
        final double x1 = center.f_82479_ + 0.5;
        final double y1 = center.f_82480_ + 0.5;
        final double z1 = center.f_82481_ + 0.5;
        return new Vec3[]{
                ClientTerminalView.toWorld(new Vec3(x0, y0, z0), partialTick),
                ClientTerminalView.toWorld(new Vec3(x1, y0, z0), partialTick),
                ClientTerminalView.toWorld(new Vec3(x1, y0, z1), partialTick),
                ClientTerminalView.toWorld(new Vec3(x0, y0, z1), partialTick),
                ClientTerminalView.toWorld(new Vec3(x0, y1, z0), partialTick),
                ClientTerminalView.toWorld(new Vec3(x1, y1, z0), partialTick),
                ClientTerminalView.toWorld(new Vec3(x1, y1, z1), partialTick),
                ClientTerminalView.toWorld(new Vec3(x0, y1, z1), partialTick)
        };
    }

    /**
     * spallCount must not exceed the packet's spall list, because each index is used directly as a
     * list index.
     */
    private static void drawSpall(final BufferBuilder buffer, final Ctx ctx, final ClientTerminalView.Actor actor,
                                  final ClientTerminalView.Timeline tl, final float partialTick) {
        if (tl.spallCount() == 0) return;
        for (int s = 0; s < tl.spallCount(); s++) {
            drawSpallCone(buffer, ctx, actor, tl, partialTick, s);
        }
    }

    /**
     * Draws one spall cone. Each fragment ray is a polyline grown to a share of its length and cut
     * at the first entity it reaches; then each block the spall reached gets a marker.
     */
    private static void drawSpallCone(final BufferBuilder buffer, final Ctx ctx, final ClientTerminalView.Actor actor,
                                      final ClientTerminalView.Timeline tl, final float partialTick, final int coneIndex) {
        final ClientboundTerminalBallisticsPacket.Spall spall = actor.packet.spalls().get(coneIndex);
        final float growth = tl.spallGrowth(coneIndex);
        if (spall.fragments() <= 0 || growth <= 0.0f) return;

        final Vec3 origin = ClientTerminalView.toWorld(spall.origin(), partialTick);
        Vec3 dir = ClientTerminalView.toWorldDir(spall.dir(), partialTick);
        // A spall with a near-zero direction is left undrawn.
        if (dir.m_82556_() < 1.0e-8) return;
        dir = dir.m_82541_();

        final int[] rayPointCounts = spall.rayPointCounts();
        final float[] polylinePoints = spall.polylinePoints();
        final List<ClientboundTerminalBallisticsPacket.EntityHit> entityHits = actor.packet.entities();
        // Rays are packed: rayPointCounts gives the points per ray, and polylinePoints holds x,y,z
        // triples for all rays back to back.
        if (rayPointCounts == null || polylinePoints == null) {
            return;
        }

        // offset counts points, not floats, and advances for skipped rays too, so later rays stay
        // aligned.
        int offset = 0;
        for (int r = 0; r < rayPointCounts.length; r++) {
            final int pointCount = rayPointCounts[r];
            // Skips rays with fewer than two points and rays that would read past the point array.
            if (pointCount < 2 || offset + pointCount > polylinePoints.length / 3) {
                offset += pointCount;
                continue;
            }
            // The length cap cycles by ray index: 0.6, 0.8 and 1.0 for r % 3 of 0, 1 and 2.
            final double capFactor = 0.6 + 0.4 * (r % 3) / 2.0;
            // Total polyline length, measured from the packet points before toWorld.
            double totalLen = 0.0;
            for (int p = 1; p < pointCount; p++) {
                totalLen += polylinePoint(polylinePoints, offset + p)
                        .m_82554_(polylinePoint(polylinePoints, offset + p - 1));
            }
            // Visible length is growth times the smaller of the capped range (range at most 6
            // blocks) and the polyline length. For example, range 10, r = 4, totalLen 3.2 and
            // growth 0.5 give 0.5*min(4.8, 3.2) = 1.6.
            double allowed = growth * Math.min(Math.min(spall.range(), 6.0) * capFactor, totalLen);
            if (allowed < 0.05) {
                offset += pointCount;
                continue;
            }

            Vec3 prev = ClientTerminalView.toWorld(polylinePoint(polylinePoints, offset), partialTick);
            // Walks the segments until the budget is spent. With two 1.0 segments and 1.6 allowed,
            // the first draws 1.0 and the second 0.6; allowed then becomes -0.4 and the loop ends.
            for (int p = 1; p < pointCount && allowed > 0.05; p++) {
                final Vec3 next = ClientTerminalView.toWorld(polylinePoint(polylinePoints, offset + p), partialTick);
                final Vec3 segVec = next.m_82546_(prev);
                final double segLen = segVec.m_82553_();
                // Coincident points are skipped without using any budget.
                if (segLen < 1.0e-6) {
                    prev = next;
                    continue;
                }
                final Vec3 segDir = segVec.m_82490_(1.0 / segLen);
                final double drawLen = Math.min(segLen, allowed);
                final double hitLen = clipSegmentToEntities(entityHits, prev, segDir, drawLen, partialTick);
                // A hit counts as stopping only when it falls more than 0.05 short of the drawable
                // length; the ray then ends there.
                final boolean stoppedByEntity = hitLen < drawLen - 0.05;
                double drawn = Math.min(drawLen, hitLen);
                if (drawn > 0.05) {
                    // Alpha rises with growth, from 35% to 100% of fade*0.75.
                    drawThickLine(buffer, ctx, prev, prev.m_82549_(segDir.m_82490_(drawn)), spallPx(),
                            1.0f, 0.62f, 0.10f, tl.fade * 0.75f * (0.35f + 0.65f * growth));
                }
                if (stoppedByEntity) {
                    break;
                }
                allowed -= segLen;
                prev = next;
            }
            offset += pointCount;
        }

        for (int i = 0; i < spall.blocks().size(); i++) {
            final ClientboundTerminalBallisticsPacket.SpallBlock block = spall.blocks().get(i);
            // Blocks farther along the cone show later: a block appears once growth reaches its
            // distance fraction.
            final double distFrac = tl.blockDistFrac(coneIndex, i);
            if (growth < distFrac) continue; // bloom front not here yet
            // pop ramps from 0 to 1 over one eighth of growth past that point; e.g. distFrac 0.3
            // and growth 0.35 give pop 0.4.
            final float pop = Mth.m_14036_((growth - (float) distFrac) * 8f, 0f, 1f);
            if (pop <= 0.01f) continue;
            final Vec3 blockPos = ClientTerminalView.toWorld(block.pos(), partialTick);
            final Vec3 toOrigin = origin.m_82546_(blockPos);
            // The marker sits half a block from block.pos toward the spall origin; if the two
            // coincide it stays at block.pos.
            final Vec3 surface = toOrigin.m_82556_() < 1.0e-8
                    ? blockPos
                    : blockPos.m_82549_(toOrigin.m_82541_().m_82490_(0.5));
            // Broken blocks are drawn brighter than the rest; armour-like blocks are grey and the
            // others orange.
            final float[] color = block.broken() ? SPALL_BROKEN_COLOR
                    : block.armorLike() ? new float[]{0.75f, 0.75f, 0.80f} : SPALL_INTERNAL_COLOR;
            drawDot(buffer, ctx, surface, markerPx() * 0.5 * pop, color[0], color[1], color[2], tl.fade * (block.broken() ? 0.95f : 0.6f) * pop);
        }
    }

    /**
     * Returns how far along segDir from segStart the ray may travel before it reaches an entity,
     * or maxLen if none is in the way. Each hit position counts if the ray passes closer than 0.45
     * to it.
     */
    private static double clipSegmentToEntities(final List<ClientboundTerminalBallisticsPacket.EntityHit> entities,
                                                final Vec3 segStart, final Vec3 segDir, final double maxLen,
                                                final float partialTick) {
        double best = maxLen;
        final double entityRadius = 0.45;
        final double r2 = entityRadius * entityRadius;
        for (final ClientboundTerminalBallisticsPacket.EntityHit hit : entities) {
            final Vec3 rel = ClientTerminalView.toWorld(hit.pos(), partialTick).m_82546_(segStart);
            final double along = rel.m_82526_(segDir);
            // Ignores entities behind the start, within 0.10 of it, or beyond the best so far, so
            // the nearest one along the ray wins.
            if (along <= 0.10 || along >= best) continue;
            // Squared distance from the hit position to the ray line, by Pythagoras. For example,
            // rel (1.0, 0.3, 0) with segDir +x gives along 1.0 and perpSq 0.09 < 0.2025, so best
            // becomes 1.0.
            final double perpSq = rel.m_82556_() - along * along;
            if (perpSq < r2) {
                best = along;
            }
        }
        return best;
    }

    /**
     * Reads point pointIndex from the flat triple array; the caller keeps the index in range.
     */
    private static Vec3 polylinePoint(final float[] polylinePoints, final int pointIndex) {
        return new Vec3(
                polylinePoints[pointIndex * 3],
                polylinePoints[pointIndex * 3 + 1],
                polylinePoints[pointIndex * 3 + 2]);
    }

    /**
     * Once its appear time is reached, draws an upright box 0.8 wide and 1.8 tall standing on each
     * entity hit position.
     */
    private static void drawEntityHits(final BufferBuilder buffer, final Ctx ctx, final ClientTerminalView.Actor actor,
                                       final ClientTerminalView.Timeline tl, final float partialTick) {
        final List<ClientboundTerminalBallisticsPacket.EntityHit> entities = actor.packet.entities();
        for (int i = 0; i < entities.size(); i++) {
            final ClientboundTerminalBallisticsPacket.EntityHit hit = entities.get(i);
            final double appear = tl.entityAppear != null && i < tl.entityAppear.length ? tl.entityAppear[i] : 0.0;
            if (tl.age < appear) continue;
            // The box fades in over 4 ticks of age after it appears.
            final float pop = Mth.m_14036_((float) ((tl.age - appear) / 4.0), 0f, 1f);
            final Vec3 pos = ClientTerminalView.toWorld(hit.pos(), partialTick);
            final float[] color = hit.killed() ? STOP_COLOR : BOUNCE_COLOR;
            final Vec3 min = pos.m_82492_(0.4, 0.0, 0.4);
            final Vec3 max = pos.m_82520_(0.4, 1.8, 0.4);
            drawThickBox(buffer, ctx, min, max, platePx(), color[0], color[1], color[2], tl.fade * pop);
        }
    }

    /**
     * Draws a camera-facing square whose centre-to-edge size is halfDisplayPx display pixels at
     * its depth. A tiny size, or a point behind or too near the camera, draws nothing.
     */
    public static void drawDot(final BufferBuilder buf, final Ctx ctx, final Vec3 at, final double halfDisplayPx,
                               final float r, final float g, final float b, final float a) {
        if (halfDisplayPx <= 0.01) return;
        final double depth = viewDepth(ctx, at);
        if (depth < 0.06) return;
        final double half = ctx.worldHalfWidth(depth, halfDisplayPx);
        // Swaps the up hint when looking almost straight up or down, so its cross product with fwd
        // keeps a usable length.
        final Vec3 upHint = Math.abs(ctx.fwd.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        final Vec3 right = ctx.fwd.m_82537_(upHint).m_82541_();
        final Vec3 up = right.m_82537_(ctx.fwd).m_82541_();

        vertexWorld(buf, ctx, at.m_82549_(right.m_82490_(half)).m_82549_(up.m_82490_(half)), r, g, b, a);
        vertexWorld(buf, ctx, at.m_82546_(right.m_82490_(half)).m_82549_(up.m_82490_(half)), r, g, b, a);
        vertexWorld(buf, ctx, at.m_82546_(right.m_82490_(half)).m_82546_(up.m_82490_(half)), r, g, b, a);
        vertexWorld(buf, ctx, at.m_82549_(right.m_82490_(half)).m_82546_(up.m_82490_(half)), r, g, b, a);
    }

    /**
     * One quad, its vertices in the order given.
     */
    private static void quadWorld(final BufferBuilder buf, final Ctx ctx, final Vec3 p0, final Vec3 p1,
                                  final Vec3 p2, final Vec3 p3,
                                  final float r, final float g, final float b, final float a) {
        vertexWorld(buf, ctx, p0, r, g, b, a);
        vertexWorld(buf, ctx, p1, r, g, b, a);
        vertexWorld(buf, ctx, p2, r, g, b, a);
        vertexWorld(buf, ctx, p3, r, g, b, a);
    }

    /**
     * Names of throwable classes that render has already logged for drawBlast; kept for the whole
     * run.
     */
    private static final Set<String> blastDrawWarned = new HashSet<>();

    /**
     * For up to 20 ticks after the last plate appears (or after actor.startTick when there are no
     * plate times), draws a growing orange disc, a hot inner disc and an expanding ring. All three
     * lie in a plane facing the camera.
     */
    private static void drawBlast(final BufferBuilder buffer, final Ctx ctx, final ClientTerminalView.Actor actor,
                                  final ClientTerminalView.Timeline tl, final float partialTick) {
        final ClientboundTerminalBallisticsPacket.Blast blast = actor.packet.blast();
        if (blast == null) return;
        final double appear = tl.plateAppear.length > 0 ? tl.plateAppear[tl.plateAppear.length - 1] : actor.startTick;
        final float since = (float) (tl.age - appear);
        if (since < 0 || since > 20) return;
        // Alpha falls linearly and reaches zero 18 ticks after the blast starts.
        final float alpha = tl.fade * Mth.m_14036_(1.0f - since / 18.0f, 0f, 1f);
        if (alpha <= 0.02f) return;
        final Vec3 center = ClientTerminalView.toWorld(blast.pos(), partialTick);

        final Vec3 fwd = ctx.fwd;
        // Builds the basis of the camera-facing plane; the up hint switches for near-vertical
        // views, and a degenerate cross product skips the blast.
        final Vec3 up0 = Math.abs(fwd.f_82480_) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = fwd.m_82537_(up0);
        if (right.m_82556_() < 1.0e-8) return;
        right = right.m_82541_();
        final Vec3 up = right.m_82537_(fwd).m_82541_();

        // Ease-out growth over 8 ticks, starting at 0.25 of blast.radius(). At since 4, growth is
        // 0.5 and g01 0.75, so radius is 0.8125 of blast.radius().
        final float growth = Mth.m_14036_(since / 8.0f, 0f, 1f);
        final float g01 = 1.0f - (1.0f - growth) * (1.0f - growth);
        final float radius = blast.radius() * (0.25f + 0.75f * g01);
        if (radius <= 0.05f) return;

        fillDisc(buffer, ctx, center, right, up, radius, 1.0f, 0.42f, 0.08f, alpha * 0.75f);
        // The inner disc is 55% of the radius, and its extra brightness fades over 6 ticks.
        final float flash = Mth.m_14036_(1.0f - since / 6.0f, 0f, 1f);
        fillDisc(buffer, ctx, center, right, up, radius * 0.55f, 1.0f, 0.85f, 0.45f, alpha * (0.35f + 0.65f * flash));
        // The ring expands from 0.6 to 1.8 times radius over 10 ticks as it fades, drawn as 16
        // segments 1.6 pixels wide. Its alpha uses fade directly rather than the blast alpha.
        final float ringT = Mth.m_14036_(since / 10.0f, 0f, 1f);
        if (ringT < 1f) {
            final float ringRadius = radius * (0.6f + 1.2f * ringT);
            final float ringAlpha = tl.fade * (1.0f - ringT) * 0.7f;
            Vec3 prev = null;
            final int segs = 16;
            for (int s = 0; s <= segs; s++) {
                final double a = Math.PI * 2 * s / segs;
                final Vec3 p = center.m_82549_(right.m_82490_(Math.cos(a) * ringRadius))
                        .m_82549_(up.m_82490_(Math.sin(a) * ringRadius));
                if (prev != null) {
                    drawThickLine(buffer, ctx, prev, p, 1.6, 1.0f, 0.9f, 0.7f, ringAlpha);
                }
                prev = p;
            }
        }
    }

    /**
     * Fills a disc in the plane of right and up with 24 wedges. Each wedge goes out as a quad with
     * the centre repeated, which draws a triangle inside the QUADS buffer.
     */
    private static void fillDisc(final BufferBuilder buffer, final Ctx ctx, final Vec3 center,
                                 final Vec3 right, final Vec3 up, final float radius,
                                 final float r, final float g, final float b, final float a) {
        if (a <= 0.01f || radius <= 0) return;
        final int segs = 24;
        for (int s = 0; s < segs; s++) {
            final double a0 = Math.PI * 2 * s / segs;
            final double a1 = Math.PI * 2 * (s + 1) / segs;
            final Vec3 e0 = center.m_82549_(right.m_82490_(Math.cos(a0) * radius)).m_82549_(up.m_82490_(Math.sin(a0) * radius));
            final Vec3 e1 = center.m_82549_(right.m_82490_(Math.cos(a1) * radius)).m_82549_(up.m_82490_(Math.sin(a1) * radius));
            vertexWorld(buffer, ctx, center, r, g, b, a);
            vertexWorld(buffer, ctx, e0, r, g, b, a);
            vertexWorld(buffer, ctx, e1, r, g, b, a);
            vertexWorld(buffer, ctx, center, r, g, b, a);
        }
    }

    /**
     * Subtracts the camera position in double before the float cast, which keeps precision far
     * from the world origin; the result is emitted with the frame's view matrix and the colour.
     */
    private static void vertexWorld(final BufferBuilder buf, final Ctx ctx, final Vec3 world,
                                    final float r, final float g, final float b, final float a) {
        final Vec3 cam = ctx.cam;
        buf.m_252986_(ctx.view, (float) (world.f_82479_ - cam.f_82479_), (float) (world.f_82480_ - cam.f_82480_), (float) (world.f_82481_ - cam.f_82481_))
                .m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Distance in front of the camera along its forward axis, negative behind it; it agrees with
     * fwd, which is the negated z row.
     */
    private static double viewDepth(final Ctx ctx, final Vec3 world) {
        final double dx = world.f_82479_ - ctx.cam.f_82479_;
        final double dy = world.f_82480_ - ctx.cam.f_82480_;
        final double dz = world.f_82481_ - ctx.cam.f_82481_;
        return -(ctx.vzx * dx + ctx.vzy * dy + ctx.vzz * dz);
    }

    /**
     * Maps a plate outcome to a colour: PENETRATE green, BOUNCE amber, anything else red. A null
     * outcome throws NullPointerException from the string switch.
     */
    private static float[] colorFor(final String outcome) {
        return switch (outcome) {
            case "PENETRATE" -> PENETRATE_COLOR;
            case "BOUNCE" -> BOUNCE_COLOR;
            default -> STOP_COLOR;
        };
    }

    /**
     * Not instantiable; all members are static.
     */
    private ClientTerminalOverlay() {
    }
}
