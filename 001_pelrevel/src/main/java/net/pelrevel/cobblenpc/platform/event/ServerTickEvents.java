/*
 * Runs the END_SERVER_TICK listeners in registration order once per server tick, on NeoForge's
 * post-tick event, and hands each one the server. The bus hook is installed only when the class is
 * first initialized, so ticks that happen before END_SERVER_TICK is first accessed reach no
 * listener.
 */
package net.pelrevel.cobblenpc.platform.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Fires the end-of-tick listeners after each NeoForge server tick. */
public final class ServerTickEvents {
    public static final EndTickEvent END_SERVER_TICK = new EndTickEvent();

    static {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> END_SERVER_TICK.fire(event.getServer()));
    }

    private ServerTickEvents() {}

    public static final class EndTickEvent {
        private final List<Consumer<MinecraftServer>> listeners = new CopyOnWriteArrayList<>();

        public void register(Consumer<MinecraftServer> listener) {
            listeners.add(listener);
        }

        private void fire(MinecraftServer server) {
            listeners.forEach(listener -> listener.accept(server));
        }
    }
}
