/*
 * Runs the mod's debug commands through a command dispatcher, as a player typing them would,
 * against one started test world. Each test then checks what reaches the client side: HUD text
 * from the overlay handlers, vertices drawn in the translucent stage, command replies, and trace
 * lines on standard error. Every command run ticks the client once, so server-side changes are
 * visible before the client views are read. The world and the operator are set up once for the
 * class, so the tests share blocks and entities; only the contraption mod flags are switched off
 * at the end.
 */
package com.gallenor.command;

import static com.gallenor.ModHost.level;
import static com.gallenor.ModHost.mc;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.ModHost;
import com.gallenor.client.ClientContraptionViz;
import com.gallenor.client.ClientGogglesDebug;
import com.gallenor.client.ClientShellHitDebug;
import com.gallenor.client.ClientTestRayVisuals;
import com.gallenor.debug.ShellHitDebug;
import com.gallenor.goggles.GoggleLinkManager;
import com.gallenor.hitcam.TerminalBallisticsRecorder;
import com.gallenor.registry.ModItems;
import com.gallenor.util.ContraptionCompat;
import com.gallenor.util.ContraptionFixture;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The debug views through their commands, typed by a player: from the command line to what the client's views get. */
class DebugCommandsTest {
    /**
     * Joined once in world() and used as the command source for every run(String) call.
     */
    static ModHost.Viewer op;

    @BeforeAll
    static void world() {
        ModHost.startWorld();
        ModHost.loadChunks(2);
        op = ModHost.join("op", new Vec3(0.5, 64, 0.5), true);
        op.player.m_146922_(-90F); // looking along +x
    }

    @AfterAll
    static void reset() {
        ContraptionFixture.mods(false, false);
    }

