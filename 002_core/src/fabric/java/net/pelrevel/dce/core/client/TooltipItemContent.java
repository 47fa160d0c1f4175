/*
 * Supplies the item side of a tooltip preview: it builds the preview stack named in a JSON
 * element, fills item placeholders into text, and returns a stack's tooltip lines without the
 * first.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.item.TooltipJson;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
final class TooltipItemContent {
    private TooltipItemContent() {
    }

    /**
     * The "_previewItem" key wins over "previewItem", which itself falls back to
     * "minecraft:netherite_sword". An id that method_12829 cannot parse gives a stack of
     * class_1802.field_22022 instead of a registry lookup.
     */
    static class_1799 previewStack(JsonObject element) {
        String id = TooltipJson.string(element,
                "_previewItem",
                TooltipJson.string(element, "previewItem", "minecraft:netherite_sword"));
        class_2960 location = class_2960.method_12829(id);
        return location == null
                ? new class_1799(class_1802.field_22022)
                : new class_1799(class_7923.field_41178.method_10223(location));
    }

    /**
     * Null text gives "" and a null stack is treated as class_1799.field_8037. Name and id become
     * "" when method_7960 is true, while the count is always filled in, so "x{item_count}" on a
     * stack of 3 gives "x3".
     */
    static String expand(String text, class_1799 stack) {
        if (text == null) return "";
        class_1799 value = stack == null ? class_1799.field_8037 : stack;
        return text.replace("{item_name}", value.method_7960() ? "" : value.method_7964().getString())
                .replace("{item_id}",
                        value.method_7960() ? "" : class_7923.field_41178.method_10221(value.method_7909()).toString())
                .replace("{item_count}", Integer.toString(value.method_7947()));
    }

    static List<class_2561> lines(class_1799 stack) {
        if (stack == null || stack.method_7960()) return List.of();
        List<class_2561> lines = class_437.method_25408(class_310.method_1551(), stack);
        // The first line is the item name; only the remaining lines are returned.
        return lines.size() <= 1 ? List.of() : List.copyOf(lines.subList(1, lines.size()));
    }
}
