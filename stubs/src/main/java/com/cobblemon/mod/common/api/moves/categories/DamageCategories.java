// Stand-in for Cobblemon's DamageCategories object: the three damage categories.
package com.cobblemon.mod.common.api.moves.categories;

import java.util.List;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class DamageCategories {
    public static final DamageCategories INSTANCE = new DamageCategories();

    private final DamageCategory physical = new Named("physical");
    private final DamageCategory special = new Named("special");
    private final DamageCategory status = new Named("status");

    private DamageCategories() {
    }

    public DamageCategory getPHYSICAL() {
        return physical;
    }

    public DamageCategory getSPECIAL() {
        return special;
    }

    public DamageCategory getSTATUS() {
        return status;
    }

    /** Case-insensitive lookup by name; null when unknown. */
    public DamageCategory getOrNull(String name) {
        if (name == null) return null;
        for (DamageCategory category : List.of(physical, special, status)) {
            if (category.getName().equals(name.trim().toLowerCase(Locale.ROOT))) return category;
        }
        return null;
    }

    private record Named(String name) implements DamageCategory {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public MutableComponent getDisplayName() {
            return Component.translatable("cobblemon.move.category." + name);
        }
    }
}
