package net.pelrevel.cobblenpc.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/** Wraps buffer sources so that vertex colours are scaled by the current actor tint. */
@Environment(EnvType.CLIENT)
public final class BattlePresentationTint {
    /**
     * The tint is read once, when wrapping. At full tint the original buffers come back unwrapped,
     * so there is no per-vertex cost.
     */
    public static class_4597 wrap(class_4597 buffers) {
        float alpha = BattleActorPoseContext.tint();
        if (alpha >= 1f) return buffers;
        return layer -> new TintVertex(buffers.getBuffer(layer), alpha);
    }

    @Environment(EnvType.CLIENT)
    private record TintVertex(class_4588 target, float alpha) implements class_4588 {
        public class_4588 method_22912(float x, float y, float z) {
            target.method_22912(x, y, z);
            return this;
        }

        public class_4588 method_1336(int red, int green, int blue, int opacity) {
            // Scale the colour channels by the tint; vertex alpha is passed through.
            target.method_1336(Math.round(red * alpha),
                    Math.round(green * alpha),
                    Math.round(blue * alpha),
                    opacity);
            return this;
        }

        public class_4588 method_22913(float u, float v) {
            target.method_22913(u, v);
            return this;
        }

        public class_4588 method_60796(int u, int v) {
            target.method_60796(u, v);
            return this;
        }

        public class_4588 method_22921(int light, int overlay) {
            target.method_22921(light, overlay);
            return this;
        }

        public class_4588 method_22914(float normalX, float normalY, float normalZ) {
            target.method_22914(normalX, normalY, normalZ);
            return this;
        }
    }

    private BattlePresentationTint() {
    }
}
