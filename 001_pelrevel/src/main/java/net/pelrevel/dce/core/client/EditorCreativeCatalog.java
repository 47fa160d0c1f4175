/*
 * Builds the creative catalogue for the editor from the current client level and player. tabs
 * rebuilds creative contents and keeps only category tabs. stacksByItem merges those tabs into one
 * deduplicated, ordered stack list grouped by item ID string. items does the same merge for a
 * single tab.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.pelrevel.dce.core.DochiRegistryUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;

/** Reads Minecraft's creative tab contents and groups them by item ID. */
final class EditorCreativeCatalog {
    static List<CreativeModeTab> tabs() {
        Minecraft mc = Minecraft.getInstance();
        // Outside a world there is nothing to rebuild from, so this returns an empty list.
        if (mc.level == null || mc.player == null) return List.of();
        CreativeModeTabs.tryRebuildTabContents(mc.level.enabledFeatures(), mc.player.isCreative(), mc.level.registryAccess());
        // Only CATEGORY tabs are kept, so any tab of another type is left out.
        return CreativeModeTabs.tabs().stream().filter(tab -> tab.getType() == CreativeModeTab.Type.CATEGORY).toList();
    }

    static Map<String, List<ItemStack>> stacksByItem(List<CreativeModeTab> tabs) {
        // The set treats stacks with the same item and components as duplicates. It keeps the
        // first one seen, in tab order, so a stack shown in several tabs appears once.
        Set<ItemStack> stacks = ItemStackLinkedSet.createTypeAndComponentsSet();
        for (CreativeModeTab tab : tabs) stacks.addAll(tab.getDisplayItems());
        Map<String, List<ItemStack>> result = new LinkedHashMap<>();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            ResourceLocation id = DochiRegistryUtil.itemId(stack.getItem());
            // Empty stacks and items without a registry ID are skipped. The LinkedHashMap keeps
            // each ID in order of its first stack.
            if (id != null) result.computeIfAbsent(id.toString(), unused -> new ArrayList<>()).add(stack);
        }
        return result;
    }

    static Set<ItemStack> items(CreativeModeTab tab) {
        Set<ItemStack> result = ItemStackLinkedSet.createTypeAndComponentsSet();
        // A null tab yields an empty set.
        if (tab != null) result.addAll(tab.getDisplayItems());
        return result;
    }

    private EditorCreativeCatalog() {}
}
