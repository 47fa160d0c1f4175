/*
 * Turns loosely typed strings for trainer conditions and after-actions into fixed vocabularies,
 * and supplies default ops, keys and values for each type. Every input string first goes through
 * clean, which trims it and lowercases it, so lookups ignore case and null becomes empty. The ops,
 * defaults and needs-value helpers normalize the type again themselves, so callers can pass raw
 * strings. validateAfterActions walks each round of a CobbleTrainerData and throws on the first
 * after-action group that breaks either cross-action rule.
 */
package net.pelrevel.cobblenpc;

import java.util.List;
import java.util.Locale;

import net.pelrevel.cobblenpc.badge.BadgeConditions;

/** Shared validation and normalization rules for trainer conditions and after-actions. */
public final class CobbleTrainerRuleSchema {
    public static final String DRM_COMPLETE_QUEST = "drm_complete_quest";
    public static final String DRM_COMPLETE_OBJECTIVE = "drm_complete_objective";
    public static final String COBBLEDOLLARS_KEY = "cobbledollars:balance";

    /**
     * normalizeConditionType keeps these types, and it also keeps any type containing a colon even
     * when it is not listed here.
     */
    public static final List<String> CONDITION_TYPES = List.of(
            "tag",
            "item",
            "stored",
            "advancement",
            "cobblemon_party",
            "ftb_quest",
            "ftb_task",
            "cobble_npc:badge_owned",
            "cobble_npc:trophy_owned",
            "cobble_npc:badge_count",
            "cobble_npc:badge_set_complete");

    public static final List<String> AFTER_ACTION_TYPES = List.of(
            "item",
            "tag",
            "stored",
            "command",
            "advancement",
            "currency",
            "cobblemon_give",
            "ftb_complete_quest",
            "ftb_complete_task",
            DRM_COMPLETE_QUEST,
            DRM_COMPLETE_OBJECTIVE,
            "badge",
            "trophy",
            "dialogue",
            "return_to_heal",
            "npc_hide",
            "npc_despawn");

    /**
     * An alias for the same list, so reward types and after-action types cannot drift apart.
     */
    public static final List<String> REWARD_TYPES = AFTER_ACTION_TYPES;
    /**
     * normalizeAfterActionWhen maps any value not listed here to "win".
     */
    public static final List<String> AFTER_ACTION_WHEN = List.of("win", "loss", "flee", "capture", "battle_end");
    public static final List<String> ACTION_MODES = List.of("all", "random", "sequential");

    public static boolean hasMultipleDialogues(CobbleTrainerRound.RewardGroup group) {
        int dialogues = 0;
        for (CobbleTrainerRound.Reward action : group.list()) {
            // The prefix increment runs only for dialogue entries, so the method returns as soon
            // as the second dialogue is seen.
            if ("dialogue".equals(action.type()) && ++dialogues > 1) return true;
        }
        return false;
    }

    public static boolean hasIncompleteDrmReward(CobbleTrainerRound.RewardGroup group) {
        // A DRM quest action needs a non-blank key, and a DRM objective action also needs a
        // non-blank value; blank includes whitespace-only strings.
        return group.list().stream().anyMatch(reward -> switch (reward.type()) {
            case DRM_COMPLETE_QUEST -> reward.key().isBlank();
            case DRM_COMPLETE_OBJECTIVE -> reward.key().isBlank() || reward.value().isBlank();
            default -> false;
        });
    }

    public static void validateAfterActions(CobbleTrainerData data) {
        for (int i = 0; i < data.rounds().size(); i++) {
            CobbleTrainerRound.RewardGroup actions = data.rounds().get(i).afterActions();
            if (hasMultipleDialogues(actions)) {
                // Round numbers in messages are 1-based, so index 0 is reported as "Round 1". The
                // dialogue check runs before the DRM check, so a group failing both reports the
                // dialogue error.
                throw new IllegalArgumentException("Round " + (i + 1)
                        + ": only one dialogue action is allowed; remove extra dialogue actions.");
            }
            if (hasIncompleteDrmReward(actions)) {
                throw new IllegalArgumentException("Round " + (i + 1)
                        + ": select a DRM quest and any required objective.");
            }
        }
    }

    private CobbleTrainerRuleSchema() {}

    public static String normalizeConditionType(String value) {
        String clean = clean(value);
        if ("adv".equals(clean)) return "advancement";
        // Unknown types without a colon fall back to "tag": for example "Foo " becomes "foo" and
        // then "tag", while "mod:thing" is kept as is.
        return CONDITION_TYPES.contains(clean) || clean.contains(":") ? clean : "tag";
    }

    public static String normalizeRewardType(String value) {
        String clean = clean(value);
        if ("adv".equals(clean)) return "advancement";
        // Unlike conditions, a colon does not preserve an unknown reward type; anything unlisted
        // becomes "item".
        return AFTER_ACTION_TYPES.contains(clean) ? clean : "item";
    }

    public static List<String> conditionOps(String type) {
        // This check uses the raw type before any cleaning. badge_count is excluded so that it
        // reaches the default comparison ops below.
        if (BadgeConditions.TYPES.contains(type) && !type.equals("cobble_npc:badge_count")) {
            return List.of("has", "not");
        }
        return switch (normalizeConditionType(type)) {
            case "item", "cobblemon_party" -> List.of("has", "not", ">=", "<=", "==", "!=", ">", "<");
            case "tag", "advancement" -> List.of("has", "not");
            case "ftb_quest", "ftb_task" -> List.of("completed", "started", "not_completed", "not_started");
            // Types without a case, including badge_count, "stored" and unknown colon types, get
            // the numeric comparison operators.
            default -> List.of("==", "!=", ">", ">=", "<", "<=");
        };
    }

