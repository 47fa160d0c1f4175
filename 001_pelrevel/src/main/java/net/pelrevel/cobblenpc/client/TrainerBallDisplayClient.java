/*
 * Keeps, per entity id, the poke ball item stack a trainer should show in its off hand on the
 * client. setDisplayed fills or clears an entry, offHandOverride reads it back, and the clear
 * methods drop one or all entries. A concurrent map holds the entries because it is static shared
 * state.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.pokeball.PokeBall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class TrainerBallDisplayClient {
    private static final Map<Integer, ItemStack> DISPLAYED = new ConcurrentHashMap<>();

    private TrainerBallDisplayClient() {
    }

    public static void setDisplayed(int entityId, boolean visible, String pokeballId) {
        // A hidden state, an unparseable id, an unknown ball, an empty stack or an exception while
        // building the stack all remove the entry, so a bad id never leaves an old ball showing.
        if (!visible) {
            DISPLAYED.remove(entityId);
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(pokeballId == null ? "" : pokeballId);
        PokeBall ball = id == null ? null : PokeBalls.getPokeBall(id);
        try {
            ItemStack stack = ball == null ? ItemStack.EMPTY : ball.stack(1);
            if (stack.isEmpty()) DISPLAYED.remove(entityId);
            else DISPLAYED.put(entityId, stack);
        } catch (RuntimeException ignored) {
            DISPLAYED.remove(entityId);
        }
    }

    public static ItemStack offHandOverride(LivingEntity entity) {
        if (entity == null) return ItemStack.EMPTY;
        // Entities with no entry get ItemStack.EMPTY.
        return DISPLAYED.getOrDefault(entity.getId(), ItemStack.EMPTY);
    }

    public static void clear(int entityId) {
        DISPLAYED.remove(entityId);
    }

    public static void clear() {
        DISPLAYED.clear();
    }
}
