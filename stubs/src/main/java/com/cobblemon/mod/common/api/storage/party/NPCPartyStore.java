// Stand-in for Cobblemon's NPCPartyStore: a Cobblemon NPC's party.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

public class NPCPartyStore extends PartyStore {
    private final NPCEntity npc;

    public NPCPartyStore(NPCEntity npc) {
        super(npc.getUUID());
        this.npc = npc;
    }
}
