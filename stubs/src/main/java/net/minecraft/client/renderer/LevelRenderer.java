// Stand-in of the host API (Minecraft): the world renderer; keeps its passes and fires Forge's stage events.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;

public class LevelRenderer {
    /** A level pass: camera position and a copy of the view pose (stand-in: kept). */
    public record Pass(Vec3 camera, Matrix4f pose) {}

    public final List<Pass> passes = new ArrayList<>();
    /** Section columns marked for a rebuild, as {x, y, z}. */
    public final List<int[]> dirtySections = new ArrayList<>();
    /** Camera position of the last cull frustum. */
    public Vec3 cullCamera;

    public void m_253210_(PoseStack pose, Vec3 camera, Matrix4f projection) {
        cullCamera = camera;
    }

    public void m_109599_(PoseStack pose, float partialTick, long finishNanoTime, boolean renderBlockOutline,
                          Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        passes.add(new Pass(camera.m_90583_(), new Matrix4f(pose.m_85850_().m_252922_())));
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                pose, projection, partialTick));
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL,
                pose, projection, partialTick));
    }

    public void m_109770_(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(new int[]{sectionX, sectionY, sectionZ});
    }
}
