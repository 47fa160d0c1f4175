// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client joining (LoggingIn) or leaving (LoggingOut) a server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Listeners read the client state from Minecraft.getInstance(), so the events carry nothing more. */
public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
