/*
 * Static client entry point through which addons open picker screens and editors, register config
 * tabs, and reach item catalog and texture asset services. Most features are pluggable: a provider
 * registers one opener, query or factory into a static field, and the matching open or query
 * method reads that field once into a local. Those methods report a missing provider or handler
 * through false, null or an empty page, so callers can choose a fallback. Registering the same
 * instance twice is accepted, but a different instance throws IllegalStateException.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.client.DrmQuestPickerScreen;
import net.pelrevel.dce.core.client.EditorCurrencyPickerScreen;
import net.pelrevel.dce.core.client.EditorItemPickerScreen;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.gui.screens.Screen;

public final class DochiRpgMakerClientApi {
    /**
     * Each field holds at most one provider, and null means that feature has not been registered.
     */
    private static GuiMakerOpenAction guiMakerOpener;private static GuiMakerOpenAction tooltipMakerOpener;
    private static ConditionEditorOpenAction conditionEditorOpener;private static ItemPickerOpenAction itemPickerOpener;
    private static ItemCatalogQueryAction itemCatalogQuery;
    private static ItemCatalogPageQueryAction itemCatalogPageQuery;
    private static Function<String, TextureAssetClient> textureAssetClientFactory;

    public static boolean openItemStackPicker(Screen parent,
            String initialItemId, String initialNbt, int initialCount, Consumer<ItemPickerSelection> selectionHandler) {
        // A null handler returns false before any screen opens. Null ids and NBT become empty
        // strings, and counts below 1 are raised to 1, so 0 becomes 1.
        if (selectionHandler == null) return false;
        EditorItemPickerScreen.open(parent, new EditorItemPickerScreen.Selection(
                initialItemId == null ? "" : initialItemId, initialNbt == null ? "" : initialNbt,
                        Math.max(1, initialCount)),
                pick -> selectionHandler.accept(
                        new ItemPickerSelection(pick.itemId(), pick.nbt(), pick.count())));
        return true;
    }

    public static boolean openItemPicker(Screen parent,
            String initialItemId, boolean allowEmpty, Consumer<String> selectionHandler) {
        if (selectionHandler == null) return false;
        // This single-item variant passes empty NBT and a count of 1, and hands back only the
        // picked item id.
        EditorItemPickerScreen.open(parent, new EditorItemPickerScreen.Selection(
                initialItemId == null ? "" : initialItemId, "", 1), allowEmpty,
                pick -> selectionHandler.accept(pick.itemId()));
        return true;
    }

    /**
     * Both quest pickers pass their arguments straight through, with no null check and no boolean
     * result.
     */
    public static void openQuestPicker(Screen parent,
            String initialQuestId, Consumer<String> selectionHandler) {
        DrmQuestPickerScreen.open(parent, initialQuestId, selectionHandler);
    }

    public static void openQuestObjectivePicker(Screen parent,
            String questId, String initialObjectiveId, Consumer<String> selectionHandler) {
        DrmQuestPickerScreen.openObjective(parent, questId, initialObjectiveId, selectionHandler);
    }

    public static boolean openCurrencyPicker(Screen parent,
            String initialCurrencyId, Consumer<String> selectionHandler) {
        if (selectionHandler == null) return false;
        // Differs from the next overload only by passing null where that one passes an explicit
        // serverJson value.
        EditorCurrencyPickerScreen.open(parent, initialCurrencyId, null, selectionHandler);
        return true;
    }

    public static boolean openCurrencyPicker(Screen parent,
            String initialCurrencyId, boolean serverJson, Consumer<String> selectionHandler) {
        if (selectionHandler == null) return false;
        EditorCurrencyPickerScreen.open(parent, initialCurrencyId, serverJson, selectionHandler);
        return true;
    }

    public static boolean openCurrencySystemPicker(Screen parent,
            String initialId, Consumer<String> handler) {
        if (handler == null) return false;
        // The currency system pickers follow the same pattern as the currency pickers above, with
        // null standing in for an unspecified serverJson.
        EditorCurrencyPickerScreen.openSystems(parent, initialId, null, handler);
        return true;
    }

    public static boolean openCurrencySystemPicker(Screen parent,
            String initialId, boolean serverJson, Consumer<String> handler) {
        if (handler == null) return false;
        EditorCurrencyPickerScreen.openSystems(parent, initialId, serverJson, handler);
        return true;
    }

    private DochiRpgMakerClientApi() {}

    /**
     * The descriptor constructor runs first, so a blank id or null factory throws before anything
     * is registered. The legacy host also receives the tab only when LegacyDrmApi.owned accepts
     * the raw id.
     */
    public static void registerConfigTab(String id, String title, int sortOrder, Supplier<DochiConfigTab> factory) {
        DochiConfigTabRegistry.register(new DochiConfigTabDescriptor(id, title, sortOrder, factory));
        if (LegacyDrmApi.owned(id))
            LegacyDrmClientHost.registerConfig(id, title, sortOrder, factory);
    }

    public static boolean openEditor(String editorId, int entityId, DialogueDocument document) {
        return DochiClientEditorRegistry.open(editorId, entityId, document);
    }

    /** Open a registered editor with the requested source mode. */
    public static boolean openEditorSource(String editorId, int entityId, DialogueDocument document, String sourceMode) {
        return DochiClientEditorRegistry.openSource(editorId, entityId, document, sourceMode);
    }

    /**
     * A registered GUI Maker opener receives a request of gui type "dialogue". Without one, this
     * falls back to the editor registered under "gui_maker".
     */
    public static boolean openGuiMaker(int entityId, DialogueDocument document) {
        GuiMakerOpenAction opener = guiMakerOpener;
        if (opener != null) {
            opener.open(GuiMakerOpenRequest.create(entityId, document, "dialogue"));
            return true;
        }
        return openEditor("gui_maker", entityId, document);
    }

    public static boolean openGuiMaker(GuiMakerOpenRequest request) {
        // Tooltip requests are redirected before the GUI Maker opener is checked, so they still
        // open when only a tooltip opener exists.
        if (request != null && "tooltip".equals(request.guiType())) return openTooltipMaker(request);
        GuiMakerOpenAction opener = guiMakerOpener;
        if (opener == null || request == null) return false;
        opener.open(request);
        return true;
    }

    public static boolean openTooltipMaker(int entityId, DialogueDocument document) {
        return openEditor("tooltip_maker", entityId, document);
    }

    /** Opens the registered tooltip maker with the request forced to the tooltip type. */
    public static boolean openTooltipMaker(GuiMakerOpenRequest request) {
        if (request == null) return false;
        GuiMakerOpenAction opener = tooltipMakerOpener;
        if (opener == null) return false;
        // Rebuilds the request with gui type "tooltip" and copies the entity, document, JSON path
        // and return screen.
        opener.open(new GuiMakerOpenRequest(request.entityId(), request.document(), "tooltip",
                request.jsonPath(), request.returnScreen()));
        return true;
    }
    /**
     * Repeated registration of the same instance is a no-op, which lets initialisation run more
     * than once. A different instance throws instead of silently replacing the first. Every
     * register method below follows this rule.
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

    /**
     * Uses the same null checks as the request-based GUI Maker path, and has no fallback editor.
     */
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
     * Unlike the other openItemPicker overloads, this one goes through the registered item picker
     * opener instead of opening EditorItemPickerScreen directly. It returns false when no opener
     * is registered.
     */
    public static boolean openItemPicker(Screen parent, String initialItemId,
            Consumer<String> selectionHandler) {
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

    /**
     * Asks for offset 0 with limit 20, which is the page cap.
     */
    public static List<ItemCatalogEntry> searchItemCatalog(String query) {
        // Returns only the first result page.
        return searchItemCatalogPage(query, 0, 20).entries();
    }

    public static ItemCatalogPage searchItemCatalogPage(String query, int offset, int limit) {
        // Offset is floored at 0 and limit is clamped to 1..20; for example, offset -5 with limit
        // 50 becomes offset 0 with limit 20.
        int safeOffset = Math.max(0, offset);
        int safeLimit = Math.max(1, Math.min(20, limit));
        ItemCatalogPageQueryAction pageProvider = itemCatalogPageQuery;
        try {
            // The page provider takes priority over the legacy one. A null page is replaced by an
            // empty page at the clamped offset and limit.
            if (pageProvider != null) {
                ItemCatalogPage page = pageProvider.page(query == null ? "" : query, safeOffset, safeLimit);
                return page == null ? ItemCatalogPage.empty(safeOffset, safeLimit) : page;
            }
            ItemCatalogQueryAction legacyProvider = itemCatalogQuery;
            // The legacy provider has no paging, so any offset past 0 gives an empty page. Its
            // result list is copied whole into a page whose total is the list size, with no
            // trimming to the limit here.
            if (legacyProvider == null || safeOffset > 0) return ItemCatalogPage.empty(safeOffset, safeLimit);
            List<ItemCatalogEntry> entries = legacyProvider.search(query == null ? "" : query);
            List<ItemCatalogEntry> safeEntries = entries == null ? List.of() : List.copyOf(entries);
            return new ItemCatalogPage(safeEntries, 0, safeLimit, safeEntries.size());
        } catch (RuntimeException ignored) {
            return ItemCatalogPage.empty(safeOffset, safeLimit);
        }
    }

    public static boolean isItemCatalogAvailable() {
        // True when either catalog provider is registered, though searches can still return empty
        // pages.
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

    public static TextureAssetClient createTextureAssetClient(String ownerId) {
        Function<String, TextureAssetClient> factory = textureAssetClientFactory;
        if (factory == null) return null;
        // A null owner id becomes "addon". A missing factory, or one that throws, yields null, so
        // callers must handle null.
        try { return factory.apply(ownerId == null ? "addon" : ownerId); }
        catch (RuntimeException ignored) { return null; }
    }

    public static boolean isTextureAssetClientAvailable() { return textureAssetClientFactory != null; }

    public static synchronized void registerTextureAssetClientFactory(
            Function<String, TextureAssetClient> factory) {
        if (factory == null) throw new IllegalArgumentException("Texture asset client factory is null");
        if (textureAssetClientFactory != null && textureAssetClientFactory != factory)
            throw new IllegalStateException("Texture asset client factory is already registered");
        textureAssetClientFactory = factory;
    }

    /**
     * The HUD maker has no pluggable opener and always goes through the editor registry under
     * "hud_maker".
     */
    public static boolean openHudMaker(int entityId, DialogueDocument document) {
        return openEditor("hud_maker", entityId, document);
    }

}
