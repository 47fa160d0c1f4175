/*
 * Builds, sends and stores the tooltip stats for every Cobblebike style. On the server, sync turns
 * the current settings into a snapshot with one entry per style, in ordinal order. It sends that
 * snapshot only to players whose last received payload differs from it. The codec writes seven
 * floats per entry. Decoding reads back one entry per known style and rejects bad values. On the
 * client, updateClient stores the received packet, and forStyle reads one style's entry from it.
 * register must run before any sync.
 */
package net.pelrevel.cobblenpc.bike;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * The tooltip stats of every style, in ordinal order, sent from the server to clients.
 *
 * <p>Only sent to players whose client can receive the channel.
 */
public record CobblebikeStatsPayload(List<CobblebikeTooltipStats> stats) implements CustomPacketPayload {
    /**
     * values() returns a new array on each call, so it is read once here. Its length sets how many
     * entries decode reads, and its order is the ordinal order that forStyle indexes by.
     */
    private static final CobblebikeStyle[] STYLES = CobblebikeStyle.values();

    public static final CustomPacketPayload.Type<CobblebikeStatsPayload> ID =
        new CustomPacketPayload.Type<>(CobbleNpcMod.id("cobblebike_tooltip_stats_v1"));

    private static final StreamCodec<RegistryFriendlyByteBuf, CobblebikeStatsPayload> CODEC = new StreamCodec<>() {
        @Override
        public CobblebikeStatsPayload decode(RegistryFriendlyByteBuf buf) {
            // No count is written, so decode always reads STYLES.length entries, and both sides
            // must know the same list of styles. For example, a sender with one more style would
            // leave seven unread floats behind.
            ArrayList<CobblebikeTooltipStats> values = new ArrayList<>(STYLES.length);
            for (int index = 0; index < STYLES.length; index++) {
                // Java evaluates arguments left to right, so the seven reads fill topSpeed through
                // hopHeight in the same order that encode writes them.
                values.add(new CobblebikeTooltipStats(
                    readStat(buf), readStat(buf), readStat(buf), readStat(buf),
                    readStat(buf), readStat(buf), readStat(buf)
                ));
            }
            return new CobblebikeStatsPayload(values);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, CobblebikeStatsPayload packet) {
            // Each entry takes seven 4-byte floats, which is 28 bytes per style, with no separator
            // between entries.
            for (CobblebikeTooltipStats value : packet.stats) {
                buf.writeFloat(value.topSpeed());
                buf.writeFloat(value.acceleration());
                buf.writeFloat(value.brake());
                buf.writeFloat(value.stepHeight());
                buf.writeFloat(value.climbSpeed());
                buf.writeFloat(value.fastStepHeight());
                buf.writeFloat(value.hopHeight());
            }
        }

        private float readStat(RegistryFriendlyByteBuf buf) {
            float value = buf.readFloat();
            // NaN, either infinity or any negative value aborts decoding of the whole packet. Zero
            // is accepted.
            if (!Float.isFinite(value) || value < 0F) {
                throw new IllegalArgumentException("Invalid Cobblebike tooltip stat");
            }
            return value;
        }
    };

    // Last payload sent to each player; it is only resent when the snapshot no longer equals it.
    private static final Map<ServerPlayer, CobblebikeStatsPayload> SENT = new WeakHashMap<>();
    /**
     * Holds the settings instance that serverSnapshot was built from. It is compared by reference,
     * so the snapshot is rebuilt only when a different instance is passed in.
     */
    private static CobblebikeSettings source;
    private static CobblebikeStatsPayload serverSnapshot;
    private static CobblebikeStatsPayload clientSnapshot;

    static void register() {
        // The channel is optional, so clients without it can still connect. sync checks canSend
        // for each player before sending.
        PayloadTypeRegistry.playS2C().registerOptional(ID, CODEC);
    }

    static void sync(List<ServerPlayer> players, CobblebikeSettings settings) {
        if (source != settings) {
            serverSnapshot = new CobblebikeStatsPayload(Arrays.stream(STYLES)
                .map(style -> CobblebikeTooltipStats.of(settings.preset(style).drive())).toList());
            source = settings;
        }
        for (ServerPlayer player : players) {
            // Record equality compares the stats lists by content. A player with no recorded
            // payload gets null, so the snapshot is sent to them. If canSend is false, nothing is
            // recorded, and the check repeats on every sync.
            if (!serverSnapshot.equals(SENT.get(player)) && ServerPlayNetworking.canSend(player, ID)) {
                ServerPlayNetworking.send(player, serverSnapshot);
                SENT.put(player, serverSnapshot);
            }
        }
    }

    /**
     * Replaces the client copy outright, so clientSnapshot stays null until the first packet
     * arrives.
     */
    public static void updateClient(CobblebikeStatsPayload packet) {
        clientSnapshot = packet;
    }

    static CobblebikeStatsPayload clientSnapshot() {
        return clientSnapshot;
    }

    CobblebikeTooltipStats forStyle(CobblebikeStyle style) {
        // This relies on the list being in ordinal order. A list shorter than the style count
        // throws for the later styles.
        return stats.get(style.ordinal());
    }

    public CobblebikeStatsPayload {
        // List.copyOf makes an unmodifiable copy and throws on a null list or a null entry. Later
        // changes to the caller's list therefore never reach the payload.
        stats = List.copyOf(stats);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
