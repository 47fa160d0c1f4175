package net.pelrevel.dce.core.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.pelrevel.dce.core.stat.StatRuntimeService;
import net.pelrevel.dce.core.stat.StatSetDefinition;
import net.pelrevel.dce.core.stat.StatSetIndex;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9274;
import net.minecraft.class_9279;
import net.minecraft.class_9285;
import net.minecraft.class_9300;
import net.minecraft.class_9334;

/**
 * Stores this mod's item data under ROOT_TAG inside the stack's custom data. The entry holds the
 * definition id, the index revision as a string, and a JSON cache of the definition for
 * client-side display.
 */
public final class DrmItemStackData {
    public static final String ROOT_TAG = "DochiRpgMakerItem";

    private static final String ID_TAG = "DefinitionId";
    private static final String REVISION_TAG = "Revision";
    private static final String CACHE_TAG = "DefinitionJson";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private DrmItemStackData() {
    }

    /**
     * A stack counts as one of these items only when it carries a non-blank definition id. A
     * missing root tag and a blank id are treated the same.
     */
    public static boolean isDrmItem(class_1799 stack) {
        return !definitionId(stack).isBlank();
    }

    public static String definitionId(class_1799 stack) {
        class_2487 root = root(stack);
        return root != null && root.method_10573(ID_TAG, 8) ? root.method_10558(ID_TAG) : "";
    }

