/*
 * Remembers the battle id and flee mode last sent by the server, and lets the client flee that
 * battle with a server request, but only in "immediate" or "distance" mode. Both values reset to
 * no battle and "native" on disconnect.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;

import java.util.UUID;

import net.pelrevel.cobblenpc.BattleFleeNetworking;
import net.pelrevel.cobblenpc.platform.network.ClientPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;

public final class BattleFleeClient {
	private static UUID battleId;
	private static String mode = "native";

	public static void register() {
		// The packet is applied on the client thread via execute, where run later reads the
		// values.
		ClientPlayNetworking.registerGlobalReceiver(BattleFleeNetworking.Packet.ID, (p, c) -> c.client().execute(() -> {
			battleId = p.battleId(); mode = p.mode();
		}));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			battleId = null; mode = "native";
		});
	}

	/**
	 * Returns false and does nothing unless the current battle matches the remembered id and the
	 * mode allows it; on true the request is sent and the battle view is minimised.
	 */
	public static boolean run() {
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		if (battle == null || !battle.getBattleId().equals(battleId)
				|| !("immediate".equals(mode) || "distance".equals(mode))) return false;
		ClientPlayNetworking.send(new BattleFleeNetworking.Request(battleId));
		battle.setMinimised(true);
		return true;
	}
}
