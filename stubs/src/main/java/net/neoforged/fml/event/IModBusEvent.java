// Stand-in for FML's IModBusEvent: marks the events that go on a mod's own bus rather than the game bus.
package net.neoforged.fml.event;

/**
 * A mod bus is built with {@code BusBuilder.builder().markerType(IModBusEvent.class)}, so only
 * these events can be posted on it; {@code NeoForge.EVENT_BUS} refuses them.
 */
public interface IModBusEvent {
}
