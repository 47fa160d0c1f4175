// Stand-in for CustomNPCs' entity registration: the NPC entity type, registered on first use.
package noppes.npcs;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import noppes.npcs.entity.EntityCustomNpc;

/**
 * Builds the NPC entity type on the first call, registers it, then returns that same instance;
 * synchronized so only one is built.
 */
public final class CustomEntities {
    public static final ResourceLocation CUSTOM_NPC_ID = ResourceLocation.fromNamespaceAndPath("customnpcs", "customnpc");
    private static EntityType<EntityCustomNpc> customNpc;

    private CustomEntities() {
    }

    public static synchronized EntityType<EntityCustomNpc> entityCustomNpc() {
        if (customNpc == null) {
            customNpc = EntityType.Builder.<EntityCustomNpc>of(EntityCustomNpc::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .build(CUSTOM_NPC_ID.toString());
            Registry.register(BuiltInRegistries.ENTITY_TYPE, CUSTOM_NPC_ID, customNpc);
        }
        return customNpc;
    }
}
