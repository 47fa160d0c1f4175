/*
 * Carries badge viewer and editor requests from client to server and answers each with a Response
 * that reuses the request's UUID and holds a JSON string. A per-player budget is checked on
 * arrival, and handling then runs on the server thread. There the action string selects the
 * feature toggle ("feature", "f_set"), the visual service (actions starting "v_") or catalog load,
 * view and save. Any exception becomes a failed Response whose error is the exception message. The
 * budget entry for a player is cleared on disconnect.
 */
package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcPermissions;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class BadgeNetworking {
    /**
     * One shared budget for all players, keyed by player UUID in tryAcquire and clear.
     */
    private static final ServerRequestBudget BUDGET =
            new ServerRequestBudget(5_000_000_000L, 20, 20L, 256);

    public static void register() {
        PayloadTypeRegistry.playC2S().register(Request.ID, Request.CODEC);
        PayloadTypeRegistry.playS2C().register(Response.ID, Response.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Request.ID, (request, context) -> {
            // A request over budget is dropped on the network thread with no Response, so the
            // client gets no reply at all.
            if (!BUDGET.tryAcquire(context.player().getUUID(), 1L)) return;
            // Handling is moved onto the server thread before it touches player data, the
            // repository or feature state.
            context.server().execute(() -> {
            try {
                // configure uses vanilla permission level 2, which is separate from
                // CobbleNpcPermissions.canEdit used further down.
                boolean configure = context.player().hasPermissions(2);
                // Anyone may read the state with "feature". "f_set" needs level 2 and a JSON
                // boolean, so {"enabled":true} works but {"enabled":"true"} throws invalid_value.
                // Both reply with the state after any change.
                if (request.action().equals("feature") || request.action().equals("f_set")) {
                    if (request.action().equals("f_set")) {
                        if (!configure) throw new IllegalArgumentException("permission");
                        var data = JsonParser.parseString(request.json()).getAsJsonObject();
                        if (!data.has("enabled") || !data.get("enabled").isJsonPrimitive()
                                || !data.getAsJsonPrimitive("enabled").isBoolean())
                            throw new IllegalArgumentException("invalid_value");
                        BadgeFeature.set(context.server(), data.get("enabled").getAsBoolean());
                    }
                    ServerPlayNetworking.send(context.player(), new Response(request.id(), true,
                            "", BadgeFeature.state(configure).toString()));
                    return;
                }
                // && binds tighter than ||, so this reads as (view || ((v_view || v_case) &&
                // !canEdit)) && !enabled. While the feature is off, "view" is refused for
                // everyone, but editors can still use v_view and v_case.
                if ((request.action().equals("view")
                        || (request.action().equals("v_view") || request.action().equals("v_case"))
                                && !CobbleNpcPermissions.canEdit(context.player())) && !BadgeFeature.enabled())
                    throw new IllegalArgumentException("badge_disabled");
                boolean edit = CobbleNpcPermissions.canEdit(context.player());
                // Only view, v_view and v_case pass without edit rights. load, save, save_ui and
                // every other "v_" action need canEdit.
                if (!request.action().equals("view") && !request.action().equals("v_view")
                        && !request.action().equals("v_case") && !edit)
                    throw new IllegalArgumentException("permission");
                // Every "v_" action is passed whole to BadgeVisualService with its revision and
                // raw JSON, and the result is sent back as a string.
                if (request.action().startsWith("v_")) {
                    if (!BadgeVisualConfig.available())
                        throw new IllegalArgumentException("core_presentation_api");
                    var result = BadgeVisualService.handle(request.action(), request.revision(), request.json());
                    ServerPlayNetworking.send(context.player(), new Response(request.id(), true, "",
                            result.toString()));
                    return;
                }
                // save_ui parses the JSON before saving, so malformed input throws and becomes a
                // failed Response. Any other action string throws "unknown_action".
                var catalog = switch (request.action()) {
                    case "load", "view" -> BadgeRepository.catalog();
                    case "save" -> BadgeRepository.save(request.revision(), request.json());
                    case "save_ui" -> BadgeEditorDocuments.save(request.revision(),
                            JsonParser.parseString(request.json()).getAsJsonObject());
                    default -> throw new IllegalArgumentException("unknown_action");
                };
                // The reply bundles the catalog JSON, the caller's owned badges (limited to
                // entries present in the catalog) and the canEdit flag.
                var response = new JsonObject();
                response.add("catalog", catalog.json);
                response.add("owned", BadgeOwnership.snapshot(context.player()));
                response.addProperty("canEdit", edit);
                ServerPlayNetworking.send(context.player(), new Response(request.id(), true, "", response.toString()));
            } catch (Exception error) {
                // The code is the exception message, such as "permission" or "badge_disabled", or
                // "failed" when the message is null. It is cut to 256 characters because the
                // Response codec reads error with that same limit.
                String code = error.getMessage() == null ? "failed" : error.getMessage();
                ServerPlayNetworking.send(context.player(), new Response(request.id(), false,
                        code.length() > 256 ? code.substring(0, 256) : code, ""));
            }
            });
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> BUDGET.clear(handler.player.getUUID()));
    }

    /**
     * id only correlates replies: the handler echoes request.id() in every Response it sends.
     */
    public record Request(UUID id, String action, String revision, String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> ID = new CustomPacketPayload.Type<>(
                CobbleNpcMod.id("badge_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            @Override
            public Request decode(RegistryFriendlyByteBuf b) {
                // Decode order and limits must mirror encode. An action of up to 8 characters fits
                // the longest action names, "feature" and "save_ui" at 7 characters. A revision of
                // 36 characters fits a UUID string. readUtf throws on longer input.
                return new Request(b.readUUID(), b.readUtf(8), b.readUtf(36), b.readUtf(700_000));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf b, Request v) {
                b.writeUUID(v.id);
                b.writeUtf(v.action, 8);
                b.writeUtf(v.revision, 36);
                b.writeUtf(v.json, 700_000);
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record Response(UUID id, boolean success, String error, String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Response> ID = new CustomPacketPayload.Type<>(
                CobbleNpcMod.id("badge_response"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = new StreamCodec<>() {
            @Override
            public Response decode(RegistryFriendlyByteBuf b) {
                // The JSON limit is larger than the request's 700_000, since replies carry the
                // whole catalog plus ownership. error uses the same 256 limit as the truncation in
                // the handler.
                return new Response(b.readUUID(), b.readBoolean(), b.readUtf(256), b.readUtf(1_000_000));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf b, Response v) {
                b.writeUUID(v.id);
                b.writeBoolean(v.success);
                b.writeUtf(v.error, 256);
                b.writeUtf(v.json, 1_000_000);
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    private BadgeNetworking() {}
}