    /**
     * A fresh source per call keeps the replies to this command alone, and they are joined with
     * newlines. A CommandSyntaxException propagates before the client tick happens.
     */
    static String run(CommandDispatcher<CommandSourceStack> dispatcher, Entity who, String line) throws CommandSyntaxException {
        CommandSourceStack source = new CommandSourceStack(who);
        dispatcher.execute(line, source);
        mc.tick();
        return source.replies.stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    static String run(String line) throws CommandSyntaxException {
        return run(ModHost.COMMANDS, op.player, line);
    }

    static String hud(Consumer<RenderGuiOverlayEvent.Post> view) {
        // Posts one HOTBAR post event onto a 320 by 240 surface and returns every text that was
        // drawn, one per line, in draw order.
        GuiGraphics gui = new GuiGraphics(320, 240);
        view.accept(new RenderGuiOverlayEvent.Post(gui, VanillaGuiOverlay.HOTBAR.type()));
        return gui.texts.stream().map(GuiGraphics.Text::text).collect(Collectors.joining("\n"));
    }

    /** The vertices one client view draws in a frame's AFTER_TRANSLUCENT_BLOCKS stage. */
    static List<float[]> drawn(Consumer<RenderLevelStageEvent> view) {
        Window.open(640, 360); // the size the client views' tests open it at (one window per run)
        // Clearing first keeps only this view's draws. The vertices of all its batches are
        // flattened into one list, so counts span every draw.
        BufferUploader.DRAWN.clear();
        view.accept(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), new Matrix4f(), 0F));
        return BufferUploader.DRAWN.stream().flatMap(d -> d.vertices().stream()).toList();
    }

    @Test
    void gogglesDebugReportsMunitionsFromWhereTheyJoined() throws Exception {
        // The same "goggles debug" line toggles the view, so the finally block runs it again to
        // turn it back off.
        assertEquals("Goggles debug ON", run("goggles debug"));
        Entity shell = ModHost.HE_SHELL.m_20615_(level);
        // Goggles linked to a mount too far from the spawn to match: their link is diagnosed.
        ItemStack goggles = new ItemStack(ModItems.BALLISTIC_GOGGLES.get());
        // The shell is later moved to (30.5, 70, 3.5), about 36.5 blocks from this mount, which
        // matches d=37. Its join point would be about 44 away.
        GoggleLinkManager.addLink(goggles, level, new BlockPos(30, 70, 40));
        op.player.m_150109_().m_6836_(5, goggles);
        try {
            // The shell joins the level at x 5.5 and is only then moved to x 30.5 before the
            // recorder sees its spawn. The HUD therefore shows the join position (5 70 3).
            shell.m_146884_(new Vec3(5.5, 70, 3.5));
            level.m_7967_(shell);
            shell.m_146884_(new Vec3(30.5, 70, 3.5));
            TerminalBallisticsRecorder.onProjectileSpawned(shell);
            mc.tick();
            String hud = hud(ClientGogglesDebug::onHudOverlay);
            assertTrue(hud.contains("HEShellProjectile (5 70 3) NO AUDIENCE d=37"), hud);
            assertTrue(hud.contains("  ground @ (30, 70, 40)\n"), hud);
        } finally {
            // Emptying slot 5 and toggling debug off keeps these goggles and the view from
            // reaching later tests in the shared world.
            op.player.m_150109_().m_6836_(5, ItemStack.f_41583_);
            assertEquals("Goggles debug OFF", run("goggles debug"));
            shell.m_146870_();
        }
    }

    @Test
    void shellDebugShowsVerdictsOnlyWhileOn() throws Exception {
        Entity shell = ModHost.HE_SHELL.m_20615_(level);
        shell.m_146884_(new Vec3(-5.5, 70, 2.5));
        // The reply to "30" shows the argument is taken in seconds.
        assertEquals("Shell hit debug on for 30 s", run("ctb shelldebug 30"));
        ShellHitDebug.record(shell, "HIT", "plate 3", shell.m_20182_());
        assertEquals("Shell hit debug off", run("ctb shelldebug 0"));
        // Recorded after the view was turned off, so this verdict must not appear on the HUD.
        ShellHitDebug.record(shell, "OUTCOME STOP", "", shell.m_20182_());
        mc.tick();
        String hud = hud(ClientShellHitDebug::onHudOverlay);
        // The position (-5.5, 70, 2.5) shows as (-6 70 2), rounded down toward negative infinity
        // rather than toward zero.
        assertTrue(hud.contains("he_shell (-6 70 2) HIT\n    plate 3"), hud);
        assertFalse(hud.contains("OUTCOME STOP"), hud);
    }

    @Test
    void raycastReportsTheContraptionInViewTraceLogsAndVizDraws() throws Exception {
        // Switches the fixture's contraption mods to (true, false) for the rest of the class;
        // reset() sets both back to false.
        ContraptionFixture.mods(true, false);
        // Placed at x 6, ahead of the operator who faces +x from x 0.5.
        ContraptionFixture.contraption(level, new Vec3(6, 65, 0), 0F, 0F, BlockPos.f_121853_);
        String report = run("ctb raycast");
        assertTrue(report.startsWith("Entities found: 1") && report.contains("-> HIT!"), report);

        assertEquals("Contraption ray trace on for 5 s", run("ctb trace 5"));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured so the trace lines can be counted. The finally block restores
        // it even if a raycast throws.
        System.setErr(new PrintStream(log, true));
        try {
            ContraptionCompat.raycast(level, new Vec3(0, 65.5, 0.5), new Vec3(12, 65.5, 0.5), null);
            run("ctb trace 0");
            // The same ray runs again after trace is turned off, so exactly one trace line is
            // expected in total.
            ContraptionCompat.raycast(level, new Vec3(0, 65.5, 0.5), new Vec3(12, 65.5, 0.5), null);
        } finally {
            System.setErr(err);
        }
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one equals the
        // number of markers, even when the text ends with one.
        assertEquals(1, log.toString().split("\\[ctb]\\[trace] ray", -1).length - 1, log.toString());

        ContraptionFixture.contraption(mc.f_91073_, new Vec3(6, 65, 0), 0F, 0F, BlockPos.f_121853_);
        // With the same contraption in place, viz must draw nothing before its command and
        // something after it.
        assertTrue(drawn(ClientContraptionViz::onRenderLevelStage).isEmpty());
        // Viz is toggled through ModHost.CLIENT_COMMANDS rather than the server dispatcher used by
        // run(String).
        assertEquals("Contraption viz on for 5 s", run(ModHost.CLIENT_COMMANDS, mc.f_91074_, "ctb viz 5"));
        assertFalse(drawn(ClientContraptionViz::onRenderLevelStage).isEmpty());
        run(ModHost.CLIENT_COMMANDS, mc.f_91074_, "ctb viz 0");
    }

    @Test
    void testRaySendsTheCellsFromTheEyeToTheHit() throws Exception {
        level.m_46597_(new BlockPos(4, 65, 0), ModHost.STONE.m_49966_());
        // With the stone at x 4 and the operator at x 0.5, the reply reports five cells up to and
        // including the hit.
        assertTrue(run("ctb testray").endsWith("after 5 blocks"));
        List<float[]> v = drawn(ClientTestRayVisuals::onRenderLevelStage);
        // That is 2 + 5 × 24 + 6 = 128 vertices.
        assertEquals(2 + 5 * 24 + 6, v.size(), "ray, five cells, hit cross");
        assertArrayEquals(new float[] { 1, 1, 0 }, new float[] { v.get(2)[3], v.get(2)[4], v.get(2)[5] }, "first cell yellow");
        // Index 2 is the first vertex of the first cell; index 2 + 4 × 24 = 98 is the first vertex
        // of the fifth cell, the one hit.
        assertArrayEquals(new float[] { 0, 1, 0 }, new float[] { v.get(2 + 4 * 24)[3], v.get(2 + 4 * 24)[4], v.get(2 + 4 * 24)[5] }, "hit cell green");
    }
}
