package net.pelrevel.dce.core.scene;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class SceneNetwork {

    private SceneNetwork() {
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(State.TYPE, State.CODEC);
        PayloadTypeRegistry.playC2S().register(Request.TYPE, Request.CODEC);
        // Payloads arrive off the server thread. execute hands them to the server thread before
        // SceneService is touched.
        ServerPlayNetworking.registerGlobalReceiver(Request.TYPE,
                (payload, context) -> context.server().execute(() ->
                        SceneService.request(context.player(), payload)));
    }

    public static void send(ServerPlayer player, State packet) {
        // Clients without the scene_state channel are skipped without a message.
        if (ServerPlayNetworking.canSend(player, State.TYPE)) ServerPlayNetworking.send(player, packet);
    }

    public static boolean supported(ServerPlayer player) {
        return ServerPlayNetworking.canSend(player, State.TYPE);
    }

    public record State(String operation, String session, String json, long tick) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "scene_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, p) -> {
                    // The writer and reader must use the same field order and the same length
                    // caps; json allows up to 524,288 characters.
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
                    // Request fields are capped at 24, 64 and 256 characters, the same on both
                    // sides.
                    b.writeUtf(p.value, 256);
                },
                b -> new Request(b.readUtf(24), b.readUtf(64), b.readUtf(256)));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
