/*
 * Drives the client debug views (goggles debug, shell-hit debug, contraption viz, test ray) with
 * their packets or activation calls, renders a frame through ClientFixture, and reads back what
 * was drawn. Line vertices from BufferUploader.DRAWN are mapped back to world points and grouped
 * by RGBA colour, and HUD rows come from the texts of the last GuiGraphics. Comparisons use sets
 * of two-decimal strings, so vertex order, duplicates and small float error do not matter. A new
 * client is started before each test.
 */
package com.gallenor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.network.ClientboundGogglesDebugPacket;
import com.gallenor.network.ClientboundShellHitDebugPacket;
import com.gallenor.network.ClientboundTestRayPacket;
import com.gallenor.util.ContraptionFixture;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The debug views draw their world boxes in a frame and their lists on the HUD. */
class ClientDebugViewsTest {
    private Minecraft mc;

    @BeforeEach
    void client() {
        mc = ClientFixture.start();
    }

    /** The world points of the frame's line batches, by colour (with alpha), each point as "x y z". */
    private Map<String, TreeSet<String>> lines() {
        List<float[]> drawn = new ArrayList<>();
        // Only draws with the rendertype_lines shader count; each vertex holds position in 0..2,
        // colour in 3..6 and normal in 9..11.
        for (BufferUploader.Draw d : BufferUploader.DRAWN) if (String.valueOf(d.shader()).equals("rendertype_lines")) drawn.addAll(d.vertices());
        Map<String, TreeSet<String>> out = new TreeMap<>();
        // The first pass's pose takes points relative to the camera into view space; its inverse
        // plus the camera position gives world points.
        LevelRenderer.Pass view = mc.f_91060_.passes.get(0);
        Matrix4f toWorld = new Matrix4f(view.pose()).invert();
        for (float[] v : drawn) {
            Vector3f p = toWorld.transformPosition(new Vector3f(v[0], v[1], v[2]));
            // Colour key with alpha, as in "1.00 0.55 0.10 1.00" for opaque orange.
            out.computeIfAbsent(String.format("%.2f %.2f %.2f %.2f", v[3], v[4], v[5], v[6]), k -> new TreeSet<>())
                    .add(String.format("%.2f %.2f %.2f", p.x + view.camera().f_82479_, p.y + view.camera().f_82480_, p.z + view.camera().f_82481_));
        }
        return out;
    }

    /** The corners of a box, as {@link #lines()} writes points. */
    private static TreeSet<String> box(double x0, double y0, double z0, double x1, double y1, double z1) {
        TreeSet<String> s = new TreeSet<>();
        // Two values on each axis give the eight corners.
        for (double x : new double[]{x0, x1}) for (double y : new double[]{y0, y1}) for (double z : new double[]{z0, z1})
            s.add(String.format("%.2f %.2f %.2f", x, y, z));
        return s;
    }

