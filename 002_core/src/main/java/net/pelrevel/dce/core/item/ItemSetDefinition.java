package net.pelrevel.dce.core.item;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.stat.StatSetDefinition;

/**
 * An item set (items/sets/*.json): items whose definition names the set under "setId" count as
 * its pieces, and each tier grants its stat bonuses and attribute modifiers once the player wears
 * at least its number of pieces. Stat bonuses name stats of the set's "statSet".
 *
 * <p>Like {@link ItemDefinition}, the JSON is normalized on construction, so the editor's output
 * and the runtime read the same values: tiers keep 1..6 pieces, rules without a stat or attribute
 * are dropped, and an unknown operation becomes "add".</p>
 */
public final class ItemSetDefinition {
    public static final String FORMAT = "dochi_rpg_maker.item_set";
    public static final int VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Set<String> OPERATIONS = Set.of("add", "multiply_base", "multiply_total");

    private final JsonObject root;

    private ItemSetDefinition(JsonObject root) {
        this.root = root == null ? new JsonObject() : root.deepCopy();
        normalize();
    }

    /** An enabled set with one two-piece tier and no bonuses yet. */
    public static ItemSetDefinition defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("id", "item_set");
        root.addProperty("displayName", "Item Set");
        root.addProperty("description", "");
        root.addProperty("enabled", true);
        root.addProperty("statSet", "");
        JsonArray tiers = new JsonArray();
        JsonObject tier = new JsonObject();
        tier.addProperty("pieces", 2);
        tier.addProperty("description", "");
        tier.add("statBonuses", new JsonArray());
        tier.add("attributeModifiers", new JsonArray());
        tiers.add(tier);
        root.add("tiers", tiers);
        return new ItemSetDefinition(root);
    }

    /** Null for blank text, non-object JSON or a parse failure; never throws. */
    public static ItemSetDefinition fromJson(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed != null && parsed.isJsonObject() ? new ItemSetDefinition(parsed.getAsJsonObject()) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public String id() {
        return StatSetDefinition.string(this.root, "id", "");
    }

    public boolean enabled() {
        return StatSetDefinition.bool(this.root, "enabled", true);
    }

    public String statSet() {
        return StatSetDefinition.string(this.root, "statSet", "");
    }

    /** The tiers, lowest piece count first; the live array. */
    JsonArray tiers() {
        return array(this.root, "tiers");
    }

    /** A copy, so callers may change it freely. */
    public JsonObject root() {
        return this.root.deepCopy();
    }

    public String toJson() {
        return GSON.toJson(this.root);
    }

    private void normalize() {
        this.root.addProperty("format", FORMAT);
        this.root.addProperty("version", VERSION);
        String id = StatSetDefinition.normalizeId(StatSetDefinition.string(this.root, "id", ""));
        this.root.addProperty("id", id.isBlank() ? "item_set" : id);
        String name = StatSetDefinition.string(this.root, "displayName", "").trim();
        this.root.addProperty("displayName", name.isBlank() ? this.root.get("id").getAsString() : name);
        this.root.addProperty("description", StatSetDefinition.string(this.root, "description", ""));
        this.root.addProperty("enabled", StatSetDefinition.bool(this.root, "enabled", true));
        this.root.addProperty("statSet", StatSetDefinition.normalizeId(StatSetDefinition.string(this.root, "statSet", "")));
        JsonArray tiers = new JsonArray();
        for (JsonElement value : array(this.root, "tiers")) {
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject tier = value.getAsJsonObject().deepCopy();
            tier.addProperty("pieces", Math.max(1, Math.min(6, StatSetDefinition.integer(tier, "pieces", 2))));
            tier.addProperty("description", StatSetDefinition.string(tier, "description", ""));
            tier.add("statBonuses", statBonuses(array(tier, "statBonuses")));
            tier.add("attributeModifiers", attributes(array(tier, "attributeModifiers")));
            tiers.add(tier);
        }
        this.root.add("tiers", tiers);
    }

    /** Rules with a blank stat are dropped; a stat named twice in a tier keeps its first rule. */
    private static JsonArray statBonuses(JsonArray source) {
        JsonArray result = new JsonArray();
        Set<String> used = new HashSet<>();
        for (JsonElement value : source) {
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject rule = value.getAsJsonObject().deepCopy();
            String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(rule, "stat", ""));
            if (stat.isBlank() || !used.add(stat)) {
                continue;
            }
            rule.addProperty("stat", stat);
            rule.addProperty("amount", StatSetDefinition.integer(rule, "amount", 0));
            result.add(rule);
        }
        return result;
    }

    private static JsonArray attributes(JsonArray source) {
        JsonArray result = new JsonArray();
        for (JsonElement value : source) {
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject rule = value.getAsJsonObject().deepCopy();
            String attribute = StatSetDefinition.string(rule, "attribute", "").trim();
            if (attribute.isBlank()) {
                continue;
            }
            String operation = StatSetDefinition.string(rule, "operation", "add").trim().toLowerCase(Locale.ROOT);
            rule.addProperty("attribute", attribute);
            rule.addProperty("amount", StatSetDefinition.decimal(rule, "amount", 0.0D));
            rule.addProperty("operation", OPERATIONS.contains(operation) ? operation : "add");
            result.add(rule);
        }
        return result;
    }

    private static JsonArray array(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }
}
