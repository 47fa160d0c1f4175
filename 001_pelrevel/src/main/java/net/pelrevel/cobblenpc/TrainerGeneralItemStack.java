/*
 * Holds one general-inventory item as an id, a quantity and optional component data (JSON and SNBT
 * text), normalized in the compact constructor and saved to and loaded from NBT. The id is
 * lowercased and given the minecraft namespace when it has none. The quantity is kept within
 * 1..99. The JSON is reparsed into compact object form, with "{}" as the fallback. When NBT keys
 * are missing, fromNbt uses the same defaults as the shorter constructors.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public record TrainerGeneralItemStack(String itemId, int quantity, String componentsJson, String componentsSnbt) {
    public static final int MAX_QUANTITY = 99;
    public static final int MAX_COMPONENTS_JSON_LENGTH = 8192;

    public TrainerGeneralItemStack {
        itemId = normalizeItemId(itemId);
        // Clamps the quantity, so 0 becomes 1 and 150 becomes 99.
        quantity = Math.max(1, Math.min(MAX_QUANTITY, quantity));
        componentsJson = normalizeComponents(componentsJson);
        // The SNBT text is only trimmed, never parsed, and text over the limit throws instead of
        // being cut like the JSON.
        componentsSnbt = componentsSnbt == null ? "" : componentsSnbt.trim();
        if (componentsSnbt.length() > MAX_COMPONENTS_JSON_LENGTH) {
            throw new IllegalArgumentException("Item components exceed storage limit");
        }
    }

    public TrainerGeneralItemStack(String itemId, int quantity, String componentsJson) {
        this(itemId, quantity, componentsJson, "");
    }

    public TrainerGeneralItemStack(String itemId, int quantity) {
        this(itemId, quantity, "{}");
    }

    public JsonObject components() {
        // Reparses the stored string on each call, so every caller gets a separate JsonObject.
        return JsonParser.parseString(componentsJson).getAsJsonObject();
    }

    public boolean hasComponents() {
        // True when there is SNBT text or when the JSON object has at least one entry.
        return !componentsSnbt.isBlank() || !components().entrySet().isEmpty();
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("ItemId", itemId);
        nbt.putInt("Quantity", quantity);
        if (hasComponents()) {
            nbt.putString("ComponentsJson", componentsJson);
        }
        if (!componentsSnbt.isBlank()) {
            nbt.putString("ComponentsSnbt", componentsSnbt);
        }
        return nbt;
    }

    public static TrainerGeneralItemStack fromNbt(CompoundTag nbt) {
        if (nbt == null) {
            // A null tag yields a single air stack instead of failing.
            return new TrainerGeneralItemStack("minecraft:air", 1);
        }
        return new TrainerGeneralItemStack(
                nbt.getString("ItemId"),
                nbt.getInt("Quantity"),
                nbt.contains("ComponentsJson") ? nbt.getString("ComponentsJson") : "{}",
                nbt.contains("ComponentsSnbt") ? nbt.getString("ComponentsSnbt") : ""
        );
    }

    private static String normalizeItemId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) return "minecraft:air";
        // Lowercases before adding the namespace, so " Stone " becomes "minecraft:stone".
        if (!clean.contains(":")) clean = "minecraft:" + clean;
        return clean.length() <= 128 ? clean : clean.substring(0, 128);
    }

    private static String normalizeComponents(String value) {
        String clean = value == null || value.isBlank() ? "{}" : value.trim();
        // An object longer than the limit loses its closing brace, fails to parse below, and is
        // stored as "{}".
        if (clean.length() > MAX_COMPONENTS_JSON_LENGTH) clean = clean.substring(0, MAX_COMPONENTS_JSON_LENGTH);
        try {
            JsonElement parsed = JsonParser.parseString(clean);
            // Arrays, numbers and other non-object JSON also collapse to "{}".
            return parsed.isJsonObject() ? parsed.getAsJsonObject().toString() : "{}";
        } catch (RuntimeException ignored) {
            return "{}";
        }
    }
}
