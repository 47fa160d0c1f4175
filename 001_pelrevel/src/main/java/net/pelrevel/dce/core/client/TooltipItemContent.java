package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.pelrevel.dce.core.item.TooltipJson;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Tooltip item content helpers: preview item resolution, {@code {item_name}}-style placeholder
 * expansion and the vanilla body lines of an item's regular tooltip. Pure and static; holds no state.
 */
final class TooltipItemContent {
    private TooltipItemContent() {}

    /**
     * The author-selected preview item, resolved from the live placeholder context ({@code _previewItem}
     * wins over a clean export's baked {@code previewItem}). Falls back to a netherite sword when the id
     * cannot be parsed.
     */
    static ItemStack previewStack(JsonObject element) {
        // The inner lookup is the fallback, so {@code _previewItem} is read first and {@code
        // previewItem} only when it is absent.
        String id = TooltipJson.string(element, "_previewItem",
                TooltipJson.string(element, "previewItem", "minecraft:netherite_sword"));
        // tryParse returns null for a malformed id, which selects the netherite sword fallback.
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? new ItemStack(Items.NETHERITE_SWORD)
                : new ItemStack(BuiltInRegistries.ITEM.get(location));
    }

    /**
     * Replaces item placeholders in text. Null text yields an empty string, and a null stack
     * counts as empty. An empty stack expands name and id to blank text, and count to 0.
     */
    static String expand(String text, ItemStack stack) {
        if (text == null) {
            return "";
        }
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        return text.replace("{item_name}", value.isEmpty() ? "" : value.getHoverName().getString())
                .replace("{item_id}", value.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(value.getItem()).toString())
                .replace("{item_count}", Integer.toString(value.getCount()));
    }

    /**
     * The item's regular tooltip body (every line except the title line 0), built by vanilla
     * {@link Screen#getTooltipFromItem}. The returned list is an immutable copy.
     */
    static List<Component> lines(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }
        List<Component> lines = Screen.getTooltipFromItem(Minecraft.getInstance(), stack);
        return lines.size() <= 1 ? List.of() : List.copyOf(lines.subList(1, lines.size()));
    }
}
