package net.pelrevel.dce.core.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.pelrevel.dce.core.stat.StatSetDefinition;

/**
 * The item editor's shared settings (items/settings.json): the item categories with the carrier
 * (item behaviour) each one uses, the rarities with their name colour, and the tooltip format —
 * whether stat sections show, the line formats, and the order of the tooltip sections. Parsing
 * normalizes: entries without an id are dropped, duplicate ids keep the first, and empty lists
 * get the defaults back, so a settings file can never leave the editor without a category.
 */
public final class ItemEditorSettings {
    public static final String FORMAT = "dochi_rpg_maker.item_editor_settings";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<String> CARRIERS = List.of("generic", "weapon", "helmet", "chestplate", "leggings", "boots", "consumable");
    private static final List<String> SECTIONS = List.of("lore", "requirements", "attributes", "bonuses", "scaling");

    private final JsonObject root;

    private ItemEditorSettings(JsonObject root) {
        this.root = normalize(root == null ? new JsonObject() : root.deepCopy());
    }

    public static ItemEditorSettings defaults() {
        JsonObject root = new JsonObject();
        JsonArray categories = new JsonArray();
        categories.add(category("generic", "Generic", "generic"));
        categories.add(category("weapon", "Weapon", "weapon"));
        categories.add(category("helmet", "Helmet", "helmet"));
        categories.add(category("chestplate", "Chestplate", "chestplate"));
        categories.add(category("leggings", "Leggings", "leggings"));
        categories.add(category("boots", "Boots", "boots"));
        categories.add(category("consumable", "Consumable", "consumable"));
        root.add("categories", categories);
        JsonArray rarities = new JsonArray();
        rarities.add(rarity("common", "Common", "#D8DDE8"));
        rarities.add(rarity("uncommon", "Uncommon", "#A7FF70"));
        rarities.add(rarity("rare", "Rare", "#5CA8FF"));
        rarities.add(rarity("epic", "Epic", "#C77DFF"));
        rarities.add(rarity("legendary", "Legendary", "#FFB45C"));
        root.add("rarities", rarities);
        return new ItemEditorSettings(root);
    }

    /** Null for blank text, malformed JSON or a non-object; errors are not thrown. */
    public static ItemEditorSettings fromJson(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed != null && parsed.isJsonObject() ? new ItemEditorSettings(parsed.getAsJsonObject()) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static JsonObject category(String id, String name, String carrier) {
        JsonObject category = new JsonObject();
        category.addProperty("id", cleanId(id));
        category.addProperty("name", name == null ? "" : name.trim());
        category.addProperty("carrier", normalizeCarrier(carrier));
        return category;
    }

    public static JsonObject rarity(String id, String name, String color) {
        JsonObject rarity = new JsonObject();
        rarity.addProperty("id", cleanId(id));
        rarity.addProperty("name", name == null ? "" : name.trim());
        rarity.addProperty("color", color == null || color.isBlank() ? "#D8DDE8" : color.trim());
        return rarity;
    }

    /** A copy; edits by the caller do not change these settings. */
    public JsonObject root() {
        return root.deepCopy();
    }

    public String toJson() {
        return GSON.toJson(root);
    }

    public JsonArray categories() {
        return root.getAsJsonArray("categories").deepCopy();
    }

    public JsonArray rarities() {
        return root.getAsJsonArray("rarities").deepCopy();
    }

    public JsonObject tooltip() {
        return root.getAsJsonObject("tooltip").deepCopy();
    }

    /** The carrier a category uses; the given fallback for an unknown category. */
    public String carrierFor(String categoryId, String fallback) {
        JsonObject category = find(root.getAsJsonArray("categories"), categoryId);
        return category == null ? (fallback == null ? "generic" : fallback) : StatSetDefinition.string(category, "carrier", "generic");
    }

    /** The rarity entry (id, name, color); an unknown id gets a plain entry of that id. */
    public JsonObject rarityFor(String rarityId) {
        JsonObject rarity = find(root.getAsJsonArray("rarities"), rarityId);
        return rarity == null ? rarity(rarityId, rarityId, "#D8DDE8") : rarity.deepCopy();
    }

    private static JsonObject find(JsonArray values, String id) {
        String clean = cleanId(id);
        for (JsonElement value : values) {
            if (value.isJsonObject() && clean.equals(StatSetDefinition.string(value.getAsJsonObject(), "id", ""))) {
                return value.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject normalize(JsonObject root) {
        root.addProperty("format", FORMAT);
        root.add("categories", entries(root, "categories", true));
        root.add("rarities", entries(root, "rarities", false));
        JsonObject tooltip = StatSetDefinition.object(root, "tooltip");
        JsonObject cleanTooltip = new JsonObject();
        cleanTooltip.addProperty("showStats", StatSetDefinition.bool(tooltip, "showStats", true));
        cleanTooltip.addProperty("requirementFormat", StatSetDefinition.string(tooltip, "requirementFormat", "{stat}: {required}"));
        cleanTooltip.addProperty("bonusFormat", StatSetDefinition.string(tooltip, "bonusFormat", "{stat}: +{amount}"));
        cleanTooltip.addProperty("scalingFormat", StatSetDefinition.string(tooltip, "scalingFormat", "{stat}: +{per_point} {attribute}/point"));
        // Known sections in the authored order, each once; sections the file leaves out follow in
        // the default order, so no section can be lost from the tooltip.
        JsonArray order = new JsonArray();
        Set<String> seen = new HashSet<>();
        JsonElement authored = tooltip.get("sectionOrder");
        if (authored != null && authored.isJsonArray()) {
            for (JsonElement value : authored.getAsJsonArray()) {
                String name = value.isJsonPrimitive() ? value.getAsString().trim().toLowerCase(Locale.ROOT) : "";
                if (SECTIONS.contains(name) && seen.add(name)) order.add(name);
            }
        }
        for (String section : SECTIONS) if (seen.add(section)) order.add(section);
        cleanTooltip.add("sectionOrder", order);
        root.add("tooltip", cleanTooltip);
        return root;
    }

    private static JsonArray entries(JsonObject root, String key, boolean categories) {
        JsonArray result = new JsonArray();
        Set<String> ids = new HashSet<>();
        JsonElement raw = root.get(key);
        if (raw != null && raw.isJsonArray()) {
            for (JsonElement value : raw.getAsJsonArray()) {
                if (!value.isJsonObject()) continue;
                JsonObject entry = value.getAsJsonObject();
                String id = cleanId(StatSetDefinition.string(entry, "id", ""));
                if (id.isBlank() || !ids.add(id)) continue;
                String name = StatSetDefinition.string(entry, "name", id);
                result.add(categories
                        ? category(id, name, StatSetDefinition.string(entry, "carrier", "generic"))
                        : rarity(id, name, StatSetDefinition.string(entry, "color", "#D8DDE8")));
            }
        }
        // The defaults themselves are never empty, so building them does not come back here.
        return result.isEmpty() ? defaultsFor(key) : result;
    }

    private static JsonArray defaultsFor(String key) {
        return key.equals("categories") ? defaults().root.getAsJsonArray("categories").deepCopy()
                : defaults().root.getAsJsonArray("rarities").deepCopy();
    }

    private static String normalizeCarrier(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return CARRIERS.contains(clean) ? clean : "generic";
    }

    private static String cleanId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
