// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    static BufferSource immediate(BufferBuilder builder) {
        return new BufferSource();
    }

    VertexConsumer getBuffer(RenderType renderType);

    /** One builder per render type until the batch ends; ending a batch drops the builders. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return builders.computeIfAbsent(renderType, type -> new BufferBuilder(type.mode(), type.format()));
        }

        public void endBatch() {
            builders.clear();
        }

        public void endBatch(RenderType renderType) {
            builders.remove(renderType);
        }
    }
}
