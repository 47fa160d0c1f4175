/*
 * Carries quest editor and quest journal traffic over one channel with four message kinds: two go
 * from client to server (editor and journal requests) and two come back (editor responses and
 * journal snapshots). Client code calls the public send methods, and the server handlers switch on
 * the action string. Editor actions call storage, the validator, import adapters and the
 * registries, and the result goes back as one response whose payload is JSON text. Journal
 * requests record the sender in a shared viewer set, which `notifyProgress` checks before pushing
 * a fresh snapshot. Call `register` before any message is sent.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.api.QuestImportAdapter;
import net.pelrevel.dce.core.api.QuestImportAdapterRegistry;
import net.pelrevel.dce.core.api.QuestImportEntry;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Packets for the OP authoring surface and the per-player quest journal. */
public final class QuestNetwork {
    /**
     * The same string is supplied as the channel version and checked by both acceptance predicates
     * below, so both sides must carry an identical value.
     */
    private static final String PROTOCOL = "1";
    /**
     * Maximum string lengths passed to `writeUtf`/`readUtf`. `MAX_ACTION` also bounds the response
     * code. `MAX_PAYLOAD` is 2 * 1024 * 1024 = 2,097,152 characters, and `FriendlyByteBuf` refuses
     * strings longer than the given maximum.
     */
    private static final int MAX_ACTION = 32;
    private static final int MAX_TARGET = 192;
    private static final int MAX_REVISION = 96;
    private static final int MAX_MESSAGE = 512;
    private static final int MAX_PAYLOAD = 2 * 1024 * 1024;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Players whose progress changes should push journal snapshots. Journal handlers add to it,
     * and "close" or `closeViewer` remove from it. A concurrent set because `notifyProgress` may
     * be called from outside the packet handlers.
     */
    private static final Set<UUID> JOURNAL_VIEWERS = ConcurrentHashMap.newKeySet();
    /**
     * Reflected client methods keyed by name plus argument count, e.g. "receiveQuestJournal#1".
     */
    private static final ConcurrentHashMap<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();

    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "quests"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    /**
     * Incremented once per `registerMessage` call, so the call order in `register` fixes the ids 0
     * to 3, and both sides must register in that same order.
     */
    private static int packetId;
    private static boolean registered;
    private static Class<?> clientClass;

    private QuestNetwork() {
    }

    /**
     * Synchronized, and the flag makes every call after the first a no-op, so ids are never
     * assigned twice.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(packetId++, EditorRequestPacket.class, EditorRequestPacket::encode,
                EditorRequestPacket::decode, EditorRequestPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, EditorResponsePacket.class, EditorResponsePacket::encode,
                EditorResponsePacket::decode, EditorResponsePacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, JournalRequestPacket.class, JournalRequestPacket::encode,
                JournalRequestPacket::decode, JournalRequestPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, JournalSnapshotPacket.class, JournalSnapshotPacket::encode,
                JournalSnapshotPacket::decode, JournalSnapshotPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        // Installs `notifyProgress` as the progress service's notifier, which is how progress
        // changes reach open journals.
        QuestProgressService.setNotifier(QuestNetwork::notifyProgress);
    }

    /**
     * Client-side senders: each fills unused fields with "", and the packet constructor trims them
     * and lower-cases the action.
     */
    public static void requestPackList() { CHANNEL.sendToServer(new EditorRequestPacket("list", "", "", "")); }
    public static void requestPack(String packId) { CHANNEL.sendToServer(new EditorRequestPacket("load", packId, "", "")); }
    public static void validatePack(String snapshotJson) { CHANNEL.sendToServer(new EditorRequestPacket("validate", "", "", snapshotJson)); }
    public static void savePack(String expectedRevision, String snapshotJson) {
        CHANNEL.sendToServer(new EditorRequestPacket("save", "", expectedRevision, snapshotJson));
    }
    public static void deletePack(String packId, String expectedRevision) {
        CHANNEL.sendToServer(new EditorRequestPacket("delete", packId, expectedRevision, ""));
    }
    public static void requestImportPreview(String adapterId) {
        CHANNEL.sendToServer(new EditorRequestPacket("import_preview", adapterId, "", ""));
    }
    public static void requestImportCatalog(String adapterId) {
        CHANNEL.sendToServer(new EditorRequestPacket("import_catalog", adapterId, "", ""));
    }
    /**
     * Blank and null ids are dropped and the rest are sorted, so {"b", "a", ""} becomes
     * {"selected":["a","b"]}. A null or empty set sends an empty array, which the server treats
     * the same as no selection and previews everything.
     */
    public static void requestImportPreview(String adapterId, Set<String> sourceIds) {
        JsonObject root = new JsonObject();
        JsonArray selected = new JsonArray();
        if (sourceIds != null) sourceIds.stream().filter(value -> value != null && !value.isBlank())
                .sorted().forEach(selected::add);
        root.add("selected", selected);
        CHANNEL.sendToServer(new EditorRequestPacket("import_preview", adapterId, "", GSON.toJson(root)));
    }
    public static void requestScoreTargets() {
        CHANNEL.sendToServer(new EditorRequestPacket("score_targets", "", "", ""));
    }
    public static void requestCatalog() { CHANNEL.sendToServer(new EditorRequestPacket("catalog", "", "", "")); }
    public static void openJournal() { CHANNEL.sendToServer(new JournalRequestPacket("open", "")); }
    public static void refreshJournal() { CHANNEL.sendToServer(new JournalRequestPacket("refresh", "")); }
    public static void trackQuest(String questId) {
        CHANNEL.sendToServer(new JournalRequestPacket("track", questId));
    }
    public static void abandonQuest(String questId) {
        CHANNEL.sendToServer(new JournalRequestPacket("abandon", questId));
    }
    public static void acceptQuest(String questId) {
        CHANNEL.sendToServer(new JournalRequestPacket("accept", questId));
    }
    public static void closeJournal() { CHANNEL.sendToServer(new JournalRequestPacket("close", "")); }

