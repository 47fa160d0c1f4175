// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: mod-bus event posted per creative tab so mods can add stacks to it.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final Collection<ItemStack> parentEntries;
    private final List<ItemStack> accepted = new ArrayList<>();

    /** @param parentEntries what the tab already shows before mods add to it */
    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey,
            Collection<ItemStack> parentEntries) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.parentEntries = parentEntries;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public Collection<ItemStack> getParentEntries() {
        return Collections.unmodifiableCollection(parentEntries);
    }

    public void accept(ItemStack stack) {
        accepted.add(stack);
    }

    public void accept(ItemLike item) {
        accepted.add(new ItemStack(item));
    }

    /** The stacks mods added, in order; the loader appends them to the tab. */
    public List<ItemStack> getAcceptedEntries() {
        return Collections.unmodifiableList(accepted);
    }
}
