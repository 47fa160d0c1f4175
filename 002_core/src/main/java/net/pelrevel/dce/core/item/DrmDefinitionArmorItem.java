/*
 * Armour item whose name, glint and tooltip come from the stack's DRM item definition through
 * DrmDefinitionSupport, while the material, armour type and properties go to the vanilla ArmorItem
 * constructor.
 */
package net.pelrevel.dce.core.item;

import java.util.List;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.network.chat.Component;
import net.minecraft.core.Holder;

/** Vanilla-armour-shaped carrier for DRM item definitions. */
public final class DrmDefinitionArmorItem extends ArmorItem {
    public DrmDefinitionArmorItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Item.Properties settings) {
        super(material, type, settings);
    }
    @Override public Component getName(ItemStack stack) { return DrmDefinitionSupport.displayName(stack); }
    @Override public boolean isFoil(ItemStack stack) {
        // A definition can add the glint but cannot remove one that super.isFoil would show.
        return DrmDefinitionSupport.foil(stack) || super.isFoil(stack);
    }
    /**
     * The tooltip is built only from the definition, because super.appendHoverText is never
     * called, so this method adds only definition lines.
     */
    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag type) { DrmDefinitionSupport.appendTooltip(stack, tooltip); }
}
