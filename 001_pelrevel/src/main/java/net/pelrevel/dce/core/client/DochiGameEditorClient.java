/*
 * Receives client-bound events and routes each one to the screen that is open at that moment, or
 * opens a new screen, through Minecraft.getInstance().screen type checks. A static initializer
 * calls bootstrapClientRegistries, which fills the client API registries with editor openers,
 * catalog queries, GUI component renderers, NPC tools and apply targets. Editor openers look up
 * EditorSessionMemory to reopen a remembered editor and its JSON source. resumeJsonSource records
 * the kind and request id of a resumed load so receiveServerJsonLoadResult can tell that request
 * apart from lower-numbered ones. Runtime dialogue and shop screens hand the vanilla HUD back
 * through releaseRuntimeHud before another screen replaces them.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiItemStackCompat;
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class DochiGameEditorClient {
    /**
     * Set on the first pass through bootstrapClientRegistries and never cleared, so the
     * registrations run once per loaded class. It is read and written only inside that
     * synchronized method.
     */
    private static boolean clientRegistriesReady;
    /**
     * Request id returned by the latest resumed JSON load, or -1 before any resume.
     * receiveServerJsonLoadResult compares incoming ids against it: a lower id of the same kind
     * skips the shared handling, and an equal id marks the resumed request whose failure clears
     * the remembered source.
     */
    private static long resumedJsonRequestFloor = -1L;
    /**
     * Kind of the load recorded in resumedJsonRequestFloor, paired with that id in the same
     * assignments in resumeJsonSource.
     */
    private static String resumedJsonKind = "";

    static {
        bootstrapClientRegistries();
    }

    private DochiGameEditorClient() {
    }

    /**
     * Passes HUD script values straight through; this class keeps none of them.
     */
    public static void receiveDrmHudScriptValue(String storage, String key, String maxKey,
            double fallbackMax, boolean available, double current, double max) {
        CustomNpcScriptHudValueProvider.accept(storage, key, maxKey, fallbackMax, available, current, max);
    }

    /**
     * If the open screen is a spawner screen for the same block position, the server state is
     * applied to it in place and its widgets are kept. A different position or any other screen
     * gets a new spawner screen, opened through the scale guard with the same payload.
     */
    public static void openNpcSpawner(BlockPos pos, boolean success, String messageKey, String detail,
                                      CompoundTag data) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof NpcSpawnerScreen screen && screen.spawnerPos().equals(pos)) {
            screen.applyServerState(success, messageKey, detail, data);
            return;
        }
        EditorGuiScaleGuard.openEditorScreen(new NpcSpawnerScreen(pos, success, messageKey, detail, data));
    }

    /**
     * Errors reach the player only through an open spawner screen at the same position; in every
     * other case they are dropped.
     */
    public static void reportNpcSpawnerError(BlockPos pos, String messageKey, String detail) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof NpcSpawnerScreen screen && screen.spawnerPos().equals(pos)) {
            screen.reportError(messageKey, detail);
        }
    }

    /**
     * DochiRpgMakerApi.bootstrap is called on every entry, before the flag check, so repeated
     * calls still reach it. The client registrations after the flag run only once. Synchronization
     * keeps two threads from both passing the check.
     */
    static synchronized void bootstrapClientRegistries() {
        DochiRpgMakerApi.bootstrap();
        if (clientRegistriesReady) {
            return;
        }
        clientRegistriesReady = true;

        // Registry access is supplied only on the client thread with a loaded level. Calls from
        // other threads, or before a level exists, get null instead of touching client.level.
        DochiItemStackCompat.setClientRegistries(() -> {
            Minecraft client = Minecraft.getInstance();
            return client == null || !client.isSameThread() || client.level == null
                    ? null
                    : client.level.registryAccess();
        });
        // GUI component renderers are registered before any opener, so a screen opened later
        // through these registries can draw those components.
        FactionGuiComponentRenderers.register();
        TeleporterGuiComponentRenderers.register();
        QuestJournalGuiComponentRenderers.register();
        StatGuiComponentRenderers.register();
        PopupGuiComponentRenderers.register();
        TooltipGuiComponentRenderers.register();
        // Each opener wraps its request in the matching screen and opens it through
        // EditorGuiScaleGuard.openEditorScreen.
        DochiRpgMakerClientApi.registerGuiMakerOpener(
                request -> EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(request)));
        DochiRpgMakerClientApi.registerTooltipMakerOpener(
                request -> EditorGuiScaleGuard.openEditorScreen(new TooltipMakerScreen(request)));
        DochiRpgMakerClientApi.registerConditionEditorOpener(
                request -> EditorGuiScaleGuard.openEditorScreen(new ConditionGroupEditorScreen(request)));
        // The picker reports a pick object. Only its itemId is passed on to the caller's selection
        // handler.
        DochiRpgMakerClientApi.registerItemPickerOpener((parent, initialItemId, selectionHandler) -> EditorItemPickerScreen.open(
                parent,
                initialItemId,
                pick -> selectionHandler.accept(pick.itemId())));
        // One catalog instance serves every page query made through the client API.
        RegistryAssetCatalog publicItemCatalog = new RegistryAssetCatalog();
        // Each query reads an ITEM page from the shared catalog and turns every entry into an id
        // and display-name pair. The result echoes the caller's offset and limit unchanged, with
        // the catalog's total alongside; for offset 20 and limit 10 the page reports 20 and 10
        // whatever number of entries it holds.
        DochiRpgMakerClientApi.registerItemCatalogPageQuery((query, offset, limit) -> {
            RegistryAssetCatalog.Page page = publicItemCatalog.page(
                    RegistryAssetCatalog.Type.ITEM, query, offset, limit);
            return new ItemCatalogPage(page.entries().stream()
                    .map(entry -> new ItemCatalogEntry(entry.id(), entry.displayName()))
                    .toList(),
                    offset,
                    limit,
                    page.total());
        });
        DochiRpgMakerClientApi.registerTextureAssetClientFactory(CoreTextureAssetClient::new);

        // The source is read before rememberActiveEditor records this editor. If a JSON source is
        // remembered, the screen starts from the default document with the remembered path in its
        // open request, instead of the document that came in. Unlike the dialogue, gui_maker and
        // currency openers, no resumeJsonSource call follows; the path travels in the request.
        DochiClientEditorRegistry.register("tooltip_maker", (entityId, document) -> {
            EditorSessionMemory.JsonSource source =
                    EditorSessionMemory.resumableJsonSource("tooltip_maker", entityId);
            EditorSessionMemory.rememberActiveEditor("tooltip_maker", entityId);
            EditorGuiScaleGuard.openEditorScreen(new TooltipMakerScreen(new GuiMakerOpenRequest(entityId,
                    source.present() ? DialogueDocument.defaults() : copyDocument(document), "tooltip",
                    source.present() ? source.path() : "", null)));
        });
        // Resumed editors start from DialogueDocument.defaults() rather than the incoming
        // document. resumeJsonSource runs after the screen is opened because it looks up the
        // current screen as the JSON receiver; with nothing to receive, the load is not requested.
        DochiClientEditorRegistry.register("dialogue", (entityId, document) -> {
            EditorSessionMemory.JsonSource source =
                    EditorSessionMemory.resumableJsonSource("dialogue", entityId);
            EditorSessionMemory.rememberActiveEditor("dialogue", entityId);
            EditorGuiScaleGuard.openEditorScreen(new DialogueEditorScreen(entityId,
                    source.present() ? DialogueDocument.defaults() : copyDocument(document)));
            resumeJsonSource(entityId, source);
        });
        // Same resume sequence as the dialogue opener: look up the source, record the editor, open
        // with defaults or a copy, then request the remembered JSON.
        DochiClientEditorRegistry.register("gui_maker", (entityId, document) -> {
            EditorSessionMemory.JsonSource source =
                    EditorSessionMemory.resumableJsonSource("gui_maker", entityId);
            EditorSessionMemory.rememberActiveEditor("gui_maker", entityId);
            EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId,
                    source.present() ? DialogueDocument.defaults() : copyDocument(document)));
            resumeJsonSource(entityId, source);
        });
        // For an entity id of zero or more, the shop is requested from the server and no screen
        // opens here. Negative ids, which openDialogueScreen also sends to the local select
        // screen, open the remembered shop screen at once with a default shop.
        DochiClientEditorRegistry.register("npc_shop", (entityId, document) -> {
            EditorSessionMemory.rememberActiveEditor("npc_shop", entityId);
            if (entityId >= 0) {
                DochiGameEditorNetwork.requestShop(entityId);
            } else {
                openRememberedShopEditorScreen(entityId, copyDocument(document), ShopDocument.defaults());
            }
        });
        // Registered both as a plain editor and as a target editor with the same body, so open and
        // openTarget both reach NpcBasicEditorScreen.
        DochiClientEditorRegistry.register("npc_basic", (entityId, document) -> {
            EditorSessionMemory.rememberActiveEditor("npc_basic", entityId);
            EditorGuiScaleGuard.openEditorScreen(new NpcBasicEditorScreen(entityId, copyDocument(document)));
        });
        DochiClientEditorRegistry.registerTarget("npc_basic", (entityId, document) -> {
            EditorSessionMemory.rememberActiveEditor("npc_basic", entityId);
            EditorGuiScaleGuard.openEditorScreen(new NpcBasicEditorScreen(entityId, copyDocument(document)));
        });
        // Adds npc_basic as an NPC tool whose editor id is the npc_basic editor registered just
        // above.
        NpcToolRegistry.register(new NpcToolDescriptor("npc_basic",
                "dochi.npc_apply.tool.npc_basic", "npc_basic", 100));
        // Follows the same resume sequence as the dialogue and gui_maker openers.
        DochiClientEditorRegistry.register("currency", (entityId, document) -> {
            EditorSessionMemory.JsonSource source =
                    EditorSessionMemory.resumableJsonSource("currency", entityId);
            EditorSessionMemory.rememberActiveEditor("currency", entityId);
            EditorGuiScaleGuard.openEditorScreen(new CurrencyEditorScreen(entityId,
                    source.present() ? DialogueDocument.defaults() : copyDocument(document)));
            resumeJsonSource(entityId, source);
        });
        // A plain open always starts the quest editor in "create_new" mode. The source variant
        // below passes the caller's mode through instead.
        DochiClientEditorRegistry.register("quest", (entityId, document) -> {
            EditorSessionMemory.rememberActiveEditor("quest", entityId);
            EditorGuiScaleGuard.openEditorScreen(
                    new QuestEditorScreen(entityId, copyDocument(document), "create_new"));
        });
        DochiClientEditorRegistry.registerSource("quest", (entityId, document, sourceMode) -> {
            EditorSessionMemory.rememberActiveEditor("quest", entityId);
            EditorGuiScaleGuard.openEditorScreen(
                    new QuestEditorScreen(entityId, copyDocument(document), sourceMode));
        });
        // Adds the dialogue and shop entries for applying to an NPC. Each names its translation
        // keys for button and action text and points at the editor id it opens ("dialogue" and
        // "npc_shop").
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("dialogue",
                "dochi.npc_apply.target.dialogue.button", "dochi.npc_apply.target.dialogue.action",
                "dialogue_set", "dialogue", "", "", 100));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("shop",
                "dochi.npc_apply.target.shop.button", "dochi.npc_apply.target.shop.action",
                "npc_shop", "npc_shop", "", "", 200));
    }

    /**
     * Null becomes an empty document; otherwise the screen gets document.copy() instead of the
     * caller's instance.
     */
    private static DialogueDocument copyDocument(DialogueDocument document) {
        return document == null ? DialogueDocument.empty() : document.copy();
    }

    /**
     * A snapshot that fails to parse closes the overview on the server side and shows nothing. An
     * open overview screen is refreshed in place, and with no screen open a new one is shown. When
     * some other screen is open, the overview is closed rather than replacing that screen.
     */
    public static void receiveFactionOverview(String snapshotJson) {
        Minecraft minecraft = Minecraft.getInstance();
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
        if (minecraft.screen instanceof FactionOverviewScreen screen) {
            screen.applySnapshot(snapshot);
            return;
        }
        if (minecraft.screen == null) {
            minecraft.setScreen(new FactionOverviewScreen(snapshot));
            return;
        }
        FactionNetwork.closeOverview();
    }

    /**
     * Always replaces whatever screen is open, with no check of the current screen.
     */
    public static void receiveStatRuntime(String snapshotJson, String guiJson, String selectedStatId, String result) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.setScreen(new StatRuntimeScreen(snapshotJson, guiJson, selectedStatId, result));
        }
    }

    /**
     * "policy" responses go only to an open config screen. A successful "open" refreshes an open
     * admin screen or opens one from the payload. Any other kind, and a failed "open", reach only
     * an open admin screen and are otherwise dropped.
     */
    public static void receiveAdminResponse(String kind, boolean success, String code, String payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        if ("policy".equals(kind)) {
            if (minecraft.screen instanceof DochiRpgMakerConfigScreen config) {
                config.receiveAdminPolicy(success, code, payload);
            }
            return;
        }
        if ("open".equals(kind) && success) {
            if (minecraft.screen instanceof DrmAdminScreen screen) {
                screen.applyResponse(kind, true, code, payload);
            } else {
                EditorGuiScaleGuard.openEditorScreen(new DrmAdminScreen(payload));
            }
            return;
        }
        if (minecraft.screen instanceof DrmAdminScreen screen) {
            screen.applyResponse(kind, success, code, payload);
        }
    }

    /**
     * A "catalog" response with the quest picker open is consumed there even on failure; only
     * success applies the payload. With any other screen open, the catalog response falls through
     * to the quest editor check like every other action.
     */
    public static void receiveQuestEditorResponse(String action, boolean success, String code,
            String message, String payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && "catalog".equals(action)
                && minecraft.screen instanceof DrmQuestPickerScreen picker) {
            if (success) {
                picker.applyCatalog(payload);
            }
            return;
        }
        if (minecraft != null && minecraft.screen instanceof QuestEditorScreen screen) {
            screen.receiveResponse(action, success, code, message, payload);
        }
    }

    /**
     * Same decision order as receiveFactionOverview. A parse failure or an unrelated open screen
     * closes the journal on the server side; otherwise the journal screen is refreshed in place or
     * opened.
     */
    public static void receiveQuestJournal(String payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        QuestJournalViewModel snapshot;
        try {
            snapshot = QuestJournalViewModel.parse(payload);
        } catch (RuntimeException exception) {
            QuestNetwork.closeJournal();
            return;
        }
        if (minecraft.screen instanceof QuestJournalScreen screen) {
            screen.applySnapshot(snapshot);
            return;
        }
        if (minecraft.screen == null) {
            minecraft.setScreen(new QuestJournalScreen(snapshot));
            return;
        }
        QuestNetwork.closeJournal();
    }

    /**
     * Does nothing without a present source or a current screen that accepts server JSON. Three
     * load paths exist: message screens begin a message load, database screens request a document
     * load, and other receivers go through the editor's JSON pipeline by kind and path. Each
     * returns a request id, stored with the source kind. For example, if the load returns 42 for
     * kind "dialogue", a later result with id 41 of that kind skips the shared handling, and a
     * failed result with id 42 clears the remembered source.
     */
    private static void resumeJsonSource(int entityId, EditorSessionMemory.JsonSource source) {
        if (source == null || !source.present()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || !(minecraft.screen instanceof ServerJsonClientReceiver receiver)) {
            return;
        }
        if (receiver instanceof RemnantMsgEditorScreen remnant) {
            resumedJsonKind = source.kind();
            resumedJsonRequestFloor = remnant.beginMessageLoad(source.path());
        } else {
            resumedJsonKind = source.kind();
            resumedJsonRequestFloor = receiver instanceof DatabaseJsonEditorScreen database
                    ? database.requestDocumentLoad(source.path())
                    : EditorJsonPipeline.forEditor(entityId, receiver)
                            .requestLoad(source.kind(), source.path());
        }
    }

    /**
     * Opens with a default shop and the shop marked disabled.
     */
    public static void openDialogueScreen(int entityId, DialogueDocument document) {
        openDialogueScreen(entityId, document, ShopDocument.defaults(), false);
    }

    /**
     * If memory names an editor for this entity and the registry opens it, that editor takes over.
     * Otherwise memory is cleared, and entity ids of zero or more get the apply target screen
     * while negative ids get the unscaled select screen. Both fallback screens receive the
     * document as passed, without a copy.
     */
    public static void openDialogueScreen(int entityId, DialogueDocument document, ShopDocument shop,
            boolean shopEnabled) {
        String resumableEditor = EditorSessionMemory.resumableEditorId(entityId);
        if (!resumableEditor.isBlank()
                && DochiClientEditorRegistry.open(resumableEditor, entityId, copyDocument(document))) {
            return;
        }
        EditorSessionMemory.forgetActiveEditor();
        if (entityId >= 0) {
            EditorGuiScaleGuard.openEditorScreen(new NpcApplyTargetScreen(entityId, document, shop, shopEnabled));
        } else {
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        }
    }

    /**
     * Memory and navigation history are cleared first, so the target editor opens with no
     * remembered state and a null document, which the registered npc_basic target turns into an
     * empty document. When no target opener accepts editorId, the server is told to release the
     * editor for this entity.
     */
    public static void openDirectNpcEditor(int entityId, String editorId) {
        EditorSessionMemory.forgetActiveEditor();
        EditorNavigation.clear();
        if (!DochiClientEditorRegistry.openTarget(editorId, entityId, null)) {
            DochiGameEditorNetwork.releaseEditor(entityId);
        }
    }

    /**
     * Negative ids have no apply screen and return at once. The legacy host gets the first chance
     * to go back. Otherwise memory is cleared and the dialogue is requested from the server
     * instead of opening a screen here.
     */
    public static void returnToNpcApplyScreen(int entityId) {
        if (entityId < 0) {
            return;
        }
        if (LegacyDrmClientHost.returnToApply(Minecraft.getInstance().screen, entityId)) {
            return;
        }
        EditorSessionMemory.forgetActiveEditor();
        DochiGameEditorNetwork.requestDialogue(entityId);
    }

    /**
     * Mirrors returnToNpcApplyScreen for local editing: legacy host first, then a fresh select
     * screen with id -1 and no document.
     */
    public static void returnToLocalEditorSelectScreen() {
        if (LegacyDrmClientHost.returnToEditors(Minecraft.getInstance().screen)) {
            return;
        }
        EditorSessionMemory.forgetActiveEditor();
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(-1, null));
    }

    /**
     * Uses a disabled faction hover when none is given.
     */
    public static void openRuntimeDialogueScreen(int entityId, DialogueDocument document) {
        openRuntimeDialogueScreen(entityId, document, FactionDialogueHoverInfo.disabled());
    }

    public static void openRuntimeDialogueScreen(
            int entityId,
            DialogueDocument document,
            FactionDialogueHoverInfo factionHover) {

        // The current runtime screen hands back the vanilla HUD before it is replaced; this method
        // does not check minecraft for null.
        Minecraft minecraft = Minecraft.getInstance();
        releaseRuntimeHud(minecraft);
        minecraft.setScreen(new DialogueRuntimeScreen(entityId, document, factionHover));
    }

    /**
     * Closes only a runtime dialogue screen; any other open screen is left alone.
     */
    public static void closeRuntimeDialogueScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.screen instanceof DialogueRuntimeScreen) {
            releaseRuntimeHud(minecraft);
            minecraft.setScreen(null);
        }
    }

    public static void openShopEditorScreen(int entityId, DialogueDocument dialogue, ShopDocument shop) {
        openRememberedShopEditorScreen(entityId, dialogue, shop);
    }

    /**
     * The remembered screen id decides the target. "editor_buy" or "editor_sell" reopen the shop
     * editor and resume its JSON source; any other id opens the select screen, and no source is
     * resumed. For example, with a source present and id "editor_sell", the editor starts from a
     * default shop and then loads the JSON; with the same source and another id, the select screen
     * gets a copy of the incoming shop.
     */
    private static void openRememberedShopEditorScreen(int entityId, DialogueDocument dialogue,
            ShopDocument shop) {
        DialogueDocument safeDialogue = copyDocument(dialogue);
        EditorSessionMemory.JsonSource source =
                EditorSessionMemory.resumableJsonSource("npc_shop", entityId);
        String screenId = EditorSessionMemory.resumableEditorScreenId("npc_shop", entityId);
        boolean editorScreen = "editor_buy".equals(screenId) || "editor_sell".equals(screenId);
        // A JSON source the editor resumes, or a null shop, gives a default shop. Otherwise the
        // editor or select screen gets a copy.
        ShopDocument safeShop = !(source.present() && editorScreen) && shop != null
                ? shop.copy()
                : ShopDocument.defaults();
        // resumeJsonSource runs after the editor opens so the new screen is the current receiver
        // for the load.
        if (editorScreen) {
            EditorGuiScaleGuard.openEditorScreen(
                    new NpcShopEditorScreen(entityId, safeDialogue, safeShop));
            resumeJsonSource(entityId, source);
            return;
        }
        EditorGuiScaleGuard.openUnscaledScreen(new NpcShopSelectScreen(entityId, safeDialogue, safeShop));
    }

    /**
     * The overload chain fills in the "bound" target, empty runtime GUI JSON and a server game
     * time of 0.
     */
    public static void openShopRuntimeScreen(int entityId, ShopDocument shop) {
        openShopRuntimeScreen(entityId, shop, "bound");
    }

    public static void openShopRuntimeScreen(int entityId, ShopDocument shop, String shopTarget) {
        openShopRuntimeScreen(entityId, shop, shopTarget, "");
    }

    public static void openShopRuntimeScreen(int entityId, ShopDocument shop, String shopTarget,
                                             String runtimeGuiJson) {
        openShopRuntimeScreen(entityId, shop, shopTarget, runtimeGuiJson, 0L);
    }

    /**
     * Releases the vanilla HUD from a runtime dialogue or shop screen before replacing it. Unlike
     * the update methods, this does not check minecraft for null.
     */
    public static void openShopRuntimeScreen(int entityId, ShopDocument shop, String shopTarget,
                                             String runtimeGuiJson, long serverGameTime) {
        Minecraft minecraft = Minecraft.getInstance();
        releaseRuntimeHud(minecraft);
        minecraft.setScreen(new NpcShopRuntimeScreen(entityId, shop, shopTarget, runtimeGuiJson,
                serverGameTime));
    }

    /**
     * Only an open runtime shop screen for the same entity and target is touched; with any other
     * screen the update is dropped. If that screen cannot take the new GUI JSON in place, it is
     * rebuilt from scratch after releasing the HUD; otherwise shop, GUI and game time are applied
     * to it.
     */
    public static void updateShopRuntimeScreen(int entityId, ShopDocument shop, String shopTarget,
                                               String runtimeGuiJson, long serverGameTime) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        if (minecraft.screen instanceof NpcShopRuntimeScreen runtime) {
            if (!runtime.matchesRuntimeShop(entityId, shopTarget)) {
                return;
            }
            if (!runtime.canApplyRuntimeUpdate(runtimeGuiJson)) {
                releaseRuntimeHud(minecraft);
                minecraft.setScreen(new NpcShopRuntimeScreen(entityId, shop, shopTarget,
                        runtimeGuiJson, serverGameTime));
                return;
            }
            runtime.applyRuntimeUpdate(shop, runtimeGuiJson, serverGameTime);
            return;
        }
    }

    /**
     * Without GUI JSON the update is always applied in place to a matching runtime shop screen,
     * and never rebuilds it.
     */
    public static void updateShopRuntimeScreen(int entityId, ShopDocument shop, String shopTarget,
                                               long serverGameTime) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        if (minecraft.screen instanceof NpcShopRuntimeScreen runtime
                && runtime.matchesRuntimeShop(entityId, shopTarget)) {
            runtime.applyRuntimeUpdate(shop, serverGameTime);
            return;
        }
    }

    /**
     * The three overloads pass straight through to the matching CurrencyHudOverlay.update.
     */
    public static void updateCurrencyHud(Map<String, Long> balances) {
        CurrencyHudOverlay.update(balances);
    }

    public static void updateCurrencyHud(Map<String, Long> balances, List<String> definitions) {
        CurrencyHudOverlay.update(balances, definitions);
    }

    public static void updateCurrencyHud(Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
        CurrencyHudOverlay.update(balances, definitions, flashChanges);
    }

    /**
     * An open basic editor screen is reused whatever entity it was opened for, and the incoming
     * entity id is handed to it with the data. Otherwise a new screen with an empty document is
     * opened first, so the data always has a screen to land in.
     */
    public static void receiveNpcBasicData(int entityId, String json) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        Screen current = minecraft.screen;
        final net.pelrevel.dce.core.client.NpcBasicEditorScreen screen;
        if (current instanceof NpcBasicEditorScreen existing) {
            screen = existing;
        } else {
            screen = new NpcBasicEditorScreen(entityId, DialogueDocument.empty());
            EditorGuiScaleGuard.openEditorScreen(screen);
        }
        screen.receiveNpcBasicData(entityId, json);
    }

    /**
     * Replaces whatever screen is open with a new teleporter screen for this session.
     */
    public static void openTeleporterRuntime(long sessionId, String snapshotJson, String guiJson) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.setScreen(new TeleporterRuntimeScreen(sessionId, snapshotJson, guiJson));
        }
    }

    /**
     * The fade starts only from an open teleporter screen that accepts a transition; otherwise the
     * call is ignored.
     */
    public static void beginTeleporterFade(long transitionId, int fadeOutTicks,
                                           String departureSound, float volume, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.screen instanceof TeleporterRuntimeScreen runtime
                && runtime.acceptsTransition()) {
            minecraft.setScreen(new TeleporterFadeScreen(transitionId, fadeOutTicks,
                    departureSound, volume, pitch));
        }
    }

    /**
     * Rejections reach only an open teleporter screen, which receives the session id with the
     * rejection.
     */
    public static void rejectTeleporterSelection(long sessionId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.screen instanceof TeleporterRuntimeScreen screen) {
            screen.rejectSelection(sessionId);
        }
    }

    /**
     * Finishes only the fade screen whose transition id matches, so a finish for another
     * transition leaves the current fade untouched.
     */
    public static void finishTeleporterFade(long transitionId, int fadeInTicks,
                                            String arrivalSound, float volume, float pitch,
                                            boolean success, String messageKey) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.screen instanceof TeleporterFadeScreen screen
                && screen.transitionId() == transitionId) {
            screen.finish(fadeInTicks, arrivalSound, volume, pitch, success, messageKey);
        }
    }

    /**
     * Clone lists are shown only on the select screen; otherwise they are dropped.
     */
    public static void receiveNpcCloneList(List<String> entries) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.screen instanceof EditorSelectScreen screen) {
            screen.receiveNpcCloneList(entries);
        }
    }

    /**
     * Shorter form: no GUI-only filter, empty namespace and folder filters, and empty namespace
     * and folder lists.
     */
    public static void receiveDrmTextureAssetPage(String query, int offset, int limit, int total,
                                                  List<String> entries) {
        receiveDrmTextureAssetPage(query, false, "", "", offset, limit, total, entries,
                List.of(), List.of());
    }

    public static void receiveDrmTextureAssetPage(String query, boolean guiTexturesOnly,
                                                  String namespaceFilter,
                                                  String parentFolderFilter,
                                                  int offset, int limit, int total,
                                                  List<String> entries,
                                                  List<String> namespaces,
                                                  List<String> parentFolders) {
        // The page is stored in the cache before screens are told; their refresh calls take no
        // arguments, so the data has to be there first. Only gui maker and basic NPC editor
        // screens are notified.
        DrmTextureAssetCache.receiveCatalogPage(query, guiTexturesOnly, namespaceFilter,
                parentFolderFilter, offset, limit, total, entries, namespaces, parentFolders);
        Screen current = Minecraft.getInstance().screen;
        if (current instanceof GuiMakerScreen screen) {
            screen.receiveDrmTextureAssetPage();
        } else if (current instanceof NpcBasicEditorScreen screen) {
            screen.receiveDrmTextureAssetPage();
        }
    }

    public static void receiveDrmTextureAssetChunk(String id, String sha256, int totalBytes,
                                                   int width, int height, int chunkIndex,
                                                   int chunkCount, String animationMetadata,
                                                   byte[] bytes) {
        // Every chunk goes into the cache. Screens are told only when the index equals chunkCount
        // minus one; with 4 chunks, that is when chunkIndex is 3.
        DrmTextureAssetCache.receiveChunk(id, sha256, totalBytes, width, height, chunkIndex,
                chunkCount, animationMetadata, bytes);
        if (chunkIndex == chunkCount - 1) {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof GuiMakerScreen screen) {
                screen.receiveDrmTextureAssetData(id);
            } else if (current instanceof NpcBasicEditorScreen screen) {
                screen.receiveDrmTextureAssetData(id);
            }
        }
    }

    /**
     * Failures and retry delays go only into the cache; no screen is notified here.
     */
    public static void receiveDrmTextureAssetFailure(String id, boolean thumbnail,
                                                     long retryAfterMillis) {
        DrmTextureAssetCache.receiveFailure(id, thumbnail, retryAfterMillis);
    }

    /**
     * Thumbnail chunks are stored in the cache without notifying any screen.
     */
    public static void receiveDrmTextureAssetThumbnailChunk(String id, String sha256, int totalBytes,
                                                            int width, int height, int chunkIndex,
                                                            int chunkCount, byte[] bytes) {
        DrmTextureAssetCache.receiveThumbnailChunk(id, sha256, totalBytes, width, height,
                chunkIndex, chunkCount, bytes);
    }


    /**
     * Binding states reach only an open apply target screen.
     */
    public static void receiveApplyBindingStates(int entityId, List<ApplyBindingState> states) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.screen instanceof NpcApplyTargetScreen screen) {
            screen.receiveApplyBindingStates(entityId, states);
        }
    }

    /**
     * The result goes to the first matching screen type among four. The item editor gets it as a
     * test item result, and only the apply target screen also receives the binding states.
     */
    public static void receiveEditorActionResult(long requestId, int entityId, String editorId,
                                                 String actionId, String targetId, boolean success,
                                                 String message, List<ApplyBindingState> states) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.screen instanceof NpcApplyTargetScreen screen) {
            screen.receiveEditorActionResult(requestId, entityId, editorId, actionId, targetId, success,
                    message, states);
        } else if (minecraft != null && minecraft.screen instanceof FactionEditorScreen screen) {
            screen.receiveEditorActionResult(requestId, entityId, editorId, actionId, targetId, success, message);
        } else if (minecraft != null && minecraft.screen instanceof ItemEditorScreen screen) {
            screen.receiveTestItemResult(requestId, entityId, editorId, actionId, targetId, success, message);
        } else if (minecraft != null && minecraft.screen instanceof NpcBasicEditorScreen screen) {
            screen.receiveEditorActionResult(requestId, entityId, editorId, actionId, targetId, success, message);
        }
    }

    /**
     * The list cache is updated even when no screen is open, so later screens can read the latest
     * list; an open JSON receiver is also told directly.
     */
    public static void receiveServerJsonList(String kind, List<String> entries) {
        ClientServerJsonListCache.update(kind, entries);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.screen == null) {
            return;
        }
        if (minecraft.screen instanceof ServerJsonClientReceiver receiver) {
            receiver.receiveServerJsonList(kind, entries);
        }
    }

    /**
     * A path that starts with "draft:" after trimming, in any letter case, marks a draft HUD load.
     * For example, " Draft:main" leaves the live currency overlay unchanged. Currency index data
     * always updates the overlay. After the overlay step, an open JSON receiver gets the data.
     */
    public static void receiveServerJsonData(String kind, String path, String json) {
        boolean draftHudLoad = path != null
                && path.trim().toLowerCase(Locale.ROOT).startsWith("draft:");
        if (("currency_hud_layout".equals(kind) || "currency_hud".equals(kind)) && !draftHudLoad) {
            CurrencyHudOverlay.applyServerHudJson(json);
        } else if ("currency_index".equals(kind)) {
            CurrencyHudOverlay.applyServerDefinitionIndexJson(json);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.screen == null) {
            return;
        }
        if (minecraft.screen instanceof ServerJsonClientReceiver receiver) {
            receiver.receiveServerJsonData(kind, path, json);
        }
    }

    /**
     * The open receiver always sees the raw result first. The checks after it decide only the
     * shared handling: overlay updates, the second data delivery, and the failure message.
     */
    public static void receiveServerJsonLoadResult(long requestId, String kind, String path,
                                                   boolean success, String json, String message) {
        Minecraft activeMinecraft = Minecraft.getInstance();
        if (activeMinecraft != null && activeMinecraft.screen instanceof ServerJsonClientReceiver receiver) {
            receiver.receiveServerJsonLoadResult(requestId, kind, path, success, json, message);
        }
        // A result with a lower id than the latest resumed request, and of the same kind, stops
        // here after reaching the screen.
        if (requestId < resumedJsonRequestFloor && kind != null && kind.equals(resumedJsonKind)) {
            return;
        }
        // Computed before the success branch so a failed resumed load can clear the remembered
        // source below.
        boolean resumedRequest = requestId == resumedJsonRequestFloor;
        // Success reruns the data path, so an open receiver gets this JSON again through
        // receiveServerJsonData, after the load result.
        if (success) {
            receiveServerJsonData(kind, path, json);
            return;
        }
        // Clearing the source after the resumed request fails means the next open of that editor
        // starts from its normal document instead of retrying the path.
        if (resumedRequest) {
            EditorSessionMemory.clearJsonSource();
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        // Shows the trimmed server message, or "unknown error" when it is null or blank. The
        // message goes to the player as a chat message, not the action bar, and the editor keeps
        // its defaults.
        String detail = message == null || message.isBlank() ? "unknown error" : message.trim();
        minecraft.player.displayClientMessage(
                DochiGameEditorText.literal(
                "[system] JSON load failed; editor defaults kept: " + detail),
                false
        );
    }

    /**
     * Save results go only to an open JSON receiver; nothing is cached.
     */
    public static void receiveServerJsonSaveResult(long requestId, String kind, String path,
                                                   boolean success, String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.screen instanceof ServerJsonClientReceiver receiver) {
            receiver.receiveServerJsonSaveResult(requestId, kind, path, success, message);
        }
    }

    /**
     * Only runtime dialogue and runtime shop screens hold the vanilla HUD here; with any other
     * screen, or a null client, nothing happens.
     */
    private static void releaseRuntimeHud(Minecraft minecraft) {
        if (minecraft != null && minecraft.screen instanceof DialogueRuntimeScreen runtime) {
            runtime.releaseVanillaHud();
        } else if (minecraft != null && minecraft.screen instanceof NpcShopRuntimeScreen runtime) {
            runtime.releaseVanillaHud();
        }
    }
}
