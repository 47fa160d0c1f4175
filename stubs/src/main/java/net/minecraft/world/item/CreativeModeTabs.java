// Stand-in for Minecraft's CreativeModeTabs: the vanilla tabs the project adds to.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities",
            CreativeModeTab.builder().title(Component.translatable("itemGroup.tools")).icon(() -> new ItemStack(Items.STICK)).build());

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> register(String name, CreativeModeTab tab) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
        BuiltInRegistries.CREATIVE_MODE_TAB.register(key, tab);
        return key;
    }

    /** All registered tabs, vanilla and modded, in registration order. */
    public static List<CreativeModeTab> tabs() {
        return BuiltInRegistries.CREATIVE_MODE_TAB.stream().toList();
    }

    public static List<CreativeModeTab> allTabs() {
        return tabs();
    }
}
