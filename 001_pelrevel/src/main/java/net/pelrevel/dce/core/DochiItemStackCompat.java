/*
 * Converts item stack data to and from a string in one of two formats. One is the plain
 * custom-data compound; the other is a compound whose single COMPONENTS key holds the stack's
 * whole encoded component patch. stackDataString writes the plain form whenever it covers the
 * stack, and applyLegacyTag reads either form back. matchesStackData compares a stack with stored
 * text, while isValidLegacyTag and canonicalLegacyTag check and normalize text without a stack.
 * Every patch encode and decode goes through stackOps, which picks the registries to use.
 */
package net.pelrevel.dce.core;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DynamicOps;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class DochiItemStackCompat {
    /**
     * Key that wraps an encoded component patch inside the stored tag.
     */
    private static final String COMPONENTS = "dochi_rpg_maker:components";
    /**
     * Defaults to a supplier of null, which makes stackOps fall back to plain NbtOps off the
     * server thread; volatile so a supplier set on one thread is seen by others.
     */
    private static volatile Supplier<HolderLookup.Provider> clientRegistries = () -> null;

    public static void setClientRegistries(Supplier<HolderLookup.Provider> lookup) {
        clientRegistries = lookup;
    }

    private DochiItemStackCompat() {
    }

    /**
     * Returns a copy of the custom data, or an empty compound for an empty stack or one without
     * custom data, so callers can change it freely.
     */
    public static CompoundTag legacyTag(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return new CompoundTag();
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData == null ? new CompoundTag() : customData.copyTag();
    }

    public static String legacyTagString(ItemStack stack) {
        CompoundTag tag = legacyTag(stack);
        return tag.isEmpty() ? "" : tag.toString();
    }

    public static String stackDataString(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }

        DataComponentPatch patch = stack.getComponentsPatch();
        String legacyTag = legacyTagString(stack);
        // The plain tag is enough when nothing differs from the item's defaults, or when custom
        // data is the only change: a stack with just {a:1} gives "{a:1}", while one that is also
        // renamed gets the wrapped patch.
        if (patch.isEmpty() || (!legacyTag.isEmpty()
                && patch.forget(type -> type == DataComponents.CUSTOM_DATA).isEmpty())) {
            return legacyTag;
        }

        try {
            Tag encoded = DataComponentPatch.CODEC.encodeStart(stackOps(), patch).result().orElse(null);
            if (!(encoded instanceof CompoundTag componentBody) || componentBody.isEmpty()) {
                return legacyTag;
            }
            CompoundTag wrapper = new CompoundTag();
            wrapper.put(COMPONENTS, componentBody);
            return wrapper.toString();
        } catch (RuntimeException ignored) {
            // Fall back to the plain custom data when the patch cannot be encoded.
            return legacyTag;
        }
    }

    public static boolean matchesStackData(ItemStack stack, String stored) {
        String expected = stored == null ? "" : stored.trim();
        if (expected.isEmpty() || expected.equals(legacyTagString(stack))) {
            return true;
        }
        if (stack == null || stack.isEmpty() || !expected.contains(COMPONENTS)) {
            return false;
        }
        // Rebuild the stored patch over the same item and compare the resulting components.
        ItemStack expectedStack = new ItemStack(stack.getItem());
        // The rebuilt stack has a count of one, which does not matter because
        // isSameItemSameComponents ignores count.
        return applyLegacyTag(expectedStack, expected) && ItemStack.isSameItemSameComponents(expectedStack, stack);
    }

    /**
     * Applies either legacy custom data or a wrapped component patch to the stack. A component
     * patch is validated on a single-item copy first; malformed input is rejected.
     */
    public static boolean applyLegacyTag(ItemStack stack, String raw) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        String clean = raw == null ? "" : raw.trim();
        if (clean.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
            return true;
        }
        try {
            CompoundTag parsed = TagParser.parseTag(clean);
            if (parsed.contains(COMPONENTS)) {
                DataComponentPatch patch = readComponents(parsed);
                if (patch == null) {
                    return false;
                }
                // The patch is first tried on a one-item copy, so a patch that makes the stack
                // fail strict encoding is rejected without touching the real stack.
                ItemStack validation = stack.copyWithCount(1);
                validation.applyComponents(patch);
                if (ItemStack.STRICT_SINGLE_ITEM_CODEC.encodeStart(stackOps(), validation).result().isEmpty()) {
                    return false;
                }
                stack.applyComponents(patch);
                return true;
            }
            // Plain text may be either {tag:{...}} or the bare compound; both {tag:{a:1}} and
            // {a:1} store {a:1}.
            CompoundTag legacyTag = legacyTagFrom(parsed);
            if (legacyTag.isEmpty()) {
                stack.remove(DataComponents.CUSTOM_DATA);
            } else {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(legacyTag.copy()));
            }
            return true;
        } catch (CommandSyntaxException | RuntimeException ignored) {
            return false;
        }
    }

    public static boolean isValidLegacyTag(String raw) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isEmpty()) {
            return true;
        }
        try {
            CompoundTag tag = TagParser.parseTag(clean);
            return !tag.contains(COMPONENTS) || readComponents(tag) != null;
        } catch (CommandSyntaxException | RuntimeException ignored) {
            return false;
        }
    }

    public static String canonicalLegacyTag(String raw) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isEmpty()) {
            return "";
        }
        try {
            CompoundTag parsed = TagParser.parseTag(clean);
            // Reparsing normalizes spacing and quoting; a wrapper is kept whole, while {tag:{a:1}}
            // collapses to {a:1}.
            CompoundTag tag = parsed.contains(COMPONENTS) ? parsed : legacyTagFrom(parsed);
            return tag.isEmpty() ? "" : tag.toString();
        } catch (CommandSyntaxException ignored) {
            return "";
        }
    }

    private static DataComponentPatch readComponents(CompoundTag parsed) {
        // The wrapper must hold exactly one entry, a compound under COMPONENTS, so any extra key
        // beside it is refused; a patch that fails to decode also gives null.
        if (parsed.size() != 1
                || !(parsed.get(COMPONENTS) instanceof CompoundTag componentBody)) {
            return null;
        }
        return DataComponentPatch.CODEC.parse(stackOps(), componentBody).result().orElse(null);
    }

    private static DynamicOps<Tag> stackOps() {
        // Use the server registries on the server thread, otherwise the client registry snapshot.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The server's registries are used only from its own thread; every other caller gets the
        // client snapshot from clientRegistries.
        HolderLookup.Provider registries = (server != null && server.isSameThread())
                ? server.registryAccess()
                : clientRegistries.get();
        // With no registries, plain NbtOps is used, so components that need registry lookups can
        // fail to code and the callers above take their failure paths.
        return registries == null
                ? NbtOps.INSTANCE
                : registries.createSerializationContext(NbtOps.INSTANCE);
    }

    private static CompoundTag legacyTagFrom(CompoundTag parsed) {
        // A "tag" entry counts only when it is a compound; otherwise the whole parsed tag is the
        // custom data, and the result is a copy either way.
        return (parsed.contains("tag", Tag.TAG_COMPOUND)
                ? parsed.getCompound("tag")
                : parsed).copy();
    }
}
