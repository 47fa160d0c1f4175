/*
 * Decides whether a trainer gimmick may be used: against battle rules, against a Showdown gimmick
 * id, and against the trainer's general inventory. The three-argument allows needs authorized (a
 * key item that is valid for the type and present in the inventory) and the id check. A key item
 * is valid only if it is a registered item carrying the type's tag in the mega_showdown namespace.
 */
package net.pelrevel.cobblenpc;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TrainerGimmickRules {
    private static final String NAMESPACE = "mega_showdown";

    private TrainerGimmickRules() {}

    /**
     * Maps the type to rule capability ids and returns the ones the rules forbid. For example,
     * omni under rules that allow only "mega" returns [max, terastal]; z_move maps to nothing, so
     * it is never blocked here.
     */
    public static List<String> blockedByRules(TrainerGimmick gimmick, BattleRuleSettings rules) {
        if (gimmick == null || !gimmick.enabled() || rules == null) return List.of();
        List<String> capabilities = switch (gimmick.type()) {
            case "mega" -> List.of("mega");
            case "dynamax" -> List.of("max");
            case "tera" -> List.of("terastal");
            case "omni" -> List.of("mega", "max", "terastal");
            default -> List.of();
        };
        return capabilities.stream().filter(id -> !rules.allowsGimmick(id)).toList();
    }

    public static boolean allows(TrainerGimmick gimmick, String showdownGimmickId) {
        // The id check still needs a valid key item, so a gimmick whose item lacks the type's tag
        // allows nothing.
        if (gimmick == null || !gimmick.enabled() || !validKeyItem(gimmick)) return false;
        String id = showdownGimmickId == null ? "" : showdownGimmickId.trim().toLowerCase();
        if ("omni".equals(gimmick.type())) {
            return switch (id) {
                // Omni accepts all five ids, including ultra and zmove.
                case "mega", "ultra", "zmove", "max", "terastal" -> true;
                default -> false;
            };
        }
        return switch (gimmick.type()) {
            // The mega type also covers the "ultra" id.
            case "mega" -> "mega".equals(id) || "ultra".equals(id);
            case "dynamax" -> "max".equals(id);
            case "z_move" -> "zmove".equals(id);
            case "tera" -> "terastal".equals(id);
            default -> false;
        };
    }

    public static boolean allows(
            TrainerGimmick gimmick, String showdownGimmickId, TrainerGeneralInventory inventory
    ) {
        return authorized(gimmick, inventory) && allows(gimmick, showdownGimmickId);
    }

    public static boolean authorized(TrainerGimmick gimmick, TrainerGeneralInventory inventory) {
        return validKeyItem(gimmick) && inventory != null && inventory.contains(gimmick.keyItem());
    }

    public static boolean validKeyItem(TrainerGimmick gimmick) {
        return gimmick != null && keyItemMatchesType(gimmick.type(), gimmick.keyItem());
    }

    public static boolean keyItemMatchesType(String type, String itemId) {
        String normalizedType = TrainerGimmick.normalizeType(type);
        // For type none, only a null or blank item counts as matching.
        if ("none".equals(normalizedType)) return itemId == null || itemId.isBlank();
        // tryParse gives null for malformed ids. The containsKey check stops an unknown id from
        // resolving to the registry's default item.
        ResourceLocation id = ResourceLocation.tryParse(itemId == null ? "" : itemId.trim());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return false;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        // Tag membership is tested through an ItemStack of the resolved item.
        return stack.is(itemTag(normalizedType));
    }

    /**
     * Gives a suggested key item id per type, or "" for none.
     */
    public static String defaultItemId(String type) {
        return switch (TrainerGimmick.normalizeType(type)) {
            case "mega" -> NAMESPACE + ":mega_bracelet";
            case "dynamax" -> NAMESPACE + ":dynamax_band";
            case "z_move" -> NAMESPACE + ":z_ring";
            case "tera" -> NAMESPACE + ":tera_orb";
            case "omni" -> NAMESPACE + ":omni_ring";
            default -> "";
        };
    }

    private static TagKey<Item> itemTag(String type) {
        String path = switch (TrainerGimmick.normalizeType(type)) {
            case "mega" -> "mega_bracelet";
            case "dynamax" -> "dynamax_band";
            case "z_move" -> "z_ring";
            case "tera" -> "tera_orb";
            case "omni" -> "omni_ring";
            // The "invalid" path is not reached from keyItemMatchesType, because type none returns
            // before the tag is looked up.
            default -> "invalid";
        };
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(NAMESPACE, path));
    }
}
