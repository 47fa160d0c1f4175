/*
 * Registers the client request and server response payloads for editing the trainer registry, and
 * owns the shared TrainerRegistry instance. Each request is rate-limited per player, then run on
 * the server thread. There it is checked for edit permission, passed to
 * TrainerRegistryActions.execute with all quests, and answered with a Response that carries the
 * same request ID. Entry-changing actions also refresh the Reloaded trainer catalogue. Budget
 * state for a player is cleared on disconnect.
 */
package net.pelrevel.cobblenpc.quest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcPermissions;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.pelrevel.dce.core.quest.QuestRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server networking for the trainer registry. */
public final class TrainerRegistryNetworking {
    /**
     * One budget is shared by all requests and tracked per player UUID.
     */
    private static final ServerRequestBudget BUDGET = new ServerRequestBudget(5_000_000_000L, 12, 12L, 256);
    private static TrainerRegistry store;
    private static Path storePath;

    private TrainerRegistryNetworking() {}

    /**
     * Synchronized so every caller gets the same store for a path. A new store is built only when
     * the resolved path differs from the cached one.
     */
    public static synchronized TrainerRegistry registry() {
        Path path = DochiEditorPaths.editorRoot().resolve("cobblemon/trainer_registry.json");
        if (!path.equals(storePath)) {
            storePath = path;
            store = new TrainerRegistry(path);
        }
        return store;
    }

    public static void registerServer() {
        // The Reloaded bridge is registered from the same server entry point.
        ReloadedTrainerQuestCompat.register();
        PayloadTypeRegistry.playC2S().register(Request.ID, Request.CODEC);
        PayloadTypeRegistry.playS2C().register(Response.ID, Response.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Request.ID, (request, context) -> {
            // Requests over budget are dropped without any response.
            if (!BUDGET.tryAcquire(context.player().getUUID(), 1L)) return;
            // Permission checks and registry work run on the server thread, not the network
            // thread.
            context.server().execute(() -> {
                if (!CobbleNpcPermissions.canEdit(context.player())) {
                    ServerPlayNetworking.send(context.player(), new Response(request.requestId(), false, "permission", ""));
                    return;
                }
                try {
                    String response = TrainerRegistryActions.execute(registry(), request.action(), request.revision(),
                        request.key(), request.trainerId(), request.displayName(), QuestRegistry.all());
                    // Only these four actions refresh the Reloaded catalogue; "list", "use_key"
                    // and other actions do not.
                    switch (request.action()) {
                        case "use_id", "create", "update", "delete" ->
                            ReloadedTrainerQuestCompat.refreshCatalog(context.server());
                        default -> {
                        }
                    }
                    ServerPlayNetworking.send(context.player(), new Response(request.requestId(), true, "", response));
                } catch (IOException | RuntimeException exception) {
                    // RegistryException codes are sent to the client as they are; any other
                    // failure is reported as "io".
                    String code = exception instanceof TrainerRegistry.RegistryException known ? known.code : "io";
                    CobbleNpcMod.LOGGER.warn("Trainer registry operation failed: {}", code, exception);
                    ServerPlayNetworking.send(context.player(), new Response(request.requestId(), false, code, ""));
                }
            });
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> BUDGET.clear(handler.player.getUUID()));
    }

    public record Request(UUID requestId, String action, String revision, String key, String trainerId, String displayName)
        implements CustomPacketPayload {
        public Request {
            // An invalid key becomes the empty string, including when it is decoded from the
            // network.
            key = TrainerRegistry.validKey(key) ? key : "";
        }

        public static final Type<Request> ID = new Type<>(CobbleNpcMod.id("trainer_registry_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            @Override
            public Request decode(RegistryFriendlyByteBuf buf) {
                // Read order and length limits must match encode; a string longer than its limit
                // makes decoding fail.
                return new Request(buf.readUUID(), buf.readUtf(16), buf.readUtf(36), buf.readUtf(36),
                    buf.readUtf(64), buf.readUtf(64));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, Request value) {
                buf.writeUUID(value.requestId());
                buf.writeUtf(value.action(), 16);
                buf.writeUtf(value.revision(), 36);
                buf.writeUtf(value.key(), 36);
                buf.writeUtf(value.trainerId(), 64);
                buf.writeUtf(value.displayName(), 64);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record Response(UUID requestId, boolean success, String error, String json) implements CustomPacketPayload {
        public static final Type<Response> ID = new Type<>(CobbleNpcMod.id("trainer_registry_response"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = new StreamCodec<>() {
            @Override
            public Response decode(RegistryFriendlyByteBuf buf) {
                // The error code is limited to 32 characters and the JSON body to 750,000.
                return new Response(buf.readUUID(), buf.readBoolean(), buf.readUtf(32), buf.readUtf(750_000));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, Response value) {
                buf.writeUUID(value.requestId());
                buf.writeBoolean(value.success());
                buf.writeUtf(value.error(), 32);
                // Encoding fails if the JSON exceeds the limit that decode accepts.
                buf.writeUtf(value.json(), 750_000);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }
}
