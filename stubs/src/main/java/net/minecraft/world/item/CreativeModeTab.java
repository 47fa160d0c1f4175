// Stand-in for Minecraft's CreativeModeTab: a titled creative-inventory tab whose items a generator lists.
package net.minecraft.world.item;

import java.util.Collection;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

/**
 * Each getDisplayItems call reruns the generator instead of returning contents built once, as
 * Minecraft does. Visibility is ignored, so nothing goes to a separate search list. A duplicate
 * stack is dropped by the set, where Minecraft throws. The Builder always makes CATEGORY tabs.
 */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final Type type;
    private ItemStack iconItemStack;

    CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator generator, Type type) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = generator;
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ItemStack getIconItem() {
        if (iconItemStack == null) {
            iconItemStack = iconGenerator.get();
        }
        return iconItemStack;
    }

    public Type getType() {
        return type;
    }

    /** Runs the tab's generator and returns what it listed. */
    public Collection<ItemStack> getDisplayItems() {
        Collection<ItemStack> items = ItemStackLinkedSet.createTypeAndComponentsSet();
        displayItemsGenerator.accept(CreativeModeTabs.parameters(), (stack, visibility) -> items.add(stack));
        return items;
    }

    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions,
                                        net.minecraft.core.HolderLookup.Provider holders) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (parameters, output) -> { };
        private Type type = Type.CATEGORY;

        public Builder title(Component value) {
            this.displayName = value;
            return this;
        }

        public Builder icon(Supplier<ItemStack> value) {
            this.icon = value;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator value) {
            this.generator = value;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(displayName, icon, generator, type);
        }
    }
}
