/*
 * Registers the clone library's network payloads and the server-side receivers for them. Clients
 * ask the server to list, save, import, test-spawn or delete clones. Each receiver first charges a
 * per-player request budget. Only if that passes does it hand the work to the server thread, where
 * CobbleCloneService runs and a reply goes back to the same player. Listing and mutations use
 * separate budgets, and both are cleared for a player on disconnect. Each payload record trims its
 * strings in its compact constructor to the lengths its codec uses, so decoded and locally built
 * payloads keep the same limits.
 */
package net.pelrevel.cobblenpc.clone;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class CobbleCloneNetworking {
    /**
     * The two budgets differ only in their third argument, 240 against 24. Listing spends the
     * requested page limit each time, while every mutation spends 1.
     */
    private static final ServerRequestBudget LIBRARY_REQUESTS =
            new ServerRequestBudget(5_000_000_000L, 12, 240L, 256);
    private static final ServerRequestBudget MUTATION_REQUESTS =
            new ServerRequestBudget(5_000_000_000L, 12, 24L, 256);

    private CobbleCloneNetworking() {
    }

    /**
     * Each payload type is registered with its direction and codec before any receiver for it is
     * attached.
     */
    public static void registerServer() {
        PayloadTypeRegistry.playC2S().register(RequestLibraryPayload.ID, RequestLibraryPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SaveTargetPayload.ID, SaveTargetPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ImportSoulStonePayload.ID, ImportSoulStonePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TestSpawnPayload.ID, TestSpawnPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DeletePayload.ID, DeletePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(LibraryPayload.ID, LibraryPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OperationResultPayload.ID, OperationResultPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(RequestLibraryPayload.ID, (payload, context) -> {
            // The page limit is the cost charged, so larger pages use up the listing budget
            // faster. A request over budget is dropped with no reply.
            if (LIBRARY_REQUESTS.tryAcquire(context.player().getUUID(), payload.limit())) {
                // sendLibrary is queued onto the server thread rather than run on the thread that
                // decoded the packet.
                context.server().execute(() -> sendLibrary(context.player(), payload));
            }
        });
        // The service call and the reply both sit inside the Runnable given to mutate, so neither
        // runs unless the mutation budget admits the request.
        ServerPlayNetworking.registerGlobalReceiver(SaveTargetPayload.ID, (payload, context) ->
                mutate(context, () -> complete(context.player(), "save",
                        CobbleCloneService.saveTarget(context.player(), payload.entityId(),
                                payload.name(), CobbleCloneBindingPolicy.parse(payload.bindingPolicy()),
                                payload.overwrite()))));
        ServerPlayNetworking.registerGlobalReceiver(ImportSoulStonePayload.ID, (payload, context) ->
                mutate(context, () -> complete(context.player(), "import",
                        CobbleCloneService.importSoulStone(context.player(), payload.inventorySlot(),
                                payload.name(), CobbleCloneBindingPolicy.parse(payload.bindingPolicy()),
                                payload.overwrite()))));
        ServerPlayNetworking.registerGlobalReceiver(TestSpawnPayload.ID, (payload, context) ->
                mutate(context, () -> complete(context.player(), "spawn",
                        CobbleCloneService.testSpawn(context.player(), payload.cloneId()))));
        ServerPlayNetworking.registerGlobalReceiver(DeletePayload.ID, (payload, context) ->
                mutate(context, () -> complete(context.player(), "delete",
                        CobbleCloneService.delete(context.player(), payload.cloneId()))));
        // Clearing both budgets when a player leaves drops the entries they held.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID playerId = handler.player.getUUID();
            LIBRARY_REQUESTS.clear(playerId);
            MUTATION_REQUESTS.clear(playerId);
        });
    }

    private static void mutate(ServerPlayNetworking.Context context, Runnable operation) {
        // A rejected mutation is dropped silently, so the client gets no OperationResultPayload
        // for it.
        if (MUTATION_REQUESTS.tryAcquire(context.player().getUUID(), 1L)) {
            context.server().execute(operation);
        }
    }

    /**
     * action names which request this result answers ("save", "import", "spawn" or "delete"),
     * since all four share one result payload type.
     */
    private static void complete(ServerPlayer player, String action,
                                 CobbleCloneService.OperationResult result) {
        ServerPlayNetworking.send(player, new OperationResultPayload(action,
                result.success(), result.messageKey(), result.detail()));
    }

    /**
     * Runs on the server thread. The reply holds each source's NBT under "Entries", with the
     * service's offset and total and the request's limit, so the client can page.
     */
    private static void sendLibrary(ServerPlayer player, RequestLibraryPayload request) {
        CobbleCloneService.LibraryResult result = CobbleCloneService.listSources(player,
                request.sourceFilter(), request.kindFilter(), request.query(),
                request.offset(), request.limit());
        CompoundTag data = new CompoundTag();
        ListTag entries = new ListTag();
        result.sources().forEach(source -> entries.add(source.toNbt()));
        data.put("Entries", entries);
        data.putInt("Offset", result.offset());
        data.putInt("Total", result.total());
        // The limit comes from the request, so it is the value after the constructor's 1..20
        // clamp.
        data.putInt("Limit", request.limit());
        ServerPlayNetworking.send(player, new LibraryPayload(result.success(),
                result.messageKey(), data));
    }

    public record RequestLibraryPayload(String sourceFilter, String kindFilter, String query,
                                        int offset, int limit)
            implements CustomPacketPayload {
        public RequestLibraryPayload {
            // Filters are lowercased with the root locale, so "Trainer" and "TRAINER" arrive as
            // the same string.
            sourceFilter = safe(sourceFilter, 16).toLowerCase(Locale.ROOT);
            kindFilter = safe(kindFilter, 16).toLowerCase(Locale.ROOT);
            query = safe(query, 96);
            // offset is kept in 0..10000 and limit in 1..20, so a request for 0 or 50 entries
            // becomes 1 or 20.
            offset = Math.max(0, Math.min(10_000, offset));
            limit = Math.max(1, Math.min(20, limit));
        }

        public static final Type<RequestLibraryPayload> ID =
                new Type<>(CobbleNpcMod.id("clone_request_library"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestLibraryPayload> CODEC =
                new StreamCodec<>() {
            @Override
            public RequestLibraryPayload decode(RegistryFriendlyByteBuf buf) {
                // readUtf caps each string at the same length the constructor trims to. The
                // constructor then clamps the two varints, so an out-of-range offset from the wire
                // still lands in range.
                return new RequestLibraryPayload(buf.readUtf(16), buf.readUtf(16),
                        buf.readUtf(96), buf.readVarInt(), buf.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, RequestLibraryPayload payload) {
                // Field order here must mirror decode exactly, or every later field is read
                // wrongly.
                buf.writeUtf(payload.sourceFilter(), 16);
                buf.writeUtf(payload.kindFilter(), 16);
                buf.writeUtf(payload.query(), 96);
                buf.writeVarInt(payload.offset());
                buf.writeVarInt(payload.limit());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record SaveTargetPayload(int entityId, String name, String bindingPolicy,
                                    boolean overwrite)
            implements CustomPacketPayload {
        /**
         * entityId and overwrite are passed through unchecked; only the strings are stripped and
         * capped.
         */
        public SaveTargetPayload {
            name = safe(name, 96);
            bindingPolicy = safe(bindingPolicy, 32);
        }

        public static final Type<SaveTargetPayload> ID =
                new Type<>(CobbleNpcMod.id("clone_save_target"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SaveTargetPayload> CODEC =
                new StreamCodec<>() {
            @Override
            public SaveTargetPayload decode(RegistryFriendlyByteBuf buf) {
                return new SaveTargetPayload(buf.readVarInt(), buf.readUtf(96),
                        buf.readUtf(32), buf.readBoolean());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, SaveTargetPayload payload) {
                buf.writeVarInt(payload.entityId());
                buf.writeUtf(payload.name(), 96);
                buf.writeUtf(payload.bindingPolicy(), 32);
                buf.writeBoolean(payload.overwrite());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record ImportSoulStonePayload(int inventorySlot, String name, String bindingPolicy,
                                         boolean overwrite)
            implements CustomPacketPayload {
        /**
         * The inventory slot is not range-checked here; only the name and policy strings are
         * capped.
         */
        public ImportSoulStonePayload {
            name = safe(name, 96);
            bindingPolicy = safe(bindingPolicy, 32);
        }

        public static final Type<ImportSoulStonePayload> ID =
                new Type<>(CobbleNpcMod.id("clone_import_soulstone"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ImportSoulStonePayload> CODEC =
                new StreamCodec<>() {
            @Override
            public ImportSoulStonePayload decode(RegistryFriendlyByteBuf buf) {
                return new ImportSoulStonePayload(buf.readVarInt(), buf.readUtf(96),
                        buf.readUtf(32), buf.readBoolean());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, ImportSoulStonePayload payload) {
                buf.writeVarInt(payload.inventorySlot());
                buf.writeUtf(payload.name(), 96);
                buf.writeUtf(payload.bindingPolicy(), 32);
                buf.writeBoolean(payload.overwrite());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record TestSpawnPayload(String cloneId) implements CustomPacketPayload {
        public TestSpawnPayload {
            // 160 matches the limit stringCodec uses on the wire in both directions.
            cloneId = safe(cloneId, 160);
        }

        public static final Type<TestSpawnPayload> ID =
                new Type<>(CobbleNpcMod.id("clone_test_spawn"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TestSpawnPayload> CODEC =
                stringCodec(TestSpawnPayload::new, TestSpawnPayload::cloneId);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record DeletePayload(String cloneId) implements CustomPacketPayload {
        public DeletePayload {
            cloneId = safe(cloneId, 160);
        }

        public static final Type<DeletePayload> ID =
                new Type<>(CobbleNpcMod.id("clone_delete"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DeletePayload> CODEC =
                stringCodec(DeletePayload::new, DeletePayload::cloneId);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record LibraryPayload(boolean success, String messageKey, CompoundTag data)
            implements CustomPacketPayload {
        public LibraryPayload {
            messageKey = safe(messageKey, 96);
            // A null tag becomes empty, and any other tag is copied, so later changes to the
            // caller's tag do not change the payload.
            data = data == null ? new CompoundTag() : data.copy();
        }

        public static final Type<LibraryPayload> ID =
                new Type<>(CobbleNpcMod.id("clone_library"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LibraryPayload> CODEC =
                new StreamCodec<>() {
            @Override
            public LibraryPayload decode(RegistryFriendlyByteBuf buf) {
                // If readNbt yields null, the constructor puts an empty tag in its place.
                return new LibraryPayload(buf.readBoolean(), buf.readUtf(96), buf.readNbt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, LibraryPayload payload) {
                buf.writeBoolean(payload.success());
                buf.writeUtf(payload.messageKey(), 96);
                buf.writeNbt(payload.data());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record OperationResultPayload(String action, boolean success, String messageKey,
                                         String detail)
            implements CustomPacketPayload {
        public OperationResultPayload {
            // Trimming to the codec's limits means an overlong detail from the service is cut to
            // 192 characters rather than making writeUtf fail when the result is sent.
            action = safe(action, 32);
            messageKey = safe(messageKey, 96);
            detail = safe(detail, 192);
        }

        public static final Type<OperationResultPayload> ID =
                new Type<>(CobbleNpcMod.id("clone_operation_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OperationResultPayload> CODEC =
                new StreamCodec<>() {
            @Override
            public OperationResultPayload decode(RegistryFriendlyByteBuf buf) {
                return new OperationResultPayload(buf.readUtf(32), buf.readBoolean(),
                        buf.readUtf(96), buf.readUtf(192));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, OperationResultPayload payload) {
                buf.writeUtf(payload.action(), 32);
                buf.writeBoolean(payload.success());
                buf.writeUtf(payload.messageKey(), 96);
                buf.writeUtf(payload.detail(), 192);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Builds a codec for payloads that carry one string, with a 160-character limit both ways.
     * decode goes through factory, so the record's constructor still trims what arrives.
     */
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> stringCodec(
            Function<String, T> factory,
            Function<T, String> getter) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buf) {
                return factory.apply(buf.readUtf(160));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, T payload) {
                buf.writeUtf(getter.apply(payload), 160);
            }
        };
    }

    /**
     * Null becomes empty and whitespace is stripped before the cut, so safe("  abcd  ", 2) gives
     * "ab".
     */
    private static String safe(String value, int max) {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }
}
