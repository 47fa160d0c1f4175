/*
 * Parses a teleporter destination's "cost" object into a provider, id, item NBT, amount and a
 * validity flag decided once at parse time. A missing cost is free. A null destination or a
 * non-object cost is invalid. toJson writes the fields back, leaving out everything but the
 * provider for a free cost.
 */
package net.pelrevel.dce.core.teleporter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Locale;

public record TeleporterCost(
        String provider,
        String id,
        String itemNbt,
        long amount,
        boolean valid) {
    public static TeleporterCost free() {
        return new TeleporterCost("free", "", "", 0L, true);
    }

    public static TeleporterCost fromDestination(JsonObject destination) {
        if (destination == null) return invalid();
        // A "cost" key holding JSON null or a non-object is present but invalid, not free.
        if (!destination.has("cost")) return free();
        JsonElement element = destination.get("cost");
        if (element == null || !element.isJsonObject()) return invalid();
        JsonObject cost = element.getAsJsonObject();
        String provider = text(cost, "provider").toLowerCase(Locale.ROOT);
        // A free provider ignores every other field.
        if ("free".equals(provider)) return free();
        String id = text(cost, "id").toLowerCase(Locale.ROOT);
        String nbt = text(cost, "itemNbt");
        long amount;
        try {
            JsonElement value = cost.get("amount");
            // A missing, non-primitive or boolean amount falls to -1.
            if (value == null || !value.isJsonPrimitive() || value.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException();
            }
            // longValueExact throws on fractions or out-of-range values, so "2.5" gives -1. "5.0"
            // and "1e3" give 5 and 1000.
            amount = new BigDecimal(value.getAsString()).longValueExact();
        } catch (RuntimeException exception) {
            amount = -1L;
        }
        // Each provider has its own id format, and unknown providers are invalid. Item ids must be
        // namespaced and not "minecraft:air".
        boolean idValid = switch (provider) {
            case "currency_system" -> id.matches("[a-z0-9_.-]+");
            case "item" -> id.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+") && !"minecraft:air".equals(id);
            case "numismatics", "cobbledollars" -> "balance".equals(id);
            case "drm" -> id.matches("[a-z0-9_.-]+");
            default -> false;
        };
        // itemNbt is kept only for the item provider, yet the 16384 length limit applies to the
        // raw text for every provider. The amount must be positive.
        return new TeleporterCost(provider, id, "item".equals(provider) ? nbt : "", amount,
                idValid && amount > 0L && nbt.length() <= 16384);
    }

    public boolean isFree() {
        return valid && "free".equals(provider);
    }

    public JsonObject toJson() {
        JsonObject cost = new JsonObject();
        cost.addProperty("provider", provider);
        // Non-free costs, invalid ones included, write id, itemNbt and amount, so a -1 amount is
        // written out as is.
        if (!isFree()) {
            cost.addProperty("id", id);
            cost.addProperty("itemNbt", itemNbt);
            cost.addProperty("amount", amount);
        }
        return cost;
    }

    private static TeleporterCost invalid() {
        return new TeleporterCost("invalid", "", "", -1L, false);
    }

    private static String text(JsonObject value, String key) {
        JsonElement entry = value.get(key);
        // Only string primitives are read; numbers and nested values become "".
        return entry != null && entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()
                ? entry.getAsString().trim() : "";
    }
}
