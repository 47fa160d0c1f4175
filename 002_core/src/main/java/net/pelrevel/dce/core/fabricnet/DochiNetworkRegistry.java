package net.pelrevel.dce.core.fabricnet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.resources.ResourceLocation;

/**
 * Process-wide channel registry keyed by base id. LinkedHashMap keeps creation order, so server
 * hooks and the client adapter visit channels in the order they were created.
 */
public final class DochiNetworkRegistry {
    private static final Object LOCK = new Object();
    private static final Map<ResourceLocation, DochiNetChannel> CHANNELS = new LinkedHashMap<>();
    private static boolean serverHooksRegistered;
    private static boolean clientRegistrationFrozen;

    private DochiNetworkRegistry() {}

    /**
     * The version supplier is read once, here, and trimmed. For example, " 1 " is stored as "1". A
     * null or blank result throws before anything is registered.
     */
    public static DochiNetChannel newDochiNetChannel(
            ResourceLocation id,
            Supplier<String> localVersion,
            Predicate<String> clientAccepted,
            Predicate<String> serverAccepted) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(localVersion, "localVersion");
        Objects.requireNonNull(clientAccepted, "clientAccepted");
        Objects.requireNonNull(serverAccepted, "serverAccepted");

        var protocol = Objects.requireNonNull(localVersion.get(), "local protocol").trim();
        if (protocol.isEmpty()) throw new IllegalArgumentException("Network protocol cannot be blank for " + id);

        var channel = new DochiNetChannel(id, protocol, clientAccepted, serverAccepted);
        registerChannel(channel);
        return channel;
    }

    /**
     * Channels can only be added until the client adapter freezes the registry. A second channel
     * with the same base id throws, and the first one stays registered.
     */
    private static void registerChannel(DochiNetChannel channel) {
        synchronized (LOCK) {
            if (clientRegistrationFrozen) {
                throw new IllegalStateException(
                        "Cannot create network channel after client receivers were initialized: "
                                + channel.baseId());
            }
            var previous = CHANNELS.putIfAbsent(channel.baseId(), channel);
            if (previous != null) {
                throw new IllegalStateException("Duplicate DRM network channel: " + channel.baseId());
            }
            registerServerHooksLocked();
        }
    }

    /**
     * Caller must hold LOCK. Only the first registration installs listeners, so each server event
     * gets one listener no matter how many channels exist.
     */
    private static void registerServerHooksLocked() {
        if (serverHooksRegistered) return;
        serverHooksRegistered = true;
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Loops over a copy, so a channel created during a callback cannot disturb iteration.
            for (var channel : channelsSnapshot()) {
                channel.onServerJoin(handler.player, server.getTickCount());
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            for (var channel : channelsSnapshot()) {
                channel.onServerDisconnect(handler.player);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (var channel : channelsSnapshot()) {
                channel.onServerTick(server);
            }
        });
    }

    public static List<DochiNetChannel> channelsSnapshot() {
        synchronized (LOCK) {
            return List.copyOf(CHANNELS.values());
        }
    }

    /**
     * After this, every newDochiNetChannel call throws. Each channel seals its packet
     * registrations under the lock before the list is handed out.
     */
    public static List<DochiNetChannel> freezeForClientRegistration() {
        synchronized (LOCK) {
            clientRegistrationFrozen = true;
            var result = new ArrayList<DochiNetChannel>(CHANNELS.values());
            for (var channel : result) channel.sealPacketRegistrations();
            return List.copyOf(result);
        }
    }
}
