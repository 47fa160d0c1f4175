/*
 * Registers four dialogue condition types that test a player's badges and trophies, and evaluates
 * them. Each type goes to the condition registry, its evaluator, the editor schema and
 * LegacyDrmDialogueConditions, all with the same operator list. test reads one catalog snapshot
 * and resolves the key as an entry or set id. It returns false for invalid input and for any
 * runtime failure instead of throwing.
 */
package net.pelrevel.cobblenpc.badge;

import java.util.List;

import net.pelrevel.dce.core.LegacyDrmDialogueConditions;
import net.pelrevel.dce.core.api.DialogueConditionEditorSchema;
import net.pelrevel.dce.core.api.DialogueConditionEvaluator;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.DialogueConditionType;
import net.minecraft.server.level.ServerPlayer;

public final class BadgeConditions {
  public static final String OWNED = "cobble_npc:badge_owned";
  public static final String TROPHY = "cobble_npc:trophy_owned";
  public static final String COUNT = "cobble_npc:badge_count";
  public static final String COMPLETE = "cobble_npc:badge_set_complete";
  public static final List<String> TYPES = List.of(OWNED, TROPHY, COUNT, COMPLETE);

  public static void register() {
    for (String type : TYPES) {
      DialogueConditionType condition = new DialogueConditionType(
          type, "condition." + type.replace(':', '.'),
          "condition.cobble_npc.badge.description", 225 + TYPES.indexOf(type));
      DialogueConditionEvaluator evaluator = (player, npc, json) -> test(
          player, type, BadgeCatalog.text(json, "key"), BadgeCatalog.text(json, "op"),
          BadgeCatalog.text(json, "value"));
      // Only the count type takes a numeric value and comparison operators; the others use has and
      // not.
      boolean usesValue = type.equals(COUNT);
      List<String> operators = usesValue
          ? List.of(">=", ">", "==", "!=", "<", "<=")
          : List.of("has", "not");
      DialogueConditionRegistry.register(condition);
      DialogueConditionRegistry.registerEvaluator(type, evaluator);
      DialogueConditionEditorSchema.register(type, operators, usesValue);
      LegacyDrmDialogueConditions.register(condition, evaluator, operators, usesValue);
    }
  }

  /**
   * An id that is not a canonical UUID, an unusable or disabled item, or an unknown operator all
   * give false. The not operator gives false too in those cases, so it is not the plain opposite
   * of has.
   */
  public static boolean test(ServerPlayer player, String type, String id, String op, String value) {
    if (player == null || !BadgeCatalog.validId(id))
      return false;
    try {
      BadgeSnapshot catalog = BadgeRepository.snapshot();
      if (type.equals(OWNED) || type.equals(TROPHY)) {
        String kind = type.equals(TROPHY) ? "trophy" : "badge";
        if (!catalog.usable(id, kind))
          return false;
        return presence(BadgeOwnership.has(player, id), op);
      }
      // The remaining condition types refer to a badge set.
      if (!catalog.setUsable(id))
        return false;
      if (type.equals(COMPLETE)) {
        List<String> required = catalog.required(id);
        // A set with no required badges gives false for both has and not.
        if (required.isEmpty())
          return false;
        return presence(required.stream().allMatch(badgeId -> BadgeOwnership.has(player, badgeId)), op);
      }
      // value must be 1 to 9 digits, so it always parses into a long. For example, "3" with >=
      // passes once three of the set's badges are owned.
      if (!type.equals(COUNT) || !value.matches("[0-9]{1,9}"))
        return false;
      long count = 0;
      for (String key : catalog.badges(id))
        if (BadgeOwnership.has(player, key))
          count++;
      long expected = Long.parseLong(value);
      return switch (op) {
        case ">=" -> count >= expected;
        case ">" -> count > expected;
        case "==" -> count == expected;
        case "!=" -> count != expected;
        case "<" -> count < expected;
        case "<=" -> count <= expected;
        default -> false;
      };
    } catch (RuntimeException unavailable) {
      return false;
    }
  }

  /**
   * has returns the value and not returns its negation; any other operator gives false.
   */
  private static boolean presence(boolean value, String op) {
    return switch (op) {
      case "has" -> value;
      case "not" -> !value;
      default -> false;
    };
  }

  private BadgeConditions() {
  }
}
