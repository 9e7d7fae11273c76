// Stand-in of the host API (Minecraft): hands out entity renderers and holds the entity render camera.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera f_114358_;
    public Entity f_114359_;
    private Quaternionf cameraOrientation = new Quaternionf();
    private final EntityRenderer<Entity> renderer = new EntityRenderer<>();

    /**
     * Gives every entity this one renderer, while the game looks up a renderer by entity type.
     */
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return renderer;
    }

    public void m_114408_(Level level, Camera camera, Entity crosshairPickEntity) {
        this.f_114358_ = camera;
        this.f_114359_ = crosshairPickEntity;
        this.cameraOrientation = new Quaternionf(camera.m_253121_());
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    public void m_252923_(Quaternionf orientation) {
        this.cameraOrientation = orientation;
    }
}
