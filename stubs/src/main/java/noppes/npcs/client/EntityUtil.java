// Stand-in for CustomNPCs' client EntityUtil: copies one entity's look onto another (e.g. a preview surrogate).
package noppes.npcs.client;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import noppes.npcs.entity.EntityNPCInterface;

public final class EntityUtil {
    private EntityUtil() {
    }

    /** Rotations and age always; for two NPCs also all saved NPC data, keeping the target's identity and place. */
    public static void Copy(LivingEntity copied, LivingEntity entity) {
        if (copied instanceof EntityNPCInterface && entity instanceof EntityNPCInterface) {
            CompoundTag data = copied.saveWithoutId(new CompoundTag());
            data.remove("UUID");
            data.remove("Pos");
            double x = entity.getX();
            double y = entity.getY();
            double z = entity.getZ();
            entity.load(data);
            entity.setPos(x, y, z);
        }
        entity.setYRot(copied.getYRot());
        entity.setXRot(copied.getXRot());
        entity.yBodyRot = copied.yBodyRot;
        entity.yHeadRot = copied.yHeadRot;
        entity.tickCount = copied.tickCount;
    }
}
