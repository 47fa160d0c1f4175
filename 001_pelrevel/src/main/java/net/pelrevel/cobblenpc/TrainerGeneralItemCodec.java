/*
 * Converts between a live ItemStack and a stored TrainerGeneralItemStack. capture encodes a
 * single-count copy through ItemStack.CODEC into NBT, keeps the item id and the components as an
 * SNBT string, and stores the original count. It then rebuilds the stack with restore and compares
 * the two. restore prefers the SNBT components and otherwise builds JSON from the id, the count
 * and any JSON components.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/** Single-stack item capture and restoration. */
public final class TrainerGeneralItemCodec {
    private TrainerGeneralItemCodec() {}

    public static TrainerGeneralItemStack capture(
            ItemStack source, HolderLookup.Provider registries) {
        if (source == null || source.isEmpty()) throw new IllegalArgumentException("Empty item");
        // The copy leaves the caller's stack untouched. Setting its count to 1 keeps the count out
        // of the encoded tag, because the real count is stored separately.
        ItemStack exact = source.copy();
        exact.setCount(1);
        CompoundTag tag = (CompoundTag) ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), exact)
                .getOrThrow();
        String components = tag.contains("components") ? tag.getCompound("components").toString() : "";
        // The limit is on the SNBT text length: more than 8192 characters is rejected.
        if (components.length() > 8192) {
            throw new IllegalArgumentException("Item components exceed storage limit");
        }
        TrainerGeneralItemStack item = new TrainerGeneralItemStack(
                tag.getString("id"), source.getCount(), "{}", components);
        // Reject stacks whose components do not survive a save and restore round trip.
        if (!ItemStack.isSameItemSameComponents(exact, restore(item, registries))) {
            throw new IllegalArgumentException("Item components cannot be saved without data loss");
        }
        return item;
    }

    public static ItemStack restore(
            TrainerGeneralItemStack stored, HolderLookup.Provider registries) {
        if (!stored.componentsSnbt().isBlank()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", stored.itemId());
            tag.putInt("count", stored.quantity());
            try {
                tag.put("components", TagParser.parseTag(stored.componentsSnbt()));
            } catch (CommandSyntaxException error) {
                // SNBT parse errors are rethrown as IllegalArgumentException, the same type
                // capture uses for its own failures.
                throw new IllegalArgumentException("Invalid item components", error);
            }
            return ItemStack.CODEC.parse(
                    registries.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
        }
        // Path for stored entries with blank SNBT. Components are added only when the entry
        // reports having some.
        JsonObject json = new JsonObject();
        json.addProperty("id", stored.itemId());
        json.addProperty("count", stored.quantity());
        if (stored.hasComponents()) json.add("components", stored.components());
        return ItemStack.CODEC.parse(
                registries.createSerializationContext(JsonOps.INSTANCE), json)
                .getOrThrow();
    }
}
