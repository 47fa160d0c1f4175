package net.pelrevel.dce.core.scene;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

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

    public static void send(class_3222 player, State packet) {
        // Clients without the scene_state channel are skipped without a message.
        if (ServerPlayNetworking.canSend(player, State.TYPE)) ServerPlayNetworking.send(player, packet);
    }

    public static boolean supported(class_3222 player) {
        return ServerPlayNetworking.canSend(player, State.TYPE);
    }

    public record State(String operation, String session, String json, long tick) implements class_8710 {
        public static final class_8710.class_9154<State> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("cobble_npc_core", "scene_state"));
        public static final class_9139<class_9129, State> CODEC = class_9139.method_56437(
                (b, p) -> {
                    // The writer and reader must use the same field order and the same length
                    // caps; json allows up to 524,288 characters.
                    b.method_10788(p.operation, 24);
                    b.method_10788(p.session, 64);
                    b.method_10788(p.json, 524_288);
                    b.method_52974(p.tick);
                },
                b -> new State(b.method_10800(24), b.method_10800(64), b.method_10800(524_288), b.readLong()));
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    public record Request(String operation, String session, String value) implements class_8710 {
        public static final class_8710.class_9154<Request> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("cobble_npc_core", "scene_request"));
        public static final class_9139<class_9129, Request> CODEC = class_9139.method_56437(
                (b, p) -> {
                    b.method_10788(p.operation, 24);
                    b.method_10788(p.session, 64);
                    // Request fields are capped at 24, 64 and 256 characters, the same on both
                    // sides.
                    b.method_10788(p.value, 256);
                },
                b -> new Request(b.method_10800(24), b.method_10800(64), b.method_10800(256)));
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }
}
