package net.pelrevel.dce.core.stat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.item.ItemDefinition;
import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/**
 * Applies attribute modifiers from stats and equipment scaling. Each applied modifier is recorded
 * under APPLIED_KEY so the next reapply can remove it.
 */
public final class StatRuntimeService {
    private static final String APPLIED_KEY = "dochi_rpg_maker.stat.applied_attributes";

    private StatRuntimeService() {
    }

    /**
     * Previous modifiers are always removed first, even when the active set is disabled, so
     * disabling a set clears its modifiers. Entries are stored as "attributeId|modifierId" joined
     * with ';'.
     */
    public static void reapply(class_3222 player) {
        if (player == null) return;
        removePrevious(player);
        StatSetDefinition set = StatSetIndex.active();
        if (!set.enabled()) return;
        Set<String> applied = new HashSet<>();
        for (JsonElement element : set.stats()) {
            if (!element.isJsonObject()) continue;
            JsonObject stat = element.getAsJsonObject();
            if (!StatSetDefinition.bool(stat, "enabled", true)) continue;
            String statId = StatSetDefinition.string(stat, "id", "");
            int points = StatValueService.effective(player, statId);
            JsonElement effectsElement = stat.get("effects");
            if (effectsElement == null || !effectsElement.isJsonArray()) continue;
            // Skipped entries still advance index, so a modifier id depends only on the effect's
            // position in the array.
            int index = 0;
            for (JsonElement value : effectsElement.getAsJsonArray()) {
                if (!value.isJsonObject()) { index++; continue; }
                JsonObject effect = value.getAsJsonObject();
                if (!"attribute".equalsIgnoreCase(StatSetDefinition.string(effect, "type", "attribute"))) {
                    index++; continue;
                }
                String attributeId = StatSetDefinition.string(effect, "attribute", "");
                class_6880<class_1320> attribute = attribute(attributeId);
                class_1324 instance = attribute == null ? null : player.method_5996(attribute);
                // amount = base + perPoint * points. For example, base 2, perPoint 0.5 and 10
                // points give 7.0. Non-finite amounts, or amounts under 1e-7 in size, add no
                // modifier.
                double amount = StatSetDefinition.decimal(effect, "base", 0.0)
                        + StatSetDefinition.decimal(effect, "perPoint", 0.0) * points;
                if (instance != null && Double.isFinite(amount) && Math.abs(amount) >= 1.0E-7) {
                    // The id is derived from set, stat, attribute and position, so the same effect
                    // gets the same id on every reapply.
                    class_2960 modifierId = modifierId("stat", set.id(), statId, attributeId,
                            Integer.toString(index));
                    instance.method_26835(new class_1322(modifierId, amount,
                            operation(StatSetDefinition.string(effect, "operation", "add"))));
                    applied.add(attributeId + "|" + modifierId);
                }
                index++;
            }
        }
        applyEquipmentScaling(player, applied);
        DochiPersistentData.get(player).method_10582(APPLIED_KEY, String.join(";", applied));
        // This runs after equipment scaling, so the comparison sees every modifier added above.
        if (player.method_6032() > player.method_6063()) {
            player.method_6033(player.method_6063());
        }
    }

    /**
     * Only items whose requirements are met contribute. Slot "any" matches every slot; any other
     * value must equal slotName case-insensitively. The amount is perPoint times effective points
     * in the item's own statSet, with no base term.
     */
    private static void applyEquipmentScaling(class_3222 player, Set<String> applied) {
        for (class_1304 slot : class_1304.values()) {
            class_1799 stack = player.method_6118(slot);
            ItemDefinition definition = StatValueService.serverDefinition(stack);
            if (definition == null || !StatValueService.meetsRequirements(player, definition)) continue;
            int index = 0;
            for (JsonElement element : definition.scaling()) {
                if (!element.isJsonObject()) { index++; continue; }
                JsonObject scaling = element.getAsJsonObject();
                String equipmentSlot = StatSetDefinition.string(scaling, "slot", "any");
                if (!"any".equals(equipmentSlot) && !slotName(slot).equalsIgnoreCase(equipmentSlot)) {
                    index++; continue;
                }
                String attributeId = StatSetDefinition.string(scaling, "attribute", "");
                class_6880<class_1320> attribute = attribute(attributeId);
                class_1324 instance = attribute == null ? null : player.method_5996(attribute);
                String statId = StatSetDefinition.string(scaling, "stat", "");
                double amount = StatSetDefinition.decimal(scaling, "perPoint", 0.0)
                        * StatValueService.effective(player, definition.statSet(), statId);
                if (instance != null && Double.isFinite(amount) && Math.abs(amount) >= 1.0E-7) {
                    // Item id and slot are part of the id, so the same item worn in two slots
                    // yields separate modifiers.
                    class_2960 modifierId = modifierId("scaling", definition.id(), slotName(slot),
                            statId, attributeId, Integer.toString(index));
                    instance.method_26835(new class_1322(modifierId, amount,
                            operation(StatSetDefinition.string(scaling, "operation", "add"))));
                    applied.add(attributeId + "|" + modifierId);
                }
                index++;
            }
        }
    }

    /**
     * Entries with no '|', or with nothing before or after it, are skipped, as are unknown
     * attributes and unparsable ids. The key is removed afterwards in every case.
     */
    private static void removePrevious(class_3222 player) {
        String encoded = DochiPersistentData.get(player).method_10558(APPLIED_KEY);
        if (!encoded.isBlank()) {
            for (String item : encoded.split(";")) {
                int separator = item.indexOf('|');
                if (separator <= 0 || separator >= item.length() - 1) continue;
                class_6880<class_1320> attribute = attribute(item.substring(0, separator));
                class_1324 instance = attribute == null ? null : player.method_5996(attribute);
                class_2960 id = class_2960.method_12829(item.substring(separator + 1));
                if (instance != null && id != null) instance.method_6200(id);
            }
        }
        DochiPersistentData.get(player).method_10551(APPLIED_KEY);
    }

    /**
     * The UUID is name-based and deterministic across restarts. Parts are joined with NUL, so
     * ("ab","c") and ("a","bc") give different UUIDs.
     */
    public static UUID uuid(String... parts) {
        return UUID.nameUUIDFromBytes(String.join("\0", parts).getBytes(StandardCharsets.UTF_8));
    }

    private static class_2960 modifierId(String... parts) {
        return class_2960.method_60655("cobble_npc_core", "stat/" + uuid(parts));
    }

    /**
     * Matching trims and lower-cases the value. A null, blank or unrecognized value falls back to
     * field_6328, the same result as "add".
     */
    public static class_1322.class_1323 operation(String value) {
        return switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
            case "multiply_base" -> class_1322.class_1323.field_6330;
            case "multiply_total" -> class_1322.class_1323.field_6331;
            default -> class_1322.class_1323.field_6328;
        };
    }

    /**
     * null maps to "any", the same word scaling entries use as a wildcard.
     */
    public static String slotName(class_1304 slot) {
        if (slot == null) return "any";
        return switch (slot) {
            case field_6173 -> "mainhand";
            case field_6171 -> "offhand";
            case field_6169 -> "head";
            case field_6174 -> "chest";
            case field_6172 -> "legs";
            case field_6166 -> "feet";
            case field_48824 -> "body";
        };
    }

    /**
     * Returns null for an unparsable id or an unregistered attribute.
     */
    private static class_6880<class_1320> attribute(String id) {
        class_2960 resource = class_2960.method_12829(id);
        return resource == null ? null : class_7923.field_41190.method_55841(resource).orElse(null);
    }
}
