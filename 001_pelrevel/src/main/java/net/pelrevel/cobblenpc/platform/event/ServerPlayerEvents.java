/*
 * Lets listeners copy data from a player's old server entity to its replacement when NeoForge
 * clones the player. The static block runs when the class is first initialized, hooks the clone
 * event and calls the COPY_FROM listeners in registration order.
 */
package net.pelrevel.cobblenpc.platform.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** NeoForge adapter for the copy-from callback fired when a player is cloned. */
public final class ServerPlayerEvents {
    public static final CopyFromEvent COPY_FROM = new CopyFromEvent();

    static {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> {
            // Both the original and the new entity must be ServerPlayer instances, and clones
            // involving any other Player type are ignored.
            if (event.getOriginal() instanceof ServerPlayer oldPlayer
                    && event.getEntity() instanceof ServerPlayer newPlayer) {
                // alive is the inverse of the death flag. A clone made after a death passes false,
                // and any other clone passes true.
                COPY_FROM.fire(oldPlayer, newPlayer, !event.isWasDeath());
            }
        });
    }

    private ServerPlayerEvents() {}

    @FunctionalInterface
    public interface CopyListener {
        void accept(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }

    public static final class CopyFromEvent {
        private final List<CopyListener> listeners = new CopyOnWriteArrayList<>();

        public void register(CopyListener listener) {
            listeners.add(listener);
        }

        private void fire(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive) {
            listeners.forEach(listener -> listener.accept(oldPlayer, newPlayer, alive));
        }
    }
}
