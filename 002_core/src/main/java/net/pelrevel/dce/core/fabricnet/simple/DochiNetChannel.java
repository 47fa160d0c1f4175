/*
 * Registers typed packets as NeoForge custom payloads and holds delivery until a protocol-string
 * handshake between server and client succeeds. Packets are first stored with registerMessage;
 * after sealPacketRegistrations, registerPayloads and registerClientReceivers bind them, with
 * serverbound payloads handled directly and clientbound ones routed through the receiver map. On
 * join the server stores a PENDING session and sends a hello; the client's acceptServerHello sets
 * its verified flag, and the client's ack moves the server session to VERIFIED and flushes
 * clientbound payloads queued meanwhile. Every packet body is prefixed with the sender's protocol
 * string, which is checked again on each decode. onServerTick disconnects players whose session
 * stays PENDING too long.
 */
package net.pelrevel.dce.core.fabricnet.simple;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payload channel that registers typed packets and only delivers them once both sides
 * have accepted each other's protocol version in a handshake.
 */
public final class DochiNetChannel {

    /**
     * Character cap on a protocol string, used both by validateProtocol and as the max length
     * passed to writeUtf/readUtf, so a longer remote string fails inside readUtf.
     */
    private static final int MAX_PROTOCOL_LENGTH = 64;

    /**
     * Per-player cap on clientbound payloads queued before the handshake finishes; with 256
     * already queued, the next send throws instead of queuing.
     */
    private static final int MAX_PENDING_PACKETS = 256;

    /**
     * A session still PENDING this many ticks after join is timed out; 200 ticks is ten seconds at
     * Minecraft's standard 20 ticks per second.
     */
    private static final int HANDSHAKE_TIMEOUT_TICKS = 200;

    /**
     * Window passed to ServerRequestBudget: 5_000_000_000 nanoseconds is five seconds.
     */
    private static final long SERVERBOUND_WINDOW_NANOS = 5_000_000_000L;

    /**
     * Monitor for the one-time install of the static client sender.
     */
    private static final Object CLIENT_SENDER_LOCK = new Object();

    /**
     * Shared by every channel instance in the process; null until installClientPacketSender runs,
     * and sendToServer throws while it is null.
     */
    private static ClientPacketSender clientPacketSender;

    /**
     * Root id: handshake and packet payload ids are all children of it built by childId.
     */
    private final ResourceLocation baseId;

    /**
     * Trimmed local protocol string, sent in the hello, in the ack and as the prefix of every
     * packet payload.
     */
    private final String protocol;

    /**
     * Client-side acceptance of the server's protocol, used by acceptServerHello and when decoding
     * clientbound packets.
     */
    private final Predicate<String> clientAccepted;

    /**
     * Server-side acceptance of the client's protocol, used for the ack and when decoding
     * serverbound packets.
     */
    private final Predicate<String> serverAccepted;

    /**
     * Id is baseId + "/handshake/s2c", e.g. "mod:net" gives "mod:net/handshake/s2c".
     */
    private final CustomPacketPayload.Type<ProtocolPayload> serverHelloType;

    /**
     * Id is baseId + "/handshake/c2s"; the server only flips a session to VERIFIED when this
     * arrives.
     */
    private final CustomPacketPayload.Type<ProtocolPayload> clientAckType;

    /**
     * Send-side lookup keyed by exact runtime class, so an instance of a subclass of a registered
     * class is not found by specFor.
     */
    private final Map<Class<?>, PacketSpec<?>> byClass = new HashMap<>();

    /**
     * Keeps insertion order, which is the order registerPayloads and registerClientReceivers walk
     * the specs.
     */
    private final Map<Integer, PacketSpec<?>> byPacketId = new LinkedHashMap<>();

    /**
     * One session per player UUID, added on join and removed on disconnect or timeout; the
     * ConcurrentHashMap lets onServerTick remove entries while iterating without a
     * ConcurrentModificationException.
     */
    private final Map<UUID, ServerSession> serverSessions = new ConcurrentHashMap<>();

