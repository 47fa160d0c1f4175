/*
 * Chooses a readable name for an ItemStack. It tries, in order: the CUSTOM_NAME component, a
 * legacy display.Name inside custom data, the hover name, and a name built from a gun, ammo or
 * magazine id in custom data. The id-based name wins over the hover name only when the hover name
 * looks poor. Registry-style ids are turned into spaced, capitalised words by humanizeId. The
 * caller's fallback is the last resort, and "Item" is used when that is blank.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

final class ItemDisplayNameResolver {
    private ItemDisplayNameResolver() {
    }

    /**
     * The fallback is trimmed once here and then used both for judging the hover name and as the
     * final answer. A null or empty stack goes straight to the fallback.
     */
    static String displayName(ItemStack stack, String fallback) {
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (stack == null || stack.isEmpty()) {
            return fallbackName(cleanFallback);
        }

        // The tag is read twice, for the legacy display name and for the data-driven id. It may be
        // null when the stack has no custom data.
        CompoundTag tag = customData(stack);
        String customName = componentDisplayName(stack);
        if (customName.isBlank()) {
            customName = customDisplayName(tag);
        }
        if (!customName.isBlank()) {
            return customName;
        }

        String hoverName = "";
        try {
            // Any runtime exception from getHoverName leaves hoverName empty, so the id-based name
            // or the fallback is used.
            hoverName = stack.getHoverName().getString();
        } catch (RuntimeException ignored) {
        }
        String dataName = dataDrivenName(tag);
        // Example: fallback "example:rifle_gun", hover name "Rifle Gun", GunId set.
        // humanizeId(fallback) is "Rifle GUN", which matches ignoring case, so the hover name
        // counts as poor and the GunId name is returned.
        if (!dataName.isBlank() && poorHoverName(hoverName, cleanFallback)) {
            return dataName;
        }
        if (hoverName != null && !hoverName.isBlank()) {
            return hoverName;
        }
        if (!dataName.isBlank()) {
            return dataName;
        }
        return fallbackName(cleanFallback);
    }

    private static CompoundTag customData(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null || data.isEmpty() ? null : data.copyTag();
    }

    private static String componentDisplayName(ItemStack stack) {
        try {
            Component customName = stack.get(DataComponents.CUSTOM_NAME);
            return customName == null ? "" : customName.getString().trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Reads display.Name only when it is stored as a string inside a compound "display" tag. The
     * text may be JSON or plain.
     */
    private static String customDisplayName(CompoundTag tag) {
        if (tag == null || !tag.contains("display", Tag.TAG_COMPOUND)) {
            return "";
        }
        CompoundTag display = tag.getCompound("display");
        if (display == null || !display.contains("Name", Tag.TAG_STRING)) {
            return "";
        }
        return readableText(display.getString("Name"));
    }

    /**
     * Keys are tried in the order listed, so a gun id beats an ammo id, and an ammo id beats a
     * magazine id.
     */
    private static String dataDrivenName(CompoundTag tag) {
        String id = firstString(tag,
                "GunId", "gunId", "gun_id",
                "AmmoId", "ammoId", "ammo_id",
                "MagazineId", "magazineId", "magazine_id"
        );
        return humanizeId(id);
    }

    /**
     * Skips keys whose value is missing, not a string, or blank after trimming.
     */
    private static String firstString(CompoundTag tag, String... keys) {
        if (tag == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (key == null || !tag.contains(key, Tag.TAG_STRING)) {
                continue;
            }
            String value = tag.getString(key).trim();
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * A hover name counts as poor when it is blank or shaped like namespace:path. It also counts
     * as poor when it equals the fallback ignoring case, in raw, path-only or humanised form.
     */
    private static boolean poorHoverName(String hoverName, String fallback) {
        String cleanHover = hoverName == null ? "" : hoverName.trim();
        if (cleanHover.isBlank() || looksLikeRegistryId(cleanHover)) {
            return true;
        }
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (cleanFallback.isBlank()) {
            return false;
        }
        String fallbackPath = stripNamespace(cleanFallback);
        return cleanHover.equalsIgnoreCase(cleanFallback)
                || cleanHover.equalsIgnoreCase(fallbackPath)
                || cleanHover.equalsIgnoreCase(humanizeId(cleanFallback))
                || cleanHover.equalsIgnoreCase(humanizeId(fallbackPath));
    }

    /**
     * Only lowercase letters, digits, "_", "." and "-" are allowed, with "/" also allowed after
     * the colon. "minecraft:stone" matches; "Stone" and "Minecraft:Stone" do not.
     */
    private static boolean looksLikeRegistryId(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            return false;
        }
        return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    private static String fallbackName(String fallback) {
        String clean = fallback == null ? "" : fallback.trim();
        if (clean.isBlank()) {
            return "Item";
        }
        return looksLikeRegistryId(clean) ? humanizeId(clean) : clean;
    }

    /**
     * Example: "example:ak47_mag" loses its namespace to give "ak47_mag". Then "_" becomes a
     * space, and the words become "AK47" and "MAG", giving "AK47 MAG".
     */
    private static String humanizeId(String value) {
        String clean = stripNamespace(value);
        // Backslashes are first turned into "/", so that each run of "_", ".", "/" or "-"
        // collapses into a single space.
        clean = clean.replace('\\', '/').replaceAll("[_./-]+", " ").trim();
        if (clean.isBlank()) {
            return "";
        }
        String[] words = clean.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(humanizeWord(word));
        }
        return out.toString();
    }

    private static String humanizeWord(String word) {
        String clean = word == null ? "" : word.trim();
        if (clean.isBlank()) {
            return "";
        }
        // A word of up to four characters containing a digit is upper-cased, as is an
        // all-lowercase word of up to three letters. Any other word only has its first character
        // capitalised, and the rest is kept as is.
        if (clean.length() <= 4 && clean.matches(".*\\d.*")) {
            return clean.toUpperCase(Locale.ROOT);
        }
        if (clean.length() <= 3 && clean.matches("[a-z]+")) {
            return clean.toUpperCase(Locale.ROOT);
        }
        return Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    /**
     * Keeps the text after the first colon. If nothing follows the colon, as in "a:", the whole
     * string is kept.
     */
    private static String stripNamespace(String value) {
        String clean = value == null ? "" : value.trim();
        int colon = clean.indexOf(':');
        return colon >= 0 && colon + 1 < clean.length() ? clean.substring(colon + 1) : clean;
    }

    /**
     * JSON text is tried first. If parsing throws or yields blank text, one pair of matching outer
     * double or single quotes is stripped. Otherwise the trimmed raw text is returned.
     */
    private static String readableText(String raw) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isBlank()) {
            return "";
        }
        try {
            JsonElement element = JsonParser.parseString(clean);
            String parsed = readableJsonText(element).trim();
            if (!parsed.isBlank()) {
                return parsed;
            }
        } catch (RuntimeException ignored) {
        }
        if ((clean.startsWith("\"") && clean.endsWith("\"")) || (clean.startsWith("'") && clean.endsWith("'"))) {
            return clean.substring(1, clean.length() - 1).trim();
        }
        return clean;
    }

    /**
     * Primitives give their string value, and arrays concatenate their children. Objects use
     * "text", or else a humanised "translate" key, followed by the "extra" children. Example:
     * {"text":"Iron ","extra":[{"text":"Blade"}]} gives "Iron Blade". A translate key
     * "item.example.iron_blade" gives "Item Example Iron Blade".
     */
    private static String readableJsonText(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        if (element.isJsonArray()) {
            StringBuilder out = new StringBuilder();
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                out.append(readableJsonText(child));
            }
            return out.toString();
        }
        if (!element.isJsonObject()) {
            return "";
        }

        JsonObject object = element.getAsJsonObject();
        StringBuilder out = new StringBuilder();
        if (object.has("text")) {
            out.append(object.get("text").getAsString());
        } else if (object.has("translate")) {
            out.append(humanizeId(object.get("translate").getAsString()));
        }
        if (object.has("extra") && object.get("extra").isJsonArray()) {
            for (JsonElement child : object.getAsJsonArray("extra")) {
                out.append(readableJsonText(child));
            }
        }
        return out.toString();
    }
}
