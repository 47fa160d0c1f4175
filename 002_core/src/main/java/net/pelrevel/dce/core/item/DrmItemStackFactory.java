/*
 * Builds ItemStacks for item definitions. create looks a definition up in ItemDefinitionIndex,
 * while preview takes one directly; each picks the carrier item for the definition's carrier name
 * and hydrates the stack with the index's current revision.
 */
package net.pelrevel.dce.core.item;

import net.pelrevel.dce.core.DochiGameEditorItems;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class DrmItemStackFactory {
    private DrmItemStackFactory() {
    }

    public static ItemStack create(String definitionId, int count) {
        ItemDefinition definition = ItemDefinitionIndex.get(definitionId);
        // Unknown ids and disabled definitions give the empty constant.
        if (definition == null || !definition.enabled()) {
            return ItemStack.EMPTY;
        }
        Item item = carrier(definition.carrier());
        // The count is clamped into 1..maxStackSize, so a request for 0 gives 1, and a request for
        // 100 of a 16-stack item gives 16.
        ItemStack stack = new ItemStack(item, Math.max(1, Math.min(count, definition.maxStackSize())));
        DrmItemStackData.hydrate(stack, definition, ItemDefinitionIndex.revision());
        return stack;
    }

    /**
     * One stack of a definition that need not be in the index, such as the editor's unsaved
     * draft, so the preview shows the draft's carrier and tooltip. A null definition gives the
     * empty constant.
     */
    public static ItemStack preview(ItemDefinition definition) {
        if (definition == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(carrier(definition.carrier()));
        DrmItemStackData.hydrate(stack, definition, ItemDefinitionIndex.revision());
        return stack;
    }

    private static Item carrier(String carrier) {
        // The names match the carriers ItemDefinition accepts; any other name, "generic" included,
        // maps to the plain item.
        return switch (carrier) {
            case "weapon" -> DochiGameEditorItems.DRM_WEAPON.get();
            case "helmet" -> DochiGameEditorItems.DRM_HELMET.get();
            case "chestplate" -> DochiGameEditorItems.DRM_CHESTPLATE.get();
            case "leggings" -> DochiGameEditorItems.DRM_LEGGINGS.get();
            case "boots" -> DochiGameEditorItems.DRM_BOOTS.get();
            case "consumable" -> DochiGameEditorItems.DRM_CONSUMABLE.get();
            default -> DochiGameEditorItems.DRM_ITEM.get();
        };
    }
}
