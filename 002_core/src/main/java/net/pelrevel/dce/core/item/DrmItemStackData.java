/*
 * Stores an item definition on an ItemStack and reads it back, under one compound tag in the
 * stack's custom data component. hydrate writes the definition id, the index revision it came
 * from, and a JSON copy of the definition with tooltip, rarity and stat set data added. It then
 * sets the vanilla stack size, durability, unbreakable and attribute modifier components to match.
 * refresh re-hydrates a stack from the current ItemDefinitionIndex entry, and invalidateCache
 * strips the revision and cached JSON when that entry is gone. Every read and write goes through
 * customData, which works on the tag returned by copyTag, so changes reach the stack only when a
 * method calls stack.set.
 */
package net.pelrevel.dce.core.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.pelrevel.dce.core.stat.StatRuntimeService;
import net.pelrevel.dce.core.stat.StatSetDefinition;
import net.pelrevel.dce.core.stat.StatSetIndex;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.core.component.DataComponents;

public final class DrmItemStackData {
    public static final String ROOT_TAG = "DochiRpgMakerItem";

    private static final String ID_TAG = "DefinitionId";
    private static final String REVISION_TAG = "Revision";
    private static final String CACHE_TAG = "DefinitionJson";
    /**
     * With HTML escaping off, characters such as < and = in names and lore stay literal in the
     * cached JSON string.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private DrmItemStackData() {
    }

    public static boolean isDrmItem(ItemStack stack) {
        return !definitionId(stack).isBlank();
    }

    public static String definitionId(ItemStack stack) {
        CompoundTag root = root(stack);
        // Type 8 is the NBT string tag type, so an id entry of any other type reads as blank and
        // the stack is not treated as one of these items.
        return root != null && root.contains(ID_TAG, 8) ? root.getString(ID_TAG) : "";
    }

    public static long revision(ItemStack stack) {
        CompoundTag root = root(stack);
        // The revision is kept as a string tag; a missing entry, or text that does not parse as a
        // long, gives -1.
        if (root == null || !root.contains(REVISION_TAG, 8)) {
            return -1L;
        }
        try {
            return Long.parseLong(root.getString(REVISION_TAG));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    public static ItemDefinition cachedDefinition(ItemStack stack) {
        CompoundTag root = root(stack);
        // fromJson re-clamps the cached JSON and keeps the extra underscore keys that hydrate
        // added; a missing cache or text that is not a JSON object gives null.
        return root != null && root.contains(CACHE_TAG, 8)
                ? ItemDefinition.fromJson(root.getString(CACHE_TAG))
                : null;
    }

    public static void hydrate(ItemStack stack, ItemDefinition definition, long revision) {
        // Does nothing for null or empty stacks or for a null definition.
        if (stack == null || stack.isEmpty() || definition == null) {
            return;
        }
        CompoundTag customData = customData(stack);
        // A fresh compound replaces the whole root entry, so any other keys stored under ROOT_TAG
        // are dropped, while other custom data keys are kept.
        CompoundTag root = new CompoundTag();
        root.putString(ID_TAG, definition.id());
        root.putString(REVISION_TAG, Long.toString(revision));
        // definition.root() returns a clamped deep copy, so the keys added below reach only the
        // cached JSON, not the definition itself.
        JsonObject clientDefinition = definition.root();
        ItemEditorSettings settings = ItemEditorSettingsIndex.current();
        clientDefinition.add("_tooltipFormat", settings.tooltip().deepCopy());
        clientDefinition.add("_rarity", settings.rarityFor(definition.rarity()));
        StatSetDefinition set = StatSetIndex.get(definition.statSet());
        // The stat set is embedded only when the definition names one that StatSetIndex knows;
        // otherwise the key is absent.
        if (set != null) {
            clientDefinition.add("_statSet", set.root());
        }
        root.putString(CACHE_TAG, GSON.toJson(clientDefinition));
        customData.put(ROOT_TAG, root);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customData));
        // Vanilla components are set on every hydrate, so an edited definition replaces the stack
        // size, durability and modifiers that an earlier hydrate wrote.
        applyVanillaProperties(stack, definition);
    }

    /**
     * Returns false for stacks without a definition id and for ids the index no longer has; in the
     * second case the stale cache is removed but the id stays on the stack.
     */
    public static boolean refresh(ItemStack stack) {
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

    public static void invalidateCache(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        CompoundTag customData = customData(stack);
        // Type 10 is the NBT compound type; stacks without that root entry are left untouched.
        if (!customData.contains(ROOT_TAG, 10)) {
            return;
        }
        CompoundTag root = customData.getCompound(ROOT_TAG);
        root.remove(REVISION_TAG);
        root.remove(CACHE_TAG);
        // The root is put back and the whole custom data is set again because the tag being edited
        // came from customData, not from the stack's own component.
        customData.put(ROOT_TAG, root);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customData));
    }

    private static void applyVanillaProperties(ItemStack stack, ItemDefinition definition) {
        JsonObject durability = StatSetDefinition.object(definition.root(), "durability");
        // A negative or missing max durability counts as zero.
        int maxDamage = Math.max(0, StatSetDefinition.integer(durability, "max", 0));
        if (maxDamage > 0) {
            stack.set(DataComponents.MAX_STACK_SIZE, 1);
            stack.set(DataComponents.MAX_DAMAGE, maxDamage);
            // Current damage is kept but capped one below the new maximum, so a stack with damage
            // 150 under a new max of 100 ends at 99 instead of breaking.
            stack.set(DataComponents.DAMAGE, Math.min(stack.getDamageValue(), Math.max(0, maxDamage - 1)));
        } else {
            stack.remove(DataComponents.MAX_DAMAGE);
            stack.remove(DataComponents.DAMAGE);
            // Without durability the stack size comes from the definition, which is already
            // clamped to 1..64, and to 1 for carriers other than generic and consumable.
            stack.set(DataComponents.MAX_STACK_SIZE, definition.maxStackSize());
        }
        if (StatSetDefinition.bool(durability, "unbreakable", false)) {
            stack.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
        } else {
            stack.remove(DataComponents.UNBREAKABLE);
        }
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, attributeModifiers(definition));
    }

    private static ItemAttributeModifiers attributeModifiers(ItemDefinition definition) {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        // The index advances for every array element, skipped ones included, so each modifier's id
        // depends on its position in the configured array.
        int index = 0;
        for (JsonElement value : definition.attributeModifiers()) {
            if (!value.isJsonObject()) {
                index++;
                continue;
            }
            JsonObject configured = value.getAsJsonObject();
            String attributeId = StatSetDefinition.string(configured, "attribute", "");
            Holder<Attribute> attribute = attribute(attributeId);
            double amount = StatSetDefinition.decimal(configured, "amount", 0.0D);
            // Entries with an unknown attribute, a non-finite amount, or an amount whose size is
            // below 0.0000001 are skipped.
            if (attribute != null && Double.isFinite(amount) && Math.abs(amount) >= 0.0000001D) {
                ResourceLocation modifierId = ResourceLocation.fromNamespaceAndPath("cobble_npc_core",
                        "item/" + StatRuntimeService.uuid(definition.id(), attributeId,
                                StatSetDefinition.string(configured, "slot", "any"), Integer.toString(index)));
                builder.add(attribute, new AttributeModifier(modifierId, amount,
                                StatRuntimeService.operation(StatSetDefinition.string(configured, "operation", "add"))),
                        slotGroup(StatSetDefinition.string(configured, "slot", "any")));
            }
            index++;
        }
        // withTooltip(false) hides the vanilla attribute lines in the tooltip.
        return builder.build().withTooltip(false);
    }

    private static Holder<Attribute> attribute(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        // Ids that do not parse, and ids missing from the attribute registry, give null.
        return location == null ? null : BuiltInRegistries.ATTRIBUTE.getHolder(location).orElse(null);
    }

    private static EquipmentSlotGroup slotGroup(String slot) {
        // The slot name is trimmed and lower-cased first; null, blank or unknown names fall back
        // to ANY.
        return switch (slot == null ? "" : slot.trim().toLowerCase(Locale.ROOT)) {
            case "mainhand" -> EquipmentSlotGroup.MAINHAND;
            case "offhand" -> EquipmentSlotGroup.OFFHAND;
            case "head" -> EquipmentSlotGroup.HEAD;
            case "chest" -> EquipmentSlotGroup.CHEST;
            case "legs" -> EquipmentSlotGroup.LEGS;
            case "feet" -> EquipmentSlotGroup.FEET;
            default -> EquipmentSlotGroup.ANY;
        };
    }

    private static CompoundTag root(ItemStack stack) {
        CompoundTag customData = customData(stack);
        // Null when the custom data has no compound under ROOT_TAG, which includes null and empty
        // stacks.
        return customData.contains(ROOT_TAG, 10) ? customData.getCompound(ROOT_TAG) : null;
    }

    private static CompoundTag customData(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            // Null or empty stacks get a new empty tag, so callers never need a null check.
            return new CompoundTag();
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }
}
