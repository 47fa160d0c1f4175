/*
 * Reduces a trainer's gimmick equipment, the round rules and the trainer inventory to one
 * translated status line. Checks run in a fixed order and only the first problem found is
 * reported: disabled equipment, gimmicks blocked by the rules, an invalid key item, a key missing
 * from the inventory, held items not allowed, and otherwise configured.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;

import net.pelrevel.cobblenpc.BattleRuleSettings;
import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.cobblenpc.TrainerGimmick;
import net.pelrevel.cobblenpc.TrainerGimmickRules;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class BattleRuleGimmickSummary {
    private BattleRuleGimmickSummary() {}

    static Component status(TrainerGimmick equipment, BattleRuleSettings rules,
                            TrainerGeneralInventory inventory) {
        if (!equipment.enabled()) return text("no_equipment");
        List<String> blocked = TrainerGimmickRules.blockedByRules(equipment, rules);
        if (!blocked.isEmpty()) {
            MutableComponent names = Component.empty();
            for (String id : blocked) {
                // Checks whether anything has been appended yet, so the first name gets no leading
                // comma.
                if (!names.getString().isEmpty()) names.append(", ");
                names.append(Component.translatable("screen.cobble_npc.trainer.gimmick.type." + switch (id) {
                    // The ids "max" and "terastal" use the "dynamax" and "tera" type keys; every
                    // other id is used as it is.
                    case "max" -> "dynamax";
                    case "terastal" -> "tera";
                    default -> id;
                }));
            }
            return text("blocked", names);
        }
        if (!TrainerGimmickRules.validKeyItem(equipment)) return text("invalid_key");
        if (!TrainerGimmickRules.authorized(equipment, inventory)) return text("missing_key");
        if (!rules.heldItemsAllowed()) return text("held_restricted");
        return text("configured");
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("screen.cobble_npc.round_rules." + key, args);
    }
}
