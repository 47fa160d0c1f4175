/*
 * Static entry points let client addons open editor and picker screens, register config tabs, and
 * plug in the handlers behind some of those entry points. Each pluggable slot is a static field
 * filled through a synchronized register method. That method rejects null and rejects a second,
 * different instance, but accepts the same instance again. The open and query methods read the
 * slots without locking, and answer false, an empty page or null when nothing is registered.
 * Editors by id go through DochiClientEditorRegistry, while the built-in item, quest and currency
 * pickers call their screen classes directly.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.client.DrmQuestPickerScreen;
import net.pelrevel.dce.core.client.EditorCurrencyPickerScreen;
import net.pelrevel.dce.core.client.EditorItemPickerScreen;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.class_437;

/**
 * Client-only extension points for addons.
 *
 * <p>Addons can open DRM's editor and picker screens, register config tabs,
 * and register the openers and providers used by these entry points.</p>
 */
@Environment(EnvType.CLIENT)
public final class DochiRpgMakerClientApi {
    /**
     * Each slot holds at most one handler; nothing in this class clears a slot once it is set.
     */
    private static GuiMakerOpenAction guiMakerOpener;
    private static GuiMakerOpenAction tooltipMakerOpener;
    private static ConditionEditorOpenAction conditionEditorOpener;
    private static ItemPickerOpenAction itemPickerOpener;
    private static ItemCatalogQueryAction itemCatalogQuery;
    private static ItemCatalogPageQueryAction itemCatalogPageQuery;
    private static Function<String, TextureAssetClient> textureAssetClientFactory;

    private DochiRpgMakerClientApi() {}

    /** Registers a client config tab. Ids not accepted by the extension ownership check are ignored. */
    public static void registerConfigTab(String id, String title, int sortOrder,
            Supplier<DochiConfigTab> factory) {
        // The new registry may silently drop the id on its ownership check, while the legacy copy
        // depends only on LegacyDrmApi.owned. An id can therefore land in either registry, both,
        // or neither.
        DochiConfigTabRegistry.register(new DochiConfigTabDescriptor(id, title, sortOrder, factory));
        // Keep legacy owned ids visible through the legacy registry as well.
        if (LegacyDrmApi.owned(id))
            LegacyDrmClientHost.registerConfig(id, title, sortOrder, factory);
    }

    /** Opens a registered DRM editor with the given document. */
    public static boolean openEditor(String editorId, int entityId, DialogueDocument document) {
        return DochiClientEditorRegistry.open(editorId, entityId, document);
    }

    /** Opens a DRM editor and asks it to prefer the requested source-tab hint. */
    public static boolean openEditorSource(String editorId, int entityId, DialogueDocument document,
            String sourceMode) {
        return DochiClientEditorRegistry.openSource(editorId, entityId, document, sourceMode);
    }

    /** Opens GUI Maker through the registered opener, or the "gui_maker" editor otherwise. */
    public static boolean openGuiMaker(int entityId, DialogueDocument document) {
        // Reads the slot once into a local, so the null check and the call use the same instance.
        GuiMakerOpenAction opener = guiMakerOpener;
        if (opener != null) {
            // The opener gives back no result, so this path reports true as soon as the request is
            // handed over, with "dialogue" as the GUI type.
            opener.open(GuiMakerOpenRequest.create(entityId, document, "dialogue"));
            return true;
        }
        return openEditor("gui_maker", entityId, document);
    }

    /** Opens GUI Maker with an explicit request; tooltip requests go to Tooltip Maker. */
    public static boolean openGuiMaker(GuiMakerOpenRequest request) {
        // The tooltip check runs before the opener check, so tooltip requests are routed even when
        // no GUI Maker opener exists. A null request skips it and ends in false below.
        if (request != null && "tooltip".equals(request.guiType()))
            return openTooltipMaker(request);
        GuiMakerOpenAction opener = guiMakerOpener;
        if (opener == null || request == null) return false;
        opener.open(request);
        return true;
    }

    /** Opens Tooltip Maker through the "tooltip_maker" editor. */
    public static boolean openTooltipMaker(int entityId, DialogueDocument document) {
        return openEditor("tooltip_maker", entityId, document);
    }

    /** Opens Tooltip Maker through the registered opener, if any. */
    public static boolean openTooltipMaker(GuiMakerOpenRequest request) {
        if (request == null) return false;
        GuiMakerOpenAction opener = tooltipMakerOpener;
        if (opener == null) return false;
        // Rebuilds the request with the type forced to "tooltip" and every other field kept. The
        // tooltip opener sees that type even when this overload is called directly with a
        // different one.
        opener.open(new GuiMakerOpenRequest(request.entityId(), request.document(), "tooltip",
                request.jsonPath(), request.returnScreen()));
        return true;
    }

