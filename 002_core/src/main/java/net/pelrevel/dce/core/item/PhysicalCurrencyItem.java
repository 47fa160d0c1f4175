package net.pelrevel.dce.core.item;

import net.pelrevel.dce.core.currency.PhysicalCurrencyItemPresentation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The one carrier item behind every physical currency (coins, notes...). A stack names its
 * currency's physical item in its data; the name comes from that currency's definition and the
 * picture from the client renderer, so new currencies need no new items. A stack without currency
 * data shows the item's own name.
 */
public class PhysicalCurrencyItem extends Item {
    public PhysicalCurrencyItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        return PhysicalCurrencyItemPresentation.displayName(stack, super.getName(stack));
    }
}
