/*
 * Carries battle-scheduler editor requests from client to server and answers with Response
 * payloads that echo the request id. registerServer registers both codecs, then adds a receiver
 * that charges the sender's request budget on arrival and drops over-budget requests without a
 * reply. Accepted requests move to the server thread, where edit permission is checked and the
 * operation name is dispatched to the scheduler service, actor source or area guide. Any thrown
 * exception or linkage error becomes a failed reply with a message from
 * BattleSchedulerService.safe. On disconnect, the player's budget and area-guide state are
 * cleared.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Rate-limited editor request handler for the battle scheduler. */
public final class BattleSchedulerNetworking {
    /**
     * One budget shared by all players, keyed by player UUID in tryAcquire and clear.
     */
    private static final ServerRequestBudget BUDGET = new ServerRequestBudget(5_000_000_000L, 12, 12L, 256);

    private BattleSchedulerNetworking() {}

    /**
     * The client picks the id and gets it back in every matching Response. The operation is
     * limited to 16 characters and value to MAX_JSON.
     */
    public record Request(long id, String operation, String value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> ID = new CustomPacketPayload.Type<>(CobbleNpcMod.id("battle_scheduler_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            // readUtf fails decoding when a string is longer than its limit, so oversized requests
            // never reach the handler.
            @Override public Request decode(RegistryFriendlyByteBuf b) { return new Request(b.readLong(), b.readUtf(16), b.readUtf(BattleSchedulerData.MAX_JSON)); }
            @Override public void encode(RegistryFriendlyByteBuf b, Request v) { b.writeLong(v.id()); b.writeUtf(v.operation(), 16); b.writeUtf(v.value(), BattleSchedulerData.MAX_JSON); }
        };
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record Response(long id, boolean success, String message, String value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Response> ID = new CustomPacketPayload.Type<>(CobbleNpcMod.id("battle_scheduler_response"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = new StreamCodec<>() {
            // The message is limited to 256 characters, and the value uses the same MAX_JSON limit
            // as requests.
            @Override public Response decode(RegistryFriendlyByteBuf b) { return new Response(b.readLong(), b.readBoolean(), b.readUtf(256), b.readUtf(BattleSchedulerData.MAX_JSON)); }
            @Override public void encode(RegistryFriendlyByteBuf b, Response v) { b.writeLong(v.id()); b.writeBoolean(v.success()); b.writeUtf(v.message(), 256); b.writeUtf(v.value(), BattleSchedulerData.MAX_JSON); }
        };
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public static void registerServer() {
        PayloadTypeRegistry.playC2S().register(Request.ID, Request.CODEC);
        PayloadTypeRegistry.playS2C().register(Response.ID, Response.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Request.ID, (request, context) -> {
            // Charged on the network thread before any work is scheduled; a rejected request gets
            // no response at all.
            if (!BUDGET.tryAcquire(context.player().getUUID(), 1L)) return;
            // All service calls and permission checks run on the server thread.
            context.server().execute(() -> {
                if (!CobbleNpcPermissions.canEdit(context.player())) { reply(context, request, false, "permission", ""); return; }
                try {
                    switch (request.operation()) {
                        case "catalog" -> { JsonArray values = new JsonArray(); BattleSchedulerActorSource.catalog(context.server()).forEach(values::add); reply(context, request, true, "catalog", values.toString()); }
                        case "area_guide" -> reply(context, request, true, "area_guide", BattleSchedulerAreaGuide.snapshot(context.player()));
                        case "validate" -> { BattleSchedulerService.Result result = BattleSchedulerService.validate(context.player(), request.value()); reply(context, request, result.success(), result.message(), ""); }
                        // Split into 60,000-character parts, under the MAX_JSON wire limit.
                        // Example: 130,000 characters give total (130,000 + 59,999) / 60,000 = 3,
                        // sent as "preview:0:3" (0 to 60,000), "preview:1:3" and "preview:2:3"
                        // (120,000 to 130,000). An empty bundle gives total 0, so nothing is sent.
                        case "preview" -> { String bundle = BattleSchedulerService.preview(context.player(), request.value()); int total = (bundle.length() + 59_999) / 60_000; for (int part = 0; part < total; part++) reply(context, request, true, "preview:" + part + ":" + total, bundle.substring(part * 60_000, Math.min(bundle.length(), (part + 1) * 60_000))); }
                        case "start" -> { BattleSchedulerService.Result result = BattleSchedulerService.start(context.player(), request.value()); reply(context, request, result.success(), result.message(), result.run()); }
                        case "cancel" -> { BattleSchedulerService.Result result = BattleSchedulerService.cancelPlayer(context.player()); reply(context, request, result.success(), result.message(), ""); }
                        // area_status passes null, area_on passes TRUE and area_off passes FALSE;
                        // the reply always reports success with the message "area_status".
                        case "area_on", "area_off", "area_status" -> { JsonObject result = BattleSchedulerService.areaOperation(context.server(), request.value(), request.operation().equals("area_status") ? null : Boolean.valueOf(request.operation().equals("area_on"))); reply(context, request, true, "area_status", result.toString()); }
                        default -> reply(context, request, false, "invalid_operation", "");
                    }
                } catch (Exception | LinkageError failure) { reply(context, request, false, BattleSchedulerService.safe(failure), ""); }
            });
        });
        // Clears the per-player state so a later session starts with a fresh budget.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { BUDGET.clear(handler.player.getUUID()); BattleSchedulerAreaGuide.disconnect(handler.player.getUUID()); });
    }

    private static void reply(ServerPlayNetworking.Context context, Request request, boolean success, String message, String value) {
        // Echoes the request id so the client can match the reply.
        ServerPlayNetworking.send(context.player(), new Response(request.id(), success, message, value));
    }
}
