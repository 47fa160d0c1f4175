// Stand-in for Cobblemon's BattleMakeChoicePacket: a battle packet to the client, without content here.
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;

public class BattleMakeChoicePacket implements NetworkPacket<BattleMakeChoicePacket> {
}
