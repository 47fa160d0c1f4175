// Stand-in for NeoForge's RegisterClientExtensionsEvent: mod-bus event where mods attach client extensions to their items.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> itemExtensions = new IdentityHashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            itemExtensions.put(item, extensions);
        }
    }

    /** What was registered, by item; the loader keeps it for the client's item drawing. */
    public Map<Item, IClientItemExtensions> getItemExtensions() {
        return Collections.unmodifiableMap(itemExtensions);
    }
}
