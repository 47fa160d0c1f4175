package net.pelrevel.dce.core.teleporter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The picture of a teleporter category or destination: either an item (id, count, size in
 * pixels) or an image file with its fit, optional crop and source size. Stored under "iconMedia";
 * older sets kept only an item id under "icon", which is still read.
 */
public record TeleporterMedia(String mode, String image, String imageFit, boolean cropEnabled,
                              int cropX, int cropY, int cropW, int cropH, int sourceW, int sourceH,
                              String itemId, int itemCount, int itemSize) {
    public TeleporterMedia {
        mode = "item".equals(mode) ? "item" : "image";
        image = image == null ? "" : image.trim();
        imageFit = "contain".equals(imageFit) ? "contain" : "stretch";
        cropX = Math.max(0, cropX);
        cropY = Math.max(0, cropY);
        cropW = Math.max(0, cropW);
        cropH = Math.max(0, cropH);
        sourceW = Math.max(0, sourceW);
        sourceH = Math.max(0, sourceH);
        itemId = itemId == null ? "" : itemId.trim();
        itemCount = Math.max(1, Math.min(999, itemCount));
        itemSize = Math.max(8, Math.min(256, itemSize));
    }

    /** No picture: image mode without an image. */
    public static TeleporterMedia empty() {
        return new TeleporterMedia("image", "", "stretch", false, 0, 0, 0, 0, 0, 0, "", 1, 16);
    }

    /**
     * Reads the media object under {@code key}; without one, a legacy item id under
     * {@code legacyKey} becomes item media. Anything else is empty.
     */
    public static TeleporterMedia from(JsonObject owner, String key, String legacyKey) {
        if (owner == null) return empty();
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonObject()) {
            JsonObject media = value.getAsJsonObject();
            return new TeleporterMedia(
                    TeleporterDocument.string(media, "mode", "image"),
                    TeleporterDocument.string(media, "image", ""),
                    TeleporterDocument.string(media, "imageFit", "stretch"),
                    TeleporterDocument.bool(media, "cropEnabled", false),
                    TeleporterDocument.integer(media, "cropX", 0),
                    TeleporterDocument.integer(media, "cropY", 0),
                    TeleporterDocument.integer(media, "cropW", 0),
                    TeleporterDocument.integer(media, "cropH", 0),
                    TeleporterDocument.integer(media, "sourceW", 0),
                    TeleporterDocument.integer(media, "sourceH", 0),
                    TeleporterDocument.string(media, "itemId", ""),
                    TeleporterDocument.integer(media, "itemCount", 1),
                    TeleporterDocument.integer(media, "itemSize", 16));
        }
        String legacyItem = legacyKey == null ? "" : TeleporterDocument.string(owner, legacyKey, "");
        if (!legacyItem.isBlank()) {
            return new TeleporterMedia("item", "", "stretch", false, 0, 0, 0, 0, 0, 0, legacyItem, 1, 16);
        }
        return empty();
    }

    /** True when there is nothing to draw. */
    public boolean emptyValue() {
        return "item".equals(mode) ? itemId.isBlank() : image.isBlank();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("mode", mode);
        json.addProperty("image", image);
        json.addProperty("imageFit", imageFit);
        json.addProperty("cropEnabled", cropEnabled);
        json.addProperty("cropX", cropX);
        json.addProperty("cropY", cropY);
        json.addProperty("cropW", cropW);
        json.addProperty("cropH", cropH);
        json.addProperty("sourceW", sourceW);
        json.addProperty("sourceH", sourceH);
        json.addProperty("itemId", itemId);
        json.addProperty("itemCount", itemCount);
        json.addProperty("itemSize", itemSize);
        return json;
    }
}
