// Stand-in for Cobblemon's NPCPartyProvider: gives an NPC of a class its party.
package com.cobblemon.mod.common.api.npc;

import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.entity.npc.NPCEntity;

public interface NPCPartyProvider {
    NPCPartyStore provide(NPCEntity npc, int level);
}