    /** Each segment drawn in {@code colour} has its direction (after the pose) as normal, as the line shader takes it. */
    private static void assertNormalsAlongSegments(String colour) {
        int segments = 0;
        for (BufferUploader.Draw d : BufferUploader.DRAWN) {
            if (!String.valueOf(d.shader()).equals("rendertype_lines")) continue;
            // Vertices come in pairs, each pair one segment.
            for (int i = 0; i + 1 < d.vertices().size(); i += 2) {
                float[] a = d.vertices().get(i), b = d.vertices().get(i + 1);
                if (!String.format("%.2f %.2f %.2f %.2f", a[3], a[4], a[5], a[6]).equals(colour)) continue;
                Vector3f dir = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]).normalize();
                // Both endpoints must carry the segment's unit direction as normal, within 1e-3.
                for (float[] v : List.of(a, b)) assertTrue(dir.distance(v[9], v[10], v[11]) < 1e-3, colour + " along " + dir);
                segments++;
            }
        }
        // At least one segment of the colour must exist, so the check is never empty.
        assertTrue(segments > 0, colour);
    }

    /** {@code n} HUD rows starting at {@code header}. */
    private static List<String> hud(GuiGraphics gui, String header, int n) {
        List<String> rows = new ArrayList<>();
        for (GuiGraphics.Text t : gui.texts) rows.add(t.text());
        int i = rows.indexOf(header);
        assertTrue(i >= 0, rows.toString());
        // Throws if fewer than n rows follow the header.
        return rows.subList(i, i + n);
    }

    @Test
    void gogglesDebugBoxesLinkAndList() {
        // Shell at (10.5, 64, 3.5); one link at a block, one with no position.
        ClientGogglesDebug.accept(new ClientboundGogglesDebugPacket(10.5, 64, 3.5, "ApShell", "FLYING unhooked", List.of(
                new ClientboundGogglesDebugPacket.LinkDiag(new BlockPos(12, 64, 3), 2.7, false, "mount A"),
                new ClientboundGogglesDebugPacket.LinkDiag(null, 0, false, "mount B"))));
        ClientFixture.frame(0F);

        // (Entries other runs sent in the last 30 s are drawn too.)
        Map<String, TreeSet<String>> lines = lines();
        // The orange box is a unit cube centred on the shell: x 10..11, y 63.5..64.5, z 3..4.
        assertTrue(lines.get("1.00 0.55 0.10 1.00").containsAll(box(10, 63.5, 3, 11, 64.5, 4)), "orange: flying, unhooked");
        assertTrue(lines.get("1.00 0.25 0.20 0.90").containsAll(box(12, 64, 3, 13, 65, 4)), "red: the link that did not match");
        // The white link line runs from the shell to the link block's centre, (12.5, 64.5, 3.5).
        assertTrue(lines.get("1.00 1.00 1.00 0.60").containsAll(List.of("10.50 64.00 3.50", "12.50 64.50 3.50")));
        assertNormalsAlongSegments("1.00 0.55 0.10 1.00");
        // A link with no position reads UNRESOLVED, and the shell's coordinates are floored: 10.5
        // → 10, 3.5 → 3.
        assertEquals(List.of("CBCTB goggles debug (30s):", "  mount A @ (12, 64, 3)", "  mount B @ UNRESOLVED",
                "[-0s] ApShell (10 64 3) FLYING unhooked d=2"), hud(mc.f_91063_.lastGui, "CBCTB goggles debug (30s):", 4));
    }

    @Test
    void shellHitDebugBoxAndList() {
        ClientShellHitDebug.accept(new ClientboundShellHitDebugPacket(-5.5, 70, 2.5, "HE shell", "JAMMED at plate", "armor 3"));
        ClientFixture.frame(0F);

        // The jam box extends 0.45 each way from (-5.5, 70, 2.5): x -5.95..-5.05, y 69.55..70.45,
        // z 2.05..2.95.
        assertTrue(lines().get("1.00 0.90 0.20 1.00").containsAll(box(-5.95, 69.55, 2.05, -5.05, 70.45, 2.95)), "yellow: jam");
        assertNormalsAlongSegments("1.00 0.90 0.20 1.00");
        // Floored coordinates: -5.5 → -6 and 2.5 → 2.
        assertEquals(List.of("CBCTB shell debug (30s):", "[-0s] HE shell (-6 70 2) JAMMED at plate", "    armor 3"),
                hud(mc.f_91063_.lastGui, "CBCTB shell debug (30s):", 3));
    }

    @Test
    void contraptionVizDrawsAxesCrossAndBlocks() {
        ContraptionFixture.mods(true, false);
        // Contraption anchored at (6, 64, 6) with cells at local (0,0,0) and (1,0,0).
        ContraptionFixture.contraption(ClientFixture.level, new Vec3(6, 64, 6), 0F, 0F, BlockPos.f_121853_, new BlockPos(1, 0, 0));
        ClientFixture.frame(0F);
        assertNull(lines().get("0.00 1.00 0.30 0.90"), "nothing while inactive");

        ClientContraptionViz.activate(5);
        ClientFixture.frame(0F);
        Map<String, TreeSet<String>> lines = lines();
        // The red +X axis runs 1.5 blocks from the anchor, x 6 to 7.5.
        assertEquals(new TreeSet<>(List.of("6.00 64.00 6.00", "7.50 64.00 6.00")), lines.get("1.00 0.20 0.20 1.00"), "+X axis");
        // Three arms give six distinct endpoints.
        assertEquals(6, lines.get("1.00 0.00 1.00 1.00").size(), "the cross at the entity");
        TreeSet<String> cells = box(6, 64, 6, 7, 65, 7);
        // The two cell boxes share a face, so the set holds 12 distinct corners.
        cells.addAll(box(7, 64, 6, 8, 65, 7));
        assertEquals(cells, lines.get("0.00 1.00 0.30 0.90"));
        assertNormalsAlongSegments("0.00 1.00 0.30 0.90");
        // Switches the view off again.
        ClientContraptionViz.activate(0);
    }

    @Test
    void testRayDrawsRayBlocksHitAndFades() {
        // Nine doubles per block: the boxes asserted below match the first six, and the last three
        // are the box centre.
        double[] blocks = {1, 64, 0, 2, 65, 1, 1.5, 64.5, 0.5, 3, 64, 0, 4, 65, 1, 3.5, 64.5, 0.5};
        ClientTestRayVisuals.accept(new ClientboundTestRayPacket(new Vec3(0, 64.5, 0.5), new Vec3(5, 64.5, 0.5), true,
                new Vec3(3, 64.6, 0.5), blocks, 2));
        ClientFixture.frame(0F);
        Map<String, TreeSet<String>> lines = lines();
        assertEquals(box(1, 64, 0, 2, 65, 1), lines.get("1.00 1.00 0.00 0.60"), "a traversed block");
        TreeSet<String> green = box(3, 64, 0, 4, 65, 1);
        // The hit cross reaches 0.15 each way from the hit point (3, 64.6, 0.5).
        for (String p : List.of("2.85 64.60 0.50", "3.15 64.60 0.50", "3.00 64.45 0.50", "3.00 64.75 0.50", "3.00 64.60 0.35", "3.00 64.60 0.65")) green.add(p);
        assertEquals(green, lines.get("0.00 1.00 0.00 1.00"), "the hit block and the hit cross");
        // The ray line itself is opaque yellow from start to end.
        assertEquals(new TreeSet<>(List.of("0.00 64.50 0.50", "5.00 64.50 0.50")), lines.get("1.00 1.00 0.00 1.00"));
        assertNormalsAlongSegments("0.00 1.00 0.00 1.00");
        assertNormalsAlongSegments("1.00 1.00 0.00 1.00");

        // At tick 180, 20 of the last 40 ticks remain, so the ray's alpha is halved from 1.00 to
        // 0.50.
        ClientFixture.ticks(180);
        ClientFixture.frame(0F);
        assertTrue(lines().containsKey("1.00 1.00 0.00 0.50"), "fading over the last 40 ticks");
        // 201 ticks in all, past the 200-tick life: no green is left.
        ClientFixture.ticks(21);
        ClientFixture.frame(0F);
        assertTrue(lines().keySet().stream().noneMatch(k -> k.startsWith("0.00 1.00 0.00 ")), "gone after 200 ticks");
    }
}
