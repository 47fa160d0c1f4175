/*
 * Keeps one process-wide, creation-ordered table of network channels keyed by base id, guarded by
 * a single lock. newDochiNetChannel checks its arguments, trims the local version and adds the
 * channel; the first channel added installs server listeners for login, logout and end of tick,
 * which pass each event to a snapshot of all channels. freezeForClientRegistration, reached from
 * payload registration or client setup, seals each channel and makes every later channel creation
 * throw. So all channels must be created before either of those runs.
 */
package net.pelrevel.dce.core.fabricnet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class DochiNetworkRegistry {
    /**
     * Guards CHANNELS and both flags; listeners iterate over copies taken under it, so they never
     * hold it while calling into a channel.
     */
    private static final Object LOCK = new Object();
    /**
     * Insertion order means payload registration and event fan-out visit channels in the order
     * they were created.
     */
    private static final Map<ResourceLocation, DochiNetChannel> CHANNELS = new LinkedHashMap<>();
    private static boolean serverHooksRegistered;
    /**
     * Once set it is never cleared, so the freeze lasts for the life of the process.
     */
    private static boolean clientRegistrationFrozen;

    private DochiNetworkRegistry() {}

    /**
     * Hands every channel's payloads to NeoForge when the mod bus fires
     * RegisterPayloadHandlersEvent. Channels must be created before that event; it freezes the
     * registry, so a later newDochiNetChannel call throws.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(DochiNetworkRegistry::registerPayloads);
    }

    /**
     * Every channel shares one registrar version. Protocol agreement is left to each channel's own
     * handshake and predicates, not to NeoForge's version check.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("1");
        for (var channel : freezeForClientRegistration()) {
            channel.registerPayloads(registrar);
        }
    }

    public static DochiNetChannel newDochiNetChannel(
            ResourceLocation id,
            Supplier<String> localVersion,
            Predicate<String> clientAccepted,
            Predicate<String> serverAccepted) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(localVersion, "localVersion");
        Objects.requireNonNull(clientAccepted, "clientAccepted");
        Objects.requireNonNull(serverAccepted, "serverAccepted");

        // A supplier returning " 2 " yields protocol "2"; one returning "   " trims to empty and
        // fails below, and null fails here.
        var protocol = Objects.requireNonNull(localVersion.get(), "local protocol").trim();
        if (protocol.isEmpty()) throw new IllegalArgumentException("Network protocol cannot be blank for " + id);

        var channel = new DochiNetChannel(id, protocol, clientAccepted, serverAccepted);
        registerChannel(channel);
        return channel;
    }

    private static void registerChannel(DochiNetChannel channel) {
        synchronized (LOCK) {
            if (clientRegistrationFrozen) {
                throw new IllegalStateException(
                        "Cannot create network channel after client receivers were initialized: "
                                + channel.baseId());
            }
            // putIfAbsent keeps the first channel with an id, so a duplicate throws without
            // replacing it.
            var previous = CHANNELS.putIfAbsent(channel.baseId(), channel);
            if (previous != null) {
                throw new IllegalStateException("Duplicate DRM network channel: " + channel.baseId());
            }
            // Runs inside the lock, so the hooks flag is tested and set as one step and the
            // listeners are added only once.
            registerServerHooksLocked();
        }
    }

    private static void registerServerHooksLocked() {
        if (serverHooksRegistered) return;
        serverHooksRegistered = true;
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // Skips events whose entity is not a server-side player.
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            for (var channel : channelsSnapshot()) {
                // Each channel is given the server tick count at the moment of joining.
                channel.onServerJoin(player, player.getServer().getTickCount());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            for (var channel : channelsSnapshot()) {
                channel.onServerDisconnect(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            for (var channel : channelsSnapshot()) {
                channel.onServerTick(event.getServer());
            }
        });
    }

    public static List<DochiNetChannel> channelsSnapshot() {
        synchronized (LOCK) {
            // A copy lets callers iterate outside the lock, unaffected by channels added
            // meanwhile.
            return List.copyOf(CHANNELS.values());
        }
    }

    public static List<DochiNetChannel> freezeForClientRegistration() {
        synchronized (LOCK) {
            // The flag is set before sealing, under the same lock, so no channel can be added
            // between the two steps; calling again only reseals the same channels.
            clientRegistrationFrozen = true;
            var result = new ArrayList<DochiNetChannel>(CHANNELS.values());
            for (var channel : result) channel.sealPacketRegistrations();
            return List.copyOf(result);
        }
    }
}
