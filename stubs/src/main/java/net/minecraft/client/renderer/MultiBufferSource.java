// Stand-in of the host API (Minecraft): per-render-type vertex batches, drawn when a batch ends.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return building.computeIfAbsent(type, t -> {
                BufferBuilder builder = new BufferBuilder();
                builder.m_166779_(t.mode, t.format);
                return builder;
            });
        }

        /** Ends and draws every open batch. */
        public void m_109911_() {
            for (RenderType type : new ArrayList<>(building.keySet())) m_109912_(type);
        }

        /** Ends and draws the batch of {@code type}, when it holds vertices. */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = building.remove(type);
            if (builder == null) return;
            BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
            if (rendered.vertices().isEmpty()) return;
            RenderSystem.setShader(() -> type.shader);
            BufferUploader.m_231202_(rendered);
        }
    }
}