    /**
     * Client receivers by payload type, bound by the client adapter. NeoForge takes every handler
     * when payloads are registered, so clientbound payloads are routed through this map.
     */
    private final Map<CustomPacketPayload.Type<?>, BiConsumer<CustomPacketPayload, IPayloadContext>>
            clientReceivers = new ConcurrentHashMap<>();

    /**
     * Per-player rate limit for serverbound packets; each handled packet costs one unit, and the
     * remaining three arguments are interpreted by ServerRequestBudget.
     */
    private final ServerRequestBudget serverboundBudget =
            new ServerRequestBudget(SERVERBOUND_WINDOW_NANOS, 120, 120L, 256);

    /**
     * Read and written only inside synchronized methods; once set it is never cleared.
     */
    private boolean packetRegistrationsSealed;

    /**
     * Client-side handshake flag; gates sendToServer, newClientAckPayload and handleClientbound.
     */
    private volatile boolean clientProtocolVerified;

    public DochiNetChannel(ResourceLocation baseId, String protocol, Predicate<String> clientAccepted,
            Predicate<String> serverAccepted) {
        this.baseId = Objects.requireNonNull(baseId, "baseId");
        // Stores the trimmed form, so " v1 " becomes "v1".
        this.protocol = validateProtocol(protocol);
        this.clientAccepted = Objects.requireNonNull(clientAccepted, "clientAccepted");
        this.serverAccepted = Objects.requireNonNull(serverAccepted, "serverAccepted");
        this.serverHelloType = new CustomPacketPayload.Type<>(childId("handshake/s2c"));
        this.clientAckType = new CustomPacketPayload.Type<>(childId("handshake/c2s"));
    }

    /**
     * Stores one spec under both its id and its class; the payload id is baseId + "/packet/" + id,
     * e.g. id 3 on "mod:net" gives "mod:net/packet/3".
     */
    public synchronized <T> void registerMessage(int packetId, Class<T> packetClass,
            BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, Supplier<NetworkEvent.Context>> handler,
            Optional<DochiNetworkDirection> direction) {
        if (this.packetRegistrationsSealed) {
            throw new IllegalStateException(
                    "Packet registrations are sealed for " + this.baseId);
        }
        // Zero is allowed; only negative ids are rejected.
        if (packetId < 0) {
            throw new IllegalArgumentException("Packet id must be non-negative: " + packetId);
        }
        Objects.requireNonNull(packetClass, "packetClass");
        Objects.requireNonNull(encoder, "encoder");
        Objects.requireNonNull(decoder, "decoder");
        Objects.requireNonNull(handler, "handler");
        // A null Optional fails with NullPointerException, an empty one with
        // IllegalArgumentException.
        DochiNetworkDirection packetDirection = Objects.requireNonNull(direction, "direction")
                .orElseThrow(() -> new IllegalArgumentException(
                        "Explicit packet direction is required for " + packetClass.getName()));
        // All duplicate checks run before the spec is stored, so a rejected registration leaves
        // the channel unchanged.
        if (this.byPacketId.containsKey(packetId)) {
            throw new IllegalStateException(
                    "Duplicate packet id " + packetId + " on " + this.baseId);
        }
        if (this.byClass.containsKey(packetClass)) {
            throw new IllegalStateException("Packet class already registered on " + this.baseId
                    + ": " + packetClass.getName());
        }

        // Because ids are unique per channel, each spec gets its own payload type.
        CustomPacketPayload.Type<Payload> type =
                new CustomPacketPayload.Type<>(childId("packet/" + packetId));
        PacketSpec<T> spec = new PacketSpec<>(type, packetClass, encoder, decoder, handler,
                packetDirection);

        // Both maps are filled together, so they always hold the same set of specs.
        this.byPacketId.put(packetId, spec);
        this.byClass.put(packetClass, spec);
    }

