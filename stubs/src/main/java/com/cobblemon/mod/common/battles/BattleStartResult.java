// Stand-in for Cobblemon's BattleStartResult: a battle started, or the errors that stopped it.
package com.cobblemon.mod.common.battles;

public interface BattleStartResult {
}
