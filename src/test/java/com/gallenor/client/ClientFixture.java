package com.gallenor.client;

import com.gallenor.ModHost;
import com.gallenor.client.hitcam.ClientHitcam;
import com.gallenor.client.hitcam.ClientHitcamPiP;
import com.gallenor.hitcam.HitcamSample;
import com.gallenor.network.ClientboundTerminalBallisticsPacket;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.Blast;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.CriticalEntry;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.EntityHit;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.Plate;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.Spall;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.SpallBlock;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.StandInHost;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * The stand-in client for the view tests: the mod loaded as the host does, one hidden GL window
 * (run under {@code xvfb-run -a}) and a fresh world with the viewer at the origin.
 */
public final class ClientFixture {
    public static final EntityType<Entity> SHELL = BuiltInRegistries.f_256780_.register(
            new ResourceLocation("gtest", "render_shell"), new EntityType<>(Entity::new, 0.5F, 1.0F));
    /** Called for each level stage drawn inside the picture-in-picture, while set. */
    public static volatile Consumer<RenderLevelStageEvent> nestedProbe;

    public static Minecraft mc;
    public static ClientLevel level;
    public static LocalPlayer player;

    static {
        ModHost.load();
        MinecraftForge.EVENT_BUS.register(new Object() {
            @SubscribeEvent
            public void probe(RenderLevelStageEvent event) {
                Consumer<RenderLevelStageEvent> p = nestedProbe;
                if (p != null && ClientHitcamPiP.isRenderingPip()) p.accept(event);
            }
        });
    }

    /** A new client in a new world; no hitcam view running. */
    public static Minecraft start() {
        mc = StandInHost.startClient(640, 360);
        level = mc.f_91073_;
        player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "viewer"));
        level.m_7967_(player);
        mc.f_91074_ = player;
        nestedProbe = null;
        ClientHitcam.stop();
        BufferUploader.DRAWN.clear();
        return mc;
    }

    /** One frame of the client; what it draws is in {@link BufferUploader#DRAWN}. */
    public static void frame(float partialTick) {
        BufferUploader.DRAWN.clear();
        mc.f_91063_.m_109093_(partialTick, System.nanoTime(), true);
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) level.tick();
    }

    /** A shell entity in the client level at {@code pos}, flying along {@code vel}. */
    public static Entity shell(Vec3 pos, Vec3 vel) {
        Entity e = SHELL.m_20615_(level);
        e.m_146884_(pos);
        e.m_20256_(vel);
        e.m_8119_();
        level.m_7967_(e);
        return e;
    }

    /**
     * A terminal report: a 20-block flight along +x into one penetrated plate at x=0, a spall cone
     * with two rays and a broken block, a killed crewman, a blast, and critical hits.
     */
    public static ClientboundTerminalBallisticsPacket terminalPacket(int id) {
        List<HitcamSample> path = new ArrayList<>();
        for (int x = -20; x <= 0; x++) path.add(new HitcamSample(x, 65.5, 0.5, 1, 0, 0));
        Vec3 origin = new Vec3(1, 65.5, 0.5);
        return new ClientboundTerminalBallisticsPacket(id, "gtest:render_shell", "AP 1 plate", null, path,
                List.of(new Plate(new Vec3(0.5, 65.5, 0.5), "PENETRATE", 10, 5, true, -1, null)),
                List.of(new Spall(origin, new Vec3(1, 0, 0), 0.9, 6, 8,
                        List.of(new SpallBlock(new Vec3(3.5, 65.5, 0.5), true, false)),
                        new float[]{1, 65.5F, 0.5F, 5, 65.5F, 0.5F, 1, 65.5F, 0.5F, 5, 66.5F, 1.5F}, new int[]{2, 2})),
                List.of(new EntityHit(99, new Vec3(2, 65, 1.5), 6F, true)),
                List.of(new CriticalEntry(origin, "a:fuel_tank", false), new CriticalEntry(origin, "a:ammo_rack", false),
                        new CriticalEntry(origin, "a:fuel_tank", false), new CriticalEntry(origin, "", true)),
                new Blast(origin, 3F, true));
    }

    /** The last batch drawn with {@code shader}. */
    public static BufferUploader.Draw lastDraw(Object shader) {
        BufferUploader.Draw found = null;
        for (BufferUploader.Draw d : BufferUploader.DRAWN) if (d.shader() == shader) found = d;
        return found;
    }

    /** RGBA bytes of a colour texture, read once the drawing queued before has finished. */
    public static ByteBuffer pixels(int texture, int w, int h) {
        ByteBuffer buf = BufferUtils.createByteBuffer(w * h * 4);
        GL11.glFinish(); // the software driver can otherwise read a texture before drawing into it lands
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        return buf;
    }

    /** Pixels in the rectangle [x0,x1) x [y0,y1) (GL rows, bottom up) that are not black. */
    public static int lit(ByteBuffer rgba, int w, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int i = (y * w + x) * 4;
                if ((rgba.get(i) & 0xFF) + (rgba.get(i + 1) & 0xFF) + (rgba.get(i + 2) & 0xFF) > 24) n++;
            }
        return n;
    }

    private ClientFixture() {}
}