    /**
     * Checks run in order: registered class, serverbound direction, client handshake, installed
     * sender, then whether the server advertised the payload type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void sendToServer(Object packet) {
        PacketSpec<Object> spec = specFor(packet);
        requireDirection(spec, DochiNetworkDirection.PLAY_TO_SERVER);
        if (!this.clientProtocolVerified) {
            throw new IllegalStateException("Cannot send " + spec.packetClass.getName()
                    + " before the " + this.baseId + " protocol handshake completes");
        }
        // Read once into a local so the null check and the send use the same sender.
        ClientPacketSender sender = clientPacketSender;
        if (sender == null) {
            throw new IllegalStateException(
                    "Client network adapter is not initialized; call "
                            + "DochiNetworkClientAdapter.initialize() from the Fabric client entrypoint");
        }
        if (!sender.canSend(spec.type)) {
            throw new IllegalStateException("Connected server did not advertise C2S payload "
                    + spec.type.id());
        }
        // The sender's encoding goes through packetCodec, which adds the protocol prefix.
        sender.send(new Payload(spec, packet));
    }

    public void send(DochiPlayerPackets.PlayerTarget target, Object packet) {
        Objects.requireNonNull(target, "target");
        send(target.player(), packet);
    }

    /**
     * Class and direction are checked before the session lookup, so a wrong packet throws even for
     * a player with no session.
     */
    public void send(ServerPlayer player, Object packet) {
        Objects.requireNonNull(player, "player");
        PacketSpec<Object> spec = specFor(packet);
        requireDirection(spec, DochiNetworkDirection.PLAY_TO_CLIENT);
        Payload payload = new Payload(spec, packet);
        // No session means the player never joined through onServerJoin, has disconnected or timed
        // out.
        ServerSession session = this.serverSessions.get(player.getUUID());
        if (session == null) {
            throw new IllegalStateException("No active " + this.baseId
                    + " protocol handshake for player " + player.getGameProfile().getName());
        }
        // The same monitor guards the flush in handleClientAck, so a payload is either queued
        // before the flush or sent after the state flips, which keeps send order intact.
        synchronized (session) {
            if (session.state == HandshakeState.VERIFIED) {
                sendNow(player, payload);
                return;
            }
            // Overflow throws rather than dropping the payload silently.
            if (session.pending.size() >= MAX_PENDING_PACKETS) {
                throw new IllegalStateException(
                        "Pending packet queue overflow for " + this.baseId + " and player "
                                + player.getGameProfile().getName());
            }
            session.pending.addLast(payload);
        }
    }

    /**
     * Returns false for a null player.
     */
    public boolean hasServerSession(ServerPlayer player) {
        return player != null && this.serverSessions.containsKey(player.getUUID());
    }

    public ResourceLocation baseId() {
        return this.baseId;
    }

    public String protocol() {
        return this.protocol;
    }

    public CustomPacketPayload.Type<ProtocolPayload> serverHelloType() {
        return this.serverHelloType;
    }

    public CustomPacketPayload.Type<ProtocolPayload> clientAckType() {
        return this.clientAckType;
    }

    /**
     * Carries the local protocol for the client to test with clientAccepted.
     */
    public ProtocolPayload newServerHelloPayload() {
        return new ProtocolPayload(this.serverHelloType, this.protocol);
    }

    /**
     * The client can only build its ack after it has accepted a server hello.
     */
    public ProtocolPayload newClientAckPayload() {
        if (!this.clientProtocolVerified) {
            throw new IllegalStateException("Server protocol has not been accepted for "
                    + this.baseId);
        }
        return new ProtocolPayload(this.clientAckType, this.protocol);
    }

    /**
     * The result replaces the flag, so a rejected hello also clears an earlier verification; a
     * predicate that throws counts as rejection.
     */
    public boolean acceptServerHello(String remoteProtocol) {
        boolean accepted = safelyTest(this.clientAccepted, remoteProtocol);
        this.clientProtocolVerified = accepted;
        return accepted;
    }

    /**
     * Resets only the client flag; server sessions are untouched.
     */
    public void clearClientSession() {
        this.clientProtocolVerified = false;
    }

    public boolean isClientProtocolVerified() {
        return this.clientProtocolVerified;
    }

    /**
     * One-way switch: blocks further registerMessage calls and is required before
     * registerClientReceivers.
     */
    public synchronized void sealPacketRegistrations() {
        this.packetRegistrationsSealed = true;
    }

