/*
 * Carries HUD script-value lookups between client and server. The client sends a request naming a
 * storage, a key, an optional max key and a fallback maximum. The server checks a per-player
 * budget, reads the player's values and replies to that player with the current value and the
 * chosen maximum. The reply is handed to a client-only class through reflection. Both packet
 * constructors normalize their fields, so values are sanitized again after decoding. register must
 * run before any send, and packet ids follow call order, so both sides have to register in the
 * same order.
 */
package net.pelrevel.dce.core.hudmaker;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.compat.CustomNpcHudDataAccess;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class HudDataNetwork {
    /**
     * The channel accepts a peer only when its reported version equals this string exactly, on
     * both the client and the server side.
     */
    private static final String PROTOCOL = "1";
    /**
     * Used both to cut keys in key() and as the writeUtf/readUtf limit, so a key trimmed here
     * always fits the wire limit.
     */
    private static final int MAX_KEY_CHARS = 128;
    /**
     * Clamp bound for every double sent, e.g. 5e12 becomes 1e12 and -5e12 becomes -1e12.
     */
    private static final double MAX_ABSOLUTE_VALUE = 1_000_000_000_000.0D;
    /**
     * Budget checked by the server handler, which takes one unit per request keyed by the player's
     * UUID.
     */
    private static final ServerRequestBudget REQUESTS = new ServerRequestBudget(TimeUnit.SECONDS.toNanos(1L), 64, 64L, 2048);
    /**
     * Keyed by method name only: the parameter types given on the first lookup decide which
     * overload is cached for that name.
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "hud_data"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version));
    /**
     * Resolved lazily by client() on first dispatch and reused afterwards.
     */
    private static Class<?> clientClass;
    /**
     * Incremented per registration, so the request packet gets id 0 and the reply gets id 1.
     */
    private static int packetId;
    private static boolean registered;

    private HudDataNetwork() {
    }

    /**
     * The synchronized flag check makes repeated calls no-ops, so ids are never assigned twice or
     * shifted.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(packetId++, RequestScriptValuePacket.class,
                RequestScriptValuePacket::encode,
                RequestScriptValuePacket::decode,
                RequestScriptValuePacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ScriptValuePacket.class,
                ScriptValuePacket::encode,
                ScriptValuePacket::decode,
                ScriptValuePacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Any RuntimeException from sending is dropped, so a failed send leaves the HUD without a
     * reply instead of throwing to the caller.
     */
    static void requestScriptValue(String storagePrefix, String currentKey, String maxKey, double fallbackMax) {
        try {
            CHANNEL.sendToServer(new RequestScriptValuePacket(storagePrefix, currentKey, maxKey, fallbackMax));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Loads the client class by name only when first needed and invokes a public static method on
     * it. Any failure is logged and swallowed: a missing class, a missing method (wrapped in
     * IllegalStateException) or an exception from the target method.
     */
    private static void client(String method, Class<?>[] types, Object... arguments) {
        try {
            Class<?> owner = clientClass;
            if (owner == null) {
                owner = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
                clientClass = owner;
            }
            Class<?> resolved = owner;
            // A failed lookup throws out of computeIfAbsent and nothing is stored, so the next
            // call tries again.
            Method target = CLIENT_METHODS.computeIfAbsent(method, name -> {
                try {
                    return resolved.getMethod(name, types);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception);
                }
            });
            target.invoke(null, arguments);
        } catch (Throwable throwable) {
            DochiGameEditorMod.log("DRM HUD data client dispatch failed: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Only "tempdata" (trimmed, any case) is kept; everything else, including null and empty, maps
     * to "storeddata". For example " TempData " gives "tempdata" and "foo" gives "storeddata".
     * Both results fit the 16-character wire limit.
     */
    private static String storage(String storagePrefix) {
        String clean = storagePrefix == null ? "" : storagePrefix.trim();
        return "tempdata".equalsIgnoreCase(clean) ? "tempdata" : "storeddata";
    }

    /**
     * Null becomes "", and a 200-character key keeps only its first 128 characters.
     */
    private static String key(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= MAX_KEY_CHARS ? clean : clean.substring(0, MAX_KEY_CHARS);
    }

    /**
     * NaN and infinities fall back; finite values are clamped to the magnitude limit.
     */
    private static double bounded(double value, double fallback) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return Math.max(-MAX_ABSOLUTE_VALUE, Math.min(MAX_ABSOLUTE_VALUE, value));
    }

    private static final class RequestScriptValuePacket {
        private final String storage;
        private final String key;
        private final String maxKey;
        private final double fallbackMax;

        /**
         * Runs on the client before sending and again on the server after decoding. A NaN
         * fallbackMax becomes 100, and -5 becomes 0.001, so the fallback is always positive.
         */
        private RequestScriptValuePacket(String storage, String key, String maxKey, double fallbackMax) {
            this.storage = HudDataNetwork.storage(storage);
            this.key = HudDataNetwork.key(key);
            this.maxKey = HudDataNetwork.key(maxKey);
            this.fallbackMax = Math.max(0.001D, HudDataNetwork.bounded(fallbackMax, 100.0D));
        }

        private static void encode(RequestScriptValuePacket packet, FriendlyByteBuf buffer) {
            // storage() yields at most 10 characters, within the 16 allowed here.
            buffer.writeUtf(packet.storage, 16);
            buffer.writeUtf(packet.key, MAX_KEY_CHARS);
            buffer.writeUtf(packet.maxKey, MAX_KEY_CHARS);
            buffer.writeDouble(packet.fallbackMax);
        }

        /**
         * The read order must mirror encode exactly.
         */
        private static RequestScriptValuePacket decode(FriendlyByteBuf buffer) {
            return new RequestScriptValuePacket(
                    buffer.readUtf(16),
                    buffer.readUtf(MAX_KEY_CHARS),
                    buffer.readUtf(MAX_KEY_CHARS),
                    buffer.readDouble());
        }

        /**
         * Requests are dropped without a reply when there is no sender, the key is blank or the
         * budget refuses the request.
         */
        private static void handle(RequestScriptValuePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null || packet.key.isBlank()
                        || !REQUESTS.tryAcquire(player.getUUID(), 1L)) {
                    return;
                }
                CustomNpcHudDataAccess.ReadResult current = CustomNpcHudDataAccess.readPlayer(player, packet.storage, packet.key);
                // The max key wins only when it is readable and positive. If it reads 0, or is
                // blank, the fallback such as 100 stays.
                double max = packet.fallbackMax;
                if (!packet.maxKey.isBlank()) {
                    CustomNpcHudDataAccess.ReadResult maximum = CustomNpcHudDataAccess.readPlayer(player, packet.storage, packet.maxKey);
                    if (maximum.available() && maximum.value() > 0.0D) {
                        max = maximum.value();
                    }
                }
                // The reply echoes the request's storage, keys and fallback next to the result and
                // goes only to the requesting player.
                CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new ScriptValuePacket(
                        packet.storage, packet.key, packet.maxKey, packet.fallbackMax,
                        current.available(), current.value(), max));
            });
            context.setPacketHandled(true);
        }
    }

    private static final class ScriptValuePacket {
        private final String storage;
        private final String key;
        private final String maxKey;
        private final double fallbackMax;
        private final boolean available;
        private final double current;
        private final double max;

        private ScriptValuePacket(String storage, String key, String maxKey, double fallbackMax,
                                  boolean available, double current, double max) {
            this.storage = HudDataNetwork.storage(storage);
            this.key = HudDataNetwork.key(key);
            this.maxKey = HudDataNetwork.key(maxKey);
            // The constructor repeats the request's fallback rules, then sanitizes the result: a
            // NaN current becomes 0, a NaN max becomes fallbackMax, and max never drops below
            // 0.001.
            this.fallbackMax = Math.max(0.001D, HudDataNetwork.bounded(fallbackMax, 100.0D));
            this.available = available;
            this.current = HudDataNetwork.bounded(current, 0.0D);
            this.max = Math.max(0.001D, HudDataNetwork.bounded(max, this.fallbackMax));
        }

        private static void encode(ScriptValuePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.storage, 16);
            buffer.writeUtf(packet.key, MAX_KEY_CHARS);
            buffer.writeUtf(packet.maxKey, MAX_KEY_CHARS);
            buffer.writeDouble(packet.fallbackMax);
            buffer.writeBoolean(packet.available);
            buffer.writeDouble(packet.current);
            buffer.writeDouble(packet.max);
        }

        private static ScriptValuePacket decode(FriendlyByteBuf buffer) {
            return new ScriptValuePacket(
                    buffer.readUtf(16),
                    buffer.readUtf(MAX_KEY_CHARS),
                    buffer.readUtf(MAX_KEY_CHARS),
                    buffer.readDouble(),
                    buffer.readBoolean(),
                    buffer.readDouble(),
                    buffer.readDouble());
        }

        /**
         * The method name and the type array must match a public static method on the client
         * class. The array order has to line up with the argument order below.
         */
        private static void handle(ScriptValuePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> client("receiveDrmHudScriptValue", new Class<?>[] {
                    String.class, String.class, String.class, double.class,
                    boolean.class, double.class, double.class
            }, packet.storage, packet.key, packet.maxKey, packet.fallbackMax,
                    packet.available, packet.current, packet.max));
            context.setPacketHandled(true);
        }
    }
}
