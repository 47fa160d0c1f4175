package net.pelrevel.dce.core.popup;

import com.google.gson.JsonObject;

/**
 * Server-wide rules for popups (popups/policies/*.json): the permission level the popup command
 * needs, whether a command may override a definition's text or timing, how many popups a player
 * may have active and queued, and the longest text and duration a command may send. The policy
 * screen edits it and always writes what {@link #from} makes of the draft, so the ranges below are
 * the ones the screen's boxes clamp to.
 */
public final class PopupPolicy {
    private final JsonObject root;

    private PopupPolicy(JsonObject root) {
        this.root = root;
    }

    public static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("commandPermissionLevel", 2);
        root.addProperty("allowTextOverride", true);
        root.addProperty("allowTimingOverride", true);
        root.addProperty("maxActivePerPlayer", 4);
        root.addProperty("maxQueuedPerPlayer", 16);
        root.addProperty("maxTextLength", 2048);
        root.addProperty("maxDurationTicks", 72000);
        return root;
    }

    /** Normalizes a copy of {@code source}; missing values take the defaults, numbers are clamped. */
    public static PopupPolicy from(JsonObject source) {
        JsonObject root = source == null ? new JsonObject() : source.deepCopy();
        root.addProperty("commandPermissionLevel", clamp(PopupDefinition.integer(root, "commandPermissionLevel", 2), 0, 4));
        root.addProperty("allowTextOverride", PopupDefinition.bool(root, "allowTextOverride", true));
        root.addProperty("allowTimingOverride", PopupDefinition.bool(root, "allowTimingOverride", true));
        root.addProperty("maxActivePerPlayer", clamp(PopupDefinition.integer(root, "maxActivePerPlayer", 4), 1, 32));
        root.addProperty("maxQueuedPerPlayer", clamp(PopupDefinition.integer(root, "maxQueuedPerPlayer", 16), 0, 128));
        root.addProperty("maxTextLength", clamp(PopupDefinition.integer(root, "maxTextLength", 2048), 64, 8192));
        root.addProperty("maxDurationTicks", clamp(PopupDefinition.integer(root, "maxDurationTicks", 72000), 20, 72000));
        return new PopupPolicy(root);
    }

    public JsonObject root() {
        return this.root;
    }

    public boolean allowTextOverride() {
        return PopupDefinition.bool(this.root, "allowTextOverride", true);
    }

    public boolean allowTimingOverride() {
        return PopupDefinition.bool(this.root, "allowTimingOverride", true);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
