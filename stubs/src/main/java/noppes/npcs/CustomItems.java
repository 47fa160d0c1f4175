// Stand-in for CustomNPCs' item registration: the filled soul stone (an NPC's saved data on a stack), registered on first use.
package noppes.npcs;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class CustomItems {
    public static final ResourceLocation SOULSTONE_FILLED_ID = ResourceLocation.fromNamespaceAndPath("customnpcs", "npcsoulstonefilled");
    private static Item soulstoneFilled;

    private CustomItems() {
    }

    /** The stone's NPC is kept on the stack under {@code ItemDataComponents.SOULSTONE_DATA}, as {@code "Entity"}. */
    public static synchronized Item soulstoneFilled() {
        if (soulstoneFilled == null) {
            soulstoneFilled = Registry.register(BuiltInRegistries.ITEM, SOULSTONE_FILLED_ID, new Item(new Item.Properties().stacksTo(1)));
        }
        return soulstoneFilled;
    }
}
