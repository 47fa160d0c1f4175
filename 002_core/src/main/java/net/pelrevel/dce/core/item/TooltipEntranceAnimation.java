package net.pelrevel.dce.core.item;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * The entrance animation of a custom item tooltip, stored in the layout under
 * "entranceAnimation": {"enabled", "restartGapMs", "stages": {surface, frame, item, content}},
 * each stage with "delayMs" and "durationMs". The stages start staggered, so the surface fades in
 * first, the frame follows, then the item grows in and the text slides up last.
 *
 * <p>{@link #normalize} always returns a complete, separate copy, so the tooltip maker can keep
 * editing its fields and the runtime never meets a missing stage.</p>
 */
public final class TooltipEntranceAnimation {
    public static final List<String> STAGES = List.of("surface", "frame", "item", "content");
    /** Default delay and duration per stage, in milliseconds. */
    private static final Map<String, int[]> DEFAULT_TIMING = Map.of(
            "surface", new int[]{0, 140},
            "frame", new int[]{45, 150},
            "item", new int[]{80, 260},
            "content", new int[]{125, 190});
    private static final int DEFAULT_RESTART_GAP_MS = 180;
    /** How far content slides up while it fades in, in pixels. */
    private static final float CONTENT_RISE = 4.0F;

    private TooltipEntranceAnimation() {
    }

    public static JsonObject defaults() {
        return normalize(null);
    }

    /** A complete copy: every stage present, negative timings raised to 0. */
    public static JsonObject normalize(JsonObject source) {
        JsonObject result = new JsonObject();
        result.addProperty("enabled", TooltipJson.bool(source, "enabled", true));
        result.addProperty("restartGapMs", Math.max(0, TooltipJson.integer(source, "restartGapMs", DEFAULT_RESTART_GAP_MS)));
        JsonObject sourceStages = TooltipJson.object(source, "stages");
        JsonObject stages = new JsonObject();
        for (String name : STAGES) {
            JsonObject sourceStage = TooltipJson.object(sourceStages, name);
            int[] timing = DEFAULT_TIMING.get(name);
            JsonObject stage = new JsonObject();
            stage.addProperty("delayMs", Math.max(0, TooltipJson.integer(sourceStage, "delayMs", timing[0])));
            stage.addProperty("durationMs", Math.max(0, TooltipJson.integer(sourceStage, "durationMs", timing[1])));
            stages.add(name, stage);
        }
        result.add("stages", stages);
        return result;
    }

    /** The stage's timing object; an unknown stage reads as an empty object (the callers' defaults). */
    public static JsonObject stage(JsonObject animation, String stage) {
        return TooltipJson.object(TooltipJson.object(animation, "stages"), stage);
    }

    /** A normalized copy with one stage's timing replaced. */
    public static JsonObject withTiming(JsonObject animation, String stage, int delayMs, int durationMs) {
        JsonObject result = normalize(animation);
        String name = stage == null ? "" : stage.trim().toLowerCase(Locale.ROOT);
        if (STAGES.contains(name)) {
            JsonObject timing = new JsonObject();
            timing.addProperty("delayMs", Math.max(0, delayMs));
            timing.addProperty("durationMs", Math.max(0, durationMs));
            result.getAsJsonObject("stages").add(name, timing);
        }
        return result;
    }

    /** The animation a tooltip layout asks for. */
    public static Profile fromLayout(JsonObject layout) {
        return new Profile(normalize(TooltipJson.object(layout, "entranceAnimation")));
    }

    /** How one layer is drawn at a moment of the animation; offsets in pixels, rotation in degrees. */
    public record Transform(float alpha, float scale, float offsetX, float offsetY, float rotation) {
        public static final Transform IDENTITY = new Transform(1.0F, 1.0F, 0.0F, 0.0F, 0.0F);
    }

    /** A normalized animation, ready to answer per frame. */
    public static final class Profile {
        private final JsonObject animation;
        private final boolean enabled;

        private Profile(JsonObject animation) {
            this.animation = animation;
            this.enabled = TooltipJson.bool(animation, "enabled", true);
        }

        /** After this long without a drawn frame, the next showing plays the animation again. */
        public int restartGapMs() {
            return TooltipJson.integer(this.animation, "restartGapMs", DEFAULT_RESTART_GAP_MS);
        }

        /**
         * The surface fades in while growing from 96 %, the frame fades in, content fades in
         * while rising into place; the item stage grows in. Disabled or unknown stages draw plainly.
         */
        public Transform transform(String stage, long elapsedMs) {
            String name = stage == null ? "" : stage.trim().toLowerCase(Locale.ROOT);
            if (!this.enabled || !STAGES.contains(name)) {
                return Transform.IDENTITY;
            }
            float t = progress(name, elapsedMs);
            return switch (name) {
                case "surface" -> new Transform(t, 0.96F + 0.04F * t, 0.0F, 0.0F, 0.0F);
                case "frame" -> new Transform(t, 1.0F, 0.0F, 0.0F, 0.0F);
                case "item" -> itemTransform("grow", elapsedMs);
                default -> new Transform(t, 1.0F, 0.0F, CONTENT_RISE * (1.0F - t), 0.0F);
            };
        }

        /**
         * The item stage in one of its modes: "grow" (from 40 % size), "fade", "spin" (a half
         * turn while growing) or "drop" (falling 8 px into place); other modes grow.
         */
        public Transform itemTransform(String mode, long elapsedMs) {
            if (!this.enabled) {
                return Transform.IDENTITY;
            }
            float t = progress("item", elapsedMs);
            String clean = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
            return switch (clean) {
                case "fade" -> new Transform(t, 1.0F, 0.0F, 0.0F, 0.0F);
                case "spin" -> new Transform(t, 0.4F + 0.6F * t, 0.0F, 0.0F, -180.0F * (1.0F - t));
                case "drop" -> new Transform(t, 1.0F, 0.0F, -8.0F * (1.0F - t), 0.0F);
                default -> new Transform(t, 0.4F + 0.6F * t, 0.0F, 0.0F, 0.0F);
            };
        }

        /** 0 before the stage's delay, 1 once its duration has passed, eased out in between. */
        private float progress(String stage, long elapsedMs) {
            JsonObject timing = stage(this.animation, stage);
            int delay = TooltipJson.integer(timing, "delayMs", 0);
            int duration = TooltipJson.integer(timing, "durationMs", 0);
            long local = elapsedMs - delay;
            if (local <= 0L) {
                return duration <= 0 && local == 0L ? 1.0F : 0.0F;
            }
            if (duration <= 0 || local >= duration) {
                return 1.0F;
            }
            float t = local / (float) duration;
            float inverse = 1.0F - t;
            return 1.0F - inverse * inverse * inverse;
        }
    }
}
