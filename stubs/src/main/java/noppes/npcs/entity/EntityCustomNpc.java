// Stand-in for CustomNPCs' EntityCustomNpc: the NPC entity, with its model data and client texture cache.
package noppes.npcs.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import noppes.npcs.CustomEntities;
import noppes.npcs.entity.data.ModelData;

public class EntityCustomNpc extends EntityNPCInterface {
    public ModelData modelData = new ModelData();
    /** Textures the client resolved for the skin, glow and cape; null until resolved. */
    public ResourceLocation textureLocation;
    public ResourceLocation textureGlowLocation;
    public ResourceLocation textureCloakLocation;

    public EntityCustomNpc(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static EntityType<EntityCustomNpc> type() {
        return CustomEntities.entityCustomNpc();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("NpcModelData", modelData.save(new CompoundTag()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        modelData.load(tag.getCompound("NpcModelData"));
    }
}
