/*
 * Client-side static entry point that turns server messages and editor requests into screen
 * changes, caches and overlay updates. The static initializer runs bootstrapClientRegistries,
 * which wires editor openers, catalog queries, editor ids and apply targets into shared registries
 * before any handler body runs. Most handlers read the screen held in field_1755 and either hand
 * data to a matching screen, build a new one, or drop the message or close the server-side view.
 * Editor session memory decides whether a reopened editor resumes a persisted JSON source.
 * resumeJsonSource records that load's request id and kind in two static fields, which
 * receiveServerJsonLoadResult uses to skip stale results and to forget a resume that failed.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.ApplyBindingState;
import net.pelrevel.dce.core.api.DochiRpgMakerApi;
import net.pelrevel.dce.core.api.client.ApplyTargetDescriptor;
import net.pelrevel.dce.core.api.client.ApplyTargetRegistry;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.api.client.ItemCatalogEntry;
import net.pelrevel.dce.core.api.client.ItemCatalogPage;
import net.pelrevel.dce.core.api.client.LegacyDrmClientHost;
import net.pelrevel.dce.core.api.client.NpcToolDescriptor;
import net.pelrevel.dce.core.api.client.NpcToolRegistry;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.faction.FactionDialogueHoverInfo;
import net.pelrevel.dce.core.faction.FactionNetwork;
import net.pelrevel.dce.core.faction.FactionOverviewSnapshot;
import net.pelrevel.dce.core.hudmaker.CustomNpcScriptHudValueProvider;
import net.pelrevel.dce.core.quest.QuestJournalViewModel;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.pelrevel.dce.core.shop.ShopDocument;

@Environment(EnvType.CLIENT)
public final class DochiGameEditorClient {
    /**
     * Set once by bootstrapClientRegistries, under its class lock, so later calls skip every
     * registration below the flag check.
     */
    private static boolean clientRegistriesReady;
    /**
     * Request id of the latest resumed JSON load, paired with resumedJsonKind; it stays -1, with
     * an empty kind, until resumeJsonSource finds a receiver screen.
     */
    private static long resumedJsonRequestFloor = -1L;
    /**
     * Kind of the latest resumed JSON load; stale-result filtering applies only to results of this
     * same kind.
     */
    private static String resumedJsonKind = "";

    static {
        // Any first use of this class registers the client hooks, so static handlers can rely on
        // the registries being filled.
        bootstrapClientRegistries();
    }

    private DochiGameEditorClient() {
    }

    /**
     * Passes every argument unchanged to the HUD value provider; no screen is involved.
     */
    public static void receiveDrmHudScriptValue(String storage, String key,
            String maxKey, double fallbackMax, boolean present, double current, double max) {
        CustomNpcScriptHudValueProvider.accept(
                storage, key, maxKey, fallbackMax, present, current, max);
    }

    /**
     * When the current screen is a spawner screen for an equal position, the new state is applied
     * to it in place. Otherwise a fresh screen is built through the scale guard, which replaces
     * whatever screen was current.
     */
    public static void openNpcSpawner(net.minecraft.class_2338 spawnerPos, boolean success,
            String messageKey, String detail, net.minecraft.class_2487 data) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft.field_1755 instanceof NpcSpawnerScreen spawner
                && spawner.spawnerPos().equals(spawnerPos)) {
            spawner.applyServerState(success, messageKey, detail, data);
            return;
        }
        EditorGuiScaleGuard.openEditorScreen(new NpcSpawnerScreen(
                spawnerPos, success, messageKey, detail, data));
    }

    /**
     * The error only reaches a spawner screen for an equal position; in every other case it is
     * dropped and no screen opens.
     */
    public static void reportNpcSpawnerError(net.minecraft.class_2338 spawnerPos,
            String messageKey, String detail) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft.field_1755 instanceof NpcSpawnerScreen spawner
                && spawner.spawnerPos().equals(spawnerPos)) {
            spawner.reportError(messageKey, detail);
        }
    }

    /**
     * DochiRpgMakerApi.bootstrap runs on every call, before the flag check, while everything after
     * the check runs only on the first call.
     */
    static synchronized void bootstrapClientRegistries() {
        DochiRpgMakerApi.bootstrap();
        if (clientRegistriesReady) {
            return;
        }
        clientRegistriesReady = true;
        // The supplier returns method_30349 of field_1687 only when the client exists,
        // method_18854 is true and field_1687 is non-null; otherwise it returns null.
        net.pelrevel.dce.core.DochiItemStackCompat.setClientRegistries(() -> {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            return client != null && client.method_18854() && client.field_1687 != null
                    ? client.field_1687.method_30349() : null;
        });
        FactionGuiComponentRenderers.register();
        TeleporterGuiComponentRenderers.register();
        QuestJournalGuiComponentRenderers.register();
        StatGuiComponentRenderers.register();
        PopupGuiComponentRenderers.register();
        TooltipGuiComponentRenderers.register();
        DrmTooltipClientEvents.register();
        // Each opener registered here builds its screen from the request and opens it through
        // EditorGuiScaleGuard.openEditorScreen.
        DochiRpgMakerClientApi.registerTooltipMakerOpener(request ->
                EditorGuiScaleGuard.openEditorScreen(new TooltipMakerScreen(request)));
        DochiRpgMakerClientApi.registerGuiMakerOpener(request ->
                EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(request)));
        DochiRpgMakerClientApi.registerConditionEditorOpener(request ->
                EditorGuiScaleGuard.openEditorScreen(
                        new ConditionGroupEditorScreen(request)));
        // Adapts the picker result: the caller's handler receives only the picked entry's itemId.
        DochiRpgMakerClientApi.registerItemPickerOpener((parent, initialItem,
                selectionHandler) -> EditorItemPickerScreen.open(parent, initialItem,
                pick -> selectionHandler.accept(pick.itemId())));
        // The lambda below captures this one catalog instance, so every page query reads from it.
        // For query "sword", offset 20 and limit 10, the page carries up to 10 converted entries,
        // echoes 20 and 10 back, and takes its total from the catalog page.
        RegistryAssetCatalog publicItemCatalog = new RegistryAssetCatalog();
        DochiRpgMakerClientApi.registerItemCatalogPageQuery((query, offset, limit) -> {
            RegistryAssetCatalog.Page page = publicItemCatalog.page(
                    RegistryAssetCatalog.Type.ITEM, query, offset, limit);
            return new ItemCatalogPage(page.entries().stream()
                    .map(entry -> new ItemCatalogEntry(entry.id(), entry.displayName()))
                    .toList(), offset, limit, page.total());
        });
        DochiRpgMakerClientApi.registerTextureAssetClientFactory(
                CoreTextureAssetClient::new);
        // A persisted source makes the screen start from DialogueDocument.defaults() instead of
        // the passed document. The JSON load is requested only after the screen is opened, because
        // resumeJsonSource looks for its receiver in field_1755.
        DochiClientEditorRegistry.register("dialogue", (npcId, document) -> {
            EditorSessionMemory.JsonSource source =
                    EditorSessionMemory.resumableJsonSource("dialogue", npcId);
            EditorSessionMemory.rememberActiveEditor("dialogue", npcId);
            EditorGuiScaleGuard.openEditorScreen(new net.pelrevel.dce.core.client.
                    DialogueEditorScreen(npcId, source.present()
                    ? DialogueDocument.defaults() : copyDocument(document)));
            resumeJsonSource(npcId, source);
        });
        // Unlike the other resumable editors, no load is requested afterwards. The persisted path
        // goes into the open request with mode "tooltip", or "" when there is none.
        DochiClientEditorRegistry.register("tooltip_maker", (the_item, document) -> {
            EditorSessionMemory.JsonSource source =
                    EditorSessionMemory.resumableJsonSource("tooltip_maker", the_item);
            EditorSessionMemory.rememberActiveEditor("tooltip_maker", the_item);
            EditorGuiScaleGuard.openEditorScreen(new TooltipMakerScreen(
                    new GuiMakerOpenRequest(the_item, source.present()
                    ? DialogueDocument.defaults() : copyDocument(document), "tooltip",
                    source.present() ? source.path() : "", null)));
        });
        // Follows the same resume order as the dialogue editor: read the source, remember the
        // editor, open the screen, then request the load.
        DochiClientEditorRegistry.register("gui_maker", (entityId, document) -> {
            EditorSessionMemory.JsonSource source =
                    EditorSessionMemory.resumableJsonSource("gui_maker", entityId);
            EditorSessionMemory.rememberActiveEditor("gui_maker", entityId);
            EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, source.present()
                    ? DialogueDocument.defaults() : copyDocument(document)));
            resumeJsonSource(entityId, source);
        });
        // For ids of 0 and above no screen opens here; the shop is requested from the server
        // instead. Negative ids open the shop editor locally, starting from
        // ShopDocument.defaults().
        DochiClientEditorRegistry.register("npc_shop", (npcId, document) -> {
            EditorSessionMemory.rememberActiveEditor("npc_shop", npcId);
            if (npcId >= 0) {
                net.pelrevel.dce.core.DochiGameEditorNetwork.requestShop(npcId);
            } else {
                openRememberedShopEditorScreen(npcId, copyDocument(document),
                        ShopDocument.defaults());
            }
        });
        // The basic NPC editor has no resumable JSON source and always opens with a copy of the
        // given document.
        DochiClientEditorRegistry.register("npc_basic", (npcId, document) -> {
            EditorSessionMemory.rememberActiveEditor("npc_basic", npcId);
            EditorGuiScaleGuard.openEditorScreen(new NpcBasicEditorScreen(npcId,
                    copyDocument(document)));
        });
        NpcToolRegistry.register(new NpcToolDescriptor("npc_basic",
                "dochi.npc_apply.tool.npc_basic", "npc_basic", 100));
        DochiClientEditorRegistry.register("currency", (npcId, document) -> {
            EditorSessionMemory.JsonSource source =
                    EditorSessionMemory.resumableJsonSource("currency", npcId);
            EditorSessionMemory.rememberActiveEditor("currency", npcId);
            EditorGuiScaleGuard.openEditorScreen(new CurrencyEditorScreen(npcId,
                    source.present() ? DialogueDocument.defaults() : copyDocument(document)));
            resumeJsonSource(npcId, source);
        });
        // The plain opener always uses source mode "create_new"; the source-aware opener below
        // passes the caller's mode through.
        DochiClientEditorRegistry.register("quest", (npcId, document) -> {
            EditorSessionMemory.rememberActiveEditor("quest", npcId);
            EditorGuiScaleGuard.openEditorScreen(new QuestEditorScreen(npcId,
                    copyDocument(document), "create_new"));
        });
        DochiClientEditorRegistry.registerSource("quest", (npcId, document, sourceMode) -> {
            EditorSessionMemory.rememberActiveEditor("quest", npcId);
            EditorGuiScaleGuard.openEditorScreen(new QuestEditorScreen(
                    npcId, copyDocument(document), sourceMode));
        });
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("dialogue",
                "dochi.npc_apply.target.dialogue.button",
                "dochi.npc_apply.target.dialogue.action", "dialogue_set", "dialogue",
                "", "", 100));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("shop",
                "dochi.npc_apply.target.shop.button",
                "dochi.npc_apply.target.shop.action", "npc_shop", "npc_shop",
                "", "", 200));
    }

    /**
     * Editors get this result, never the caller's instance. A null document becomes empty(), which
     * differs from the defaults() used when a persisted source will be resumed.
     */
    private static net.pelrevel.dce.core.dialogue.DialogueDocument copyDocument(
            net.pelrevel.dce.core.dialogue.DialogueDocument document) {
        return document == null ? net.pelrevel.dce.core.dialogue.DialogueDocument.empty()
                : document.copy();
    }

    /**
     * A snapshot that fails to parse closes the overview and shows nothing.
     */
    public static void receiveFactionOverview(String snapshotJson) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft == null) {
            return;
        }
        FactionOverviewSnapshot snapshot;
        try {
            snapshot = FactionOverviewSnapshot.parse(snapshotJson);
        } catch (RuntimeException exception) {
            FactionNetwork.closeOverview();
            return;
        }
        // An open overview is updated in place and an empty screen slot gets a new overview. Any
        // other open screen is left alone and the overview is closed instead.
        if (minecraft.field_1755 instanceof FactionOverviewScreen screen) {
            screen.applySnapshot(snapshot);
        } else if (minecraft.field_1755 == null) {
            minecraft.method_1507(new FactionOverviewScreen(snapshot));
        } else {
            FactionNetwork.closeOverview();
        }
    }

    /**
     * Always replaces the current screen with a new stat runtime screen, whatever is open.
     */
    public static void receiveStatRuntime(String snapshotJson, String guiJson,
            String selectedStatId, String sheetJson) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null) {
            minecraft.method_1507(
                    new StatRuntimeScreen(snapshotJson, guiJson, selectedStatId, sheetJson));
        }
    }

    /**
     * "policy" responses only reach an open config screen. A successful "open" reuses an open
     * admin screen or creates one from the payload, with the open sound. Every other response,
     * including a failed "open", only updates an admin screen that is already current.
     */
    public static void receiveAdminResponse(String action, boolean success,
            String message, String payload) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft == null) {
            return;
        }
        if ("policy".equals(action)) {
            if (minecraft.field_1755 instanceof DochiRpgMakerConfigScreen screen) {
                screen.receiveAdminPolicy(success, message, payload);
            }
            return;
        }
        if ("open".equals(action) && success) {
            if (minecraft.field_1755 instanceof DrmAdminScreen screen) {
                screen.applyResponse(action, true, message, payload);
            } else {
                DrmUiSounds.playOpen();
                EditorGuiScaleGuard.openEditorScreen(
                        new DrmAdminScreen(payload));
            }
            return;
        }
        if (minecraft.field_1755 instanceof DrmAdminScreen screen) {
            screen.applyResponse(action, success, message, payload);
        }
    }

    /**
     * A "catalog" response for an open quest picker is applied only on success; a failed one is
     * dropped. When no picker is current, "catalog" falls through to an open quest editor like any
     * other action.
     */
    public static void receiveQuestEditorResponse(String action, boolean success,
            String fileName, String message, String payload) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && "catalog".equals(action)
                && minecraft.field_1755 instanceof DrmQuestPickerScreen picker) {
            if (success) picker.applyCatalog(payload);
            return;
        }
        if (minecraft != null && minecraft.field_1755 instanceof QuestEditorScreen quest) {
            quest.receiveResponse(action, success, fileName, message, payload);
        }
    }

    /**
     * Mirrors receiveFactionOverview: a parse failure closes the journal and an open journal is
     * updated. A new journal opens only when no screen is current; otherwise the journal is
     * closed.
     */
    public static void receiveQuestJournal(String snapshotJson) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft == null) {
            return;
        }
        QuestJournalViewModel snapshot;
        try {
            snapshot = QuestJournalViewModel.parse(snapshotJson);
        } catch (RuntimeException exception) {
            QuestNetwork.closeJournal();
            return;
        }
        if (minecraft.field_1755 instanceof QuestJournalScreen screen) {
            screen.applySnapshot(snapshot);
            return;
        }
        if (minecraft.field_1755 == null) {
            minecraft.method_1507(new QuestJournalScreen(snapshot));
        } else {
            QuestNetwork.closeJournal();
        }
    }

    /**
     * Returns without touching the floor when there is no source or the current screen is not a
     * JSON receiver. Otherwise it records the kind and the request id returned by the load,
     * through the remnant screen's own loader or the generic pipeline.
     */
    private static void resumeJsonSource(int npcId,
            EditorSessionMemory.JsonSource source) {
        if (source == null || !source.present()) return;
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft == null || !(minecraft.field_1755 instanceof ServerJsonClientReceiver receiver)) {
            return;
        }
        if (receiver instanceof RemnantMsgEditorScreen remnant) {
            resumedJsonKind = source.kind();
            resumedJsonRequestFloor = remnant.beginMessageLoad(source.path());
        } else {
            resumedJsonKind = source.kind();
            resumedJsonRequestFloor = EditorJsonPipeline
                    .forEditor(npcId, receiver).requestLoad(source.kind(),
                            source.path());
        }
    }

    /**
     * Uses a default shop with the shop feature disabled.
     */
    public static void openDialogueScreen(int entityId, DialogueDocument document) {
        openDialogueScreen(entityId, document, ShopDocument.defaults(), false);
    }

    /**
     * A remembered editor for this entity takes priority; only when none is remembered, or the
     * registry cannot open it, is the memory forgotten. Then ids of 0 and above get the
     * apply-target screen, and negative ids, such as -1, get the unscaled local select screen.
     */
    public static void openDialogueScreen(int entityId, DialogueDocument document,
            ShopDocument shopDocument, boolean shopFeatureEnabled) {
        DrmUiSounds.playOpen();
        String resumable = EditorSessionMemory.resumableEditorId(entityId);
        if (!resumable.isBlank()
                && DochiClientEditorRegistry.open(resumable, entityId, copyDocument(document))) {
            return;
        }
        EditorSessionMemory.forgetActiveEditor();
        if (entityId >= 0) {
            EditorGuiScaleGuard.openEditorScreen(new NpcApplyTargetScreen(entityId, document,
                    shopDocument, shopFeatureEnabled));
        } else {
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        }
    }
    /**
     * Session memory and navigation are cleared first, so the editor opens fresh with a null
     * document. If the registry has no target for editorId, the server is told to release the
     * editor for this entity.
     */
    public static void openDirectNpcEditor(int entityId, String editorId) {
        DrmUiSounds.playOpen();
        EditorSessionMemory.forgetActiveEditor();
        EditorNavigation.clear();
        if (!DochiClientEditorRegistry.openTarget(editorId, entityId, null)) {
            net.pelrevel.dce.core.DochiGameEditorNetwork.releaseEditor(entityId);
        }
    }

    /**
     * Negative ids are ignored. The legacy host gets the first chance to return; otherwise memory
     * is cleared and the dialogue is requested again, which leads back to the apply screen through
     * the server reply.
     */
    public static void returnToNpcApplyScreen(int npcId) {
        if (npcId < 0) {
            return;
        }
        if (LegacyDrmClientHost.returnToApply(
                net.minecraft.class_310.method_1551().field_1755, npcId)) {
            return;
        }
        EditorSessionMemory.forgetActiveEditor();
        net.pelrevel.dce.core.DochiGameEditorNetwork.requestDialogue(npcId);
    }

    /**
     * Falls back to a select screen for local entity -1 with no document when the legacy host does
     * not handle the return.
     */
    public static void returnToLocalEditorSelectScreen() {
        if (LegacyDrmClientHost.returnToEditors(
                net.minecraft.class_310.method_1551().field_1755)) {
            return;
        }
        EditorSessionMemory.forgetActiveEditor();
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(-1, null));
    }

    /**
     * Opens without faction hover details.
     */
    public static void openRuntimeDialogueScreen(int npcId, DialogueDocument document) {
        openRuntimeDialogueScreen(npcId, document, FactionDialogueHoverInfo.disabled());
    }

    public static void openRuntimeDialogueScreen(int npcId, DialogueDocument document,
            FactionDialogueHoverInfo factionHover) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        // The HUD is released before method_1507 replaces the screen, because releaseRuntimeHud
        // only finds the old runtime screen while it is still in field_1755.
        releaseRuntimeHud(minecraft);
        minecraft.method_1507(new DialogueRuntimeScreen(npcId, document, factionHover));
    }

    /**
     * Acts only while a dialogue runtime screen is current; method_1507 is then given null, and
     * other screens are never closed here.
     */
    public static void closeRuntimeDialogueScreen() {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof DialogueRuntimeScreen) {
            releaseRuntimeHud(minecraft);
            minecraft.method_1507(null);
        }
    }

    public static void openShopEditorScreen(int npcId, DialogueDocument dialogueDocument,
            ShopDocument shopDocument) {
        openRememberedShopEditorScreen(npcId, dialogueDocument, shopDocument);
    }
    /**
     * When the editor opens with a persisted shop JSON, the shop starts from defaults and the JSON
     * is resumed into the editor. Only a remembered "editor_buy" or "editor_sell" screen goes
     * straight to the editor. Otherwise the select screen opens with the given shop and nothing is
     * resumed.
     */
    private static void openRememberedShopEditorScreen(int npcId,
            DialogueDocument dialogueDocument, ShopDocument shopDocument) {
        DialogueDocument safeDialogue = copyDocument(dialogueDocument);
        EditorSessionMemory.JsonSource persistedShop =
                EditorSessionMemory.resumableJsonSource("npc_shop", npcId);
        String resumableScreen = EditorSessionMemory
                .resumableEditorScreenId("npc_shop", npcId);
        // Example: a remembered "editor_sell" with a persisted source opens the editor from
        // defaults and resumes the JSON. A remembered "editor_sell" without a persisted source
        // opens the editor with a copy of the given shop.
        boolean editorScreen = "editor_buy".equals(resumableScreen)
                || "editor_sell".equals(resumableScreen);
        // A null shopDocument also falls back to defaults, so neither screen below receives null.
        ShopDocument safeShop = (persistedShop.present() && editorScreen) || shopDocument == null
                ? ShopDocument.defaults() : shopDocument.copy();
        if (!editorScreen) {
            EditorGuiScaleGuard.openUnscaledScreen(new NpcShopSelectScreen(
                    npcId, safeDialogue, safeShop));
            return;
        }
        EditorGuiScaleGuard.openEditorScreen(new NpcShopEditorScreen(
                npcId, safeDialogue, safeShop));
        // Requested after the editor screen is opened so that screen can be found as the JSON
        // receiver; resumeJsonSource does nothing when the source is absent.
        resumeJsonSource(npcId, persistedShop);
    }

    /**
     * The shorter overloads fill in tool id "bound", an empty GUI JSON and tick 0.
     */
    public static void openShopRuntimeScreen(int npcId, ShopDocument shopDocument) {
        openShopRuntimeScreen(npcId, shopDocument, "bound");
    }

    public static void openShopRuntimeScreen(int npcId, ShopDocument shopDocument,
            String shopToolId) {
        openShopRuntimeScreen(npcId, shopDocument, shopToolId, "");
    }

    public static void openShopRuntimeScreen(int npcId, ShopDocument shopDocument,
            String shopToolId, String drmGuiJson) {
        openShopRuntimeScreen(npcId, shopDocument, shopToolId, drmGuiJson, 0L);
    }

    /**
     * Releases the HUD hold of any current runtime screen before replacing it.
     */
    public static void openShopRuntimeScreen(int npcId, ShopDocument shopDocument,
            String shopToolId, String drmGuiJson, long serverTick) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        releaseRuntimeHud(minecraft);
        minecraft.method_1507(new NpcShopRuntimeScreen(npcId, shopDocument, shopToolId,
                drmGuiJson, serverTick));
    }

    /**
     * Never opens a shop screen: without a current runtime shop screen, or when the npc id and
     * tool id do not match, the update is dropped. A GUI JSON the screen cannot apply in place
     * rebuilds the screen from scratch; otherwise the document, GUI and tick are applied to the
     * existing screen.
     */
    public static void updateShopRuntimeScreen(int npcId, ShopDocument shopDocument,
            String shopToolId, String drmGuiJson, long serverTick) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof NpcShopRuntimeScreen screen) {
            if (!screen.matchesRuntimeShop(npcId, shopToolId)) return;
            if (!screen.canApplyRuntimeUpdate(drmGuiJson)) {
                releaseRuntimeHud(minecraft);
                minecraft.method_1507(new NpcShopRuntimeScreen(npcId, shopDocument,
                        shopToolId, drmGuiJson, serverTick));
                return;
            }
            screen.applyRuntimeUpdate(shopDocument, drmGuiJson, serverTick);
        }
    }

    /**
     * Applies the document and tick to a matching runtime shop screen; this overload has no GUI
     * JSON and so never rebuilds the screen.
     */
    public static void updateShopRuntimeScreen(int npcId, ShopDocument shopDocument,
            String shopToolId, long serverTick) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof NpcShopRuntimeScreen screen
                && screen.matchesRuntimeShop(npcId, shopToolId)) {
            screen.applyRuntimeUpdate(shopDocument, serverTick);
        }
    }

    /**
     * The three overloads pass their arguments straight to the currency HUD overlay.
     */
    public static void updateCurrencyHud(java.util.Map<String, Long> balances) {
        CurrencyHudOverlay.update(balances);
    }

    public static void updateCurrencyHud(java.util.Map<String, Long> balances,
            java.util.List<String> definitions) {
        CurrencyHudOverlay.update(balances, definitions);
    }

    public static void updateCurrencyHud(java.util.Map<String, Long> balances,
            java.util.List<String> definitions, boolean changed) {
        CurrencyHudOverlay.update(balances, definitions, changed);
    }

    /**
     * An open basic editor is reused whatever entity it shows; otherwise a new one is created with
     * an empty document and opened. In both cases the JSON is delivered after the screen is
     * chosen.
     */
    public static void receiveNpcBasicData(int entityId, String npcBasicJson) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft == null) return;
        net.minecraft.class_437 current = minecraft.field_1755;
        NpcBasicEditorScreen basicScreen;
        if (current instanceof NpcBasicEditorScreen existing) {
            basicScreen = existing;
        } else {
            basicScreen = new NpcBasicEditorScreen(entityId,
                    net.pelrevel.dce.core.dialogue.DialogueDocument.empty());
            EditorGuiScaleGuard.openEditorScreen(basicScreen);
        }
        basicScreen.receiveNpcBasicData(entityId, npcBasicJson);
    }

    /**
     * Always replaces the current screen with a new teleporter runtime screen.
     */
    public static void openTeleporterRuntime(long sessionId, String snapshotJson,
            String guiJson) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null) {
            minecraft.method_1507(
                    new TeleporterRuntimeScreen(sessionId, snapshotJson, guiJson));
        }
    }

    /**
     * The fade starts only from a teleporter runtime screen that accepts the transition; otherwise
     * the request is ignored.
     */
    public static void beginTeleporterFade(long transitionId, int out, String sound,
            float volume, float pitch) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof
                TeleporterRuntimeScreen runtime && runtime.acceptsTransition()) {
            minecraft.method_1507(new TeleporterFadeScreen(
                    transitionId, out, sound, volume, pitch));
        }
    }

    /**
     * The session id is passed on, and the runtime screen decides whether it matches.
     */
    public static void rejectTeleporterSelection(long sessionId) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof
                TeleporterRuntimeScreen runtime) {
            runtime.rejectSelection(sessionId);
        }
    }

    /**
     * Only a fade screen with the same transition id is finished, so a late message for an earlier
     * transition is ignored.
     */
    public static void finishTeleporterFade(long transitionId, int warmup,
            String sound, float volume, float pitch, boolean success, String message) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof TeleporterFadeScreen fade
                && fade.transitionId() == transitionId) {
            fade.finish(warmup, sound, volume, pitch, success, message);
        }
    }

    /**
     * Clone names only reach an open select screen; otherwise they are dropped.
     */
    public static void receiveNpcCloneList(java.util.List<String> cloneNames) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof EditorSelectScreen select) {
            select.receiveNpcCloneList(cloneNames);
        }
    }

    /**
     * Shorthand for a plain page: no GUI archive, empty filters and no archive or directory lists.
     */
    public static void receiveDrmTextureAssetPage(String namespace, int offset, int limit,
            int total, java.util.List<String> paths) {
        receiveDrmTextureAssetPage(namespace, false, "", "", offset, limit, total,
                paths, java.util.List.of(), java.util.List.of());
    }

    /**
     * The page is stored in the cache first; the notified screen gets no arguments, so it reads
     * the new page from the cache.
     */
    public static void receiveDrmTextureAssetPage(String namespace, boolean guiArchive,
            String archiveFilter, String parentDirectoryFilter, int offset, int limit,
            int total, java.util.List<String> paths,
            java.util.List<String> archives, java.util.List<String> parentDirectories) {
        DrmTextureAssetCache.receiveCatalogPage(namespace, guiArchive, archiveFilter,
                parentDirectoryFilter, offset, limit, total, paths, archives,
                parentDirectories);
        net.minecraft.class_437 current = net.minecraft.class_310.method_1551().field_1755;
        if (current instanceof GuiMakerScreen screen) {
            screen.receiveDrmTextureAssetPage();
        } else if (current instanceof NpcBasicEditorScreen basic) {
            basic.receiveDrmTextureAssetPage();
        }
    }

    /**
     * Every chunk goes into the cache, but screens are notified only at the final index. With
     * total 4, only the chunk with index 3 triggers receiveDrmTextureAssetData.
     */
    public static void receiveDrmTextureAssetChunk(String path, String sha256,
            int totalBytes, int width, int height, int index, int total,
            String animationMetadataJson, byte[] bytes) {
        DrmTextureAssetCache.receiveChunk(path, sha256, totalBytes, width, height, index,
                total, animationMetadataJson, bytes);
        if (index == total - 1) {
            net.minecraft.class_437 current =
                    net.minecraft.class_310.method_1551().field_1755;
            if (current instanceof GuiMakerScreen screen) {
                screen.receiveDrmTextureAssetData(path);
            } else if (current instanceof NpcBasicEditorScreen basic) {
                basic.receiveDrmTextureAssetData(path);
            }
        }
    }

    /**
     * Failures and thumbnail chunks only reach the cache and never notify a screen.
     */
    public static void receiveDrmTextureAssetFailure(String path, boolean keepPrevious,
            long retryAfterMillis) {
        DrmTextureAssetCache.receiveFailure(path, keepPrevious, retryAfterMillis);
    }

    public static void receiveDrmTextureAssetThumbnailChunk(String sourcePath,
            String sourceSha256, int sourceTotalBytes, int width, int height,
            int chunkIndex, int totalChunks, byte[] chunkBytes) {
        DrmTextureAssetCache.receiveThumbnailChunk(sourcePath, sourceSha256,
                sourceTotalBytes, width, height, chunkIndex, totalChunks, chunkBytes);
    }

    /**
     * States only reach an open apply-target screen; otherwise they are dropped.
     */
    public static void receiveApplyBindingStates(int npcId,
            java.util.List<ApplyBindingState> states) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof NpcApplyTargetScreen screen) {
            screen.receiveApplyBindingStates(npcId, states);
        }
    }

    /**
     * The apply-target screen also receives the binding states, while the faction editor gets the
     * same result without them. Other screens get nothing.
     */
    public static void receiveEditorActionResult(long selectionId, int npcId,
            String editorId, String actionId, String expectedTargetId, boolean success,
            String message, java.util.List<ApplyBindingState> states) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof NpcApplyTargetScreen screen) {
            screen.receiveEditorActionResult(selectionId, npcId, editorId, actionId,
                    expectedTargetId, success, message, states);
        } else if (minecraft != null && minecraft.field_1755 instanceof
                FactionEditorScreen screen) {
            screen.receiveEditorActionResult(selectionId, npcId, editorId, actionId,
                    expectedTargetId, success, message);
        }
    }

    /**
     * The list cache is updated even when no screen is open, then the list is also forwarded to a
     * receiver screen.
     */
    public static void receiveServerJsonList(String kind, java.util.List<String> paths) {
        ClientServerJsonListCache.update(kind, paths);
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 != null) {
            if (minecraft.field_1755 instanceof ServerJsonClientReceiver receiver) {
                receiver.receiveServerJsonList(kind, paths);
            }
        }
    }

    /**
     * HUD layout JSON goes to the overlay unless the trimmed, lower-cased path starts with
     * "draft:". For example, path " Draft:main" counts as a draft and leaves the overlay
     * untouched. The data is forwarded to a receiver screen in every case.
     */
    public static void receiveServerJsonData(String kind, String path, String json) {
        boolean widgetLayout = "currency_hud_layout".equals(kind)
                || "currency_hud".equals(kind);
        boolean layoutDraft = path != null && path.trim()
                .toLowerCase(java.util.Locale.ROOT).startsWith("draft:");
        if (widgetLayout && !layoutDraft) {
            CurrencyHudOverlay.applyServerHudJson(json);
        } else if ("currency_index".equals(kind)) {
            CurrencyHudOverlay.applyServerDefinitionIndexJson(json);
        }
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 != null) {
            if (minecraft.field_1755 instanceof ServerJsonClientReceiver receiver) {
                receiver.receiveServerJsonData(kind, path, json);
            }
        }
    }

    /**
     * The current receiver always sees the raw result first, before the stale filter runs.
     */
    public static void receiveServerJsonLoadResult(long requestId, String kind, String path,
            boolean success, String json, String message) {
        net.minecraft.class_310 active = net.minecraft.class_310.method_1551();
        if (active != null && active.field_1755 instanceof ServerJsonClientReceiver receiver) {
            receiver.receiveServerJsonLoadResult(requestId, kind, path, success, json, message);
        }
        // Results older than the resumed load of the same kind are stale.
        if (requestId < resumedJsonRequestFloor && kind != null
                && kind.equals(resumedJsonKind)) return;
        // Only the exact request id recorded by resumeJsonSource counts as the resumed load. For
        // example, with floor 7 and kind "dialogue", result 5 of kind "dialogue" was already
        // dropped above, while result 5 of kind "shop" and result 9 of either kind continue.
        boolean resumed = requestId == resumedJsonRequestFloor;
        // A success is routed through receiveServerJsonData, so a receiver screen is also handed
        // the data itself, and currency kinds update the overlay.
        if (success) {
            receiveServerJsonData(kind, path, json);
            return;
        }
        // A failed resumed load clears the remembered JSON source, so the next reopen does not try
        // that source again.
        if (resumed) {
            EditorSessionMemory.clearJsonSource();
        }
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1724 != null) {
            // A blank or null message is reported as "unknown error"; otherwise the trimmed
            // message is shown to field_1724.
            String detail = message == null || message.isBlank()
                    ? "unknown error" : message.trim();
            minecraft.field_1724.method_7353(DochiGameEditorText.literal(
                            "[system] JSON load failed; editor defaults kept: " + detail), false);
        }
    }

    /**
     * Save results are only forwarded to a current receiver screen, with no caching or stale
     * check.
     */
    public static void receiveServerJsonSaveResult(long requestId, String kind, String path,
            boolean success, String message) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft != null && minecraft.field_1755 instanceof ServerJsonClientReceiver receiver) {
            receiver.receiveServerJsonSaveResult(requestId, kind, path, success, message);
        }
    }

    /**
     * Only a current dialogue or shop runtime screen releases its HUD hold; any other screen, or
     * none, leaves this a no-op.
     */
    private static void releaseRuntimeHud(net.minecraft.class_310 minecraft) {
        if (minecraft != null && minecraft.field_1755 instanceof DialogueRuntimeScreen screen) {
            screen.releaseVanillaHud();
        } else if (minecraft != null && minecraft.field_1755 instanceof NpcShopRuntimeScreen runtime) {
            runtime.releaseVanillaHud();
        }
    }
}
