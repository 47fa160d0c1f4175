// Stand-in for CustomNPCs' DataAdvanced: an NPC's advanced settings (here how it treats other factions in a fight).
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;

public class DataAdvanced {
    /** Attacks members of factions hostile to its own. */
    public boolean attackOtherFactions;
    /** Defends members of its own faction. */
    public boolean defendFaction;

    public CompoundTag save(CompoundTag tag) {
        tag.putBoolean("AttackOtherFactions", attackOtherFactions);
        tag.putBoolean("DefendFaction", defendFaction);
        return tag;
    }

    public void load(CompoundTag tag) {
        attackOtherFactions = tag.getBoolean("AttackOtherFactions");
        defendFaction = tag.getBoolean("DefendFaction");
    }
}
