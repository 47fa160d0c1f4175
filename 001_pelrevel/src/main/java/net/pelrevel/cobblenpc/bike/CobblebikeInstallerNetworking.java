/*
 * Runs the server side of the Cobblebike setup screen. A creative player at an unset installer
 * block, or a player with edit rights holding the editor tool near a world bike, gets a one-time
 * session token in an Open payload. The client's Apply reply is matched against that token and
 * either installs a new bike or changes an existing bike's world access and facing. A tick handler
 * separately pushes bike stats and the normal palette to online players. Open and Apply each come
 * in legacy and direction-carrying variants, plus a target-carrying preview Open, chosen by what
 * each client can receive.
 */
package net.pelrevel.cobblenpc.bike;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.pelrevel.cobblenpc.CobbleNpcEditorVisibility;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcPermissions;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class CobblebikeInstallerNetworking {
    /**
     * Translation key prefix; notify appends one of the results "stale", "placed", "blocked",
     * "riding" or "updated".
     */
    private static final String MESSAGE = "message.cobble_npc.cobblebike.installer.";
    /**
     * At most one pending session per player; a new open replaces the old one, so an earlier token
     * then fails the token check in apply.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Exactly one of marker (placing at an installer block) or bike (configuring an existing bike)
     * is set; originalAccess is the bike's access ordinal when opened, and direction is -1 for
     * clients that cannot take a direction.
     */
    private record Session(UUID token, ServerLevel world, long opened, BlockPos marker, UUID bike, int originalAccess, int direction) {}

    private CobblebikeInstallerNetworking() {}

    /**
     * Last palette sent to each player, compared by identity, so a PaletteSync goes out only when
     * the current normal palette differs from what that player last got.
     */
    private static final Map<ServerPlayer, CobblebikePalette> SENT_PALETTES = new WeakHashMap<>();

    static void register() {
        CobblebikeStatsPayload.register();
        PayloadTypeRegistry.playS2C().registerOptional(PaletteSync.ID, PaletteSync.CODEC);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs once every 10 server ticks, e.g. at ticks 0, 10, 20.
            if (server.getTickCount() % 10 != 0) return;
            var players = server.getPlayerList().getPlayers();
            if (players.isEmpty()) return;
            var current = CobblebikeSettingsRepository.current();
            CobblebikeStatsPayload.sync(players, current);
            var palette = current.normalPalette();
            for (var player : players) {
                if (SENT_PALETTES.get(player) == palette) continue;
                // Players whose client lacks the optional palette type are skipped and not
                // recorded, so they are checked again every cycle.
                if (!ServerPlayNetworking.canSend(player, PaletteSync.ID)) continue;
                ServerPlayNetworking.send(player, new PaletteSync(palette));
                SENT_PALETTES.put(player, palette);
            }
        });
        PayloadTypeRegistry.playS2C().register(Open.ID, Open.CODEC);
        PayloadTypeRegistry.playC2S().register(Apply.ID, Apply.CODEC);
        // The newer Open and Apply variants are optional, so canSend tells whether a given client
        // understands them.
        PayloadTypeRegistry.playS2C().registerOptional(Open.DIRECTIONAL_ID, Open.DIRECTIONAL_CODEC);
        PayloadTypeRegistry.playS2C().registerOptional(Open.PREVIEW_ID, Open.PREVIEW_CODEC);
        PayloadTypeRegistry.playC2S().registerOptional(Apply.DIRECTIONAL_ID, Apply.DIRECTIONAL_CODEC);
        // Packet handlers defer to the server thread, so apply reads sessions and touches the
        // world on the main thread.
        ServerPlayNetworking.registerGlobalReceiver(Apply.ID, (payload, context) -> context.server().execute(() -> apply(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(Apply.DIRECTIONAL_ID, (payload, context) -> context.server().execute(() -> apply(context.player(), payload)));
    }

    /**
     * Placement entry: needs creative mode, the block centre within 8 blocks, interact rights and
     * an installer with no setup yet; otherwise nothing is sent.
     */
    static void open(ServerPlayer player, BlockPos pos) {
        var world = player.serverLevel();
        if (!player.isCreative() || !inRange(player, Vec3.atCenterOf(pos)) || !world.mayInteract(player, pos)) return;
        if (!(world.getBlockEntity(pos) instanceof CobblebikeInstallerData installer) || installer.setup() != null) return;
        var direction = initialDirection(player, player.getYRot());
        var session = new Session(UUID.randomUUID(), world, world.getGameTime(), pos.immutable(), null, 0, direction);
        SESSIONS.put(player, session);
        // The marker is sent only to preview-capable clients, which makes Open.type pick
        // PREVIEW_ID.
        boolean preview = ServerPlayNetworking.canSend(player, Open.PREVIEW_ID);
        ServerPlayNetworking.send(player, new Open(session.token, true, 0, 0, direction, preview ? session.marker : null, -1));
    }

    /**
     * Configure entry for an existing world bike; the session records the bike's current access
     * and a facing derived from the bike's yaw rather than the player's.
     */
    static void open(ServerPlayer player, CobblebikeEntity bike) {
        if (!CobbleNpcPermissions.canEdit(player) || !holdingCore(player) || !bike.isWorldBike() || !inRange(player, bike.position())) return;
        var world = player.serverLevel();
        int access = bike.worldAccess().ordinal();
        int direction = initialDirection(player, bike.getYRot());
        var session = new Session(UUID.randomUUID(), world, world.getGameTime(), null, bike.getUUID(), access, direction);
        SESSIONS.put(player, session);
        boolean preview = ServerPlayNetworking.canSend(player, Open.PREVIEW_ID);
        ServerPlayNetworking.send(player, new Open(session.token, false, bike.style().ordinal(), access, direction, null, preview ? bike.getId() : -1));
    }

    /**
     * Returns -1 when the client understands neither the directional nor the preview Open, so such
     * sessions expect direction-less replies; otherwise snaps the given yaw through
     * CobblebikeDirection.fromYaw.
     */
    private static int initialDirection(ServerPlayer player, float yaw) {
        boolean directional = ServerPlayNetworking.canSend(player, Open.PREVIEW_ID)
            || ServerPlayNetworking.canSend(player, Open.DIRECTIONAL_ID);
        return directional ? CobblebikeDirection.fromYaw(yaw) : -1;
    }

    /**
     * The session is removed before any other check, so each token can be used once even when the
     * request then fails; it also goes stale after 1200 game ticks or if the player changed level.
     */
    private static void apply(ServerPlayer player, Apply payload) {
        var session = SESSIONS.get(player);
        if (session == null || !session.token.equals(payload.token)) return;
        SESSIONS.remove(player);
        if (session.world != player.serverLevel() || session.world.getGameTime() - session.opened > 1200) {
            notify(player, "stale");
            return;
        }
        boolean directional = session.direction != -1;
        // Directional sessions require a direction that CobblebikeDirection.valid accepts; legacy
        // sessions require -1, so a directional Apply against a legacy session is stale.
        if (directional ? !CobblebikeDirection.valid(payload.direction) : payload.direction != -1) {
            notify(player, "stale");
            return;
        }
        // A non-null marker means the session was opened on an installer block.
        var result = session.marker != null
            ? place(player, session, payload.style, payload.direction)
            : configure(player, session, payload.access, payload.direction);
        notify(player, result);
    }

    /**
     * Rechecks every condition from open, since the world or the player may have changed since the
     * screen opened, and also bounds the style id to CobblebikeStyle's ordinals.
     */
    private static String place(ServerPlayer player, Session session, int styleId, int direction) {
        var world = session.world;
        var pos = session.marker;
        var center = Vec3.atBottomCenterOf(pos);
        if (!player.isCreative() || !inRange(player, center) || !world.hasChunkAt(pos)
            || !world.mayInteract(player, pos)
            || !(world.getBlockEntity(pos) instanceof CobblebikeInstallerData installer)
            || installer.setup() != null
            || styleId < 0 || styleId >= CobblebikeStyle.values().length) return "stale";
        // -1 means "use the player's view direction" (packets without a direction).
        int bearing = direction == -1 ? CobblebikeDirection.fromYaw(player.getYRot()) : direction;
        // New installations always start with CLOSED world access; the payload's access value is
        // not used on this path.
        var setup = new CobblebikeInstallation(CobblebikeStyle.fromOrdinal(styleId), bearing, CobblebikeWorldAccess.CLOSED);
        // The result depends on installer.install: true gives "placed", false gives "blocked".
        return installer.install(world, setup) ? "placed" : "blocked";
    }

    /**
     * Access must be 0 to 3, and the bike's access must still equal the value seen at open, so a
     * change made by someone else meanwhile makes this request stale.
     */
    private static String configure(ServerPlayer player, Session session, int access, int direction) {
        if (!CobbleNpcPermissions.canEdit(player) || !holdingCore(player) || access < 0 || access > 3
            || !(session.world.getEntity(session.bike) instanceof CobblebikeEntity bike)
            || !bike.isAlive() || !bike.isWorldBike() || !inRange(player, bike.position())
            || bike.worldAccess().ordinal() != session.originalAccess) return "stale";
        CobblebikeInstallerData installer = null;
        // A bike tied to an installer must still be that installer's active bike; its settings are
        // saved back there below.
        if (bike.installerAnchor() != null) {
            if (!(session.world.getBlockEntity(bike.installerAnchor()) instanceof CobblebikeInstallerData data)
                || data.activeBike(session.world) != bike) return "stale";
            installer = data;
        }
        // For legacy sessions both values are -1, so the facing is never changed on that path.
        boolean directionChanged = direction != session.direction;
        if (directionChanged) {
            // Turning is refused while the bike carries a passenger or an NPC ride.
            if (bike.isVehicle() || bike.npcRide() != null) return "riding";
            // The bike's current snapped facing must still match the one shown when the screen
            // opened.
            if (CobblebikeDirection.fromYaw(bike.getYRot()) != session.direction) return "stale";
            bike.setYRot(CobblebikeDirection.toYaw(direction));
        }
        bike.setWorldAccess(CobblebikeWorldAccess.byCode(access));
        // Saves the new settings through the installer, telling it whether the facing changed.
        if (installer != null) installer.saveBikeSettings(session.world, bike, directionChanged);
        return "updated";
    }

    private static boolean holdingCore(ServerPlayer player) {
        return CobbleNpcEditorVisibility.isEditorTool(player.getMainHandItem())
            || CobbleNpcEditorVisibility.isEditorTool(player.getOffhandItem());
    }

    private static boolean inRange(ServerPlayer player, Vec3 center) {
        // 64.0 is the squared distance, i.e. 8 blocks from the player.
        return player.isAlive() && player.distanceToSqr(center) <= 64.0D;
    }

    private static void notify(ServerPlayer player, String result) {
        // The true flag shows the message in the action bar overlay rather than chat.
        player.displayClientMessage(Component.translatable(MESSAGE + result), true);
    }

    // Normal palette of the Cobblebikes; sent when it changes, only to clients that can receive it.
    public record PaletteSync(CobblebikePalette palette) implements CustomPacketPayload {
        public static final Type<PaletteSync> ID = new Type<>(CobbleNpcMod.id("cobblebike_palette"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PaletteSync> CODEC = new StreamCodec<>() {
            @Override
            public PaletteSync decode(RegistryFriendlyByteBuf buffer) {
                // writeEnum and readEnum carry the constant's ordinal, so client and server need
                // the same CobblebikePalette order.
                return new PaletteSync(buffer.readEnum(CobblebikePalette.class));
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buffer, PaletteSync payload) {
                buffer.writeEnum(payload.palette);
            }
        };

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * marker is the preview target when placing, entityId (the bike's network id) when
     * configuring; a missing target is null or -1.
     */
    public record Open(UUID token, boolean placing, int style, int access, int direction, BlockPos marker, int entityId) implements CustomPacketPayload {
        public static final Type<Open> ID = new Type<>(CobbleNpcMod.id("cobblebike_setup_open"));
        public static final Type<Open> DIRECTIONAL_ID = new Type<>(CobbleNpcMod.id("cobblebike_setup_open_v2"));
        public static final Type<Open> PREVIEW_ID = new Type<>(CobbleNpcMod.id("cobblebike_setup_open_v3"));
        /**
         * All three Open codecs share one layout: UUID, placing flag, style and access as one byte
         * each, then the direction and the target only if the variant carries them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = codec(false, false);
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> DIRECTIONAL_CODEC = codec(true, false);
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> PREVIEW_CODEC = codec(true, true);

        public boolean hasTarget() {
            return placing ? marker != null : entityId >= 0;
        }

        private static StreamCodec<RegistryFriendlyByteBuf, Open> codec(boolean directional, boolean preview) {
            return new StreamCodec<>() {
                @Override
                public Open decode(RegistryFriendlyByteBuf buffer) {
                    UUID token = buffer.readUUID();
                    boolean placing = buffer.readBoolean();
                    int style = buffer.readUnsignedByte();
                    int access = buffer.readUnsignedByte();
                    // readUnsignedShort yields 0 to 65535, so -1 only comes from the legacy codec;
                    // open only builds preview payloads when initialDirection returned a real
                    // direction.
                    int direction = directional ? buffer.readUnsignedShort() : -1;
                    BlockPos marker = null;
                    int entityId = -1;
                    if (preview) {
                        if (placing) marker = buffer.readBlockPos();
                        else entityId = buffer.readVarInt();
                    }
                    return new Open(token, placing, style, access, direction, marker, entityId);
                }
                @Override public void encode(RegistryFriendlyByteBuf buffer, Open payload) {
                    buffer.writeUUID(payload.token);
                    buffer.writeBoolean(payload.placing);
                    // Only the low 8 bits are written and they are read back unsigned, so style
                    // and access survive only in 0 to 255.
                    buffer.writeByte(payload.style);
                    buffer.writeByte(payload.access);
                    if (directional) buffer.writeShort(payload.direction);
                    if (preview) {
                        if (payload.placing) buffer.writeBlockPos(payload.marker);
                        else buffer.writeVarInt(payload.entityId);
                    }
                }
            };
        }

        /**
         * A present target selects the preview type; otherwise direction -1 selects the legacy
         * type, which is registered as required rather than optional.
         */
        @Override public Type<? extends CustomPacketPayload> type() {
            if (hasTarget()) return PREVIEW_ID;
            return direction == -1 ? ID : DIRECTIONAL_ID;
        }
    }
    /**
     * Client reply: style is used when placing, access when configuring; direction is -1 on the
     * legacy variant.
     */
    public record Apply(UUID token, int style, int access, int direction) implements CustomPacketPayload {
        public static final Type<Apply> ID = new Type<>(CobbleNpcMod.id("cobblebike_setup_apply"));
        public static final Type<Apply> DIRECTIONAL_ID = new Type<>(CobbleNpcMod.id("cobblebike_setup_apply_v2"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Apply> CODEC = codec(false);
        public static final StreamCodec<RegistryFriendlyByteBuf, Apply> DIRECTIONAL_CODEC = codec(true);

        private static StreamCodec<RegistryFriendlyByteBuf, Apply> codec(boolean directional) {
            return new StreamCodec<>() {
                @Override public Apply decode(RegistryFriendlyByteBuf buffer) {
                    // The legacy decoder fills direction with -1, which is exactly what apply
                    // demands for legacy sessions.
                    return new Apply(buffer.readUUID(), buffer.readUnsignedByte(), buffer.readUnsignedByte(),
                        directional ? buffer.readUnsignedShort() : -1);
                }
                @Override public void encode(RegistryFriendlyByteBuf buffer, Apply payload) {
                    buffer.writeUUID(payload.token);
                    buffer.writeByte(payload.style);
                    buffer.writeByte(payload.access);
                    if (directional) buffer.writeShort(payload.direction);
                }
            };
        }

        /**
         * Same choice as Open without the preview step: -1 goes out on the legacy ID, any other
         * direction on DIRECTIONAL_ID.
         */
        @Override public Type<? extends CustomPacketPayload> type() {
            return direction == -1 ? ID : DIRECTIONAL_ID;
        }
    }
}
