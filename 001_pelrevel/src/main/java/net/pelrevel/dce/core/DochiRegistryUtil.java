/*
 * Null-tolerant wrappers over the built-in item, sound event and entity type registries: IDs to
 * objects, objects to IDs, and key listings; a null argument gives null.
 */
package net.pelrevel.dce.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class DochiRegistryUtil {
    private DochiRegistryUtil() {
    }

    public static ResourceLocation itemId(Item item) {
        return item == null ? null : BuiltInRegistries.ITEM.getKey(item);
    }

    public static net.minecraft.world.item.Item item(ResourceLocation id) {
        // The item registry answers unknown IDs with its default entry, so containsKey is checked
        // first in order to return null instead.
        return id == null || !BuiltInRegistries.ITEM.containsKey(id) ? null : BuiltInRegistries.ITEM.get(id);
    }

    public static Iterable<ResourceLocation> itemKeys() {
        return BuiltInRegistries.ITEM.keySet();
    }

    public static ResourceLocation soundId(SoundEvent sound) {
        return sound == null ? null : BuiltInRegistries.SOUND_EVENT.getKey(sound);
    }

    public static SoundEvent sound(ResourceLocation id) {
        return id == null ? null : BuiltInRegistries.SOUND_EVENT.get(id);
    }

    public static Iterable<ResourceLocation> soundKeys() {
        return BuiltInRegistries.SOUND_EVENT.keySet();
    }

    public static EntityType<?> entityType(ResourceLocation id) {
        return id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
    }

    public static Iterable<ResourceLocation> entityTypeKeys() {
        return BuiltInRegistries.ENTITY_TYPE.keySet();
    }
}
