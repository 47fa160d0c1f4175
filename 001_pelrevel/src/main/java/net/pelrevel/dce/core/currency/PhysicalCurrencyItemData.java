/*
 * Stores and reads a sanitized physical item id inside a nested compound of the custom data
 * component on the physical currency carrier item. write merges into a copy of the existing custom
 * data and sets it back, so other keys survive. physicalItemId returns an empty string for
 * non-carriers, a missing compound or a schema number other than 1.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiGameEditorItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PhysicalCurrencyItemData {
    private static final String ROOT_KEY = "DochiRpgMakerCurrency";
    private static final String SCHEMA_KEY = "Schema";
    private static final String ID_KEY = "PhysicalItemId";
    private static final int SCHEMA = 1;

    private PhysicalCurrencyItemData() {
    }

    public static void write(ItemStack stack, String physicalItemId) {
        if (stack == null || stack.isEmpty() || !isCarrier(stack)) return;
        String id = CurrencyDefinitionService.sanitizeId(physicalItemId);
        if (id.isBlank()) return;
        // customData returns a copy, so the change takes effect only through the set call below.
        CompoundTag tag = customData(stack);
        CompoundTag data = new CompoundTag();
        data.putInt(SCHEMA_KEY, SCHEMA);
        data.putString(ID_KEY, id);
        tag.put(ROOT_KEY, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static String physicalItemId(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !isCarrier(stack)) return "";
        CompoundTag tag = customData(stack);
        if (!tag.contains(ROOT_KEY, Tag.TAG_COMPOUND)) return "";
        CompoundTag data = tag.getCompound(ROOT_KEY);
        // getInt gives 0 when the key is absent, which also fails this check.
        if (data.getInt(SCHEMA_KEY) != SCHEMA) return "";
        return CurrencyDefinitionService.sanitizeId(data.getString(ID_KEY));
    }

    public static boolean isCarrier(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && stack.getItem() == DochiGameEditorItems.PHYSICAL_CURRENCY.get();
    }

    private static CompoundTag customData(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }
}
