/*
 * Builds the JSON element used for a preview by copying an element's source object and writing the
 * editor's current field values over it. The last result is memoized, so repeated frames with the
 * same source object and an equal State reuse one JsonObject instead of copying again. invalidate
 * forces the next prepare to rebuild.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.ComponentTileRatio;

@Environment(EnvType.CLIENT)
final class GuiPreviewElementCache {
    private JsonObject source;
    private JsonObject prepared;
    private State state;

    JsonObject prepare(JsonObject source, State next) {
        // The source is compared by identity, so edits made in place to the same object go
        // unnoticed until invalidate is called; next must not be null.
        if (this.prepared != null && this.source == source && next.equals(this.state)) return this.prepared;
        // The deep copy keeps the written fields out of the caller's source; a null source starts
        // from an empty object.
        JsonObject value = source == null ? new JsonObject() : source.deepCopy();
        next.write(value);
        this.source = source;
        this.state = next;
        this.prepared = value;
        return value;
    }

    void invalidate() {
        this.source = null;
        this.state = null;
        this.prepared = null;
    }

    /**
     * Copies only the top-level entries, so nested values stay shared with base, unlike the deep
     * copy in prepare.
     */
    static JsonObject overlay(JsonObject base) {
        JsonObject value = new JsonObject();
        base.entrySet().forEach(entry -> value.add(entry.getKey(), entry.getValue()));
        return value;
    }

    /**
     * Record equality across all components decides whether prepare gets a cache hit.
     */
    @Environment(EnvType.CLIENT)
    record State(
            String id, String type, int x, int y, int width, int height, String text,
            String image, String imageFit, ComponentTileRatio tileRatio, boolean cropEnabled,
            int cropX, int cropY, int cropWidth, int cropHeight, int sourceWidth, int sourceHeight,
            String fillColor, int fillOpacity, boolean fillNone, String borderColor,
            boolean borderNone, boolean externalApply
    ) {
        private void write(JsonObject value) {
            value.addProperty("id", id);
            value.addProperty("type", type);
            value.addProperty("x", x);
            value.addProperty("y", y);
            value.addProperty("w", width);
            value.addProperty("h", height);
            value.addProperty("text", text);
            value.addProperty("image", image);
            // The same image value is written under both image and imagePath.
            value.addProperty("imagePath", image);
            value.addProperty("imageFit", imageFit);
            JsonObject crop = new JsonObject();
            crop.addProperty("enabled", cropEnabled);
            // Crop offsets and sizes are clamped to at least 0; the source dimensions are written
            // as given.
            crop.addProperty("x", Math.max(0, cropX));
            crop.addProperty("y", Math.max(0, cropY));
            crop.addProperty("w", Math.max(0, cropWidth));
            crop.addProperty("h", Math.max(0, cropHeight));
            crop.addProperty("sourceW", sourceWidth);
            crop.addProperty("sourceH", sourceHeight);
            value.add("imageCrop", crop);
            tileRatio.write(value);
            value.addProperty("fillColor", fillColor);
            value.addProperty("fillOpacity", fillOpacity);
            value.addProperty("fillNone", fillNone);
            value.addProperty("borderColor", borderColor);
            value.addProperty("borderNone", borderNone);
            value.addProperty("factionMediaApplyPreview", externalApply);
        }
    }
}
