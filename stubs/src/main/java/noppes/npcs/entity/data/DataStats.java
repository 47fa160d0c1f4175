// Stand-in for CustomNPCs' DataStats: an NPC's combat stats (here its max health, which sets the NPC's max health).
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class DataStats {
    private final LivingEntity npc;
    public int maxHealth = 20;

    public DataStats(LivingEntity npc) {
        this.npc = npc;
    }

    public int getMaxHealth() {
        return maxHealth;
    }

    /** At least 1; the NPC's max health follows, and health above it is cut down to it. */
    public void setMaxHealth(int value) {
        maxHealth = Math.max(1, value);
        npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
        if (npc.getHealth() > maxHealth) {
            npc.setHealth(maxHealth);
        }
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putInt("MaxHealth", maxHealth);
        return tag;
    }

    public void load(CompoundTag tag) {
        setMaxHealth(tag.contains("MaxHealth") ? tag.getInt("MaxHealth") : 20);
    }
}