    /**
     * The first registration wins for the life of the class. Registering the same instance again
     * is a no-op, and a different one throws IllegalStateException. The other register methods
     * follow the same rule.
     */
    public static synchronized void registerGuiMakerOpener(GuiMakerOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("GUI Maker opener is null");
        if (guiMakerOpener != null && guiMakerOpener != opener)
            throw new IllegalStateException("GUI Maker opener is already registered");
        guiMakerOpener = opener;
    }

    public static synchronized void registerTooltipMakerOpener(GuiMakerOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("Tooltip Maker opener is null");
        if (tooltipMakerOpener != null && tooltipMakerOpener != opener)
            throw new IllegalStateException("Tooltip Maker opener is already registered");
        tooltipMakerOpener = opener;
    }

    /** Opens the condition editor through the registered opener, if any. */
    public static boolean openConditionEditor(ConditionEditorOpenRequest request) {
        ConditionEditorOpenAction opener = conditionEditorOpener;
        if (opener == null || request == null) return false;
        opener.open(request);
        return true;
    }

    public static synchronized void registerConditionEditorOpener(ConditionEditorOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("Condition editor opener is null");
        if (conditionEditorOpener != null && conditionEditorOpener != opener)
            throw new IllegalStateException("Condition editor opener is already registered");
        conditionEditorOpener = opener;
    }

    /**
     * Opens the DRM item picker and reports the selected item id, NBT and count.
     * {@code initialNbt} and {@code initialCount} seed the initial selection.
     */
    public static boolean openItemStackPicker(class_437 parent, String initialItemId,
            String initialNbt, int initialCount,
            Consumer<ItemPickerSelection> selectionHandler) {
        // A null handler returns false before any screen opens. A null item id or NBT becomes an
        // empty string, and the count is raised to at least 1, so 0 or -5 seed a count of 1. The
        // callback converts the screen's pick into an ItemPickerSelection.
        if (selectionHandler == null) return false;
        EditorItemPickerScreen.open(parent,
                new EditorItemPickerScreen.Selection(
                        initialItemId == null ? "" : initialItemId,
                        initialNbt == null ? "" : initialNbt,
                        Math.max(1, initialCount)),
                pick -> selectionHandler.accept(new ItemPickerSelection(
                        pick.itemId(), pick.nbt(), pick.count())));
        return true;
    }

    /** Item picker that can optionally allow an empty selection. */
    public static boolean openItemPicker(class_437 parent, String initialItemId,
            boolean allowEmpty, Consumer<String> selectionHandler) {
        // Seeds an empty NBT and a count of 1, and hands on only the picked item id.
        if (selectionHandler == null) return false;
        EditorItemPickerScreen.open(parent,
                new EditorItemPickerScreen.Selection(
                        initialItemId == null ? "" : initialItemId, "", 1),
                allowEmpty,
                pick -> selectionHandler.accept(pick.itemId()));
        return true;
    }

    /** Opens DRM's quest picker. */
    public static void openQuestPicker(class_437 parent, String initialQuestId,
            Consumer<String> selectionHandler) {
        // Passes every argument through unchanged, including null, and reports nothing back.
        DrmQuestPickerScreen.open(parent, initialQuestId, selectionHandler);
    }

    public static void openQuestObjectivePicker(class_437 parent, String questId,
            String initialObjectiveId, Consumer<String> selectionHandler) {
        DrmQuestPickerScreen.openObjective(
                parent, questId, initialObjectiveId, selectionHandler);
    }

    /** Opens DRM's currency picker. */
    public static boolean openCurrencyPicker(class_437 parent, String initialCurrencyId,
            Consumer<String> selectionHandler) {
        if (selectionHandler == null) return false;
        // Passes null as the serverJson flag and leaves that choice to EditorCurrencyPickerScreen.
        // The next overload passes an explicit value instead.
        EditorCurrencyPickerScreen.open(
                parent, initialCurrencyId, null, selectionHandler);
        return true;
    }

    /** Opens the same currency picker with an explicit {@code serverJson} flag. */
    public static boolean openCurrencyPicker(class_437 parent, String initialCurrencyId,
            boolean serverJson, Consumer<String> selectionHandler) {
        if (selectionHandler == null) return false;
        EditorCurrencyPickerScreen.open(
                parent, initialCurrencyId, serverJson, selectionHandler);
        return true;
    }

    public static boolean openCurrencySystemPicker(class_437 parent, String initialId,
            Consumer<String> handler) {
        if (handler == null) return false;
        // Same null-flag convention as openCurrencyPicker, but opens the currency-system list.
        EditorCurrencyPickerScreen.openSystems(
                parent, initialId, null, handler);
        return true;
    }

    public static boolean openCurrencySystemPicker(class_437 parent, String initialId,
            boolean serverJson, Consumer<String> handler) {
        if (handler == null) return false;
        EditorCurrencyPickerScreen.openSystems(
                parent, initialId, serverJson, handler);
        return true;
    }

