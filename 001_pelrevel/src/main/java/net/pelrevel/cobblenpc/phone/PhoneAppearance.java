/*
 * Holds a phone's skin mode and custom profile path: it validates changes from JSON input, falls
 * back to a fixed default when stored data is invalid, and writes both fields back out as JSON.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonObject;

import java.util.List;

public record PhoneAppearance(String mode, String customProfile) {
    public static PhoneAppearance defaults() {
        return new PhoneAppearance("phone", "cobble_npc:phone_ui/dochi.json");
    }

    public static PhoneAppearance change(JsonObject input, boolean administrator) {
        // The permission check runs before any field of the input is read.
        if(!administrator) throw new SecurityException("phone_ui_permission");
        String mode = PhoneProfile.text(input, "mode", 24);
        if(!List.of("phone", "drm", "custom").contains(mode))
            throw new IllegalArgumentException("skin_mode");
        return new PhoneAppearance(mode, PhoneUiTheme.profile(PhoneProfile.text(input, "customProfile", 256)));
    }

    public static PhoneAppearance read(JsonObject input) {
        // Any rejected field discards the whole input, not just that field.
        try { return change(input, true); } catch (RuntimeException invalid) { return defaults(); }
    }

    public JsonObject json() {
        JsonObject data = new JsonObject();
        data.addProperty("mode", mode);
        data.addProperty("customProfile", customProfile);
        return data;
    }
}
