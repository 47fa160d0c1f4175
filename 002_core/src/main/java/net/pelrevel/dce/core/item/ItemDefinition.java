/*
 * Holds one item definition as a JSON object and keeps it in a canonical shape. The private
 * constructor deep-copies the given object and runs clamp, which rewrites each known field to a
 * valid value. It normalizes ids, replaces unknown carriers, slots and operations with defaults,
 * clamps numbers, and deduplicates and trims the lists. Accessors read fields with fallbacks,
 * while the array accessors hand out the live arrays so callers can edit them. clamp runs again in
 * root() and toJson(), so such edits are normalized before the data leaves the object.
 */
package net.pelrevel.dce.core.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.pelrevel.dce.core.stat.StatSetDefinition;

public final class ItemDefinition {
    public static final String FORMAT = "dochi_rpg_maker.item_definition";
    public static final int VERSION = 1;
    /**
     * Pretty printing applies only to toJson output.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * These names also choose the carrier item in DrmItemStackFactory; "generic" is the fallback
     * for anything else.
     */
    private static final Set<String> CARRIERS = Set.of(
            "generic", "weapon", "helmet", "chestplate", "leggings", "boots", "consumable");
    private static final Set<String> SLOTS = Set.of("any", "mainhand", "offhand", "head", "chest", "legs", "feet");
    private static final Set<String> OPERATIONS = Set.of("add", "multiply_base", "multiply_total");

    /**
     * root() and toJson() expose this only as a copy or as text, but the array accessors expose
     * its live arrays.
     */
    private final JsonObject root;

    private ItemDefinition(JsonObject root) {
        // A null object starts empty, and clamp then fills in each required field, so even an
        // empty object becomes a generic item with the id "unnamed_item".
        this.root = root == null ? new JsonObject() : root.deepCopy();
        clamp();
    }

