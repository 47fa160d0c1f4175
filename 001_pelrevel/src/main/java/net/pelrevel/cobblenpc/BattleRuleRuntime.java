/*
 * Enforces per-battle item, Poké Ball and gimmick rules for battles registered through attach,
 * keeping one State per battle id in a static map until the battle ends or the server stops.
 * Callers check a use with canUse, allowPlayerItem or allowPokeBall, count it with recordItem,
 * recordUse or recordPokeBall, and may undo it with rollbackItem or a checkpointItemUses callback;
 * all of these share one per-actor counter. sanitize strips disallowed gimmicks from a moveset,
 * and validateParty rejects a party by throwing Violation. Battles never passed to attach have no
 * State, so the state-based checks allow everything for them.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;

import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class BattleRuleRuntime {
	/**
	 * Keyed by battle id; the map inside each State counts the items each actor UUID has used.
	 */
	private static final Map<UUID, State> BATTLES = new HashMap<>();

	static {
		// Clearing on server stop means no State outlives the server.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> BATTLES.clear());
	}

	private BattleRuleRuntime() {
	}

	public static void attach(PokemonBattle battle, BattleRuleSettings rules) {
		// Attaching twice to the same battle id replaces the State and resets every actor's use
		// count to zero.
		BATTLES.put(battle.getBattleId(), new State(rules, new HashMap<>()));
		BattleFleeRuntime.attach(battle, rules);
		// Once the end handler removes the State, later lookups for this id treat the battle as
		// unmanaged.
		battle.getOnEndHandlers().add(ended -> {
			BATTLES.remove(battle.getBattleId());
			return Unit.INSTANCE;
		});
	}

	public static boolean owns(PokemonBattle battle) {
		return battle != null && BATTLES.containsKey(battle.getBattleId());
	}

	public static boolean canUse(BattleActor actor, String itemId, BattlePokemon target) {
		var state = BATTLES.get(actor.getBattle().getBattleId());
		// With no State anything is allowed; otherwise the actor's count so far (0 if none), the
		// current turn and the target's HP are checked against the rules.
		return state == null || state.rules().allowsItem(itemId,
				state.used().getOrDefault(actor.getUuid(), 0), actor.getBattle().getTurn(),
				target.getHealth(), target.getMaxHealth());
	}

	public static boolean allowPlayerItem(ServerPlayer player, ItemStack stack, BattlePokemon target) {
		// The registry key has the namespace:path form that bannedItems entries are normalized to,
		// so the ban list can match it.
		var id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		if (canUse(target.getActor(), id, target))
			return true;
		// Passing true shows the denial on the action bar instead of in chat.
		player.displayClientMessage(Component.translatable("message.cobble_npc.battle_rules.item_denied"), true);
		return false;
	}

	public static void recordItem(BattleActor actor, ShowdownActionResponse response) {
		// Only bag item actions count toward the limit; other responses are not recorded.
		if (response instanceof BagItemActionResponse)
			recordUse(actor);
	}

	public static void recordUse(BattleActor actor) {
		var state = BATTLES.get(actor.getBattle().getBattleId());
		if (state != null)
			state.used().merge(actor.getUuid(), 1, Integer::sum);
	}

	// Returns a callback that restores the actor's item count to its current value,
	// as long as the same battle state is still registered.
	public static Runnable checkpointItemUses(BattleActor actor) {
		var state = BATTLES.get(actor.getBattle().getBattleId());
		// Example: with 2 uses captured here and two more recorded later, running the callback
		// puts the count back to 2.
		var used = state == null ? 0 : state.used().getOrDefault(actor.getUuid(), 0);
		return () -> {
			// The identity comparison keeps the callback from writing into a State created by a
			// later attach for the same battle id.
			if (state != null && BATTLES.get(actor.getBattle().getBattleId()) == state)
				state.used().put(actor.getUuid(), used);
		};
	}

	public static boolean allowPokeBall(ServerPlayer player, ItemStack stack) {
		var battle = BattleRegistry.getBattleByParticipatingPlayer(player);
		// Unmanaged battles, and players with no battle, get no restriction here.
		if (battle == null || !owns(battle))
			return true;
		BattleActor actor = battle.getActor(player);
		if (actor == null) {
			return true;
		}
		boolean target = false;
		// Each opposing active slot holding a Pokémon is checked with its own HP, so a single
		// target that fails the rules denies the throw.
		for (var active : actor.getSide().getOppositeSide().getActivePokemon()) {
			if (active.getBattlePokemon() != null) {
				target = true;
			}
			if (active.getBattlePokemon() != null && !canUse(actor,
					BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), active.getBattlePokemon())) {
				player.displayClientMessage(Component.translatable("message.cobble_npc.battle_rules.item_denied"), true);
				return false;
			}
		}
		// With no opposing Pokémon present there is nothing to aim at, so the throw is denied with
		// the same message.
		if (!target) {
			player.displayClientMessage(Component.translatable("message.cobble_npc.battle_rules.item_denied"), true);
		}
		return target;
	}

	public static void recordPokeBall(ServerPlayer player) {
		var battle = BattleRegistry.getBattleByParticipatingPlayer(player);
		// recordUse ignores unmanaged battles, so Poké Balls add to the actor's item counter only
		// when a State exists.
		if (battle != null && battle.getActor(player) != null)
			recordUse(battle.getActor(player));
	}

	public static void rollbackItem(BattleActor actor, ShowdownActionResponse response) {
		var state = BATTLES.get(actor.getBattle().getBattleId());
		if (state != null && response instanceof BagItemActionResponse) {
			// Lowers only an existing count and never below zero, undoing one recorded bag action.
			state.used().computeIfPresent(actor.getUuid(), (id, used) -> Math.max(0, used - 1));
		}
	}

	public static boolean allowsGimmick(BattleActor actor, String id) {

		var state = BATTLES.get(actor.getBattle().getBattleId());
		return state == null || state.rules().allowsGimmick(id);
	}

	public static void sanitize(BattleActor actor, ShowdownMoveset moveset) {
		if (moveset == null)
			return;
		// Dynamax is handled on its own: max moves and each move's gimmick move are cleared and
		// the mapping rebuilt before the per-gimmick pass.
		if (moveset.getCanDynamax() && !allowsGimmick(actor, "max")) {
			moveset.setMaxMoves(null);
			if (moveset.getMoves() != null)
				moveset.getMoves().forEach(move -> move.setGimmickMove(null));
			moveset.setGimmickMapping();
		}
		for (var gimmick : moveset.getGimmicks()) {
			if (!allowsGimmick(actor, gimmick.getId()))
				moveset.blockGimmick(gimmick);
		}
	}

	public static void validateParty(List<BattlePokemon> party, BattleRuleSettings rules) {
		// Stops at the first offending Pokémon; for each one, the held item check runs before the
		// category check.
		for (var active : party) {
			Pokemon pokemon = active.getEffectedPokemon();
			if (!rules.heldItemsAllowed() && !pokemon.heldItem().isEmpty())
				throw new Violation("held_item_denied");
			var blocked = rules.blockedCategory(pokemon::hasLabels);
			if (blocked != null)
				throw new Violation("pokemon_category_denied", pokemon.getDisplayName(false),
						Component.translatable(blocked.translationKey()));
		}
	}

	private record State(BattleRuleSettings rules, Map<UUID, Integer> used) {
	}

	/**
	 * As an IllegalArgumentException, a Violation is caught by handlers for that type; text()
	 * turns its reason into a translated message.
	 */
	public static final class Violation extends IllegalArgumentException {
		private final String reason;
		private final Object[] arguments;

		public Violation(String reason) {
			this(reason, new Object[0]);
		}

		public Violation(String reason, Object... arguments) {
			super(reason);
			this.reason = reason;
			this.arguments = arguments.clone();
		}
		public Component text() {
			// The reason is appended to a fixed key prefix, so "held_item_denied" becomes
			// message.cobble_npc.battle_rules.held_item_denied.
			return Component.translatable("message.cobble_npc.battle_rules." + reason,
					arguments);
		}
	}
}
