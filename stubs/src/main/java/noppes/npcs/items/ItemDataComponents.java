// Stand-in for CustomNPCs' item data components: the soul stone's stored entity data.
package noppes.npcs.items;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.component.CustomData;

public final class ItemDataComponents {
    public static final DataComponentType<CustomData> SOULSTONE_DATA = DataComponentType.<CustomData>builder().build();

    private ItemDataComponents() {
    }
}
