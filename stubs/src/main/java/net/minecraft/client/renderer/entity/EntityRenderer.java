// Stand-in of the host API (Minecraft): draws an entity as the outline of its bounding box.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class EntityRenderer<T extends Entity> {
    /** Entities rendered, in order (stand-in: kept so a run can read them). */
    public final List<T> rendered = new ArrayList<>();

    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        rendered.add(entity);
        AABB box = entity.m_20191_();
        float w = (float) box.m_82362_() / 2f, h = (float) box.m_82376_(), d = (float) box.m_82385_() / 2f;
        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        float[][] c = {{-w, 0, -d}, {w, 0, -d}, {w, 0, d}, {-w, 0, d}, {-w, h, -d}, {w, h, -d}, {w, h, d}, {-w, h, d}};
        int[] edges = {0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7};
        for (int i : edges) {
            lines.m_252986_(m, c[i][0], c[i][1], c[i][2]).m_85950_(1f, 1f, 1f, 1f)
                    .m_252939_(pose.m_85850_().m_252943_(), 0f, 1f, 0f).m_5752_();
        }
    }
}
