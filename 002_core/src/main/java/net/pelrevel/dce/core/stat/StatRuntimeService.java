/*
 * Turns stat points into transient attribute modifiers on a player. reapply removes the modifiers
 * recorded by its previous run, then adds one for each attribute effect of each enabled stat in
 * the active set, then one for each matching scaling entry on equipped items. Each added attribute
 * and modifier id pair is recorded in the player's persistent data so the next run can remove it.
 * Modifier ids are name-based UUIDs built from the source's parts, so the same effect gets the
 * same id on every run.
 */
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public final class StatRuntimeService {
    /**
     * Holds "attributeId|modifierId" entries joined with ';'.
     */
    private static final String APPLIED_KEY = "dochi_rpg_maker.stat.applied_attributes";

    private StatRuntimeService() {
    }

    public static void reapply(ServerPlayer player) {
        if (player == null) return;
        // Removal comes before the enabled check, so a disabled set still clears modifiers left by
        // earlier runs.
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
            // Every array entry, skipped or not, uses up an index, so an effect's position in the
            // array stays part of its modifier id.
            int index = 0;
            for (JsonElement value : effectsElement.getAsJsonArray()) {
                if (!value.isJsonObject()) { index++; continue; }
                JsonObject effect = value.getAsJsonObject();
                // An effect with no type counts as an attribute effect; any other type is skipped.
                if (!"attribute".equalsIgnoreCase(StatSetDefinition.string(effect, "type", "attribute"))) {
                    index++; continue;
                }
                String attributeId = StatSetDefinition.string(effect, "attribute", "");
                Holder<Attribute> attribute = attribute(attributeId);
                AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
                // For example, base 2, perPoint 0.5 and 10 points give an amount of 7.0.
                double amount = StatSetDefinition.decimal(effect, "base", 0.0)
                        + StatSetDefinition.decimal(effect, "perPoint", 0.0) * points;
                // Unknown attributes, attributes the player lacks, non-finite amounts and amounts
                // smaller in magnitude than 1.0E-7 add no modifier.
                if (instance != null && Double.isFinite(amount) && Math.abs(amount) >= 1.0E-7) {
                    ResourceLocation modifierId = modifierId("stat", set.id(), statId, attributeId,
                            Integer.toString(index));
                    instance.addTransientModifier(new AttributeModifier(modifierId, amount,
                            operation(StatSetDefinition.string(effect, "operation", "add"))));
                    applied.add(attributeId + "|" + modifierId);
                }
                index++;
            }
        }
        applyEquipmentScaling(player, applied);
        // When nothing was applied the stored string is empty, and removePrevious then skips it as
        // blank.
        DochiPersistentData.get(player).putString(APPLIED_KEY, String.join(";", applied));
        // Modifiers may have lowered max health, so current health is cut down to the new maximum.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * For each equipped stack with a server item definition whose requirements the player meets,
     * each scaling entry whose slot is "any" or names this slot adds perPoint times the player's
     * effective value of that stat in the item's stat set. There is no base term here. The item id
     * and slot name are part of the modifier id, so one item in two slots gives two distinct
     * modifiers.
     */
    private static void applyEquipmentScaling(ServerPlayer player, Set<String> applied) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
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
                Holder<Attribute> attribute = attribute(attributeId);
                AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
                String statId = StatSetDefinition.string(scaling, "stat", "");
                double amount = StatSetDefinition.decimal(scaling, "perPoint", 0.0)
                        * StatValueService.effective(player, definition.statSet(), statId);
                if (instance != null && Double.isFinite(amount) && Math.abs(amount) >= 1.0E-7) {
                    ResourceLocation modifierId = modifierId("scaling", definition.id(), slotName(slot),
                            statId, attributeId, Integer.toString(index));
                    instance.addTransientModifier(new AttributeModifier(modifierId, amount,
                            operation(StatSetDefinition.string(scaling, "operation", "add"))));
                    applied.add(attributeId + "|" + modifierId);
                }
                index++;
            }
        }
    }

    private static void removePrevious(ServerPlayer player) {
        String encoded = DochiPersistentData.get(player).getString(APPLIED_KEY);
        if (!encoded.isBlank()) {
            for (String item : encoded.split(";")) {
                int separator = item.indexOf('|');
                // Skips entries with no '|' or with nothing before or after it, such as "|x" or
                // "a|".
                if (separator <= 0 || separator >= item.length() - 1) continue;
                Holder<Attribute> attribute = attribute(item.substring(0, separator));
                AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
                ResourceLocation id = ResourceLocation.tryParse(item.substring(separator + 1));
                if (instance != null && id != null) instance.removeModifier(id);
            }
        }
        // The key is removed even when some entries could not be resolved, so those modifiers are
        // no longer tracked.
        DochiPersistentData.get(player).remove(APPLIED_KEY);
    }

    public static UUID uuid(String... parts) {
        // Parts are joined with a NUL separator, so ("ab", "c") and ("a", "bc") give different
        // names. nameUUIDFromBytes returns a type 3 MD5-based UUID, so equal parts always give an
        // equal UUID.
        return UUID.nameUUIDFromBytes(String.join("\0", parts).getBytes(StandardCharsets.UTF_8));
    }

    private static ResourceLocation modifierId(String... parts) {
        return ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "stat/" + uuid(parts));
    }

    /**
     * Matching trims and lower-cases the value. A null, blank or unrecognized value falls back to
     * ADD_VALUE, the same result as "add".
     */
    public static AttributeModifier.Operation operation(String value) {
        return switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
            case "multiply_base" -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
            case "multiply_total" -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
            default -> AttributeModifier.Operation.ADD_VALUE;
        };
    }

    public static String slotName(EquipmentSlot slot) {
        // A null slot maps to "any", the same value a scaling entry uses to match every slot.
        if (slot == null) return "any";
        return switch (slot) {
            case MAINHAND -> "mainhand";
            case OFFHAND -> "offhand";
            case HEAD -> "head";
            case CHEST -> "chest";
            case LEGS -> "legs";
            case FEET -> "feet";
            case BODY -> "body";
        };
    }

    private static Holder<Attribute> attribute(String id) {
        ResourceLocation resource = ResourceLocation.tryParse(id);
        // A malformed id gives null from tryParse, and an id missing from the attribute registry
        // gives null from the empty Optional.
        return resource == null ? null : BuiltInRegistries.ATTRIBUTE.getHolder(resource).orElse(null);
    }
}
