/*
 * Plain item carrier whose name, glint and tooltip are resolved from the stack's definition
 * through DrmDefinitionSupport. It is non-final, unlike the armour carrier, so it can be
 * subclassed.
 */
package net.pelrevel.dce.core.item;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.network.chat.Component;

/** Shared non-armour carrier for DRM item definitions. */
public class DrmDefinitionItem extends Item {
    public DrmDefinitionItem(Item.Properties settings) { super(settings); }
    @Override public Component getName(ItemStack stack) { return DrmDefinitionSupport.displayName(stack); }
    @Override public boolean isFoil(ItemStack stack) {
        // The glint shows if either the definition or the base item asks for it.
        return DrmDefinitionSupport.foil(stack) || super.isFoil(stack);
    }
    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag type) { DrmDefinitionSupport.appendTooltip(stack, tooltip); }
}
