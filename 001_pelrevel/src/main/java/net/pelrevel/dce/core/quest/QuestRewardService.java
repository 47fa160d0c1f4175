/*
 * Grants a quest's rewards to a player and records the handed-out ones in the player's progress
 * JSON, so repeat calls skip rewards already claimed. grantPending walks the rewards in order and
 * marks each as claimed before granting it. On the first failure it removes that mark, stops and
 * returns the failed reward id. grant dispatches by reward type to currency, item, experience or
 * command handling, and turns any runtime exception into a failure.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.pelrevel.dce.core.currency.CurrencySyncService;
import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

final class QuestRewardService {
    private QuestRewardService() {
    }

    /**
     * Rewards granted before a failure stay claimed and later ones are not attempted, so a later
     * call resumes from the failed one. Example: with rewards a, b and c, "a" already claimed and
     * b failing, claimedRewards stays ["a"] and the result is (false, "b").
     */
    static Result grantPending(ServerPlayer player, LivingEntity context, QuestDefinition quest, JsonObject progress) {
        JsonArray claimed = array(progress, "claimedRewards");
        // Attached at once, so a missing or non-array claimedRewards is replaced by this array,
        // which the loop then changes in place.
        progress.add("claimedRewards", claimed);
        for (QuestDefinition.Reward reward : quest.rewards()) {
            if (contains(claimed, reward.id())) {
                continue;
            }
            // Marked before granting, so the progress already shows the reward as claimed while
            // the grant runs.
            claimed.add(reward.id());
            if (!grant(player, context, reward)) {
                // Scans from the end to remove only the entry just appended for this reward.
                for (int index = claimed.size() - 1; index >= 0; index--) {
                    if (reward.id().equals(claimed.get(index).getAsString())) {
                        claimed.remove(index);
                        break;
                    }
                }
                return new Result(false, reward.id());
            }
        }
        progress.add("claimedRewards", claimed);
        return new Result(true, "");
    }

    /**
     * Returns false for a null player or reward, an unhandled type, or an unknown currency. It
     * also returns false on any runtime exception, such as an amount that doesn't fit in an int.
     */
    private static boolean grant(ServerPlayer player, LivingEntity context, QuestDefinition.Reward reward) {
        if (player == null || reward == null) {
            return false;
        }
        JsonObject source = reward.source();
        try {
            return switch (reward.type()) {
                case "dochi_rpg_maker:currency" -> {
                    String currency = QuestJson.string(source, "currency", "");
                    if (!CurrencyStorage.exists(currency)) {
                        yield false;
                    }
                    CurrencyBalanceStorage.add(player, currency, reward.amount());
                    // Sends the new balance to the player after the stored balance changes.
                    CurrencySyncService.sendBalanceSync(player);
                    yield true;
                }
                case "dochi_rpg_maker:item" -> QuestItemService.give(
                        player,
                        firstNonBlank(QuestJson.string(source, "item", ""), QuestJson.string(source, "idValue", "")),
                        Math.toIntExact(reward.amount())
                );
                case "dochi_rpg_maker:xp" -> {
                    int amount = Math.toIntExact(reward.amount());
                    // "mode" wins over "xpMode", and "points" is the final default; only "levels",
                    // in any letter case, gives levels.
                    String mode = QuestJson.string(source, "mode", QuestJson.string(source, "xpMode", "points"));
                    if ("levels".equalsIgnoreCase(mode)) {
                        player.giveExperienceLevels(amount);
                    } else {
                        player.giveExperiencePoints(amount);
                    }
                    yield true;
                }
                case "dochi_rpg_maker:command" -> runCommand(player, context, QuestJson.string(source, "command", ""));
                default -> false;
            };
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Strips any number of leading slashes, e.g. " //give x " becomes "give x". It then refuses
     * blank commands, commands over 1024 characters and multi-line commands. Once the command is
     * passed to the dialogue runtime, it reports success whatever the command does.
     */
    private static boolean runCommand(ServerPlayer player, LivingEntity context, String command) {
        String clean = command == null ? "" : command.trim();
        while (clean.startsWith("/")) {
            clean = clean.substring(1).trim();
        }
        if (clean.isBlank() || clean.length() > 1024 || clean.indexOf('\n') >= 0 || clean.indexOf('\r') >= 0) {
            return false;
        }
        JsonObject action = new JsonObject();
        action.addProperty("type", "command");
        action.addProperty("command", clean);
        DialogueRuleRuntime.executeAction(player, context, action);
        return true;
    }

    /**
     * Returns the stored array itself when there is one, so changes to it show up in the progress
     * object. Otherwise it returns a fresh array.
     */
    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /**
     * Elements that aren't strings throw on getAsString and are skipped, so the scan continues.
     */
    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            try {
                if (value.equals(element.getAsString())) {
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    record Result(boolean success, String failedRewardId) {}
}
