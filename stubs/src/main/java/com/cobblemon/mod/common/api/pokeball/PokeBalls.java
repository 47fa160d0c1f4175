// Stand-in for Cobblemon's PokeBalls: the registry of ball types, holding the standard balls, each registered as its item.
package com.cobblemon.mod.common.api.pokeball;

import com.cobblemon.mod.common.item.PokeBallItem;
import com.cobblemon.mod.common.pokeball.PokeBall;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class PokeBalls {
    private static final Map<ResourceLocation, PokeBall> BALLS = new LinkedHashMap<>();
    private static final PokeBall POKE_BALL = add("poke_ball", 1.0F, false);

    /*
     * The balls the add-on and its configs name. A ball whose bonus depends on the battle (dive,
     * dusk, quick, timer, net, ...) carries the plain rate: catch effects are not modelled here.
     */
    static {
        add("great_ball", 1.5F, false);
        add("ultra_ball", 2.0F, false);
        add("master_ball", 255.0F, false);
        for (String plain : new String[] {"premier_ball", "luxury_ball", "dive_ball", "dusk_ball", "heal_ball",
                "friend_ball", "quick_ball", "timer_ball", "cherish_ball", "net_ball", "fast_ball", "love_ball",
                "moon_ball", "repeat_ball", "level_ball", "heavy_ball"}) {
            add(plain, 1.0F, false);
        }
        add("ancient_poke_ball", 1.0F, true);
    }

    private PokeBalls() {
    }

    /** A standard ball, with its item registered under the ball's own id. */
    private static PokeBall add(String path, float catchRate, boolean ancient) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", path);
        PokeBall ball = new PokeBall(id, catchRate, List.of(), 0.8F,
                ResourceLocation.fromNamespaceAndPath("cobblemon", "item/" + path),
                ResourceLocation.fromNamespaceAndPath("cobblemon", path + "_model"), 1.25F, ancient);
        PokeBallItem item = new PokeBallItem(ball);
        ball.setItem$common(item);
        Registry.register(BuiltInRegistries.ITEM, id, item);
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