    /**
     * Returns -1 when the revision is absent or not a number. -1 never equals
     * ItemDefinitionIndex.revision(), which starts at 0 and only grows, so such a stack always
     * looks stale.
     */
    public static long revision(class_1799 stack) {
        class_2487 root = root(stack);
        if (root == null || !root.method_10573(REVISION_TAG, 8)) {
            return -1L;
        }
        try {
            return Long.parseLong(root.method_10558(REVISION_TAG));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Returns null when there is no cache or the cache does not parse. The underscore-prefixed
     * keys added in hydrate survive fromJson, because clamp only rewrites the keys it knows.
     */
    public static ItemDefinition cachedDefinition(class_1799 stack) {
        class_2487 root = root(stack);
        return root != null && root.method_10573(CACHE_TAG, 8)
                ? ItemDefinition.fromJson(root.method_10558(CACHE_TAG))
                : null;
    }

    /**
     * Replaces the whole ROOT_TAG entry. Other keys in the custom data are kept because the
     * existing tag is read first and then written back with the new root added. Empty or null
     * stacks and a null definition leave the stack untouched.
     */
    public static void hydrate(class_1799 stack, ItemDefinition definition, long revision) {
        if (stack == null || stack.method_7960() || definition == null) {
            return;
        }
        class_2487 customData = customData(stack);
        class_2487 root = new class_2487();
        root.method_10582(ID_TAG, definition.id());
        root.method_10582(REVISION_TAG, Long.toString(revision));
        // root() returns a deep copy, so the underscore keys added here never reach the indexed
        // definition.
        JsonObject clientDefinition = definition.root();
        ItemEditorSettings settings = ItemEditorSettingsIndex.current();
        clientDefinition.add("_tooltipFormat", settings.tooltip().deepCopy());
        clientDefinition.add("_rarity", settings.rarityFor(definition.rarity()));
        // When the stat set id does not resolve, "_statSet" is left out rather than written as
        // null.
        StatSetDefinition set = StatSetIndex.get(definition.statSet());
        if (set != null) {
            clientDefinition.add("_statSet", set.root());
        }
        root.method_10582(CACHE_TAG, GSON.toJson(clientDefinition));
        customData.method_10566(ROOT_TAG, root);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(customData));
        // Durability, stack size and attribute modifiers are derived again on every hydrate, so
        // edits to the definition reach existing stacks.
        applyVanillaProperties(stack, definition);
    }

    /**
     * Returns false for non-items and for ids missing from the index. In the second case the cache
     * is dropped but the id is kept, so a later reload can restore the item.
     */
    public static boolean refresh(class_1799 stack) {
        String id = definitionId(stack);
        if (id.isBlank()) {
            return false;
        }
        ItemDefinition definition = ItemDefinitionIndex.get(id);
        if (definition == null) {
            invalidateCache(stack);
            return false;
        }
        hydrate(stack, definition, ItemDefinitionIndex.revision());
        return true;
    }

    /**
     * Only the revision and the cache are removed. The stack still passes isDrmItem, while
     * revision() returns -1 and cachedDefinition() returns null.
     */
    public static void invalidateCache(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return;
        }
        class_2487 customData = customData(stack);
        if (!customData.method_10573(ROOT_TAG, 10)) {
            return;
        }
        class_2487 root = customData.method_10562(ROOT_TAG);
        root.method_10551(REVISION_TAG);
        root.method_10551(CACHE_TAG);
        customData.method_10566(ROOT_TAG, root);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(customData));
    }

    /**
     * A positive durability forces a stack size of 1 and keeps existing damage below the new
     * maximum. For example, max 100 with damage 250 gives 99, and max 1 gives 0, so a rehydrate
     * never leaves the item already broken.
     */
    private static void applyVanillaProperties(class_1799 stack, ItemDefinition definition) {
        JsonObject durability = StatSetDefinition.object(definition.root(), "durability");
        int maxDamage = Math.max(0, StatSetDefinition.integer(durability, "max", 0));
        if (maxDamage > 0) {
            stack.method_57379(class_9334.field_50071, 1);
            stack.method_57379(class_9334.field_50072, maxDamage);
            stack.method_57379(class_9334.field_49629, Math.min(stack.method_7919(), Math.max(0, maxDamage - 1)));
        } else {
            // Without durability, the damage components are removed so the definition's stack size
            // can apply.
            stack.method_57381(class_9334.field_50072);
            stack.method_57381(class_9334.field_49629);
            stack.method_57379(class_9334.field_50071, definition.maxStackSize());
        }
        if (StatSetDefinition.bool(durability, "unbreakable", false)) {
            stack.method_57379(class_9334.field_49630, new class_9300(true));
        } else {
            stack.method_57381(class_9334.field_49630);
        }
        // Modifiers are replaced rather than merged, so entries removed from the definition
        // disappear from the stack.
        stack.method_57379(class_9334.field_49636, attributeModifiers(definition));
    }

    /**
     * index advances for every array entry, including non-objects and skipped entries. Each
     * modifier id therefore stays tied to its array position: the entry at position 2 uses "2"
     * even when position 0 is not an object.
     */
    private static class_9285 attributeModifiers(ItemDefinition definition) {
        class_9285.class_9286 builder = class_9285.method_57480();
        int index = 0;
        for (JsonElement value : definition.attributeModifiers()) {
            if (!value.isJsonObject()) {
                index++;
                continue;
            }
            JsonObject configured = value.getAsJsonObject();
            String attributeId = StatSetDefinition.string(configured, "attribute", "");
            class_6880<class_1320> attribute = attribute(attributeId);
            double amount = StatSetDefinition.decimal(configured, "amount", 0.0D);
            // An unknown attribute, a non-finite amount, or an amount smaller than 1e-7 in
            // magnitude produces no modifier.
            if (attribute != null && Double.isFinite(amount) && Math.abs(amount) >= 0.0000001D) {
                class_2960 modifierId = class_2960.method_60655("cobble_npc_core",
                        "item/" + StatRuntimeService.uuid(definition.id(), attributeId,
                                StatSetDefinition.string(configured, "slot", "any"), Integer.toString(index)));
                builder.method_57487(attribute, new class_1322(modifierId, amount,
                                StatRuntimeService.operation(StatSetDefinition.string(configured, "operation", "add"))),
                        slotGroup(StatSetDefinition.string(configured, "slot", "any")));
            }
            index++;
        }
        return builder.method_57486().method_58423(false);
    }

    /**
     * Returns null for an id that does not parse or is not registered.
     */
    private static class_6880<class_1320> attribute(String id) {
        class_2960 location = class_2960.method_12829(id);
        return location == null ? null : class_7923.field_41190.method_55841(location).orElse(null);
    }

    /**
     * A null, blank or unrecognised slot falls to the default group, which is the group the "any"
     * slot maps to.
     */
    private static class_9274 slotGroup(String slot) {
        return switch (slot == null ? "" : slot.trim().toLowerCase(Locale.ROOT)) {
            case "mainhand" -> class_9274.field_49217;
            case "offhand" -> class_9274.field_49218;
            case "head" -> class_9274.field_49223;
            case "chest" -> class_9274.field_49222;
            case "legs" -> class_9274.field_49221;
            case "feet" -> class_9274.field_49220;
            default -> class_9274.field_49216;
        };
    }

    private static class_2487 root(class_1799 stack) {
        class_2487 customData = customData(stack);
        return customData.method_10573(ROOT_TAG, 10) ? customData.method_10562(ROOT_TAG) : null;
    }

    /**
     * A null or empty stack yields a fresh empty tag, so reads return their defaults.
     */
    private static class_2487 customData(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return new class_2487();
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        return data == null ? new class_2487() : data.method_57461();
    }
}
