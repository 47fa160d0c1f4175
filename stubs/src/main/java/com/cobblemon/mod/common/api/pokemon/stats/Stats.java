// Stand-in for Cobblemon's Stats: the permanent and battle-only statistics.
package com.cobblemon.mod.common.api.pokemon.stats;

import java.util.List;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum Stats implements Stat {
    HP("hp"),
    ATTACK("atk"),
    DEFENCE("def"),
    SPECIAL_ATTACK("spa"),
    SPECIAL_DEFENCE("spd"),
    SPEED("spe"),
    ACCURACY("accuracy"),
    EVASION("evasion");

    /** The six statistics a Pokemon keeps outside battle (IVs, EVs, base stats). */
    public static final List<Stats> PERMANENT = List.of(HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED);

    private final String showdownId;

    Stats(String showdownId) {
        this.showdownId = showdownId;
    }

    @Override
    public String getShowdownId() {
        return showdownId;
    }

    @Override
    public MutableComponent getDisplayName() {
        return Component.translatable("cobblemon.stat." + name().toLowerCase(Locale.ROOT) + ".name");
    }

    /** Finds a stat by enum name or Showdown id, case-insensitively; null when none matches. */
    public static Stats fromName(String name) {
        if (name == null) return null;
        for (Stats stat : values()) {
            if (stat.name().equalsIgnoreCase(name) || stat.showdownId.equalsIgnoreCase(name)) return stat;
        }
        String compact = name.replace("_", "").replace(" ", "");
        for (Stats stat : values()) {
            if (stat.name().replace("_", "").equalsIgnoreCase(compact)) return stat;
        }
        if (compact.equalsIgnoreCase("defense")) return DEFENCE;
        if (compact.equalsIgnoreCase("specialdefense")) return SPECIAL_DEFENCE;
        return null;
    }
}
