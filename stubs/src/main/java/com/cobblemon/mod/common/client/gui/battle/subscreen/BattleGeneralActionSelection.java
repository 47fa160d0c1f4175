// Stand-in for Cobblemon's BattleGeneralActionSelection: the fight/bag/switch/run selection; draws nothing.
package com.cobblemon.mod.common.client.gui.battle.subscreen;

public class BattleGeneralActionSelection {
}
