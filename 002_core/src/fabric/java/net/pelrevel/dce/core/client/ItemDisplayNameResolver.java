/*
 * Picks the most readable name for an item stack for client display. displayName tries sources in
 * this order: an explicit name component, then a display.Name string in the stack's custom data,
 * then an id-based name from gun, ammo or magazine keys in that data, then the hover name, and
 * finally the caller's fallback. The helpers turn registry-style ids and JSON text into
 * title-cased words. Each step tolerates null input and swallows runtime exceptions, returning an
 * empty string so that the next source is tried.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

@Environment(value = EnvType.CLIENT)
final class ItemDisplayNameResolver {
	private ItemDisplayNameResolver() {
	}

	/**
	 * The id-based name beats the hover name only when the hover name is poor. For example, with
	 * fallback "dce:rifle", hover name "Rifle" and GunId "ak_47", the hover name matches the
	 * fallback path, so the result is "AK 47".
	 */
	static String displayName(class_1799 stack, String fallback) {
		String cleanFallback = fallback == null ? "" : fallback.trim();
		if (stack == null || stack.method_7960()) {
			return fallbackName(cleanFallback);
		}
		class_2487 tag = customData(stack);
		String customName = componentDisplayName(stack);
		if (customName.isBlank()) {
			customName = customDisplayName(tag);
		}
		if (!customName.isBlank()) {
			return customName;
		}
		String hoverName = "";
		// Failures while building the hover name are ignored, so the method can still fall back to
		// the other sources.
		try {
			hoverName = stack.method_7964().getString();
		} catch (RuntimeException ignored) {
		}
		String dataName = dataDrivenName(tag);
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

	private static class_2487 customData(class_1799 stack) {
		if (stack == null || stack.method_7960()) {
			return null;
		}
		// Null when the component is missing or the check on it holds, so the readers below skip
		// the tag in both cases.
		class_9279 data = (class_9279) stack.method_57824(class_9334.field_49628);
		return data == null || data.method_57458() ? null : data.method_57461();
	}

	private static String componentDisplayName(class_1799 stack) {
		try {
			class_2561 customName = (class_2561) stack.method_57824(class_9334.field_49631);
			return customName == null ? "" : customName.getString().trim();
		} catch (RuntimeException ignored) {
			return "";
		}
	}

	private static String customDisplayName(class_2487 tag) {
		if (tag == null || !tag.method_10573("display", 10)) {
			return "";
		}
		class_2487 display = tag.method_10562("display");
		return display != null && display.method_10573("Name", 8) ? ItemDisplayNameResolver.readableText(display.method_10558("Name")) : "";
	}

	private static String dataDrivenName(class_2487 tag) {
		// Keys are tried in order and the first non-blank string wins, so a gun id takes
		// precedence over ammo and magazine ids.
		String id = firstString(tag, "GunId", "gunId", "gun_id", "AmmoId", "ammoId", "ammo_id", "MagazineId", "magazineId", "magazine_id");
		return ItemDisplayNameResolver.humanizeId(id);
	}

	private static String firstString(class_2487 tag, String ... keys) {
		if (tag == null || keys == null) {
			return "";
		}
		for (String key : keys) {
			if (key == null || !tag.method_10573(key, 8)) continue;
			String value = tag.method_10558(key).trim();
			if (value.isBlank()) continue;
			return value;
		}
		return "";
	}

	/**
	 * A hover name counts as poor when it is blank, shaped like a namespaced registry id, or
	 * equal, ignoring case, to the fallback, the fallback's path, or either of those humanized.
	 */
	private static boolean poorHoverName(String hoverName, String fallback) {
		String cleanHover = hoverName == null ? "" : hoverName.trim();
		if (cleanHover.isBlank()) {
			return true;
		}
		if (ItemDisplayNameResolver.looksLikeRegistryId(cleanHover)) {
			return true;
		}
		String cleanFallback = fallback == null ? "" : fallback.trim();
		if (cleanFallback.isBlank()) {
			return false;
		}
		String fallbackPath = ItemDisplayNameResolver.stripNamespace(cleanFallback);
		return cleanHover.equalsIgnoreCase(cleanFallback) || cleanHover.equalsIgnoreCase(fallbackPath) || cleanHover.equalsIgnoreCase(ItemDisplayNameResolver.humanizeId(cleanFallback)) || cleanHover.equalsIgnoreCase(ItemDisplayNameResolver.humanizeId(fallbackPath));
	}

	private static boolean looksLikeRegistryId(String value) {
		String clean = value == null ? "" : value.trim();
		if (clean.isBlank()) {
			return false;
		}
		// Needs a lowercase namespace and path around exactly one colon. For example, "dce:ak_47"
		// matches but "Dce:AK" does not.
		return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
	}

	private static String fallbackName(String fallback) {
		String clean = fallback == null ? "" : fallback.trim();
		if (clean.isBlank()) {
			// Last resort when neither the stack nor the fallback gives a name.
			return "Item";
		}
		return ItemDisplayNameResolver.looksLikeRegistryId(clean) ? ItemDisplayNameResolver.humanizeId(clean) : clean;
	}

	private static String humanizeId(String value) {
		String clean = ItemDisplayNameResolver.stripNamespace(value);
		// Backslashes become slashes, then each run of underscores, dots, slashes or hyphens
		// becomes one space. For example, "dce:ak_47" becomes "ak 47" and then "AK 47".
		clean = clean.replace('\\', '/').replaceAll("[_./-]+", " ").trim();
		if (clean.isBlank()) {
			return "";
		}
		String[] words = clean.split("\\s+");
		StringBuilder out = new StringBuilder();
		for (String word : words) {
			if (word.isBlank()) continue;
			if (out.length() > 0) {
				out.append(' ');
			}
			out.append(ItemDisplayNameResolver.humanizeWord(word));
		}
		return out.toString();
	}

	private static String humanizeWord(String word) {
		String clean = word == null ? "" : word.trim();
		if (clean.isBlank()) {
			return "";
		}
		// Two kinds of short word are upper-cased: words of up to four characters that contain a
		// digit, such as "m4a1", and lowercase letter-only words of up to three letters, such as
		// "smg". Every other word only gets its first character capitalised.
		if (clean.length() <= 4 && clean.matches(".*\\d.*")) {
			return clean.toUpperCase(Locale.ROOT);
		}
		if (clean.length() <= 3 && clean.matches("[a-z]+")) {
			return clean.toUpperCase(Locale.ROOT);
		}
		return Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
	}

	private static String stripNamespace(String value) {
		String clean = value == null ? "" : value.trim();
		int colon = clean.indexOf(58);
		// Splits at the first colon. A value whose first colon is its last character, such as
		// "dce:", is returned whole, so the result is not empty just because the path is.
		return colon >= 0 && colon + 1 < clean.length() ? clean.substring(colon + 1) : clean;
	}

	private static String readableText(String raw) {
		String clean = raw == null ? "" : raw.trim();
		if (clean.isBlank()) {
			return "";
		}
		try {
			// Name strings may be stored as JSON text. A parse failure or a blank result drops
			// through to stripping one pair of matching outer quotes.
			JsonElement element = JsonParser.parseString(clean);
			String parsed = ItemDisplayNameResolver.readableJsonText(element).trim();
			if (!parsed.isBlank()) {
				return parsed;
			}
		} catch (RuntimeException ignored) {
		}
		if (clean.startsWith("\"") && clean.endsWith("\"") || clean.startsWith("'") && clean.endsWith("'")) {
			return clean.substring(1, clean.length() - 1).trim();
		}
		return clean;
	}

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
				out.append(ItemDisplayNameResolver.readableJsonText(child));
			}
			return out.toString();
		}
		if (!element.isJsonObject()) {
			return "";
		}
		JsonObject object = element.getAsJsonObject();
		StringBuilder out = new StringBuilder();
		// A text value wins over a translate key. The key is humanized rather than looked up, so
		// "item.dce.rifle" becomes "Item DCE Rifle". Extra children are then appended in order
		// after it.
		if (object.has("text")) {
			out.append(object.get("text").getAsString());
		} else if (object.has("translate")) {
			out.append(ItemDisplayNameResolver.humanizeId(object.get("translate").getAsString()));
		}
		if (object.has("extra") && object.get("extra").isJsonArray()) {
			for (JsonElement child : object.getAsJsonArray("extra")) {
				out.append(ItemDisplayNameResolver.readableJsonText(child));
			}
		}
		return out.toString();
	}
}