    /**
     * Registers the handshake pair and every packet type with NeoForge, in packet id order.
     * Serverbound payloads are handled here; clientbound ones go to the receiver bound for their
     * type with registerClientReceiver.
     */
    public synchronized void registerPayloads(PayloadRegistrar registrar) {
        Objects.requireNonNull(registrar, "registrar");
        // The hello goes through handleClientPayload, so it only reaches client code once a
        // receiver is bound for its type.
        registrar.playToClient(this.serverHelloType, protocolCodec(this.serverHelloType),
                this::handleClientPayload);
        registrar.playToServer(this.clientAckType, protocolCodec(this.clientAckType),
                this::handleClientAck);
        // Only specs registered at the time of this call are bound with the registrar.
        for (PacketSpec<?> spec : this.byPacketId.values()) {
            if (spec.direction == DochiNetworkDirection.PLAY_TO_SERVER) {
                // The lambda captures the spec so handleServerbound can check the decoded payload
                // was built for it.
                registrar.playToServer(spec.type, packetCodec(spec),
                        (payload, context) -> handleServerbound(spec, payload, context));
            } else {
                registrar.playToClient(spec.type, packetCodec(spec), this::handleClientPayload);
            }
        }
    }

    /**
     * Returns false, and keeps the earlier receiver, when the type already has one.
     */
    public boolean registerClientReceiver(CustomPacketPayload.Type<?> type,
            BiConsumer<CustomPacketPayload, IPayloadContext> receiver) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(receiver, "receiver");
        // putIfAbsent is atomic, so with two racing registrations exactly one wins.
        return this.clientReceivers.putIfAbsent(type, receiver) == null;
    }

    /**
     * A clientbound payload whose type has no bound receiver is dropped.
     */
    private void handleClientPayload(CustomPacketPayload payload, IPayloadContext context) {
        // Lookup by the payload's own type, so each packet type and the hello each need their own
        // receiver.
        BiConsumer<CustomPacketPayload, IPayloadContext> receiver =
                this.clientReceivers.get(payload.type());
        if (receiver != null) {
            receiver.accept(payload, context);
        }
    }

    /**
     * Binds every clientbound spec to handleClientbound through the given registrar; a false
     * return from the registrar is treated as a duplicate and throws.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public synchronized void registerClientReceivers(ClientReceiverRegistrar registrar) {
        Objects.requireNonNull(registrar, "registrar");
        // Requiring the seal means no clientbound spec can be added after its receivers are bound.
        if (!this.packetRegistrationsSealed) {
            throw new IllegalStateException(
                    "Freeze packet registration before binding client receivers for "
                            + this.baseId);
        }
        for (PacketSpec<?> rawSpec : this.byPacketId.values()) {
            if (rawSpec.direction != DochiNetworkDirection.PLAY_TO_CLIENT) {
                continue;
            }
            PacketSpec<Object> spec = (PacketSpec<Object>) rawSpec;
            if (!registrar.register(spec.type, this::handleClientbound)) {
                throw new IllegalStateException(
                        "Duplicate S2C receiver for " + spec.type.id());
            }
        }
    }

    /**
     * serverTick must come from the same counter as server.getTickCount, since onServerTick
     * subtracts the two.
     */
    public void onServerJoin(ServerPlayer player, int serverTick) {
        Objects.requireNonNull(player, "player");
        ServerSession session = new ServerSession(serverTick);
        // Replaces any earlier session for the same UUID along with its queued payloads; the
        // session is stored before the channel check, so a rejected player still has one until
        // disconnect or timeout removes it.
        this.serverSessions.put(player.getUUID(), session);
        // A client that did not advertise the hello type cannot complete the handshake, so it is
        // disconnected at once.
        if (!player.connection.hasChannel(this.serverHelloType)) {
            disconnect(player, "Missing required DRM Fabric network channel "
                    + this.serverHelloType.id());
            return;
        }
        PacketDistributor.sendToPlayer(player, newServerHelloPayload());
    }

    /**
     * Clears both the session and the player's request budget; a null player is ignored.
     */
    public void onServerDisconnect(ServerPlayer player) {
        if (player != null) {
            this.serverSessions.remove(player.getUUID());
            this.serverboundBudget.clear(player.getUUID());
        }
    }

    /**
     * Example: a session started at tick 1000 times out at tick 1200 (1200 - 1000 = 200), but not
     * at 1199.
     */
    public void onServerTick(MinecraftServer server) {
        int currentTick = server.getTickCount();
        for (Map.Entry<UUID, ServerSession> entry : this.serverSessions.entrySet()) {
            ServerSession session = entry.getValue();
            boolean timedOut;
            synchronized (session) {
                // Only the state read is locked; disconnect and removal happen outside the session
                // monitor.
                timedOut = session.state == HandshakeState.PENDING
                        && currentTick - session.startedTick >= HANDSHAKE_TIMEOUT_TICKS;
            }
            if (!timedOut) {
                continue;
            }
            // The player may already have left the list; then only the session is removed.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                disconnect(player, "Timed out negotiating DRM protocol " + this.baseId);
            }
            // The two-argument remove only drops this exact session, so a new session stored by a
            // rejoin during the loop is kept.
            this.serverSessions.remove(entry.getKey(), session);
        }
    }

    /**
     * Installed once per process; a second call throws instead of replacing the sender.
     */
    public static void installClientPacketSender(ClientPacketSender sender) {
        Objects.requireNonNull(sender, "sender");
        synchronized (CLIENT_SENDER_LOCK) {
            if (clientPacketSender != null) {
                throw new IllegalStateException(
                        "DRM client packet sender is already installed");
            }
            clientPacketSender = sender;
        }
    }

    /**
     * Server handler for the client's ack: every failure path disconnects, and success flips the
     * session and flushes its queue.
     */
    private void handleClientAck(ProtocolPayload payload, IPayloadContext payloadContext) {
        // Serverbound handlers run with the server-side player, hence the cast.
        ServerPlayer player = (ServerPlayer) payloadContext.player();
        ServerSession session = this.serverSessions.get(player.getUUID());
        if (session == null) {
            disconnect(player, "Unexpected DRM protocol acknowledgement for " + this.baseId);
            return;
        }
        // Tested before taking the session lock; a predicate that throws is reported as a
        // mismatch.
        if (!safelyTest(this.serverAccepted, payload.protocol)) {
            disconnect(player, "DRM protocol mismatch for " + this.baseId + ": server="
                    + this.protocol + ", client=" + payload.protocol);
            return;
        }
        // A second ack for a VERIFIED session is treated as a protocol error and disconnects.
        synchronized (session) {
            if (session.state != HandshakeState.PENDING) {
                disconnect(player, "Duplicate DRM protocol acknowledgement for " + this.baseId);
                return;
            }
            session.state = HandshakeState.VERIFIED;
            // Drains in insertion order while still holding the lock, so queued payloads reach the
            // client before any later send.
            while (!session.pending.isEmpty()) {
                sendNow(player, session.pending.removeFirst());
            }
        }
    }

    /**
     * Server handler for every serverbound packet: spec identity, verified session, rate budget,
     * then the user handler.
     */
    private <T> void handleServerbound(PacketSpec<T> expected, Payload payload,
            IPayloadContext payloadContext) {
        // Identity comparison; each registered handler only accepts payloads decoded by its own
        // spec's codec.
        if (payload.spec != expected) {
            throw new IllegalStateException(
                    "Payload/spec mismatch on " + expected.type.id());
        }
        ServerPlayer player = (ServerPlayer) payloadContext.player();
        ServerSession session = this.serverSessions.get(player.getUUID());
        if (session == null || session.state != HandshakeState.VERIFIED) {
            disconnect(player, "Received " + expected.type.id()
                    + " before DRM protocol handshake completed");
            return;
        }
        // Over budget the packet is dropped with no disconnect and no handler call.
        if (!this.serverboundBudget.tryAcquire(player.getUUID(), 1L)) {
            return;
        }
        // MinecraftServer is a BlockableEventLoop, so execute queues work on the server thread.
        NetworkEvent.Context context = new NetworkEvent.Context(player,
                ((BlockableEventLoop) (Object) player.getServer())::execute,
                DochiNetworkDirection.PLAY_TO_SERVER);
        expected.handle(payload.message, context);
        // The handler must mark the context handled before returning, otherwise this throws.
        ensureHandled(expected, context);
    }

    /**
     * Client handler bound by registerClientReceivers; the executor comes from the client adapter.
     */
    private void handleClientbound(Payload payload, Consumer<Runnable> executor) {
        if (!this.clientProtocolVerified) {
            throw new IllegalStateException("Received " + payload.type().id()
                    + " before DRM protocol handshake completed");
        }
        PacketSpec<?> spec = payload.spec;
        if (spec.direction != DochiNetworkDirection.PLAY_TO_CLIENT) {
            throw new IllegalStateException(
                    "Received non-S2C payload on client: " + spec.type.id());
        }
        // The player is null on the client side.
        NetworkEvent.Context context =
                new NetworkEvent.Context(null, executor,
                        DochiNetworkDirection.PLAY_TO_CLIENT);
        spec.handleUnchecked(payload.message, context);
        ensureHandled(spec, context);
    }

    /**
     * Shared by direct sends and the post-handshake flush; both see an exception when the client
     * lacks the payload type.
     */
    private void sendNow(ServerPlayer player, Payload payload) {
        // Disconnects first, then throws so the caller's send does not look successful.
        if (!player.connection.hasChannel(payload.type())) {
            disconnect(player, "Client cannot receive required DRM payload "
                    + payload.type().id());
            throw new IllegalStateException("Client did not advertise required S2C payload "
                    + payload.type().id());
        }
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Binds the spec into both directions of the codec so each registered type encodes and decodes
     * only its own packets.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private StreamCodec<RegistryFriendlyByteBuf, Payload> packetCodec(PacketSpec<?> spec) {
        return StreamCodec.<RegistryFriendlyByteBuf, Payload>of(
                (encoded, payload) -> encodePayload(spec, encoded, payload),
                encoded -> decodePayload(spec, encoded));
    }

    /**
     * Wire layout: the local protocol string written by writeUtf, then the packet body from the
     * spec's encoder.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void encodePayload(PacketSpec<?> expected, RegistryFriendlyByteBuf encoded, Payload payload) {
        if (payload.spec != expected) {
            throw new EncoderException("Attempted to encode payload with the wrong spec for "
                    + expected.type.id());
        }
        // The prefix lets the receiver check the protocol on every packet, not only in the
        // handshake.
        encoded.writeUtf(this.protocol, MAX_PROTOCOL_LENGTH);
        // Runtime failures, including a ClassCastException from encodeUnchecked, are rewrapped as
        // EncoderException.
        try {
            expected.encodeUnchecked(payload.message, encoded);
        } catch (RuntimeException exception) {
            throw new EncoderException(
                    "Failed to encode DRM payload " + expected.type.id(), exception);
        }
    }

    /**
     * Checks the remote protocol prefix, decodes the body, then requires a non-null instance of
     * the registered class and no bytes left over.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Payload decodePayload(PacketSpec<?> spec, RegistryFriendlyByteBuf encoded) {
        // readUtf rejects a string longer than 64 characters before any acceptance test.
        String remoteProtocol = encoded.readUtf(MAX_PROTOCOL_LENGTH);
        // Serverbound payloads are decoded on the server and so tested with serverAccepted;
        // clientbound ones with clientAccepted.
        Predicate<String> acceptance = spec.direction == DochiNetworkDirection.PLAY_TO_SERVER
                ? this.serverAccepted : this.clientAccepted;
        if (!safelyTest(acceptance, remoteProtocol)) {
            throw new DecoderException("DRM protocol mismatch for " + this.baseId
                    + ": local=" + this.protocol + ", remote=" + remoteProtocol);
        }
        Object message;
        try {
            message = spec.decoder.apply(encoded);
        } catch (RuntimeException exception) {
            throw new DecoderException(
                    "Failed to decode DRM payload " + spec.type.id(), exception);
        }
        // Checked separately because isInstance would also reject null but the message would name
        // no class.
        if (message == null) {
            throw new DecoderException(
                    "Decoder returned null for DRM payload " + spec.type.id());
        }
        if (!spec.packetClass.isInstance(message)) {
            throw new DecoderException("Decoder for " + spec.type.id() + " returned "
                    + message.getClass().getName() + " instead of " + spec.packetClass.getName());
        }
        // Example: if the body is 6 bytes and the decoder reads 4, this throws reporting 2 unread
        // bytes.
        if (encoded.readableBytes() != 0) {
            throw new DecoderException("DRM payload " + spec.type.id() + " left "
                    + encoded.readableBytes() + " unread bytes");
        }
        return new Payload(spec, message);
    }

    /**
     * Codec for the hello and ack: just the protocol string, bound to one handshake type.
     */
    private StreamCodec<RegistryFriendlyByteBuf, ProtocolPayload> protocolCodec(
            CustomPacketPayload.Type<ProtocolPayload> type) {
        return StreamCodec.<RegistryFriendlyByteBuf, ProtocolPayload>of((encoded, payload) -> {
            if (!type.equals(payload.type)) {
                throw new EncoderException(
                        "Wrong protocol payload type for " + type.id());
            }
            // Writes the trimmed protocol, and rejects a blank or too long one before writing.
            encoded.writeUtf(validateProtocol(payload.protocol), MAX_PROTOCOL_LENGTH);
        }, encoded -> {
            // The record constructor validates the string but keeps it as read, so a remote " v1 "
            // passes and is stored with its spaces.
            ProtocolPayload payload =
                    new ProtocolPayload(type, encoded.readUtf(MAX_PROTOCOL_LENGTH));
            if (encoded.readableBytes() != 0) {
                throw new DecoderException("DRM handshake payload " + type.id()
                        + " left " + encoded.readableBytes() + " unread bytes");
            }
            return payload;
        });
    }

    /**
     * Null packets fail with NullPointerException; an unregistered class with
     * IllegalArgumentException.
     */
    private PacketSpec<Object> specFor(Object packet) {
        Objects.requireNonNull(packet, "packet");
        // Exact-class lookup; see byClass.
        PacketSpec<?> spec = this.byClass.get(packet.getClass());
        if (spec == null) {
            throw new IllegalArgumentException("Unregistered packet class on " + this.baseId
                    + ": " + packet.getClass().getName());
        }
        @SuppressWarnings("unchecked")
        PacketSpec<Object> typed = (PacketSpec<Object>) spec;
        return typed;
    }

    /**
     * Stops sending a packet in a direction other than the one it was registered for.
     */
    private static void requireDirection(PacketSpec<?> spec, DochiNetworkDirection required) {
        if (spec.direction != required) {
            throw new IllegalArgumentException(
                    "Packet " + spec.packetClass.getName() + " is " + spec.direction
                            + " and cannot be sent as " + required);
        }
    }

    /**
     * Reads the handled flag on the same context object that was given to the handler.
     */
    private static void ensureHandled(PacketSpec<?> spec, NetworkEvent.Context context) {
        if (!context.isPacketHandled()) {
            throw new IllegalStateException(
                    "DRM packet handler did not mark payload handled: "
                            + spec.type.id());
        }
    }

    /**
     * Example: base "mod:net" and "packet/3" give "mod:net/packet/3".
     */
    private ResourceLocation childId(String childPath) {
        return ResourceLocation.fromNamespaceAndPath(this.baseId.getNamespace(),
                this.baseId.getPath() + "/" + childPath);
    }

    /**
     * Trims, then checks length on the trimmed value: "   " is blank, and a 65-character string is
     * too long.
     */
    private static String validateProtocol(String value) {
        String protocol = Objects.requireNonNull(value, "protocol").trim();
        if (protocol.isEmpty()) {
            throw new IllegalArgumentException("Protocol cannot be blank");
        }
        // The length check counts Java chars, matching the limit given to writeUtf/readUtf.
        if (protocol.length() > MAX_PROTOCOL_LENGTH) {
            throw new IllegalArgumentException(
                    "Protocol is longer than " + MAX_PROTOCOL_LENGTH + " characters");
        }
        return protocol;
    }

    /**
     * Runtime exceptions from the predicate mean rejection; Errors still propagate.
     */
    private static boolean safelyTest(Predicate<String> predicate, String value) {
        try {
            return predicate.test(value);
        } catch (RuntimeException invalidVersion) {
            return false;
        }
    }

    /**
     * Sends the reason as a literal chat component.
     */
    private static void disconnect(ServerPlayer player, String reason) {
        player.connection.disconnect(Component.literal(reason));
    }

    /**
     * Handshake payload carrying one protocol string; the same record serves both the hello and
     * the ack, told apart by type.
     */
    public record ProtocolPayload(CustomPacketPayload.Type<ProtocolPayload> type,
            String protocol) implements CustomPacketPayload {
        /**
         * Only validates: the compact constructor does not reassign protocol, so the stored value
         * is not trimmed.
         */
        public ProtocolPayload {
            Objects.requireNonNull(type, "type");
            validateProtocol(protocol);
        }

        @Override
        public CustomPacketPayload.Type<ProtocolPayload> type() {
            return this.type;
        }
    }

    /**
     * Wraps one packet with its spec; the private constructor means only this channel creates
     * them.
     */
    public static final class Payload implements CustomPacketPayload {

        private final PacketSpec<?> spec;

        private final Object message;

        /**
         * Both parts are non-null, so encode and handle code never see a null message.
         */
        private Payload(PacketSpec<?> spec, Object message) {
            this.spec = Objects.requireNonNull(spec, "spec");
            this.message = Objects.requireNonNull(message, "message");
        }

        /**
         * The payload type comes from the spec, one type per packet id.
         */
        @Override
        public CustomPacketPayload.Type<Payload> type() {
            return this.spec.type;
        }
    }

    /**
     * A false return from register is treated by registerClientReceivers as a duplicate receiver
     * and throws.
     */
    @FunctionalInterface
    public interface ClientReceiverRegistrar {
        boolean register(CustomPacketPayload.Type<Payload> type,
                BiConsumer<Payload, Consumer<Runnable>> receiver);
    }

    /**
     * Client-side transport installed once; canSend reports whether the server advertised the
     * payload type.
     */
    public interface ClientPacketSender {
        boolean canSend(CustomPacketPayload.Type<?> payloadType);

        void send(CustomPacketPayload payload);
    }

    /**
     * Codec functions, handler and direction for one packet class, shared by both lookup maps.
     */
    private static final class PacketSpec<T> {

        private final CustomPacketPayload.Type<Payload> type;

        private final Class<T> packetClass;

        private final BiConsumer<T, FriendlyByteBuf> encoder;

        private final Function<FriendlyByteBuf, T> decoder;

        private final BiConsumer<T, Supplier<NetworkEvent.Context>> handler;

        private final DochiNetworkDirection direction;

        private PacketSpec(CustomPacketPayload.Type<Payload> type, Class<T> packetClass,
                BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
                BiConsumer<T, Supplier<NetworkEvent.Context>> handler,
                DochiNetworkDirection direction) {
            this.type = type;
            this.packetClass = packetClass;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
            this.direction = direction;
        }

        /**
         * The cast throws ClassCastException for a wrong type, which encodePayload rewraps.
         */
        private void encodeUnchecked(Object message, FriendlyByteBuf buffer) {
            this.encoder.accept(this.packetClass.cast(message), buffer);
        }

        /**
         * The supplier returns the caller's context, so the handler marks the same object
         * ensureHandled reads.
         */
        private void handle(Object message, NetworkEvent.Context context) {
            this.handler.accept(this.packetClass.cast(message), () -> context);
        }

        private void handleUnchecked(Object message, NetworkEvent.Context context) {
            handle(message, context);
        }
    }

    /**
     * There is no rejected state: a failed handshake disconnects and the session is removed.
     */
    private enum HandshakeState {PENDING, VERIFIED}

    /**
     * Its own monitor guards state and pending between send, handleClientAck and onServerTick.
     */
    private static final class ServerSession {

        /**
         * Tick count at join, compared with server.getTickCount for the timeout.
         */
        private final int startedTick;

        /**
         * ArrayDeque is not thread-safe; it is only touched while holding the session monitor.
         */
        private final Deque<Payload> pending = new ArrayDeque<>();

        /**
         * Volatile, though every read and write shown happens under the session monitor.
         */
        private volatile HandshakeState state = HandshakeState.PENDING;

        private ServerSession(int startedTick) {
            this.startedTick = startedTick;
        }
    }
}
