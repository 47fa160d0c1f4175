// Stand-in for Cobblemon's PokeBalls: the registry of ball types, holding the standard balls.
package com.cobblemon.mod.common.api.pokeball;

import com.cobblemon.mod.common.pokeball.PokeBall;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class PokeBalls {
    private static final Map<ResourceLocation, PokeBall> BALLS = new LinkedHashMap<>();
    private static final PokeBall POKE_BALL = add("poke_ball", 1.0F, false);

    static {
        add("great_ball", 1.5F, false);
        add("ultra_ball", 2.0F, false);
        add("master_ball", 255.0F, false);
        add("premier_ball", 1.0F, false);
        add("ancient_poke_ball", 1.0F, true);
    }

    private PokeBalls() {
    }

    private static PokeBall add(String path, float catchRate, boolean ancient) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", path);
        PokeBall ball = new PokeBall(id, catchRate, List.of(), 0.8F,
                ResourceLocation.fromNamespaceAndPath("cobblemon", "item/" + path),
                ResourceLocation.fromNamespaceAndPath("cobblemon", path + "_model"), 1.25F, ancient);
        register(ball);
        return ball;
    }

    public static void register(PokeBall ball) {
        BALLS.put(ball.getName(), ball);
    }

    /** The standard Poke Ball. */
    public static PokeBall getPokeBall() {
        return POKE_BALL;
    }

    public static PokeBall getPokeBall(ResourceLocation name) {
        return name == null ? null : BALLS.get(name);
    }

    public static List<PokeBall> all() {
        return new ArrayList<>(BALLS.values());
    }
}
