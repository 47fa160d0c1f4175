/*
 * Carries every message between the editor client and the server over one channel: dialogue and
 * shop editing, the shop runtime screen, currency snapshots, server-side JSON files, NPC basic
 * data and clones, and generic editor actions. Client code calls the static senders, which only
 * build and send a packet. Server handlers queue their work, resolve the target with findNpc,
 * check requireEditorPermission and the editor lock, call the storage classes, then answer with a
 * client-bound packet or a chat message. Client-bound handlers never reference client classes
 * directly; they call public static methods on a client class looked up by name through
 * clientMethod. register() must run on both sides before any send, because each packet's id is the
 * order of its registration, and strings travel as an int length followed by UTF-8 bytes with a
 * per-field cap.
 */
package net.pelrevel.dce.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.pelrevel.dce.core.api.ApplyBindingState;
import net.pelrevel.dce.core.api.ApplyBindingStateRegistry;
import net.pelrevel.dce.core.api.EditorActionRegistry;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.currency.BankBalanceStorage;
import net.pelrevel.dce.core.currency.BankerStorage;
import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyInventoryScanner;
import net.pelrevel.dce.core.currency.CurrencySnapshotFactory;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.pelrevel.dce.core.currency.PhysicalCurrencyItemFactory;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.pelrevel.dce.core.faction.FactionDialogueHoverInfo;
import net.pelrevel.dce.core.faction.FactionNetwork;
import net.pelrevel.dce.core.faction.FactionSettingsStorage;
import net.pelrevel.dce.core.faction.FactionViewTracker;
import net.pelrevel.dce.core.hud.HudComponentStorage;
import net.pelrevel.dce.core.item.DrmItemStackFactory;
import net.pelrevel.dce.core.item.ItemDefinitionIndex;
import net.pelrevel.dce.core.item.ItemEditorSettingsIndex;
import net.pelrevel.dce.core.item.TooltipTemplateDefinitionIndex;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.pelrevel.dce.core.runtime.EditorLockManager;
import net.pelrevel.dce.core.shop.NpcShopStorage;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.pelrevel.dce.core.shop.ShopRuntimeResult;
import net.pelrevel.dce.core.shop.ShopRuntimeStore;
import net.pelrevel.dce.core.shop.ShopRuntimeViewTracker;
import net.pelrevel.dce.core.shop.ShopTradeService;
import net.pelrevel.dce.core.stat.StatEquipmentEvents;
import net.pelrevel.dce.core.stat.StatSetIndex;
import net.pelrevel.dce.core.teleporter.TeleporterBindingStorage;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class DochiGameEditorNetwork {
    /**
     * Sent as the channel's version string, and both acceptance predicates compare with equals, so
     * each returns false for any other string and the two sides must carry the same value.
     */
    private static final String PROTOCOL = "13";
    /**
     * Used as the target id in every ApplyBindingState that teleporterBindingState builds.
     */
    private static final String TELEPORTER_APPLY_TARGET = "teleporter";
    /**
     * Used as the binding group in the same states; it holds the same text as the target id.
     */
    private static final String TELEPORTER_BINDING_GROUP = "teleporter";
    /**
     * Hard ceiling for every payload written by writeJsonString and read by readJsonString:
     * 2_097_152 is 2 × 1024 × 1024 bytes of UTF-8. Unlike the short-string fields, a longer JSON
     * body is never cut; writing throws IllegalArgumentException, and a read whose length prefix
     * exceeds it throws before the byte array is allocated.
     */
    private static final int MAX_SERVER_JSON_BYTES = 2_097_152;
    // Caps the balance and definition entries carried by one currency snapshot.
    private static final int MAX_CURRENCY_SNAPSHOT_ENTRIES = 256;
    /**
     * Per-player allowance shared by the two server JSON read paths: ServerJsonListRequestPacket
     * spends 4 units per request and ServerJsonLoadRequestPacket spends 1, keyed by the sender's
     * UUID. Saves and deletes never draw from it.
     */
    private static final ServerRequestBudget SERVER_JSON_READ_BUDGET = new ServerRequestBudget(5_000_000_000L, 20, 40L, 256);
    /**
     * Reflected client methods keyed as name + "#" + parameter count, for example
     * "receiveServerJsonList#2". Entries are added on the first successful lookup and never
     * removed; the concurrent map lets handlers on different threads read it without extra
     * locking.
     */
    private static final Map<String, Method> CLIENT_METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * One spawn anchor per player UUID, written by rememberCoreSpawnTarget and removed by
     * clearCoreSpawnTarget, which ReleaseEditorPacket also calls. spawnNpcBasic and spawnNpcClone
     * read it through requireCoreSpawnTarget and stop when no entry exists.
     */
    private static final Map<UUID, CoreSpawnTarget> CORE_SPAWN_TARGETS = new ConcurrentHashMap<>();
    /**
     * Request ids for server JSON loads and saves share this counter, and incrementAndGet makes
     * the first id 1. An id lives only on the sending client and comes back unchanged in
     * ServerJsonLoadResultPacket or ServerJsonSaveResultPacket, so answers can be paired with
     * requests.
     */
    private static final AtomicLong SERVER_JSON_REQUEST_IDS = new AtomicLong();
    /**
     * Separate sequence for acknowledged editor actions, so an action id and a JSON request id can
     * hold the same number; the two come back in different result packet types.
     */
    private static final AtomicLong EDITOR_ACTION_REQUEST_IDS = new AtomicLong();
    /**
     * Only clientMethod reads or writes it; the first call loads the class by name and later calls
     * reuse it.
     */
    private static Class<?> clientClass;
    /**
     * Guard for registerCoreEditorActions; it is read and written only inside synchronized static
     * methods of this class, so the registrations run once even when register is called from
     * several threads.
     */
    private static boolean coreEditorActionsRegistered;
    /**
     * Guard for register; it is set before any message is registered, so a second call returns at
     * once and packet ids are not handed out twice.
     */
    private static boolean networkRegistered;
    /**
     * The single channel for every packet below, under the resource id cobble_npc_core:main; its
     * version supplier and both acceptance checks all read PROTOCOL.
     */
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "main"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version)
    );
    /**
     * Next packet id. Each registerMessage call takes the current value and increments it, so the
     * first packet gets 0 and the order of calls in register fixes every id. Inserting a
     * registration between two existing ones shifts all later ids, and both sides must run the
     * same list.
     */
    private static int packetId;

    private DochiGameEditorNetwork() {
    }

    /**
     * Assigns ids in a fixed order and binds each packet class to its encoder, decoder, handler
     * and allowed direction. It must complete before any static sender or server-side opener is
     * used, since CHANNEL has no messages until then.
     */
    public static synchronized void register() {
        if (networkRegistered) {
            return;
        }
        // The flag is set before the registrations run, so a re-entrant or later call cannot
        // register the same classes a second time.
        networkRegistered = true;
        // Core actions are put into EditorActionRegistry first, so the handlers that action
        // packets dispatch to are present before those packets are registered.
        registerCoreEditorActions();
        // First registration, id 0. PLAY_TO_SERVER marks packets the client sends; PLAY_TO_CLIENT
        // marks the replies and screens the server pushes.
        CHANNEL.registerMessage(packetId++, RequestDialoguePacket.class, RequestDialoguePacket::encode, RequestDialoguePacket::decode, RequestDialoguePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, OpenDialoguePacket.class, OpenDialoguePacket::encode, OpenDialoguePacket::decode, OpenDialoguePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SaveDialoguePacket.class, SaveDialoguePacket::encode, SaveDialoguePacket::decode, SaveDialoguePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ClearDialoguePacket.class, ClearDialoguePacket::encode, ClearDialoguePacket::decode, ClearDialoguePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, OpenRuntimeDialoguePacket.class, OpenRuntimeDialoguePacket::encode, OpenRuntimeDialoguePacket::decode, OpenRuntimeDialoguePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestShopPacket.class, RequestShopPacket::encode, RequestShopPacket::decode, RequestShopPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, OpenShopEditorPacket.class, OpenShopEditorPacket::encode, OpenShopEditorPacket::decode, OpenShopEditorPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SaveShopPacket.class, SaveShopPacket::encode, SaveShopPacket::decode, SaveShopPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ClearShopPacket.class, ClearShopPacket::encode, ClearShopPacket::decode, ClearShopPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ReleaseEditorPacket.class, ReleaseEditorPacket::encode, ReleaseEditorPacket::decode, ReleaseEditorPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, RuntimeChoicePacket.class, RuntimeChoicePacket::encode, RuntimeChoicePacket::decode, RuntimeChoicePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, CloseRuntimeDialoguePacket.class, CloseRuntimeDialoguePacket::encode, CloseRuntimeDialoguePacket::decode, CloseRuntimeDialoguePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, OpenShopRuntimePacket.class, OpenShopRuntimePacket::encode, OpenShopRuntimePacket::decode, OpenShopRuntimePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, UpdateShopRuntimePacket.class, UpdateShopRuntimePacket::encode, UpdateShopRuntimePacket::decode, UpdateShopRuntimePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RefreshShopRuntimePacket.class, RefreshShopRuntimePacket::encode, RefreshShopRuntimePacket::decode, RefreshShopRuntimePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, BuyShopItemPacket.class, BuyShopItemPacket::encode, BuyShopItemPacket::decode, BuyShopItemPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, SellShopItemPacket.class, SellShopItemPacket::encode, SellShopItemPacket::decode, SellShopItemPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, CloseShopRuntimePacket.class, CloseShopRuntimePacket::encode, CloseShopRuntimePacket::decode, CloseShopRuntimePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, MoveInventorySlotPacket.class, MoveInventorySlotPacket::encode, MoveInventorySlotPacket::decode, MoveInventorySlotPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, CurrencySnapshotPacket.class, CurrencySnapshotPacket::encode, CurrencySnapshotPacket::decode, CurrencySnapshotPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestPhysicalCurrencyItemPacket.class, RequestPhysicalCurrencyItemPacket::encode, RequestPhysicalCurrencyItemPacket::decode, RequestPhysicalCurrencyItemPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ServerJsonListRequestPacket.class, ServerJsonListRequestPacket::encode, ServerJsonListRequestPacket::decode, ServerJsonListRequestPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ServerJsonListPacket.class, ServerJsonListPacket::encode, ServerJsonListPacket::decode, ServerJsonListPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ServerJsonLoadRequestPacket.class, ServerJsonLoadRequestPacket::encode, ServerJsonLoadRequestPacket::decode, ServerJsonLoadRequestPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ServerJsonLoadResultPacket.class, ServerJsonLoadResultPacket::encode, ServerJsonLoadResultPacket::decode, ServerJsonLoadResultPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ServerJsonDataPacket.class, ServerJsonDataPacket::encode, ServerJsonDataPacket::decode, ServerJsonDataPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ServerJsonSavePacket.class, ServerJsonSavePacket::encode, ServerJsonSavePacket::decode, ServerJsonSavePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ServerJsonSaveResultPacket.class, ServerJsonSaveResultPacket::encode, ServerJsonSaveResultPacket::decode, ServerJsonSaveResultPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ServerJsonDeletePacket.class, ServerJsonDeletePacket::encode, ServerJsonDeletePacket::decode, ServerJsonDeletePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, RequestNpcBasicPacket.class, RequestNpcBasicPacket::encode, RequestNpcBasicPacket::decode, RequestNpcBasicPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, NpcBasicDataPacket.class, NpcBasicDataPacket::encode, NpcBasicDataPacket::decode, NpcBasicDataPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SaveNpcBasicPacket.class, SaveNpcBasicPacket::encode, SaveNpcBasicPacket::decode, SaveNpcBasicPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, RequestNpcCloneListPacket.class, RequestNpcCloneListPacket::encode, RequestNpcCloneListPacket::decode, RequestNpcCloneListPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, NpcCloneListPacket.class, NpcCloneListPacket::encode, NpcCloneListPacket::decode, NpcCloneListPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, EditorActionPacket.class, EditorActionPacket::encode, EditorActionPacket::decode, EditorActionPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, RequestApplyBindingStatePacket.class, RequestApplyBindingStatePacket::encode, RequestApplyBindingStatePacket::decode, RequestApplyBindingStatePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ApplyBindingStatePacket.class, ApplyBindingStatePacket::encode, ApplyBindingStatePacket::decode, ApplyBindingStatePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, AcknowledgedEditorActionPacket.class, AcknowledgedEditorActionPacket::encode, AcknowledgedEditorActionPacket::decode, AcknowledgedEditorActionPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, EditorActionResultPacket.class, EditorActionResultPacket::encode, EditorActionResultPacket::decode, EditorActionResultPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        // Registered after the editor action packets, so its id follows
        // EditorActionResultPacket's; only BankActionPacket comes later.
        CHANNEL.registerMessage(packetId++, OpenDirectNpcEditorPacket.class, OpenDirectNpcEditorPacket::encode,
                OpenDirectNpcEditorPacket::decode, OpenDirectNpcEditorPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        // Last registration and so the highest id; packets appended after it leave every existing
        // id unchanged.
        CHANNEL.registerMessage(packetId++, BankActionPacket.class, BankActionPacket::encode, BankActionPacket::decode, BankActionPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Runs once, from register(), so core's own editor actions (NPC basics, item test give, active
     * stat set, faction catalog, teleporter binding) exist before any action packet can be
     * dispatched.
     */
    private static synchronized void registerCoreEditorActions() {
        if (coreEditorActionsRegistered) {
            return;
        }
        coreEditorActionsRegistered = true;
        // Each action is registered under an editor id and an action id. The context hands each
        // lambda the player, entity id and payload given to EditorActionRegistry.dispatch by the
        // two editor action packet handlers.
        EditorActionRegistry.register("npc_basic", "delete", context -> deleteNpcBasic(context.player(), context.entityId()));
        EditorActionRegistry.register("npc_basic", "clone", context -> cloneNpcBasic(context.player(), context.entityId(), context.payloadJson()));
        // spawn_npc uses neither the entity id nor the payload; the position comes only from the
        // sender's entry in CORE_SPAWN_TARGETS.
        EditorActionRegistry.register("npc_basic", "spawn_npc", context -> spawnNpcBasic(context.player()));
        // spawn_clone reads name and tab from the payload, then uses the same stored spawn
        // position as spawn_npc.
        EditorActionRegistry.register("npc_basic", "spawn_clone", context -> spawnNpcClone(context.player(), context.payloadJson()));
        // give_test needs only the player and a payload with an id field; no NPC lookup or editor
        // lock is involved.
        EditorActionRegistry.register("item_editor", "give_test", context -> giveDatabaseItem(context.player(), context.payloadJson()));
        // set_active changes the active stat set for the whole server, not just for the sender,
        // and refreshes every online player.
        EditorActionRegistry.register("stat_builder", "set_active", context -> setActiveStatSet(context.player(), context.payloadJson()));
        // apply_catalog receives only the payload. The lambda itself checks nothing; both packet
        // handlers that dispatch actions check edit permission first.
        EditorActionRegistry.register("faction", "apply_catalog", context -> applyFactionCatalog(context.payloadJson()));
        // Same action ids and provider naming as the bank's NPC binding (BankNetwork).
        EditorActionRegistry.register("teleporter", "apply_npc_binding", context -> applyTeleporterBinding(context.player(), context.entityId(), context.payloadJson()));
        // remove_npc_binding goes through the same lock path as apply_npc_binding, by way of
        // requireTeleporterNpc, but reads no payload.
        EditorActionRegistry.register("teleporter", "remove_npc_binding", context -> removeTeleporterBinding(context.player(), context.entityId()));
        // Registers the teleporter state provider under dochi_rpg_maker:teleporter in
        // ApplyBindingStateRegistry, whose snapshot results are sent for
        // RequestApplyBindingStatePacket and after every acknowledged editor action.
        ApplyBindingStateRegistry.register("dochi_rpg_maker:teleporter", DochiGameEditorNetwork::teleporterBindingState);
    }

    /**
     * Public entry with directOnly false, so a player aiming at nothing still gets the generic
     * dialogue editor.
     */
    public static boolean openDceEditor(ServerPlayer player, LivingEntity actor) {
        return openDceEditor(player, actor, false);
    }

    /**
     * Decides which editor screen to push: nothing when permission fails, the blank generic editor
     * when there is no actor, and for an actor either its direct editor or the dialogue and shop
     * editor. With directOnly true it returns false unless the actor exposes a direct editor id. A
     * true return means a packet was sent and, for an actor, the player now holds its editor lock.
     */
    static boolean openDceEditor(
            ServerPlayer player,
            LivingEntity actor,
            boolean directOnly
    ) {
        // Permission comes first; requireEditorPermission already messages the player when it
        // fails, so this method only returns false.
        if (player == null
                || !requireEditorPermission(player, "DCE editor")) {
            return false;
        }
        if (actor == null) {
            // Without an actor only the generic editor can be opened, never a direct NPC editor.
            if (directOnly) {
                return false;
            }
            // Entity id -1 tells the client there is no bound NPC; the two-argument packet
            // constructor adds ShopDocument.defaults() with the shop switched off.
            CHANNEL.send(
                    DochiPlayerPackets.PLAYER.with(() -> player),
                    new OpenDialoguePacket(-1, DialogueDocument.defaults())
            );
            return true;
        }
        // The actor is looked up again by id in the player's own level and compared by identity,
        // so an actor from another level, or one isCustomNpc does not accept, ends the call with
        // false and no message.
        if (findNpc(player, actor.getId()) != actor) {
            return false;
        }
        // Blank when the actor has no NPC extension or its extension names no direct editor.
        String directEditor = directNpcEditorId(actor);
        if (directOnly && directEditor.isBlank()) {
            return false;
        }
        // The lock is taken before any packet leaves; on failure acquireEditor has already named
        // the current owner to the player. On success the lock stays held until a save, clear or
        // release packet from this player lets it go.
        if (!acquireEditor(actor, player)) {
            return false;
        }
        sendNpcEditor(player, actor, directEditor);
        return true;
    }

    /**
     * Returns "" rather than null in every missing case, so callers can test it with isBlank
     * directly.
     */
    private static String directNpcEditorId(LivingEntity actor) {
        return NpcActorRegistry.extension(actor)
                .map(npc -> npc.access().directEditorId())
                .orElse("");
    }

    /**
     * A non-blank direct editor id wins: the client gets only the entity id and editor id, and no
     * dialogue or shop data is sent.
     */
    private static void sendNpcEditor(ServerPlayer player, LivingEntity actor, String directEditor) {
        if (!directEditor.isBlank()) {
            CHANNEL.send(
                    DochiPlayerPackets.PLAYER.with(() -> player),
                    new OpenDirectNpcEditorPacket(actor.getId(), directEditor)
            );
            return;
        }
        // Otherwise the client gets the stored dialogue, the stored shop and whether the NPC has a
        // shop at all, in one packet.
        CHANNEL.send(
                DochiPlayerPackets.PLAYER.with(() -> player),
                new OpenDialoguePacket(
                        actor.getId(),
                        DialogueStorage.load(actor),
                        NpcShopStorage.load(actor),
                        NpcShopStorage.hasShop(actor)
                )
        );
    }

    /**
     * Client-side sender that only wraps the id in a packet; NPC lookup, permission and locking
     * all happen in RequestDialoguePacket.handle on the server.
     */
    public static void requestDialogue(int entityId) {
        CHANNEL.sendToServer(new RequestDialoguePacket(entityId));
    }

    /**
     * Opens the generic editor on this client alone, with entity id -1, a null dialogue document
     * and the default shop switched off; no packet is sent and no lock is taken.
     */
    public static void openLocalEditor() {
        openClientDialogue(-1, null, ShopDocument.defaults(), false);
    }

    public static void saveDialogue(int entityId, DialogueDocument document) {
        // Empty source kind and path are stored as given; SaveDialoguePacket only replaces null
        // and trims whitespace.
        saveDialogue(entityId, document, "", "");
    }

    /**
     * The packet constructor turns backslashes in sourcePath into slashes and trims both values;
     * on the wire sourceKind is cut to 64 bytes and sourcePath to 1024.
     */
    public static void saveDialogue(int entityId, DialogueDocument document, String sourceKind, String sourcePath) {
        CHANNEL.sendToServer(new SaveDialoguePacket(entityId, document, sourceKind, sourcePath));
    }

    /**
     * Removes the NPC's dialogue on the server; the handler releases the editor lock afterwards,
     * just as a save does.
     */
    public static void clearDialogue(int entityId) {
        CHANNEL.sendToServer(new ClearDialoguePacket(entityId));
    }

    public static void requestShop(int entityId) {
        CHANNEL.sendToServer(new RequestShopPacket(entityId));
    }

    public static void saveShop(int entityId, ShopDocument document) {
        saveShop(entityId, document, "", "");
    }

    /**
     * Same normalization and byte limits as saveDialogue; the server stores the shop through
     * NpcShopStorage.save.
     */
    public static void saveShop(int entityId, ShopDocument document, String sourceKind, String sourcePath) {
        CHANNEL.sendToServer(new SaveShopPacket(entityId, document, sourceKind, sourcePath));
    }

    public static void clearShop(int entityId) {
        CHANNEL.sendToServer(new ClearShopPacket(entityId));
    }

    /**
     * Sent when the client leaves an editor; besides releasing the lock, the server handler drops
     * this player's stored spawn target.
     */
    public static void releaseEditor(int entityId) {
        CHANNEL.sendToServer(new ReleaseEditorPacket(entityId));
    }

    /**
     * One target is kept per player UUID until the next call replaces it or it is cleared. Both
     * spawn actions read it and refuse when there is none. The block y is stored as given,
     * so y = -12 stays -12.
     */
    public static void rememberCoreSpawnTarget(ServerPlayer player, BlockPos pos) {
        // A null player or position is ignored, leaving any earlier target in place.
        if (player == null || pos == null) {
            return;
        }
        // Only whole block coordinates are kept; the record's x() and z() add 0.5 when spawning,
        // so block (10, 64, -3) becomes the point (10.5, 64.0, -2.5).
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        CORE_SPAWN_TARGETS.put(player.getUUID(), new CoreSpawnTarget(x, y, z));
    }

    /**
     * Removing a missing entry is a no-op, so repeated clears are harmless.
     */
    public static void clearCoreSpawnTarget(ServerPlayer player) {
        if (player != null) {
            CORE_SPAWN_TARGETS.remove(player.getUUID());
        }
    }

    /**
     * The node name and choice index are sent as the client sees them and passed unchanged to
     * DialogueRuntimeManager.selectChoice on the server; the node name is cut to 256 bytes.
     */
    public static void selectRuntimeChoice(int entityId, String currentNode, int choiceIndex) {
        CHANNEL.sendToServer(new RuntimeChoicePacket(entityId, currentNode, choiceIndex));
    }

    /**
     * Shortest form: one item from the "bound" shop target.
     */
    public static void buyShopItem(int entityId, int itemIndex) {
        buyShopItem(entityId, itemIndex, 1, "bound");
    }

    public static void buyShopItem(int entityId, int itemIndex, int quantity) {
        buyShopItem(entityId, itemIndex, quantity, "bound");
    }

    /**
     * The quantity is sent as given; unlike SellShopItemPacket, the buy packet constructor does
     * not clamp it. A null or blank target becomes "bound".
     */
    public static void buyShopItem(int entityId, int itemIndex, int quantity, String shopTarget) {
        CHANNEL.sendToServer(new BuyShopItemPacket(entityId, itemIndex, quantity, shopTarget));
    }

    /**
     * Asks the server to resend the shop state; the handler first checks
     * ShopRuntimeViewTracker.authorizeRefresh and stays silent if refused.
     */
    public static void refreshShopRuntime(int entityId, String shopTarget) {
        CHANNEL.sendToServer(new RefreshShopRuntimePacket(entityId, shopTarget));
    }

    /**
     * Only unregisters the view on the server; there is no reply.
     */
    public static void closeShopRuntime(int entityId, String shopTarget) {
        CHANNEL.sendToServer(new CloseShopRuntimePacket(entityId, shopTarget));
    }

    /**
     * The packet constructor clamps quantity to 1..999999, both here and again when the server
     * decodes it, so 0 becomes 1.
     */
    public static void sellShopItem(int entityId, int sellItemIndex, int slotIndex, int quantity, String shopTarget) {
        CHANNEL.sendToServer(new SellShopItemPacket(entityId, sellItemIndex, slotIndex, quantity, shopTarget));
    }

    /**
     * Indices are sent raw; the server accepts only 0..35 and silently ignores anything else.
     */
    public static void moveInventorySlot(int fromSlot, int toSlot) {
        CHANNEL.sendToServer(new MoveInventorySlotPacket(fromSlot, toSlot));
    }

    /**
     * A negative amount becomes 0 in the packet constructor, and the server then raises it to at
     * least 1, so -5 ends as a 1-unit action.
     */
    public static void bankAction(int entityId, String action, String currencyId, long amount) {
        CHANNEL.sendToServer(new BankActionPacket(entityId, action, currencyId, amount));
    }

    /**
     * The server hands out one physical item for the currency, and only to players who pass
     * canEdit.
     */
    public static void requestPhysicalCurrencyItem(String currencyId) {
        CHANNEL.sendToServer(new RequestPhysicalCurrencyItemPacket(currencyId));
    }

    /**
     * No request id: the reply is a ServerJsonListPacket for the same kind, and a request refused
     * by permission or by the read budget gets no reply packet.
     */
    public static void requestServerJsonList(String kind) {
        CHANNEL.sendToServer(new ServerJsonListRequestPacket(kind));
    }

    /**
     * Returns the id so the caller can match the later ServerJsonLoadResultPacket, which echoes it
     * along with kind and path. Ids start at 1 and only grow.
     */
    public static long requestServerJsonLoad(String kind, String path) {
        long requestId = SERVER_JSON_REQUEST_IDS.incrementAndGet();
        CHANNEL.sendToServer(new ServerJsonLoadRequestPacket(requestId, kind, path));
        return requestId;
    }

    /**
     * Same id scheme as loads and drawn from the same counter, so a load and a save never share an
     * id on one client. The json is capped at 2 MiB, and writeJsonString throws for anything
     * longer.
     */
    public static long saveServerJson(String kind, String path, String json) {
        long requestId = SERVER_JSON_REQUEST_IDS.incrementAndGet();
        CHANNEL.sendToServer(new ServerJsonSavePacket(requestId, kind, path, json));
        return requestId;
    }

    /**
     * No id and no result packet: success shows up as a refreshed ServerJsonListPacket, and both
     * outcomes as chat messages.
     */
    public static void deleteServerJson(String kind, String path) {
        CHANNEL.sendToServer(new ServerJsonDeletePacket(kind, path));
    }

    /**
     * The server takes the editor lock and replies with NpcBasicDataPacket; a lock held by someone
     * else yields only a chat message.
     */
    public static void requestNpcBasic(int entityId) {
        CHANNEL.sendToServer(new RequestNpcBasicPacket(entityId));
    }

    public static void requestNpcCloneList() {
        CHANNEL.sendToServer(new RequestNpcCloneListPacket());
    }

    /**
     * The json travels through writeJsonString, so its size limit is 2 MiB; the server parses it
     * as an object.
     */
    public static void saveNpcBasic(int entityId, String json) {
        CHANNEL.sendToServer(new SaveNpcBasicPacket(entityId, json));
    }

    /**
     * Fire-and-forget: the server reports unknown actions and failures only in chat.
     * editorActionAcknowledged is the form that gets a result back.
     */
    public static void editorAction(String editorId, int entityId, String actionId, String payloadJson) {
        CHANNEL.sendToServer(new EditorActionPacket(editorId, entityId, actionId, payloadJson));
    }

    /**
     * The reply lists the binding states collected by ApplyBindingStateRegistry.snapshot for this
     * entity.
     */
    public static void requestApplyBindingState(int entityId) {
        CHANNEL.sendToServer(new RequestApplyBindingStatePacket(entityId));
    }

    /**
     * Returns the request id; the server answers any non-null sender with an
     * EditorActionResultPacket carrying it, whether the action ran, failed or was refused.
     */
    public static long editorActionAcknowledged(String editorId, int entityId, String actionId, String targetId,
                                                String payloadJson) {
        long requestId = EDITOR_ACTION_REQUEST_IDS.incrementAndGet();
        CHANNEL.sendToServer(new AcknowledgedEditorActionPacket(requestId, editorId, entityId, actionId, targetId, payloadJson));
        return requestId;
    }

    /**
     * Pushes a dialogue screen for play rather than editing; no permission or lock is involved.
     */
    public static void openRuntimeDialogue(ServerPlayer player, int entityId, DialogueDocument document) {
        if (player == null || document == null) {
            return;
        }
        // findNpc may return null here, for example when the id is not an NPC in the player's
        // level; the hover info is built from whatever it returns.
        FactionDialogueHoverInfo factionHover = FactionDialogueHoverInfo.create(player, findNpc(player, entityId));
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new OpenRuntimeDialoguePacket(entityId, document, factionHover));
    }

    public static void closeRuntimeDialogue(ServerPlayer player) {
        if (player != null) {
            CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new CloseRuntimeDialoguePacket());
        }
    }

    /**
     * Shortcut with the "bound" target.
     */
    public static void openShopRuntime(ServerPlayer player, int entityId, ShopDocument document) {
        openShopRuntime(player, entityId, document, "bound");
    }

    /**
     * Opens the shop for play. The view is registered with ShopRuntimeViewTracker before anything
     * is sent, and a refused registration ends the call with a chat message, so every screen
     * opened here has a tracker entry.
     */
    public static void openShopRuntime(ServerPlayer player, int entityId, ShopDocument document, String shopTarget) {
        if (player == null || document == null) {
            return;
        }
        if (!ShopRuntimeViewTracker.register(player, entityId, shopTarget, document)) {
            player.displayClientMessage(DochiGameEditorText.literal("[system] shop is too far away or no longer available."), false);
            return;
        }
        // Full snapshot with flashing off, so opening a shop sends balances without marking them
        // as changed.
        CurrencySnapshot snapshot = currencySnapshot(player);
        // "" whenever the shop names no GUI file or the file cannot be loaded.
        String runtimeGuiJson = loadRuntimeShopGuiJson(document);
        // Restock time is computed for this player and document and clamped to at least 0 inside
        // the packet.
        long serverGameTime = ShopRuntimeStore.restockTime(player, document);
        // The sixth argument, false, is flashCurrencyChanges.
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new OpenShopRuntimePacket(
                entityId,
                document,
                shopTarget,
                snapshot.balances(),
                snapshot.definitions(),
                false,
                runtimeGuiJson,
                serverGameTime
        ));
    }

    /**
     * Sends only the document, target and restock time; no currency balances go with it, so the
     * client HUD keeps its last values until a separate currency sync arrives.
     */
    public static void sendShopRuntimeUpdate(ServerPlayer player, int entityId, ShopDocument document, String shopTarget) {
        if (player == null || document == null) {
            return;
        }
        long serverGameTime = ShopRuntimeStore.restockTime(player, document);
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new UpdateShopRuntimePacket(entityId, document, shopTarget, serverGameTime));
    }

    /**
     * Finds the GUI file named in the shop document and returns its contents, or "" when none is
     * set or loading fails.
     */
    private static String loadRuntimeShopGuiJson(ShopDocument document) {
        if (document == null) {
            return "";
        }
        // The three keys are read in the order guiJsonPath, guiOffset, guiJsonFileName; the first
        // non-blank one wins, trimmed.
        JsonObject gui = ShopDocument.object(document.root(), "shopDefaultGui");
        String raw = firstNonBlankValue(
                ShopDocument.string(gui, "guiJsonPath", ""),
                ShopDocument.string(gui, "guiOffset", ""),
                ShopDocument.string(gui, "guiJsonFileName", "")
        );
        if (raw.isBlank()) {
            return "";
        }
        try {
            // The path is cleaned by normalizeRuntimeGuiPath and loaded under the "gui" kind.
            return ServerJsonStorage.load("gui", normalizeRuntimeGuiPath(raw));
        } catch (IOException | RuntimeException ignored) {
            // Both IO and runtime failures give "", so a missing or unreadable GUI file opens the
            // shop without a custom layout instead of failing the open.
            return "";
        }
    }

    /**
     * Turns a display or stored path into one relative to the gui kind. Example: "
     * /config/dochi_rpg_maker/gui/shop/main.json" is trimmed, loses its leading slash and then the
     * display prefix, giving "shop/main.json". Each prefix is stripped at most once and in this
     * order, so "gui\\a.json" becomes "gui/a.json" and then "a.json".
     */
    private static String normalizeRuntimeGuiPath(String raw) {
        String clean = raw == null ? "" : raw.trim().replace('\\', '/');
        // Every leading slash goes, so "//a.json" becomes "a.json".
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        String displayPrefix = "config/dochi_rpg_maker/gui/";
        if (clean.startsWith(displayPrefix)) {
            clean = clean.substring(displayPrefix.length());
        }
        String legacyPrefix = "dochi_rpg_maker/gui/";
        if (clean.startsWith(legacyPrefix)) {
            clean = clean.substring(legacyPrefix.length());
        }
        if (clean.startsWith("gui/")) {
            clean = clean.substring("gui/".length());
        }
        return clean;
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed, or "" when all are
     * empty.
     */
    private static String firstNonBlankValue(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Balances only, with flashing on; definitions are not sent.
     */
    public static void sendCurrencySnapshot(ServerPlayer player) {
        sendCurrencyBalanceSync(player, true);
    }

    public static void sendCurrencySnapshot(ServerPlayer player, boolean flashChanges) {
        sendCurrencyBalanceSync(player, flashChanges);
    }

    /**
     * Balances and definitions together, then the HUD layout; flashing is off by default.
     */
    public static void sendCurrencyFullSync(ServerPlayer player) {
        sendCurrencyFullSync(player, false);
    }

    public static void sendCurrencyFullSync(ServerPlayer player, boolean flashChanges) {
        // The snapshot packet goes first and the layout JSON second, as two separate packets.
        sendCurrencySnapshotPacket(player, CurrencySnapshotFactory.full(player, flashChanges));
        sendCurrencyHudLayoutSync(player);
    }

    public static void sendCurrencyBalanceSync(ServerPlayer player) {
        sendCurrencyBalanceSync(player, true);
    }

    public static void sendCurrencyBalanceSync(ServerPlayer player, boolean flashChanges) {
        // A null player returns before the factory is asked for a snapshot.
        if (player == null) {
            return;
        }
        sendCurrencySnapshotPacket(player, CurrencySnapshotFactory.balances(player, flashChanges));
    }

    public static void sendCurrencyDefinitionSync(ServerPlayer player) {
        // Definitions do not depend on a player, so the factory is called without one; flashing is
        // off.
        sendCurrencySnapshotPacket(player, CurrencySnapshotFactory.definitions(false));
    }

    /**
     * Used only by openShopRuntime, which embeds the result in its own packet instead of sending a
     * CurrencySnapshotPacket.
     */
    private static CurrencySnapshot currencySnapshot(ServerPlayer player) {
        return currencySnapshot(CurrencySnapshotFactory.full(player, false));
    }

    private static void sendCurrencySnapshotPacket(ServerPlayer player, CurrencySnapshotFactory.Snapshot snapshot) {
        // A null snapshot from the factory means nothing is sent.
        if (player == null || snapshot == null) {
            return;
        }
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new CurrencySnapshotPacket(currencySnapshot(snapshot)));
    }

    private static CurrencySnapshot currencySnapshot(CurrencySnapshotFactory.Snapshot snapshot) {
        // Copies the factory snapshot into the local record, keeping both included flags, so a
        // balances-only snapshot stays balances-only on the wire.
        return new CurrencySnapshot(
                snapshot.balances(),
                snapshot.balancesIncluded(),
                snapshot.definitions(),
                snapshot.definitionsIncluded(),
                snapshot.flashChanges()
        );
    }

    private static void sendCurrencyDefinitionSyncToOnlinePlayers(ServerPlayer anchor) {
        // Sends fresh definitions to every online player after a currency file changes; see
        // forOnlinePlayers for the fallback when no list is available.
        forOnlinePlayers(anchor, DochiGameEditorNetwork::sendCurrencyDefinitionSync);
    }

    private static void sendCurrencyHudLayoutSyncToOnlinePlayers(ServerPlayer anchor) {
        // Sends the active HUD layout to every online player after a HUD file changes.
        forOnlinePlayers(anchor, DochiGameEditorNetwork::sendCurrencyHudLayoutSync);
    }

    /**
     * Sends the active HUD layout JSON to one player as a ServerJsonDataPacket of kind
     * currency_hud_layout.
     */
    public static void sendCurrencyHudLayoutSync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Any load or send failure inside is swallowed, so a missing layout file sends nothing and
        // does not disturb the caller.
        try {
            // The root is configured for this player's server before editorRoot is read.
            syncServerRoot(player);
            // The file name is the active HUD set chosen by HudComponentStorage, not a fixed path.
            String path = HudComponentStorage.activeSetName(DochiEditorPaths.editorRoot());
            String json = ServerJsonStorage.load("currency_hud_layout", path);
            CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new ServerJsonDataPacket("currency_hud_layout", path, json));
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Runs the action for every online player of the anchor's server. When the server is null or
     * its list is empty, the action runs once for the anchor alone, so it always runs at least
     * once for a non-null anchor.
     */
    private static void forOnlinePlayers(ServerPlayer anchor, Consumer<ServerPlayer> action) {
        if (anchor == null || action == null) {
            return;
        }
        boolean sent = false;
        if (anchor.getServer() != null) {
            for (ServerPlayer player : anchor.getServer().getPlayerList().getPlayers()) {
                action.accept(player);
                sent = true;
            }
        }
        if (!sent) {
            action.accept(anchor);
        }
    }

    private static void refreshOnlineStatItems(ServerPlayer anchor) {
        // Reuses the login hook to recompute stat items for everyone after stat or item
        // definitions change.
        forOnlinePlayers(anchor, StatEquipmentEvents::onLogin);
    }

    /**
     * broadcastChanges runs on inventoryMenu, and on containerMenu only when that is a different object. The
     * same object is never updated twice.
     */
    private static void syncPlayerInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Marks the inventory changed before either menu broadcasts.
        player.getInventory().setChanged();
        if (player.inventoryMenu != null) {
            player.inventoryMenu.broadcastChanges();
        }
        if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Searches only the player's current level. Returns null for a null player, an id with no
     * entity there, or an entity that is not a LivingEntity accepted by isCustomNpc.
     */
    private static LivingEntity findNpc(ServerPlayer player, int entityId) {
        if (player == null) {
            return null;
        }
        // The lookup uses the entity's network id and searches only the player's own server level.
        Entity entity = player.serverLevel().getEntity(entityId);
        // The pattern match keeps the cast and the NPC check in one expression; any other entity
        // type yields null.
        return entity instanceof LivingEntity living && DochiGameEditorUtil.isCustomNpc(living) ? living : null;
    }


    /**
     * Binds a teleporter file to an NPC. Steps run in order: lock, payload, kind, path, load,
     * parse, bind. Every failure throws before bind, so an invalid or missing file is never bound,
     * and the exception message reaches the player through the editor action handlers.
     */
    private static void applyTeleporterBinding(ServerPlayer sender, int entityId, String payloadJson) throws IOException {
        LivingEntity npc = requireTeleporterNpc(sender, entityId);
        JsonObject payload = parseEditorActionPayload(payloadJson);
        // An empty serverJsonKind is accepted; any value other than teleporter_set is refused.
        String sourceKind = jsonString(payload, "serverJsonKind");
        if (!sourceKind.isBlank() && !"teleporter_set".equals(sourceKind)) {
            throw new IOException("invalid teleporter JSON kind");
        }
        // The path is normalized by TeleporterBindingStorage before the blank check, so a path
        // that normalizes to "" is refused.
        String path = TeleporterBindingStorage.normalize(jsonString(payload, "path"));
        if (path.isBlank()) {
            throw new IOException("invalid teleporter JSON path");
        }
        // Loading throws IOException for a file ServerJsonStorage cannot read, which ends the
        // action.
        String json = ServerJsonStorage.load("teleporter_set", path);
        // The file must also parse as a runtime teleporter document; a null result counts as
        // invalid.
        if (TeleporterDocument.fromRuntimeJson(json) == null) {
            throw new IOException("invalid teleporter JSON document");
        }
        // The lock taken in requireTeleporterNpc is not released here, so the player keeps editing
        // the NPC.
        TeleporterBindingStorage.bind(npc, path);
    }

    /**
     * Gives the sender one item built from an item definition id, for testing.
     */
    private static void giveDatabaseItem(ServerPlayer player, String payloadJson) {
        if (player == null) {
            throw new IllegalArgumentException("Player is required.");
        }
        // A null payload is parsed as "", which is not a JSON object and so never reaches the id
        // lookup.
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "" : payloadJson);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("Item test payload is not an object.");
        }
        // A missing id becomes "" and goes on to the factory unchanged.
        String id = parsed.getAsJsonObject().has("id") ? parsed.getAsJsonObject().get("id").getAsString() : "";
        // The item index is reloaded on every call, before the stack is created.
        ItemDefinitionIndex.reload();
        ItemStack stack = DrmItemStackFactory.create(id, 1);
        // An empty stack means the id matched no definition; the exception message carries the id
        // back to the player.
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Unknown DRM item definition: " + id);
        }
        // When insertStack reports no room, the same stack is dropped at the player's position
        // instead.
        if (!ShopInventoryService.insertStack(player, stack)) {
            player.drop(stack, false);
        }
        player.displayClientMessage(DochiGameEditorText.translatable("dochi.item_editor.status.test_given"), false);
    }

    /**
     * Makes one stat set active server-wide and re-applies stat equipment for every online player.
     */
    private static void setActiveStatSet(ServerPlayer player, String payloadJson) throws IOException {
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "" : payloadJson);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("Stat set payload is not an object.");
        }
        // A missing id becomes "" and is passed to setActive unchanged.
        String id = parsed.getAsJsonObject().has("id") ? parsed.getAsJsonObject().get("id").getAsString() : "";
        StatSetIndex.reload();
        StatSetIndex.setActive(id);
        // With no player or no server the active set still changes, but nobody is refreshed and no
        // message is sent.
        if (player != null && player.getServer() != null) {
            for (ServerPlayer online : player.getServer().getPlayerList().getPlayers()) {
                StatEquipmentEvents.onLogin(online);
            }
        }
        if (player != null) {
            player.displayClientMessage(DochiGameEditorText.translatable("dochi.stat_builder.status.active_set"), false);
        }
    }

    /**
     * Replaces the global faction catalog from a payload object that holds a factions array.
     */
    private static void applyFactionCatalog(String payloadJson) {
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "" : payloadJson);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("Faction apply payload is not an object.");
        }
        JsonElement factions = parsed.getAsJsonObject().get("factions");
        if (factions == null || !factions.isJsonArray()) {
            throw new IllegalArgumentException("Faction apply payload has no faction catalog.");
        }
        JsonArray catalog = factions.getAsJsonArray();
        // More than 4096 entries is refused before anything is applied; exactly 4096 is allowed.
        if (catalog.size() > 4_096) {
            throw new IllegalArgumentException("Faction catalog exceeds 4096 entries.");
        }
        // The array is passed whole to NpcBasicDataBridge; no per-entry checks happen here.
        NpcBasicDataBridge.applyGlobalFactions(catalog);
    }

    private static void removeTeleporterBinding(ServerPlayer sender, int entityId) {
        // Lock checks run first; the binding is cleared only when requireTeleporterNpc returns
        // without throwing.
        TeleporterBindingStorage.clear(requireTeleporterNpc(sender, entityId));
    }

    /**
     * Returns the NPC only if it exists and the sender already holds or can take its lock. Both
     * failures throw, so the calling action stops there.
     */
    private static LivingEntity requireTeleporterNpc(ServerPlayer sender, int entityId) {
        LivingEntity npc = findNpc(sender, entityId);
        if (npc == null) {
            throw new IllegalArgumentException("teleporter target is not a CustomNPCs NPC");
        }
        if (!ownsOrAcquireEditor(npc, sender)) {
            throw new IllegalStateException("teleporter target is locked by another editor");
        }
        return npc;
    }

    /**
     * Reports whether an NPC has a teleporter file bound. A blank path gives a single none state;
     * otherwise one applied state with kind teleporter_set, the bound path and an empty display
     * name. Either way the list has exactly one entry.
     */
    private static List<ApplyBindingState> teleporterBindingState(ServerPlayer player, int entityId) {
        LivingEntity npc = findNpc(player, entityId);
        String path = TeleporterBindingStorage.path(npc);
        if (path.isBlank()) {
            return List.of(ApplyBindingState.none(TELEPORTER_APPLY_TARGET, TELEPORTER_BINDING_GROUP));
        }
        return List.of(new ApplyBindingState(
                TELEPORTER_APPLY_TARGET,
                TELEPORTER_BINDING_GROUP,
                true,
                "teleporter_set",
                path,
                ""
        ));
    }

    private static JsonObject parseEditorActionPayload(String payloadJson) {
        // A null or blank payload becomes "{}", so an empty payload counts as an empty object; any
        // other non-object throws.
        JsonElement parsed = JsonParser.parseString(payloadJson == null || payloadJson.isBlank() ? "{}" : payloadJson);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("editor action payload must be a JSON object");
        }
        return parsed.getAsJsonObject();
    }

    /**
     * Missing keys, JSON null, arrays and objects all give ""; primitives come back trimmed, so
     * the number 5 gives "5".
     */
    private static String jsonString(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString().trim();
    }

    /**
     * Deletes an NPC after the same target and lock checks as the editors.
     */
    private static void deleteNpcBasic(ServerPlayer sender, int entityId) {
        LivingEntity npc = findNpc(sender, entityId);
        if (sender == null || npc == null) {
            if (sender != null) {
                sender.displayClientMessage(DochiGameEditorText.literal("[system] delete target is not a CustomNPCs NPC."), false);
            }
            return;
        }
        // The player must hold or take the lock; a lock owned by someone else ends the call after
        // ownsOrAcquireEditor names the owner.
        if (!ownsOrAcquireEditor(npc, sender)) {
            return;
        }
        // Release comes before discard, so the lock is dropped while the entity still exists.
        EditorLockManager.release(npc, sender);
        npc.discard();
        sender.displayClientMessage(DochiGameEditorText.literal("NPC deleted."), false);
    }

    /**
     * Saves the NPC's full NBT as a named clone in one of ten tabs, through a clone controller
     * found by class name.
     */
    private static void cloneNpcBasic(ServerPlayer sender, int entityId, String payloadJson) throws ReflectiveOperationException {
        LivingEntity npc = findNpc(sender, entityId);
        if (sender == null || npc == null) {
            if (sender != null) {
                sender.displayClientMessage(DochiGameEditorText.literal("[system] clone target is not a CustomNPCs NPC."), false);
            }
            return;
        }
        if (!ownsOrAcquireEditor(npc, sender)) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        // When save returns false, the action stops before the clone controller is touched.
        if (!npc.save(tag)) {
            sender.displayClientMessage(DochiGameEditorText.literal("[system] CustomNPCs clone failed: NPC NBT could not be saved."), false);
            return;
        }
        // The controller class is resolved at call time; if it is absent, ClassNotFoundException
        // propagates and the editor action handler reports it.
        Class<?> controllerClass = Class.forName("noppes.npcs.controllers.ServerCloneController");
        Field instanceField = controllerClass.getField("Instance");
        // Instance is a static field; a null value is reported to the player without throwing.
        Object controller = instanceField.get(null);
        if (controller == null) {
            sender.displayClientMessage(DochiGameEditorText.literal("[system] CustomNPCs clone controller is not ready."), false);
            return;
        }
        // addClone is looked up as a public method first and then as a declared one; see
        // findDeclaredOrPublicMethod.
        Method addClone = findDeclaredOrPublicMethod(controllerClass, "addClone", CompoundTag.class, String.class, int.class);
        // The name is sanitized because it becomes a stored clone name; the tab stays in the 1..10
        // range the player sees.
        CloneRequest request = cloneRequest(npc, entityId, payloadJson, true);
        // Converts the player's tab 1..10 into the controller's 0..9: tab 1 becomes 0 and tab 10
        // becomes 9, and the clamp keeps the result in 0..9 for any input.
        int internalTab = Math.max(0, Math.min(9, request.tab() - 1));
        Object result = addClone.invoke(controller, tag, request.name(), internalTab);
        // Whatever addClone returns, turned into text, is reported as the saved name; a null
        // return falls back to the requested name.
        String savedName = result == null ? request.name() : result.toString();
        sender.displayClientMessage(DochiGameEditorText.literal("CustomNPCs clone saved: " + savedName + " / tab " + request.tab()), false);
    }

    /**
     * Summons a default NPC at the sender's stored spawn target, then sends its basic data when
     * the sender can lock it.
     */
    private static void spawnNpcBasic(ServerPlayer sender) throws ReflectiveOperationException {
        if (sender == null) {
            return;
        }
        // NpcAPI is resolved by name and Instance() is called statically; a missing class or
        // method throws out to the action handler.
        Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
        Object api = apiClass.getMethod("Instance").invoke(null);
        if (api == null) {
            sender.displayClientMessage(DochiGameEditorText.literal("[system] CustomNPCs API is not ready."), false);
            return;
        }
        Method spawn = findDeclaredOrPublicMethod(apiClass, "spawnNPC", Level.class, int.class, int.class, int.class);
        // The target is checked after the API lookups, so a missing API is reported before a
        // missing target.
        CoreSpawnTarget target = requireCoreSpawnTarget(sender);
        if (target == null) {
            return;
        }
        // spawnNPC receives whole block coordinates; placeSpawnedEntity then moves the entity to
        // the centred position.
        Object spawned = spawn.invoke(api, sender.serverLevel(), target.blockX(), target.blockY(), target.blockZ());
        // Unwraps the API object into a game entity, or null when that is not possible.
        Entity spawnedEntity = mcEntityFromApiEntity(spawned);
        if (spawnedEntity != null) {
            placeSpawnedEntity(spawnedEntity, target, sender);
        }
        // Only a living custom NPC whose lock the sender can take is followed by an
        // NpcBasicDataPacket for it; a failed lock already produced the owner message.
        if (spawnedEntity instanceof LivingEntity living && DochiGameEditorUtil.isCustomNpc(living) && acquireEditor(living, sender)) {
            CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(living.getId(), NpcBasicDataBridge.read(living).toString()));
        }
        // The message depends only on the API result, so an NPC that spawned but could not be
        // unwrapped still reports success.
        sender.displayClientMessage(DochiGameEditorText.literal(spawned == null ? "[system] CustomNPCs NPC summon failed." : "CustomNPCs NPC summoned."), false);
    }

    /**
     * Summons a saved clone by name and tab at the sender's stored target.
     */
    private static void spawnNpcClone(ServerPlayer sender, String payloadJson) throws ReflectiveOperationException {
        if (sender == null) {
            return;
        }
        // No NPC, id -1 and sanitizing off: a payload name is only trimmed, and without a usable
        // name the default comes from cloneName for id -1.
        CloneRequest request = cloneRequest(null, -1, payloadJson, false);
        Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
        Object api = apiClass.getMethod("Instance").invoke(null);
        if (api == null) {
            sender.displayClientMessage(DochiGameEditorText.literal("[system] CustomNPCs API is not ready."), false);
            return;
        }
        // Gets the world wrapper for the sender's level; a null result is reported and stops the
        // spawn.
        Method getWorld = findDeclaredOrPublicMethod(apiClass, "getIWorld", ServerLevel.class);
        Object world = getWorld.invoke(api, sender.serverLevel());
        if (world == null) {
            sender.displayClientMessage(DochiGameEditorText.literal("[system] CustomNPCs world API is not ready."), false);
            return;
        }
        Class<?> worldClass = Class.forName("noppes.npcs.api.IWorld");
        // spawnClone takes x, y and z as doubles, then the tab and the name.
        Method spawnClone = findDeclaredOrPublicMethod(worldClass, "spawnClone", double.class, double.class, double.class, int.class, String.class);
        CoreSpawnTarget target = requireCoreSpawnTarget(sender);
        if (target == null) {
            return;
        }
        // Same tab conversion as cloneNpcBasic: player tab 3 is internal tab 2.
        int internalTab = Math.max(0, Math.min(9, request.tab() - 1));
        // Unlike spawnNPC, this call receives the centred coordinates directly; placeSpawnedEntity
        // then sets the same position again with the player's yaw.
        Object spawned = spawnClone.invoke(world, target.x(), target.y(), target.z(), internalTab, request.name());
        Entity spawnedEntity = mcEntityFromApiEntity(spawned);
        if (spawnedEntity != null) {
            placeSpawnedEntity(spawnedEntity, target, sender);
        }
        if (spawnedEntity instanceof LivingEntity living && DochiGameEditorUtil.isCustomNpc(living) && acquireEditor(living, sender)) {
            CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(living.getId(), NpcBasicDataBridge.read(living).toString()));
        }
        sender.displayClientMessage(DochiGameEditorText.literal(spawned == null
                ? "[system] CustomNPCs clone summon failed: " + request.name() + " / tab " + request.tab()
                : "CustomNPCs clone summoned: " + request.name() + " / tab " + request.tab()), false);
    }

    /**
     * Lists every saved clone as "tab\tname" strings with tab 1..10, sorted by tab number and then
     * by name ignoring case.
     */
    private static List<String> cloneEntries() throws ReflectiveOperationException {
        Class<?> controllerClass = Class.forName("noppes.npcs.controllers.ServerCloneController");
        Field instanceField = controllerClass.getField("Instance");
        Object controller = instanceField.get(null);
        if (controller == null) {
            return List.of();
        }
        // getClones is called once per internal tab 0..9, and the stored tab is internal + 1.
        Method getClones = findDeclaredOrPublicMethod(controllerClass, "getClones", int.class);
        List<String> entries = new ArrayList<>();
        for (int internalTab = 0; internalTab < 10; internalTab++) {
            Object clones = getClones.invoke(controller, internalTab);
            // Anything other than an Iterable is skipped, so a tab answered with null contributes
            // nothing.
            if (!(clones instanceof Iterable<?> iterable)) {
                continue;
            }
            for (Object clone : iterable) {
                // Each clone's toString is used as its name; null and blank names are dropped.
                String name = clone == null ? "" : clone.toString().trim();
                if (!name.isBlank()) {
                    entries.add((internalTab + 1) + "\t" + name);
                }
            }
        }
        // Tabs compare as numbers, not as text, so "2\tGuard" sorts before "10\tAnn"; within one
        // tab "ann" sorts before "Bob".
        entries.sort((left, right) -> {
            int leftTab = parseCloneEntryTab(left);
            int rightTab = parseCloneEntryTab(right);
            if (leftTab != rightTab) {
                return Integer.compare(leftTab, rightTab);
            }
            return parseCloneEntryName(left).compareToIgnoreCase(parseCloneEntryName(right));
        });
        return entries;
    }

    /**
     * Reads the number before the first tab character. No tab character, or one at index 0, gives
     * 1; a non-number gives 1; other values are clamped to 1..10.
     */
    private static int parseCloneEntryTab(String entry) {
        int tabIndex = entry == null ? -1 : entry.indexOf('\t');
        if (tabIndex <= 0) {
            return 1;
        }
        try {
            return Math.max(1, Math.min(10, Integer.parseInt(entry.substring(0, tabIndex))));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Returns everything after the first tab character; an entry without one is returned whole,
     * and null gives "".
     */
    private static String parseCloneEntryName(String entry) {
        int tabIndex = entry == null ? -1 : entry.indexOf('\t');
        return tabIndex < 0 ? (entry == null ? "" : entry) : entry.substring(tabIndex + 1);
    }

    /**
     * Returns null for a null argument, an object without getMCEntity, or a result that is not a
     * Entity. Callers treat all three cases alike.
     */
    private static Entity mcEntityFromApiEntity(Object apiEntity) {
        // A null API object means the spawn call returned nothing, so there is no entity to
        // unwrap.
        if (apiEntity == null) {
            return null;
        }
        try {
            // getMCEntity is looked up on the runtime class of the API object, so any
            // implementation class works as long as it has that method with no arguments.
            Method getMcEntity = findDeclaredOrPublicMethod(apiEntity.getClass(), "getMCEntity");
            Object entity = getMcEntity.invoke(apiEntity);
            // The result must be a game Entity; anything else gives null.
            return entity instanceof Entity minecraftEntity ? minecraftEntity : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * The clone name to use and the player-facing tab, which cloneRequest always keeps in 1..10.
     */
    private record CloneRequest(String name, int tab) {
    }

    /**
     * A remembered block position; x() and z() return the block centre and y() the block's own y,
     * as doubles for spawning.
     */
    private record CoreSpawnTarget(int blockX, int blockY, int blockZ) {
        double x() {
            return blockX + 0.5D;
        }

        /**
         * No offset on y, unlike x and z.
         */
        double y() {
            return blockY;
        }

        double z() {
            return blockZ + 0.5D;
        }
    }

    /**
     * Starts from a default name and tab 1, then overrides each from the payload when present. The
     * name is read before the tab, so a tab value that makes getAsInt throw still leaves a valid
     * payload name in place. The tab is clamped: 0 becomes 1 and 15 becomes 10.
     */
    private static CloneRequest cloneRequest(LivingEntity npc, int entityId, String payloadJson, boolean sanitizeName) {
        // The default from cloneName always ends in "_clone".
        String name = cloneName(npc, entityId);
        int tab = 1;
        // Any runtime failure while parsing keeps whatever name and tab were set up to that point.
        try {
            JsonElement element = JsonParser.parseString(payloadJson == null || payloadJson.isBlank() ? "{}" : payloadJson);
            if (element != null && element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                JsonElement nameElement = object.get("name");
                // A blank or non-primitive name keeps the default.
                if (nameElement != null && nameElement.isJsonPrimitive() && !nameElement.getAsString().isBlank()) {
                    String rawName = nameElement.getAsString().trim();
                    name = sanitizeName ? sanitizeCloneName(rawName) : rawName;
                }
                JsonElement tabElement = object.get("tab");
                if (tabElement != null && tabElement.isJsonPrimitive()) {
                    // Clamped to the same 1..10 range the clone list uses.
                    tab = Math.max(1, Math.min(10, tabElement.getAsInt()));
                }
            }
        } catch (RuntimeException ignored) {
        }
        return new CloneRequest(name, tab);
    }

    /**
     * Returns the stored target or null; for null it tells the player to right-click a block
     * first.
     */
    private static CoreSpawnTarget requireCoreSpawnTarget(ServerPlayer sender) {
        CoreSpawnTarget target = sender == null ? null : CORE_SPAWN_TARGETS.get(sender.getUUID());
        if (target == null && sender != null) {
            sender.displayClientMessage(DochiGameEditorText.literal("[system] Right-click a block with Dochi RPG Maker Core before summoning an NPC."), false);
        }
        return target;
    }

    /**
     * Moves the spawned entity to the target's centred position, facing the sender's yaw with
     * pitch 0, then clears accumulated fall distance and sets its velocity to zero.
     */
    private static void placeSpawnedEntity(Entity entity, CoreSpawnTarget target, ServerPlayer sender) {
        if (entity == null || target == null || sender == null) {
            return;
        }
        double placedX = target.x();
        double placedY = target.y();
        double placedZ = target.z();
        entity.moveTo(placedX, placedY, placedZ, sender.getYRot(), 0.0F);
        entity.resetFallDistance();
        entity.setDeltaMovement(0.0D, 0.0D, 0.0D);
    }

    /**
     * Tries getMethod first, which sees public methods including inherited ones. On a miss it
     * tries getDeclaredMethod, which sees non-public methods of that class only, and makes the
     * result accessible. A non-public method declared only in a superclass still throws
     * NoSuchMethodException.
     */
    private static Method findDeclaredOrPublicMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            Method method = type.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        }
    }

    /**
     * Builds the default clone name from the NPC's display name, or from "npc_" + entityId when
     * there is none. Example: display name "Guard Captain" gives "Guard Captain_clone"; entity 42
     * without a name gives "npc_42_clone".
     */
    private static String cloneName(LivingEntity npc, int entityId) {
        String source = "npc_" + entityId;
        // Any runtime failure while reading the NPC data keeps the "npc_" + id fallback.
        try {
            JsonObject display = NpcBasicDataBridge.read(npc).getAsJsonObject("display");
            JsonElement name = display == null ? null : display.get("name");
            if (name != null && name.isJsonPrimitive() && !name.getAsString().isBlank()) {
                source = name.getAsString();
            }
        } catch (RuntimeException ignored) {
        }
        // The suffix is added after sanitizing, so the result can be up to 70 characters.
        return sanitizeCloneName(source) + "_clone";
    }

    /**
     * Replaces control characters below 32 and each of \ / : * ? " < > | with an underscore, keeps
     * at most 64 characters and trims. Example: "a/b:c" becomes "a_b_c". A result that is empty
     * after trimming becomes "npc".
     */
    private static String sanitizeCloneName(String raw) {
        String text = raw == null ? "" : raw.trim();
        String forbidden = "\\/:*?\"<>|";
        StringBuilder builder = new StringBuilder();
        // The length check is on the builder, so input longer than 64 characters is cut at 64
        // before the final trim.
        for (int i = 0; i < text.length() && builder.length() < 64; i++) {
            char ch = text.charAt(i);
            builder.append(ch < 32 || forbidden.indexOf(ch) >= 0 ? '_' : ch);
        }
        String clean = builder.toString().trim();
        if (clean.isBlank()) {
            clean = "npc";
        }
        return clean;
    }

    private static void openClientDialogue(int entityId, DialogueDocument document) {
        openClientDialogue(entityId, document, ShopDocument.defaults(), false);
    }

    /**
     * Opens the editor screen on the client through reflection. Every failure, including a missing
     * client class or an exception inside the screen code, is caught and logged, so nothing
     * escapes the packet handler.
     */
    private static void openClientDialogue(int entityId, DialogueDocument document, ShopDocument shop, boolean shopEnabled) {
        try {
            // The lookup key is "openDialogueScreen#4", cached after the first success.
            Method method = clientMethod("openDialogueScreen", int.class, DialogueDocument.class, ShopDocument.class, boolean.class);
            method.invoke(null, entityId, document, shop, shopEnabled);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client dialogue screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * Same reflective pattern as openClientDialogue, for the dialogue screen used in play.
     */
    private static void openClientRuntimeDialogue(int entityId, DialogueDocument document, FactionDialogueHoverInfo factionHover) {
        try {
            Method method = clientMethod("openRuntimeDialogueScreen", int.class, DialogueDocument.class, FactionDialogueHoverInfo.class);
            method.invoke(null, entityId, document, factionHover);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client runtime dialogue screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void openClientShopEditor(int entityId, DialogueDocument dialogue, ShopDocument shop) {
        try {
            Method method = clientMethod("openShopEditorScreen", int.class, DialogueDocument.class, ShopDocument.class);
            method.invoke(null, entityId, dialogue, shop);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client shop editor screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * A null GUI JSON is passed on as "", so the client method never receives null for it.
     */
    private static void openClientShopRuntime(int entityId, ShopDocument shop, String shopTarget, String runtimeGuiJson, long serverGameTime) {
        try {
            Method method = clientMethod("openShopRuntimeScreen", int.class, ShopDocument.class, String.class, String.class, long.class);
            method.invoke(null, entityId, shop, shopTarget, runtimeGuiJson == null ? "" : runtimeGuiJson, serverGameTime);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client shop runtime screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientShopRuntime(int entityId, ShopDocument shop, String shopTarget, long serverGameTime) {
        try {
            Method method = clientMethod("updateShopRuntimeScreen", int.class, ShopDocument.class, String.class, long.class);
            method.invoke(null, entityId, shop, shopTarget, serverGameTime);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client shop runtime update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void closeClientRuntimeDialogue() {
        try {
            Method method = clientMethod("closeRuntimeDialogueScreen");
            method.invoke(null);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client runtime dialogue close failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientCurrencyHud(Map<String, Long> balances, List<String> definitions) {
        updateClientCurrencyHud(balances, definitions, true);
    }

    /**
     * Balances or definitions may be null when a CurrencySnapshotPacket left that part out; they
     * are passed on unchanged.
     */
    private static void updateClientCurrencyHud(Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
        try {
            Method method = clientMethod("updateCurrencyHud", Map.class, List.class, boolean.class);
            method.invoke(null, balances, definitions, flashChanges);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client currency hud update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * Writes a snapshot with both parts marked as included, for packets that always carry balances
     * and definitions together.
     */
    private static void writeCurrencySnapshot(FriendlyByteBuf buffer, Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
        writeCurrencySnapshot(buffer, new CurrencySnapshot(balances, true, definitions, true, flashChanges));
    }

    /**
     * Wire layout: flash flag, balances flag, then if set an int count and that many pairs of name
     * (up to 128 bytes) and long; then the definitions flag, then if set an int count and that
     * many JSON strings. A null snapshot is written as both parts included but empty, with
     * flashing off.
     */
    private static void writeCurrencySnapshot(FriendlyByteBuf buffer, CurrencySnapshot snapshot) {
        Map<String, Long> safeBalances = snapshot == null || snapshot.balances() == null ? Map.of() : snapshot.balances();
        List<String> safeDefinitions = snapshot == null || snapshot.definitions() == null ? List.of() : snapshot.definitions();
        boolean balancesIncluded = snapshot == null || snapshot.balancesIncluded();
        boolean definitionsIncluded = snapshot == null || snapshot.definitionsIncluded();
        boolean flashChanges = snapshot != null && snapshot.flashChanges();
        buffer.writeBoolean(flashChanges);
        buffer.writeBoolean(balancesIncluded);
        if (balancesIncluded) {
            // At most 256 balances are written; with 300 entries the count is 256 and only the
            // first 256 in map iteration order go out.
            int balanceCount = Math.min(MAX_CURRENCY_SNAPSHOT_ENTRIES, safeBalances.size());
            buffer.writeInt(balanceCount);
            int written = 0;
            for (Map.Entry<String, Long> entry : safeBalances.entrySet()) {
                // written counts entries, so the loop stops once count entries are out and the
                // prefix always matches the pairs that follow.
                if (written++ >= balanceCount) {
                    break;
                }
                writeShortString(buffer, entry.getKey(), 128);
                // A null balance is sent as 0, and so is a negative one.
                buffer.writeLong(entry.getValue() == null ? 0L : Math.max(0L, entry.getValue()));
            }
        }
        buffer.writeBoolean(definitionsIncluded);
        if (definitionsIncluded) {
            // Same 256 cap for definitions; the count and the loop bound use the same minimum.
            buffer.writeInt(Math.min(MAX_CURRENCY_SNAPSHOT_ENTRIES, safeDefinitions.size()));
            for (int i = 0; i < safeDefinitions.size() && i < MAX_CURRENCY_SNAPSHOT_ENTRIES; i++) {
                writeJsonString(buffer, safeDefinitions.get(i));
            }
        }
    }

    /**
     * Reads the layout writeCurrencySnapshot produces, in the same order. Negative counts or
     * counts over 256 throw, which fails the decode. Balances keep wire order in the
     * LinkedHashMap, a repeated name keeps the later value, and negative values become 0.
     */
    private static CurrencySnapshot readCurrencySnapshot(FriendlyByteBuf buffer) {
        boolean flashChanges = buffer.readBoolean();
        Map<String, Long> balances = new LinkedHashMap<>();
        boolean balancesIncluded = buffer.readBoolean();
        if (balancesIncluded) {
            int size = buffer.readInt();
            if (size < 0 || size > MAX_CURRENCY_SNAPSHOT_ENTRIES) {
                throw new IllegalArgumentException("Invalid currency snapshot size: " + size);
            }
            for (int i = 0; i < size; i++) {
                balances.put(readShortString(buffer, 128), Math.max(0L, buffer.readLong()));
            }
        }
        List<String> definitions = new ArrayList<>();
        boolean definitionsIncluded = buffer.readBoolean();
        if (definitionsIncluded) {
            int definitionCount = buffer.readInt();
            if (definitionCount < 0 || definitionCount > MAX_CURRENCY_SNAPSHOT_ENTRIES) {
                throw new IllegalArgumentException("Invalid currency definition snapshot size: " + definitionCount);
            }
            for (int i = 0; i < definitionCount; i++) {
                definitions.add(readJsonString(buffer));
            }
        }
        return new CurrencySnapshot(balances, balancesIncluded, definitions, definitionsIncluded, flashChanges);
    }

    /**
     * Carries both data sets with flags saying which of them were sent, so an absent part can be
     * told apart from an empty one.
     */
    private record CurrencySnapshot(Map<String, Long> balances, boolean balancesIncluded,
                                    List<String> definitions, boolean definitionsIncluded,
                                    boolean flashChanges) {
    }

    /**
     * Client-side delivery of a server JSON listing; like the other client update methods, any
     * failure is only logged.
     */
    private static void updateClientServerJsonList(String kind, List<String> entries) {
        try {
            Method method = clientMethod("receiveServerJsonList", String.class, List.class);
            method.invoke(null, kind, entries);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client server json list update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientServerJsonData(String kind, String path, String json) {
        try {
            Method method = clientMethod("receiveServerJsonData", String.class, String.class, String.class);
            method.invoke(null, kind, path, json);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client server json data update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        try {
            Method method = clientMethod("receiveServerJsonLoadResult", long.class, String.class, String.class, boolean.class, String.class, String.class);
            method.invoke(null, requestId, kind, path, success, json, message);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client server JSON load result update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        try {
            Method method = clientMethod("receiveServerJsonSaveResult", long.class, String.class, String.class, boolean.class, String.class);
            method.invoke(null, requestId, kind, path, success, message);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client server JSON save result update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientNpcBasicData(int entityId, String json) {
        try {
            Method method = clientMethod("receiveNpcBasicData", int.class, String.class);
            method.invoke(null, entityId, json);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client NPC basic data update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientNpcCloneList(List<String> entries) {
        try {
            Method method = clientMethod("receiveNpcCloneList", List.class);
            method.invoke(null, entries);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client NPC clone list update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientApplyBindingStates(int entityId, List<ApplyBindingState> states) {
        try {
            Method method = clientMethod("receiveApplyBindingStates", int.class, List.class);
            method.invoke(null, entityId, states);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client apply binding state update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientEditorActionResult(long requestId, int entityId, String editorId, String actionId, String targetId,
                                                       boolean success, String message, List<ApplyBindingState> states) {
        try {
            Method method = clientMethod("receiveEditorActionResult", long.class, int.class, String.class, String.class, String.class, boolean.class, String.class, List.class);
            method.invoke(null, requestId, entityId, editorId, actionId, targetId, success, message, states);
        } catch (Throwable t) {
            DochiGameEditorMod.log("client editor action result update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * Points the mod's storage root at the sender's server; a null player or a player with no
     * server changes nothing.
     */
    private static void syncServerRoot(ServerPlayer sender) {
        if (sender == null) {
            return;
        }
        if (sender.getServer() != null) {
            DochiGameEditorMod.configureServerRoot(sender.getServer());
        }
    }

    /**
     * Takes the NPC's editor lock for the player. When someone else holds it, the player is told
     * the owner's name and false comes back.
     */
    private static boolean acquireEditor(LivingEntity npc, ServerPlayer sender) {
        if (EditorLockManager.acquire(npc, sender)) {
            return true;
        }
        sender.displayClientMessage(DochiGameEditorText.literal("[system] this NPC is being edited by " + EditorLockManager.ownerName(npc) + "."), false);
        return false;
    }

    /**
     * Passes when the player already holds the lock or can take it now, so a save after the editor
     * was opened goes through without a fresh acquire. The same owner message is sent on failure.
     */
    private static boolean ownsOrAcquireEditor(LivingEntity npc, ServerPlayer sender) {
        if (EditorLockManager.owns(npc, sender) || EditorLockManager.acquire(npc, sender)) {
            return true;
        }
        sender.displayClientMessage(DochiGameEditorText.literal("[system] this NPC is being edited by " + EditorLockManager.ownerName(npc) + "."), false);
        return false;
    }

    /**
     * A null sender fails silently; a player without edit rights gets a message naming the refused
     * action, for example "dialogue save".
     */
    private static boolean requireEditorPermission(ServerPlayer sender, String action) {
        if (sender == null) {
            return false;
        }
        if (DochiGameEditorUtil.canEdit(sender)) {
            return true;
        }
        sender.displayClientMessage(DochiGameEditorText.literal("[system] OP permission required for " + action + "."), false);
        return false;
    }

    /**
     * Finds a public static method on the client class and caches it. The key uses only the name
     * and the number of parameters, for example "updateCurrencyHud#3". A failed lookup throws and
     * is not cached, so it is tried again on the next call.
     */
    private static Method clientMethod(String name, Class<?>... parameterTypes) throws ReflectiveOperationException {
        String key = name + "#" + parameterTypes.length;
        Method cached = CLIENT_METHOD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Class<?> type = clientClass;
        if (type == null) {
            // Loaded by name on first use; where the class is absent this throws
            // ClassNotFoundException to the caller, which logs it.
            type = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
            clientClass = type;
        }
        // getMethod finds only public methods, so every client method called here must be public.
        Method method = type.getMethod(name, parameterTypes);
        CLIENT_METHOD_CACHE.put(key, method);
        return method;
    }

    /**
     * Client request to open the editor for an NPC; the server answers with the same screen choice
     * openDceEditor makes.
     */
    public static final class RequestDialoguePacket {
        private final int entityId;

        private RequestDialoguePacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestDialoguePacket decode(FriendlyByteBuf buffer) {
            return new RequestDialoguePacket(buffer.readInt());
        }

        /**
         * Handlers queue their work on the context and mark the packet handled right after
         * queuing; every check runs inside the queued task.
         */
        private static void handle(RequestDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // findNpc also returns null for a null sender, so the single check below covers
                // both.
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(DochiGameEditorText.translatable("message.dochi.core.supported_npc_required"), false);
                    }
                    return;
                }
                // Order sets which message the player sees: a wrong target is reported before
                // permission, and permission before the lock.
                if (!requireEditorPermission(sender, "dialogue edit")) {
                    return;
                }
                // Uses acquireEditor rather than ownsOrAcquireEditor, so opening always asks
                // EditorLockManager.acquire, even if this player already holds the lock.
                if (!acquireEditor(npc, sender)) {
                    return;
                }
                // Same choice as openDceEditor: the direct editor if the NPC names one, otherwise
                // dialogue plus shop.
                sendNpcEditor(sender, npc, directNpcEditorId(npc));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Tells the client to open an NPC's dedicated editor by id.
     */
    private record OpenDirectNpcEditorPacket(int entityId, String editorId) {
        private static void encode(OpenDirectNpcEditorPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            // writeUtf and readUtf both limit the editor id to 128.
            buffer.writeUtf(packet.editorId, 128);
        }

        private static OpenDirectNpcEditorPacket decode(FriendlyByteBuf buffer) {
            return new OpenDirectNpcEditorPacket(buffer.readInt(), buffer.readUtf(128));
        }

        private static void handle(OpenDirectNpcEditorPacket packet,
                                   Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                try {
                    // Looked up as "openDirectNpcEditor#2"; a missing or failing client method is
                    // logged and the packet still counts as handled.
                    clientMethod("openDirectNpcEditor", int.class, String.class)
                            .invoke(null, packet.entityId, packet.editorId);
                } catch (ReflectiveOperationException | LinkageError failure) {
                    DochiGameEditorMod.log("direct NPC editor open failed: " + failure);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client packet opening the dialogue editor, with the NPC's shop and whether it has
     * one.
     */
    public static final class OpenDialoguePacket {
        private final int entityId;
        private final DialogueDocument document;
        private final ShopDocument shop;
        private final boolean shopEnabled;

        private OpenDialoguePacket(int entityId, DialogueDocument document) {
            this(entityId, document, ShopDocument.defaults(), false);
        }

        private OpenDialoguePacket(int entityId, DialogueDocument document, ShopDocument shop, boolean shopEnabled) {
            this.entityId = entityId;
            // Nulls are replaced by default documents here, so encode never writes a null
            // document.
            this.document = document == null ? DialogueDocument.defaults() : document;
            this.shop = shop == null ? ShopDocument.defaults() : shop;
            this.shopEnabled = shopEnabled;
        }

        /**
         * Wire order: entity id, dialogue, shop, shop flag; decode reads the same order.
         */
        private static void encode(OpenDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            packet.shop.write(buffer);
            buffer.writeBoolean(packet.shopEnabled);
        }

        private static OpenDialoguePacket decode(FriendlyByteBuf buffer) {
            return new OpenDialoguePacket(buffer.readInt(), DialogueDocument.read(buffer), ShopDocument.read(buffer), buffer.readBoolean());
        }

        private static void handle(OpenDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openClientDialogue(packet.entityId, packet.document, packet.shop, packet.shopEnabled));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server save of an NPC's dialogue, with the kind and path it was loaded from.
     */
    public static final class SaveDialoguePacket {
        private final int entityId;
        private final DialogueDocument document;
        private final String sourceKind;
        private final String sourcePath;

        private SaveDialoguePacket(int entityId, DialogueDocument document) {
            this(entityId, document, "", "");
        }

        private SaveDialoguePacket(int entityId, DialogueDocument document, String sourceKind, String sourcePath) {
            this.entityId = entityId;
            this.document = document == null ? DialogueDocument.defaults() : document;
            this.sourceKind = sourceKind == null ? "" : sourceKind.trim();
            // Backslashes become slashes and the result is trimmed, so " dialogue\\town\\a.json "
            // becomes "dialogue/town/a.json". Decode goes through this constructor, so the server
            // applies the same normalization again.
            this.sourcePath = sourcePath == null ? "" : sourcePath.replace('\\', '/').trim();
        }

        private static void encode(SaveDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            // sourceKind is cut to 64 bytes and sourcePath to 1024 bytes; readShortString on the
            // server rejects anything longer.
            writeShortString(buffer, packet.sourceKind, 64);
            writeShortString(buffer, packet.sourcePath, 1024);
        }

        private static SaveDialoguePacket decode(FriendlyByteBuf buffer) {
            return new SaveDialoguePacket(buffer.readInt(), DialogueDocument.read(buffer), readShortString(buffer, 64), readShortString(buffer, 1024));
        }

        private static void handle(SaveDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(DochiGameEditorText.literal("[system] save target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "dialogue save")) {
                    return;
                }
                // The save passes if this player still holds the lock from opening the editor, or
                // can take it now.
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                DialogueStorage.save(npc, packet.document, packet.sourceKind, packet.sourcePath);
                // The lock is released after the save; a later save takes it again through
                // ownsOrAcquireEditor.
                EditorLockManager.release(npc, sender);
                sender.displayClientMessage(DochiGameEditorText.literal("Dialogue saved."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to remove an NPC's dialogue; same checks and lock handling as a save.
     */
    public static final class ClearDialoguePacket {
        private final int entityId;

        private ClearDialoguePacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(ClearDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static ClearDialoguePacket decode(FriendlyByteBuf buffer) {
            return new ClearDialoguePacket(buffer.readInt());
        }

        private static void handle(ClearDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(DochiGameEditorText.literal("[system] remove target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "dialogue clear")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                // Storage is cleared first and the lock released after, the same order as saving.
                DialogueStorage.clear(npc);
                EditorLockManager.release(npc, sender);
                sender.displayClientMessage(DochiGameEditorText.literal("Dialogue removed."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client packet opening the dialogue for play, with optional faction hover details.
     */
    public static final class OpenRuntimeDialoguePacket {
        private final int entityId;
        private final DialogueDocument document;
        private final FactionDialogueHoverInfo factionHover;

        private OpenRuntimeDialoguePacket(int entityId, DialogueDocument document, FactionDialogueHoverInfo factionHover) {
            this.entityId = entityId;
            this.document = document == null ? DialogueDocument.defaults() : document;
            // A null hover becomes the disabled one, so encode can always call enabled().
            this.factionHover = factionHover == null ? FactionDialogueHoverInfo.disabled() : factionHover;
        }

        private static void encode(OpenRuntimeDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            // When disabled only a single false is written; when enabled six fields follow:
            // faction id, name (256 bytes), colour (16 bytes), points, relation name (256 bytes),
            // relation colour (16 bytes).
            buffer.writeBoolean(packet.factionHover.enabled());
            if (packet.factionHover.enabled()) {
                buffer.writeInt(packet.factionHover.factionId());
                writeShortString(buffer, packet.factionHover.factionName(), 256);
                writeShortString(buffer, packet.factionHover.factionColor(), 16);
                buffer.writeInt(packet.factionHover.points());
                writeShortString(buffer, packet.factionHover.relationName(), 256);
                writeShortString(buffer, packet.factionHover.relationColor(), 16);
            }
        }

        private static OpenRuntimeDialoguePacket decode(FriendlyByteBuf buffer) {
            int entityId = buffer.readInt();
            DialogueDocument document = DialogueDocument.read(buffer);
            FactionDialogueHoverInfo factionHover = FactionDialogueHoverInfo.disabled();
            // Reads the six hover fields only when the flag is true, mirroring encode exactly.
            if (buffer.readBoolean()) {
                factionHover = new FactionDialogueHoverInfo(
                        true,
                        buffer.readInt(),
                        readShortString(buffer, 256),
                        readShortString(buffer, 16),
                        buffer.readInt(),
                        readShortString(buffer, 256),
                        readShortString(buffer, 16)
                );
            }
            return new OpenRuntimeDialoguePacket(entityId, document, factionHover);
        }

        private static void handle(OpenRuntimeDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openClientRuntimeDialogue(packet.entityId, packet.document, packet.factionHover));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to open the shop editor for an NPC.
     */
    public static final class RequestShopPacket {
        private final int entityId;

        private RequestShopPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestShopPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestShopPacket decode(FriendlyByteBuf buffer) {
            return new RequestShopPacket(buffer.readInt());
        }

        private static void handle(RequestShopPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(DochiGameEditorText.literal("[system] shop target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "shop edit")) {
                    return;
                }
                if (!acquireEditor(npc, sender)) {
                    return;
                }
                // The reply carries the NPC's dialogue as well as its shop.
                CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new OpenShopEditorPacket(
                        packet.entityId,
                        DialogueStorage.load(npc),
                        NpcShopStorage.load(npc)
                ));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client packet opening the shop editor; null documents become defaults in the
     * constructor.
     */
    public static final class OpenShopEditorPacket {
        private final int entityId;
        private final DialogueDocument dialogue;
        private final ShopDocument shop;

        private OpenShopEditorPacket(int entityId, DialogueDocument dialogue, ShopDocument shop) {
            this.entityId = entityId;
            this.dialogue = dialogue == null ? DialogueDocument.defaults() : dialogue;
            this.shop = shop == null ? ShopDocument.defaults() : shop;
        }

        private static void encode(OpenShopEditorPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.dialogue.write(buffer);
            packet.shop.write(buffer);
        }

        private static OpenShopEditorPacket decode(FriendlyByteBuf buffer) {
            return new OpenShopEditorPacket(buffer.readInt(), DialogueDocument.read(buffer), ShopDocument.read(buffer));
        }

        private static void handle(OpenShopEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openClientShopEditor(packet.entityId, packet.dialogue, packet.shop));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server save of an NPC's shop; same source normalization and byte limits as
     * SaveDialoguePacket.
     */
    public static final class SaveShopPacket {
        private final int entityId;
        private final ShopDocument document;
        private final String sourceKind;
        private final String sourcePath;

        private SaveShopPacket(int entityId, ShopDocument document) {
            this(entityId, document, "", "");
        }

        private SaveShopPacket(int entityId, ShopDocument document, String sourceKind, String sourcePath) {
            this.entityId = entityId;
            this.document = document == null ? ShopDocument.defaults() : document;
            this.sourceKind = sourceKind == null ? "" : sourceKind.trim();
            this.sourcePath = sourcePath == null ? "" : sourcePath.replace('\\', '/').trim();
        }

        private static void encode(SaveShopPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            writeShortString(buffer, packet.sourceKind, 64);
            writeShortString(buffer, packet.sourcePath, 1024);
        }

        private static SaveShopPacket decode(FriendlyByteBuf buffer) {
            return new SaveShopPacket(buffer.readInt(), ShopDocument.read(buffer), readShortString(buffer, 64), readShortString(buffer, 1024));
        }

        private static void handle(SaveShopPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(DochiGameEditorText.literal("[system] shop save target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "shop save")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                NpcShopStorage.save(npc, packet.document, packet.sourceKind, packet.sourcePath);
                // As with dialogue, the lock is released only after NpcShopStorage.save returns.
                EditorLockManager.release(npc, sender);
                sender.displayClientMessage(DochiGameEditorText.literal("Shop saved."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to remove an NPC's shop; same checks and lock handling as a shop save.
     */
    public static final class ClearShopPacket {
        private final int entityId;

        private ClearShopPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(ClearShopPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static ClearShopPacket decode(FriendlyByteBuf buffer) {
            return new ClearShopPacket(buffer.readInt());
        }

        private static void handle(ClearShopPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(DochiGameEditorText.literal("[system] shop remove target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "shop clear")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                NpcShopStorage.clear(npc);
                EditorLockManager.release(npc, sender);
                sender.displayClientMessage(DochiGameEditorText.literal("Shop removed."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client notice that an editor closed.
     */
    public static final class ReleaseEditorPacket {
        private final int entityId;

        private ReleaseEditorPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(ReleaseEditorPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static ReleaseEditorPacket decode(FriendlyByteBuf buffer) {
            return new ReleaseEditorPacket(buffer.readInt());
        }

        private static void handle(ReleaseEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // The spawn target is cleared first and for any sender, even when the id matches
                // no NPC, so closing any editor forgets the target.
                clearCoreSpawnTarget(sender);
                LivingEntity npc = findNpc(sender, packet.entityId);
                // The lock is released only when the id resolves to an NPC in the sender's level.
                if (sender != null && npc != null) {
                    EditorLockManager.release(npc, sender);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client choice in a running dialogue; no permission or lock is checked, only a sender and an
     * NPC in the same level.
     */
    public static final class RuntimeChoicePacket {
        private final int entityId;
        private final String currentNode;
        private final int choiceIndex;

        private RuntimeChoicePacket(int entityId, String currentNode, int choiceIndex) {
            this.entityId = entityId;
            // A null node becomes "", so encode never writes null.
            this.currentNode = currentNode == null ? "" : currentNode;
            this.choiceIndex = choiceIndex;
        }

        private static void encode(RuntimeChoicePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.currentNode, 256);
            buffer.writeInt(packet.choiceIndex);
        }

        private static RuntimeChoicePacket decode(FriendlyByteBuf buffer) {
            return new RuntimeChoicePacket(buffer.readInt(), readShortString(buffer, 256), buffer.readInt());
        }

        private static void handle(RuntimeChoicePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    return;
                }
                // Passes the NPC that findNpc resolved; judging the node and index is left to
                // DialogueRuntimeManager.
                DialogueRuntimeManager.selectChoice(sender, npc, packet.currentNode, packet.choiceIndex);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client signal to close the running dialogue; with no fields, encode writes nothing
     * and decode reads nothing.
     */
    public static final class CloseRuntimeDialoguePacket {
        private static void encode(CloseRuntimeDialoguePacket packet, FriendlyByteBuf buffer) {
        }

        private static CloseRuntimeDialoguePacket decode(FriendlyByteBuf buffer) {
            return new CloseRuntimeDialoguePacket();
        }

        private static void handle(CloseRuntimeDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(DochiGameEditorNetwork::closeClientRuntimeDialogue);
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client packet that opens the shop for play with the player's currency state, the
     * optional GUI JSON and the restock time.
     */
    public static final class OpenShopRuntimePacket {
        private final int entityId;
        private final ShopDocument document;
        private final String shopTarget;
        private final Map<String, Long> currencyBalances;
        private final List<String> currencyDefinitions;
        private final boolean flashCurrencyChanges;
        private final String runtimeGuiJson;
        private final long serverGameTime;

        private OpenShopRuntimePacket(int entityId, ShopDocument document, String shopTarget) {
            this(entityId, document, shopTarget, Map.of(), List.of(), false, "", 0L);
        }

        private OpenShopRuntimePacket(int entityId, ShopDocument document, String shopTarget, Map<String, Long> currencyBalances, List<String> currencyDefinitions, boolean flashCurrencyChanges) {
            this(entityId, document, shopTarget, currencyBalances, currencyDefinitions, flashCurrencyChanges, "", 0L);
        }

        private OpenShopRuntimePacket(int entityId, ShopDocument document, String shopTarget, Map<String, Long> currencyBalances, List<String> currencyDefinitions, boolean flashCurrencyChanges, String runtimeGuiJson, long serverGameTime) {
            this.entityId = entityId;
            this.document = document == null ? ShopDocument.defaults() : document;
            // A null or blank target becomes "bound", and any other is trimmed.
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
            // Balances and definitions are copied, so later changes to the caller's collections do
            // not reach the packet.
            this.currencyBalances = currencyBalances == null ? Map.of() : new LinkedHashMap<>(currencyBalances);
            this.currencyDefinitions = currencyDefinitions == null ? List.of() : List.copyOf(currencyDefinitions);
            this.flashCurrencyChanges = flashCurrencyChanges;
            this.runtimeGuiJson = runtimeGuiJson == null ? "" : runtimeGuiJson;
            // A negative restock time is stored as 0.
            this.serverGameTime = Math.max(0L, serverGameTime);
        }

        /**
         * Wire order: entity id, shop document, target (256 bytes), restock time, currency
         * snapshot, GUI JSON.
         */
        private static void encode(OpenShopRuntimePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            writeShortString(buffer, packet.shopTarget, 256);
            buffer.writeLong(packet.serverGameTime);
            // The four-argument writer marks both currency parts as included.
            writeCurrencySnapshot(buffer, packet.currencyBalances, packet.currencyDefinitions, packet.flashCurrencyChanges);
            writeJsonString(buffer, packet.runtimeGuiJson);
        }

        private static OpenShopRuntimePacket decode(FriendlyByteBuf buffer) {
            int entityId = buffer.readInt();
            ShopDocument document = ShopDocument.read(buffer);
            String shopTarget = readShortString(buffer, 256);
            // The restock time is clamped on read as well.
            long serverGameTime = Math.max(0L, buffer.readLong());
            CurrencySnapshot snapshot = readCurrencySnapshot(buffer);
            String runtimeGuiJson = readJsonString(buffer);
            return new OpenShopRuntimePacket(
                    entityId,
                    document,
                    shopTarget,
                    snapshot.balances(),
                    snapshot.definitions(),
                    snapshot.flashChanges(),
                    runtimeGuiJson,
                    serverGameTime
            );
        }

        private static void handle(OpenShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                // The HUD is updated first and the screen opened second, both inside the same
                // queued task.
                updateClientCurrencyHud(packet.currencyBalances, packet.currencyDefinitions, packet.flashCurrencyChanges);
                openClientShopRuntime(packet.entityId, packet.document, packet.shopTarget, packet.runtimeGuiJson, packet.serverGameTime);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client refresh of an open shop screen, without currency data.
     */
    public static final class UpdateShopRuntimePacket {
        private final int entityId;
        private final ShopDocument document;
        private final String shopTarget;
        private final long serverGameTime;

        private UpdateShopRuntimePacket(int entityId, ShopDocument document, String shopTarget, long serverGameTime) {
            this.entityId = entityId;
            this.document = document == null ? ShopDocument.defaults() : document;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
            this.serverGameTime = Math.max(0L, serverGameTime);
        }

        private static void encode(UpdateShopRuntimePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            writeShortString(buffer, packet.shopTarget, 256);
            buffer.writeLong(packet.serverGameTime);
        }

        private static UpdateShopRuntimePacket decode(FriendlyByteBuf buffer) {
            int entityId = buffer.readInt();
            ShopDocument document = ShopDocument.read(buffer);
            String shopTarget = readShortString(buffer, 256);
            long serverGameTime = Math.max(0L, buffer.readLong());
            return new UpdateShopRuntimePacket(entityId, document, shopTarget, serverGameTime);
        }

        private static void handle(UpdateShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientShopRuntime(packet.entityId, packet.document, packet.shopTarget, packet.serverGameTime));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to refresh a shop view; only views the tracker authorizes get an answer.
     */
    public static final class RefreshShopRuntimePacket {
        private final int entityId;
        private final String shopTarget;

        private RefreshShopRuntimePacket(int entityId, String shopTarget) {
            this.entityId = entityId;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
        }

        private static void encode(RefreshShopRuntimePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.shopTarget, 256);
        }

        private static RefreshShopRuntimePacket decode(FriendlyByteBuf buffer) {
            return new RefreshShopRuntimePacket(buffer.readInt(), readShortString(buffer, 256));
        }

        private static void handle(RefreshShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // A refused refresh returns without any message.
                if (!ShopRuntimeViewTracker.authorizeRefresh(sender, packet.entityId, packet.shopTarget)) {
                    return;
                }
                // The result decides whether viewers get an update and whether the sender sees a
                // message.
                ShopRuntimeResult result = ShopTradeService.refresh(sender, packet.entityId, packet.shopTarget);
                handleShopRuntimeResult(sender, packet.entityId, result);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to buy; item index and quantity pass through unchanged.
     */
    public static final class BuyShopItemPacket {
        private final int entityId;
        private final int itemIndex;
        private final int quantity;
        private final String shopTarget;

        private BuyShopItemPacket(int entityId, int itemIndex, int quantity, String shopTarget) {
            this.entityId = entityId;
            this.itemIndex = itemIndex;
            this.quantity = quantity;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
        }

        private static void encode(BuyShopItemPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            buffer.writeInt(packet.itemIndex);
            buffer.writeInt(packet.quantity);
            writeShortString(buffer, packet.shopTarget, 256);
        }

        private static BuyShopItemPacket decode(FriendlyByteBuf buffer) {
            return new BuyShopItemPacket(buffer.readInt(), buffer.readInt(), buffer.readInt(), readShortString(buffer, 256));
        }

        private static void handle(BuyShopItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Trades go through authorizeTrade, and a refused trade returns without any
                // message.
                if (!ShopRuntimeViewTracker.authorizeTrade(sender, packet.entityId, packet.shopTarget)) {
                    return;
                }
                ShopRuntimeResult result = ShopTradeService.buy(sender, packet.entityId, packet.itemIndex, packet.quantity, packet.shopTarget);
                handleShopRuntimeResult(sender, packet.entityId, result);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Applies a trade or refresh result. When it asks for an update, the tracker sends the new
     * shop to its matching viewers through sendShopRuntimeUpdate; a non-blank message is then
     * shown to the sender only.
     */
    private static void handleShopRuntimeResult(ServerPlayer sender, int entityId, ShopRuntimeResult result) {
        if (sender == null || result == null) {
            return;
        }
        if (result.shouldUpdateShop()) {
            ShopRuntimeViewTracker.broadcastShopUpdate(sender, entityId, result.runtimeUpdateShop(), result.runtimeUpdateTarget(), DochiGameEditorNetwork::sendShopRuntimeUpdate);
        }
        if (result.message() != null && !result.message().isBlank()) {
            sender.displayClientMessage(DochiGameEditorText.literal(result.message()), false);
        }
    }

    /**
     * Client request to sell from an inventory slot.
     */
    public static final class SellShopItemPacket {
        private final int entityId;
        private final int sellItemIndex;
        private final int slotIndex;
        private final int quantity;
        private final String shopTarget;

        private SellShopItemPacket(int entityId, int sellItemIndex, int slotIndex, int quantity, String shopTarget) {
            this.entityId = entityId;
            this.sellItemIndex = sellItemIndex;
            this.slotIndex = slotIndex;
            // Clamped to 1..999999 on both sides, since decode also uses this constructor: 0
            // becomes 1 and 2000000 becomes 999999.
            this.quantity = Math.max(1, Math.min(999999, quantity));
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
        }

        private static void encode(SellShopItemPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            buffer.writeInt(packet.sellItemIndex);
            buffer.writeInt(packet.slotIndex);
            buffer.writeInt(packet.quantity);
            writeShortString(buffer, packet.shopTarget, 256);
        }

        private static SellShopItemPacket decode(FriendlyByteBuf buffer) {
            return new SellShopItemPacket(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(), readShortString(buffer, 256));
        }

        private static void handle(SellShopItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!ShopRuntimeViewTracker.authorizeTrade(sender, packet.entityId, packet.shopTarget)) {
                    return;
                }
                ShopRuntimeResult result = ShopTradeService.sell(sender, packet.entityId, packet.sellItemIndex, packet.slotIndex, packet.quantity, packet.shopTarget);
                handleShopRuntimeResult(sender, packet.entityId, result);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client notice that a shop screen closed.
     */
    public static final class CloseShopRuntimePacket {
        private final int entityId;
        private final String shopTarget;

        private CloseShopRuntimePacket(int entityId, String shopTarget) {
            this.entityId = entityId;
            // The target goes through ShopRuntimeStore.normalizeTarget rather than the inline
            // "bound" default the other shop packets apply.
            this.shopTarget = ShopRuntimeStore.normalizeTarget(shopTarget);
        }

        private static void encode(CloseShopRuntimePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.shopTarget, 256);
        }

        private static CloseShopRuntimePacket decode(FriendlyByteBuf buffer) {
            return new CloseShopRuntimePacket(buffer.readInt(), readShortString(buffer, 256));
        }

        private static void handle(CloseShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Removes this player's view; there is no reply and no check that a view existed.
                ShopRuntimeViewTracker.unregister(sender, packet.entityId, packet.shopTarget);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to move, merge or swap stacks between two main inventory slots.
     */
    public static final class MoveInventorySlotPacket {
        private final int fromSlot;
        private final int toSlot;

        private MoveInventorySlotPacket(int fromSlot, int toSlot) {
            this.fromSlot = fromSlot;
            this.toSlot = toSlot;
        }

        private static void encode(MoveInventorySlotPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.fromSlot);
            buffer.writeInt(packet.toSlot);
        }

        private static MoveInventorySlotPacket decode(FriendlyByteBuf buffer) {
            return new MoveInventorySlotPacket(buffer.readInt(), buffer.readInt());
        }

        private static void handle(MoveInventorySlotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender == null) {
                    return;
                }
                Inventory inventory = sender.getInventory();
                // Only indices 0..35 are accepted, and both must also exist in items. Equal
                // indices are ignored. Out-of-range requests are dropped without a message.
                if (packet.fromSlot < 0 || packet.fromSlot >= 36 || packet.toSlot < 0 || packet.toSlot >= 36
                        || packet.fromSlot >= inventory.items.size() || packet.toSlot >= inventory.items.size()
                        || packet.fromSlot == packet.toSlot) {
                    return;
                }
                ItemStack from = inventory.items.get(packet.fromSlot);
                ItemStack to = inventory.items.get(packet.toSlot);
                // An empty source slot means there is nothing to move.
                if (from == null || from.isEmpty()) {
                    return;
                }
                // When the target is empty, the source stack is placed there and the source slot
                // is set to EMPTY.
                if (to == null || to.isEmpty()) {
                    inventory.items.set(packet.toSlot, from);
                    inventory.items.set(packet.fromSlot, ItemStack.EMPTY);
                } else if (ItemStack.isSameItemSameComponents(from, to)) {
                    // Merging moves as much as fits: with the target at 60 of 64 and 10 in the
                    // source, 4 move, leaving 64 and 6. A full target moves nothing and both
                    // stacks stay as they were.
                    int move = Math.min(from.getCount(), Math.max(0, to.getMaxStackSize() - to.getCount()));
                    if (move > 0) {
                        to.grow(move);
                        from.shrink(move);
                    }
                } else {
                    // Different items swap places.
                    inventory.items.set(packet.toSlot, from);
                    inventory.items.set(packet.fromSlot, to);
                }
                // The inventory is marked changed here and again inside syncPlayerInventory before
                // the menus broadcast.
                inventory.setChanged();
                syncPlayerInventory(sender);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client currency update carrying balances, definitions or both, with flags for
     * which were sent.
     */
    public static final class CurrencySnapshotPacket {
        private final Map<String, Long> balances;
        private final boolean balancesIncluded;
        private final List<String> definitions;
        private final boolean definitionsIncluded;
        private final boolean flashChanges;

        private CurrencySnapshotPacket(Map<String, Long> balances, List<String> definitions) {
            this(balances, definitions, true);
        }

        private CurrencySnapshotPacket(Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
            this(new CurrencySnapshot(balances, true, definitions, true, flashChanges));
        }

        private CurrencySnapshotPacket(CurrencySnapshot snapshot) {
            // Collections are copied; a null snapshot gives empty data with both parts marked not
            // included and flashing off.
            this.balances = snapshot == null || snapshot.balances() == null ? Map.of() : new LinkedHashMap<>(snapshot.balances());
            this.balancesIncluded = snapshot != null && snapshot.balancesIncluded();
            this.definitions = snapshot == null || snapshot.definitions() == null ? List.of() : List.copyOf(snapshot.definitions());
            this.definitionsIncluded = snapshot != null && snapshot.definitionsIncluded();
            this.flashChanges = snapshot != null && snapshot.flashChanges();
        }

        private static void encode(CurrencySnapshotPacket packet, FriendlyByteBuf buffer) {
            writeCurrencySnapshot(buffer, new CurrencySnapshot(
                    packet.balances,
                    packet.balancesIncluded,
                    packet.definitions,
                    packet.definitionsIncluded,
                    packet.flashChanges
            ));
        }

        private static CurrencySnapshotPacket decode(FriendlyByteBuf buffer) {
            CurrencySnapshot snapshot = readCurrencySnapshot(buffer);
            return new CurrencySnapshotPacket(snapshot);
        }

        private static void handle(CurrencySnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // A part that was not sent reaches the client as null rather than as an empty
            // collection.
            context.enqueueWork(() -> updateClientCurrencyHud(
                    packet.balancesIncluded ? packet.balances : null,
                    packet.definitionsIncluded ? packet.definitions : null,
                    packet.flashChanges
            ));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to deposit into or withdraw from a banker NPC.
     */
    public static final class BankActionPacket {
        private final int entityId;
        private final String action;
        private final String currencyId;
        private final long amount;

        private BankActionPacket(int entityId, String action, String currencyId, long amount) {
            this.entityId = entityId;
            // The action is trimmed and lower-cased with the root locale, so " Deposit " becomes
            // "deposit".
            this.action = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
            this.currencyId = currencyId == null ? "" : currencyId.trim();
            // A negative amount is stored as 0; the handler then raises it to at least 1.
            this.amount = Math.max(0L, amount);
        }

        private static void encode(BankActionPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.action, 32);
            writeShortString(buffer, packet.currencyId, 128);
            buffer.writeLong(packet.amount);
        }

        private static BankActionPacket decode(FriendlyByteBuf buffer) {
            return new BankActionPacket(buffer.readInt(), readShortString(buffer, 32), readShortString(buffer, 128), buffer.readLong());
        }

        private static void handle(BankActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    return;
                }
                // Failing either check, or the 144.0D bound on distanceToSqr, ends the request
                // silently. The banker and currency checks below do tell the player.
                if (!sender.isAlive() || !npc.isAlive() || sender.distanceToSqr(npc) > 144.0D) {
                    // 144.0 is 12 squared, so the player must be no more than 12 blocks from the
                    // banker.
                    return;
                }
                if (!BankerStorage.isBanker(npc)) {
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] target is not a banker."), false);
                    return;
                }
                // A blank currency id falls back to the first currency CurrencyStorage.all
                // returns.
                String currencyId = packet.currencyId.isBlank() ? firstCurrencyId() : packet.currencyId;
                if (currencyId.isBlank()) {
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] no currency loaded."), false);
                    return;
                }
                // The requested amount is clamped to 1..999999 per action.
                long amount = Math.max(1L, Math.min(999_999L, packet.amount));
                // Only "deposit" and "withdraw" act; any other action is reported and ends the
                // request before balances are read.
                try {
                    if ("deposit".equals(packet.action)) {
                        BankBalanceStorage.deposit(sender, npc, currencyId, amount);
                    } else if ("withdraw".equals(packet.action)) {
                        BankBalanceStorage.withdraw(sender, npc, currencyId, amount);
                    } else {
                        sender.displayClientMessage(DochiGameEditorText.literal("[system] unknown bank action."), false);
                        return;
                    }
                    // Both balances are read after the action, so the message shows the state it
                    // left.
                    long wallet = CurrencyBalanceStorage.getBalance(sender, currencyId);
                    long bank = BankBalanceStorage.getBalance(sender, npc, currencyId);
                    // The balance sync uses the default with flashing on.
                    sendCurrencyBalanceSync(sender);
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] bank " + packet.action + " complete. wallet=" + wallet + " bank=" + bank), false);
                } catch (IllegalArgumentException e) {
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] " + e.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }

        /**
         * Returns the first definition in CurrencyStorage.all iteration order, or "" when no
         * currency is loaded.
         */
        private static String firstCurrencyId() {
            for (CurrencyDefinition definition : CurrencyStorage.all()) {
                return definition.id();
            }
            return "";
        }
    }

    /**
     * Client request for the list of server JSON files of one kind.
     */
    public static final class ServerJsonListRequestPacket {
        private final String kind;

        private ServerJsonListRequestPacket(String kind) {
            this.kind = kind == null ? "" : kind.trim();
        }

        private static void encode(ServerJsonListRequestPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.kind, 64);
        }

        private static ServerJsonListRequestPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonListRequestPacket(readShortString(buffer, 64));
        }

        private static void handle(ServerJsonListRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "server JSON list")) {
                    return;
                }
                // Each list costs 4 budget units; once the budget refuses, the request ends with
                // no reply.
                if (!SERVER_JSON_READ_BUDGET.tryAcquire(sender.getUUID(), 4L)) {
                    return;
                }
                // The root is configured before listing, as for every other JSON operation here.
                syncServerRoot(sender);
                // The reply repeats the kind next to the entries from ServerJsonStorage.list.
                CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ServerJsonListPacket(packet.kind, ServerJsonStorage.list(packet.kind)));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client list of JSON entries for one kind.
     */
    public static final class ServerJsonListPacket {
        private final String kind;
        private final List<String> entries;

        private ServerJsonListPacket(String kind, List<String> entries) {
            this.kind = kind == null ? "" : kind.trim();
            this.entries = entries == null ? List.of() : List.copyOf(entries);
        }

        private static void encode(ServerJsonListPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.kind, 64);
            // At most 4096 entries are written, each cut to 1024 bytes.
            buffer.writeInt(Math.min(4096, packet.entries.size()));
            for (int i = 0; i < packet.entries.size() && i < 4096; i++) {
                writeShortString(buffer, packet.entries.get(i), 1024);
            }
        }

        private static ServerJsonListPacket decode(FriendlyByteBuf buffer) {
            String kind = readShortString(buffer, 64);
            // The count is clamped to 0..4096 rather than rejected, so a negative count reads as
            // an empty list.
            int size = Math.max(0, Math.min(4096, buffer.readInt()));
            List<String> entries = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                entries.add(readShortString(buffer, 1024));
            }
            return new ServerJsonListPacket(kind, entries);
        }

        private static void handle(ServerJsonListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientServerJsonList(packet.kind, packet.entries));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to load one JSON file, tagged with the client's request id.
     */
    public static final class ServerJsonLoadRequestPacket {
        private final long requestId;
        private final String kind;
        private final String path;

        private ServerJsonLoadRequestPacket(long requestId, String kind, String path) {
            // A negative id is stored as 0; ids from requestServerJsonLoad are always positive.
            this.requestId = Math.max(0L, requestId);
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
        }

        private static void encode(ServerJsonLoadRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
        }

        private static ServerJsonLoadRequestPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonLoadRequestPacket(buffer.readLong(), readShortString(buffer, 64), readShortString(buffer, 1024));
        }

        private static void handle(ServerJsonLoadRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Every refusal and failure path below sends a result packet with success false,
                // so the request gets an answer; only a null sender gets nothing.
                if (!requireEditorPermission(sender, "server JSON load")) {
                    if (sender != null) {
                        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(packet.requestId, packet.kind, packet.path, false, "", "permission denied"));
                    }
                    return;
                }
                // A load costs 1 budget unit, and a refusal comes back as "rate limited".
                if (!SERVER_JSON_READ_BUDGET.tryAcquire(sender.getUUID(), 1L)) {
                    CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(packet.requestId, packet.kind, packet.path, false, "", "rate limited"));
                    return;
                }
                try {
                    syncServerRoot(sender);
                    if ("currency_index".equals(packet.kind) || "currency".equals(packet.kind)) {
                        // CurrencyStorage.reloadIfChanged runs before either currency kind is
                        // read.
                        CurrencyStorage.reloadIfChanged();
                    }
                    String json = ServerJsonStorage.load(packet.kind, packet.path);
                    // Faction settings pass through FactionSettingsStorage.editorAnswer before
                    // being sent, so the client receives that form instead of the file as stored.
                    if ("faction_settings".equals(packet.kind)) json = FactionSettingsStorage.editorAnswer(json);
                    CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(packet.requestId, packet.kind, packet.path, true, json, "loaded"));
                } catch (IOException | RuntimeException exception) {
                    // A null exception message is replaced by the exception's simple class name,
                    // so a failure result never carries null.
                    String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
                    CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(packet.requestId, packet.kind, packet.path, false, "", message));
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] server JSON load failed: " + message), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client answer to one load request.
     */
    public static final class ServerJsonLoadResultPacket {
        private final long requestId;
        private final String kind;
        private final String path;
        private final boolean success;
        private final String json;
        private final String message;

        private ServerJsonLoadResultPacket(long requestId, String kind, String path, boolean success, String json, String message) {
            // Negative ids are stored as 0, matching the request packet.
            this.requestId = Math.max(0L, requestId);
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
            this.success = success;
            this.json = json == null ? "" : json;
            this.message = message == null ? "" : message;
        }

        private static void encode(ServerJsonLoadResultPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
            buffer.writeBoolean(packet.success);
            // The JSON keeps the 2 MiB cap, and the message is cut to 1024 bytes.
            writeJsonString(buffer, packet.json);
            writeShortString(buffer, packet.message, 1024);
        }

        private static ServerJsonLoadResultPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonLoadResultPacket(
                    buffer.readLong(),
                    readShortString(buffer, 64),
                    readShortString(buffer, 1024),
                    buffer.readBoolean(),
                    readJsonString(buffer),
                    readShortString(buffer, 1024)
            );
        }

        private static void handle(ServerJsonLoadResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientServerJsonLoadResult(packet.requestId, packet.kind, packet.path, packet.success, packet.json, packet.message));
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client JSON content sent without a request id, such as the HUD layout or a fresh
     * currency index.
     */
    public static final class ServerJsonDataPacket {
        private final String kind;
        private final String path;
        private final String json;

        private ServerJsonDataPacket(String kind, String path, String json) {
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
            this.json = json == null ? "" : json;
        }

        private static void encode(ServerJsonDataPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
            writeJsonString(buffer, packet.json);
        }

        private static ServerJsonDataPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonDataPacket(readShortString(buffer, 64), readShortString(buffer, 1024), readJsonString(buffer));
        }

        private static void handle(ServerJsonDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientServerJsonData(packet.kind, packet.path, packet.json));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server save of one JSON file, tagged with the client's request id.
     */
    public static final class ServerJsonSavePacket {
        private final long requestId;
        private final String kind;
        private final String path;
        private final String json;

        private ServerJsonSavePacket(long requestId, String kind, String path, String json) {
            this.requestId = Math.max(0L, requestId);
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
            this.json = json == null ? "" : json;
        }

        private static void encode(ServerJsonSavePacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
            writeJsonString(buffer, packet.json);
        }

        private static ServerJsonSavePacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonSavePacket(
                    buffer.readLong(),
                    readShortString(buffer, 64),
                    readShortString(buffer, 1024),
                    readJsonString(buffer)
            );
        }

        /**
         * Saves a JSON file and then refreshes whatever depends on its kind. The result packet
         * goes out once the file is written and its index reloads are done; later refresh steps
         * can only fail into a chat message.
         */
        private static void handle(ServerJsonSavePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "server JSON save")) {
                    // For a null sender sendSaveResult returns without sending.
                    sendSaveResult(sender, packet, false, "permission denied");
                    return;
                }
                // Set once the success result is sent, so a failure in the later refresh steps
                // does not send a second result for the same id.
                boolean acknowledged = false;
                try {
                    syncServerRoot(sender);
                    // Currency files are checked before anything is written, so a rejected
                    // currency never reaches storage.
                    validateCurrencyPhysicalItemPolicy(packet.kind, packet.json);
                    ServerJsonStorage.save(packet.kind, packet.path, packet.json);
                    // GUI and tooltip template saves reload the tooltip layouts.
                    reloadTooltipLayouts(packet.kind);
                    if ("currency".equals(packet.kind)) {
                        // A currency save reloads all currencies and sends the new definitions to
                        // every online player.
                        CurrencyStorage.reload();
                        sendCurrencyDefinitionSyncToOnlinePlayers(sender);
                    }
                    if ("stat_set".equals(packet.kind)) {
                        // Stat sets, item editor settings and item definitions each reload their
                        // own index and then refresh every online player's stat items.
                        StatSetIndex.reload();
                        refreshOnlineStatItems(sender);
                    }
                    if ("item_editor_settings".equals(packet.kind)) {
                        ItemEditorSettingsIndex.reload();
                        refreshOnlineStatItems(sender);
                    }
                    if ("item_definition".equals(packet.kind)) {
                        ItemDefinitionIndex.reload();
                        refreshOnlineStatItems(sender);
                    }
                    sendSaveResult(sender, packet, true, "saved");
                    acknowledged = true;
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] server JSON saved: " + packet.kind + "/" + packet.path), false);
                    // The sender gets a fresh list of the saved kind after the result.
                    CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ServerJsonListPacket(packet.kind, ServerJsonStorage.list(packet.kind)));
                    if ("currency".equals(packet.kind)) {
                        // After a currency save the sender also receives the currency index, under
                        // path "".
                        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ServerJsonDataPacket("currency_index", "", ServerJsonStorage.load("currency_index", "")));
                    }
                    if ("settings".equals(packet.kind)) {
                        // A settings save sends back defaults.json, whatever path was saved.
                        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ServerJsonDataPacket("settings", "defaults.json", ServerJsonStorage.load("settings", "defaults.json")));
                    }
                    if ("currency_hud_layout".equals(packet.kind)
                            || "currency_hud".equals(packet.kind)
                            || "hud_active_set".equals(packet.kind)) {
                        // Any of the three HUD kinds causes the layout to be resent to every
                        // online player.
                        sendCurrencyHudLayoutSyncToOnlinePlayers(sender);
                    }
                    if ("faction_settings".equals(packet.kind) || "gui".equals(packet.kind)) {
                        // Faction settings and GUI saves refresh every open faction view.
                        FactionViewTracker.refreshAll(FactionNetwork::sendOverview);
                    }
                } catch (IOException | RuntimeException exception) {
                    // Reached with acknowledged false only when a step before the result failed; a
                    // null message becomes "" in ServerJsonSaveResultPacket.
                    if (!acknowledged) {
                        sendSaveResult(sender, packet, false, exception.getMessage());
                    }
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] server JSON save failed: " + exception.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }

        /**
         * Answers with the request's id, kind and path; does nothing for a null player.
         */
        private static void sendSaveResult(ServerPlayer player, ServerJsonSavePacket packet, boolean success, String message) {
            if (player == null) {
                return;
            }
            CHANNEL.send(
                    DochiPlayerPackets.PLAYER.with(() -> player),
                    new ServerJsonSaveResultPacket(packet.requestId, packet.kind, packet.path, success, message)
            );
        }
    }

    /**
     * Checks a currency JSON before it is saved; other kinds pass at once. Currencies are reloaded
     * first, then each pickup conversion item needs a valid item id, a unit value above 0, and a
     * price key no other currency uses; an enabled physical item needs a valid id not used by
     * another currency. Entries with the same currency id are skipped, so saving a currency again
     * does not clash with itself.
     */
    private static void validateCurrencyPhysicalItemPolicy(String kind, String json) throws IOException {
        if (!"currency".equals(kind)) {
            return;
        }
        CurrencyStorage.reload();
        CurrencyDefinition next = CurrencyDefinition.fromJson(json);
        // fromJson returning null means the text is not a currency definition.
        if (next == null) {
            throw new IOException("invalid currency JSON");
        }
        for (CurrencyDefinition.ItemConversion conversion : next.conversionItems()) {
            // A unit value of 0 or less is refused along with a bad item id.
            if (!CurrencyStorage.isValidItemId(conversion.itemId()) || conversion.unitValue() <= 0L) {
                throw new IOException("invalid pickup conversion item");
            }
            // Conversions are compared through itemPriceKey built from item id and NBT.
            String key = CurrencyDefinition.itemPriceKey(conversion.itemId(), conversion.nbt());
            for (CurrencyDefinition existing : CurrencyStorage.all()) {
                if (existing.id().equals(next.id())) {
                    continue;
                }
                for (CurrencyDefinition.ItemConversion existingConversion : existing.conversionItems()) {
                    if (key.equals(CurrencyDefinition.itemPriceKey(
                            existingConversion.itemId(), existingConversion.nbt()))) {
                        // The first clash stops the check with an exception naming the problem.
                        throw new IOException("pickup conversion item is already in use");
                    }
                }
            }
        }
        // The physical item checks run only when the physical item is enabled.
        if (next.physicalItemEnabled()) {
            if (!CurrencyStorage.isValidCurrencyId(next.physicalItemId())) {
                throw new IOException("invalid physical currency item ID");
            }
            CurrencyDefinition existing = CurrencyStorage.getByPhysicalItemId(next.physicalItemId());
            if (existing != null && !existing.id().equals(next.id())) {
                throw new IOException("physical currency item ID is already in use");
            }
        }
    }

    /**
     * Server-to-client answer to one save request.
     */
    public static final class ServerJsonSaveResultPacket {
        private final long requestId;
        private final String kind;
        private final String path;
        private final boolean success;
        private final String message;

        private ServerJsonSaveResultPacket(long requestId, String kind, String path, boolean success, String message) {
            this.requestId = Math.max(0L, requestId);
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
            this.success = success;
            String cleanMessage = message == null ? "" : message.trim();
            // The message is trimmed and cut to 256 characters, so a 300-character message keeps
            // its first 256; writeShortString then caps it at 512 bytes, which matters only for
            // multi-byte characters.
            this.message = cleanMessage.length() <= 256 ? cleanMessage : cleanMessage.substring(0, 256);
        }

        private static void encode(ServerJsonSaveResultPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
            buffer.writeBoolean(packet.success);
            writeShortString(buffer, packet.message, 512);
        }

        private static ServerJsonSaveResultPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonSaveResultPacket(
                    buffer.readLong(),
                    readShortString(buffer, 64),
                    readShortString(buffer, 1024),
                    buffer.readBoolean(),
                    readShortString(buffer, 512)
            );
        }

        private static void handle(ServerJsonSaveResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientServerJsonSaveResult(packet.requestId, packet.kind, packet.path, packet.success, packet.message));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to delete one JSON file; there is no result packet.
     */
    public static final class ServerJsonDeletePacket {
        private final String kind;
        private final String path;

        private ServerJsonDeletePacket(String kind, String path) {
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
        }

        private static void encode(ServerJsonDeletePacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
        }

        private static ServerJsonDeletePacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonDeletePacket(readShortString(buffer, 64), readShortString(buffer, 1024));
        }

        private static void handle(ServerJsonDeletePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "server JSON delete")) {
                    return;
                }
                try {
                    syncServerRoot(sender);
                    // After deletion the same kind-based reloads as a save run, for currency, stat
                    // sets and item definitions.
                    ServerJsonStorage.delete(packet.kind, packet.path);
                    reloadTooltipLayouts(packet.kind);
                    if ("currency".equals(packet.kind)) {
                        CurrencyStorage.reload();
                        sendCurrencyDefinitionSyncToOnlinePlayers(sender);
                    }
                    if ("stat_set".equals(packet.kind)) {
                        StatSetIndex.reload();
                        refreshOnlineStatItems(sender);
                    }
                    if ("item_definition".equals(packet.kind)) {
                        ItemDefinitionIndex.reload();
                        refreshOnlineStatItems(sender);
                    }
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] server JSON deleted: " + packet.kind + "/" + packet.path), false);
                    // The sender gets the updated list of the kind.
                    CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ServerJsonListPacket(packet.kind, ServerJsonStorage.list(packet.kind)));
                    if ("currency".equals(packet.kind)) {
                        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ServerJsonDataPacket("currency_index", "", ServerJsonStorage.load("currency_index", "")));
                    }
                    // For deletes, faction views refresh on faction_preset or gui.
                    if ("faction_preset".equals(packet.kind) || "gui".equals(packet.kind)) {
                        FactionViewTracker.refreshAll(FactionNetwork::sendOverview);
                    }
                } catch (IOException | RuntimeException exception) {
                    // Any failure, including one in the refreshes after deletion, is reported only
                    // in chat.
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] server JSON delete failed: " + exception.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request for an NPC's basic settings as JSON.
     */
    public static final class RequestNpcBasicPacket {
        private final int entityId;

        private RequestNpcBasicPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestNpcBasicPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestNpcBasicPacket decode(FriendlyByteBuf buffer) {
            return new RequestNpcBasicPacket(buffer.readInt());
        }

        private static void handle(RequestNpcBasicPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(DochiGameEditorText.literal("[system] basic target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "NPC basic edit")) {
                    return;
                }
                // The lock is taken before the data is read, so the reply goes only to the player
                // who now holds the NPC.
                if (!acquireEditor(npc, sender)) {
                    return;
                }
                JsonObject data = NpcBasicDataBridge.read(npc);
                CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(packet.entityId, data.toString()));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client basic settings JSON for one NPC; null becomes "{}".
     */
    public static final class NpcBasicDataPacket {
        private final int entityId;
        private final String json;

        private NpcBasicDataPacket(int entityId, String json) {
            this.entityId = entityId;
            this.json = json == null ? "{}" : json;
        }

        private static void encode(NpcBasicDataPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeJsonString(buffer, packet.json);
        }

        private static NpcBasicDataPacket decode(FriendlyByteBuf buffer) {
            return new NpcBasicDataPacket(buffer.readInt(), readJsonString(buffer));
        }

        private static void handle(NpcBasicDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientNpcBasicData(packet.entityId, packet.json));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server save of an NPC's basic settings.
     */
    public static final class SaveNpcBasicPacket {
        private final int entityId;
        private final String json;

        private SaveNpcBasicPacket(int entityId, String json) {
            this.entityId = entityId;
            this.json = json == null ? "{}" : json;
        }

        private static void encode(SaveNpcBasicPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeJsonString(buffer, packet.json);
        }

        private static SaveNpcBasicPacket decode(FriendlyByteBuf buffer) {
            return new SaveNpcBasicPacket(buffer.readInt(), readJsonString(buffer));
        }

        private static void handle(SaveNpcBasicPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(DochiGameEditorText.literal("[system] basic save target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "NPC basic save")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                // An NPC the bridge reports as editor-locked is left unchanged; the player is told
                // delete and clone still work and gets the current data back.
                if (NpcBasicDataBridge.editorLocked(npc)) {
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] " + NpcBasicDataBridge.editorLockMessage(npc) + " Delete and Clone are still available."), false);
                    CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(packet.entityId, NpcBasicDataBridge.read(npc).toString()));
                    return;
                }
                try {
                    // getAsJsonObject throws for anything but an object, which the catch below
                    // reports.
                    JsonObject data = JsonParser.parseString(packet.json).getAsJsonObject();
                    NpcBasicDataBridge.apply(npc, data);
                    sender.displayClientMessage(DochiGameEditorText.literal("NPC basic settings saved."), false);
                    // After applying, the NPC is read again and that is sent back, so the client
                    // gets the values as stored. The editor lock is kept after a basic save.
                    CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(packet.entityId, NpcBasicDataBridge.read(npc).toString()));
                } catch (RuntimeException e) {
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] NPC basic save failed: " + e.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request for the list of saved clones.
     */
    public static final class RequestNpcCloneListPacket {
        private RequestNpcCloneListPacket() {
        }

        private static void encode(RequestNpcCloneListPacket packet, FriendlyByteBuf buffer) {
        }

        private static RequestNpcCloneListPacket decode(FriendlyByteBuf buffer) {
            return new RequestNpcCloneListPacket();
        }

        private static void handle(RequestNpcCloneListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "NPC clone list")) {
                    return;
                }
                try {
                    syncServerRoot(sender);
                    // On any reflective or runtime failure the player is told and an empty list is
                    // still sent, so the client always gets a reply.
                    CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new NpcCloneListPacket(cloneEntries()));
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] NPC clone list failed: " + exception.getMessage()), false);
                    CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new NpcCloneListPacket(List.of()));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client clone list in the "tab\tname" form built by cloneEntries.
     */
    public static final class NpcCloneListPacket {
        private final List<String> entries;

        private NpcCloneListPacket(List<String> entries) {
            this.entries = entries == null ? List.of() : List.copyOf(entries);
        }

        private static void encode(NpcCloneListPacket packet, FriendlyByteBuf buffer) {
            // The full count is written, and each entry is cut to 512 bytes.
            buffer.writeInt(packet.entries.size());
            for (String entry : packet.entries) {
                writeShortString(buffer, entry, 512);
            }
        }

        private static NpcCloneListPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.readInt();
            // Decode refuses negative counts and more than 2048 entries.
            if (count < 0 || count > 2048) {
                throw new IllegalArgumentException("Invalid clone list size: " + count);
            }
            List<String> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                entries.add(readShortString(buffer, 512));
            }
            return new NpcCloneListPacket(entries);
        }

        private static void handle(NpcCloneListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientNpcCloneList(packet.entries));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to run a registered editor action, with no reply packet.
     */
    public static final class EditorActionPacket {
        private final String editorId;
        private final int entityId;
        private final String actionId;
        private final String payloadJson;

        private EditorActionPacket(String editorId, int entityId, String actionId, String payloadJson) {
            // Ids and payload are not trimmed; only nulls become "".
            this.editorId = editorId == null ? "" : editorId;
            this.entityId = entityId;
            this.actionId = actionId == null ? "" : actionId;
            this.payloadJson = payloadJson == null ? "" : payloadJson;
        }

        private static void encode(EditorActionPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.editorId, 128);
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.actionId, 128);
            writeJsonString(buffer, packet.payloadJson);
        }

        private static EditorActionPacket decode(FriendlyByteBuf buffer) {
            return new EditorActionPacket(readShortString(buffer, 128), buffer.readInt(), readShortString(buffer, 128), readJsonString(buffer));
        }

        private static void handle(EditorActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "editor action")) {
                    return;
                }
                // The root is configured before dispatch, as in the acknowledged form.
                syncServerRoot(sender);
                // Any exception from the action, checked or not, is caught and shown as a chat
                // message.
                try {
                    // dispatch returns false when no action is registered under that editor id and
                    // action id.
                    if (!EditorActionRegistry.dispatch(sender, packet.entityId, packet.editorId, packet.actionId, packet.payloadJson)) {
                        sender.displayClientMessage(DochiGameEditorText.literal("[system] unknown editor action: " + packet.editorId + "/" + packet.actionId), false);
                    }
                } catch (Exception exception) {
                    sender.displayClientMessage(DochiGameEditorText.literal("[system] editor action failed: " + exception.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request for the binding states of one entity.
     */
    public static final class RequestApplyBindingStatePacket {
        private final int entityId;

        private RequestApplyBindingStatePacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestApplyBindingStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestApplyBindingStatePacket decode(FriendlyByteBuf buffer) {
            return new RequestApplyBindingStatePacket(buffer.readInt());
        }

        private static void handle(RequestApplyBindingStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "apply binding state")) {
                    return;
                }
                syncServerRoot(sender);
                // snapshot gathers the states the registry holds for this sender and entity.
                List<ApplyBindingState> states = ApplyBindingStateRegistry.snapshot(sender, packet.entityId);
                CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new ApplyBindingStatePacket(packet.entityId, states));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client binding state list; null becomes an empty list.
     */
    public static final class ApplyBindingStatePacket {
        private final int entityId;
        private final List<ApplyBindingState> states;

        private ApplyBindingStatePacket(int entityId, List<ApplyBindingState> states) {
            this.entityId = entityId;
            this.states = states == null ? List.of() : List.copyOf(states);
        }

        private static void encode(ApplyBindingStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeApplyBindingStates(buffer, packet.states);
        }

        private static ApplyBindingStatePacket decode(FriendlyByteBuf buffer) {
            return new ApplyBindingStatePacket(buffer.readInt(), readApplyBindingStates(buffer));
        }

        private static void handle(ApplyBindingStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientApplyBindingStates(packet.entityId, packet.states));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to run an editor action and receive its outcome.
     */
    public static final class AcknowledgedEditorActionPacket {
        private final long requestId;
        private final String editorId;
        private final int entityId;
        private final String actionId;
        private final String targetId;
        private final String payloadJson;

        private AcknowledgedEditorActionPacket(long requestId, String editorId, int entityId, String actionId, String targetId, String payloadJson) {
            this.requestId = requestId;
            this.editorId = editorId == null ? "" : editorId;
            this.entityId = entityId;
            this.actionId = actionId == null ? "" : actionId;
            this.targetId = targetId == null ? "" : targetId;
            this.payloadJson = payloadJson == null ? "" : payloadJson;
        }

        private static void encode(AcknowledgedEditorActionPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            writeShortString(buffer, packet.editorId, 128);
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.actionId, 128);
            writeShortString(buffer, packet.targetId, 128);
            writeJsonString(buffer, packet.payloadJson);
        }

        private static AcknowledgedEditorActionPacket decode(FriendlyByteBuf buffer) {
            return new AcknowledgedEditorActionPacket(buffer.readLong(), readShortString(buffer, 128), buffer.readInt(), readShortString(buffer, 128), readShortString(buffer, 128), readJsonString(buffer));
        }

        private static void handle(AcknowledgedEditorActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Starts as a refusal: if the permission check fails, these values are what the
                // result carries.
                boolean success = false;
                String message = "permission denied";
                if (requireEditorPermission(sender, "editor action")) {
                    syncServerRoot(sender);
                    try {
                        success = EditorActionRegistry.dispatch(sender, packet.entityId, packet.editorId, packet.actionId, packet.payloadJson);
                        // A true dispatch gives an empty message; false means no action is
                        // registered under those ids.
                        message = success ? "" : "unknown editor action: " + packet.editorId + "/" + packet.actionId;
                    } catch (Exception exception) {
                        // As with loads, a null exception message is replaced with the exception's
                        // simple class name.
                        message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
                    }
                }
                if (sender != null) {
                    // States are taken after the action ran, so the result reflects bindings as
                    // the action left them.
                    List<ApplyBindingState> states = ApplyBindingStateRegistry.snapshot(sender, packet.entityId);
                    CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> sender), new EditorActionResultPacket(packet.requestId, packet.entityId, packet.editorId, packet.actionId, packet.targetId, success, message, states));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client outcome of an acknowledged editor action, echoing its id and identifiers.
     */
    public static final class EditorActionResultPacket {
        private final long requestId;
        private final int entityId;
        private final String editorId;
        private final String actionId;
        private final String targetId;
        private final boolean success;
        private final String message;
        private final List<ApplyBindingState> states;

        private EditorActionResultPacket(long requestId, int entityId, String editorId, String actionId, String targetId, boolean success, String message, List<ApplyBindingState> states) {
            this.requestId = requestId;
            this.entityId = entityId;
            this.editorId = editorId == null ? "" : editorId;
            this.actionId = actionId == null ? "" : actionId;
            this.targetId = targetId == null ? "" : targetId;
            this.success = success;
            this.message = message == null ? "" : message;
            this.states = states == null ? List.of() : List.copyOf(states);
        }

        private static void encode(EditorActionResultPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.editorId, 128);
            writeShortString(buffer, packet.actionId, 128);
            writeShortString(buffer, packet.targetId, 128);
            buffer.writeBoolean(packet.success);
            writeShortString(buffer, packet.message, 512);
            writeApplyBindingStates(buffer, packet.states);
        }

        private static EditorActionResultPacket decode(FriendlyByteBuf buffer) {
            return new EditorActionResultPacket(buffer.readLong(), buffer.readInt(), readShortString(buffer, 128), readShortString(buffer, 128), readShortString(buffer, 128), buffer.readBoolean(), readShortString(buffer, 512), readApplyBindingStates(buffer));
        }

        private static void handle(EditorActionResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientEditorActionResult(packet.requestId, packet.entityId, packet.editorId, packet.actionId, packet.targetId, packet.success, packet.message, packet.states));
            context.setPacketHandled(true);
        }
    }

    /**
     * More than 256 states throws instead of truncating, which fails the encode. Each state is
     * written as target id, binding group, applied flag, source kind, source path and display
     * name, with byte caps 128, 128, 128, 1024 and 512.
     */
    private static void writeApplyBindingStates(FriendlyByteBuf buffer, List<ApplyBindingState> states) {
        List<ApplyBindingState> safeStates = states == null ? List.of() : states;
        if (safeStates.size() > 256) {
            throw new IllegalArgumentException("Too many apply binding states: " + safeStates.size());
        }
        buffer.writeInt(safeStates.size());
        for (ApplyBindingState state : safeStates) {
            writeShortString(buffer, state.targetId(), 128);
            writeShortString(buffer, state.bindingGroup(), 128);
            buffer.writeBoolean(state.applied());
            writeShortString(buffer, state.sourceKind(), 128);
            writeShortString(buffer, state.sourcePath(), 1024);
            writeShortString(buffer, state.displayName(), 512);
        }
    }

    /**
     * Mirrors writeApplyBindingStates; a count outside 0..256 throws, and the list comes back
     * immutable.
     */
    private static List<ApplyBindingState> readApplyBindingStates(FriendlyByteBuf buffer) {
        int count = buffer.readInt();
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException("Invalid apply binding state count: " + count);
        }
        List<ApplyBindingState> states = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            states.add(new ApplyBindingState(
                    readShortString(buffer, 128),
                    readShortString(buffer, 128),
                    buffer.readBoolean(),
                    readShortString(buffer, 128),
                    readShortString(buffer, 1024),
                    readShortString(buffer, 512)
            ));
        }
        return List.copyOf(states);
    }

    /**
     * Client request for one physical item of a currency.
     */
    public static final class RequestPhysicalCurrencyItemPacket {
        private final String currencyId;

        private RequestPhysicalCurrencyItemPacket(String currencyId) {
            this.currencyId = currencyId == null ? "" : currencyId.trim();
        }

        private static void encode(RequestPhysicalCurrencyItemPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.currencyId, 128);
        }

        private static RequestPhysicalCurrencyItemPacket decode(FriendlyByteBuf buffer) {
            return new RequestPhysicalCurrencyItemPacket(readShortString(buffer, 128));
        }

        private static void handle(RequestPhysicalCurrencyItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // A null sender or a player without edit rights gets no reply at all.
                if (sender == null || !DochiGameEditorUtil.canEdit(sender)) {
                    return;
                }
                CurrencyDefinition definition = CurrencyStorage.get(packet.currencyId);
                ItemStack stack = PhysicalCurrencyItemFactory.create(definition, 1);
                // An empty stack means no item could be made for this currency, and the player is
                // told it is unavailable.
                if (stack.isEmpty()) {
                    sender.displayClientMessage(DochiGameEditorText.translatable(
                            "dochi_rpg_maker.currency.physical_item.unavailable"
                    ), false);
                    return;
                }
                // When add returns false the player is told and nothing else happens. The
                // inventory sync and the issued message follow only a true return.
                if (!sender.getInventory().add(stack)) {
                    sender.displayClientMessage(DochiGameEditorText.translatable(
                            "dochi_rpg_maker.currency.physical_item.inventory_full"
                    ), false);
                    return;
                }
                // The currency scanner's own inventory sync runs after the item is added.
                CurrencyInventoryScanner.syncPlayerInventory(sender);
                sender.displayClientMessage(DochiGameEditorText.translatable(
                        "dochi_rpg_maker.currency.physical_item.issued"
                ), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Writes a 4-byte int length and then the UTF-8 bytes. Text longer than maxBytes is cut at the
     * byte level, so "abcdef" with maxBytes 4 goes out as "abcd".
     */
    private static void writeShortString(FriendlyByteBuf buffer, String value, int maxBytes) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxBytes) {
            byte[] trimmed = new byte[maxBytes];
            System.arraycopy(bytes, 0, trimmed, 0, maxBytes);
            bytes = trimmed;
        }
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    private static String readShortString(FriendlyByteBuf buffer, int maxBytes) {
        int length = buffer.readInt();
        // A negative length or one above maxBytes throws, so the decode fails instead of reading
        // past the field.
        if (length < 0 || length > maxBytes) {
            throw new IllegalArgumentException("Invalid short string size: " + length);
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Same 4-byte length layout as writeShortString, but an oversize value throws instead of being
     * cut.
     */
    private static void writeJsonString(FriendlyByteBuf buffer, String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_SERVER_JSON_BYTES) {
            throw new IllegalArgumentException("Server JSON packet is too large: " + bytes.length);
        }
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    private static String readJsonString(FriendlyByteBuf buffer) {
        int length = buffer.readInt();
        // The length prefix is checked against the 2 MiB cap before the array is allocated.
        if (length < 0 || length > MAX_SERVER_JSON_BYTES) {
            throw new IllegalArgumentException("Invalid server JSON size: " + length);
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Only gui and item_tooltip_template reload the tooltip templates; every other kind is
     * ignored.
     */
    private static void reloadTooltipLayouts(String kind) {
        if ("gui".equals(kind) || "item_tooltip_template".equals(kind)) {
            TooltipTemplateDefinitionIndex.reload();
        }
    }
}
