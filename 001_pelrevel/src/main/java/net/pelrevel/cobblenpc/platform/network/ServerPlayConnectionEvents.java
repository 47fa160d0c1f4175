/*
 * Fans out NeoForge's player logout event to listeners registered on DISCONNECT. The player is
 * wrapped in a Handler and passed along with the player's server. Only ServerPlayer logouts are
 * relayed; listeners run in registration order and all share one Handler per logout.
 */
package net.pelrevel.cobblenpc.platform.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Fabric-compatible disconnect bridge over NeoForge's player logout event so
 * shared registries can clean up per-player state.
 */
public final class ServerPlayConnectionEvents {
    public static final DisconnectEvent DISCONNECT = new DisconnectEvent();

    private ServerPlayConnectionEvents() {
    }

    /**
     * Minimal holder that exposes the departing player both as a field and through getPlayer. The
     * player is the only thing listeners can reach through it.
     */
    public static final class Handler {
        public final ServerPlayer player;

        private Handler(ServerPlayer player) {
            this.player = player;
        }

        public ServerPlayer getPlayer() {
            return player;
        }
    }

    public static final class DisconnectEvent {
        private final List<BiConsumer<Handler, MinecraftServer>> listeners = new CopyOnWriteArrayList<>();

        private DisconnectEvent() {
            NeoForge.EVENT_BUS.addListener(this::onLogout);
        }

        public void register(BiConsumer<Handler, MinecraftServer> listener) {
            listeners.add(listener);
        }

        private void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            // Logouts whose entity is not a ServerPlayer are dropped here, so no listener is
            // called for them.
            if (!(event.getEntity() instanceof ServerPlayer player)) {
                return;
            }

            Handler handler = new Handler(player);
            for (BiConsumer<Handler, MinecraftServer> listener : listeners) {
                listener.accept(handler, player.getServer());
            }
        }
    }
}
