// Stand-in for Minecraft's ArmorMaterials: the vanilla armor materials the project uses.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Holder;

public final class ArmorMaterials {
    public static final Holder<ArmorMaterial> IRON = Holder.direct(new ArmorMaterial(Map.of(
            ArmorItem.Type.BOOTS, 2, ArmorItem.Type.LEGGINGS, 5, ArmorItem.Type.CHESTPLATE, 6, ArmorItem.Type.HELMET, 2,
            ArmorItem.Type.BODY, 5), 9, 0.0F, 0.0F));

    private ArmorMaterials() {
    }
}