    /** Opens the registered item picker, if any. */
    public static boolean openItemPicker(class_437 parent, String initialItemId,
            Consumer<String> selectionHandler) {
        // Unlike the four-argument overload, this one uses the addon-registered opener rather than
        // the built-in screen. It returns false when none is registered.
        ItemPickerOpenAction opener = itemPickerOpener;
        if (opener == null || selectionHandler == null) return false;
        opener.open(parent, initialItemId == null ? "" : initialItemId, selectionHandler);
        return true;
    }

    public static synchronized void registerItemPickerOpener(ItemPickerOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("Item picker opener is null");
        if (itemPickerOpener != null && itemPickerOpener != opener)
            throw new IllegalStateException("Item picker opener is already registered");
        itemPickerOpener = opener;
    }

    /** Returns the first page (at most 20 entries) of a host item catalog search. */
    public static List<ItemCatalogEntry> searchItemCatalog(String query) {
        // Always asks for offset 0 with the maximum limit of 20.
        return searchItemCatalogPage(query, 0, 20).entries();
    }

    /** Queries one host catalog page; the limit is clamped to 1..20. */
    public static ItemCatalogPage searchItemCatalogPage(String query, int offset, int limit) {
        // Clamps the paging values: offset -3 becomes 0, limit 50 becomes 20, and limit 0 becomes
        // 1.
        int safeOffset = Math.max(0, offset);
        int safeLimit = Math.max(1, Math.min(20, limit));
        ItemCatalogPageQueryAction pageProvider = itemCatalogPageQuery;
        try {
            if (pageProvider != null) {
                ItemCatalogPage page = pageProvider.page(query == null ? "" : query, safeOffset, safeLimit);
                // A provider that answers null still produces an empty page that carries the
                // clamped offset and limit.
                return page == null ? ItemCatalogPage.empty(safeOffset, safeLimit) : page;
            }
            // Fallback for hosts that only register the unpaged query; it serves the first page only.
            ItemCatalogQueryAction legacyProvider = itemCatalogQuery;
            // The unpaged provider cannot skip ahead. With only that provider, any offset past 0
            // yields an empty page, so paging stops after the first one.
            if (legacyProvider == null || safeOffset > 0) return ItemCatalogPage.empty(safeOffset, safeLimit);
            List<ItemCatalogEntry> entries = legacyProvider.search(query == null ? "" : query);
            // Copies the provider's list, so later changes to it can't reach the returned subList.
            // With 35 results and limit 20, the page holds entries 0 through 19, offset 0, limit
            // 20, and 35 as its last argument.
            List<ItemCatalogEntry> safeEntries = entries == null ? List.of() : List.copyOf(entries);
            return new ItemCatalogPage(safeEntries.subList(0, Math.min(safeLimit, safeEntries.size())),
                    0, safeLimit, safeEntries.size());
        } catch (RuntimeException ignored) {
            return ItemCatalogPage.empty(safeOffset, safeLimit);
        }
    }

    public static boolean isItemCatalogAvailable() {
        // True when either provider is registered; this says nothing about whether a search will
        // find entries.
        return itemCatalogPageQuery != null || itemCatalogQuery != null;
    }

    public static synchronized void registerItemCatalogQuery(ItemCatalogQueryAction provider) {
        if (provider == null) throw new IllegalArgumentException("Item catalog query is null");
        if (itemCatalogQuery != null && itemCatalogQuery != provider)
            throw new IllegalStateException("Item catalog query is already registered");
        itemCatalogQuery = provider;
    }

    public static synchronized void registerItemCatalogPageQuery(ItemCatalogPageQueryAction provider) {
        if (provider == null) throw new IllegalArgumentException("Item catalog page query is null");
        if (itemCatalogPageQuery != null && itemCatalogPageQuery != provider)
            throw new IllegalStateException("Item catalog page query is already registered");
        itemCatalogPageQuery = provider;
    }

    /** Creates a texture asset client, or {@code null} if unavailable or the factory fails. */
    public static TextureAssetClient createTextureAssetClient(String ownerId) {
        Function<String, TextureAssetClient> factory = textureAssetClientFactory;
        if (factory == null) return null;
        try {
            // A null owner becomes "addon". A factory exception gives null just like a missing
            // factory, so callers must handle null either way.
            return factory.apply(ownerId == null ? "addon" : ownerId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static boolean isTextureAssetClientAvailable() {
        return textureAssetClientFactory != null;
    }

    public static synchronized void registerTextureAssetClientFactory(
            Function<String, TextureAssetClient> factory) {
        if (factory == null) throw new IllegalArgumentException("Texture asset client factory is null");
        if (textureAssetClientFactory != null && textureAssetClientFactory != factory)
            throw new IllegalStateException("Texture asset client factory is already registered");
        textureAssetClientFactory = factory;
    }

    public static boolean openHudMaker(int entityId, DialogueDocument document) {
        // The HUD editor has no pluggable opener and always goes through the editor registry.
        return openEditor("hud_maker", entityId, document);
    }
}
