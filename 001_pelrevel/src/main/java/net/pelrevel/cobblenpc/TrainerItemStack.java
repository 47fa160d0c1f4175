/*
 * Holds a battle item as an id and a quantity clamped to 1..99. A blank id becomes
 * "cobblemon:potion", and a bare name gets the cobblemon namespace instead of minecraft. A null
 * tag in fromNbt gives one potion.
 */
package net.pelrevel.cobblenpc;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public record TrainerItemStack(String itemId, int quantity) {
    public static final int MAX_QUANTITY = 99;

    public TrainerItemStack {
        itemId = normalize(itemId);
        quantity = Math.max(1, Math.min(MAX_QUANTITY, quantity));
    }

    public static TrainerItemStack defaults() {
        return new TrainerItemStack("cobblemon:potion", 1);
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("ItemId", itemId);
        nbt.putInt("Quantity", quantity);
        return nbt;
    }

    public static TrainerItemStack fromNbt(CompoundTag nbt) {
        return new TrainerItemStack(nbt == null ? "" : nbt.getString("ItemId"),
                nbt == null ? 1 : nbt.getInt("Quantity"));
    }

    private static String normalize(String value) {
        String result = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (result.isBlank()) return "cobblemon:potion";
        // For example "Super_Potion" becomes "cobblemon:super_potion"; ids longer than 128
        // characters are cut.
        if (!result.contains(":")) result = "cobblemon:" + result;
        return result.length() <= 128 ? result : result.substring(0, 128);
    }
}
