// Stand-in for Cobblemon's NPCEntity: an NPC of a class, with its own party and battle configuration.
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.configuration.NPCBattleConfiguration;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class NPCEntity extends PathfinderMob {
    private NPCClass npc = new NPCClass(ResourceLocation.fromNamespaceAndPath("cobblemon", "standard"));
    private NPCPartyStore party;
    private NPCBattleConfiguration battleConfiguration = new NPCBattleConfiguration();
    private float renderScale = 1.0F;

    public NPCEntity(EntityType<? extends NPCEntity> type, Level world) {
        super(type, world);
    }

    public NPCClass getNpc() {
        return npc;
    }

    public void setNpc(NPCClass npc) {
        this.npc = npc;
    }

    /** The NPC's own party; null when it has none. */
    public NPCPartyStore getParty() {
        return party;
    }

    public void setParty(NPCPartyStore party) {
        this.party = party;
    }

    public NPCBattleConfiguration getBattleConfiguration() {
        return battleConfiguration;
    }

    /** Whether the NPC is hidden from this player; NPCs here are visible to everyone. */
    public boolean shouldHideFrom(ServerPlayer player) {
        return false;
    }

    public float getRenderScale() {
        return renderScale;
    }
}
