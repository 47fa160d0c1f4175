/*
 * Resolves an item stack's definition and turns its JSON into the stack's display name, glint
 * flag, tooltip lines and equip checks, for both carrier item classes. Each entry point starts
 * with definition(stack). That method prefers the definition cached on the stack, and otherwise
 * looks it up in ItemDefinitionIndex by the stack's definition id and hydrates the stack when the
 * lookup succeeds. Tooltip text comes from format strings in the definition's _tooltipFormat
 * object or the editor defaults, and apply fills their placeholders for each lore, requirement,
 * attribute, bonus or scaling entry. Missing or wrongly typed sections fall back to defaults
 * through objectOr and arrayOr.
 */
package net.pelrevel.dce.core.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.stat.StatSetDefinition;
import net.pelrevel.dce.core.stat.StatValueService;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.chat.MutableComponent;

/** Common DRM stat-set item behaviour shared by item and armour carriers. */
final class DrmDefinitionSupport {
    private DrmDefinitionSupport() {}

    /**
     * Only a successful lookup is hydrated onto the stack, so a stack whose id is unknown repeats
     * the index lookup on every call.
     */
    static ItemDefinition definition(ItemStack stack) {
        ItemDefinition cached = DrmItemStackData.cachedDefinition(stack);
        if (cached != null) return cached;
        ItemDefinition definition = ItemDefinitionIndex.get(DrmItemStackData.definitionId(stack));
        if (definition != null) DrmItemStackData.hydrate(stack, definition, ItemDefinitionIndex.revision());
        return definition;
    }

    static Component displayName(ItemStack stack) {
        ItemDefinition definition = definition(stack);
        // Without a definition the raw id is shown, or the literal "DRM Item" when the id is
        // blank, so unknown stacks still get a readable name.
        if (definition == null) {
            String id = DrmItemStackData.definitionId(stack);
            return DochiGameEditorText.literal(id.isBlank() ? "DRM Item" : id);
        }
        MutableComponent name = definition.displayNameTranslationKey()
                ? DochiGameEditorText.translatable(definition.displayName())
                : DochiGameEditorText.literal(definition.displayName());
        // The rarity colour is optional. A missing _rarity object gives an empty copy, and rgb
        // returns -1 for any colour that is not six hex digits, which leaves the name unstyled.
        JsonObject rarity = objectOr(definition.root(), "_rarity", new JsonObject());
        int color = rgb(StatSetDefinition.string(rarity, "color", ""));
        return color < 0 ? name : name.withStyle(Style.EMPTY.withColor(color));
    }

    static boolean foil(ItemStack stack) {
        ItemDefinition definition = definition(stack);
        return definition != null && StatSetDefinition.bool(definition.root(), "foil", false);
    }

    static void appendTooltip(ItemStack stack, List<Component> tooltip) {
        ItemDefinition definition = definition(stack);
        if (definition == null) {
            tooltip.add(DochiGameEditorText.translatable("dochi.item_database.missing_definition"));
            return;
        }
        JsonObject root = definition.root();
        // Both the format object and the section order fall back to the editor defaults.
        // sectionOrder alone decides which sections appear and in what order, so a name listed
        // twice renders that section twice and an unknown name is skipped.
        JsonObject format = objectOr(root, "_tooltipFormat", ItemEditorSettings.defaults().tooltip());
        // showStats must be true in both the definition and the format. It hides the four stat
        // sections but never the lore.
        boolean showStats = definition.showStatsInTooltip() && StatSetDefinition.bool(format, "showStats", true);
        JsonArray order = arrayOr(format, "sectionOrder",
                ItemEditorSettings.defaults().tooltip().getAsJsonArray("sectionOrder"));
        for (JsonElement element : order) {
            if (!element.isJsonPrimitive()) continue;
            switch (element.getAsString()) {
                case "lore" -> appendLore(definition, tooltip);
                case "requirements" -> { if (showStats) appendRequirements(definition, root, format, tooltip); }
                case "attributes" -> { if (showStats) appendAttributes(definition, format, tooltip); }
                case "bonuses" -> { if (showStats) appendBonuses(definition, root, format, tooltip); }
                case "scaling" -> { if (showStats) appendScaling(definition, root, format, tooltip); }
                default -> { }
            }
        }
    }

