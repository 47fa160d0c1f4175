/*
 * Sends per-NPC render visibility state from the server to a player's client over a dedicated,
 * versioned channel. `register` sets up message id 0 as play-to-client, with `encode` and `decode`
 * writing and reading a capped list of `Entry` records in a fixed field order. `send` wraps at
 * most `MAX_ENTRIES` entries in a batch packet, and only when the player has a session on the
 * channel. On the receiving side, `handle` queues the batch as deferred work, where `applyClient`
 * looks up the client-side apply method by reflection and passes it the entries.
 */
package net.pelrevel.dce.core.visibility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class NpcRenderVisibilityNetwork {
    /**
     * Both acceptance predicates of the channel compare against this exact string, so a peer with
     * any other value fails the version check.
     */
    private static final String PROTOCOL = "1";
    /**
     * Cap on entries per batch, applied in `send`, `encode` and `decode` alike. For example, a
     * 5000-entry list sends only its first 4096 entries.
     */
    private static final int MAX_ENTRIES = 4096;
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "npc_render_visibility"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version));
    /**
     * Stops a second `register` call from registering message id 0 again. It is only read and
     * written inside the synchronized `register`.
     */
    private static boolean registered;
    /**
     * Reflective handle resolved on the first client apply and reused by later calls.
     */
    private static Method clientApplyMethod;

    private NpcRenderVisibilityNetwork() {
    }

    public synchronized static void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(0, VisibilityBatchPacket.class, VisibilityBatchPacket::encode,
                VisibilityBatchPacket::decode, VisibilityBatchPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Returns true when there is nothing to send (null player, or a null or empty list) or when
     * the batch was handed to the channel. Returns false only when the player has no session on
     * this channel; callers treat that as "not delivered" and clear their remembered state.
     */
    public static boolean send(ServerPlayer player, List<Entry> entries) {
        if (player == null || entries == null || entries.isEmpty()) {
            return true;
        }
        if (!CHANNEL.hasServerSession(player)) {
            return false;
        }
        // Entries past the cap are dropped, not split into a further batch.
        int count = Math.min(entries.size(), MAX_ENTRIES);
        // The sublist is copied, so later changes to the caller's list do not reach the queued
        // packet. `List.copyOf` throws on null elements.
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                new VisibilityBatchPacket(List.copyOf(entries.subList(0, count))));
        return true;
    }

    /**
     * Loads the client class by name at runtime, so this class holds no compile-time reference to
     * it. A missing class or method, or an access failure, becomes an `IllegalStateException`.
     */
    private static void applyClient(List<Entry> entries) {
        try {
            Method method = clientApplyMethod;
            if (method == null) {
                Class<?> clientClass = Class.forName(
                        "net.pelrevel.dce.core.client.NpcRenderVisibilityClient");
                method = clientClass.getMethod("apply", List.class);
                clientApplyMethod = method;
            }
            method.invoke(null, entries);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException exception) {
            throw new IllegalStateException(
                    "DRM client render visibility cache is unavailable", exception);
        } catch (InvocationTargetException exception) {
            // Unwraps the exception thrown inside `apply` so the new exception carries the real
            // failure, falling back to the wrapper when there is no cause.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            throw new IllegalStateException("DRM client render visibility update failed", cause);
        }
    }

    private record VisibilityBatchPacket(List<Entry> entries) {
        private VisibilityBatchPacket {
            // A null list becomes an empty one; otherwise the packet keeps an unmodifiable copy.
            entries = entries == null ? List.of() : List.copyOf(entries);
        }

        /**
         * Per-entry wire order is id, UUID, managed, mode, inverted, conditionVisible, revision.
         * `decode` must read in exactly this order.
         */
        private static void encode(VisibilityBatchPacket packet, FriendlyByteBuf buffer) {
            int count = Math.min(packet.entries.size(), MAX_ENTRIES);
            buffer.writeVarInt(count);
            for (int index = 0; index < count; index++) {
                Entry entry = packet.entries.get(index);
                buffer.writeVarInt(entry.entityId);
                buffer.writeUUID(entry.entityUuid);
                buffer.writeBoolean(entry.managed);
                // `writeByte` keeps only the low 8 bits and `decode` reads them unsigned, so modes
                // 0..255 round-trip. Profile modes are clamped to 0..3.
                buffer.writeByte(entry.mode);
                buffer.writeBoolean(entry.inverted);
                buffer.writeBoolean(entry.conditionVisible);
                buffer.writeVarLong(entry.revision);
            }
        }

        private static VisibilityBatchPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            // The count is checked before the list is allocated, so the initial capacity never
            // exceeds 4096.
            if (count < 0 || count > MAX_ENTRIES) {
                throw new IllegalArgumentException(
                        "Invalid NPC render visibility batch size: " + count);
            }
            List<Entry> entries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                entries.add(new Entry(buffer.readVarInt(), buffer.readUUID(),
                        buffer.readBoolean(), buffer.readUnsignedByte(),
                        buffer.readBoolean(), buffer.readBoolean(), buffer.readVarLong()));
            }
            return new VisibilityBatchPacket(entries);
        }

        private static void handle(VisibilityBatchPacket packet,
                                   java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The apply call is deferred through `enqueueWork` rather than run inside the handler,
            // and the packet is marked handled immediately.
            context.enqueueWork(() -> applyClient(packet.entries));
            context.setPacketHandled(true);
        }
    }

    public record Entry(int entityId,
                        UUID entityUuid,
                        boolean managed,
                        int mode,
                        boolean inverted,
                        boolean conditionVisible,
                        long revision) {
        /**
         * The UUID must be non-null because `encode` writes it directly.
         */
        public Entry {
            if (entityUuid == null) {
                throw new IllegalArgumentException(
                        "NPC render visibility entry UUID is null");
            }
        }

        /**
         * Removal marker: unmanaged, `MODE_ALWAYS`, not inverted, conditions visible, revision 0,
         * sent for the given id and UUID.
         */
        public static Entry removed(int entityId, UUID entityUuid) {
            return new Entry(entityId, entityUuid, false, NpcRenderVisibilityProfile.MODE_ALWAYS,
                    false, true, 0L);
        }
    }
}
