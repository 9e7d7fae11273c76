// Stand-in of the host API (Minecraft): runs a frame (level from the main camera, then the HUD) into the main target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    /** The HUD of the last frame (stand-in: kept so a run can read what was drawn). */
    public GuiGraphics lastGui;

    public static ShaderInstance m_172811_() { return POSITION_COLOR; }

    public static ShaderInstance m_172817_() { return POSITION_TEX; }

    public Camera m_109153_() { return mainCamera; }

    public LightTexture m_109154_() { return lightTexture; }

    /** render: one frame into the main target; the level when asked and in a world, then the HUD. */
    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91385_().m_83947_(true);
        RenderSystem.clearColor(0f, 0f, 0f, 1f);
        RenderSystem.clear(16640, Minecraft.f_91002_);
        if (renderLevel && mc.f_91073_ != null && mc.f_91074_ != null) {
            m_109089_(partialTick, nanoTime, new PoseStack());
        }
        Window window = mc.m_91268_();
        RenderSystem.clear(256, Minecraft.f_91002_);
        // Minecraft divides the window size by the GUI scale here; this spans raw pixels.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, window.m_85445_(), window.m_85446_(), 0f, 1000f, 3000f),
                VertexSorting.f_276450_);
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_85850_().m_252922_().translation(0f, 0f, -2000f);
        RenderSystem.applyModelViewMatrix();
        GuiGraphics gui = new GuiGraphics(window.m_85445_(), window.m_85446_());
        // Minecraft posts Pre and Post for each vanilla overlay and a RenderGuiEvent.Pre; here
        // only the hotbar Post and RenderGuiEvent.Post fire.
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(gui, VanillaGuiOverlay.HOTBAR.type()));
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui));
        modelView.m_85849_();
        RenderSystem.applyModelViewMatrix();
        lastGui = gui;
    }

    /** renderLevel: the world from the main camera, placed on the player. */
    public void m_109089_(float partialTick, long nanoTime, PoseStack pose) {
        Minecraft mc = Minecraft.m_91087_();
        // Minecraft uses the camera entity, third-person state and a modified FOV; this uses the
        // player, first person and the bare FOV option.
        mainCamera.m_90575_(mc.f_91073_, mc.f_91074_, false, false, partialTick);
        pose.m_252781_(Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180f));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(mc.f_91066_.m_231837_().m_231551_()),
                (float) mc.m_91385_().f_83915_ / mc.m_91385_().f_83916_, 0.05f, mc.f_91066_.m_231984_().m_231551_() * 64f);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        mc.f_91060_.m_253210_(pose, mainCamera.m_90583_(), projection);
        mc.f_91060_.m_109599_(pose, partialTick, nanoTime, false, mainCamera, this, lightTexture, projection);
    }
}
