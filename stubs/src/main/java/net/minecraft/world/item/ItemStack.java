// Stand-in for Minecraft's ItemStack: an item, a count and the item's data components as changed by this stack.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /** {id, count, components} in any format; an empty stack cannot be encoded. */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = stackCodec(false);
    /** {id, components} for exactly one item; fails when a component has no saved form. */
    public static final com.mojang.serialization.Codec<ItemStack> STRICT_SINGLE_ITEM_CODEC = stackCodec(true);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
        this.components = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>();
        if (this.item != null) {
            for (DataComponentType<?> type : this.item.components().keySet()) {
                components.put(type, this.item.components().get(type));
            }
        }
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(Holder<Item> other) {
        return getItem() == other.value();
    }

    public boolean is(TagKey<Item> tag) {
        return tag.contains(getItem());
    }

    public boolean is(Predicate<Holder<Item>> test) {
        return test.test(getItemHolder());
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int value) {
        if (this != EMPTY) {
            this.count = value;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    // ---- data components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        components.forEach((type, value) -> put(builder, type, value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentPatch.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    /** What this stack changes against its item's defaults. */
    public DataComponentPatch getComponentsPatch() {
        if (isEmpty()) {
            return DataComponentPatch.EMPTY;
        }
        DataComponentMap defaults = item.components();
        DataComponentPatch.Builder patch = DataComponentPatch.builder();
        components.forEach((type, value) -> {
            if (!Objects.equals(defaults.get(type), value)) {
                put(patch, type, value);
            }
        });
        for (DataComponentType<?> type : defaults.keySet()) {
            if (!components.containsKey(type)) {
                patch.remove(type);
            }
        }
        return patch.build();
    }

    public void applyComponents(DataComponentPatch patch) {
        if (this == EMPTY) {
            return;
        }
        for (Map.Entry<DataComponentType<?>, Optional<?>> change : patch.entrySet()) {
            if (change.getValue().isPresent()) {
                components.put(change.getKey(), change.getValue().get());
            } else {
                components.remove(change.getKey());
            }
        }
    }

    public void applyComponents(DataComponentMap map) {
        if (this == EMPTY) {
            return;
        }
        for (DataComponentType<?> type : map.keySet()) {
            components.put(type, map.get(type));
        }
    }

    // ---- names and looks ----

    /** The hover name, then the lines the item adds. */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, net.minecraft.world.entity.player.Player player,
            TooltipFlag flag) {
        // Only the hover name and the item's own lines, unlike Minecraft, which also adds
        // enchantments, attribute modifiers, lore, unbreakable and advanced lines such as the item
        // id.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Plain brackets here; Minecraft also colours the name by rarity, italicises a custom name
        // and adds a hover event showing the item.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public boolean hasFoil() {
        // Asks only the item; Minecraft first honours the enchantment glint override component.
        return getItem().isFoil(this);
    }

    public Optional<TooltipComponent> getTooltipImage() {
        return getItem().getTooltipImage(this);
    }

    // ---- comparisons ----

    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (first.getItem() != second.getItem()) {
            return false;
        }
        return first.isEmpty() && second.isEmpty() || first.components.equals(second.components);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    // ---- NBT form: {id, count, components:{...}} ----

    private static com.mojang.serialization.Codec<ItemStack> stackCodec(boolean strictSingle) {
        return new com.mojang.serialization.Codec<>() {
            @Override
            public <T> com.mojang.serialization.DataResult<T> encode(ItemStack input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                if (input.isEmpty()) {
                    return com.mojang.serialization.DataResult.error(() -> "Item must not be minecraft:air");
                }
                net.minecraft.nbt.CompoundTag tag = (net.minecraft.nbt.CompoundTag) input.save(net.minecraft.core.RegistryAccess.BUILTIN);
                if (strictSingle) {
                    tag.remove("count");
                    DataComponentPatch patch = input.getComponentsPatch();
                    if (ComponentNbt.write(patch).size() != patch.size()) {
                        return com.mojang.serialization.DataResult.error(() -> "Item components cannot all be saved: " + patch);
                    }
                }
                return com.mojang.serialization.DataResult.success(net.minecraft.nbt.NbtOps.INSTANCE.convertTo(ops, tag));
            }

            @Override
            public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemStack, T>> decode(
                    com.mojang.serialization.DynamicOps<T> ops, T input) {
                net.minecraft.nbt.Tag tag = ops.convertTo(net.minecraft.nbt.NbtOps.INSTANCE, input);
                if (!(tag instanceof net.minecraft.nbt.CompoundTag compound)) {
                    return com.mojang.serialization.DataResult.error(() -> "Not a map: " + input);
                }
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(compound.getString("id"));
                if (id == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id)) {
                    return com.mojang.serialization.DataResult.error(() -> "Unknown item: " + compound.getString("id"));
                }
                net.minecraft.nbt.CompoundTag read = compound;
                if (strictSingle) {
                    read = compound.copy();
                    read.remove("count");
                }
                int count = read.contains("count", 99) ? read.getInt("count") : 1;
                if (count <= 0 || count > 99) {
                    return com.mojang.serialization.DataResult.error(() -> "Value must be within range [1;99]: " + count);
                }
                ItemStack stack = ItemStack.parse(net.minecraft.core.RegistryAccess.BUILTIN, read).orElse(EMPTY);
                if (stack.isEmpty()) {
                    return com.mojang.serialization.DataResult.error(() -> "Item must not be minecraft:air");
                }
                return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(stack, ops.empty()));
            }

            @Override
            public String toString() {
                return strictSingle ? "ItemStack[single]" : "ItemStack";
            }
        };
    }

    /** Saves id, count and the changed components this stand-in knows how to write. */
    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        return save(registries, new net.minecraft.nbt.CompoundTag());
    }

    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.Tag prefix) {
        net.minecraft.nbt.CompoundTag tag = prefix instanceof net.minecraft.nbt.CompoundTag compound ? compound : new net.minecraft.nbt.CompoundTag();
        tag.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getItem())));
        tag.putInt("count", getCount());
        // Only components that ComponentNbt.write produces are kept, while Minecraft saves each
        // changed component through its own codec.
        net.minecraft.nbt.CompoundTag saved = ComponentNbt.write(getComponentsPatch());
        if (!saved.isEmpty()) {
            tag.put("components", saved);
        }
        return tag;
    }

    public static Optional<ItemStack> parse(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.Tag tag) {
        if (!(tag instanceof net.minecraft.nbt.CompoundTag compound)) {
            return Optional.empty();
        }
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id)) {
            return Optional.empty();
        }
        // Any stored count is taken as is, so zero or more than 99 passes here; Minecraft parses
        // through its codec, which rejects counts outside 1 to 99.
        ItemStack stack = new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id),
                compound.contains("count", 99) ? compound.getInt("count") : 1);
        stack.applyComponents(ComponentNbt.read(compound.getCompound("components")));
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
