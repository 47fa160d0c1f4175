/*
 * Holds the tooltip-specific Maker settings: the vanilla-replacement flag, the entrance animation
 * with its four stage timings, and a preview clock. loadLayout reads these from a draft, while
 * writeLayout and writePreviewContext write them back. currentEntranceAnimation rebuilds the
 * animation object from the timing fields, so edits made through the setters are exported. Each
 * setter that changes a value restarts the preview clock, so the preview replays the animation.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.item.TooltipEntranceAnimation;

/** The client workspace state that must survive Maker draft import/export coherently. */
final class TooltipMakerWorkspace {
    private boolean replaceVanilla;
    private JsonObject entranceAnimation;
    private boolean entranceEnabled;
    private int surfaceDelayMs;
    private int surfaceDurationMs;
    private int frameDelayMs;
    private int frameDurationMs;
    private int itemDelayMs;
    private int itemDurationMs;
    private int contentDelayMs;
    private int contentDurationMs;
    /** Wall-clock start of the preview entrance animation; 0 until it is first restarted. */
    private long previewAnimationStartedAt;

    TooltipMakerWorkspace() { reset(); }

    /**
     * Restores defaults: the vanilla tooltip is replaced, the default animation is loaded, and the
     * preview clock reads as never started.
     */
    void reset() {
        replaceVanilla = true;
        loadEntranceAnimation(TooltipEntranceAnimation.defaults());
        previewAnimationStartedAt = 0L;
    }

    /** Imports only tooltip-owned state. */
    void loadLayout(JsonObject root) {
        // A missing flag defaults to true.
        replaceVanilla = DialogueDocument.bool(root, "replaceVanillaTooltip", true);
        loadEntranceAnimation(DialogueDocument.object(root, "entranceAnimation"));
    }

    void writeLayout(JsonObject root) {
        if (root == null) return;
        // Exports the vanilla replacement flag and the entrance animation.
        root.addProperty("replaceVanillaTooltip", replaceVanilla);
        root.add("entranceAnimation", currentEntranceAnimation());
    }

    /** Adds wall-clock preview state to the given snapshot. */
    void writePreviewContext(JsonObject object) {
        if (object == null) return;
        // Writes both the current time and the elapsed preview time. Before the first restart the
        // start is 0, so the elapsed value equals the current epoch time.
        object.addProperty("_previewTimeMs", System.currentTimeMillis());
        object.add("_entranceAnimation", currentEntranceAnimation());
        object.addProperty("_previewEntranceElapsedMs",
                Math.max(0L, System.currentTimeMillis() - previewAnimationStartedAt));
    }

    /** Restarts only the preview clock; it is not part of the exported layout. */
    void restartPreviewAnimation() { previewAnimationStartedAt = System.currentTimeMillis(); }

    long previewElapsedMs() {
        // Before any restart, a very large elapsed time is returned. Otherwise the elapsed time is
        // clamped at 0; for example, start 1000 and now 1250 gives 250.
        if (previewAnimationStartedAt <= 0L) return Long.MAX_VALUE / 4L;
        return Math.max(0L, System.currentTimeMillis() - previewAnimationStartedAt);
    }

    /** Loads the normalized entrance animation and its per-stage timings. */
    void loadEntranceAnimation(JsonObject source) {
        entranceAnimation = TooltipEntranceAnimation.normalize(source);
        entranceEnabled = DialogueDocument.bool(entranceAnimation, "enabled", true);
        JsonObject surface = TooltipEntranceAnimation.stage(entranceAnimation, "surface");
        JsonObject frame = TooltipEntranceAnimation.stage(entranceAnimation, "frame");
        JsonObject item = TooltipEntranceAnimation.stage(entranceAnimation, "item");
        JsonObject content = TooltipEntranceAnimation.stage(entranceAnimation, "content");
        // Missing timings fall back to fixed defaults that stagger the stages: surface at 0 ms for
        // 140, frame at 45 for 150, item at 80 for 260, content at 125 for 190.
        surfaceDelayMs = DialogueDocument.intValue(surface, "delayMs", 0);
        surfaceDurationMs = DialogueDocument.intValue(surface, "durationMs", 140);
        frameDelayMs = DialogueDocument.intValue(frame, "delayMs", 45);
        frameDurationMs = DialogueDocument.intValue(frame, "durationMs", 150);
        itemDelayMs = DialogueDocument.intValue(item, "delayMs", 80);
        itemDurationMs = DialogueDocument.intValue(item, "durationMs", 260);
        contentDelayMs = DialogueDocument.intValue(content, "delayMs", 125);
        contentDurationMs = DialogueDocument.intValue(content, "durationMs", 190);
    }

    JsonObject currentEntranceAnimation() {
        // Starts from the normalized stored animation and overwrites enabled and each stage's
        // timing from the fields. It then stores a copy back, so the stored object and the
        // returned one never alias.
        JsonObject value = TooltipEntranceAnimation.normalize(entranceAnimation);
        value.addProperty("enabled", entranceEnabled);
        value = TooltipEntranceAnimation.withTiming(value, "surface", surfaceDelayMs, surfaceDurationMs);
        value = TooltipEntranceAnimation.withTiming(value, "frame", frameDelayMs, frameDurationMs);
        value = TooltipEntranceAnimation.withTiming(value, "item", itemDelayMs, itemDurationMs);
        value = TooltipEntranceAnimation.withTiming(value, "content", contentDelayMs, contentDurationMs);
        entranceAnimation = value.deepCopy();
        return value;
    }

    boolean entranceEnabled() { return entranceEnabled; }
    /**
     * Toggling restarts the preview, so the change is visible at once.
     */
    void toggleEntranceEnabled() { entranceEnabled = !entranceEnabled; restartPreviewAnimation(); }
    int surfaceDelayMs() { return surfaceDelayMs; }
    int surfaceDurationMs() { return surfaceDurationMs; }
    int frameDelayMs() { return frameDelayMs; }
    int frameDurationMs() { return frameDurationMs; }
    int itemDelayMs() { return itemDelayMs; }
    int itemDurationMs() { return itemDurationMs; }
    int contentDelayMs() { return contentDelayMs; }
    int contentDurationMs() { return contentDurationMs; }
    /**
     * Each setter restarts the preview only when the value actually changes, so re-applying the
     * same value leaves a running preview alone.
     */
    void surfaceDelayMs(int value) { if (surfaceDelayMs != value) { surfaceDelayMs = value; restartPreviewAnimation(); } }
    void surfaceDurationMs(int value) { if (surfaceDurationMs != value) { surfaceDurationMs = value; restartPreviewAnimation(); } }
    void frameDelayMs(int value) { if (frameDelayMs != value) { frameDelayMs = value; restartPreviewAnimation(); } }
    void frameDurationMs(int value) { if (frameDurationMs != value) { frameDurationMs = value; restartPreviewAnimation(); } }
    void itemDelayMs(int value) { if (itemDelayMs != value) { itemDelayMs = value; restartPreviewAnimation(); } }
    void itemDurationMs(int value) { if (itemDurationMs != value) { itemDurationMs = value; restartPreviewAnimation(); } }
    void contentDelayMs(int value) { if (contentDelayMs != value) { contentDelayMs = value; restartPreviewAnimation(); } }
    void contentDurationMs(int value) { if (contentDurationMs != value) { contentDurationMs = value; restartPreviewAnimation(); } }
}
