/*
 * Serves Poké Ball style editing on the server. Clients send Edit packets that save or delete
 * single design files, and every reply is a Sync carrying a status word plus the full style
 * library built from the static designs field. That field is loaded from styles.json when the
 * server starts and reset when it stops. send reads it for each reply, including the unprompted
 * one at login. Edits are rate-limited per player on the network thread and then handed to the
 * server thread, so permission checks, file checks and saves run there in order.
 */
package net.pelrevel.cobblenpc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.ServerJsonDomain;
import net.pelrevel.dce.core.api.ServerJsonDomainRegistry;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class PokeBallStyleNetwork {
    /**
     * Per-player budget checked before any Edit is queued; a player's entry is cleared on
     * disconnect.
     */
    private static final ServerRequestBudget REQUESTS = new ServerRequestBudget(5_000_000_000L, 12, 12L, 256);
    /**
     * Library sent in every Sync; only the SERVER_STARTED handler fills it from file contents.
     */
    private static PokeBallDesigns designs = PokeBallDesigns.EMPTY;
    private PokeBallStyleNetwork() {}

    static void registerServer() {
        ServerJsonDomainRegistry.register(new ServerJsonDomain("cobble_npc:pokeball_design_files", "cobblemon/pokeball_designs/designs", 1, false, "", true));
        ServerJsonStorage.registerSaveValidator("cobble_npc:pokeball_design_files", PokeBallDesigns::readStyle);
        // Resets to EMPTY first, so a missing, oversized or unreadable styles.json leaves no
        // designs from an earlier run. Files over 3,600,000 bytes are skipped with no warning. The
        // snapshot is serialised once before assignment: a style set that cannot become a library
        // fails here and is logged instead of being stored. A file that disappears between the
        // existence check and the read is ignored silently.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            Path path = DochiEditorPaths.editorRoot().resolve("cobblemon/pokeball_designs").resolve("styles.json");
            designs = PokeBallDesigns.EMPTY;
            if (Files.notExists(path)) return;
            try {
                if (Files.size(path) > 3_600_000L) return;
                PokeBallDesigns saved = PokeBallDesigns.read(Files.readString(path));
                CustomPokeBallItems.snapshot(saved).toJson();
                designs = saved;
            } catch (NoSuchFileException ignored) {
            } catch (IOException | RuntimeException invalid) {
                CobbleNpcMod.LOGGER.warn("Could not read Poké Ball styles", invalid);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> designs = PokeBallDesigns.EMPTY);
        PayloadTypeRegistry.playC2S().register(Edit.ID, Edit.CODEC);
        PayloadTypeRegistry.playS2C().register(Sync.ID, Sync.CODEC);
        // Requests over budget are dropped with no reply; accepted ones run on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(Edit.ID, (packet, context) -> {
            if (REQUESTS.tryAcquire(context.player().getUUID(), 1L)) context.server().execute(() -> handle(context.player(), packet));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> REQUESTS.clear(handler.player.getUUID()));
        // Each player gets the library at login without asking, with request ID 0.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) send(player, 0L, "sync");
        });
    }

    /**
     * An empty ball only asks for the library and is answered before the permission check, so any
     * player can read it; every other action needs edit permission. A runtime exception from name
     * or style parsing becomes "invalid", while I/O failures are logged and reported as
     * "save_failed".
     */
    private static void handle(ServerPlayer player, Edit packet) {
        if (packet.ball().isEmpty()) {
            send(player, packet.request(), "sync");
            return;
        }
        if (!CobbleNpcPermissions.canEdit(player)) {
            send(player, packet.request(), "permission");
            return;
        }
        try {
            if (packet.ball().startsWith("file:")) {
                saveDesignFile(player, packet);
                return;
            }
            if (packet.ball().startsWith("delete:")) {
                // substring(7) strips the "delete:" prefix before the name is checked.
                String name = PokeBallDesigns.designFile(packet.ball().substring(7));
                ServerJsonStorage.delete("cobble_npc:pokeball_design_files", name);
                send(player, packet.request(), "file_deleted");
                return;
            }
            send(player, packet.request(), "invalid");
        } catch (RuntimeException invalid) {
            send(player, packet.request(), "invalid");
        } catch (IOException failure) {
            CobbleNpcMod.LOGGER.warn("Could not save Poké Ball style", failure);
            send(player, packet.request(), "save_failed");
        }
    }

    /**
     * Compare-and-save, after substring(5) strips "file:". An empty expected means create only, so
     * an existing file gets "file_exists". Otherwise the stored file must exist and parse to a
     * style equal to expected, or the reply is "file_conflict" and nothing is written, so a save
     * made from a stale copy is refused.
     */
    private static void saveDesignFile(ServerPlayer player, Edit packet) throws IOException {
        String name = PokeBallDesigns.designFile(packet.ball().substring(5));
        Path target = DochiEditorPaths.editorRoot().resolve("cobblemon/pokeball_designs/designs").resolve(name);
        if (packet.expected().isEmpty()) {
            if (Files.exists(target)) {
                send(player, packet.request(), "file_exists");
                return;
            }
        } else {
            PokeBallDesigns.Style expected = PokeBallDesigns.readStyle(packet.expected());
            if (Files.notExists(target) || !PokeBallDesigns.readStyle(
                            ServerJsonStorage.load("cobble_npc:pokeball_design_files", name))
                    .equals(expected)) {
                send(player, packet.request(), "file_conflict");
                return;
            }
        }
        // The new style is parsed only after the conflict checks, and a parse failure throws
        // before anything is saved.
        PokeBallDesigns.Style style = PokeBallDesigns.readStyle(packet.style());
        ServerJsonStorage.save("cobble_npc:pokeball_design_files", name,
                style.toJson());
        send(player, packet.request(), "file_saved");
    }

    /**
     * The library in the reply comes from designs, not from the design files just saved or
     * deleted.
     */
    private static void send(ServerPlayer player, long request, String status) {
        ServerPlayNetworking.send(player, new Sync(request, status, CustomPokeBallItems.snapshot(designs).toJson()));
    }

    public record Sync(long request, String status, String library) implements CustomPacketPayload {
        public static final Type<Sync> ID = new Type<>(CobbleNpcMod.id("pokeball_style_sync"));
        /**
         * Field order and the 24 and 900,000 character limits must match between decode and
         * encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = new StreamCodec<>() {
            @Override
            public Sync decode(RegistryFriendlyByteBuf buf) {
                return new Sync(buf.readLong(), buf.readUtf(24), buf.readUtf(900_000));
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, Sync packet) {
                buf.writeLong(packet.request);
                buf.writeUtf(packet.status, 24);
                buf.writeUtf(packet.library, 900_000);
            }
        };
        @Override public Type<Sync> type() {
            return ID;
        }
    }

    /** ball is empty (request snapshot), delete:name or file:name. */
    public record Edit(long request, String ball, String expected, String style) implements CustomPacketPayload {
        public static final Type<Edit> ID = new Type<>(CobbleNpcMod.id("pokeball_style_edit"));
        /**
         * ball is limited to 80 characters, and expected and style to 16,300 each; decode and
         * encode use the same order and limits.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = new StreamCodec<>() {
            @Override
            public Edit decode(RegistryFriendlyByteBuf buf) {
                return new Edit(buf.readLong(), buf.readUtf(80), buf.readUtf(16_300), buf.readUtf(16_300));
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, Edit packet) {
                buf.writeLong(packet.request);
                buf.writeUtf(packet.ball, 80);
                buf.writeUtf(packet.expected, 16_300);
                buf.writeUtf(packet.style, 16_300);
            }
        };
        @Override public Type<Edit> type() {
            return ID;
        }
    }
}
