/*
 * Registers two custom payloads on the mod bus under protocol version "1": State goes from server
 * to client and Request from client to server. Incoming states are handed to whatever receiver the
 * client runtime last set. Requests are forwarded to SceneService on the main thread. send skips
 * players whose connection lacks the State channel, so clients without this support get nothing.
 */
package net.pelrevel.dce.core.scene;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class SceneNetwork {

    /**
     * Set by the client runtime. States that arrive while none is set are dropped.
     */
    private static volatile Consumer<State> clientReceiver;

    private SceneNetwork() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent event) -> {
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(State.TYPE, State.CODEC, (payload, context) -> {
                Consumer<State> receiver = clientReceiver;
                // Reading the volatile field once into a local keeps a concurrent replacement from
                // causing a null between the check and the use.
                if (receiver != null) context.enqueueWork(() -> receiver.accept(payload));
            });
            // enqueueWork hands the request to the server thread before SceneService is touched.
            registrar.playToServer(Request.TYPE, Request.CODEC,
                    (payload, context) -> context.enqueueWork(() ->
                            SceneService.request((ServerPlayer) context.player(), payload)));
        });
    }

    /**
     * Binds the client side's handler for clientbound states; a later call replaces it.
     */
    public static void clientReceiver(Consumer<State> receiver) {
        clientReceiver = receiver;
    }

    public static void send(ServerPlayer player, State packet) {
        // States for unsupported clients are dropped without notice; callers can ask supported
        // first.
        if (supported(player)) PacketDistributor.sendToPlayer(player, packet);
    }

    public static boolean supported(ServerPlayer player) {
        return player.connection.hasChannel(State.TYPE);
    }

    public record State(String operation, String session, String json, long tick) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "scene_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, p) -> {
                    // Length caps: operation 24, session 64, json 524288 chars. Encoding fails for
                    // longer strings, and the reader must use the same caps.
                    b.writeUtf(p.operation, 24);
                    b.writeUtf(p.session, 64);
                    b.writeUtf(p.json, 524_288);
                    b.writeLong(p.tick);
                },
                b -> new State(b.readUtf(24), b.readUtf(64), b.readUtf(524_288), b.readLong()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Request(String operation, String session, String value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "scene_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUtf(p.operation, 24);
                    b.writeUtf(p.session, 64);
                    // The request value is capped at 256 chars in both directions of the codec.
                    b.writeUtf(p.value, 256);
                },
                b -> new Request(b.readUtf(24), b.readUtf(64), b.readUtf(256)));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