    /**
     * A non-null armorSlot pins the item to that single slot before the definition's carrier rule
     * is consulted, and a missing definition refuses every slot.
     */
    static boolean canEquip(ItemStack stack, EquipmentSlot requested, Entity entity, EquipmentSlot armorSlot) {
        if (armorSlot != null && requested != armorSlot) return false;
        ItemDefinition definition = definition(stack);
        if (definition == null || !slotAllowed(definition, requested)) return false;
        // Requirements are checked only for a ServerPlayer; any other entity, including null, passes
        // once the slot matches.
        return !(entity instanceof ServerPlayer player)
                || StatValueService.meetsRequirements(player, definition);
    }

    /**
     * Lore entries that are not objects or have blank text are dropped, and translationKey chooses
     * translation over literal text.
     */
    private static void appendLore(ItemDefinition definition, List<Component> tooltip) {
        for (JsonElement element : definition.lore()) {
            if (!element.isJsonObject()) continue;
            JsonObject line = element.getAsJsonObject();
            String text = StatSetDefinition.string(line, "text", "");
            if (text.isBlank()) continue;
            tooltip.add(StatSetDefinition.bool(line, "translationKey", false)
                    ? DochiGameEditorText.translatable(text)
                    : DochiGameEditorText.literal(text));
        }
    }

    /**
     * The stats parameter is the definition root and is used only for stat names. Example: the
     * default format with {"stat":"str","minimum":5} and a _statSet stat
     * {"id":"str","name":"Strength"} yields "Strength: 5", and a missing minimum shows 0.
     */
    private static void appendRequirements(
            ItemDefinition definition,
            JsonObject stats,
            JsonObject format,
            List<Component> tooltip) {
        String formatText = StatSetDefinition.string(format, "requirementFormat", "{stat}: {required}");
        for (JsonElement element : definition.requirements()) {
            if (!element.isJsonObject()) continue;
            JsonObject requirement = element.getAsJsonObject();
            String statId = StatSetDefinition.string(requirement, "stat", "stat");
            tooltip.add(DochiGameEditorText.literal(apply(formatText,
                    "stat", statName(stats, statId),
                    "stat_id", statId,
                    "required", Integer.toString(StatSetDefinition.integer(requirement, "minimum", 0)))));
        }
    }

    private static void appendBonuses(
            ItemDefinition definition,
            JsonObject stats,
            JsonObject format,
            List<Component> tooltip) {
        // Amounts are integers, so the default format renders a bonus of 3 as "+3". A negative
        // amount renders as "+-3" because the plus sign is literal format text.
        String formatText = StatSetDefinition.string(format, "bonusFormat", "{stat}: +{amount}");
        for (JsonElement element : definition.statBonuses()) {
            if (!element.isJsonObject()) continue;
            JsonObject bonus = element.getAsJsonObject();
            String statId = StatSetDefinition.string(bonus, "stat", "stat");
            tooltip.add(DochiGameEditorText.literal(apply(formatText,
                    "stat", statName(stats, statId),
                    "stat_id", statId,
                    "amount", Integer.toString(StatSetDefinition.integer(bonus, "amount", 0)))));
        }
    }

    private static void appendAttributes(
            ItemDefinition definition,
            JsonObject format,
            List<Component> tooltip) {
        // Attribute ids are shown unchanged and amounts use Double.toString, so an amount of 2
        // renders as "2.0".
        String formatText = StatSetDefinition.string(format, "attributeFormat", "{attribute}: {amount}");
        for (JsonElement element : definition.attributeModifiers()) {
            if (!element.isJsonObject()) continue;
            JsonObject modifier = element.getAsJsonObject();
            tooltip.add(DochiGameEditorText.literal(apply(formatText,
                    "attribute", StatSetDefinition.string(modifier, "attribute", "attribute"),
                    "amount", Double.toString(StatSetDefinition.decimal(modifier, "amount", 0.0D)))));
        }
    }

