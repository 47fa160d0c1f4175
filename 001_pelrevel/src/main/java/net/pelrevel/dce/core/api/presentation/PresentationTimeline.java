/*
 * Stateless math for presentations: easing curves, per-field blending of seven-value transforms,
 * fade opacity within a start/end span, and fitting a stage rectangle into a target area. evaluate
 * chains progress, easing, mixing and fade into one transform.
 */
package net.pelrevel.dce.core.api.presentation;

public final class PresentationTimeline {
    public record Transform(float x, float y, float scale, float rotation, float alpha, float yaw, float pitch) {
        public static Transform identity() { return new Transform(0, 0, 1, 0, 1, 0, 0); }
    }

    public static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    public static float ease(float t, String curve) {
        return switch (curve == null ? "linear" : curve) {
            // Holds 0 for the whole span and jumps to 1 only when t reaches 1.
            case "step" -> t < 1f ? 0f : 1f;
            case "ease_in" -> t * t;
            case "ease_out" -> 1f - (1f - t) * (1f - t);
            case "ease_in_out" -> t < .5f ? 2f * t * t : 1f - (float) Math.pow(-2f * t + 2f, 2) / 2f;
            // Overshoots past 1 before settling; e.g. t=0.8 gives p=-0.2, so 1 - 0.0216 + 0.0681 ≈
            // 1.0465.
            case "back_out" -> { float p = t - 1f; yield 1f + 2.70158f * p * p * p + 1.70158f * p * p; }
            default -> t;
        };
    }

    public static Transform mix(Transform a, Transform b, float t) {
        return new Transform(lerp(a.x, b.x, t), lerp(a.y, b.y, t), lerp(a.scale, b.scale, t),
                lerp(a.rotation, b.rotation, t), lerp(a.alpha, b.alpha, t), lerp(a.yaw, b.yaw, t),
                lerp(a.pitch, b.pitch, t));
    }

    public static Transform evaluate(Transform from, Transform to, float tick, float start, float end,
                                     float fadeIn, float fadeOut, String easing) {
        // The span is at least one tick, so a zero-length track does not divide by zero; progress
        // is clamped, so the ease input stays in 0..1.
        float progress = clamp((tick - start) / Math.max(1f, end - start), 0f, 1f);
        Transform value = mix(from, to, ease(progress, easing));
        return new Transform(value.x, value.y, value.scale, value.rotation,
                value.alpha * opacity(tick, start, end, fadeIn, fadeOut), value.yaw, value.pitch);
    }

    public static float opacity(float tick, float start, float end, float fadeIn, float fadeOut) {
        // Outside the span the result is 0; inside, the fades multiply, e.g. start 0, end 40,
        // fadeIn 10 at tick 5 gives 0.5.
        if (tick < start || tick > end) return 0f;
        float alpha = 1f;
        if (fadeIn > 0f) alpha *= clamp((tick - start) / fadeIn, 0f, 1f);
        if (fadeOut > 0f) alpha *= clamp((end - tick) / fadeOut, 0f, 1f);
        return alpha;
    }

    public record Projection(float x, float y, float scaleX, float scaleY) {
    }

    public static Projection project(float stageWidth, float stageHeight, float targetX, float targetY,
                                     float targetWidth, float targetHeight, String fit) {
        float scaleX = targetWidth / Math.max(1f, stageWidth);
        float scaleY = targetHeight / Math.max(1f, stageHeight);
        if (!"stretch".equals(fit)) {
            // "cover" takes the larger scale and fills the target, cropping the stage; any other
            // value, null included, takes the smaller one and fits inside. Stage 320x240 into
            // 640x360 gives scales 2 and 1.5, contain picks 1.5, and x is offset by (640-480)/2 =
            // 80.
            float scale = "cover".equals(fit) ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            scaleX = scaleY = scale;
        }
        return new Projection(targetX + (targetWidth - stageWidth * scaleX) / 2f,
                targetY + (targetHeight - stageHeight * scaleY) / 2f, scaleX, scaleY);
    }

    private PresentationTimeline() {
    }
}
