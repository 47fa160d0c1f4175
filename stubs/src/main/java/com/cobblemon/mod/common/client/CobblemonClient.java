// Stand-in for Cobblemon's CobblemonClient object: client state, here the battle being shown.
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.client.battle.ClientBattle;

public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();

    private ClientBattle battle;

    private CobblemonClient() {
    }

    public ClientBattle getBattle() {
        return battle;
    }

    public void setBattle(ClientBattle battle) {
        this.battle = battle;
    }
}