    public static ItemDefinition create(String id, String displayName, String carrier) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("version", VERSION);
        root.addProperty("id", StatSetDefinition.normalizeId(id));
        root.addProperty("displayName", clean(displayName));
        root.addProperty("displayNameTranslationKey", false);
        root.addProperty("templateItem", "");
        root.addProperty("carrier", normalizeCarrier(carrier));
        root.addProperty("category", normalizeUserId(carrier, "generic"));
        root.addProperty("statSet", "");
        root.addProperty("enabled", true);
        root.addProperty("maxStackSize", 1);
        root.addProperty("rarity", "common");
        root.addProperty("foil", false);
        root.add("lore", new JsonArray());
        root.add("requirements", new JsonArray());
        root.add("statBonuses", new JsonArray());
        root.add("attributeModifiers", new JsonArray());
        root.add("scaling", new JsonArray());
        JsonObject tooltip = new JsonObject();
        tooltip.addProperty("showStats", true);
        root.add("tooltip", tooltip);
        JsonObject durability = new JsonObject();
        durability.addProperty("max", 0);
        durability.addProperty("unbreakable", false);
        root.add("durability", durability);
        return new ItemDefinition(root);
    }

    public static ItemDefinition defaults() {
        ItemDefinition definition = create("training_sword", "Training Sword", "weapon");
        JsonObject attack = new JsonObject();
        attack.addProperty("attribute", "minecraft:generic.attack_damage");
        attack.addProperty("amount", 4.0D);
        attack.addProperty("operation", "add");
        attack.addProperty("slot", "mainhand");
        // attributeModifiers() returns the live array, so the entry is added to the definition
        // itself; the clamp call that follows normalizes it.
        definition.attributeModifiers().add(attack);
        definition.clamp();
        return definition;
    }

    public static ItemDefinition fromJson(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            // Any parse failure, or a top level that is not an object such as an array or a bare
            // string, gives null instead of throwing.
            return parsed != null && parsed.isJsonObject() ? new ItemDefinition(parsed.getAsJsonObject()) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public String id() {
        return StatSetDefinition.string(root, "id", "");
    }

    public String displayName() {
        return StatSetDefinition.string(root, "displayName", id());
    }

    public boolean displayNameTranslationKey() {
        return StatSetDefinition.bool(root, "displayNameTranslationKey", false);
    }

    public String templateItem() {
        return StatSetDefinition.string(root, "templateItem", "");
    }

    public String carrier() {
        return StatSetDefinition.string(root, "carrier", "generic");
    }

    public String category() {
        return StatSetDefinition.string(root, "category", "generic");
    }

    public String rarity() {
        return StatSetDefinition.string(root, "rarity", "common");
    }

    public String statSet() {
        return StatSetDefinition.string(root, "statSet", "");
    }

    public boolean showStatsInTooltip() {
        return StatSetDefinition.bool(StatSetDefinition.object(root, "tooltip"), "showStats", true);
    }

    public boolean enabled() {
        return StatSetDefinition.bool(root, "enabled", true);
    }

    public int maxStackSize() {
        // clamp has already stored a value in 1..64, and 1 for any carrier other than generic and
        // consumable.
        return StatSetDefinition.integer(root, "maxStackSize", 1);
    }

    /**
     * How much of its bonuses an item still gives while its stat requirements are unmet:
     * "requirementFailurePenaltyPercent" (0..100, default 100) is the part taken away, so the
     * default 100 gives 0 and 25 gives 0.75.
     */
    public double unmetRequirementPerformanceMultiplier() {
        return 1.0D - clamp(StatSetDefinition.integer(root, "requirementFailurePenaltyPercent", 100), 0, 100) / 100.0D;
    }

    public JsonArray lore() {
        return array("lore");
    }

    public JsonArray requirements() {
        return array("requirements");
    }

    public JsonArray statBonuses() {
        return array("statBonuses");
    }

    public JsonArray attributeModifiers() {
        return array("attributeModifiers");
    }

    public JsonArray scaling() {
        return array("scaling");
    }

    public JsonObject root() {
        // clamp runs first so that edits made through the array accessors are normalized before
        // the copy is taken; the copy keeps callers such as hydrate from changing this definition.
        clamp();
        return root.deepCopy();
    }

    public String toJson() {
        clamp();
        return GSON.toJson(root);
    }

    /**
     * Returns the live array stored in the root, so the caller's changes persist; a missing or
     * non-array value is first replaced with a new empty array, which also changes the root.
     */
    private JsonArray array(String key) {
        JsonElement value = root.get(key);
        if (value != null && value.isJsonArray()) {
            return value.getAsJsonArray();
        }
        JsonArray result = new JsonArray();
        root.add(key, result);
        return result;
    }

    private void clamp() {
        // Format and version are rewritten whatever the input declared.
        root.addProperty("format", FORMAT);
        root.addProperty("version", VERSION);
        String id = StatSetDefinition.normalizeId(StatSetDefinition.string(root, "id", ""));
        // A blank id becomes "unnamed_item", and a blank display name then falls back to that id.
        root.addProperty("id", id.isBlank() ? "unnamed_item" : id);
        String name = clean(StatSetDefinition.string(root, "displayName", ""));
        root.addProperty("displayName", name.isBlank() ? root.get("id").getAsString() : name);
        root.addProperty("displayNameTranslationKey",
                StatSetDefinition.bool(root, "displayNameTranslationKey", false));
        root.addProperty("templateItem", clean(StatSetDefinition.string(root, "templateItem", "")));
        String carrier = normalizeCarrier(StatSetDefinition.string(root, "carrier", "generic"));
        root.addProperty("carrier", carrier);
        // A missing or blank category takes the carrier name.
        root.addProperty("category", normalizeUserId(StatSetDefinition.string(root, "category", carrier), carrier));
        root.addProperty("statSet", StatSetDefinition.normalizeId(StatSetDefinition.string(root, "statSet", "")));
        root.addProperty("enabled", StatSetDefinition.bool(root, "enabled", true));
        // Stack size is clamped to 1..64 and then forced to 1 for each carrier other than generic
        // and consumable: a weapon with 16 stores 1, and a consumable with 100 stores 64.
        int maxStack = clamp(StatSetDefinition.integer(root, "maxStackSize", 1), 1, 64);
        if (!"generic".equals(carrier) && !"consumable".equals(carrier)) {
            maxStack = 1;
        }
        root.addProperty("maxStackSize", maxStack);
        root.addProperty("rarity", normalizeUserId(StatSetDefinition.string(root, "rarity", "common"), "common"));
        root.addProperty("foil", StatSetDefinition.bool(root, "foil", false));
        // Each list normalizer builds a new array from the current one and replaces it in the
        // root.
        normalizeLore();
        normalizeRequirements();
        normalizeStatBonuses();
        normalizeAttributes("attributeModifiers", false);
        normalizeAttributes("scaling", true);
        JsonObject tooltip = StatSetDefinition.object(root, "tooltip");
        tooltip.addProperty("showStats", StatSetDefinition.bool(tooltip, "showStats", true));
        root.add("tooltip", tooltip);
        JsonObject durability = StatSetDefinition.object(root, "durability");
        // Durability max is kept in 0..1,000,000; DrmItemStackData treats zero as no durability.
        durability.addProperty("max", clamp(StatSetDefinition.integer(durability, "max", 0), 0, 1_000_000));
        durability.addProperty("unbreakable", StatSetDefinition.bool(durability, "unbreakable", false));
        root.add("durability", durability);
    }

    private void normalizeLore() {
        JsonArray normalized = new JsonArray();
        int count = 0;
        for (JsonElement line : lore()) {
            // At most the first 64 elements are examined; the counter rises before the type check,
            // so dropped elements also use up places.
            if (++count > 64) {
                break;
            }
            // A bare string or other primitive becomes a text entry with translationKey false;
            // null and array elements are dropped.
            if (line.isJsonPrimitive()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("text", line.getAsString());
                entry.addProperty("translationKey", false);
                normalized.add(entry);
            } else if (line.isJsonObject()) {
                JsonObject entry = line.getAsJsonObject().deepCopy();
                entry.addProperty("text", StatSetDefinition.string(entry, "text", ""));
                entry.addProperty("translationKey", StatSetDefinition.bool(entry, "translationKey", false));
                normalized.add(entry);
            }
        }
        root.add("lore", normalized);
    }

    private void normalizeRequirements() {
        JsonArray normalized = new JsonArray();
        Set<String> used = new HashSet<>();
        for (JsonElement value : requirements()) {
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject requirement = value.getAsJsonObject().deepCopy();
            String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(requirement, "stat", ""));
            // Blank stats are dropped, and for a repeated stat only the first entry is kept,
            // because used.add returns false on a second occurrence.
            if (!stat.isBlank() && used.add(stat)) {
                requirement.addProperty("stat", stat);
                // minimum defaults to 0 when it is missing.
                requirement.addProperty("minimum", StatSetDefinition.integer(requirement, "minimum", 0));
                normalized.add(requirement);
            }
        }
        root.add("requirements", normalized);
    }

    private void normalizeStatBonuses() {
        JsonArray normalized = new JsonArray();
        Set<String> used = new HashSet<>();
        for (JsonElement value : statBonuses()) {
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject bonus = value.getAsJsonObject().deepCopy();
            String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(bonus, "stat", ""));
            // As with requirements, only the first bonus for each normalized stat survives.
            if (!stat.isBlank() && used.add(stat)) {
                bonus.addProperty("stat", stat);
                bonus.addProperty("amount", StatSetDefinition.integer(bonus, "amount", 0));
                normalized.add(bonus);
            }
        }
        root.add("statBonuses", normalized);
    }

    /**
     * Shared by the attributeModifiers and scaling lists, and scalingEntry picks the numeric
     * field: scaling entries need a stat and use perPoint, while plain modifiers use amount.
     */
    private void normalizeAttributes(String key, boolean scalingEntry) {
        JsonArray normalized = new JsonArray();
        for (JsonElement value : array(key)) {
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject modifier = value.getAsJsonObject().deepCopy();
            String attribute = clean(StatSetDefinition.string(modifier, "attribute", ""));
            // Entries without an attribute name are dropped; the name is only trimmed here and is
            // looked up in the registry later, when a stack is hydrated.
            if (attribute.isBlank()) {
                continue;
            }
            if (scalingEntry) {
                String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(modifier, "stat", ""));
                // A scaling entry without a stat has nothing to scale by and is dropped.
                if (stat.isBlank()) {
                    continue;
                }
                modifier.addProperty("stat", stat);
                modifier.addProperty("perPoint", finite(StatSetDefinition.decimal(modifier, "perPoint", 0.0D)));
            } else {
                modifier.addProperty("amount", finite(StatSetDefinition.decimal(modifier, "amount", 0.0D)));
            }
            modifier.addProperty("attribute", attribute);
            modifier.addProperty("operation",
                    normalizeOperation(StatSetDefinition.string(modifier, "operation", "add")));
            // Unrecognized slots become "any", which slotGroup in DrmItemStackData also maps to
            // ANY.
            modifier.addProperty("slot", normalizeSlot(StatSetDefinition.string(modifier, "slot", "any")));
            normalized.add(modifier);
        }
        root.add(key, normalized);
    }

    private static String normalizeCarrier(String value) {
        String clean = clean(value).toLowerCase(Locale.ROOT);
        return CARRIERS.contains(clean) ? clean : "generic";
    }

    private static String normalizeSlot(String value) {
        String clean = clean(value).toLowerCase(Locale.ROOT);
        return SLOTS.contains(clean) ? clean : "any";
    }

    private static String normalizeOperation(String value) {
        String clean = clean(value).toLowerCase(Locale.ROOT);
        return OPERATIONS.contains(clean) ? clean : "add";
    }

    private static String normalizeUserId(String value, String fallback) {
        // Unlike clean, this goes through StatSetDefinition.normalizeId, and a blank result takes
        // the fallback.
        String clean = StatSetDefinition.normalizeId(value);
        return clean.isBlank() ? fallback : clean;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static double finite(double value) {
        // NaN and infinities become 0, and finite values are capped at ±1,000,000, so 2,000,000 is
        // stored as 1,000,000.
        return Double.isFinite(value) ? Math.max(-1_000_000.0D, Math.min(1_000_000.0D, value)) : 0.0D;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
