// Stand-in for Minecraft's TamableAnimal: a mob that can have an owner.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob {
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }
}
