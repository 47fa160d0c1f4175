/*
 * Grants a quest's rewards in order, skipping reward ids already listed in the progress object's
 * "claimedRewards" array. It stops at the first reward that fails. grantPending drives the loop
 * and records claims. grant dispatches on the reward type to currency, item, xp or command
 * handling; runCommand cleans the command text and passes it to DialogueRuleRuntime.executeAction.
 * A Result reports success or the id of the failed reward.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.pelrevel.dce.core.currency.CurrencySyncService;
import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

/** Grants predictable built-in quest rewards and records completed grants. */
final class QuestRewardService {
	private QuestRewardService() {
	}

	static Result grantPending(class_3222 player, class_1309 context, QuestDefinition quest, JsonObject progress) {
		// Putting the array back ensures progress holds the same instance that the loop mutates,
		// even when none existed or the key held a non-array.
		JsonArray claimed = array(progress, "claimedRewards");
		progress.add("claimedRewards", claimed);
		for (QuestDefinition.Reward reward : quest.rewards()) {
			if (contains(claimed, reward.id())) {
				continue;
			}
			// The id is marked before granting and its last occurrence is removed on failure.
			// Rewards granted earlier stay claimed, so a retry resumes at the failed one. Example:
			// A granted, B fails, giving claimed [A] and Result(false, "B").
			claimed.add(reward.id());
			if (!grant(player, context, reward)) {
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

	private static boolean grant(class_3222 player, class_1309 context, QuestDefinition.Reward reward) {
		if (player == null || reward == null) {
			return false;
		}
		JsonObject source = reward.source();
		// Math.toIntExact throws when an amount does not fit in an int, and any handler exception
		// also ends here as failure.
		try {
			return switch (reward.type()) {
				case "dochi_rpg_maker:currency" -> {
					String currency = QuestJson.string(source, "currency", "");
					// An unknown currency fails without touching any balance.
					if (!CurrencyStorage.exists(currency)) {
						yield false;
					}
					CurrencyBalanceStorage.add(player, currency, reward.amount());
					CurrencySyncService.sendBalanceSync(player);
					yield true;
				}
				// The item id comes from "item", falling back to "idValue"; success is whatever
				// QuestItemService.give returns.
				case "dochi_rpg_maker:item" -> QuestItemService.give(player,
						firstNonBlank(
								QuestJson.string(source, "item", ""),
								QuestJson.string(source, "idValue", "")),
						Math.toIntExact(reward.amount()));
				case "dochi_rpg_maker:xp" -> {
					int amount = Math.toIntExact(reward.amount());
					// The mode is read from "mode", then "xpMode", defaulting to "points". Only
					// "levels" (any case) takes the method_7316 path.
					String mode = QuestJson.string(source, "mode", QuestJson.string(source, "xpMode", "points"));
					if ("levels".equalsIgnoreCase(mode)) {
						player.method_7316(amount);
					} else {
						player.method_7255(amount);
					}
					yield true;
				}
				case "dochi_rpg_maker:command" -> runCommand(player, context, QuestJson.string(source, "command", ""));
				default -> false;
			};
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Returns true once the text passes the checks, whatever executeAction then does.
	 */
	private static boolean runCommand(class_3222 player, class_1309 context, String command) {
		String clean = command == null ? "" : command.trim();
		// Strips repeated leading slashes with spaces between: "/ /say hi" becomes "say hi".
		while (clean.startsWith("/")) {
			clean = clean.substring(1).trim();
		}
		// Rejects empty text, text over 1024 characters, and text containing a line break.
		if (clean.isBlank() || clean.length() > 1024 || clean.indexOf('\n') >= 0 || clean.indexOf('\r') >= 0) {
			return false;
		}
		JsonObject action = new JsonObject();
		action.addProperty("type", "command");
		action.addProperty("command", clean);
		DialogueRuleRuntime.executeAction(player, context, action);
		return true;
	}

	private static JsonArray array(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
	}

	/**
	 * Elements whose getAsString throws, such as nested objects, are skipped rather than failing
	 * the lookup.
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

	record Result(boolean success, String failedRewardId) {
	}
}
