/*
 * Exposes the moments when the server starts, stops and reloads data packs as plain callback
 * lists. When the class is first used, the static block subscribes to the four NeoForge server
 * lifecycle events and to the data-pack sync event. It forwards each one to the matching field,
 * which calls its listeners in registration order. Nothing is replayed, so a listener registered
 * after an event has fired never sees that occurrence.
 */
package net.pelrevel.cobblenpc.platform.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** NeoForge event-bus adapter with the server/lifecycle shapes used by the common code. */
public final class ServerLifecycleEvents {
    public static final ServerEvent SERVER_STARTING = new ServerEvent();
    public static final ServerEvent SERVER_STARTED = new ServerEvent();
    public static final ServerEvent SERVER_STOPPING = new ServerEvent();
    public static final ServerEvent SERVER_STOPPED = new ServerEvent();
    public static final ReloadEvent END_DATA_PACK_RELOAD = new ReloadEvent();

    static {
        // Each lifecycle field maps one-to-one onto its NeoForge event and only passes the server
        // along.
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> SERVER_STARTING.fire(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> SERVER_STARTED.fire(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> SERVER_STOPPING.fire(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> SERVER_STOPPED.fire(event.getServer()));
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> {
            // A null player is the full reload broadcast; syncs targeting a single player are skipped.
            if (event.getPlayer() == null) {
                // The server comes from the event's player list, and its current resource manager
                // is passed on as the reload resources.
                MinecraftServer server = event.getPlayerList().getServer();
                // successful is always true from this hook, and no failed reload is ever reported.
                END_DATA_PACK_RELOAD.fire(server, server.getResourceManager(), true);
            }
        });
    }

    private ServerLifecycleEvents() {}

    public static final class ServerEvent {
        /**
         * Firing iterates a snapshot of this copy-on-write list, so registering during a fire does
         * not disturb the fire already in progress.
         */
        private final List<Consumer<MinecraftServer>> listeners = new CopyOnWriteArrayList<>();

        public void register(Consumer<MinecraftServer> listener) {
            listeners.add(listener);
        }

        private void fire(MinecraftServer server) {
            listeners.forEach(listener -> listener.accept(server));
        }
    }

    @FunctionalInterface
    public interface ReloadListener {
        void accept(MinecraftServer server, ResourceManager resources, boolean successful);
    }

    public static final class ReloadEvent {
        private final List<ReloadListener> listeners = new CopyOnWriteArrayList<>();

        public void register(ReloadListener listener) {
            listeners.add(listener);
        }

        private void fire(MinecraftServer server, ResourceManager resources, boolean successful) {
            listeners.forEach(listener -> listener.accept(server, resources, successful));
        }
    }
}
