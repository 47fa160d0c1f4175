// Stand-in for RCT API's BattleRules: the rules a trainer battle is held under.
package com.gitlab.srcmc.rctapi.api.battle;

public class BattleRules {
    protected boolean healPlayers;
}