    private static void appendScaling(
            ItemDefinition definition,
            JsonObject stats,
            JsonObject format,
            List<Component> tooltip) {
        // The JSON key is perPoint while the placeholder is per_point. With no stat name defined,
        // stat str, attribute damage and perPoint 0.5 give "str -> damage: 0.5/point".
        String formatText = StatSetDefinition.string(format, "scalingFormat", "{stat} -> {attribute}: {per_point}/point");
        for (JsonElement element : definition.scaling()) {
            if (!element.isJsonObject()) continue;
            JsonObject scaling = element.getAsJsonObject();
            String statId = StatSetDefinition.string(scaling, "stat", "stat");
            tooltip.add(DochiGameEditorText.literal(apply(formatText,
                    "stat", statName(stats, statId),
                    "stat_id", statId,
                    "attribute", StatSetDefinition.string(scaling, "attribute", "attribute"),
                    "per_point", Double.toString(StatSetDefinition.decimal(scaling, "perPoint", 0.0D)))));
        }
    }

    /**
     * Searches _statSet.stats linearly for the first object whose id matches. A missing array, no
     * match or a missing name all return the id itself.
     */
    private static String statName(JsonObject stats, String statId) {
        JsonElement definitions = objectOr(stats, "_statSet", new JsonObject()).get("stats");
        if (definitions != null && definitions.isJsonArray()) {
            for (JsonElement element : definitions.getAsJsonArray()) {
                if (element.isJsonObject() && statId.equals(StatSetDefinition.string(element.getAsJsonObject(), "id", "")))
                    return StatSetDefinition.string(element.getAsJsonObject(), "name", statId);
            }
        }
        return statId;
    }

    private static boolean slotAllowed(ItemDefinition definition, EquipmentSlot slot) {
        // Armour carriers accept only their own slot, "weapon" accepts MAINHAND or OFFHAND,
        // and any other carrier accepts every slot.
        return switch (definition.carrier()) {
            case "helmet" -> slot == EquipmentSlot.HEAD;
            case "chestplate" -> slot == EquipmentSlot.CHEST;
            case "leggings" -> slot == EquipmentSlot.LEGS;
            case "boots" -> slot == EquipmentSlot.FEET;
            case "weapon" -> slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
            default -> true;
        };
    }

    /**
     * values holds key/value pairs, so a trailing unpaired key is ignored and a null value becomes
     * empty. Replacements run in order, so a substituted value that contains a later placeholder
     * is replaced too.
     */
    private static String apply(String format, String... values) {
        String out = format == null ? "" : format;
        for (int index = 0; index + 1 < values.length; index += 2) {
            out = out.replace("{" + values[index] + "}", values[index + 1] == null ? "" : values[index + 1]);
        }
        return out;
    }

    /**
     * A present object is returned as is, and a null parent or missing key gives the fallback
     * deep-copied, so callers can change the result without touching the object they passed in.
     */
    private static JsonObject objectOr(JsonObject parent, String key, JsonObject fallback) {
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : fallback.deepCopy();
    }

    /**
     * Arrays follow the same rule: a missing key or a non-array value yields a deep copy of the
     * fallback.
     */
    private static JsonArray arrayOr(JsonObject parent, String key, JsonArray fallback) {
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : fallback.deepCopy();
    }

    /**
     * Accepts an optional # and six hex digits, and eight digits keep only the first six. Example:
     * "#FF8800" becomes 0xFF8800 = 16746496, while "red" or "FFF" gives -1.
     */
    private static int rgb(String raw) {
        String value = raw == null ? "" : raw.trim().replace("#", "");
        if (value.length() == 8) value = value.substring(0, 6);
        try { return value.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(value, 16) : -1; }
        catch (NumberFormatException ignored) { return -1; }
    }
}
