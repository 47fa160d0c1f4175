// Stand-in for Cobblemon's NPCClass: an NPC class with its names, battle configuration and party.
package com.cobblemon.mod.common.api.npc;

import com.cobblemon.mod.common.api.npc.configuration.NPCBattleConfiguration;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class NPCClass {
    private final ResourceLocation id;
    private final List<MutableComponent> names = new ArrayList<>();
    private final NPCBattleConfiguration battleConfiguration = new NPCBattleConfiguration();
    private NPCPartyProvider party;
    private float modelScale = 1.0F;

    public NPCClass(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    public List<MutableComponent> getNames() {
        return names;
    }

    public NPCBattleConfiguration getBattleConfiguration() {
        return battleConfiguration;
    }

    /** The class's party provider; null when NPCs of the class have no party from it. */
    public NPCPartyProvider getParty() {
        return party;
    }

    public void setParty(NPCPartyProvider party) {
        this.party = party;
    }

    public float getModelScale() {
        return modelScale;
    }
}
