/*
 * Turns a configured item id into an Inspection stating whether, and in what role, a trainer can
 * use that item in battle. inspect first normalises the id, then resolves the registry item, then
 * looks up its Cobblemon bag item. It then assigns a role from the item's class or substrings of
 * its path, and the role decides the support level. Each failing step returns early with
 * Role.UNKNOWN and a Support code naming that step.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.item.HealingSource;
import com.cobblemon.mod.common.api.item.PokemonAndMoveSelectingItem;
import com.cobblemon.mod.common.api.item.PokemonSelectingItem;
import com.cobblemon.mod.common.battles.BagItems;
import com.cobblemon.mod.common.item.battle.BagItem;
import com.cobblemon.mod.common.item.battle.BagItemLike;
import com.cobblemon.mod.common.item.interactive.ElixirItem;
import com.cobblemon.mod.common.item.interactive.HealPowderItem;
import com.cobblemon.mod.common.item.interactive.ReviveItem;
import com.cobblemon.mod.common.item.interactive.StatusCureItem;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Classifies item ids by their battle bag item and role. */
public final class TrainerBattleItemRules {
    private TrainerBattleItemRules() {}

    /**
     * translationSuffix differs from the constant name in one case: REQUIRES_MOVE_SELECTION uses
     * "requires_move".
     */
    public enum Role {
        REVIVE("revive"), HEALING("healing"), STATUS_CURE("status_cure"), BATTLE_BOOST("battle_boost"),
        PP_ALL("pp_all"), REQUIRES_MOVE_SELECTION("requires_move"), UNKNOWN("unknown");
        private final String translationSuffix;
        Role(String translationSuffix) { this.translationSuffix = translationSuffix; }
        public String translationSuffix() { return translationSuffix; }
    }

    public enum Support {
        SUPPORTED, INVALID_ID, MISSING_ITEM, NOT_BATTLE_ITEM,
        REQUIRES_MOVE_SELECTION, UNSUPPORTED_AUTOMATIC
    }

    /**
     * itemId holds the normalised input when parsing or registry lookup fails, and the canonical
     * location string afterwards.
     */
    public record Inspection(String itemId, ItemStack stack, BagItem bagItem, Role role, Support support) {
        /**
         * automaticSupported also requires SUPPORTED. So move-selection and unknown-role items are
         * battleCompatible but not automatic.
         */
        public boolean automaticSupported() { return support == Support.SUPPORTED && bagItem != null && !stack.isEmpty(); }
        public boolean battleCompatible() { return bagItem != null && !stack.isEmpty(); }
    }

    public static Inspection inspect(String rawItemId) {
        String itemId = normalize(rawItemId);
        ResourceLocation location = ResourceLocation.tryParse(itemId);
        // tryParse rejects characters not allowed in a resource location. For example, "hyper
        // potion" becomes "cobblemon:hyper potion", which fails on the space.
        if (location == null) return new Inspection(itemId, ItemStack.EMPTY, null, Role.UNKNOWN, Support.INVALID_ID);
        if (!BuiltInRegistries.ITEM.containsKey(location)) {
            return new Inspection(itemId, ItemStack.EMPTY, null, Role.UNKNOWN, Support.MISSING_ITEM);
        }
        // The registry item is wrapped in a one-item stack because bag item conversion works on
        // stacks.
        ItemStack stack = new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(location));
        Item item = stack.getItem();
        BagItem bagItem = resolveBagItem(item, stack);
        // The stack is kept for non-bag items, but no role is assigned.
        if (bagItem == null) return new Inspection(location.toString(), stack, null, Role.UNKNOWN, Support.NOT_BATTLE_ITEM);
        // The role checks see only the lowercase path, so "cobblemon:max_ether" is tested as
        // "max_ether".
        Role role = role(item, location.getPath().toLowerCase(Locale.ROOT));
        // Move-selection items and unknown roles are the only ones not SUPPORTED.
        Support support = role == Role.REQUIRES_MOVE_SELECTION ? Support.REQUIRES_MOVE_SELECTION
            : role == Role.UNKNOWN ? Support.UNSUPPORTED_AUTOMATIC : Support.SUPPORTED;
        return new Inspection(location.toString(), stack, bagItem, role, support);
    }

    /**
     * The first matching item interface supplies the bag item; otherwise the stack-based
     * convertible lookup does. Any runtime exception is treated as no bag item, which inspect
     * reports as NOT_BATTLE_ITEM.
     */
    private static BagItem resolveBagItem(Item item, ItemStack stack) {
        try {
            if (item instanceof PokemonAndMoveSelectingItem selectingMove) return selectingMove.getBagItem();
            if (item instanceof PokemonSelectingItem selectingPokemon) return selectingPokemon.getBagItem();
            if (item instanceof ReviveItem revive) return revive.getBagItem();
            BagItemLike convertible = BagItems.getConvertibleForStack(stack);
            return convertible == null ? null : convertible.getBagItem(stack);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Trims and lowercases the id, then adds the cobblemon namespace when none is given. " Potion
     * " becomes "cobblemon:potion", "minecraft:apple" is unchanged, and null becomes blank with no
     * prefix.
     */
    private static String normalize(String rawItemId) {
        String itemId = rawItemId == null ? "" : rawItemId.trim().toLowerCase(Locale.ROOT);
        if (!itemId.isBlank() && !itemId.contains(":")) itemId = "cobblemon:" + itemId;
        return itemId;
    }

    /**
     * Checks run top to bottom and the first match wins, so the order matters. "max_ether" becomes
     * move selection, "max_elixir" becomes PP_ALL, "max_revive" becomes REVIVE and "hyper_potion"
     * becomes HEALING. An item matching both a status-cure check and a healing check gets
     * STATUS_CURE.
     */
    private static Role role(Item item, String path) {
        if (item instanceof PokemonAndMoveSelectingItem || path.contains("ether") || path.contains("leppa"))
            return Role.REQUIRES_MOVE_SELECTION;
        if (item instanceof ElixirItem || path.contains("elixir")) return Role.PP_ALL;
        if (item instanceof ReviveItem || path.contains("revive")
            || path.contains("revival_herb") || path.contains("max_honey")) return Role.REVIVE;
        if (item instanceof StatusCureItem || item instanceof HealPowderItem
            || path.contains("full_heal") || path.contains("antidote")
            || path.contains("awakening") || path.contains("burn_heal")
            || path.contains("ice_heal") || path.contains("paralyze_heal")
            || path.contains("parlyz_heal") || path.contains("heal_powder")
            || path.contains("lava_cookie") || path.contains("old_gateau")) return Role.STATUS_CURE;
        if (item instanceof HealingSource || path.contains("potion") || path.contains("full_restore")
            || path.contains("moomoo_milk") || path.contains("berry_juice")
            || path.contains("energy_root") || path.contains("fresh_water")
            || path.contains("soda_pop") || path.contains("lemonade")) return Role.HEALING;
        // This is the only prefix test: any path starting "x_", such as "x_attack", counts as a
        // boost.
        if (path.startsWith("x_") || path.contains("dire_hit")
            || path.contains("guard_spec") || path.contains("max_mushroom")) return Role.BATTLE_BOOST;
        return Role.UNKNOWN;
    }
}
