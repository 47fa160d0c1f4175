/*
 * Each public method first calls the matching PresentationTimeline method and, if that throws a
 * LinkageError, computes the same kind of result locally. sample interpolates one element between
 * its from and to transforms at a given tick; legacy does the same using ease for the curve and
 * opacity for fades. projection places a w by h canvas inside a viewport.
 */
package net.pelrevel.cobblenpc;

import net.pelrevel.dce.core.api.presentation.PresentationTimeline;

/** Falls back to local math when the shared core lacks the PresentationTimeline API. */
public final class PresentationMathCompat {
    public record Frame(float x, float y, float scale, float rotation, float alpha) {}

    public static Frame sample(BattlePresentationData.Element element, float tick) {
        try {
            var from = element.from();
            var to = element.to();
            // Two zero components are passed after alpha in both transforms; Frame keeps only x,
            // y, scale, rotation and alpha.
            var frame = PresentationTimeline.evaluate(
                    new PresentationTimeline.Transform(from.x(), from.y(), from.scale(), from.rotation(), from.alpha(), 0F, 0F),
                    new PresentationTimeline.Transform(to.x(), to.y(), to.scale(), to.rotation(), to.alpha(), 0F, 0F),
                    tick, element.startTick(), element.endTick(), element.fadeInTicks(),
                    element.fadeOutTicks(), element.easing());
            return new Frame(frame.x(), frame.y(), frame.scale(), frame.rotation(), frame.alpha());
        } catch (LinkageError olderCore) {
            return legacy(element, tick);
        }
    }

    /**
     * Fallback curves take progress in 0..1, and unknown names are linear. back_out overshoots: t
     * 0.5 gives about 1.088. ease_in_out gives 0.125 at t 0.25 and 0.875 at t 0.75.
     */
    public static float ease(float progress, String easing) {
        try {
            return PresentationTimeline.ease(progress, easing);
        } catch (LinkageError olderCore) {
            float t = progress;
            return switch (easing) {
                case "step" -> t < 1F ? 0F : 1F;
                case "ease_in" -> t * t;
                case "ease_out" -> 1F - (1F - t) * (1F - t);
                case "ease_in_out" -> t < .5F ? 2F * t * t : 1F - (float) Math.pow(-2F * t + 2F, 2D) / 2F;
                case "back_out" -> { float p = t - 1F; yield 1F + 2.70158F * p * p * p + 1.70158F * p * p; }
                default -> t;
            };
        }
    }

    /**
     * Returns {x, y, scaleX, scaleY}. "cover" uses the larger scale and may crop, "contain" uses
     * the smaller, and any other value stretches each axis; the result is centred. A 100×50 canvas
     * contained in a 200×200 viewport at 0,0 gives {0, 50, 2, 2}.
     */
    public static float[] projection(float w, float h, float viewportX, float viewportY, float viewportWidth, float viewportHeight, String fit) {
        try {
            var projection = PresentationTimeline.project(w, h, viewportX, viewportY, viewportWidth, viewportHeight, fit);
            return new float[] {projection.x(), projection.y(), projection.scaleX(), projection.scaleY()};
        } catch (LinkageError olderCore) {
            float sx = viewportWidth / w;
            float sy = viewportHeight / h;
            if (fit.equals("cover")) sx = sy = Math.max(sx, sy);
            else if (fit.equals("contain")) sx = sy = Math.min(sx, sy);
            return new float[] {viewportX + (viewportWidth - w * sx) / 2F, viewportY + (viewportHeight - h * sy) / 2F, sx, sy};
        }
    }

    private static Frame legacy(BattlePresentationData.Element element, float tick) {
        // Math.max(1, ...) keeps a zero or reversed span from dividing by zero; start 10, end 30
        // and tick 20 give progress 0.5.
        float progress = clamp((tick - element.startTick()) / Math.max(1, element.endTick() - element.startTick()), 0F, 1F);
        float eased = ease(progress, element.easing());
        // Fade opacity scales the interpolated alpha, so an element is invisible outside its
        // start..end window.
        float alpha = opacity(tick, element.startTick(), element.endTick(), element.fadeInTicks(), element.fadeOutTicks());
        return new Frame(mix(element.from().x(), element.to().x(), eased), mix(element.from().y(), element.to().y(), eased),
                mix(element.from().scale(), element.to().scale(), eased), mix(element.from().rotation(), element.to().rotation(), eased),
                mix(element.from().alpha(), element.to().alpha(), eased) * alpha);
    }

    /**
     * Zero outside start..end, and the fade-in and fade-out ramps multiply: start 0, end 100,
     * fadeIn 10 and fadeOut 20 at tick 95 give 1 × 0.25.
     */
    private static float opacity(float tick, float start, float end, float fadeIn, float fadeOut) {
        if (tick < start || tick > end) return 0F;
        float in = fadeIn > 0 ? clamp((tick - start) / fadeIn, 0F, 1F) : 1F;
        float out = fadeOut > 0 ? clamp((end - tick) / fadeOut, 0F, 1F) : 1F;
        return in * out;
    }

    private static float mix(float from, float to, float progress) { return from + (to - from) * progress; }
    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    private PresentationMathCompat() {}
}