    public static List<String> rewardOps(String type) {
        return switch (normalizeRewardType(type)) {
            case "item", "badge", "trophy" -> List.of("give", "take");
            case "tag" -> List.of("add", "remove");
            case "stored" -> List.of("set", "add", "subtract", "remove");
            case "ftb_complete_quest", "ftb_complete_task", DRM_COMPLETE_QUEST, DRM_COMPLETE_OBJECTIVE -> List.of("complete");
            case "advancement" -> List.of("grant", "revoke");
            case "currency" -> List.of("add", "take", "set");
            // Types such as command, dialogue, return_to_heal and the npc actions have no ops, so
            // the list is empty.
            default -> List.of();
        };
    }

    public static String conditionDefaultOp(String type) {
        List<String> values = conditionOps(type);
        return values.isEmpty() ? "has" : values.get(0);
    }

    public static String rewardDefaultOp(String type) {
        // The terminal npc actions default to "apply"; other types with no ops, such as "command",
        // default to "run".
        if (isTerminalNpcAction(type)) return "apply";
        List<String> values = rewardOps(type);
        return values.isEmpty() ? "run" : values.get(0);
    }

    public static boolean conditionNeedsValue(String type, String op) {
        String cleanType = normalizeConditionType(type);
        String cleanOp = clean(op);
        // badge_count, stored and ftb_task always need a value. Item and party conditions need one
        // only for comparisons: ("item", ">=") is true, and ("item", " HAS") is false because the
        // op is cleaned.
        return "cobble_npc:badge_count".equals(cleanType)
                || "stored".equals(cleanType)
                || "ftb_task".equals(cleanType)
                || (("item".equals(cleanType) || "cobblemon_party".equals(cleanType))
                        && !"has".equals(cleanOp) && !"not".equals(cleanOp));
    }

    public static boolean rewardNeedsValue(String type, String op) {
        String cleanType = normalizeRewardType(type);
        return switch (cleanType) {
            case "item", "cobblemon_give", "currency", "ftb_complete_task", DRM_COMPLETE_OBJECTIVE -> true;
            // A stored reward needs a value unless its op is remove or delete. "delete" is
            // accepted here even though rewardOps does not list it.
            case "stored" -> !"remove".equals(clean(op)) && !"delete".equals(clean(op));
            default -> false;
        };
    }

    public static String defaultConditionKey(String type) {
        return switch (normalizeConditionType(type)) {
            case "item" -> "minecraft:stone";
            case "cobblemon_party" -> "cobblemon:bulbasaur";
            default -> "";
        };
    }

    public static String defaultRewardKey(String type) {
        return switch (normalizeRewardType(type)) {
            case "item" -> "minecraft:stone";
            case "cobblemon_give" -> "cobblemon:bulbasaur";
            default -> "";
        };
    }

    public static String defaultConditionValue(String type) {
        String cleanType = normalizeConditionType(type);
        if ("stored".equals(cleanType) || "ftb_quest".equals(cleanType)) return "";
        // ftb_task defaults to "0", stored and ftb_quest default to empty, and every other type
        // defaults to "1".
        return "ftb_task".equals(cleanType) ? "0" : "1";
    }

    public static String defaultRewardValue(String type) {
        String cleanType = normalizeRewardType(type);
        if ("ftb_complete_quest".equals(cleanType)
                || DRM_COMPLETE_QUEST.equals(cleanType)
                || DRM_COMPLETE_OBJECTIVE.equals(cleanType)) return "";
        if ("ftb_complete_task".equals(cleanType)) return "0";
        // cobblemon_give defaults to "5" and the remaining types to "1".
        return "cobblemon_give".equals(cleanType) ? "5" : "1";
    }

    public static String validConditionOp(String type, String op) {
        String clean = clean(op);
        // An unknown or missing op is replaced by the type's first listed op, for example ("tag",
        // "add") becomes "has".
        return conditionOps(type).contains(clean) ? clean : conditionDefaultOp(type);
    }

    public static String validRewardOp(String type, String op) {
        String clean = clean(op);
        List<String> values = rewardOps(type);
        // When the type has no ops, the result is the same "apply" or "run" that rewardDefaultOp
        // gives; otherwise an unlisted op falls back to the first op.
        return values.isEmpty() ? rewardDefaultOp(type) : (values.contains(clean) ? clean : values.get(0));
    }

    public static String normalizeAfterActionWhen(String value) {
        String clean = clean(value);
        return AFTER_ACTION_WHEN.contains(clean) ? clean : "win";
    }

    public static boolean isTerminalNpcAction(String type) {
        String clean = clean(type);
        // The type is only cleaned, not normalized, so an unknown type is never treated as
        // terminal.
        return "npc_hide".equals(clean) || "npc_despawn".equals(clean);
    }

    private static String clean(String value) {
        // Locale.ROOT makes lowercasing independent of the default locale, so comparisons with the
        // ASCII constants behave the same on every system.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
