package com.gallenor.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.client.ClientGogglesDebug;
import com.gallenor.client.ClientShellHitDebug;
import com.gallenor.client.ClientSpallPathVisuals;
import com.gallenor.client.ClientTestRayVisuals;
import com.gallenor.client.hitcam.ClientHitcam;
import com.gallenor.client.hitcam.ClientTerminalView;
import com.gallenor.config.TBConfig;
import com.gallenor.debug.ShellHitDebug;
import com.gallenor.goggles.GogglesDebug;
import com.gallenor.hitcam.HitcamSample;
import com.gallenor.hitcam.StreamPreferences;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.network.NetworkDirection;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J6 and the channel: each packet goes from its sender over a player's connection to its receiver on the other side. */
class NetworkJoinTest {

    static final EntityType<Entity> SHELL = BuiltInRegistries.f_256780_.register(
            new ResourceLocation("test", "net_shell"), new EntityType<>(0.2F, 0.2F));
    static MinecraftServer server;
    static ServerPlayer player;
    static Minecraft mc;

    /** A server and a client in this JVM, the player's two connection ends joined. */
    @BeforeAll
    static void connect() {
        if (TBNetwork.CHANNEL == null) TBNetwork.register();
        server = new MinecraftServer();
        mc = new Minecraft();
        mc.f_91073_ = new ClientLevel(Level.f_46428_);
        GameProfile profile = new GameProfile(UUID.randomUUID(), "gunner");
        player = new ServerPlayer(server, server.m_129783_(), profile);
        Connection[] ends = Connection.localPair();
        mc.f_91074_ = new LocalPlayer(mc.f_91073_, profile);
        mc.f_91074_.f_108617_ = new ClientPacketListener(mc, ends[0]);
        server.m_6846_().m_11261_(ends[1], player);
    }

    static void toClient(Object packet) {
        TBNetwork.CHANNEL.sendTo(packet, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    @Test
    void j6_preferenceSentAtLoginIsWhatTheServerAnswers() {
        TBConfig.HITCAM_TERRAIN_STREAM.set(false);
        try {
            ClientHitcam.onClientLogin(null);
            server.tick();
            assertFalse(StreamPreferences.wantsArtillery(player));
            assertTrue(StreamPreferences.wantsTerminal(player));
        } finally {
            TBConfig.HITCAM_TERRAIN_STREAM.set(true);
            StreamPreferences.clear(player.m_20148_());
        }
    }

    @Test
    void everyClientboundPacketReachesItsReceiver() {
        // Artillery cam: track, then a relay for the same shell.
        Entity clientShell = new Entity(SHELL, mc.f_91073_);
        clientShell.m_20234_(77);
        mc.f_91073_.m_7967_(clientShell);
        toClient(new ClientboundTrackProjectilePacket(77, false));
        toClient(new ClientboundArtilleryUpdatePacket(77, "test:net_shell", new Vec3(1, 90, -2), new Vec3(0, 0.5, 3), false));
        mc.tick();
        assertSame(clientShell, ClientHitcam.artilleryTarget());
        ClientHitcam.SalvoGhost ghost = ClientHitcam.salvoGhosts().get(77);
        assertEquals(List.of("test:net_shell", new Vec3(1, 90, -2), new Vec3(0, 0.5, 3)), List.of(ghost.typeKey, ghost.pos, ghost.vel));

        // Terminal report.
        toClient(new ClientboundTerminalBallisticsPacket(78, "test:net_shell", "PEN 1 plate", null,
                List.of(new HitcamSample(0, 64, 0, 0, 0, 1), new HitcamSample(0, 64, 3, 0, 0, 1)),
                List.of(), List.of(), List.of(), List.of(), null));

        // Debug views, from their senders.
        Entity shell = new Entity(SHELL, server.m_129783_());
        shell.m_6034_(10.5, 70, -3.5);
        ShellHitDebug.toggle(player, 30);
        ShellHitDebug.record(shell, "OUTCOME PENETRATE", "2 plates", new Vec3(10.5, 70.2, -3.5));
        GogglesDebug.toggle(player);
        try {
            GogglesDebug.stashLinks(List.of(new ClientboundGogglesDebugPacket.LinkDiag(new BlockPos(4, 65, -9), 7.5, true, "ground")));
            GogglesDebug.report(shell, "CAPTURED (test)");
        } finally {
            GogglesDebug.toggle(player);
        }
        ShellHitDebug.toggle(player, 0);

        // World overlays.
        toClient(new ClientboundTestRayPacket(new Vec3(0, 64, 0), new Vec3(3, 64, 0), true, new Vec3(2, 64.5, 0.5),
                new double[] { 2, 64, 0, 3, 65, 1, 2.5, 64.5, 0.5 }, 1));
        toClient(new ClientboundSpallPathPacket(new float[] { 0, 64, 0, 1, 64, 0, 2, 65, 0, 5, 64, 5, 6, 64, 5 },
                new int[] { 3, 2 }, 100));
        mc.tick();

        assertEquals("PEN 1 plate", ClientTerminalView.summary());
        assertEquals(2, ClientTerminalView.path().size());

        GuiGraphics gui = new GuiGraphics(320, 240);
        RenderGuiOverlayEvent.Post hud = new RenderGuiOverlayEvent.Post(gui, VanillaGuiOverlay.HOTBAR.type());
        ClientShellHitDebug.onHudOverlay(hud);
        ClientGogglesDebug.onHudOverlay(hud);
        String text = gui.texts.stream().map(GuiGraphics.Text::text).collect(Collectors.joining("\n"));
        assertTrue(text.contains("net_shell (10 70 -4) OUTCOME PENETRATE\n    2 plates"), text);
        assertTrue(text.contains("ground @ (4, 65, -9)"), text);
        assertTrue(text.contains("Entity (10 70 -4) CAPTURED (test)"), text);

        Window.open(64, 64);
        BufferUploader.DRAWN.clear();
        RenderLevelStageEvent stage = new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                new PoseStack(), new Matrix4f(), 0F);
        ClientTestRayVisuals.onRenderLevelStage(stage);
        ClientSpallPathVisuals.onRenderLevelStage(stage);
        List<float[]> ray = BufferUploader.DRAWN.get(0).vertices();
        assertEquals(2 + 24 + 6, ray.size(), "ray, one block box, hit cross");
        assertArrayEquals(new float[] { 3, 64, 0 }, new float[] { ray.get(1)[0], ray.get(1)[1], ray.get(1)[2] });
        assertArrayEquals(new float[] { 0, 1, 0 }, new float[] { ray.get(2)[3], ray.get(2)[4], ray.get(2)[5] }, "hit block green");
        List<float[]> spall = BufferUploader.DRAWN.get(1).vertices();
        float[][] expected = { { 0, 64, 0 }, { 1, 64, 0 }, { 1, 64, 0 }, { 2, 65, 0 }, { 5, 64, 5 }, { 6, 64, 5 } };
        assertEquals(expected.length, spall.size(), "two segments of the first ray, one of the second");
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], new float[] { spall.get(i)[0], spall.get(i)[1], spall.get(i)[2] });
        }
    }
}