    /**
     * Stops progress pushes for this player without sending anything back.
     */
    public static void closeViewer(ServerPlayer player) {
        if (player != null) JOURNAL_VIEWERS.remove(player.getUUID());
    }

    /**
     * Sends nothing unless the player is in the viewer set.
     */
    public static void notifyProgress(ServerPlayer player) {
        if (player != null && JOURNAL_VIEWERS.contains(player.getUUID())) sendJournal(player);
    }

    /**
     * A new snapshot is built on every call and sent only to this player.
     */
    private static void sendJournal(ServerPlayer player) {
        if (player != null) CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                new JournalSnapshotPacket(QuestJournalSnapshot.create(player)));
    }

    private static void sendEditor(ServerPlayer player, String action, boolean success, String code,
                                   String message, String payload) {
        if (player == null) return;
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                new EditorResponsePacket(action, success, code, message, payload));
    }

    /**
     * Returns false for a null player without any message. A player who cannot edit gets a
     * translated chat line, and the caller also sends a "permission" response.
     */
    private static boolean requireEditor(ServerPlayer player) {
        if (player != null && DochiGameEditorUtil.canEdit(player)) return true;
        if (player != null) player.displayClientMessage(
                DochiGameEditorText.translatable("message.dochi.quest.editor_permission"), false);
        return false;
    }
    /**
     * Every response echoes the request's action so the client can tell which request it answers.
     * Any exception thrown by a branch becomes a failed response with code "io". `String.valueOf`
     * turns a null exception message into the text "null".
     */
    private static void handleEditor(ServerPlayer player, EditorRequestPacket packet) {
        if (!requireEditor(player)) {
            sendEditor(player, packet.action, false, "permission", "OP permission required.", "");
            return;
        }
        try {
            switch (packet.action) {
                case "list" -> {
                    JsonObject root = new JsonObject();
                    JsonArray packs = new JsonArray();
                    for (QuestPackStorage.PackSummary summary : QuestPackStorage.list()) packs.add(summary.toJson());
                    root.add("packs", packs);
                    sendEditor(player, "list", true, "ok", "", GSON.toJson(root));
                }
                case "load" -> sendEditor(player, "load", true, "ok", "",
                        QuestPackStorage.load(packet.target).toJson());
                case "validate" -> {
                    // Both the success flag and the code follow the report's validity, and the
                    // full report JSON is sent either way.
                    QuestValidationReport report = QuestValidator.validate(QuestPackSnapshot.parse(packet.payload));
                    sendEditor(player, "validate", report.valid(), report.valid() ? "ok" : "validation",
                            report.summary(), GSON.toJson(report.toJson()));
                }
                case "save" -> {
                    // The revision the client sent is passed on as the expected revision. The
                    // reply payload is the stored snapshot's JSON when the result carries one;
                    // otherwise it is the validation report's JSON.
                    QuestPackStorage.SaveResult result = QuestPackStorage.save(
                            QuestPackSnapshot.parse(packet.payload), packet.revision);
                    String payload = result.snapshot() == null
                            ? GSON.toJson(result.validation().toJson()) : result.snapshot().toJson();
                    sendEditor(player, "save", result.success(), result.code(), result.message(), payload);
                }
                case "delete" -> {
                    QuestPackStorage.SaveResult result = QuestPackStorage.delete(packet.target, packet.revision);
                    sendEditor(player, "delete", result.success(), result.code(), result.message(), "");
                }
                case "import_preview" -> {
                    QuestImportAdapter adapter = QuestImportAdapterRegistry.find(packet.target).orElse(null);
                    if (adapter == null) {
                        sendEditor(player, "import_preview", false, "missing_adapter",
                                "Quest import adapter is not registered: " + packet.target, "");
                    } else if (!adapter.available()) {
                        sendEditor(player, "import_preview", false, "source_unavailable",
                                adapter.label() + " is not installed on this server.", "");
                    } else {
                        // An empty selection, from a blank payload, an empty array or an
                        // unreadable payload, asks the adapter for its full preview.
                        Set<String> selected = importSelection(packet.payload);
                        QuestImportPreview preview = selected.isEmpty()
                                ? adapter.preview() : adapter.preview(selected);
                        sendEditor(player, "import_preview", true, "ok", "", GSON.toJson(preview.toJson()));
                    }
                }
                case "import_catalog" -> {
                    QuestImportAdapter adapter = QuestImportAdapterRegistry.find(packet.target).orElse(null);
                    if (adapter == null) {
                        sendEditor(player, "import_catalog", false, "missing_adapter",
                                "Quest import adapter is not registered: " + packet.target, "");
                    } else if (!adapter.available()) {
                        sendEditor(player, "import_catalog", false, "source_unavailable",
                                adapter.label() + " is not installed on this server.", "");
                    } else {
                        JsonObject root = new JsonObject();
                        root.addProperty("adapter", adapter.id());
                        root.addProperty("label", adapter.label());
                        JsonArray entries = new JsonArray();
                        for (QuestImportEntry source : adapter.entries()) {
                            JsonObject entry = new JsonObject();
                            entry.addProperty("id", source.id());
                            entry.addProperty("category", source.category());
                            entry.addProperty("title", source.title());
                            entry.addProperty("description", source.description());
                            entries.add(entry);
                        }
                        root.add("entries", entries);
                        sendEditor(player, "import_catalog", true, "ok", "", GSON.toJson(root));
                    }
                }
                case "score_targets" -> sendEditor(player, "score_targets", true, "ok", "",
                        GSON.toJson(QuestScoreTargets.catalog(player.getServer())));
                case "catalog" -> {
                    JsonObject root = new JsonObject();
                    JsonArray quests = new JsonArray();
                    for (QuestDefinition quest : QuestRegistry.all()) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("id", quest.fullId());
                        entry.addProperty("title", quest.title());
                        entry.addProperty("description", quest.description());
                        // A quest whose pack is not found in the registry gets an empty chapter.
                        // Otherwise the chapter is read from the pack's "questIndex" entry for the
                        // quest's local id.
                        QuestPackSnapshot pack = QuestRegistry.pack(quest.packId()).orElse(null);
                        String chapter = "";
                        if (pack != null) {
                            JsonObject index = QuestJson.object(pack.pack(), "questIndex");
                            chapter = QuestJson.string(QuestJson.object(index, quest.id()), "chapter", "");
                        }
                        entry.addProperty("chapter", chapter);
                        JsonArray objectives = new JsonArray();
                        // The quest's objective tree is flattened here, so the catalog lists only
                        // leaf objectives.
                        appendObjectiveCatalog(quest.objectives(), objectives);
                        entry.add("objectives", objectives);
                        quests.add(entry);
                    }
                    root.add("quests", quests);
                    sendEditor(player, "catalog", true, "ok", "", GSON.toJson(root));
                }
                default -> sendEditor(player, packet.action, false, "invalid_action",
                        "Unknown quest editor action.", "");
            }
        } catch (Exception exception) {
            sendEditor(player, packet.action, false, "io", String.valueOf(exception.getMessage()), "");
        }
    }

    /**
     * On a cache miss the client class is loaded by name once and remembered, then the public
     * method is looked up. Where that class cannot be loaded, the `ReflectiveOperationException`
     * reaches `invokeClient`.
     */
    private static Method clientMethod(String name, Class<?>... parameterTypes)
            throws ReflectiveOperationException {
        String key = name + "#" + parameterTypes.length;
        Method cached = CLIENT_METHODS.get(key);
        if (cached != null) return cached;
        Class<?> type = clientClass;
        if (type == null) {
            type = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
            clientClass = type;
        }
        Method method = type.getMethod(name, parameterTypes);
        CLIENT_METHODS.put(key, method);
        return method;
    }

    /**
     * Calls a static client method with a null receiver. Reflection and runtime failures are
     * logged rather than thrown, so a packet handler never fails because of the client dispatch.
     */
    private static void invokeClient(String method, Class<?>[] parameterTypes, Object... args) {
        try {
            clientMethod(method, parameterTypes).invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            DochiGameEditorMod.log("quest client dispatch failed: " + method + ": " + exception);
        }
    }

    /**
     * Decoding also goes through this constructor, so received values are normalized too: " Save "
     * becomes "save". The payload is only null-guarded, never trimmed, so JSON whitespace
     * survives.
     */
    private record EditorRequestPacket(String action, String target, String revision, String payload) {
        EditorRequestPacket {
            action = clean(action).toLowerCase();
            target = clean(target);
            revision = clean(revision);
            payload = payload == null ? "" : payload;
        }
        /**
         * Fields are written in a fixed order, and `decode` must read them back in exactly that
         * order.
         */
        static void encode(EditorRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.action, MAX_ACTION); buffer.writeUtf(packet.target, MAX_TARGET);
            buffer.writeUtf(packet.revision, MAX_REVISION); buffer.writeUtf(packet.payload, MAX_PAYLOAD);
        }
        static EditorRequestPacket decode(FriendlyByteBuf buffer) {
            return new EditorRequestPacket(buffer.readUtf(MAX_ACTION), buffer.readUtf(MAX_TARGET),
                    buffer.readUtf(MAX_REVISION), buffer.readUtf(MAX_PAYLOAD));
        }
        /**
         * The sender is read inside the queued work, and `handleEditor` copes with a null sender
         * by sending nothing.
         */
        static void handle(EditorRequestPacket packet, Supplier<NetworkEvent.Context> supplier) {
            var context = supplier.get();
            context.enqueueWork(() -> QuestNetwork.handleEditor(context.getSender(), packet));
            context.setPacketHandled(true);
        }
    }

    /**
     * Unlike the request records, this one has no normalizing constructor. `encode` trims action,
     * code and message instead, and sends a null payload as "".
     */
    private record EditorResponsePacket(String action, boolean success, String code, String message,
                                        String payload) {
        static void encode(EditorResponsePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(clean(packet.action), MAX_ACTION); buffer.writeBoolean(packet.success);
            buffer.writeUtf(clean(packet.code), MAX_ACTION); buffer.writeUtf(clean(packet.message), MAX_MESSAGE);
            buffer.writeUtf(packet.payload == null ? "" : packet.payload, MAX_PAYLOAD);
        }
        static EditorResponsePacket decode(FriendlyByteBuf buffer) {
            return new EditorResponsePacket(buffer.readUtf(MAX_ACTION), buffer.readBoolean(),
                    buffer.readUtf(MAX_ACTION), buffer.readUtf(MAX_MESSAGE), buffer.readUtf(MAX_PAYLOAD));
        }
        /**
         * The class array must match the client method's signature exactly: `boolean.class` names
         * a primitive parameter, and reflection unboxes the record's boolean argument into it.
         */
        static void handle(EditorResponsePacket packet, Supplier<NetworkEvent.Context> supplier) {
            var context = supplier.get();
            context.enqueueWork(() -> QuestNetwork.invokeClient("receiveQuestEditorResponse",
                    new Class<?>[]{String.class, boolean.class, String.class, String.class, String.class},
                    packet.action, packet.success, packet.code, packet.message, packet.payload));
            context.setPacketHandled(true);
        }
    }

    /**
     * Normalized like the editor request: action trimmed and lower-cased, target trimmed, null
     * turned into "".
     */
    private record JournalRequestPacket(String action, String target) {
        JournalRequestPacket {
            action = clean(action).toLowerCase();
            target = clean(target);
        }
        static void encode(JournalRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.action, MAX_ACTION);
            buffer.writeUtf(packet.target, MAX_TARGET);
        }
        static JournalRequestPacket decode(FriendlyByteBuf buffer) {
            return new JournalRequestPacket(buffer.readUtf(MAX_ACTION), buffer.readUtf(MAX_TARGET));
        }
        /**
         * Packets without a sender are dropped. Every action except "close" adds the player to the
         * viewer set and answers with a fresh snapshot taken after the change, so the journal
         * shows the result at once. Unknown actions are silently ignored.
         */
        static void handle(JournalRequestPacket packet, Supplier<NetworkEvent.Context> supplier) {
            var context = supplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) return;
                switch (packet.action) {
                    case "open", "refresh" -> {
                        JOURNAL_VIEWERS.add(player.getUUID());
                        sendJournal(player);
                    }
                    case "track" -> {
                        JOURNAL_VIEWERS.add(player.getUUID());
                        QuestProgressService.track(player, packet.target);
                        sendJournal(player);
                    }
                    case "abandon" -> {
                        JOURNAL_VIEWERS.add(player.getUUID());
                        QuestProgressService.abandon(player, null, packet.target);
                        sendJournal(player);
                    }
                    case "accept" -> {
                        JOURNAL_VIEWERS.add(player.getUUID());
                        QuestProgressService.startFromJournal(player, packet.target);
                        sendJournal(player);
                    }
                    // Removes the player from the viewer set without a reply, so later progress
                    // changes stop pushing snapshots.
                    case "close" -> JOURNAL_VIEWERS.remove(player.getUUID());
                    default -> {
                    }
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record JournalSnapshotPacket(String payload) {
        static void encode(JournalSnapshotPacket packet, FriendlyByteBuf buffer) {
            // A null payload is sent as "{}", so the client always receives a JSON object text.
            buffer.writeUtf(packet.payload == null ? "{}" : packet.payload, MAX_PAYLOAD);
        }
        static JournalSnapshotPacket decode(FriendlyByteBuf buffer) {
            return new JournalSnapshotPacket(buffer.readUtf(MAX_PAYLOAD));
        }
        /**
         * Dispatches on the client to `receiveQuestJournal` with the raw JSON string.
         */
        static void handle(JournalSnapshotPacket packet, Supplier<NetworkEvent.Context> supplier) {
            var context = supplier.get();
            context.enqueueWork(() -> QuestNetwork.invokeClient("receiveQuestJournal",
                    new Class<?>[]{String.class}, packet.payload));
            context.setPacketHandled(true);
        }
    }

    /**
     * Null becomes "", otherwise leading and trailing whitespace is trimmed.
     */
    private static String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * Reads the `"selected"` array into trimmed, non-blank ids. The `LinkedHashSet` keeps
     * first-seen order and removes duplicates, so ["a", " a ", ""] yields {"a"}. If the payload is
     * not a JSON object, or an element cannot be read as a string, the exception is swallowed. The
     * ids collected before the failure are still returned, possibly none, which then means a full
     * preview.
     */
    private static Set<String> importSelection(String payload) {
        Set<String> out = new LinkedHashSet<>();
        if (payload == null || payload.isBlank()) return out;
        try {
            JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
            for (JsonElement element : QuestJson.array(root, "selected")) {
                String id = clean(element.getAsString());
                if (!id.isBlank()) out.add(id);
            }
        } catch (RuntimeException ignored) {}
        return out;
    }

    /**
     * Walks the tree depth-first: group nodes add nothing themselves but recurse into their
     * children in order. Each leaf adds its id and a plain-text title taken from its source
     * "title", with the id passed as the fallback.
     */
    private static void appendObjectiveCatalog(QuestDefinition.Objective objective, JsonArray out) {
        if (objective.group()) {
            objective.children().forEach(child -> appendObjectiveCatalog(child, out));
            return;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", objective.id());
        entry.addProperty("title", QuestJson.plainText(objective.source().get("title"), objective.id()));
        out.add(entry);
    }
}
