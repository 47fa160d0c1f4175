// Part of the ItemStack stand-in: NBT forms of the data components the stand-in knows (others are not saved).
package net.minecraft.world.item;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;

public final class ComponentNbt {
    private ComponentNbt() {
    }

    public static CompoundTag write(DataComponentPatch patch) {
        CompoundTag out = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> change : patch.entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(change.getKey());
            if (id == null) {
                continue;
            }
            if (change.getValue().isEmpty()) {
                out.put("!" + id, new CompoundTag());
                continue;
            }
            // Only custom data, integers, text and unbreakable values get a tag; any other value
            // gives null here and its component is left out of the saved tag, unlike Minecraft,
            // which saves every persistent component through its codec.
            Tag value = toTag(change.getKey(), change.getValue().get());
            if (value != null) {
                out.put(id.toString(), value);
            }
        }
        return out;
    }

    private static Tag toTag(DataComponentType<?> type, Object value) {
        if (value instanceof CustomData data) {
            return data.copyTag();
        }
        if (value instanceof Integer number) {
            return IntTag.valueOf(number);
        }
        if (value instanceof Component text) {
            // Text is stored as its plain string and read back as a literal, so styling and
            // translation keys are lost, unlike Minecraft, which keeps the full text component.
            return StringTag.valueOf(text.getString());
        }
        if (value instanceof Unbreakable unbreakable) {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("show_in_tooltip", unbreakable.showInTooltip());
            return tag;
        }
        return null;
    }

    public static DataComponentPatch read(CompoundTag tag) {
        DataComponentPatch.Builder patch = DataComponentPatch.builder();
        for (String key : tag.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            if (type == null) {
                continue;
            }
            if (removed) {
                patch.remove(type);
            } else {
                Object value = fromTag(type, tag.get(key));
                if (value != null) {
                    set(patch, type, value);
                }
            }
        }
        return patch.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(DataComponentPatch.Builder patch, DataComponentType<T> type, Object value) {
        patch.set(type, (T) value);
    }

    private static Object fromTag(DataComponentType<?> type, Tag tag) {
        if (type == DataComponents.CUSTOM_DATA || type == DataComponents.BLOCK_ENTITY_DATA) {
            return tag instanceof CompoundTag compound ? CustomData.of(compound) : null;
        }
        if (type == DataComponents.CUSTOM_NAME || type == DataComponents.ITEM_NAME) {
            return Component.literal(tag.getAsString());
        }
        if (type == DataComponents.UNBREAKABLE) {
            return tag instanceof CompoundTag compound ? new Unbreakable(!compound.contains("show_in_tooltip") || compound.getBoolean("show_in_tooltip")) : null;
        }
        if (tag instanceof net.minecraft.nbt.NumericTag number) {
            return number.getAsInt();
        }
        return null;
    }
}
