// Stand-in for NeoForge's NeoForge class: holds the game event bus (a real bus from net.neoforged:bus).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /** The game bus: server lifecycle, ticks, players, entities, client input and rendering. Mod-bus events are refused. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException(eventType + " is a mod bus event and cannot go on the game bus");
                }
            })
            .build();

    private NeoForge() {
    }
}
