/*
 * Handler context for a received packet, carrying the sending player, the traffic direction, an
 * executor for deferred work and a handled flag that starts false and changes only through its
 * setter.
 */
package net.pelrevel.dce.core.fabricnet;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public final class NetworkEvent {
    private NetworkEvent() {}

    public static final class Context {
        private final ServerPlayer sender;
        private final Consumer<Runnable> executor;
        private final DochiNetworkDirection direction;
        private boolean packetHandled;

        public Context(ServerPlayer sender, Consumer<Runnable> executor) {
            // A null sender is read as traffic from the server, giving PLAY_TO_CLIENT; any
            // non-null sender gives PLAY_TO_SERVER.
            this(sender, executor,
                    sender == null ? DochiNetworkDirection.PLAY_TO_CLIENT : DochiNetworkDirection.PLAY_TO_SERVER);
        }

        public Context(ServerPlayer sender, Consumer<Runnable> executor, DochiNetworkDirection direction) {
            this.sender = sender;
            this.executor = Objects.requireNonNull(executor, "executor");
            this.direction = Objects.requireNonNull(direction, "direction");
        }

        public void enqueueWork(Runnable task) {
            // The task goes straight to the supplied executor, so where and when it runs is
            // decided by whoever built the context.
            executor.accept(Objects.requireNonNull(task, "task"));
        }

        public ServerPlayer getSender() { return sender; }

        public DochiNetworkDirection getDirection() { return direction; }

        public void setPacketHandled(boolean packetHandled) { this.packetHandled = packetHandled; }

        public boolean isPacketHandled() { return packetHandled; }
    }
}
