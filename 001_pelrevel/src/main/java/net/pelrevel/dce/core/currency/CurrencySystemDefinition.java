/*
 * Turns a currency definition whose currencyType equals PROVIDER into an immutable list of item
 * denominations, and picks a display name for its base unit. Validation is all-or-nothing: any
 * malformed, duplicate or out-of-range entry makes units return an empty list rather than a
 * partial one. Callers can therefore treat an empty list as meaning the currency is not a usable
 * coin system.
 */
package net.pelrevel.dce.core.currency;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CurrencySystemDefinition {
    public static final String PROVIDER = "currency_system";

    private CurrencySystemDefinition() {}

    /**
     * One denomination: an item id, optional nbt text, and its worth in base units; a value of 1
     * marks a base unit.
     */
    public record Unit(String itemId, String nbt, long value) {}

    /**
     * Uses the trimmed baseUnitName when it is a non-blank string; a missing key, blank text or a
     * value getAsString rejects falls back to the currency name, and a null definition gives an
     * empty string.
     */
    public static String unitName(CurrencyDefinition definition) {
        if (definition == null) return "";
        JsonObject root = definition.root();
        try {
            String configured = root.has("baseUnitName") ? root.get("baseUnitName").getAsString().trim() : "";
            if (!configured.isBlank()) return configured;
        } catch (RuntimeException ignored) {}
        return definition.name();
    }

    public static boolean isSystem(CurrencyDefinition definition) {
        return definition != null && isSystem(definition.root());
    }

    public static boolean isSystem(JsonObject root) {
        return root != null && root.has("currencyType") && root.get("currencyType").isJsonPrimitive()
                && PROVIDER.equals(root.get("currencyType").getAsString());
    }

    public static List<Unit> units(CurrencyDefinition definition) {
        // Disabled or non-system definitions yield no units, while the JsonObject overload below
        // does not look at the enabled flag.
        return isSystem(definition) && definition.enabled() ? units(definition.root()) : List.of();
    }

    public static List<Unit> units(JsonObject root) {
        if (root == null || !root.has("denominations") || !root.get("denominations").isJsonArray()) return List.of();
        List<Unit> units = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        boolean hasBase = false;
        for (JsonElement element : root.getAsJsonArray("denominations")) {
            // More than 64 denominations, or any entry that is not an object, rejects the whole
            // list.
            if (units.size() >= 64 || !element.isJsonObject()) return List.of();
            JsonObject value = element.getAsJsonObject();
            try {
                String itemId = value.get("itemId").getAsString().trim();
                String nbt = value.has("nbt") ? value.get("nbt").getAsString().trim() : "";
                // unitValue goes through BigDecimal, so "5" and "5.0" both give 5, while a
                // fraction or a value beyond long range throws and rejects the list; a missing
                // itemId or unitValue also throws here.
                long unitValue = new BigDecimal(value.get("unitValue").getAsString()).longValueExact();
                if (!itemId.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+") || "minecraft:air".equals(itemId)
                        || nbt.length() > 16384 || unitValue <= 0L
                        || !keys.add(itemId + '\0' + nbt)) return List.of();
                units.add(new Unit(itemId, nbt, unitValue));
                hasBase |= unitValue == 1L;
            } catch (RuntimeException exception) {
                return List.of();
            }
        }
        // Without a unit worth exactly 1, some whole amounts could never be formed, so the system
        // is refused.
        if (!hasBase) return List.of();
        // An item without nbt cannot share its id with another denomination.
        for (Unit unit : units) {
            if (unit.nbt().isBlank()) {
                for (Unit other : units) if (unit != other && unit.itemId().equals(other.itemId())) return List.of();
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(units);
    }
}
