/*
 * Fans out NeoForge's client logout event to listeners registered on DISCONNECT. Each listener
 * gets the client's current connection and the client instance. Constructing the single instance
 * subscribes it to the bus, and listeners run in registration order.
 */
package net.pelrevel.cobblenpc.platform.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Fabric-compatible disconnect bridge over NeoForge's client-only logout event.
 */
public final class ClientPlayConnectionEvents {
    public static final DisconnectEvent DISCONNECT = new DisconnectEvent();

    private ClientPlayConnectionEvents() {
    }

    public static final class DisconnectEvent {
        private final List<BiConsumer<ClientPacketListener, Minecraft>> listeners = new CopyOnWriteArrayList<>();

        private DisconnectEvent() {
            // Subscribing in the constructor ties the bus listener to the one DISCONNECT instance
            // created above.
            NeoForge.EVENT_BUS.addListener(this::onLogout);
        }

        public void register(BiConsumer<ClientPacketListener, Minecraft> listener) {
            listeners.add(listener);
        }

        private void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {

            var instance = Minecraft.getInstance();
            // Taken from the client at logout time rather than from the event, and passed to every
            // listener without a check.
            var handler = instance.getConnection();

            for (BiConsumer<ClientPacketListener, Minecraft> listener : listeners) {
                listener.accept(handler, instance);
            }
        }
    }
}
