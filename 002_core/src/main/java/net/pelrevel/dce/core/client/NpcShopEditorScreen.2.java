package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.pelrevel.dce.core.shop.ShopRestockClock;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    /**
     * Keeps the draft row object itself, not a copy, so the checked-state lookup in barterChecked
     * matches by identity.
     */
    @Environment(EnvType.CLIENT)
    private record FormCostRow(JsonObject row, int x, int y, int width, int height) {
    }

    private final LabelViewportGroup completeLabels = new LabelViewportGroup();

    private final List<EditorLabelList> activeCompleteLists = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    private record FormLabel(String text, int x, int y, int width, int color) {
    }

    @Environment(EnvType.CLIENT)
    private record StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
    }

    @Environment(EnvType.CLIENT)
    private record FieldStyle(EditBox box, int x, int y, int width, int height) {
    }

    private final List<FormCostRow> formCostRows = new ArrayList<>();

    /**
     * Each entry is {x, y, width, height}, filled as a solid divider after the cost cards.
     */
    private final List<int[]> formRules = new ArrayList<>();

    private final Map<String, EditorMultilineField> multilineBoxes = new HashMap<>();

    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;

    private final List<FormLabel> formLabels = new ArrayList<>();
    /**
     * Identity-based because JsonObject equality compares contents. Two required-item rows with
     * the same item and count must still be checked and removed separately.
     */
    private final Set<JsonObject> barterChecked = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Draws the whole shop editor for one frame. The hit-test lists are rebuilt during drawing, so
     * clicks are tested against the layout drawn in the most recent frame.
     */
    private void drawShopWorkspace(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.completeLabels.beginFrame();
        this.activeCompleteLists.clear();
        int sw = editorWidth();
        int sh = editorHeight();
        // Clear the row, slot and panel-size data first. The drawing calls below refill them, and
        // stale entries would catch clicks on places that are no longer drawn.
        itemRows.clear();
        inventorySlots.clear(); renderedInventoryPanelH = 0; renderedInventoryPanelW = 0; shopPreviewTooltipStack = ItemStack.EMPTY;
        graphics.fill(0, 0, sw, sh, 0xFF111820);
        graphics.flush();
        EditorTopbarLayout.drawDivider(graphics, sw);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, sw - 24, sh - 62, 0xFF181E26, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientPanel(graphics, 16, 54, 238, sh - 70,
                0xB51F2228, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientPanel(graphics, 268, 54, sw - 284, sh - 70,
                0xB51F2228, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 260, 64, sh - 88, 0xFF556172);
        graphics.flush();
        drawItemRows(graphics, 24, 124, 224, sh - 154);
        graphics.flush();
        // Lift the details content to z 100 so it draws above the panels. The matching pop is in
        // the finally block, so an exception cannot leave the pose stack unbalanced.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 100.0F);
        try {
            // Clip to the details viewport so scrolled content is cut at its edges. The inner
            // finally always turns the scissor off before the scrollbar and widgets draw.
            enableEditorScissor(graphics, itemDetailsViewportX, itemDetailsViewportY,
                    itemDetailsViewportX + itemDetailsViewportW, itemDetailsViewportY + itemDetailsViewportH);
            try {
                drawRequiredItemRows(graphics, mouseX, mouseY);
                for (FormLabel label : formLabels) {
                    graphics.drawWordWrap(this.font, DochiGameEditorText.literal(label.text), label.x, label.y, label.width, label.color);
                }
            } finally {
                disableEditorScissor(graphics);
            }
            drawItemDetailsScrollbar(graphics);
            // While an overlay is open, move the mouse off-screen so widgets beneath show no hover state.
            super.render(graphics, shopOverlayOpen() ? -1000 : mouseX, shopOverlayOpen() ? -1000 : mouseY, partialTick);
            drawStyledButtons(graphics, shopOverlayOpen() ? -1000 : mouseX, shopOverlayOpen() ? -1000 : mouseY);
        } finally {
            // Flush pending draws while the translated pose is still active, then pop it.
            graphics.flush();
            graphics.pose().popPose();
        }
        // Overlays draw after the pose pop, outside the z lift, with the real mouse position so
        // they get hover state.
        if (shopOverlayOpen()) {
            EditorFlyoutUi.begin(graphics, sw, sh);
            try { drawShopOverlay(graphics, mouseX, mouseY, partialTick); }
            finally { EditorFlyoutUi.end(graphics); }
        }
        if (closeConfirmOpen) {
            EditorFlyoutUi.begin(graphics, sw, sh);
            try { drawCloseConfirm(graphics, mouseX, mouseY); }
            finally { EditorFlyoutUi.end(graphics); }
        }
    }
    /**
     * Creates a multiline field and always indexes it by key. It becomes a screen widget only when
     * the active clip is unset or fully contains the box plus 8 extra pixels of width.
     */
    private void addMultilineBox(String key, int x, int y, int width, int height, String value, int limit) {
        ShopItem product = selectedItem();
        // Only the "description" key with a selected item gets the styled field. Its styles read
        // from and write to that item's source JSON. A missing or non-array "descriptionStyles"
        // reads as a new empty array.
        EditorMultilineField box = "description".equals(key) && product != null
                ? new EditorStyledMultilineField(this.font, x, y, width, height, DochiGameEditorText.literal(ui("description")), limit, value,
                        () -> product.source.has("descriptionStyles") && product.source.get("descriptionStyles").isJsonArray()
                                ? product.source.getAsJsonArray("descriptionStyles") : new JsonArray(),
                        styles -> product.source.add("descriptionStyles", styles))
                : new EditorMultilineField(this.font, x, y, width, height, DochiGameEditorText.literal(key), limit, value);
        multilineBoxes.put(key, box);
        if (activeWidgetClip == null || activeWidgetClip.fullyContains(x, y, width + 8, height)) {
            this.addRenderableWidget(box);
        }
    }

    private EditorStyledMultilineField descriptionField() {
        // Null when there is no description box or it is the plain field type.
        return multilineBoxes.get("description") instanceof EditorStyledMultilineField field ? field : null;
    }

    private boolean descriptionStyleOpen() {
        return descriptionField() != null && descriptionField().styleOpen();
    }

    /**
     * A multiline box counts only while it is a registered child. Boxes outside the clip stay in
     * multilineBoxes but are left out here.
     */
    private List<GuiEventListener> visibleEditorFields() {
        List<GuiEventListener> visible = new ArrayList<>(visibleFieldBoxes());
        for (EditorMultilineField box : multilineBoxes.values()) {
            if (this.children().contains(box)) visible.add(box);
        }
        return visible;
    }

    private Button listCheckbox(int x, int y, String narration, BooleanSupplier value, Runnable action) {
        Button b = ShopEditorControls.create(x, y, 20, narration, ShopEditorControls.Kind.ROW_CHECKBOX, value,
                clicked -> { currencyModeAnchor = clicked; action.run(); });
        // Same clip rule as the multiline boxes, for a 20x20 control.
        if (activeWidgetClip == null || activeWidgetClip.fullyContains(x, y, 20, 20)) this.addRenderableWidget(b);
        return b;
    }

    /**
     * Draws one card per cost row, highlighted when its row object is checked. The item slot
     * starts 28 px inside the card. The count is forced to at least 1. The stack renders at 1.5x
     * from a 2 px inset, so a 16 px item becomes 24 px and fits the 26x26 scissor.
     */
    private void drawRequiredItemRows(GuiGraphics g, int mx, int my) { for (FormCostRow r : formCostRows) { DrmUiSkinRenderer.drawClientListCard(g, r.x, r.y, r.width, r.height, barterChecked.contains(r.row), inside(mx, my, r.x, r.y, r.width, r.height)); int x = r.x + 28; int y = r.y + 2; if (!DrmUiSkinRenderer.drawClientScaledItemSlot(g, x, y, 28, 28)) { g.fill(x, y, x + 28, y + 28, 0xFF17212B); g.renderOutline(x, y, 28, 28, 0xFF445264); } ItemStack stack = ShopItemFactory.currencyStack(ShopDocument.string(r.row, "item", ""), ShopDocument.string(r.row, "nbt", "")); stack.setCount(Math.max(1, ShopDocument.intValue(r.row, "count", 1))); GuiPoseScissor.push(g, x + 1, y + 1, 26, 26); g.pose().pushPose(); try { g.pose().translate(x + 2, y + 2, 0.0F); g.pose().scale(1.5F, 1.5F, 1.0F); ItemRenderUtil.renderWithCount(g, this.font, stack, 0, 0); } finally { g.flush(); g.pose().popPose(); g.disableScissor(); } } for (int[] line : formRules) g.fill(line[0], line[1], line[0] + line[2], line[1] + line[3], 0xFF3A4654); g.flush(); }

    /**
     * With emptyAllowed, an empty draft passes and clears the error. Otherwise every cost must
     * parse and resolve to a non-empty stack. Any runtime failure sets barterError and shows it as
     * status.
     */
    private boolean validateRequiredItemDraft(boolean emptyAllowed) {
        if (emptyAllowed && barterDraft.isEmpty()) { barterError = ""; return true; }
        // Wrap the draft under "requiredItems" so the same reader used for saved items can parse
        // it. The draft array is shared, not copied.
        JsonObject product = new JsonObject(); product.add("requiredItems", barterDraft);
        try { for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(product)) if (ShopItemFactory.currencyStack(cost.item(), cost.nbt()).isEmpty()) throw new IllegalArgumentException(); barterError = ""; return true; }
        catch (RuntimeException invalid) { barterError = shopEditorText("barter.invalid", "Invalid required items"); showStatus(barterError); return false; }
    }

    /**
     * Removes the given row, or every checked row when only is null. Nothing is removed if the
     * draft does not validate.
     */
    private void removeRequiredItems(JsonObject only) {
        // Pull the current text-field values into the draft before validating it.
        syncFields();
        if (!validateRequiredItemDraft(false)) return;
        // Walk backwards so removing index i does not shift the rows still to be visited. The row
        // comparison is by reference.
        for (int i = barterDraft.size() - 1; i >= 0; i--) { JsonObject row = barterDraft.get(i).getAsJsonObject(); if (only == row || only == null && barterChecked.contains(row)) { barterChecked.remove(row); barterDraft.remove(i); } }
        // Rebuild the widgets so the removed rows and their checkboxes disappear.
        init();
    }

    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopItem> sellItems = new ArrayList<>();
    private final List<ItemRow> itemRows = new ArrayList<>();
    private final List<InventorySlotHit> inventorySlots = new ArrayList<>();
    private final List<ShopFileRow> shopFileRows = new ArrayList<>();
    private final List<CurrencyRow> currencyRows = new ArrayList<>();
    private final List<PreviewItemRow> previewItemRows = new ArrayList<>();
    private final List<OverlayButton> overlayButtons = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private WidgetClip activeWidgetClip;

    @Environment(EnvType.CLIENT)
    private static final class WidgetClip {
        final int x;
        final int y;
        final int width;
        final int height;

        /**
         * Width and height are clamped to at least 1, so a zero-sized clip still has a one-pixel
         * area.
         */
        WidgetClip(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }

        /**
         * Edges are inclusive, and a zero or negative size is tested as 1. With x=10 and
         * width=100, a box at x=100 with width 10 fits, since 110 <= 110.
         */
        boolean fullyContains(int otherX, int otherY, int otherWidth, int otherHeight) {
            return otherX >= x
                    && otherY >= y
                    && otherX + Math.max(1, otherWidth) <= x + width
                    && otherY + Math.max(1, otherHeight) <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record ItemRow(int x, int y, int width, int height, int index) {
        /**
         * Both edges are inclusive, so a point on the bottom or right border also hits.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record InventorySlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record PreviewItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record ShopFileRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record CurrencyRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record OverlayButton(int x, int y, int width, int height, String label, Runnable action) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }
    private JsonObject sourceRoot = new JsonObject();
    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private boolean titleTranslationKey;
    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String currencyId = "";
    private boolean preserveLegacyRootCurrency;
    private String legacyRootCurrencyId = "";
    private String tradeMode = "buy_only";
    private ShopRestockClock restockTimeMode = ShopRestockClock.REAL_TICKS;
    private String itemEditMode = "buy";
    private boolean itemDescriptionEnabled = true;
    private boolean itemSearchEnabled = true;
    private String itemListMode = "scroll";
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private boolean loadedShopSaveProtected;
    private int selectedIndex;
    private int selectedSellIndex;
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private Button currencyModeAnchor;
    private boolean currencyModeFlyoutOpen;
    private String currencyModeFlyoutTarget = "shop";
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private String currencyPickerTarget = "shop";
    private boolean barterOpen;
    private boolean clipboardCostsFocus;
    private int barterPickerIndex = -1;
    private JsonArray barterDraft = new JsonArray();
    private String barterError = "";
    private String shopSaveAsName = "";
    private String shopLoadSearch = "";
    private String shopGuiSearch = "";
    private String currencyItemSearch = "";
    private String currencyJsonSearch = "";
    private String requestedShopGuiJsonPath = "";
    private String requestedCurrencyJsonPath = "";
    private String pendingJsonSavePath = "";
    private String pendingJsonSaveSnapshot = "";
    private int shopLoadScroll;
    private int shopLoadIndex;
    private boolean shopLoadScrollbarDragging;
    private int shopLoadScrollbarGrabOffsetY;
    private int shopGuiScroll;
    private int shopGuiIndex;
    private boolean shopGuiScrollbarDragging;
    private int shopGuiScrollbarGrabOffsetY;
    private int currencyPickerScroll;
    private int currencyPickerIndex;
    private int currencyItemPickerScroll;
    private int currencyItemPickerIndex;
    private int currencyJsonPickerScroll;
    private int currencyJsonPickerIndex;
    private int shopPreviewPage;
    private int shopPreviewScroll;
    private int shopPreviewSelectedIndex;
    private int shopPreviewVisibleRows = 4;
    private boolean shopPreviewScrollbarDragging;
    private int shopPreviewScrollbarX;
    private int shopPreviewScrollbarY;
    private int shopPreviewScrollbarW;
    private int shopPreviewScrollbarH;
    private int shopPreviewScrollbarTotal;
    private int shopPreviewScrollbarVisible;
    private ItemStack shopPreviewTooltipStack = ItemStack.EMPTY;
    private final List<Path> shopLoadFiles = new ArrayList<>();
    private final List<Path> shopGuiFiles = new ArrayList<>();
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private final List<InventoryItemEntry> currencyItemPickerEntries = new ArrayList<>();
    private final List<Path> currencyJsonFiles = new ArrayList<>();
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private int closeConfirmX;
    private int closeConfirmY;
    private int closeConfirmW;
    private int closeConfirmH;
    private int closeDiscardX;
    private int closeDiscardY;
    private int closeDiscardW;
    private int closeDiscardH;
    private int closeCancelX;
    private int closeCancelY;
    private int closeCancelW;
    private int closeCancelH;
    private boolean deleteConfirmOpen;
    private Path deleteConfirmPath;
    private String deleteConfirmKind = "";
    private String deleteConfirmLabel = "";
    private int deleteConfirmX;
    private int deleteConfirmY;
    private int deleteConfirmW;
    private int deleteConfirmH;
    private int deleteConfirmYesX;
    private int deleteConfirmYesY;
    private int deleteConfirmYesW;
    private int deleteConfirmYesH;
    private int deleteConfirmCancelX;
    private int deleteConfirmCancelY;
    private int deleteConfirmCancelW;
    private int deleteConfirmCancelH;
    private boolean forceClosing;
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private boolean serverDefaultsRequested;
    private int inventoryPanelX = Integer.MIN_VALUE;
    private int inventoryPanelY = Integer.MIN_VALUE;
    private int renderedInventoryPanelX;
    private int renderedInventoryPanelY;
    private int renderedInventoryPanelW;
    private int renderedInventoryPanelH;
    private boolean draggingInventoryPanel;
    private int inventoryDragOffsetX;
    private int inventoryDragOffsetY;
    private boolean draggingShopItem;
    private int draggedShopItemIndex = -1;
    private int shopItemDropIndex = -1;
    private int itemListScroll;
    private boolean itemListScrollbarDragging;
    private int itemDetailsScroll;
    private int itemDetailsContentHeight;
    private int itemDetailsViewportX;
    private int itemDetailsViewportY;
    private int itemDetailsViewportW;
    private int itemDetailsViewportH;
    private boolean itemDetailsScrollbarDragging;
    private int itemDetailsScrollbarGrabOffsetY;
    private boolean queueScaledTooltip;
    private ItemStack queuedTooltipStack = ItemStack.EMPTY;
    private int queuedTooltipMouseX;
    private int queuedTooltipMouseY;
    @Environment(EnvType.CLIENT)
    private record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {
    }

    NpcShopEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, ShopDocument.defaults());
    }

    NpcShopEditorScreen(int entityId, DialogueDocument document, ShopDocument shopDocument) {
        this(entityId, document, shopDocument, "");
    }

    /**
     * Opens with the shop-load picker already showing, after scanning the load files. The given
     * document is copied, so edits do not touch the caller's instance.
     */
    static NpcShopEditorScreen openLoadShop(int entityId, DialogueDocument document, ShopDocument shopDocument) {
        NpcShopEditorScreen screen = new NpcShopEditorScreen(entityId, document,
                shopDocument == null ? ShopDocument.defaults() : shopDocument.copy());
        screen.refreshShopLoadFiles();
        // Start directly in the load picker with every other overlay closed.
        screen.shopLoadOpen = true;
        screen.shopSaveAsOpen = false;
        screen.shopGuiPickerOpen = false;
        screen.shopPreviewOpen = false;
        screen.currencyPickerOpen = false;
        screen.currencyItemPickerOpen = false;
        screen.currencyJsonPickerOpen = false;
        screen.shopLoadScroll = 0;
        screen.shopLoadIndex = 0;
        screen.shopLoadSearch = "";
        return screen;
    }

    /**
     * Starts from an empty shop and fills the save-as name with the shopId that loading left in
     * place.
     */
    static NpcShopEditorScreen openCreateShop(int entityId, DialogueDocument document) {
        NpcShopEditorScreen screen = new NpcShopEditorScreen(entityId, document, ShopDocument.empty());
        screen.shopSaveAsName = screen.shopId;
        return screen;
    }

    /**
     * The entity id goes into the JSON pipeline, so this screen receives that entity's server JSON
     * replies.
     */
    private NpcShopEditorScreen(int entityId, DialogueDocument document, ShopDocument shopDocument,
            String savedSnapshot) {
        super(DochiGameEditorText.literal("Dochi RPG Maker - NPC Shop"));
        this.entityId = entityId;
        jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        // Work on a copy of the dialogue document, or on the defaults when none is given.
        this.document = document == null ? DialogueDocument.defaults() : document.copy();
        loadShop(shopDocument == null ? ShopDocument.defaults() : shopDocument.copy());
        // Reopen in sell-item editing when the remembered screen for this NPC's shop is
        // "editor_sell".
        if ("editor_sell".equals(EditorSessionMemory.resumableEditorScreenId("npc_shop", entityId))) {
            itemEditMode = "sell";
        }
        loadInventoryPanelUi();
        // A blank snapshot means the freshly loaded state counts as saved.
        this.savedSnapshot = savedSnapshot != null && !savedSnapshot.isBlank() ? savedSnapshot : currentSnapshot();
        // The undo history starts at the loaded state, even when savedSnapshot came from the
        // caller. Undoing can never go back past what was loaded.
        undoHistory.reset(currentSnapshot());
    }
}
