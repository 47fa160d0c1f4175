/*
 * Holds the tooltip maker's layout settings: whether the vanilla tooltip is replaced, and an
 * entrance animation with an enabled flag plus a delay and duration for each of four stages. JSON
 * is read into fields by loadLayout and loadEntranceAnimation and written back through
 * currentEntranceAnimation. Changing a timing or the enabled flag restarts a preview clock that
 * previewElapsedMs and writePreviewContext measure against.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.item.TooltipEntranceAnimation;

@Environment(EnvType.CLIENT)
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
    /**
     * Zero means the preview animation was never started.
     */
    private long previewAnimationStartedAt;

    TooltipMakerWorkspace() {
        reset();
    }

    /**
     * Zeroing the clock makes previewElapsedMs report the animation as finished until the next
     * restart.
     */
    void reset() {
        replaceVanilla = true;
        loadEntranceAnimation(TooltipEntranceAnimation.defaults());
        previewAnimationStartedAt = 0L;
    }

    void loadLayout(JsonObject root) {
        // A missing key defaults to replacing the vanilla tooltip.
        replaceVanilla = DialogueDocument.bool(root, "replaceVanillaTooltip", true);
        loadEntranceAnimation(DialogueDocument.object(root, "entranceAnimation"));
    }

    void writeLayout(JsonObject root) {
        if (root == null) return;
        root.addProperty("replaceVanillaTooltip", replaceVanilla);
        root.add("entranceAnimation", currentEntranceAnimation());
    }

    /**
     * Adds preview-only keys prefixed with an underscore. The elapsed time is clamped at 0; with
     * the clock never started it equals the current epoch milliseconds.
     */
    void writePreviewContext(JsonObject object) {
        if (object == null) return;
        object.addProperty("_previewTimeMs", System.currentTimeMillis());
        object.add("_entranceAnimation", currentEntranceAnimation());
        object.addProperty("_previewEntranceElapsedMs",
                Math.max(0L, System.currentTimeMillis() - previewAnimationStartedAt));
    }

    void restartPreviewAnimation() {
        previewAnimationStartedAt = System.currentTimeMillis();
    }

    long previewElapsedMs() {
        // Never started: report a very large elapsed time so the animation counts as finished.
        if (previewAnimationStartedAt <= 0L) return Long.MAX_VALUE / 4;
        return Math.max(0L, System.currentTimeMillis() - previewAnimationStartedAt);
    }

    /**
     * Stage fields fall back to fixed defaults when a key is absent, so an item stage without
     * durationMs gives 260 ms. The surface stage starts with no delay and the others are staggered
     * at 45, 80 and 125 ms.
     */
    void loadEntranceAnimation(JsonObject source) {
        entranceAnimation = TooltipEntranceAnimation.normalize(source);
        entranceEnabled = DialogueDocument.bool(entranceAnimation, "enabled", true);
        JsonObject surface = TooltipEntranceAnimation.stage(entranceAnimation, "surface");
        JsonObject frame = TooltipEntranceAnimation.stage(entranceAnimation, "frame");
        JsonObject item = TooltipEntranceAnimation.stage(entranceAnimation, "item");
        JsonObject content = TooltipEntranceAnimation.stage(entranceAnimation, "content");
        surfaceDelayMs = DialogueDocument.intValue(surface, "delayMs", 0);
        surfaceDurationMs = DialogueDocument.intValue(surface, "durationMs", 140);
        frameDelayMs = DialogueDocument.intValue(frame, "delayMs", 45);
        frameDurationMs = DialogueDocument.intValue(frame, "durationMs", 150);
        itemDelayMs = DialogueDocument.intValue(item, "delayMs", 80);
        itemDurationMs = DialogueDocument.intValue(item, "durationMs", 260);
        contentDelayMs = DialogueDocument.intValue(content, "delayMs", 125);
        contentDurationMs = DialogueDocument.intValue(content, "durationMs", 190);
    }

    /**
     * Starts from the stored animation, overwrites enabled and the four stage timings with the
     * field values, and stores a deep copy back. This keeps the stored object in step with the
     * fields, and later edits to the returned object do not reach it.
     */
    JsonObject currentEntranceAnimation() {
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
     * Toggling also restarts the preview clock.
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
     * Each setter restarts the preview clock only when the value actually changes, so setting the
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
