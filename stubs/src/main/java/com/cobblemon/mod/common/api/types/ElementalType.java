// Stand-in for Cobblemon's ElementalType: a Pokemon type, by name.
package com.cobblemon.mod.common.api.types;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ElementalType {
    private final String name;

    public ElementalType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public MutableComponent getDisplayName() {
        return Component.translatable("cobblemon.type." + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
