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

    /** What the tabs were last built for (enabled features, operator tab, registries). */
    private static CreativeModeTab.ItemDisplayParameters cachedParameters;

    private CreativeModeTabs() {
    }

    /** Records the parameters the tabs list their items for; false when they are unchanged. */
    public static boolean tryRebuildTabContents(net.minecraft.world.flag.FeatureFlagSet enabledFeatures, boolean hasPermissions,
            net.minecraft.core.HolderLookup.Provider holders) {
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        if (parameters.equals(cachedParameters)) {
            return false;
        }
        cachedParameters = parameters;
        return true;
    }

    /** The parameters of the last rebuild, or vanilla features without operator items before any. */
    static CreativeModeTab.ItemDisplayParameters parameters() {
        return cachedParameters != null ? cachedParameters
                : new CreativeModeTab.ItemDisplayParameters(net.minecraft.world.flag.FeatureFlagSet.of(), false, net.minecraft.core.RegistryAccess.BUILTIN);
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
}
