/*
 * Collects payload declarations and their handlers in static maps, then hands them all to NeoForge
 * when the payload registration event fires on the mod bus that bootstrap listened on. After that
 * event the class is sealed and any further declare or receiver call throws, so every declaration
 * must happen earlier. Serverbound handlers are fetched once at registration and must exist by
 * then; clientbound handlers are looked up on each received payload, so a payload without one is
 * dropped.
 */
package net.pelrevel.cobblenpc.platform.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** NeoForge payload facade. */
public final class NeoForgeNetwork {
    private static final String PROTOCOL = "1";
    /**
     * Insertion order keeps registration order equal to declaration order.
     */
    private static final Map<CustomPacketPayload.Type<?>, Spec<?>> SPECS = new LinkedHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, BiConsumer<?, ServerPlayNetworking.Context>> SERVER_HANDLERS
            = new LinkedHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, BiConsumer<?, IPayloadContext>> CLIENT_HANDLERS
            = new LinkedHashMap<>();
    private static boolean sealed;

    private NeoForgeNetwork() {
    }

    public static void bootstrap(IEventBus modBus) {
        modBus.addListener(NeoForgeNetwork::registerPayloads);
    }

    static synchronized <T extends CustomPacketPayload> void declare(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> codec,
            boolean serverbound,
            boolean optional) {
        requireOpen();
        // A repeat declaration is tolerated only when direction, optional flag and the very same
        // codec instance match; codecs are compared by reference.
        Spec<?> previous = SPECS.putIfAbsent(type, new Spec<>(type, codec, serverbound, optional));
        if (previous != null && (previous.serverbound != serverbound || previous.optional != optional
                || previous.codec != codec)) {
            throw new IllegalStateException("Conflicting payload declaration: " + type.id());
        }
    }

    static synchronized <T extends CustomPacketPayload> void serverReceiver(
            CustomPacketPayload.Type<T> type, BiConsumer<T, ServerPlayNetworking.Context> receiver) {
        requireOpen();
        // A later call for the same type replaces the earlier handler; it is used only if that
        // type is declared serverbound.
        SERVER_HANDLERS.put(type, Objects.requireNonNull(receiver, "receiver"));
    }

    public static synchronized <T extends CustomPacketPayload> void clientReceiver(
            CustomPacketPayload.Type<T> type, BiConsumer<T, IPayloadContext> receiver) {
        requireOpen();
        // Only consulted for types declared clientbound.
        CLIENT_HANDLERS.put(type, Objects.requireNonNull(receiver, "receiver"));
    }

    private static synchronized void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Sealing first means a declaration attempted during or after this event throws instead of
        // being left out of the loop below.
        sealed = true;
        var registrar = event.registrar(PROTOCOL);
        for (Spec<?> spec : SPECS.values()) {
            // Optional specs go through the registrar's optional() variant; the rest use the plain
            // registrar.
            register(spec.optional ? registrar.optional() : registrar, spec);
        }
        CobbleNpcMod.LOGGER.info("Registered {} NeoForge payload types", SPECS.size());
    }

    /**
     * The unchecked casts hold because serverReceiver and clientReceiver only store a handler
     * typed for its own payload type key.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void register(PayloadRegistrar registrar, Spec<T> spec) {
        if (spec.serverbound) {
            var handler = (BiConsumer<T, ServerPlayNetworking.Context>) SERVER_HANDLERS.get(spec.type);
            if (handler == null) {
                throw new IllegalStateException("Missing server payload handler: " + spec.type.id());
            }
            registrar.playToServer(spec.type, spec.codec, (payload, context) -> {
                if (context.player() instanceof ServerPlayer player) {
                    handler.accept(payload, new ServerPlayNetworking.Context(player));
                } else {
                    // A serverbound payload whose context player is not a ServerPlayer is refused
                    // by throwing.
                    throw new IllegalStateException("Missing authenticated sender: " + spec.type.id());
                }
            });
        } else {
            registrar.playToClient(spec.type, spec.codec, (payload, context) -> {
                var handler = (BiConsumer<T, IPayloadContext>) CLIENT_HANDLERS.get(spec.type);
                if (handler != null) handler.accept(payload, context);
            });
        }
    }

    private static void requireOpen() {
        if (sealed) throw new IllegalStateException("Payload registration already sealed");
    }

    private record Spec<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> codec,
            boolean serverbound,
            boolean optional) {
    }
}
