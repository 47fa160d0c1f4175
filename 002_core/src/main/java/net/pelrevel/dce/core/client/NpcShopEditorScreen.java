/*
 * Client-side editor screen for one NPC shop document. It keeps the shop's settings and its buy
 * and sell product lists as mutable fields, and lets the user edit them through a tabbed form,
 * payment and required-item lists, pickers and a preview, then writes them back as JSON. loadShop
 * parses a ShopDocument into those fields and init rebuilds every widget from them. syncFields
 * must run before any state change or init, so values typed into text boxes are copied back before
 * the boxes are thrown away. toJson rebuilds the document on top of the loaded root, and its JSON
 * text also serves as the snapshot for undo and for spotting unsaved changes. File lists, loads
 * and saves go out through an EditorJsonPipeline and come back later through the
 * ServerJsonClientReceiver methods, which check replies against the paths they asked for.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopRestockClock;
import net.minecraft.client.gui.components.Button;
import java.nio.file.Path;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.minecraft.network.chat.Component;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import java.util.Arrays;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import java.util.stream.IntStream;
import net.pelrevel.dce.core.compat.NumismaticsCompat;
import net.pelrevel.dce.core.currency.CurrencySystemInventory;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.currency.CurrencySystemDefinition;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.client.Minecraft;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;
import java.util.function.Consumer;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import java.util.Comparator;
import net.pelrevel.dce.core.ServerJsonStorage;
import java.util.HashSet;
import net.pelrevel.dce.core.shop.ShopRestockService;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.layout.ShopEditorViewport;
import net.minecraft.world.item.Item;

/**
 * Mouse coordinates arrive in screen pixels and are divided by renderScale before hit-testing,
 * because the whole screen is drawn scaled; every rectangle stored by this class is in those
 * unscaled editor units.
 */
@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    /**
     * Tabs of the right-hand detail pane: SHOP edits shop-wide fields, while PRODUCT, PAYMENT and
     * RESTOCK edit the selected entry of whichever list itemEditMode points at.
     */
    @Environment(EnvType.CLIENT)
    private enum ShopTab {
        SHOP,
        PRODUCT,
        PAYMENT,
        RESTOCK
    }

    /**
     * Starts on PRODUCT; changeTab replaces it and resets the detail scroll so a new tab opens at
     * its top.
     */
    private ShopTab shopTab = ShopTab.PRODUCT;

    /**
     * Text placed by ShopForm during layout and painted later by drawShopWorkspace inside the
     * detail scissor; these labels are not widgets and take no input.
     */
    @Environment(EnvType.CLIENT)
    private record FormLabel(String text, int x, int y, int width, int color) {
    }

    /**
     * Cleared at the start of buildShopWorkspace, so each init holds exactly the labels of the
     * current tab and scroll position.
     */
    private final List<FormLabel> formLabels = new ArrayList<>();
    /**
     * Rectangle of one required-item row plus the JSON row it shows; drawRequiredItemRows paints
     * it highlighted when that same row object is in barterChecked.
     */
    @Environment(EnvType.CLIENT)
    private record FormCostRow(JsonObject row, int x, int y, int width, int height) {
    }

    /**
     * Rebuilt together with formLabels on every init; holds only rows laid out in the last build.
     */
    private final List<FormCostRow> formCostRows = new ArrayList<>();

    /** Field separators: x, y, w, h. */
    private final List<int[]> formRules = new ArrayList<>();
    /**
     * Checked required-item rows, compared by object identity rather than JsonObject equality, so
     * two rows with identical item and count can be checked separately; requiredItems drops
     * entries whose object is no longer in barterDraft.
     */
    private final Set<JsonObject> barterChecked = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * While non-null, control, listCheckbox, addBox, addButton and addMultilineBox register only
     * widgets lying fully inside it; buildShopWorkspace sets it to the detail viewport and clears
     * it again in a finally block.
     */
    private WidgetClip activeWidgetClip;
    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    /**
     * Shop-level payment item id and NBT; in the currency modes syncFields and loadShop overwrite
     * them from the chosen definition's icon and NBT.
     */
    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    /**
     * One of item, currency, currency_system, numismatics or cobbledollars; normalizeCurrencyMode
     * turns any other text into item.
     */
    private String currencyMode = "item";
    private String currencyId = "";
    /**
     * Normalized by ShopDocument.normalizeTradeMode before use; the Buy and Sell checkboxes read
     * it through tradeModeBuyEnabled and tradeModeSellEnabled.
     */
    private String tradeMode = "buy_only";
    /**
     * Shop-wide restock clock written as restockTimeMode; the restock tab flips it between
     * REAL_TICKS and WORLD_TICKS.
     */
    private ShopRestockClock restockTimeMode = ShopRestockClock.REAL_TICKS;
    /**
     * buy or sell; decides whether activeItems, the selection index and the detail form address
     * items or sellItems.
     */
    private String itemEditMode = "buy";
    private boolean itemDescriptionEnabled = true;
    private boolean itemSearchEnabled = true;
    /**
     * scroll or page, written to display.itemListMode and used by the preview to choose paging or
     * scrolling.
     */
    private String itemListMode = "scroll";
    /**
     * default or custom after normalizeShopGuiSource; switching back to default also resets the
     * GUI file name.
     */
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    /**
     * Last button clicked through control or listCheckbox, recorded before its action runs so
     * openCurrencyModeFlyout can anchor its dropdown under the button that opened it.
     */
    private Button currencyModeAnchor;
    /**
     * Set when the user touches the required-item rows and cleared when the selected product
     * changes; handleListClipboard uses it to send copy and paste to cost rows instead of whole
     * products.
     */
    private boolean clipboardCostsFocus;
    /**
     * After requiredItems runs this is the very array stored in the selected product's source
     * under requiredItems, since Gson's getAsJsonArray returns the member itself; adding or
     * removing rows therefore edits the product directly.
     */
    private JsonArray barterDraft = new JsonArray();
    /**
     * Message drawn under the required-item list; empty means no error.
     */
    private String barterError = "";
    /**
     * Pixel offset of the detail form; the form's first row is placed at 112 minus this value.
     */
    private int itemDetailsScroll;
    /**
     * Height of the detail form in unscrolled pixels, measured at the end of buildShopWorkspace
     * and used by itemDetailsMaxScroll during the next build.
     */
    private int itemDetailsContentHeight;
    private int itemDetailsViewportY;
    /**
     * Wrapped text blocks drawn through completeText and related helpers; beginFrame runs at the
     * top of each frame, and the group also receives wheel, click and drag events.
     */
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();

    /**
     * Label lists cached by key so their scroll position survives between frames, even though
     * their entries are replaced on every draw.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    /**
     * Lists drawn in the current frame, cleared at its start; input handlers walk it from the end
     * so the most recently drawn list answers first.
     */
    private final List<EditorLabelList> activeCompleteLists = new ArrayList<>();
    /**
     * Pretty printing indents saved files and snapshot strings; snapshots are only compared with
     * one another, so the format just has to stay the same for both sides.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int SHOP_EDITOR_MIN_WIDTH = 960;
    private static final int SHOP_EDITOR_MIN_HEIGHT = 540;
    /**
     * Pixels the detail form moves per wheel notch.
     */
    private static final int ITEM_DETAILS_SCROLL_STEP = 24;

    /**
     * Looks up an editor label under the dochi.shop_editor prefix; ui("add") reads
     * dochi.shop_editor.add.
     */
    private String ui(String key) {
        return DochiGameEditorText.translate("dochi.shop_editor." + key);
    }

    /**
     * Rebuilding is just init; callers run syncFields first so typed edits are not lost.
     */
    private void rebuildShop() {
        init();
    }

    /**
     * syncFields must come before the tab change because init throws away the current text boxes;
     * without it, whatever was typed on the old tab would be lost.
     */
    private void changeTab(ShopTab tab) {
        syncFields();
        shopTab = tab;
        itemDetailsScroll = 0;
        init();
    }

    /**
     * Creates a skinned button whose width is the label width plus room for its marker: 28 for a
     * switch, 24 for a checkbox, 14 for a choice arrow, none otherwise. The button is returned
     * even when the clip keeps it off screen, so callers can still use its width to place the next
     * control.
     */
    private Button control(
            int x,
            int y,
            String label,
            ShopEditorControls.Kind kind,
            BooleanSupplier state,
            Runnable action
    ) {
        int w = ShopEditorControls.width(label) + (kind == ShopEditorControls.Kind.SWITCH ? 28
                : kind == ShopEditorControls.Kind.CHECKBOX ? 24
                : kind == ShopEditorControls.Kind.CHOICE ? 14 : 0);
        Button b = ShopEditorControls.create(
                x,
                y,
                w,
                label,
                kind,
                state,
                clicked -> {
                    // Recorded first so any dropdown opened by the action can anchor to this
                    // button.
                    currencyModeAnchor = clicked;
                    action.run();
                });
        // Icon buttons get the localized delete text as their message, which is what narration
        // reads.
        if (kind == ShopEditorControls.Kind.ICON) {
            b.setMessage(DochiGameEditorText.literal(ui("delete")));
        }
        // The 20 pixel high box must fit wholly in the clip; a control half scrolled out of the
        // detail pane is not registered at all.
        if (activeWidgetClip == null || activeWidgetClip.fullyContains(x, y, w, 20)) addRenderableWidget(b);
        return b;
    }

    /**
     * Lays out the left product column and the right detail form. The left side gets Buy and Sell
     * list tabs at y 66 and Add, Duplicate and Delete at y 94, each 6 pixels after the previous;
     * the right side gets one tab per ShopTab starting at x 272. The form is then built through a
     * ShopForm inside a clip equal to the scrollable viewport, and its total height is stored for
     * the scrollbar.
     */
    private void buildShopWorkspace() {
        formLabels.clear();
        formCostRows.clear();
        formRules.clear();
        int x = 24;
        for (String mode : List.of("buy", "sell")) {
            String label = ui(mode + "_items");
            String selectedMode = mode;
            Button tab = control(x, 66, label, ShopEditorControls.Kind.TAB,
                    () -> itemEditMode.equals(selectedMode), () -> {
                        // toggleItemEditMode flips rather than sets the mode, so it is only called
                        // when the clicked tab is not already current.
                        if (!itemEditMode.equals(selectedMode)) toggleItemEditMode();
                    });
            x += tab.getWidth() + 6;
        }
        Button add = control(24, 94, ui("add"), ShopEditorControls.Kind.ACTION, () -> false, this::addItem);
        // Duplicate starts 6 pixels after Add and Delete 12 pixels after both, giving equal gaps;
        // with Add 40 and Duplicate 60 wide, Delete sits at 24 + 40 + 60 + 12 = 136.
        Button duplicate = control(24 + add.getWidth() + 6, 94, ui("duplicate"), ShopEditorControls.Kind.ACTION, () -> false, this::duplicateItem);
        control(24 + add.getWidth() + duplicate.getWidth() + 12, 94, ui("delete"), ShopEditorControls.Kind.ACTION, () -> false, this::deleteItem);
        x = 272;
        // Tab buttons follow the enum order SHOP, PRODUCT, PAYMENT, RESTOCK, each 6 pixels after
        // the previous one.
        for (ShopTab tab : ShopTab.values()) {
            String label = ui("tab." + tab.name().toLowerCase(java.util.Locale.ROOT));
            Button b = control(x, 66, label, ShopEditorControls.Kind.TAB, () -> shopTab == tab, () -> changeTab(tab));
            x += b.getWidth() + 6;
        }
        // Viewport width is editorWidth minus 296; the call also clamps itemDetailsScroll using
        // the content height measured by the previous build, so a form that shrank never leaves
        // the scroll past its end.
        updateItemDetailsViewport(272, editorWidth() - 296, 108, editorHeight() - 24);
        // Installed before any form widget is created; the try/finally below removes it even if
        // layout throws.
        activeWidgetClip = itemDetailsWidgetClip();
        try {
            // The form origin sits 16 pixels inside the panel and moves up by the scroll; with
            // scroll 40 the first heading lands at y 72, above the viewport top of 108, and its
            // widgets are left out by the clip.
            ShopForm f = new ShopForm(288, 112 - itemDetailsScroll, editorWidth() - 326);
            ShopItem selected = selectedItem();
            // The SHOP tab edits shop-wide fields and ignores the selection; the other tabs need a
            // selected product and show the empty text when the active list has none.
            if (shopTab == ShopTab.SHOP) {
            f.heading(ui("identity"));
            f.field("shopId", ui("shop_id"), shopId, 240, 96, null);
            f.field("title", ui("title"), title, 360, 128, null);
            // The GUI source choice flips between default and custom through toggleShopGuiSource;
            // the file field's search button opens the GUI picker.
            f.choice(ui("shop_gui"), ui("gui." + shopGuiSource), this::toggleShopGuiSource);
            f.field("shopGuiJson", ui("gui_file"), shopGuiJsonFileName, 420, 160, this::openShopGuiPicker);
            f.heading(ui("trade_policy"));
            // In item mode the choice reads as paying with the same required items; other modes
            // show currencyModeLabel. Clicking opens the mode dropdown for the shop target.
            f.choice(ui("shop_currency"), "item".equals(currencyMode) ? ui("same_required_items") : currencyModeLabel(),
                    () -> openCurrencyModeFlyout("shop"));
            // Payment item and NBT boxes exist only in item mode, the currency id box only in the
            // currency and currency_system modes; other modes show no detail boxes, and syncFields
            // then keeps the stored values.
            if ("item".equals(currencyMode)) {
                f.field("currency", ui("payment_item"), currency, 360, 160, this::openCurrencyItemPicker);
                f.multiline("currencyItemNbt", ui("payment_nbt"), currencyItemNbt, 90, 16384);
            } else if ("currency".equals(currencyMode) || "currency_system".equals(currencyMode)) {
                f.field("currencyId", ui("currency_id"), currencyId, 320, 96, this::openCurrencyPicker);
            }
            // Buy and Sell trade checkboxes.
            f.checks();
            // Each toggle syncs fields before flipping its flag so text typed on this tab survives
            // the rebuild.
            f.toggle(ui("show_description"), () -> itemDescriptionEnabled, () -> { syncFields(); itemDescriptionEnabled = !itemDescriptionEnabled; rebuildShop(); });
            f.toggle(ui("show_search"), () -> itemSearchEnabled, () -> { syncFields(); itemSearchEnabled = !itemSearchEnabled; rebuildShop(); });
            // The shown value is the current mode, pages or scroll; clicking swaps page and
            // scroll.
            f.choice(ui("item_list"), ui("page".equals(itemListMode) ? "pages" : "scroll"), () -> { syncFields(); itemListMode = "page".equals(itemListMode) ? "scroll" : "page"; rebuildShop(); });
            } else if (selected == null) f.text(ui("empty"));
            else if (shopTab == ShopTab.PRODUCT) {
            // Sell products are items the NPC takes from the player, so they get only id, name,
            // quantity and NBT; buy products also get stock, maximum stock and a description.
            f.heading(ui(editingSellItems() ? "sell_product" : "buy_product"));
            f.field("itemId", ui("item"), selected.itemId, 360, 160, this::openShopItemPicker);
            f.field("name", ui("name"), selected.name, 360, 160, null);
            // The metric keys count, stock and maxStock are the keys syncFields reads back.
            if (editingSellItems()) f.metrics(new String[] {"count"}, new String[] {ui("quantity")}, new String[] {"" + selected.count});
            else f.metrics(new String[] {"count", "stock", "maxStock"}, new String[] {ui("quantity"), ui("stock"), ui("maximum_stock")}, new String[] {"" + selected.count, "" + selected.stock, "" + selected.maxStock});
            if (!editingSellItems()) f.multiline("description", ui("description"), selected.description, 72, 4096);
            f.multiline("nbt", ui("item_nbt"), selected.nbt, 108, 16384);
            } else if (shopTab == ShopTab.PAYMENT) {
            f.heading(ui("payment"));
            if (editingSellItems()) {
                f.text(ui("sell_payment"));
                f.field("price", ui("price"), "" + selected.price, 110, 24, null);
            } else {
                // For buy products the payment choice shows required items when the product has a
                // requiredItems list, otherwise the label of its currency override.
                f.choice(ui("payment_method"),
                        ShopBarterCosts.enabled(selected.source) ? ui("required_items") : itemCurrencyModeLabel(selected),
                        () -> openCurrencyModeFlyout("item"));
                // With required items the product pays in items and no price box is shown;
                // otherwise there is a price plus an override item, a currency id, or a read-only
                // label of what it inherits.
                if (ShopBarterCosts.enabled(selected.source)) f.requiredItems(selected);
                else {
                    f.field("price", ui("price"), "" + selected.price, 110, 24, null);
                    if (itemCurrencyUsesItem(selected)) {
                        f.field("itemCurrencyItem", ui("payment_item"), selected.currencyItem, 360, 160, this::openItemCurrencyItemPicker);
                        f.multiline("itemCurrencyNbt", ui("payment_nbt"), selected.currencyItemNbt, 90, 16384);
                    }
                    else if (itemCurrencyUsesDefinition(selected)) f.field("itemCurrencyId", ui("currency_id"), selected.currencyId, 320, 96, this::openItemCurrencyPicker);
                    else f.text(effectiveItemCurrencyLabel(selected));
                }
            }
            } else {
            f.heading(ui("restock"));
            // Sell products never restock; syncFields also clears their restock fields.
            if (editingSellItems()) f.text(ui("sell_no_restock"));
            else {
            f.toggle(ui("enable_restock"), () -> selected.restockEnabled, this::toggleSelectedRestock);
            // The timer basis is shop-wide, not per product, so changing it here changes
            // restockTimeMode for every product in the document.
            f.choice(ui("timer_basis"),
                    shopEditorText("time_mode." + restockTimeMode.id(), restockTimeMode.id()),
                    () -> {
                        syncFields();
                        restockTimeMode = restockTimeMode == ShopRestockClock.REAL_TICKS
                                ? ShopRestockClock.WORLD_TICKS
                                : ShopRestockClock.REAL_TICKS;
                        rebuildShop();
                    });
            // The hint falls back to an empty string when no translation exists, which yields a
            // blank label row.
            f.text(shopEditorText("time_mode." + restockTimeMode.id() + ".hint", ""));
            f.metrics(new String[] {"restockTicks", "restockAmount"}, new String[] {ui("restock_interval"), ui("restock_amount")}, new String[] {"" + selected.restockIntervalTicks, "" + selected.restockAmount});
            f.text(ui("restock_hint"));
            }
            }
            // f.y is the next free screen row; adding back the scroll and subtracting the viewport
            // top gives the unscrolled content height, plus 12 pixels of bottom padding. With
            // viewport top 108, scroll 0 and f.y ending at 600, the height is 504.
            itemDetailsContentHeight = f.y + itemDetailsScroll - itemDetailsViewportY + 12;
        } finally { activeWidgetClip = null; }
    }

    /**
     * Layout cursor for the detail form: each method places its label and widgets at y and
     * advances y by the space used, so successive calls stack rows in order. Widgets are created
     * through the outer screen's helpers, which apply the active clip.
     */
    @Environment(EnvType.CLIENT)
    private final class ShopForm {
        private final int x;
        private final int w;
        private int y;

        /**
         * x and w stay fixed for the whole form; only y moves.
         */
        ShopForm(int x, int y, int w) {
            this.x = x;
            this.y = y;
            this.w = w;
        }

        /**
         * Returns the height the text needs when wrapped to width, at least 9 pixels even for
         * empty text; the label itself is only recorded here and drawn later.
         */
        private int label(String text, int xx, int yy, int width, int color) {
            int h = Math.max(9, font.split(DochiGameEditorText.literal(text), width).size() * font.lineHeight);
            formLabels.add(new FormLabel(text, xx, yy, width, color));
            return h;
        }

        void heading(String text) {
            // Section headings get 12 pixels of space below them.
            y += label(text, x, y, w, 0xFF8DB7FF) + 12;
        }

        void text(String text) {
            y += label(text, x, y, w, DrmUiTextColors.secondary()) + 12;
        }

        /**
         * Places a labelled single-line box. Any requested width of 200 or more is drawn 360 wide,
         * smaller widths as given, and both are capped at the form width minus 30; a 240 request
         * on a 300 wide form becomes 270. A non-null find action adds a 24 pixel search button
         * right of the box. Each field uses 30 pixels below its label.
         */
        void field(String key, String title, String value, int width, int length, Runnable find) {
            y += label(title, x, y, w, DrmUiTextColors.primary()) + 5;
            int fw = Math.min(width >= 200 ? 360 : width, w - 30);
            addBox(key, x, y, fw, value, length);
            if (find != null) addButton(x + fw + 6, y, 24, EditorControlStyle.findLabel(title), b -> find.run());
            y += 30;
        }

        /**
         * Choice rows take 32 pixels; the button's state supplier is always false because its
         * label already shows the value.
         */
        void choice(String title, String value, Runnable choose) {
            y += label(title, x, y, w, DrmUiTextColors.primary()) + 5;
            control(x, y, value, ShopEditorControls.Kind.CHOICE, () -> false, choose);
            y += 32;
        }

        void action(String title, Runnable action) { control(x, y, title, ShopEditorControls.Kind.ACTION, () -> false, action); y += 32; }
        void toggle(String title, BooleanSupplier value, Runnable action) { control(x, y, title, ShopEditorControls.Kind.SWITCH, value, action); y += 30; }

        /**
         * Places the Buy and Sell checkboxes side by side, 18 pixels apart, moving Sell down 28
         * pixels to a new row when it would pass the form's right edge.
         */
        void checks() {
            int xx = x;
            for (boolean buy : new boolean[] {true, false}) {
                String title = ui(buy ? "buy" : "sell");
                int width = ShopEditorControls.width(title) + 24;
                if (xx + width > x + w) { xx = x; y += 28; }
                Button b = control(xx, y, title, ShopEditorControls.Kind.CHECKBOX,
                        () -> buy ? ShopDocument.tradeModeBuyEnabled(tradeMode) : ShopDocument.tradeModeSellEnabled(tradeMode),
                        buy ? NpcShopEditorScreen.this::toggleTradeModeBuy : NpcShopEditorScreen.this::toggleTradeModeSell);
                xx += b.getWidth() + 18;
            }
            y += 32;
        }

        /**
         * Multiline boxes are at most 360 wide and leave 14 pixels below their given height.
         */
        void multiline(String key, String title, String value, int height, int length) {
            y += label(title, x, y, w, DrmUiTextColors.primary()) + 5;
            addMultilineBox(key, x, y, Math.min(360, w - 30), height, value, length);
            y += height + 14;
        }

        /**
         * Lays out the selected product's required-item list: header, Add and Delete buttons, a
         * select-all row, column titles and one card per cost row, with separator rules collected
         * in formRules. It is only called when the product has requiredItems enabled.
         */
        void requiredItems(ShopItem product) {
            // Binds the draft to the product's own array, so the row buttons below change the
            // product without a copy step.
            barterDraft = product.source.getAsJsonArray("requiredItems");
            // Forgets checked rows that are no longer in the draft, compared by identity, so a row
            // removed elsewhere cannot keep Delete enabled.
            barterChecked.removeIf(checkedRow -> {
                for (JsonElement cost : barterDraft) if (cost == checkedRow) return false;
                return true;
            });
            // An empty list counts as valid here; invalid content shows the translated error under
            // the list.
            barterError = barterDraft.isEmpty() || ShopBarterCosts.valid(product.source) ? "" : shopEditorText("barter.invalid", "Invalid required items");
            y += label(ui("required_items"), x, y, w, 0xFF8DB7FF) + 5;
            formRules.add(new int[] {x, y, w, 1});
            y += 10;
            Button add = control(x, y, ui("add"), ShopEditorControls.Kind.ACTION, () -> false, () -> pickRequiredItem(-1));
            // At most 8 required items per product: Add is disabled at 8 rows, and Delete while
            // nothing is checked.
            add.active = barterDraft.size() < 8;
            Button remove = control(x + add.getWidth() + 6, y, ui("delete"), ShopEditorControls.Kind.ACTION, () -> false, () -> removeRequiredItems(null));
            remove.active = !barterChecked.isEmpty();
            y += 28;
            // Columns are placed from the right edge: count box at w-142, find at w-64, delete at
            // w-28, names from x+62. On a 600 wide form the count column starts at x+458 and names
            // get 458 - 62 - 12 = 384 pixels.
            int countX = x + w - 142;
            int findX = x + w - 64;
            int deleteX = x + w - 28;
            int nameX = x + 62;
            int nameWidth = Math.max(80, countX - nameX - 12);
            // Select all is checked only for a non-empty list with every row checked; clicking
            // clears all when all are checked and otherwise checks every row.
            listCheckbox(x, y, ui("select_all"), () -> !barterDraft.isEmpty() && barterChecked.size() == barterDraft.size(), () -> {
                clipboardCostsFocus = true;
                if (barterChecked.size() == barterDraft.size()) barterChecked.clear();
                else for (JsonElement draftRow : barterDraft) barterChecked.add(draftRow.getAsJsonObject());
                syncFields();
                rebuildShop();
            });
            label(ui("item"), nameX, y + 6, nameWidth, DrmUiTextColors.primary());
            label(ui("quantity"), countX, y + 6, 90, DrmUiTextColors.primary());
            y += 24;
            formRules.add(new int[] {x, y, w, 1});
            y += 4;
            int top = y;
            // Each row is as tall as its wrapped name plus the id line plus 10, never under 36
            // pixels, and rows are stacked with a 4 pixel gap.
            for (int i = 0; i < barterDraft.size(); i++) {
                int index = i;
                JsonObject row = barterDraft.get(i).getAsJsonObject();
                String id = ShopDocument.string(row, "item", "");
                String name = EditorValueProvider.itemDisplayName(id);
                int nameH = label(name, nameX, y + 3, nameWidth, DrmUiTextColors.primary());
                int idH = label(id, nameX, y + nameH + 5, nameWidth, DrmUiTextColors.secondary());
                int height = Math.max(36, nameH + idH + 10);
                formCostRows.add(new FormCostRow(row, x, y, w, height));
                // The row checkbox toggles this exact row object; remove returns false when it was
                // not checked, which then adds it.
                listCheckbox(x, y + 4, ui("select_item") + ": " + name, () -> barterChecked.contains(row), () -> {
                    clipboardCostsFocus = true;
                    if (!barterChecked.remove(row)) barterChecked.add(row);
                    syncFields();
                    rebuildShop();
                });
                // Count boxes are keyed by row position, so syncBarterFields can read them back by
                // index.
                addBox("barterCount" + i, countX, y + 6, 64, ShopDocument.string(row, "count", "1"), 10);
                addButton(findX, y + 5, 24, EditorControlStyle.findLabel(ui("item")), b -> pickRequiredItem(index));
                control(deleteX, y + 5, "X", ShopEditorControls.Kind.ICON, () -> false, () -> removeRequiredItems(row));
                y += height + 4;
                formRules.add(new int[] {x, y - 2, w, 1});
            }
            // A vertical rule separates the name and count columns over the height of all rows.
            if (y > top) formRules.add(new int[] {countX - 8, top, 1, y - top});
            if (barterDraft.isEmpty()) text(ui("required_items_empty"));
            // A blank error draws nothing; otherwise the error label pushes y down like a text
            // row.
            if (!barterError.isBlank()) y += label(barterError, x, y, w, 0xFFFF7777) + 12;
        }

        /**
         * Lays out numeric boxes in 156 pixel cells with 12 pixel gaps, wrapping when a cell would
         * pass the right edge; rowH tracks the tallest label plus 23 pixels for the box. On a 400
         * wide form cells start at x and x+168; a third at x+336 would end at x+492, so it wraps.
         */
        void metrics(String[] ids, String[] titles, String[] values) {
            int xx = x;
            int rowY = y;
            int rowH = 0;
            for (int i = 0; i < ids.length; i++) {
                int cell = 156;
                if (xx + cell > x + w) { xx = x; rowY += rowH + 12; rowH = 0; }
                int h = label(titles[i], xx, rowY, cell, DrmUiTextColors.primary());
                addBox(ids[i], xx, rowY + h + 5, 96, values[i], 24);
                rowH = Math.max(rowH, h + 23);
                xx += cell + 12;
            }
            y = rowY + rowH + 14;
        }
    }

    /**
     * A toolbar or form button: the invisible widget takes clicks and focus while
     * drawStyledButtons paints the look. Disabled entries have no widget and only render.
     */
    @Environment(EnvType.CLIENT)
    private record StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
    }

    /**
     * Bounds of a text box that was actually registered, used by drawOverlayBox and for Tab
     * traversal.
     */
    @Environment(EnvType.CLIENT)
    private record FieldStyle(EditBox box, int x, int y, int width, int height) {
    }

    /**
     * Multiline editors by field key, kept even when clipped out so rawFieldOr can still read
     * their value.
     */
    private final Map<String, EditorMultilineField> multilineBoxes = new HashMap<>();

    /**
     * A negative entity id means the editor runs without an NPC: Apply UI is hidden and Save
     * writes a JSON file instead of sending the shop to the entity.
     */
    private final int entityId;
    private final DialogueDocument document;
    /**
     * Pipeline built for this screen; its list, load and save replies come back through the
     * receive methods of this class.
     */
    private final EditorJsonPipeline jsonPipeline;
    /**
     * Draws one frame in this order: per-frame hit lists are cleared, then background panels, the
     * product list, the form labels and cost rows under the detail scissor at raised depth, the
     * form scrollbar, widgets and styled buttons, and finally any overlay and the close
     * confirmation. Later layers cover earlier ones, so the order decides what sits on top.
     */
    private void drawShopWorkspace(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.completeLabels.beginFrame();
        this.activeCompleteLists.clear();
        int sw = editorWidth();
        int sh = editorHeight();
        // These hit lists are filled by the drawing code that follows, so clearing them first
        // keeps only rectangles of the current frame.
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
        graphics.pose().pushPose();
        // Raising depth by 100 keeps form text and widgets above the panel fills drawn just
        // before.
        graphics.pose().translate(0.0F, 0.0F, 100.0F);
        try {
            // The scissor bounds labels and cost cards to the viewport; widgets are bounded by the
            // clip used at build time instead.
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
            // Styled buttons are painted after super.render so they cover their invisible widgets.
            drawStyledButtons(graphics, shopOverlayOpen() ? -1000 : mouseX, shopOverlayOpen() ? -1000 : mouseY);
        } finally {
            graphics.flush();
            graphics.pose().popPose();
        }
        // Overlays and the close confirm use the flyout layer; the confirm is drawn last so it
        // sits above any overlay.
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
     * For the description of a selected product the box is a styled field whose style list is read
     * from, and written back into, the product's source under descriptionStyles; every other key
     * gets a plain multiline field. The box is stored in multilineBoxes before the clip check, so
     * its value stays readable while it is scrolled out.
     */
    private void addMultilineBox(String key, int x, int y, int width, int height, String value, int limit) {
        ShopItem product = selectedItem();
        EditorMultilineField box = "description".equals(key) && product != null
                ? new EditorStyledMultilineField(this.font, x, y, width, height, DochiGameEditorText.literal(ui("description")), limit, value,
                        () -> product.source.has("descriptionStyles") && product.source.get("descriptionStyles").isJsonArray()
                                ? product.source.getAsJsonArray("descriptionStyles") : new JsonArray(),
                        styles -> product.source.add("descriptionStyles", styles))
                : new EditorMultilineField(this.font, x, y, width, height, DochiGameEditorText.literal(key), limit, value);
        multilineBoxes.put(key, box);
        // Width gets 8 extra pixels in the fit test, so the box counts as out of view slightly
        // before its edge leaves the clip.
        if (activeWidgetClip == null || activeWidgetClip.fullyContains(x, y, width + 8, height)) {
            this.addRenderableWidget(box);
        }
    }

    /**
     * Returns the description field only when it is the styled variant.
     */
    private EditorStyledMultilineField descriptionField() {
        return multilineBoxes.get("description") instanceof EditorStyledMultilineField field ? field : null;
    }

    /**
     * True while the description style popup is open; that popup takes all key, wheel and click
     * input.
     */
    private boolean descriptionStyleOpen() {
        return descriptionField() != null && descriptionField().styleOpen();
    }

    /**
     * Fields for Tab traversal: every registered single-line box, followed by the multiline boxes
     * that are currently children of the screen.
     */
    private List<GuiEventListener> visibleEditorFields() {
        List<GuiEventListener> visible = new ArrayList<>(visibleFieldBoxes());
        for (EditorMultilineField box : multilineBoxes.values()) {
            if (this.children().contains(box)) visible.add(box);
        }
        return visible;
    }

    /**
     * Row checkboxes are 20 by 20 and record the dropdown anchor just as control does.
     */
    private Button listCheckbox(int x, int y, String narration, BooleanSupplier value, Runnable action) {
        Button b = ShopEditorControls.create(x, y, 20, narration, ShopEditorControls.Kind.ROW_CHECKBOX, value,
                clicked -> { currencyModeAnchor = clicked; action.run(); });
        if (activeWidgetClip == null || activeWidgetClip.fullyContains(x, y, 20, 20)) this.addRenderableWidget(b);
        return b;
    }

    /**
     * For each cost row it paints a card, a 28 pixel slot 28 pixels in, and the row's item scaled
     * by 1.5 under a 26 by 26 scissor, so a 16 pixel icon becomes 24 and fits. The shown count is
     * the row's count but never below 1. Separator rules are drawn after all rows.
     */
    private void drawRequiredItemRows(GuiGraphics g, int mx, int my) { for (FormCostRow r : formCostRows) { DrmUiSkinRenderer.drawClientListCard(g, r.x, r.y, r.width, r.height, barterChecked.contains(r.row), inside(mx, my, r.x, r.y, r.width, r.height)); int x = r.x + 28; int y = r.y + 2; if (!DrmUiSkinRenderer.drawClientScaledItemSlot(g, x, y, 28, 28)) { g.fill(x, y, x + 28, y + 28, 0xFF17212B); g.renderOutline(x, y, 28, 28, 0xFF445264); } ItemStack stack = ShopItemFactory.currencyStack(ShopDocument.string(r.row, "item", ""), ShopDocument.string(r.row, "nbt", "")); stack.setCount(Math.max(1, ShopDocument.intValue(r.row, "count", 1))); GuiPoseScissor.push(g, x + 1, y + 1, 26, 26); g.pose().pushPose(); try { g.pose().translate(x + 2, y + 2, 0.0F); g.pose().scale(1.5F, 1.5F, 1.0F); ItemRenderUtil.renderWithCount(g, this.font, stack, 0, 0); } finally { g.flush(); g.pose().popPose(); g.disableScissor(); } } for (int[] line : formRules) g.fill(line[0], line[1], line[0] + line[2], line[1] + line[3], 0xFF3A4654); g.flush(); }

    /**
     * With emptyAllowed an empty draft passes at once. Otherwise the draft is read through
     * ShopBarterCosts.read inside a temporary object; a read failure, or any cost whose item and
     * NBT produce an empty stack, sets barterError, shows it as status and returns false.
     */
    private boolean validateRequiredItemDraft(boolean emptyAllowed) {
        if (emptyAllowed && barterDraft.isEmpty()) { barterError = ""; return true; }
        JsonObject product = new JsonObject(); product.add("requiredItems", barterDraft);
        try { for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(product)) if (ShopItemFactory.currencyStack(cost.item(), cost.nbt()).isEmpty()) throw new IllegalArgumentException(); barterError = ""; return true; }
        catch (RuntimeException invalid) { barterError = shopEditorText("barter.invalid", "Invalid required items"); showStatus(barterError); return false; }
    }

    /**
     * Removes the given row, or every checked row when only is null, then validates the rows
     * that remain.
     */
    private void removeRequiredItems(JsonObject only) {
        // Fields are synced first so typed counts are kept on the rows that remain.
        syncFields();
        // Walks backwards so removing index i never shifts a row that has not been visited yet.
        for (int i = barterDraft.size() - 1; i >= 0; i--) { JsonObject row = barterDraft.get(i).getAsJsonObject(); if (only == row || only == null && barterChecked.contains(row)) { barterChecked.remove(row); barterDraft.remove(i); } }
        // Only sets or clears barterError; the removal happens either way.
        validateRequiredItemDraft(true);
        init();
    }

    /**
     * Buy products, the ones the NPC sells to the player.
     */
    private final List<ShopItem> items = new ArrayList<>();
    /**
     * Sell products, the ones the player sells to the NPC.
     */
    private final List<ShopItem> sellItems = new ArrayList<>();
    /**
     * Per-frame hit rectangles; each list here is cleared by init or at the start of its draw
     * routine and refilled while drawing.
     */
    private final List<ItemRow> itemRows = new ArrayList<>();
    private final List<InventorySlotHit> inventorySlots = new ArrayList<>();
    private final List<ShopFileRow> shopFileRows = new ArrayList<>();
    private final List<CurrencyRow> currencyRows = new ArrayList<>();
    private final List<PreviewItemRow> previewItemRows = new ArrayList<>();
    private final List<OverlayButton> overlayButtons = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    /**
     * Single-line boxes by key, including boxes the clip kept off screen, so field and rawFieldOr
     * read values regardless of scroll position.
     */
    private final Map<String, EditBox> boxes = new HashMap<>();

    /**
     * Rectangle used at build time to decide which widgets get registered; width and height are at
     * least 1.
     */
    @Environment(EnvType.CLIENT)
    private static final class WidgetClip {
        final int x;
        final int y;
        final int width;
        final int height;

        WidgetClip(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }

        /**
         * Containment is strict on every side, and zero or negative sizes count as 1. With a clip
         * at y 108 and height 400, a 20 pixel box at y 490 ends at 510, past 508, and is rejected.
         */
        boolean fullyContains(int otherX, int otherY, int otherWidth, int otherHeight) {
            return otherX >= x
                    && otherY >= y
                    && otherX + Math.max(1, otherWidth) <= x + width
                    && otherY + Math.max(1, otherHeight) <= y + height;
        }
    }

    /**
     * Hit rectangles for the product list; containment includes the right and bottom edges.
     */
    @Environment(EnvType.CLIENT)
    private record ItemRow(int x, int y, int width, int height, int index) {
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
			return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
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
    /**
     * Deep copy of the last loaded root; toJson starts from it so keys this editor does not manage
     * are written back unchanged.
     */
    private JsonObject sourceRoot = new JsonObject();
    /**
     * Whether the title is a translation key, either flagged in the file or detected from its
     * form.
     */
    private boolean titleTranslationKey;
    /**
     * True when the loaded root currency parsed as LEGACY; toJson then omits currencyType and
     * writes only legacyRootCurrencyId. Any edit of the root currency clears it through
     * markRootCurrencyExplicit.
     */
    private boolean preserveLegacyRootCurrency;
    private String legacyRootCurrencyId = "";
    /**
     * Set from the loaded file's path; while true Save is disabled and only Save As works.
     */
    private boolean loadedShopSaveProtected;
    /**
     * Selection in the buy list; the sell list has its own, so switching lists keeps both
     * selections.
     */
    private int selectedIndex;
    private int selectedSellIndex;
    /**
     * Overlay flags; shopOverlayOpen is their OR and sends input to the overlay when any of them
     * is set.
     */
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private boolean currencyModeFlyoutOpen;
    /**
     * item or shop: which side the currency mode choice applies to.
     */
    private String currencyModeFlyoutTarget = "shop";
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    /**
     * item or shop: where currency picker results are written; the apply methods reset it to shop
     * after use.
     */
    private String currencyPickerTarget = "shop";
    private boolean barterOpen;
	/**
	 * Row of barterDraft being picked through the currency item picker, or -1; closing that picker
	 * then returns to the barter view.
	 */
	private int barterPickerIndex = -1;
    private String shopSaveAsName = "";
    private String shopLoadSearch = "";
    private String shopGuiSearch = "";
    private String currencyItemSearch = "";
    private String currencyJsonSearch = "";
    /**
     * Paths of outstanding GUI and currency JSON loads; replies for other paths are ignored.
     */
    private String requestedShopGuiJsonPath = "";
    private String requestedCurrencyJsonPath = "";
    /**
     * Path and snapshot recorded when a JSON save is sent; on success savedSnapshot becomes this
     * snapshot, so edits made while waiting still count as unsaved.
     */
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
    /**
     * Rows per preview page; recomputed from the GUI layout or the available space whenever the
     * preview draws.
     */
    private int shopPreviewVisibleRows = 4;
    private boolean shopPreviewScrollbarDragging;
    /**
     * Geometry of the last drawn preview scrollbar, used to start and follow drags; a height of 0
     * means no scrollbar is active.
     */
    private int shopPreviewScrollbarX;
    private int shopPreviewScrollbarY;
    private int shopPreviewScrollbarW;
    private int shopPreviewScrollbarH;
    private int shopPreviewScrollbarTotal;
    private int shopPreviewScrollbarVisible;
    /**
     * Item under the mouse in the preview list, cleared at the start of each workspace frame.
     */
    private ItemStack shopPreviewTooltipStack = ItemStack.EMPTY;
    /**
     * File lists filled later by receiveServerJsonList.
     */
    private final List<Path> shopLoadFiles = new ArrayList<>();
    private final List<Path> shopGuiFiles = new ArrayList<>();
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private final List<InventoryItemEntry> currencyItemPickerEntries = new ArrayList<>();
    private final List<Path> currencyJsonFiles = new ArrayList<>();
    /**
     * JSON snapshot of the last saved or loaded state; any difference from currentSnapshot counts
     * as unsaved changes.
     */
    private String savedSnapshot = "";
    /**
     * Undo history built with 80 as its argument; init records a snapshot into it on every
     * rebuild.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    /**
     * Set while an undo or redo state is loaded, so the init it triggers does not record that
     * state a second time.
     */
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    /**
     * Makes leaving the editor return to the NPC Apply UI screen instead of closing.
     */
    private boolean returnToApplyUiPending;
    /**
     * Close confirm panel and button rectangles, computed in drawCloseConfirm and read by
     * handleCloseConfirmClick.
     */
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
    /**
     * Pending delete: target file, its kind (shop or gui) and shown label; layoutDeleteConfirm
     * fills the rectangles that follow.
     */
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
    /**
     * onClose only really closes when this is set; otherwise it routes through the unsaved-changes
     * check.
     */
    private boolean forceClosing;
    /**
     * Editor defaults, starting from the client copy and replaced by the server's settings once
     * they arrive.
     */
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    /**
     * Makes init request the server defaults only once per screen.
     */
    private boolean serverDefaultsRequested;
    /**
     * Saved inventory panel position; Integer.MIN_VALUE means none was saved, so the default
     * position applies.
     */
    private int inventoryPanelX = Integer.MIN_VALUE;
    private int inventoryPanelY = Integer.MIN_VALUE;
    /**
     * Bounds where the inventory panel was last drawn; zero size until then.
     */
    private int renderedInventoryPanelX;
    private int renderedInventoryPanelY;
    private int renderedInventoryPanelW;
    private int renderedInventoryPanelH;
    private boolean draggingInventoryPanel;
    private int inventoryDragOffsetX;
    private int inventoryDragOffsetY;
    /**
     * Product drag state: the dragged index and the slot before which it will drop, -1 while idle.
     */
    private boolean draggingShopItem;
    private int draggedShopItemIndex = -1;
    private int shopItemDropIndex = -1;
    /**
     * Index of the first visible product row.
     */
    private int itemListScroll;
    private boolean itemListScrollbarDragging;
    private int itemDetailsViewportX;
    private int itemDetailsViewportW;
    private int itemDetailsViewportH;
    private boolean itemDetailsScrollbarDragging;
    private int itemDetailsScrollbarGrabOffsetY;
    /**
     * During the scaled pass a tooltip stack is queued here and drawn after the scale is removed.
     */
    private boolean queueScaledTooltip;
    private ItemStack queuedTooltipStack = ItemStack.EMPTY;
    private int queuedTooltipMouseX;
    private int queuedTooltipMouseY;
    @Environment(EnvType.CLIENT)
    private record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {
    }

    /**
     * Opens the editor on the default shop.
     */
    NpcShopEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, ShopDocument.defaults());
    }

    NpcShopEditorScreen(int entityId, DialogueDocument document, ShopDocument shopDocument) {
        this(entityId, document, shopDocument, "");
    }

    /**
     * Builds an editor on a copy of the given shop and opens the load picker straight away. The
     * file list is requested here and arrives later through receiveServerJsonList, which rebuilds
     * the screen while the picker is open.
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
     * Opens an empty shop and prefills the Save As name with its id.
     */
    static NpcShopEditorScreen openCreateShop(int entityId, DialogueDocument document) {
        NpcShopEditorScreen screen = new NpcShopEditorScreen(entityId, document, ShopDocument.empty());
        screen.shopSaveAsName = screen.shopId;
        return screen;
    }

    /**
     * Main constructor. The pipeline must exist before loadShop, which may request the currency
     * index through it, and the shop is loaded before the snapshots are taken because snapshots
     * serialize the loaded fields. Session memory can reopen the editor on the sell list.
     */
    private NpcShopEditorScreen(int entityId, DialogueDocument document, ShopDocument shopDocument,
            String savedSnapshot) {
        super(DochiGameEditorText.literal("Dochi RPG Maker - NPC Shop"));
        this.entityId = entityId;
        jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        // Works on a copy, so edits never touch the caller's document.
        this.document = document == null ? DialogueDocument.defaults() : document.copy();
        loadShop(shopDocument == null ? ShopDocument.defaults() : shopDocument.copy());
        if ("editor_sell".equals(EditorSessionMemory.resumableEditorScreenId("npc_shop", entityId))) {
            itemEditMode = "sell";
        }
        loadInventoryPanelUi();
        // A blank snapshot means the freshly loaded state counts as saved.
        this.savedSnapshot = savedSnapshot != null && !savedSnapshot.isBlank() ? savedSnapshot : currentSnapshot();
        // The undo history starts at the loaded state.
        undoHistory.reset(currentSnapshot());
    }

    /**
     * Rebuilds every widget from the current fields. It runs after nearly every state change, so
     * it first records an undo snapshot (skipped while an undo state is being restored), then
     * clears widgets, boxes and hit lists, adds the top bar, builds the workspace, and adds the
     * search or name boxes of whichever overlay is open. Boxes are re-created from the stored
     * strings, which is why callers run syncFields before it.
     */
    protected void init() {
        if (!restoringUndoSnapshot) undoHistory.record(currentSnapshot());
        // Remembers whether the buy or sell list was active so a later reopen resumes there.
        EditorSessionMemory.rememberActiveEditorScreen("npc_shop", editingSellItems() ? "editor_sell" : "editor_buy", entityId);
        clearScreenWidgets();
        boxes.clear();
        multilineBoxes.clear();
        itemRows.clear();
        inventorySlots.clear();
        shopFileRows.clear();
        currencyRows.clear();
        previewItemRows.clear();
        overlayButtons.clear();
        styledButtons.clear();
        fieldStyles.clear();
        activeWidgetClip = null;
        requestEditorDefaultsIfNeeded();
        // The shared navigation buttons sync fields before they act.
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        addButton(68, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.editors"), b -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        });
        // New: clears the remembered JSON source, loads an empty shop with the default currency
        // and GUI, and closes every overlay before rebuilding.
        addButton(94, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.create_new"), b -> {
            syncFields();
            EditorSessionMemory.clearJsonSource();
            loadShop(ShopDocument.empty());
            applyDefaultCurrencyToDraft();
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            shopSaveAsName = shopId;
            showStatus("Created new blank NPC shop.");
            this.init();
        });
        // Load: requests the file list and opens the picker at its top with an empty search; the
        // list fills in when the reply arrives.
        addButton(120, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.load"), b -> {
            syncFields();
            refreshShopLoadFiles();
            shopLoadOpen = true;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            shopLoadScroll = 0;
            shopLoadIndex = 0;
            shopLoadSearch = "";
            this.init();
        });
        // For a protected default shop the Save button is only drawn, with no widget behind it;
        // Save As still works.
        if (currentShopSaveProtected()) addDisabledButton(146, 16, 20, "Save"); else addButton(146, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.save"), b -> { syncFields(); saveShop(); });
        addButton(172, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.save_as"), b -> {
            syncFields();
            // The Save As name falls back to the shop id and then to npc_shop, sanitized into a
            // flat file stem.
            shopSaveAsName = sanitize(firstNonBlank(shopSaveAsName, shopId, "npc_shop"));
            shopSaveAsOpen = true;
            shopLoadOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            this.init();
        });
        addButton(198, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.reset"), b -> resetShopDraft());
        // Action buttons: Preview 70 wide at x 228, help 78 further right, and Apply UI another 28
        // further only when an entity is being edited.
        int actionX = 228;
        addButton(actionX, 16, 70, DochiGameEditorText.translate("dochi.hud_maker.tab.preview"), b -> openShopPreview());
        actionX += 78;
        addButton(actionX, 16, 20, "?", b -> { syncFields(); EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this)); });
        if (entityId >= 0) {
            actionX += 28;
            addButton(actionX, 16, 78, DochiGameEditorText.translateOrFallback("dochi.editor.topbar.apply_ui", "Apply UI"), b -> requestApplyUi());
        }

        buildShopWorkspace();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        // Full-panel barter editor fields: an item box and a count box per row, 26 pixels apart
        // starting 88 below the panel top.
        if (barterOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(screenWidth, screenHeight);
            for (int i = 0; i < barterDraft.size(); i++) {
                JsonObject row = barterDraft.get(i).getAsJsonObject();
                int y = layout.y() + 88 + i * 26;
                addBox("barterItem" + i, layout.x() + 70, y, 390, ShopDocument.string(row, "item", ""), 160);
                addBox("barterCount" + i, layout.x() + 470, y, 64, ShopDocument.string(row, "count", "1"), 10);
            }
        }
        if (shopLoadOpen) {
            EditorFlyoutUi.LoadLayout loadLayout = EditorJsonViewer.layout(screenWidth, screenHeight);
            // Load picker search box, placed by the shared JSON viewer layout.
            EditBox search = addBox("shopLoadSearch", loadLayout.searchX(), loadLayout.searchY(), loadLayout.searchWidth(), shopLoadSearch, 96);
            search.setHint(Component.literal(DochiGameEditorText.translateOrFallback("dochi.editor.select.search", "Search")));
        }
        if (shopSaveAsOpen) {
            EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight);
            addBox("shopSaveAsName", saveAs.nameX(), saveAs.nameY(), saveAs.nameWidth(), firstNonBlank(shopSaveAsName, shopId, "npc_shop"), 96);
        }
        if (shopGuiPickerOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(screenWidth, screenHeight);
            EditBox search = addBox("shopGuiSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), shopGuiSearch, 96);
            search.setHint(DochiGameEditorText.literal(DochiGameEditorText.translateOrFallback("dochi.editor.select.search", "Search")));
        }
        // Picker panels are 320 to 460 (item) or 360 to 620 (JSON) wide and centered; their search
        // box starts 92 pixels in.
        if (currencyItemPickerOpen) {
            int w = Math.min(460, Math.max(320, screenWidth - 80));
            int x = (screenWidth - w) / 2;
            int y = 92;
            addBox("currencyItemSearch", x + 92, y + 58, w - 128, currencyItemSearch, 96);
        }
        if (currencyJsonPickerOpen) {
            int w = Math.min(620, Math.max(360, screenWidth - 80));
            int x = (screenWidth - w) / 2;
            int y = 92;
            addBox("currencyJsonSearch", x + 92, y + 58, w - 128, currencyJsonSearch, 96);
        }
    }

    /**
     * Normal closing goes through requestClose so unsaved changes can be confirmed; only a forced
     * close releases the editor lock over the network and closes the screen.
     */
    @Override
    public void onClose() {
        if (!forceClosing) {
            requestClose();
            return;
        }
        DochiGameEditorNetwork.releaseEditor(entityId);
        super.onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Rendering always takes the scaled path.
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public java.util.List<? extends GuiEventListener> children() { return super.children(); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open dropdown gets the click first.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Routes a click in editor coordinates by priority: wrapped-label views, the close confirm,
     * any open overlay, a right-click on the description to open its style popup, the detail
     * scrollbar, widgets, and finally left-click targets in the product list and inventory panel.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        mouseX = toEditorMouse(mouseX);
        mouseY = toEditorMouse(mouseY);
        // Wrapped labels and lists are skipped while the close confirm is open, so the confirm
        // stays modal.
        if (!closeConfirmOpen && completeClick(mouseX, mouseY, button)) return true;
        if (closeConfirmOpen) return handleCloseConfirmClick(mouseX, mouseY);
        if (shopOverlayOpen()) return handleShopOverlayClick(mouseX, mouseY, button);
        if (button == 1 && descriptionField() != null && descriptionField().openStyle(mouseX, mouseY, editorWidth(), editorHeight())) {
            syncFields();
            return true;
        }
        if (button == 0 && beginItemDetailsScrollbarDrag(mouseX, mouseY)) return true;
        for (GuiEventListener listener : children()) {
            // The widget that takes the click also gets focus, with every other child unfocused.
            if (invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        // Everything below reacts to the left button only.
        if (button != 0) return false;
        if (shopItemScrollbarContains(mouseX, mouseY)) {
            itemListScrollbarDragging = true;
            updateItemListScrollFromMouse(mouseY);
            return true;
        }
        // Clicking a product selects it and starts a drag at once; releasing over the same row
        // leaves the order unchanged.
        for (ItemRow row : itemRows) {
            if (row.contains(mouseX, mouseY)) {
                syncFields();
                setActiveSelectedIndex(row.index);
                startShopItemDrag(row.index, mouseY);
                this.init();
                return true;
            }
        }
        // A slot holding an item fills the selected product with it; an empty slot starts dragging
        // the panel instead.
        for (InventorySlotHit slot : inventorySlots) {
            if (slot.contains(mouseX, mouseY)) {
                if (!inventoryStackAt(slot.index).isEmpty()) {
                    applyInventorySlot(slot.index);
                    return true;
                }
                return startInventoryPanelDrag(mouseX, mouseY);
            }
        }
        if (startInventoryPanelDrag(mouseX, mouseY)) return true;
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Routes drags by priority: wrapped labels and lists, the style popup, multiline fields, then
     * whichever scrollbar, product or panel drag is active. Drag deltas are converted with the
     * same scale as positions.
     */
    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (completeLabels.dragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        for (EditorLabelList list : activeCompleteLists) if (list.mouseDragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (descriptionStyleOpen()) {
            return descriptionField().dragStyle(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
        }
        if (!shopOverlayOpen() && !closeConfirmOpen) {
            for (EditorMultilineField box : multilineBoxes.values()) {
                if (children().contains(box) && box.drag(toEditorMouse(mouseX), toEditorMouse(mouseY), button, toEditorMouse(dragX), toEditorMouse(dragY))) {
                    return true;
                }
            }
        }
        if (itemDetailsScrollbarDragging && button == 0) {
            updateItemDetailsScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (itemListScrollbarDragging && button == 0) {
            updateItemListScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopPreviewScrollbarDragging && button == 0) {
            updateShopPreviewScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopLoadScrollbarDragging && button == 0) {
            updateShopLoadScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopGuiScrollbarDragging && button == 0) {
            updateShopGuiScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (draggingShopItem && button == 0) {
            updateShopItemDropIndex(toEditorMouse(mouseY));
            return true;
        }
        if (draggingInventoryPanel && button == 0) {
            // Before the panel has been drawn its size falls back to 204 by 104.
            int panelW = renderedInventoryPanelW <= 0 ? 204 : renderedInventoryPanelW;
            int panelH = renderedInventoryPanelH <= 0 ? 84 + 20 : renderedInventoryPanelH;
            // The panel stays 16 pixels from the left, right and bottom edges and below y 56; on
            // an editor 800 wide with a 204 wide panel, x is kept between 16 and 580.
            int maxX = Math.max(16, editorWidth() - panelW - 16);
            int maxY = Math.max(56, editorHeight() - panelH - 16);
            int nextX = (int) Math.round(toEditorMouse(mouseX)) - inventoryDragOffsetX;
            int nextY = (int) Math.round(toEditorMouse(mouseY)) - inventoryDragOffsetY;
            inventoryPanelX = clamp(nextX, 16, maxX);
            inventoryPanelY = clamp(nextY, 56, maxY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.release(this)) return true;
        return handleMouseReleased(mouseX, mouseY, button);
    }

    /**
     * Ends whatever drag is running. Outside overlays every multiline field gets the release, so a
     * text selection drag cannot stay stuck.
     */
    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        boolean completeRelease = completeLabels.released(button);
        for (EditorLabelList list : activeCompleteLists) completeRelease |= list.mouseReleased(button);
        if (completeRelease) return true;
        if (!shopOverlayOpen() && !closeConfirmOpen) {
            for (EditorMultilineField box : multilineBoxes.values()) box.release(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
        }
        if (itemDetailsScrollbarDragging && button == 0) {
            itemDetailsScrollbarDragging = false;
            return true;
        }
        if (itemListScrollbarDragging && button == 0) {
            itemListScrollbarDragging = false;
            return true;
        }
        if (shopPreviewScrollbarDragging && button == 0) {
            shopPreviewScrollbarDragging = false;
            return true;
        }
        if (shopLoadScrollbarDragging && button == 0) {
            shopLoadScrollbarDragging = false;
            return true;
        }
        if (shopGuiScrollbarDragging && button == 0) {
            shopGuiScrollbarDragging = false;
            return true;
        }
        // The drop slot is refreshed at the release point before the move is applied.
        if (draggingShopItem && button == 0) {
            updateShopItemDropIndex(toEditorMouse(mouseY));
            finishShopItemDrag();
            return true;
        }
        if (draggingInventoryPanel && button == 0) {
            draggingInventoryPanel = false;
            // The panel position is written to disk only when its drag ends.
            saveInventoryPanelUi();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!EditorDropdownLayer.isOpen(this) && handleListClipboard(keyCode, modifiers)) return true;
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        // The style popup swallows every key; Escape (GLFW key 256) closes it.
        if (descriptionStyleOpen()) {
            if (keyCode == 256) descriptionField().closeStyle();
            return true;
        }
        if (barterOpen) {
            if (keyCode == 256) { closeShopOverlay(); return true; }
            // In the barter editor Tab moves through item and count boxes row by row; boxes absent
            // from the map come back as null.
            List<EditBox> fields = new ArrayList<>();
            for (int i = 0; i < barterDraft.size(); i++) { fields.add(boxes.get("barterItem" + i)); fields.add(boxes.get("barterCount" + i)); }
            if (EditorFocusTraversal.handleTab(this, fields, keyCode, modifiers)) return true;
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
        // The save shortcut does nothing for a protected default shop.
        if (EditorShortcutController.save(this, keyCode, modifiers, () -> { if (!currentShopSaveProtected()) { syncFields(); saveShop(); } })) return true;
        if (keyCode == 256) return handleEscapeKey();
        if (EditorFocusTraversal.handleTabWidgets(this, visibleEditorFields(), keyCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Escape first cancels an active drag, then closes the confirm or overlay, and only then asks
     * to leave the editor; it is always consumed.
     */
    private boolean handleEscapeKey() {
        if (itemDetailsScrollbarDragging) { itemDetailsScrollbarDragging = false; return true; }
        if (draggingShopItem) { resetShopItemDrag(); return true; }
        if (itemListScrollbarDragging) {
            itemListScrollbarDragging = false;
            return true;
        }
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            returnToApplyUiPending = false;
            this.init();
            return true;
        }
        if (shopOverlayOpen()) { closeShopOverlay(); return true; }
        requestClose();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) return true;
        mouseX = toEditorMouse(mouseX);
        mouseY = toEditorMouse(mouseY);
        if (!closeConfirmOpen && completeWheel(mouseX, mouseY, delta)) return true;
        if (descriptionStyleOpen()) return true;
        if (barterOpen) return true;
        if (!shopOverlayOpen() && !closeConfirmOpen) for (EditorMultilineField box : multilineBoxes.values()) if (children().contains(box) && box.wheel(mouseX, mouseY, delta)) return true;
        if (shopPreviewOpen && shopOverlayRectContains(mouseX, mouseY)) {
            nudgeShopPreview(delta < 0.0 ? 1 : -1);
            return true;
        }
        if (shopOverlayOpen() && shopOverlayRectContains(mouseX, mouseY)) {
            // The search text is read before the filtered size is computed, so the scroll limit
            // matches what the list shows.
            if (shopLoadOpen) shopLoadSearch = rawFieldOr("shopLoadSearch", shopLoadSearch).trim();
            int visible = activeOverlayVisibleRows();
            // With 20 matching files and 9 visible rows the scroll can go up to 11.
            int maxScroll = Math.max(0, activeOverlayListSize() - visible);
            int next = clamp(activeOverlayScroll() + (delta < 0.0 ? 1 : -1), 0, maxScroll);
            setActiveOverlayScroll(next);
            // The item picker redraws its list from state each frame and is not rebuilt, which
            // keeps its search box alive.
            if (!currencyItemPickerOpen) this.init();
            return true;
        }
        if (!shopOverlayOpen() && !closeConfirmOpen && itemDetailsViewportContains(mouseX, mouseY)) {
            int next = clamp(itemDetailsScroll + (delta < 0.0 ? ITEM_DETAILS_SCROLL_STEP : -ITEM_DETAILS_SCROLL_STEP), 0, itemDetailsMaxScroll());
            if (next != itemDetailsScroll) {
                // Fields are synced before the scroll changes because init rebuilds the boxes at
                // new positions.
                syncFields();
                itemDetailsScroll = next;
                this.init();
            }
            // The wheel is consumed over the form only when it can actually scroll.
            return itemDetailsMaxScroll() > 0;
        }
        if (!shopOverlayOpen() && !closeConfirmOpen && inside(mouseX, mouseY, shopItemListX(), shopItemListY(), shopItemListWidth(), shopItemListHeight())) {
            int visible = visibleShopItemRows();
            int maxScroll = Math.max(0, activeItems().size() - visible);
            int next = clamp(itemListScroll + (delta < 0.0 ? 1 : -1), 0, maxScroll);
            if (next != itemListScroll) {
                itemListScroll = next;
                // Scrolling the list cancels any product drag, since its rows moved.
                resetShopItemDrag();
                return true;
            }
        }
        return false;
    }

    /**
     * Overlay clicks are modal: every branch returns true. Labels and text boxes come first, then
     * non-left buttons are swallowed, then the delete confirm, overlay buttons and the list rows
     * of whichever picker is open; a left click outside the overlay rectangle closes it.
     */
    private boolean handleShopOverlayClick(double mouseX, double mouseY, int button) {
        if (completeClick(mouseX, mouseY, button)) {
            return true;
        }
        if (descriptionStyleOpen()) {
            descriptionField().clickStyle(mouseX, mouseY, button);
            return true;
        }
        // Barter editor boxes accept clicks from any button.
        if (barterOpen) {
            for (int i = 0; i < barterDraft.size(); i++) {
                if (handleOverlayBoxClick("barterItem" + i, mouseX, mouseY, button)
                        || handleOverlayBoxClick("barterCount" + i, mouseX, mouseY, button)) {
                    return true;
                }
            }
        }
        if (button != 0) {
            return true;
        }
        if (deleteConfirmOpen) {
            return handleDeleteConfirmClick(mouseX, mouseY);
        }
        if (handleOverlayBoxClick("shopSaveAsName", mouseX, mouseY, button)) {
            return true;
        }
        if (handleOverlayBoxClick("shopLoadSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (handleOverlayBoxClick("shopGuiSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (handleOverlayBoxClick("currencyItemSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (handleOverlayBoxClick("currencyJsonSearch", mouseX, mouseY, button)) {
            return true;
        }
        for (OverlayButton overlayButton : overlayButtons) {
            if (overlayButton.contains(mouseX, mouseY)) {
                overlayButton.action.run();
                return true;
            }
        }
        if (shopPreviewOpen) {
            if (beginShopPreviewScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            for (PreviewItemRow row : previewItemRows) {
                if (row.contains(mouseX, mouseY)) {
                    shopPreviewSelectedIndex = row.index;
                    // A preview row also selects the matching buy product, clamped to the buy
                    // list.
                    selectedIndex = clamp(row.index, 0, Math.max(0, items.size() - 1));
                    init();
                    return true;
                }
            }
        }
        if (shopLoadOpen) {
            if (beginShopLoadScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            for (ShopFileRow row : shopFileRows) {
                if (row.contains(mouseX, mouseY)) {
                    shopLoadIndex = row.index;
                    return true;
                }
            }
        }
        if (shopGuiPickerOpen) {
            if (beginShopGuiScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            for (ShopFileRow row : shopFileRows) {
                if (row.contains(mouseX, mouseY)) {
                    shopGuiIndex = row.index;
                    return true;
                }
            }
        }
        if (currencyPickerOpen) {
            for (CurrencyRow row : currencyRows) {
                if (row.contains(mouseX, mouseY)) {
                    currencyPickerIndex = row.index;
                    return true;
                }
            }
        }
        if (currencyJsonPickerOpen) {
            for (ShopFileRow row : shopFileRows) {
                if (row.contains(mouseX, mouseY)) {
                    currencyJsonPickerIndex = row.index;
                    return true;
                }
            }
        }
        if (currencyItemPickerOpen) {
            // The search text is synced first so row indices match the filtered list that was
            // drawn.
            syncCurrencyItemSearch();
            for (CurrencyRow row : currencyRows) {
                if (row.contains(mouseX, mouseY)) {
                    currencyItemPickerIndex = row.index;
                    return true;
                }
            }
        }
        if (!shopOverlayRectContains(mouseX, mouseY)) {
            closeShopOverlay();
        }
        return true;
    }

    /**
     * Draws the screen at renderScale. Near scale 1 it draws directly; otherwise it scales the
     * pose, draws, restores the pose and then draws any queued tooltip at the raw mouse position,
     * so the tooltip keeps normal size. Mouse positions are converted to editor units once and
     * replaced by -1000 while a dropdown is open.
     */
    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // While a dropdown is open the screen below gets an off-screen mouse so nothing under it hovers.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            queueScaledTooltip = false;
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                    EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        queueScaledTooltip = true;
        queuedTooltipStack = ItemStack.EMPTY;
        queuedTooltipMouseX = mouseX;
        queuedTooltipMouseY = mouseY;
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popPose();
        queueScaledTooltip = false;
        if (!queuedTooltipStack.isEmpty()) {
            graphics.renderTooltip(font, queuedTooltipStack, queuedTooltipMouseX, queuedTooltipMouseY);
            queuedTooltipStack = ItemStack.EMPTY;
        }
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawShopWorkspace(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the open overlay. The style popup, barter editor and currency mode flyout draw
     * themselves and stop; the other overlays share a panel whose size depends on which is open.
     * With an editor 1000 by 600, a list picker is 460 wide and min(360, max(220, 450)) = 360 tall
     * at y 92, while the preview is min(940, 920) = 920 wide.
     */
    private void drawShopOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!shopOverlayOpen()) {
            return;
        }
        if (descriptionStyleOpen()) {
            descriptionField().renderStyle(graphics, mouseX, mouseY);
            return;
        }
        // Overlay buttons and preview rows are rebuilt during this draw, so clicks always match
        // the last frame.
        overlayButtons.clear();
        previewItemRows.clear();
        if (barterOpen) {
            drawBarterEditor(graphics, mouseX, mouseY, partialTick);
            return;
        }
        if (currencyModeFlyoutOpen) {
            drawCurrencyModeFlyout(graphics, mouseX, mouseY);
            return;
        }
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        boolean jsonViewerOpen = shopLoadOpen || shopGuiPickerOpen;
        EditorFlyoutUi.LoadLayout loadLayout = jsonViewerOpen
                ? EditorJsonViewer.layout(screenWidth, screenHeight) : null;
        EditorFlyoutUi.SaveAsLayout saveAsLayout = shopSaveAsOpen
                ? EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight) : null;
        int w = jsonViewerOpen ? loadLayout.width() : shopSaveAsOpen ? saveAsLayout.width()
                : shopPreviewOpen ? Math.min(940, Math.max(620, screenWidth - 80)) : Math.min(460, Math.max(320, screenWidth - 80));
        int x = jsonViewerOpen ? loadLayout.x() : shopSaveAsOpen ? saveAsLayout.x() : (screenWidth - w) / 2;
        int h = jsonViewerOpen ? loadLayout.height() : shopSaveAsOpen ? saveAsLayout.height()
                : shopPreviewOpen ? Math.min(560, Math.max(360, screenHeight - 100))
                : overlayListOpen() ? Math.min(360, Math.max(220, screenHeight - 150)) : 164;
        int y = jsonViewerOpen ? loadLayout.y() : shopSaveAsOpen ? saveAsLayout.y()
                : shopPreviewOpen ? Math.max(36, (screenHeight - h) / 2) : 92;
        if (jsonViewerOpen) {
            EditorJsonViewer.drawShell(graphics, loadLayout);
        } else {
            EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        }
        if (shopPreviewOpen) {
            drawShopPreviewOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (shopLoadOpen) {
            drawShopLoadOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (shopSaveAsOpen) {
            drawShopSaveAsOverlay(graphics, mouseX, mouseY, partialTick);
        } else if (shopGuiPickerOpen) {
            drawShopGuiPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (currencyPickerOpen) {
            drawCurrencyPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (currencyJsonPickerOpen) {
            drawCurrencyJsonPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (currencyItemPickerOpen) {
            drawCurrencyItemPickerOverlay(graphics, x, y, w, h, mouseX, mouseY, partialTick);
        }
        // The delete confirm draws over the overlay that opened it.
        if (deleteConfirmOpen) {
            drawDeleteConfirm(graphics, mouseX, mouseY);
        }
    }

    /**
     * True while any overlay or the description style popup is open.
     */
    private boolean shopOverlayOpen() {
        if (descriptionStyleOpen()) {
            return true;
        }
        return barterOpen || shopLoadOpen || shopSaveAsOpen || shopGuiPickerOpen || shopPreviewOpen
                || currencyModeFlyoutOpen || currencyPickerOpen || currencyJsonPickerOpen
                || currencyItemPickerOpen || deleteConfirmOpen;
    }

    /**
     * List pickers get the taller panel height.
     */
    private boolean overlayListOpen() {
        return shopLoadOpen || shopGuiPickerOpen || currencyPickerOpen
                || currencyJsonPickerOpen || currencyItemPickerOpen;
    }

    /**
     * Mirrors the panel geometry of drawShopOverlay; both must change together, or clicks inside a
     * panel will close it.
     */
    private boolean shopOverlayRectContains(double mouseX, double mouseY) {
        if (barterOpen) {
            return EditorJsonViewer.contains(EditorJsonViewer.layout(editorWidth(), editorHeight()), mouseX, mouseY);
        }
        if (currencyModeFlyoutOpen) {
            int x = currencyModeFlyoutX(), y = currencyModeFlyoutY();
            int w = currencyModeFlyoutW(), h = currencyModeFlyoutH();
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        if (shopLoadOpen || shopGuiPickerOpen) {
            return EditorJsonViewer.contains(EditorJsonViewer.layout(screenWidth, screenHeight), mouseX, mouseY);
        }
        if (shopSaveAsOpen) {
            EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight);
            return mouseX >= saveAs.x() && mouseX <= saveAs.x() + saveAs.width()
                    && mouseY >= saveAs.y() && mouseY <= saveAs.y() + saveAs.height();
        }
        int w = shopPreviewOpen ? Math.min(940, Math.max(620, screenWidth - 80)) : Math.min(460, Math.max(320, screenWidth - 80));
        int x = (screenWidth - w) / 2;
        int h = shopPreviewOpen ? Math.min(560, Math.max(360, screenHeight - 100)) : overlayListOpen() ? Math.min(360, Math.max(220, screenHeight - 150)) : 164;
        int y = shopPreviewOpen ? Math.max(36, (screenHeight - h) / 2) : 92;
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    /**
     * Rows of 26 pixels in the list panel minus 120 pixels of chrome; a panel 360 tall shows (360
     * - 120) / 26 = 9 rows.
     */
    private int shopListVisibleRows() {
        int h = Math.min(360, Math.max(220, editorHeight() - 150));
        return Math.max(1, (h - 120) / 26);
    }

    private int shopLoadVisibleRows() {
        return EditorJsonViewer.visibleRows(EditorJsonViewer.layout(editorWidth(), editorHeight()));
    }

    /**
     * Size of the list the open picker shows, after search filtering where the picker has a search
     * box.
     */
    private int activeOverlayListSize() {
        if (shopLoadOpen) return filteredShopLoadIndices().size();
        if (shopGuiPickerOpen) return filteredShopGuiIndices().size();
        if (currencyPickerOpen) return currencyPickerEntries.size();
        if (currencyJsonPickerOpen) return filteredCurrencyJsonFiles().size();
        if (currencyItemPickerOpen) return filteredCurrencyItemEntries().size();
        return 0;
    }

    /**
     * The currency item picker uses 42 pixel rows and 164 pixels of chrome, the currency picker 34
     * and 122; at panel height 360 that gives 4 and 7 rows.
     */
    private int activeOverlayVisibleRows() {
        if (shopLoadOpen) return shopLoadVisibleRows();
        if (currencyItemPickerOpen) {
            int h = Math.min(360, Math.max(220, editorHeight() - 150));
            return Math.max(1, (h - 164) / 42);
        }
        if (currencyPickerOpen) {
            int h = Math.min(360, Math.max(220, editorHeight() - 150));
            return Math.max(1, (h - 122) / 34);
        }
        if (currencyJsonPickerOpen) return shopListVisibleRows();
        return shopListVisibleRows();
    }

    /**
     * Each picker keeps its own scroll; this getter and the setter after it address the one
     * belonging to the open picker.
     */
    private int activeOverlayScroll() {
        if (shopLoadOpen) return shopLoadScroll;
        if (shopGuiPickerOpen) return shopGuiScroll;
        if (currencyPickerOpen) return currencyPickerScroll;
        if (currencyJsonPickerOpen) return currencyJsonPickerScroll;
        if (currencyItemPickerOpen) return currencyItemPickerScroll;
        return 0;
    }

    private void setActiveOverlayScroll(int value) {
        if (shopLoadOpen) shopLoadScroll = value;
        else if (shopGuiPickerOpen) shopGuiScroll = value;
        else if (currencyPickerOpen) currencyPickerScroll = value;
        else if (currencyJsonPickerOpen) currencyJsonPickerScroll = value;
        else if (currencyItemPickerOpen) currencyItemPickerScroll = value;
    }

    /**
     * Widths pass through the style's action width and end up at least 24 by 16.
     */
    private void addOverlayButtonRect(int x, int y, int width, int height, String label, Runnable action) {
        width = EditorControlStyle.actionWidth(label, width);
        overlayButtons.add(new OverlayButton(x, y, Math.max(24, width), Math.max(16, height),
                label == null ? "" : label,
                action));
    }

    /**
     * Overlay boxes are focused by hand because overlay clicks bypass the normal widget loop.
     */
    private boolean handleOverlayBoxClick(String key, double mouseX, double mouseY, int button) {
        EditBox box = boxes.get(key);
        if (box != null && invokeMouseClicked(box, mouseX, mouseY, button)) {
            invokeFocus(box);
            return true;
        }
        return false;
    }

    /**
     * Draws a box's frame through the skin, or a flat fallback, then the box; boxes that were
     * never registered have no style and are skipped.
     */
    private void drawOverlayBox(GuiGraphics graphics, String key, int mouseX, int mouseY, float partialTick) {
        FieldStyle field = fieldStyleFor(key);
        if (field == null) {
            return;
        }
        boolean focused = isFocusedWidget(field.box);
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
            graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height,
                    focused ? 0xFF162538 : 0xFF141B25);
            graphics.renderOutline(field.x, field.y, field.width, field.height,
                    focused ? 0xFF9DC5FF : 0xFF5A6573);
        }
        field.box.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Find actions draw themselves; labels [x] and [ ] draw as checkboxes; everything else gets a
     * skinned or fallback button with its label centered but at least 4 pixels from the left.
     */
    private void drawOverlayButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (OverlayButton button : overlayButtons) {
            if (EditorControlUi.drawFindAction(graphics, font, button.x, button.y, button.width, button.height,
                    button.label, true,
                    inside(mouseX, mouseY, button.x, button.y, button.width, button.height), true)) {
                continue;
            }
            boolean hovered = button.contains(mouseX, mouseY);
            if (button.label.equals("[x]") || button.label.equals("[ ]")) {
                if (!DrmUiSkinRenderer.drawClientCheckbox(graphics, button.x, button.y, 20, 20, button.label.equals("[x]"))) {
                    graphics.renderOutline(button.x + 4, button.y + 4, 12, 12, 0xFF9DCAC3);
                    if (button.label.equals("[x]")) {
                        graphics.fill(button.x + 7, button.y + 7, button.x + 13, button.y + 13, 0xFF9DCAC3);
                    }
                }
                continue;
            }
            if (!DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y, button.width, button.height, true, hovered)) {
                int fill = hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = hovered ? 0xFF9DC5FF : 0xFF48515F;
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4,
                        hovered ? 0x334E8DFF : 0x221F5C9A);
                graphics.renderOutline(button.x, button.y, button.width, button.height, border);
            }
            String text = button.label;
            int textX = button.x + Math.max(4, (button.width - font.width(text)) / 2);
            graphics.drawString(font, text, textX, button.y + 6,
                    hovered ? 0xFFFFFFFF : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    /**
     * Lays out and draws the unsaved-changes dialog: a third of the editor width kept between 320
     * and 420, 128 tall and centered, with Discard and Cancel aligned to its right edge. The
     * rectangles are stored for the click handler.
     */
    private void drawCloseConfirm(GuiGraphics graphics, int mouseX, int mouseY) {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        closeConfirmW = Math.min(420, Math.max(320, screenWidth / 3));
        closeConfirmH = 128;
        closeConfirmX = (screenWidth - closeConfirmW) / 2;
        closeConfirmY = (screenHeight - closeConfirmH) / 2;
        closeDiscardW = 92;
        closeDiscardH = 20;
        closeCancelW = 88;
        closeCancelH = 20;
        closeDiscardX = closeConfirmX + closeConfirmW - 206;
        closeDiscardY = closeConfirmY + closeConfirmH - 34;
        closeCancelX = closeConfirmX + closeConfirmW - 106;
        closeCancelY = closeDiscardY;
        EditorFlyoutUi.drawPanel(graphics, closeConfirmX, closeConfirmY, closeConfirmW, closeConfirmH);
        graphics.drawString(font, DochiGameEditorText.translate("screen.dochi_rpg_maker.npc_basic.close.title"),
                closeConfirmX + 18, closeConfirmY + 16, 0xFFA7FF70, false);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.current_npc_shop_has_unsaved_changes_5f68c9"),
                closeConfirmX + 18, closeConfirmY + 44, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, returnToApplyUiPending
                        ? "Discard changes and return to Apply UI?" : "Discard changes and close?",
                closeConfirmX + 18, closeConfirmY + 62, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawCloseConfirmButton(graphics, closeDiscardX, closeDiscardY, closeDiscardW, closeDiscardH,
                "Discard", mouseX, mouseY, 0xFF7A3A3A);
        drawCloseConfirmButton(graphics, closeCancelX, closeCancelY, closeCancelW, closeCancelH,
                "Cancel", mouseX, mouseY, 0xFF253B5A);
    }

	private void drawCloseConfirmButton(GuiGraphics graphics, int x, int y, int width, int height, String label, int mouseX, int mouseY, int activeFill) {
		boolean hovered = inside(mouseX, mouseY, x, y, width, height);
		DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, height, true, hovered);
		// Known labels are translated, with the English label as fallback.
		label = DochiGameEditorText.translateOrFallback(switch (label) { case "Discard" -> "dochi.editor.confirm.discard"; case "Cancel" -> "gui.cancel"; case "Delete" -> "selectWorld.delete"; default -> label; }, label);
		int textX = x + Math.max(4, (width - this.font.width(label)) / 2);
		graphics.drawString(this.font, label, textX, y + 6, -1, false);
	}
	/**
	 * Shared by drawing and clicking so both use the same rectangles for the current size; width
	 * is a third of the editor kept between 340 and 440.
	 */
	private void layoutDeleteConfirm() {
		int screenWidth = editorWidth();
		int screenHeight = editorHeight();
		this.deleteConfirmW = Math.min(440, Math.max(340, screenWidth / 3));
		this.deleteConfirmH = 132;
		this.deleteConfirmX = (screenWidth - this.deleteConfirmW) / 2;
		this.deleteConfirmY = (screenHeight - this.deleteConfirmH) / 2;
		this.deleteConfirmYesW = 92;
		this.deleteConfirmYesH = 20;
		this.deleteConfirmCancelW = 88;
		this.deleteConfirmCancelH = 20;
		this.deleteConfirmYesX = this.deleteConfirmX + this.deleteConfirmW - 206;
		this.deleteConfirmYesY = this.deleteConfirmY + this.deleteConfirmH - 34;
		this.deleteConfirmCancelX = this.deleteConfirmX + this.deleteConfirmW - 106;
		this.deleteConfirmCancelY = this.deleteConfirmYesY;
	}

	private void drawDeleteConfirm(GuiGraphics graphics, int mouseX, int mouseY) {
		layoutDeleteConfirm();
		EditorFlyoutUi.drawPanel(graphics,this.deleteConfirmX, this.deleteConfirmY, this.deleteConfirmW, this.deleteConfirmH);
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.delete_json_dfc79c"), this.deleteConfirmX + 18, this.deleteConfirmY + 16, -20368, false);
		completeText(graphics,"delete-target", this.deleteConfirmLabel,
				this.deleteConfirmX + 18, this.deleteConfirmY + 38, this.deleteConfirmW - 36, 22, DrmUiTextColors.primary(), false);
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.this_will_permanently_delete_the_selected_json_2045f4"), this.deleteConfirmX + 18, this.deleteConfirmY + 64, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		this.drawCloseConfirmButton(graphics,this.deleteConfirmYesX, this.deleteConfirmYesY, this.deleteConfirmYesW, this.deleteConfirmYesH, "Delete", mouseX, mouseY, -8766918);
		this.drawCloseConfirmButton(graphics,this.deleteConfirmCancelX, this.deleteConfirmCancelY, this.deleteConfirmCancelW, this.deleteConfirmCancelH, "Cancel",mouseX, mouseY, -14337190);
	}

	// The confirm dialog is modal: every click is consumed, even outside its buttons.
	private boolean handleDeleteConfirmClick(double mouseX, double mouseY) {
		this.layoutDeleteConfirm();
		if (inside(mouseX, mouseY, this.deleteConfirmYesX, this.deleteConfirmYesY, this.deleteConfirmYesW, this.deleteConfirmYesH)) {
			Path target = this.deleteConfirmPath;
			String kind = this.deleteConfirmKind;
			// The confirm is cleared before the delete runs, because the delete rebuilds the
			// screen.
			this.clearDeleteConfirm();
			if ("shop".equals(kind)) {
				this.deleteSelectedShopJsonConfirmed(target);
			} else if ("gui".equals(kind)) {
				this.deleteSelectedShopGuiJsonConfirmed(target);
			}
			return true;
		}
		if (inside(mouseX, mouseY, this.deleteConfirmCancelX, this.deleteConfirmCancelY, this.deleteConfirmCancelW, this.deleteConfirmCancelH)) {
			this.clearDeleteConfirm();
			return true;
		}
		return true;
	}

	private void clearDeleteConfirm() {
		this.deleteConfirmOpen = false;
		this.deleteConfirmPath = null;
		this.deleteConfirmKind = "";
		this.deleteConfirmLabel = "";
	}

	/**
	 * Closes only the style popup when it is open. Otherwise closes every overlay, clears the
	 * delete confirm, overlay hit lists and scrollbar drags, forgets requested paths, and copies
	 * the overlay search and name boxes into their fields before init discards them.
	 */
	private void closeShopOverlay() {
		if (this.descriptionStyleOpen()) { this.descriptionField().closeStyle(); return; }
		// Closing the item picker opened from the barter view returns to the barter view.
		if (this.currencyItemPickerOpen && this.barterPickerIndex >= 0) {
			this.currencyItemPickerOpen = false;
			this.barterOpen = true;
			this.barterPickerIndex = -1;
			this.init();
			return;
		}
		this.barterOpen = false;
		this.barterPickerIndex = -1;
		this.shopLoadOpen = false;
		this.shopSaveAsOpen = false;
		this.shopGuiPickerOpen = false;
		this.shopPreviewOpen = false;
		this.currencyModeFlyoutOpen = false;
		this.currencyModeFlyoutTarget = "shop";
		this.currencyPickerOpen = false;
		this.currencyJsonPickerOpen = false;
		this.currencyItemPickerOpen = false;
		this.clearDeleteConfirm();
		this.shopFileRows.clear();
		this.currencyRows.clear();
		this.previewItemRows.clear();
		this.overlayButtons.clear();
		this.shopLoadScrollbarDragging = false;
		this.shopGuiScrollbarDragging = false;
		this.requestedShopGuiJsonPath = "";
		this.requestedCurrencyJsonPath = "";
		this.shopSaveAsName = this.rawFieldOr("shopSaveAsName", this.shopSaveAsName);
		this.shopLoadSearch = this.rawFieldOr("shopLoadSearch", this.shopLoadSearch).trim();
		this.shopGuiSearch = this.rawFieldOr("shopGuiSearch", this.shopGuiSearch).trim();
		this.currencyItemSearch = this.rawFieldOr("currencyItemSearch", this.currencyItemSearch).trim();
		this.currencyJsonSearch = this.rawFieldOr("currencyJsonSearch", this.currencyJsonSearch).trim();
		this.init();
	}

	/**
	 * Each string becomes one paragraph after legacy formatting codes are rendered.
	 */
	private List<Component> completeParagraphs(String... text) { return Arrays.stream(text).<Component>map(t -> DochiGameEditorText.literal(LegacyTextFormatting.render(t))).toList(); }
	/**
	 * Draws wrapped text vertically centered in the given box. The measured height is capped at
	 * the box height; for a 22 pixel box holding one 9 pixel line the text starts 6 pixels down.
	 */
	private void completeText(GuiGraphics graphics, Object key, String text, int x, int y, int width, int height, int color, boolean centered) {
		int measured = ShopTextLayout.flow(text, Math.max(1, width - 10), 1.0F, this.font::width).height();
		int h = Math.min(Math.max(1, height), Math.max(1, measured));
		this.completeLabels.drawAligned(graphics,this.font, key, this.completeParagraphs(text), x, y + Math.max(0, (height - h) / 2), Math.max(1, width), h, color, centered, false, null, 1.0F);
	}

	/**
	 * Gets or creates the cached list for key, replaces its entries and bounds, draws it with the
	 * given selection and registers it for input in this frame.
	 */
	private EditorLabelList completeList(GuiGraphics graphics, String key, List<List<Component>> text,int x, int y, int width, int height, int selected, int mouseX, int mouseY,int leading) {
		EditorLabelList list = this.completeLists.computeIfAbsent(key, k -> new EditorLabelList());
		list.padding(leading, 0).entries(text);
		list.bounds(this.font, x, y, width, height);
		list.draw(graphics, this.font, selected, mouseX, mouseY);
		this.activeCompleteLists.add(list);
		return list;
	}

	/**
	 * Lists are tried from last drawn to first, so an overlay's list gets the wheel before one
	 * beneath it.
	 */
	private boolean completeWheel(double x, double y, double delta) {
		if (this.completeLabels.wheelOverflow(x,y,delta)) { return true; }
		for (int i = this.activeCompleteLists.size() - 1; i >= 0; i--) { if (this.activeCompleteLists.get(i).wheel(x, y, delta)) { return true; } }
		return false;
	}

	private boolean completeClick(double x, double y, int button) {
		if (this.completeLabels.clicked(x, y, button)) { return true; }
		for (int i = this.activeCompleteLists.size() - 1; i >= 0; i--) { if (this.activeCompleteLists.get(i).mouseClicked(x, y, button)) { return true; } }
		return false;
	}

	/**
	 * Turns the visible rows into click rectangles clipped to the list area; rows wholly outside
	 * are skipped, and each row's position in the filtered source is mapped back to its file
	 * index.
	 */
	private void completeFileRows(EditorLabelList list, List<Integer> source, int x, int y, int width, int height) {
		this.shopFileRows.clear();
		for (LabelFlowLayout.Cell row : list.visibleRows()) {
			int top = Math.max(y, row.y());
			int bottom = Math.min(y + height, row.y() + row.height());
			if (bottom > top) {
				this.shopFileRows.add(new ShopFileRow(row.x(), top, row.width(), bottom - top, source.get(row.index())));
			}
		}
	}
	/**
	 * Load picker: filters files by the search text, keeps the selection inside the filtered set,
	 * lists file names, and offers Delete, Load and Cancel.
	 */
	private void drawShopLoadOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.load_npc_shop_e87a35"), layout.titleX(), layout.titleY(), -5767312, false);
		graphics.drawString(this.font, "Choose a shop JSON from " + DochiEditorPaths.display("npc_shops") + ".",
				layout.extensionX(), layout.extensionY() + 5, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());

		this.drawOverlayBox(graphics, "shopLoadSearch", mouseX, mouseY, 0.0F);
		this.shopLoadSearch = this.rawFieldOr("shopLoadSearch", this.shopLoadSearch).trim();
		List<Integer> source = this.filteredShopLoadIndices();
		// A selection hidden by the search moves to the first match.
		if (!source.isEmpty() && !source.contains(this.shopLoadIndex)) { this.shopLoadIndex = source.get(0); }

		EditorLabelList list = this.completeList(graphics,"shop-load", source.stream().map(i -> {
			Path file = this.shopLoadFiles.get(i); return this.completeParagraphs(file.getFileName().toString());
		}).toList(), layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), source.indexOf(this.shopLoadIndex), mouseX, mouseY, 0);
		this.completeFileRows(list,source, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
		if (source.isEmpty()) { this.completeText(graphics,"shop-load-empty", DochiGameEditorText.translate("dochi.editor.ui.no_shop_json_files_found_b6a0d7"), layout.listX() + 10, layout.listY() + 10, layout.listWidth() - 20, layout.listHeight() - 20, DrmUiTextColors.secondary(), false); }
		this.addOverlayButtonRect(layout.destructiveX(), layout.footerY(), layout.destructiveWidth(), layout.buttonHeight(), "Delete", this::promptDeleteShopJson);
		this.addOverlayButtonRect(layout.primaryX(), layout.footerY(), layout.primaryWidth(), layout.buttonHeight(), "Load", this::loadSelectedShopJson);
		this.addOverlayButtonRect(layout.cancelX(), layout.footerY(), layout.cancelWidth(), layout.buttonHeight(), "Cancel", this::closeShopOverlay);
		this.drawOverlayButtons(graphics, mouseX, mouseY);
	}

	/**
	 * GUI picker: like the load picker, but labels show paths relative to the GUI folder and the
	 * primary button asks for the chosen file to be validated.
	 */
	private void drawShopGuiPickerOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.select_shop_gui_6945be"), layout.titleX(), layout.titleY(), -5767312, false);
		graphics.drawString(this.font, "Choose an NPC Shop GUI JSON from " + DochiEditorPaths.display("gui") + ".",
				layout.extensionX(), layout.extensionY() + 5, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		this.drawOverlayBox(graphics, "shopGuiSearch", mouseX, mouseY, 0.0F);
		this.shopGuiSearch = this.rawFieldOr("shopGuiSearch", this.shopGuiSearch).trim();
		this.filteredShopGuiIndices();
		List<Integer> source = this.filteredShopGuiIndices();
		if (!source.isEmpty() && !source.contains(this.shopGuiIndex)) { this.shopGuiIndex = source.get(0); }

		EditorLabelList list = this.completeList(graphics,"shop-gui", source.stream().map(i -> {
			Path file = this.shopGuiFiles.get(i); return this.completeParagraphs(EditorJsonViewer.relativeLabel(DochiEditorPaths.gui(this.gameDirectory()), file));
		}).toList(), layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), source.indexOf(this.shopGuiIndex), mouseX, mouseY, 0);
		this.completeFileRows(list,source, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
		if (source.isEmpty()) { this.completeText(graphics,"shop-gui-empty", DochiGameEditorText.translate("dochi.editor.ui.no_gui_json_files_found_3691a5"), layout.listX() + 10, layout.listY() + 10, layout.listWidth() - 20, layout.listHeight() - 20, DrmUiTextColors.secondary(), false); }
		this.addOverlayButtonRect(layout.destructiveX(), layout.footerY(), layout.destructiveWidth(), layout.buttonHeight(), "Delete", this::promptDeleteShopGuiJson);
		this.addOverlayButtonRect(layout.primaryX(), layout.footerY(), layout.primaryWidth(), layout.buttonHeight(), "Select", this::applySelectedShopGuiJson);
		this.addOverlayButtonRect(layout.cancelX(), layout.footerY(), layout.cancelWidth(), layout.buttonHeight(), "Cancel", this::closeShopOverlay);
		this.drawOverlayButtons(graphics, mouseX, mouseY);
	}

	/**
	 * Currency definition picker: rows show name, id and icon text, and keep their position index
	 * because this list has no filter.
	 */
	private void drawCurrencyPickerOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
		graphics.drawString(this.font, DochiGameEditorText.translate("screen.dochi.quest_editor.picker.currency"), x + 18, y + 16, -5767312, false);
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.choose_a_dochi_rpg_maker_currency_definition_ef2b52"), x + 18, y + 40, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		int listX = x + 18;
		int listY = y + 66;
		int listW = w - 36;
		int listH = h - 112;

		List<CurrencyDefinition> entries = this.currencyPickerEntries;
		this.currencyPickerIndex = clamp(this.currencyPickerIndex, 0, Math.max(0, entries.size() - 1));

		EditorLabelList list = this.completeList(graphics
				,"currency", entries.stream().map(e -> this.completeParagraphs(currencyDisplayName(e) + "  [" + e.id() + "]", e.itemIcon())).toList(), listX, listY, listW, listH, this.currencyPickerIndex, mouseX, mouseY, 0);
		this.currencyRows.clear();
		for (LabelFlowLayout.Cell row : list.visibleRows()) {
			int top = Math.max(listY, row.y());
			int bottom = Math.min(listY+listH, row.y()+row.height());
			if (bottom > top) {
				this.currencyRows.add(new CurrencyRow(row.x(), top, row.width(), bottom-top, row.index()));
			}
		}

		this.addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select", () -> this.applySelectedCurrency());
		this.addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel", this::closeShopOverlay);
		this.drawOverlayButtons(graphics, mouseX, mouseY);
	}

	/**
	 * Currency JSON picker: files filtered by path text and shown with forward slashes.
	 */
	private void drawCurrencyJsonPickerOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.select_currency_json_bac6fd"), x + 18, y + 16, -5767312, false);
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.choose_a_currency_json_file_for_this_shop_c24644"), x + 18, y + 40, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.select.search"), x + 18, y + 62, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		this.drawOverlayBox(graphics, "currencyJsonSearch", mouseX, mouseY, 0.0F);

		int listX = x + 18;
		int listY = y + 104;
		int listW = w - 36;
		int listH = h - 150;

		List<Path> entries = this.filteredCurrencyJsonFiles();
		this.currencyJsonPickerIndex = clamp(this.currencyJsonPickerIndex, 0, Math.max(0, entries.size() - 1));
		EditorLabelList list = this.completeList(graphics, "currency-json", entries.stream().map(e -> this.completeParagraphs(e.toString().replace('\\', '/'))).toList(), listX, listY, listW, listH, this.currencyJsonPickerIndex, mouseX, mouseY, 0);
		this.shopFileRows.clear();
		for (LabelFlowLayout.Cell row : list.visibleRows()) {
			int top = Math.max(listY, row.y());
			int bottom = Math.min(listY+listH, row.y()+row.height());
			if (bottom > top) {
				this.shopFileRows.add(new ShopFileRow(row.x(), top, row.width(), bottom-top, row.index()));
			}
		}

		this.addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select", () -> this.applySelectedCurrencyJson());
		this.addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel", this::closeShopOverlay);
		this.drawOverlayButtons(graphics, mouseX, mouseY);
	}

    /**
     * Inventory item picker: each row shows name, id and count, with the item icon drawn over the
     * row's left edge under a scissor.
     */
    private void drawCurrencyItemPickerOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.select_currency_item_589a33"), x + 18, y + 16, -5767312, false);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.choose_an_item_from_the_player_inventory_ab33b4"), x + 18, y + 40, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.select.search"), x + 18, y + 62, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawOverlayBox(graphics, "currencyItemSearch", mouseX, mouseY, partialTick);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.item_name_id_or_nbt_518266"), x + 92, y + 80, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());

        int listX = x + 18;
        int listY = y + 108;
        int listW = w - 36;
        int listH = h - 154;
        List<InventoryItemEntry> entries = filteredCurrencyItemEntries();
        currencyItemPickerIndex = clamp(currencyItemPickerIndex, 0, Math.max(0, entries.size() - 1));
        EditorLabelList list = completeList(graphics, "currency-item",
                entries.stream().map(entry -> completeParagraphs(entry.displayName(), entry.itemId(), "inventory x" + Math.max(1, entry.count()))).toList(),
                listX, listY, listW, listH, currencyItemPickerIndex, mouseX, mouseY, 30);
        // Remember the visible part of each row for click hit-testing.
        currencyRows.clear();
        for (LabelFlowLayout.Cell row : list.visibleRows()) {
            int top = Math.max(listY, row.y());
            int bottom = Math.min(listY + listH, row.y() + row.height());
            if (bottom > top) {
                currencyRows.add(new CurrencyRow(row.x(), top, row.width(), bottom - top, row.index()));
            }
        }
        GuiPoseScissor.push(graphics, listX, listY, listW, listH);
        try {
            for (LabelFlowLayout.Cell row : list.visibleRows()) {
                InventoryItemEntry entry = entries.get(row.index());
                ItemStack stack = stackWithNbt(stackFromItemId(entry.itemId()), entry.nbt());
                if (!stack.isEmpty()) {
                    ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 10, row.y() + 6);
                }
            }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }

        addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select", this::applySelectedCurrencyItem);
        addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    /**
     * Save As dialog: shows the file path the current name would produce, and saves under the raw
     * text of the name box.
     */
    private void drawShopSaveAsOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.save_npc_shop_as_919e3e"), saveAs.titleX(), saveAs.titleY(), -5767312, false);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.hud_maker.currency.name"), saveAs.nameLabelX(), saveAs.nameLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawOverlayBox(graphics, "shopSaveAsName", mouseX, mouseY, partialTick);
        String folder = DochiEditorPaths.display("npc_shops/" + sanitize(rawFieldOr("shopSaveAsName", firstNonBlank(shopSaveAsName, shopId, "npc_shop"))) + ".json");
        graphics.drawString(font, DochiGameEditorText.translate("dochi.faction_editor.file.path"), saveAs.pathLabelX(), saveAs.pathLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        completeText(graphics, "save-folder", folder, saveAs.pathX(), saveAs.pathY(), saveAs.pathWidth(), 16, DrmUiTextColors.secondary(), false);
        addOverlayButtonRect(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(), saveAs.buttonHeight(), "Save As",
                () -> saveShopJsonAs(rawFieldOr("shopSaveAsName", shopSaveAsName)));
        addOverlayButtonRect(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(), saveAs.buttonHeight(), "Cancel", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    /**
     * Flyout listing currency modes as buttons, with the active mode marked by an asterisk; for
     * the item target the first button opens the required-items editor.
     */
    private void drawCurrencyModeFlyout(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = currencyModeFlyoutX();
        int y = currencyModeFlyoutY();
        int w = currencyModeFlyoutW();
        int h = currencyModeFlyoutH();
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        String title = "item".equals(currencyModeFlyoutTarget)
                ? shopEditorText("item_currency.label", "Payment")
                : shopEditorText("shop_currency.label", "Shop Currency");
        graphics.drawString(font, title, x + 12, y + 10, -5767312, false);
        int optionY = y + 30;
        if ("item".equals(currencyModeFlyoutTarget)) {
            addOverlayButtonRect(x + 12, optionY, w - 24, 20, ui("required_items"), () -> {
                currencyModeFlyoutOpen = false;
                openBarterEditor();
            });
            optionY += 26;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.INHERIT, shopEditorText("item_currency.mode.inherit", "Inherit Shop"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.ITEM, shopEditorText("item_currency.mode.item", "Override: Item"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.CURRENCY, shopEditorText("item_currency.mode.currency", "Override: Currency"));
            optionY += 24;
            if (CobbleDollarsCompat.isInstalled()) {
                addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.COBBLEDOLLARS, shopEditorText("item_currency.mode.cobbledollars", "Override: CobbleDollars"));
            }
        } else {
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.ITEM, shopEditorText("shop_currency.mode.item", "Item"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.CURRENCY, shopEditorText("shop_currency.mode.currency", "DRM Currency"));
            optionY += 24;
            if (CobbleDollarsCompat.isInstalled()) {
                addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.COBBLEDOLLARS, shopEditorText("shop_currency.mode.cobbledollars", "CobbleDollars"));
            }
        }
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void addCurrencyModeOption(int x, int y, int width, ShopCurrencySpec.Mode mode, String label) {
        boolean active = currentCurrencyModeForFlyout() == mode;
        addOverlayButtonRect(x, y, width, 18, (active ? "* " : "") + label, () -> selectCurrencyMode(mode));
    }

    /**
     * Mode to mark as current. For a product an unset mode means INHERIT, and LEGACY is shown as
     * CURRENCY or ITEM depending on its stored kind; for the shop it maps the normalized mode
     * string.
     */
    private ShopCurrencySpec.Mode currentCurrencyModeForFlyout() {
        if ("item".equals(currencyModeFlyoutTarget)) {
            ShopItem selected = selectedItem();
            ShopCurrencySpec.Mode mode = selected == null || selected.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : selected.currencyMode;
            // Legacy entries are shown as the mode matching their stored currency kind.
            if (mode == ShopCurrencySpec.Mode.LEGACY) {
                return selected != null && selected.currencyKind == ShopCurrencySpec.Kind.CURRENCY
                        ? ShopCurrencySpec.Mode.CURRENCY
                        : ShopCurrencySpec.Mode.ITEM;
            }
            return mode;
        }
        return switch (normalizeCurrencyMode(currencyMode)) {
            case "currency_system" -> ShopCurrencySpec.Mode.CURRENCY_SYSTEM;
            case "numismatics" -> ShopCurrencySpec.Mode.NUMISMATICS;
            case "currency" -> ShopCurrencySpec.Mode.CURRENCY;
            case "cobbledollars" -> ShopCurrencySpec.Mode.COBBLEDOLLARS;
            default -> ShopCurrencySpec.Mode.ITEM;
        };
    }

    private int currencyModeFlyoutX() {
        return (editorWidth() - currencyModeFlyoutW()) / 2;
    }

    private int currencyModeFlyoutY() {
        return (editorHeight() - currencyModeFlyoutH()) / 2;
    }

    private int currencyModeFlyoutW() {
        return 236;
    }

    /**
     * Height is 40 plus 24 per option: 4 options for a product, 2 for the shop, and one more when
     * CobbleDollarsCompat reports installed. A product flyout with that extra option is 160 tall.
     */
    private int currencyModeFlyoutH() {
        int options = "item".equals(currencyModeFlyoutTarget) ? 4 : 2;
        if (CobbleDollarsCompat.isInstalled()) {
            options++;
        }
        return 40 + options * 24;
    }

    /**
     * Preview: builds a document from the current draft, loads its GUI layout, and draws that
     * layout or a built-in arrangement, plus a summary column when the panel is at least 760 wide.
     * Page or row buttons appear only when the items exceed one page.
     */
    private void drawShopPreviewOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        ShopDocument preview = toShopDocument();
        PreviewShopGui gui = loadPreviewShopGui(preview);
        JsonArray previewItems = preview.items();
        shopPreviewVisibleRows = previewRowsPerPage(gui);
        boolean pageMode = "page".equals(preview.itemListMode());
        normalizeShopPreviewViewport(previewItems.size(), shopPreviewVisibleRows, pageMode);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.npc_shop_preview_e5e022"), x + 18, y + 16, -5767312, false);
        completeText(graphics, "preview-source", title + " / " + shopGuiJsonFileName, x + 18, y + 32, w - 36, 24, DrmUiTextColors.secondary(), false);

        int summaryW = w >= 760 ? 220 : 0;
        int canvasX = x + 18;
        int canvasY = y + 60;
        int canvasW = w - 36 - (summaryW > 0 ? summaryW + 16 : 0);
        int canvasH = h - 106;
        drawPanel(graphics, canvasX, canvasY, canvasW, canvasH);
        if (gui != null && !gui.elements.isEmpty()) {
            drawShopGuiLayoutPreview(graphics, canvasX + 8, canvasY + 8, canvasW - 16, canvasH - 16, preview, gui, pageMode, mouseX, mouseY);
        } else {
            drawNativeShopPreview(graphics, canvasX + 8, canvasY + 8, canvasW - 16, canvasH - 16, preview, pageMode, mouseX, mouseY);
        }
        if (summaryW > 0) {
            drawShopPreviewSummary(graphics, canvasX + canvasW + 16, canvasY, summaryW, canvasH, preview, pageMode);
        }

        int bottomY = y + h - 30;
        if (previewItems.size() > shopPreviewVisibleRows) {
            addOverlayButtonRect(x + 18, bottomY, 86, 20, pageMode ? "Page -" : "Rows -", () -> nudgeShopPreview(-1));
            addOverlayButtonRect(x + 112, bottomY, 86, 20, pageMode ? "Page +" : "Rows +", () -> nudgeShopPreview(1));
        }
        addOverlayButtonRect(x + w - 106, bottomY, 88, 20, "Close", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    /**
     * Draws GUI elements in z order inside a frame fitted to the stage. Each element takes the
     * first matching role branch; page selector, description and search elements are skipped when
     * their feature is off. Currency, item rows, description and page selector that the layout
     * lacks are drawn at default spots afterwards.
     */
    private void drawShopGuiLayoutPreview(GuiGraphics graphics, int x, int y, int width, int height, ShopDocument preview, PreviewShopGui gui, boolean pageMode, int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, -1442840576);
        PreviewFrame frame = gui.frame(x + 8, y + 8, width - 16, height - 16);
        graphics.fill(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height, -586082272);
        boolean drewItems = false;
        boolean drewDescription = false;
        boolean drewCurrency = false;
        boolean drewPage = false;
        for (PreviewGuiElement element : gui.elements) {
            if (element.pageSelector() && !pageMode) continue;
            if (element.itemDescription() && !preview.itemDescriptionEnabled()) continue;
            if (element.searchBar() && !preview.itemSearchBarEnabled()) continue;
            PreviewRect rect = frame.rect(element);
            drawPreviewElementBase(graphics, rect, element);
            if (element.itemSlots()) {
                drawShopPreviewRows(graphics, rect.x, rect.y, rect.w, rect.h, pageMode, true, mouseX, mouseY);
                drewItems = true;
            } else if (element.itemDescription()) {
                drawShopPreviewDescription(graphics, rect.x, rect.y, rect.w, rect.h);
                drewDescription = true;
            } else if (element.pageSelector()) {
                drawShopPreviewPageSelector(graphics, rect.x, rect.y, rect.w, rect.h);
                drewPage = true;
            } else if (element.searchBar()) {
                drawShopPreviewSearchBar(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.quantitySelector()) {
                drawShopPreviewQuantitySelector(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.buyButton()) {
                drawPreviewButton(graphics, rect.x + 4, rect.y + 4, rect.w - 8, rect.h - 8, previewElementText(element, DochiGameEditorText.translate("dochi.editor.labels.buy_7ceca5")), true);
            } else if (element.currencyIcon()) {
                drawShopPreviewCurrency(graphics, rect.x, rect.y, rect.w, rect.h, preview);
                drewCurrency = true;
            } else if (element.transactionViewer()) {
                drawShopPreviewTransactionViewer(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.playerInventory()) {
                drawShopPreviewInventory(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.entityPreview()) {
                drawCenteredPreviewText(graphics, "NPC", rect.x, rect.y, rect.w, rect.h, -7489537);
            } else if (element.panel()) {
                completeText(graphics, "preview-title:" + rect.x + ":" + rect.y, firstNonBlank(previewTitle(), previewElementText(element, ""), "NPC Shop"), rect.x + 8, rect.y + 6, rect.w - 16, Math.max(1, Math.min(rect.h - 12, 24)), -5767312, false);
            } else if (!previewElementText(element, "").isBlank()) {
                completeText(graphics, "preview-element:" + rect.x + ":" + rect.y, previewElementText(element, ""), rect.x + 8, rect.y + 6, rect.w - 16, rect.h - 12, DrmUiTextColors.secondary(), false);
            }
        }
        // Fall back to default placements for parts the GUI layout does not define.
        if (!drewCurrency) drawShopPreviewCurrency(graphics, frame.x + 18, frame.y + 18, 160, 34, preview);
        if (!drewItems) drawShopPreviewRows(graphics, frame.x + 24, frame.y + 72, Math.max(260, frame.width - 48), Math.max(110, frame.height - 170), pageMode, true, mouseX, mouseY);
        if (!drewDescription && preview.itemDescriptionEnabled()) drawShopPreviewDescription(graphics, frame.x + 24, frame.y + frame.height - 84, Math.max(260, frame.width - 48), 42);
        if (!drewPage && pageMode) drawShopPreviewPageSelector(graphics, frame.x + Math.max(24, frame.width - 176), frame.y + frame.height - 44, 136, 28);
    }

    /**
     * Fixed-arrangement preview used when no GUI layout is available; the row area loses 48 more
     * pixels when descriptions are shown, but never drops below 92.
     */
    private void drawNativeShopPreview(GuiGraphics graphics, int x, int y, int width, int height, ShopDocument preview, boolean pageMode, int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, -1442840576);
        int panelW = Math.min(768, Math.max(360, width - 48));
        int panelH = Math.min(480, Math.max(300, height - 32));
        int left = x + Math.max(8, (width - panelW) / 2);
        int top = y + Math.max(8, (height - panelH) / 2);
        graphics.fill(left, top, left + panelW, top + panelH, -266855132);
        graphics.renderOutline(left, top, panelW, panelH, -9800055);
        completeText(graphics, "native-preview-title", previewTitle(), left + 18, top + 10, panelW - 36, 16, -5767312, false);
        drawShopPreviewCurrency(graphics, left + 18, top + 28, panelW - 36, 28, preview);
        if (preview.itemSearchBarEnabled()) {
            drawShopPreviewSearchBar(graphics, left + Math.max(180, panelW - 226), top + 52, 180, 20);
        }
        int rowsH = Math.max(92, panelH - (preview.itemDescriptionEnabled() ? 198 : 150));
        drawShopPreviewRows(graphics, left + 18, top + 78, panelW - 36, rowsH, pageMode, false, mouseX, mouseY);
        if (preview.itemDescriptionEnabled()) {
            drawShopPreviewDescription(graphics, left + 18, top + 84 + rowsH, panelW - 36, 48);
        }
        drawShopPreviewTransactionViewer(graphics, left + 18, top + panelH - 104, panelW - 36, 88);
        if (pageMode) {
            drawShopPreviewPageSelector(graphics, left + Math.max(18, panelW - 252), top + panelH - 58, 136, 28);
        }
    }

    /**
     * Summary text: shop title, item count, list mode, GUI file, and for the selected product its
     * name, count, price and description.
     */
    private void drawShopPreviewSummary(GuiGraphics graphics, int x, int y, int width, int height, ShopDocument preview, boolean pageMode) {
        drawPanel(graphics, x, y, width, height);
        ShopItem selected = previewSelectedItem();
        List<Component> paragraphs = new ArrayList<>(completeParagraphs(DochiGameEditorText.translate("dochi.editor.ui.shop_55de88"), previewTitle(), "Items " + preview.items().size(), "Mode " + itemListMode, "GUI " + shopGuiJsonFileName));
        if (selected != null) {
            paragraphs.addAll(completeParagraphs(shopItemDisplayName(shopPreviewStack(selected), selected), "x" + selected.count + " / " + previewFullPrice(selected), previewDescription(selected)));
        }
        completeLabels.drawAligned(graphics, font, "preview-summary", paragraphs, x + 10, y + 10, width - 20, height - 20, DrmUiTextColors.primary(), false, false, null, 1.0F);
    }

    /**
     * Fill uses the element's opacity while the border is fully opaque; unparsable colours fall
     * back to fixed values.
     */
    private void drawPreviewElementBase(GuiGraphics graphics, PreviewRect rect, PreviewGuiElement element) {
        int fill = previewColor(element.fill, -1440734164, element.opacity);
        int border = previewColor(element.border, -12959926, 100);
        graphics.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, fill);
        graphics.renderOutline(rect.x, rect.y, rect.w, rect.h, border);
    }

    @Environment(EnvType.CLIENT)
    private record PreviewRect(int x, int y, int w, int h) {
    }

	/** Scaled placement of the shop stage inside a preview area. */
	@Environment(EnvType.CLIENT)
	private record PreviewFrame(int x, int y, int width, int height, double scale) {
        /**
         * Scales element coordinates by the frame scale and adds the frame origin; at scale 0.5 an
         * element at x 100 and 80 wide lands 50 pixels in and 40 wide. Sizes are at least 1.
         */
        PreviewRect rect(PreviewGuiElement element) {
            return new PreviewRect(
                    x + (int) Math.round(element.x * scale),
                    y + (int) Math.round(element.y * scale),
                    Math.max(1, (int) Math.round(element.w * scale)),
                    Math.max(1, (int) Math.round(element.h * scale)));
        }
	}

    /**
     * Full price text for a product.
     */
    private String previewFullPrice(ShopItem item) {
        return previewPriceText(item);
    }

    /**
     * Draws buy products as a label list with a check mark, icon, name, count, stock and price.
     * Rows are counted as 34 pixels, 1 to 8 per page. Page mode lists only the current page,
     * scroll mode lists all products and lets the list scroll. With at least 430 pixels of width
     * the selected row gets two blank lines for static quantity and buy controls.
     */
    private void drawShopPreviewRows(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            boolean pageMode,
            boolean withHeader,
            int mouseX,
            int mouseY
    ) {
        int headerHeight = withHeader ? 24 : 0;
        // With 200 pixels and a 24 pixel header this gives (200 - 24 - 8) / 34 = 4 rows.
        shopPreviewVisibleRows = Math.max(1, Math.min(8, (height - headerHeight - 8) / 34));
        normalizeShopPreviewViewport(items.size(), shopPreviewVisibleRows, pageMode);
        int first = pageMode ? shopPreviewFirstIndex(true, shopPreviewVisibleRows) : 0;
        int end = pageMode
                ? Math.min(items.size(), first + shopPreviewVisibleRows)
                : items.size();
        List<Integer> source = IntStream.range(first, end).boxed().toList();
        if (withHeader) {
            completeText(graphics, "preview-items-header", DochiGameEditorText.translate(
                    "dochi_rpg_maker.runtime.shop.shop_items"
            ), x + 8, y + 4, width - 16, 18, 0xff8db7ff, false);
        }
        int listY = y + headerHeight;
        int listHeight = Math.max(1, height - headerHeight);
        EditorLabelList list = completeList(graphics, "preview-products", source.stream().map(index -> {
            ShopItem item = items.get(index);
            List<net.minecraft.network.chat.Component> text = new ArrayList<>(completeParagraphs(
                    shopItemDisplayName(shopPreviewStack(item), item),
                    "x" + item.count + "  stock " + stockText(item.stock),
                    previewFullPrice(item)
            ));
            if (index == shopPreviewSelectedIndex && width >= 430) text.addAll(completeParagraphs(" ", " "));
            return List.copyOf(text);
        }).toList(), x, listY, width, listHeight, source.indexOf(shopPreviewSelectedIndex), mouseX, mouseY, 46);
        previewItemRows.clear();
        GuiPoseScissor.push(graphics, x, listY, width, listHeight);
        try {
            for (LabelFlowLayout.Cell row : list.visibleRows()) {
                int index = source.get(row.index());
                ShopItem item = items.get(index);
                boolean selected = index == shopPreviewSelectedIndex;
                drawPreviewCheckbox(graphics, row.x() + 6, row.y() + 8, selected);
                net.minecraft.world.item.ItemStack stack = shopPreviewStack(item);
                if (!stack.isEmpty()) {
                    ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 26, row.y() + 7);
                    // The tooltip is set only when the mouse is over the icon and inside the
                    // list's visible area.
                    if (inside(mouseX, mouseY, row.x() + 26, row.y() + 7, 16, 16) && list.contains(mouseX, mouseY)) {
                        shopPreviewTooltipStack = stack;
                    }
                }
                int clippedTop = Math.max(listY, row.y());
                int clippedBottom = Math.min(listY + listHeight, row.y() + row.height());
                if (clippedBottom > clippedTop) {
                    previewItemRows.add(new PreviewItemRow(row.x(), clippedTop, row.width(), clippedBottom - clippedTop, index));
                }
                if (selected && width >= 430) {
                    int controlY = row.y() + row.height() - 24;
                    drawPreviewButton(graphics, row.x() + 50, controlY, 26, 18, "-", false);
                    drawPreviewButton(graphics, row.x() + 82, controlY, 40, 18, "1", false);
                    drawPreviewButton(graphics, row.x() + 128, controlY, 26, 18, "+", false);
                    drawPreviewButton(graphics, row.x() + 160, controlY, 64, 18, DochiGameEditorText.translate(
                            "dochi.editor.labels.buy_7ceca5"
                    ), true);
                }
            }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
        // Rows scroll inside the label list, so the separate preview scrollbar is disabled by
        // zeroing its height.
        shopPreviewScrollbarH = 0;
    }

    /**
     * Shows the selected buy product's name and its description, or its price when there is no
     * description.
     */
    private void drawShopPreviewDescription(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xcc121923);
        graphics.renderOutline(x, y, width, height, 0xff4b5f78);
        ShopItem selected = previewSelectedItem();
        List<net.minecraft.network.chat.Component> text = selected == null
                ? completeParagraphs(DochiGameEditorText.translate("dochi.editor.ui.no_item_selected_bc2fea"))
                : completeParagraphs(shopItemDisplayName(shopPreviewStack(selected), selected),
                firstNonBlank(previewDescription(selected), previewFullPrice(selected)));
        completeLabels.drawAligned(
                graphics,
                font,
                "preview-description",
                text,
                x + 8,
                y + 6,
                width - 16,
                height - 12,
                DrmUiTextColors.primary(),
                false,
                false,
                null,
                1.0F
        );
    }

    /**
     * Page selector with previous and next buttons around a 1-based page number and the total; the
     * total comes from maxShopPreviewPage plus one.
     */
    private void drawShopPreviewPageSelector(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int width, int height) {
        int safeHeight = Math.max(18, height);
        int navWidth = Math.min(28, Math.max(22, width / 5));
        int gap = 2;
        int pageFieldX = x + navWidth + 6;
        int pageFieldWidth = Math.max(28, width - navWidth * 2 - 12);
        addOverlayButtonRect(x + gap, y + Math.max(0, (safeHeight - 20) / 2), navWidth - gap, 20,
                "<", () -> nudgeShopPreview(-1));
        addOverlayButtonRect(x + width - navWidth, y + Math.max(0, (safeHeight - 20) / 2), navWidth - gap, 20,
                ">", () -> nudgeShopPreview(1));
        graphics.fill(pageFieldX, y + Math.max(2, (safeHeight - 20) / 2), pageFieldX + pageFieldWidth,
                y + Math.max(2, (safeHeight - 20) / 2) + 20, 0xcc111820);
        graphics.renderOutline(pageFieldX, y + Math.max(2, (safeHeight - 20) / 2), pageFieldWidth, 20, 0xff9dc5ff);
        String page = String.valueOf(shopPreviewPage + 1);
        graphics.drawString(font, page,
                pageFieldX + Math.max(4, (pageFieldWidth - font.width(page)) / 2),
                y + Math.max(7, safeHeight / 2 - 3), 0xffa7ff70, false);
        String max = "/" + (maxShopPreviewPage(items.size(), Math.max(1, shopPreviewVisibleRows)) + 1);
        graphics.drawString(font, max, Math.min(x + width - 34, pageFieldX + pageFieldWidth + 4),
                y + Math.max(7, safeHeight / 2 - 3), DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
    }

    private void drawShopPreviewSearchBar(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int width, int height) {
        int safeHeight = Math.max(18, height);
        graphics.fill(x, y, x + width, y + safeHeight, 0xcc111820);
        graphics.renderOutline(x, y, width, safeHeight, 0xff9dc5ff);
        completeText(graphics, "preview-search", DochiGameEditorText.translate("dochi.editor.select.search"),
                x + 8, y + 4, width - 16, safeHeight - 8, DrmUiTextColors.secondary(), false);
    }

    /**
     * Static quantity control; none of its parts are clickable.
     */
    private void drawShopPreviewQuantitySelector(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int width, int height) {
        int navWidth = Math.min(28, Math.max(18, width / 5));
        int valueX = x + navWidth + 6;
        int valueWidth = Math.max(28, width - navWidth * 2 - 12);
        drawPreviewButton(graphics, x + 2, y + 4, navWidth - 2, Math.max(14, height - 8), "<", false);
        drawPreviewButton(graphics, valueX, y + 4, valueWidth, Math.max(14, height - 8), "1", false);
        drawPreviewButton(graphics, x + width - navWidth, y + 4, navWidth - 2, Math.max(14, height - 8), ">", false);
    }

    /**
     * Shows the currency icon, name and owned amount. The selected product's effective currency is
     * used when it resolves validly, otherwise the shop currency. Owned amounts come from
     * CobbleDollarsCompat's balance, the inventory value in numismatic units, or
     * previewOwnedCurrency, and are shown with digit grouping.
     */
    private void drawShopPreviewCurrency(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            ShopDocument preview
    ) {
        ShopItem selected = previewSelectedItem();
        ShopCurrencySpec selectedSpec = selected == null ? null : effectiveItemCurrencySpec(selected);
        boolean selectedCurrency = selectedSpec != null && selectedSpec.valid();
        net.minecraft.world.item.ItemStack currencyStack = selectedCurrency ? previewCurrencyStack(selected) : previewCurrencyStack();
        boolean numismatics = selectedCurrency
                ? selectedSpec.kind() == ShopCurrencySpec.Kind.NUMISMATICS
                : "numismatics".equals(currencyMode);
        int iconX = x + 8;
        int iconY = y + Math.max(4, (height - 16) / 2);
        if (!currencyStack.isEmpty()) {
            if (numismatics) {
                NumismaticsMoneyUi.icon(graphics, iconX, iconY, 16);
            } else {
                ItemRenderUtil.renderWithCount(graphics, font, currencyStack, iconX, iconY);
            }
        }
        CurrencyDefinition definition = selectedCurrency
                ? selectedSpec.kind() == ShopCurrencySpec.Kind.CURRENCY ? editorCurrencyDefinitionById(selectedSpec.currencyId()) : null
                : selectedCurrencyDefinition();
        String itemId = selectedCurrency
                ? firstNonBlank(definition == null ? "" : definition.itemIcon(), selectedSpec.itemId(), currency, "minecraft:emerald")
                : firstNonBlank(ShopDocument.string(preview.root(), "currencyItem", ""), currency, "minecraft:emerald");
        String itemNbt = selectedCurrency
                ? firstNonBlank(definition == null ? "" : definition.itemNbt(), selectedSpec.itemNbt())
                : definition == null ? currencyItemNbt : definition.itemNbt();
        boolean cobblePreview = selectedCurrency
                ? selectedSpec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS
                : "cobbledollars".equals(currencyMode);
        if (cobblePreview && currencyStack.isEmpty()) {
            graphics.drawString(font, "CB", iconX, iconY + 4, 0xffa7ff70, false);
        }
        String name = cobblePreview ? "CobbleDollars"
                : selectedCurrency ? previewCurrencyUnit(selected)
                : previewCurrencyName(definition, itemId);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        long owned = cobblePreview
                ? CobbleDollarsCompat.balance(minecraft == null ? null : minecraft.player)
                : previewOwnedCurrency(definition, itemId, itemNbt);
        if (selectedCurrency
                ? selectedSpec.kind() == ShopCurrencySpec.Kind.NUMISMATICS
                : "numismatics".equals(currencyMode)) {
            name = "";
            owned = CurrencySystemInventory.inventoryValue(
                    minecraft == null
                            || minecraft.player == null
                            ? null
                            : minecraft.player.getInventory(),
                    NumismaticsCompat.units()
            );
        }
        String amount = fullAmount(owned) + (cobblePreview ? " CB" : "");
        completeText(graphics, "preview-currency", name + " "
                        + DochiGameEditorText.translate(
                "dochi_rpg_maker.runtime.shop.owned"
        ) + " " + amount,
                x + 30, y + 4, Math.max(1, width - 34), Math.max(1, height - 8), 0xffa7ff70, false);
    }

    /**
     * Up to 9 columns and 4 rows of 18 pixel slots, filled from the start of the player's main
     * inventory list; slots past the list stay empty.
     */
    private void drawShopPreviewInventory(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.player_inventory_92352b"), x + 10,
                y + 8, 0xff8db7ff, false);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Inventory inventory = minecraft == null || minecraft.player == null ? null : minecraft.player.getInventory();
        int columns = Math.min(9, Math.max(1, (width - 20) / 18));
        int rows = Math.min(4, Math.max(1, (height - 28) / 18));
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                int slotX = x + 10 + column * 18;
                int slotY = y + 26 + row * 18;
                graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xcc0b1220);
                graphics.renderOutline(slotX, slotY, 16, 16, 0xff566173);
                if (inventory == null || index >= inventory.items.size()) {
                    continue;
                }
                net.minecraft.world.item.ItemStack stack = inventory.items.get(index);
                if (stack != null && !stack.isEmpty()) {
                    ItemRenderUtil.renderWithCount(graphics, font, stack, slotX, slotY);
                }
            }
        }
    }

    /**
     * Sample transaction list: the selected product with its price, or placeholder text when
     * nothing is selected, followed by a fixed sample entry. The header takes at most a third of
     * the height.
     */
    private void drawShopPreviewTransactionViewer(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height
    ) {
        String header = DochiGameEditorText.translate("dochi.editor.hover.component.shop_transaction_viewer");
        int headerHeight = Math.min(
                Math.max(18, ShopTextLayout.flow(header, width - 20, 1.0F, font::width).height() + 8),
                Math.max(18, height / 3)
        );
        completeText(
                graphics,
                "preview-transaction-header",
                header,
                x + 8,
                y + 4,
                width - 16,
                headerHeight - 4,
                0xff8db7ff,
                false
        );
        ShopItem selected = previewSelectedItem();
        completeList(
                graphics,
                "preview-transaction",
                List.of(
                        completeParagraphs(selected == null ? "Stone x8" : shopItemDisplayName(shopPreviewStack(selected), selected), selected == null ? "80" : previewFullPrice(selected)),
                        completeParagraphs("Bread x3", "Receive 12")
                ),
                x + 4,
                y + headerHeight,
                width - 8,
                Math.max(1, height - headerHeight - 4),
                -1,
                -1,
                -1,
                0
        );
    }

    private void drawPreviewCheckbox(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, boolean checked) {
        DrmUiSkinRenderer.drawClientCheck(graphics, x, y, 14, checked);
    }

    private void drawPreviewButton(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            String label,
            boolean primary
    ) {
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, height, true, primary);
        completeText(
                graphics,
                "preview-button:" + x + ":" + y,
                label,
                x + 3,
                y + 3,
                Math.max(1, width - 6),
                Math.max(1, height - 6),
                primary ? 0xffffffff : DrmUiTextColors.primary(),
                true
        );
    }

    private void drawCenteredPreviewText(
            net.minecraft.client.gui.GuiGraphics graphics,
            String text,
            int x,
            int y,
            int width,
            int height,
            int color
    ) {
        completeText(graphics, "preview-centered:" + x + ":" + y, text, x + 4, y + 4,
                Math.max(1, width - 8), Math.max(1, height - 8), color, true);
    }

    /**
     * Draws the preview scrollbar and stores its geometry for dragging; maxScroll is at least 1 to
     * keep the division safe. For height 100 with 4 of 10 rows visible, the thumb is 40 tall,
     * travels 60, and scroll 3 of 6 puts it 30 pixels down.
     */
    private void drawShopPreviewScrollbar(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            int total,
            int visibleRows
    ) {
        shopPreviewScrollbarX = x;
        shopPreviewScrollbarY = y;
        shopPreviewScrollbarW = width;
        shopPreviewScrollbarH = height;
        shopPreviewScrollbarTotal = total;
        shopPreviewScrollbarVisible = visibleRows;
        int maxScroll = Math.max(1, total - visibleRows);
        int thumbHeight = Math.max(18, (height * visibleRows) / Math.max(1, total));
        int thumbTravel = Math.max(1, height - thumbHeight);
        int thumbY = y + (thumbTravel * clamp(shopPreviewScroll, 0, maxScroll) / maxScroll);
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, width, height, thumbY, thumbHeight, true, shopPreviewScrollbarDragging)) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, 0x66202a36);
        graphics.fill(x, thumbY, x + width, thumbY + thumbHeight,
                shopPreviewScrollbarDragging ? 0xffa7ff70 : 0xff6fa8ff);
    }

    /**
     * A drag starts only when a scrollbar was drawn and has something to scroll; the grab area
     * extends 3 pixels past each side.
     */
    private boolean beginShopPreviewScrollbarDrag(double mouseX, double mouseY) {
        if (shopPreviewScrollbarH <= 0 || shopPreviewScrollbarTotal <= shopPreviewScrollbarVisible) return false;
        if (!inside(mouseX, mouseY, shopPreviewScrollbarX - 3, shopPreviewScrollbarY, shopPreviewScrollbarW + 6, shopPreviewScrollbarH)) return false;
        shopPreviewScrollbarDragging = true;
        updateShopPreviewScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Maps the mouse to a scroll row with the thumb centered on the pointer, then derives the
     * page; with travel 60 and maxScroll 6, a thumb 30 pixels down gives scroll 3.
     */
    private void updateShopPreviewScrollFromMouse(double mouseY) {
        int maxScroll = Math.max(0, shopPreviewScrollbarTotal - shopPreviewScrollbarVisible);
        if (maxScroll <= 0 || shopPreviewScrollbarH <= 0) { shopPreviewScroll = 0; return; }
        int thumbHeight = Math.max(18, (shopPreviewScrollbarH * shopPreviewScrollbarVisible) / Math.max(1, shopPreviewScrollbarTotal));
        int thumbTravel = Math.max(1, shopPreviewScrollbarH - thumbHeight);
        int thumbY = clamp((int) Math.round(mouseY) - shopPreviewScrollbarY - thumbHeight / 2, 0, thumbTravel);
        float ratio = (float) thumbY / thumbTravel;
        shopPreviewScroll = clamp(Math.round(ratio * maxScroll), 0, maxScroll);
        shopPreviewPage = shopPreviewScroll / Math.max(1, shopPreviewScrollbarVisible);
        init();
    }

    /**
     * Rows per page come from the first item-slots element: its height minus 32, divided by 34,
     * kept between 1 and 8. An element 200 tall gives 4 rows.
     */
    private int previewRowsPerPage(PreviewShopGui gui) {
        if (gui != null) {
            for (PreviewGuiElement element : gui.elements) {
                if (element.itemSlots()) {
                    return Math.max(1, Math.min(8, (element.h - 32) / 34));
                }
            }
        }
        return Math.max(1, shopPreviewVisibleRows);
    }

    /**
     * In page mode moves by delta pages, selects the first product of the new page and resets the
     * cached list; in scroll mode the cached label list pages itself.
     */
    private void nudgeShopPreview(int delta) {
        boolean pageMode = "page".equals(ShopDocument.normalizeItemListMode(itemListMode));
        int rows = Math.max(1, shopPreviewVisibleRows);
        if (pageMode) {
            shopPreviewPage = clamp(shopPreviewPage + delta, 0, maxShopPreviewPage(items.size(), rows));
            shopPreviewScroll = shopPreviewPage * rows;
            EditorLabelList complete = completeLists.get("preview-products");
            if (complete != null) complete.reset();
            int first = shopPreviewFirstIndex(pageMode, rows);
            if (!items.isEmpty()) {
                shopPreviewSelectedIndex = clamp(first, 0, items.size() - 1);
                selectedIndex = shopPreviewSelectedIndex;
            }
            init();
            return;
        }
        EditorLabelList list = completeLists.get("preview-products");
        if (list != null) list.page(delta);
    }

    /**
     * Keeps selection, page and scroll within the item count; in page mode the scroll follows the
     * page, in scroll mode the page follows the scroll.
     */
    private void normalizeShopPreviewViewport(int itemCount, int rows, boolean pageMode) {
        int safeRows = Math.max(1, rows);
        shopPreviewSelectedIndex = itemCount <= 0 ? 0 : clamp(shopPreviewSelectedIndex, 0, itemCount - 1);
        if (pageMode) {
            shopPreviewPage = clamp(shopPreviewPage, 0, maxShopPreviewPage(itemCount, safeRows));
            shopPreviewScroll = shopPreviewPage * safeRows;
        } else {
            shopPreviewScroll = clamp(shopPreviewScroll, 0, Math.max(0, itemCount - safeRows));
            shopPreviewPage = shopPreviewScroll / safeRows;
        }
    }

    /**
     * Index of the first listed item: page times rows in page mode, otherwise the scroll row.
     */
    private int shopPreviewFirstIndex(boolean pageMode, int rows) {
        int safeRows = Math.max(1, rows);
        return pageMode ? shopPreviewPage * safeRows : shopPreviewScroll;
    }

    /**
     * Last page index: ceiling of count over rows, minus one, never negative; 10 items at 4 per
     * page give pages 0 to 2.
     */
    private int maxShopPreviewPage(int itemCount, int rows) {
        int safeRows = Math.max(1, rows);
        return Math.max(0, (Math.max(0, itemCount) + safeRows - 1) / safeRows - 1);
    }

    /**
     * Returns the preview's selected buy product after clamping the index into range; null for an
     * empty list.
     */
    private ShopItem previewSelectedItem() {
        if (items.isEmpty()) return null;
        shopPreviewSelectedIndex = clamp(shopPreviewSelectedIndex, 0, items.size() - 1);
        return items.get(shopPreviewSelectedIndex);
    }

    /**
     * Title, translated when it is a key, then the shop id, then a fixed fallback.
     */
    private String previewTitle() {
        return firstNonBlank(DochiGameEditorText.translateIfKey(title, titleTranslationKey), shopId, "NPC Shop");
    }

    private String previewDescription(ShopItem item) {
        if (item == null) return "";
        // The inline description wins over the key; it is translated when flagged or when it looks
        // like a key.
        String description = firstNonBlank(item.description, item.descriptionKey);
        return DochiGameEditorText.translateIfKey(description, item.descriptionTranslationKey
                || DochiGameEditorText.looksLikeTranslationKey(description));
    }

    private static String previewElementText(PreviewGuiElement element, String fallback) {
        if (element == null) return fallback == null ? "" : fallback.trim();
        return firstNonBlank(DochiGameEditorText.translateIfKey(element.text, element.textTranslationKey), fallback);
    }

    /**
     * Loads the GUI named in shopDefaultGui from disk, falling back to the bundled default, and
     * reads its elements for the current buy or sell mode.
     */
    private PreviewShopGui loadPreviewShopGui(ShopDocument preview) {
        JsonObject gui = ShopDocument.object(preview.root(), "shopDefaultGui");
        JsonObject json = loadPreviewGuiJsonFile(gui);
        if (json == null) json = loadBundledShopGui();
        return PreviewShopGui.fromJson(json, itemEditMode);
    }

    /**
     * guiJsonPath wins over guiJsonFileName; the first candidate file that parses and has an
     * elements member is used, and a blank name means no file layout.
     */
    private JsonObject loadPreviewGuiJsonFile(JsonObject gui) {
        String raw = firstNonBlank(ShopDocument.string(gui, "guiJsonPath", ""), ShopDocument.string(gui, "guiJsonFileName", ""));
        if (raw.isBlank()) {
            return null;
        }
        for (Path candidate : guiFileCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                if (parsed != null && parsed.has("elements")) {
                    return parsed;
                }
            } catch (IOException | RuntimeException ignored) {
                // Try the next candidate.
            }
        }
        return null;
    }

    /**
     * Candidate files in search order: the name as an absolute path, then resolved under the game
     * folder, the editor root and the GUI folder, then with display prefixes stripped, and last
     * under a fixed data folder below the game directory. Names get a .json ending first.
     */
    private List<Path> guiFileCandidates(String raw) {
        List<Path> candidates = new ArrayList<Path>();
        String clean = ensureJson(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }

        Path direct = DochiSafePaths.absolute(clean);
        if (direct != null) candidates.add(direct);

        Path root = gameDirectory();
        String stripped = stripGuiPrefix(clean);
        DochiSafePaths.addResolved(candidates, root, clean);
        DochiSafePaths.addResolved(candidates, DochiEditorPaths.editorRoot(root), clean);
        DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), clean);

        // The older default file name is also tried under its current name.
        if ("shop_gui_default.json".equalsIgnoreCase(stripped)) {
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), "default_shop_gui.json");
        }
        if (!stripped.equals(clean)) {
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.editorRoot(root), stripped);
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), stripped);
        }
        DochiSafePaths.addResolved(candidates, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return candidates;
    }

    /**
     * Bundled default layout from the classpath; null when absent, unreadable or lacking elements.
     */
    private JsonObject loadBundledShopGui() {
        try (InputStream stream = bundledGuiStream("default_shop_gui.json", "shop_gui_default.json")) {
            if (stream == null) {
                return null;
            }
            JsonObject parsed = GSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            return parsed != null && parsed.has("elements") ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the first resource found under dce_core_defaults/gui for the given names, skipping
     * blank names; the caller closes the stream.
     */
    private static InputStream bundledGuiStream(String... fileNames) {
        ClassLoader loader = NpcShopEditorScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("dce_core_defaults/gui/" + fileName);
            if (stream != null) return stream;
        }
        return null;
    }

    /**
     * Icon stack for the shop currency: a fixed coin item in numismatics mode, nothing in
     * cobbledollars mode, otherwise the definition's icon and NBT with the shop's own item and NBT
     * as fallback.
     */
    private ItemStack previewCurrencyStack() {
        if ("numismatics".equals(currencyMode)) {
            return ShopItemFactory.currencyStack("numismatics:spur", "");
        }
        if ("cobbledollars".equals(currencyMode)) {
            return ItemStack.EMPTY;
        }

        CurrencyDefinition definition = selectedCurrencyDefinition();
        String fallback = sanitizeResource(firstNonBlank(currency, "minecraft:emerald"));
        String itemId = definition == null ? fallback : firstNonBlank(definition.itemIcon(), fallback);
        String itemNbt = definition == null ? currencyItemNbt : firstNonBlank(definition.itemNbt(), currencyItemNbt);
        ItemStack stack = stackFromItemId(itemId);
        return stackWithNbt(stack, itemNbt);
    }

    /**
     * Icon stack for a product's effective currency; a matching currency definition's icon and NBT
     * win over the spec's own item.
     */
    private ItemStack previewCurrencyStack(ShopItem item) {
        if (effectiveItemCurrencySpec(item).kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
            return ShopItemFactory.currencyStack("numismatics:spur", "");
        }
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return ItemStack.EMPTY;
        }
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(spec.currencyId())
                : spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt()) : null;
        String itemId = definition == null ? spec.itemId() : firstNonBlank(definition.itemIcon(), spec.itemId());
        String itemNbt = definition == null ? spec.itemNbt() : firstNonBlank(definition.itemNbt(), spec.itemNbt());
        return stackWithNbt(stackFromItemId(itemId), itemNbt);
    }

    private boolean previewUsesCobbleDollars(ShopItem item) {
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        return spec != null && spec.valid() && spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS;
    }

    /**
     * Price with digit grouping, plus a CB suffix when the product pays in the COBBLEDOLLARS kind.
     */
    private String previewPriceText(ShopItem item) {
        String amount = fullAmount(item == null ? 0L : item.price);
        return previewUsesCobbleDollars(item) ? amount + " CB" : amount;
    }

    /**
     * Unit name of a product's currency, tried in order: a currency system's unit, a fixed name
     * for numismatics, CB, a definition's display name, then the item's display name.
     */
    private String previewCurrencyUnit(ShopItem item) {
        CurrencyDefinition systemDefinition = editorCurrencyDefinitionById(effectiveItemCurrencySpec(item).currencyId());
        if (systemDefinition != null && systemDefinition.isCurrencySystem()) {
            return CurrencySystemDefinition.unitName(systemDefinition);
        }
        if (effectiveItemCurrencySpec(item).kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
            return "Create: Numismatics";
        }
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return shopEditorText("shop_currency.label", "Shop Currency");
        }
        if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) return "CB";
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(spec.currencyId())
                : spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt()) : null;
        if (definition != null) {
            return firstNonBlank(currencyDisplayName(definition), definition.id(), shopEditorText("shop_currency.label", "Shop Currency"));
        }
        return displayName(previewCurrencyStack(item), firstNonBlank(spec.itemId(), shopEditorText("shop_currency.label", "Shop Currency")));
    }

    /**
     * Unit name of the shop currency, chosen from the shop mode.
     */
    private String previewRootCurrencyUnit() {
        if ("numismatics".equals(currencyMode)) {
            return "Create: Numismatics";
        }
        if ("cobbledollars".equals(currencyMode)) {
            return "CB";
        }
        CurrencyDefinition definition = selectedCurrencyDefinition();
        String itemId = firstNonBlank(currency, "minecraft:emerald");
        return previewCurrencyName(definition, itemId);
    }

    /**
     * Name for a currency: a system's unit, else a definition found directly or by icon item, else
     * the item's display name.
     */
    private String previewCurrencyName(CurrencyDefinition definition, String itemId) {
        if (definition != null && definition.isCurrencySystem()) {
            return CurrencySystemDefinition.unitName(definition);
        }
        if (definition == null) {
            definition = CurrencyHudOverlay.definitionForItemIcon(itemId, currencyItemNbt);
        }
        if (definition != null) {
            return firstNonBlank(currencyDisplayName(definition), definition.id(), itemId);
        }
        return displayName(stackWithNbt(stackFromItemId(itemId), currencyItemNbt), itemId);
    }

    /**
     * Translated name, or the id when the name is blank.
     */
    private static String currencyDisplayName(CurrencyDefinition definition) {
        if (definition == null) {
            return "";
        }
        String translatedName = DochiGameEditorText.translateIfKey(definition.name(), definition.nameTranslationKey());
        return firstNonBlank(translatedName, definition.id());
    }

    /**
     * Product name, translated when it is a key; a blank name falls back to the stack's display
     * name or the item id.
     */
    private static String shopItemDisplayName(ItemStack stack, ShopItem item) {
        if (item == null) {
            return displayName(stack, "");
        }
        String translatedName = DochiGameEditorText.translateIfKey(item.name, item.nameTranslationKey);
        return translatedName.isBlank() ? displayName(stack, item.itemId) : translatedName;
    }

    /**
     * Amount of a currency the player owns. Currency systems count inventory value in their units,
     * other definitions read the HUD balance snapshot, and plain items count matching stacks in
     * the main inventory and offhand, comparing NBT only when the currency has NBT.
     */
    private long previewOwnedCurrency(CurrencyDefinition definition, String itemId, String itemNbt) {
        if (definition != null && definition.isCurrencySystem()) {
            Minecraft mc = Minecraft.getInstance();
            return CurrencySystemInventory.inventoryValue(
                    mc != null && mc.player != null ? mc.player.getInventory() : null,
                    CurrencySystemDefinition.units(definition)
            );
        }
        if (definition != null) {
            return CurrencyHudOverlay.snapshot().getOrDefault(definition.id(), 0L);
        }
        ItemStack prototype = ShopItemFactory.currencyStack(itemId, itemNbt);
        Minecraft minecraft = Minecraft.getInstance();
        if (prototype.isEmpty() || minecraft == null || minecraft.player == null) {
            return 0L;
        }
        long count = 0L;
        boolean matchNbt = itemNbt != null && !itemNbt.isBlank();
        Inventory inventory = minecraft.player.getInventory();
        // Main inventory slots, then the offhand.
        for (ItemStack stack : inventory.items) {
            if (ShopInventoryService.matchesItemCurrency(stack, prototype, matchNbt)) {
                count += stack.getCount();
            }
        }
        for (ItemStack stack : inventory.offhand) {
            if (ShopInventoryService.matchesItemCurrency(stack, prototype, matchNbt)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Preview stack of a product with its count (1 to 64) and NBT applied.
     */
    private ItemStack shopPreviewStack(ShopItem item) {
        if (item == null) {
            return ItemStack.EMPTY;
        }
        return stackWithNbt(stackFromItemId(item.itemId, item.count), item.nbt);
    }

    /**
     * Appends .json unless the name already ends with it in any letter case; blank stays blank.
     */
    private static String ensureJson(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return clean;
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    /**
     * Removes leading ./ parts, then a config/dochi_rpg_maker/ or dochi_rpg_maker/ prefix, then a
     * gui/ prefix, so display paths can be resolved against the editor folders.
     */
    private static String stripGuiPrefix(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("./")) clean = clean.substring(2);
        String displayPrefix = "config/dochi_rpg_maker/";
        if (clean.startsWith(displayPrefix)) clean = clean.substring(displayPrefix.length());
        String legacyPrefix = "dochi_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) clean = clean.substring(legacyPrefix.length());
        if (clean.startsWith("gui/")) clean = clean.substring("gui/".length());
        return clean;
    }

    /**
     * Translation with fallback: blank keys, unknown keys and translations equal to the key all
     * give the trimmed fallback.
     */
    private static String translateOrFallback(String key, String fallback) {
        String cleanKey = key == null ? "" : key.trim();
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (cleanKey.isBlank()) return cleanFallback;
        if (!I18n.exists(cleanKey)) return cleanFallback;
        String value = I18n.get(cleanKey, new Object[0]);
        return !value.isBlank() && !value.equals(cleanKey) ? value : cleanFallback;
    }

    /**
     * Negative amounts show as 0; 1234567 becomes 1,234,567.
     */
    private static String fullAmount(long amount) {
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }

    /**
     * Parses a 6 digit hex colour, with or without #, and adds alpha from a 0 to 100 percentage;
     * 74 percent becomes alpha round(188.7) = 189. Any other text returns the fallback.
     */
    private static int previewColor(String hex, int fallback, int alphaPercent) {
        String clean = hex == null ? "" : hex.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        if (clean.length() != 6) return fallback;
        try {
            int rgb = Integer.parseInt(clean, 16) & 0xFFFFFF;
            int alpha = clamp(Math.round(255f * clamp(alphaPercent, 0, 100) / 100f), 0, 255);
            return (alpha << 24) | rgb;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private boolean editingSellItems() {
        return "sell".equals(itemEditMode);
    }

    /**
     * The list, the selection and the edit form all follow itemEditMode.
     */
    private List<ShopItem> activeItems() {
        return editingSellItems() ? sellItems : items;
    }

    private int activeSelectedIndex() {
        return editingSellItems() ? selectedSellIndex : selectedIndex;
    }

    /**
     * Moving to another product clears the cost clipboard focus and scrolls the form back to the
     * top; selecting the same index again changes neither.
     */
    private void setActiveSelectedIndex(int index) {
        int previous = editingSellItems() ? selectedSellIndex : selectedIndex;
        if (editingSellItems()) {
            selectedSellIndex = index;
        } else {
            selectedIndex = index;
        }
        if (previous != index) {
            clipboardCostsFocus = false;
            itemDetailsScroll = 0;
        }
    }

    /**
     * Switches between the buy and sell lists after syncing fields, resets both scroll positions
     * and brings the new list's selection into view.
     */
    private void toggleItemEditMode() {
        syncFields();
        itemEditMode = editingSellItems() ? "buy" : "sell";
        itemListScroll = 0;
        itemDetailsScroll = 0;
        ensureSelectedItemVisible();
        showStatus(editingSellItems() ? "Editing NPC sell item prices." : "Editing NPC buy items.");
        init();
    }

    /**
     * Row height from the product name wrapped at 166 pixels: 9 pixels per line plus 26, at least
     * 36; a two-line name gives 44.
     */
    private int productRowHeight(ShopItem item) {
        int size = font.split(DochiGameEditorText.literal(shopItemDisplayName(shopPreviewStack(item), item)), 166).size();
        return Math.max(36, size * 9 + 26);
    }

    /**
     * Draws products from itemListScroll downwards, stopping at the first row that would overflow
     * unless it is the first, so at least one row always shows. Each drawn row adds a hit
     * rectangle cut at the list bottom; the drop marker and scrollbar come last.
     */
    private void drawItemRows(GuiGraphics graphics, int x, int y, int width, int height) {
        List<ShopItem> source = activeItems();
        int visible = visibleShopItemRows();
        itemListScroll = clamp(itemListScroll, 0, Math.max(0, source.size() - visible));
        int yy = y + 4;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (int index = itemListScroll; index < source.size(); index++) {
                ShopItem item = source.get(index);
                int rh = productRowHeight(item);
                if (yy + rh > y + height && index > itemListScroll) break;
                boolean selected = index == activeSelectedIndex();
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, x + 4, yy, width - 16, rh - 4, selected, false)) {
                    graphics.fill(x + 4, yy, x + width - 12, yy + rh - 4, selected ? 0xFF233758 : 0xFF202A34);
                }
                ItemStack stack = shopPreviewStack(item);
                ItemRenderUtil.renderWithCount(graphics, font, stack, x + 8, yy + 6);
                String name = shopItemDisplayName(stack, item);
                graphics.drawWordWrap(font, DochiGameEditorText.literal(name), x + 30, yy + 6, 166, selected ? 0xFFFFFFFF : DrmUiTextColors.primary());
                String detail = ui("quantity") + ": " + item.count;
                graphics.drawString(font, detail, x + 30, yy + rh - 17, DrmUiTextColors.secondary(), false);
                itemRows.add(new ItemRow(x + 4, yy, width - 16, Math.min(rh - 4, y + height - yy), index));
                yy += rh;
            }
        } finally {
            disableEditorScissor(graphics);
        }
        drawShopItemDropMarker(graphics, x + 4, y + 4, width - 16, visible);
        drawShopItemScrollbar(graphics, x + width - 6, y + 4, 6, height - 8, source.size(), visible);
    }

    /**
     * Starts a drag from a clamped index; an empty list cancels instead.
     */
    private void startShopItemDrag(int index, double mouseY) {
        List<ShopItem> activeItems = activeItems();
        if (activeItems.isEmpty()) {
            resetShopItemDrag();
            return;
        }
        draggingShopItem = true;
        draggedShopItemIndex = clamp(index, 0, activeItems.size() - 1);
        shopItemDropIndex = draggedShopItemIndex;
        updateShopItemDropIndex(mouseY);
    }

    /**
     * Starts at the first visible row and moves past every row whose midpoint the pointer has
     * passed. With rows 40 tall from y 128, a pointer at y 175 passes row 0's midpoint at 148 but
     * not row 1's at 188, so the drop goes before row 1.
     */
    private void updateShopItemDropIndex(double mouseY) {
        if (!draggingShopItem) {
            shopItemDropIndex = -1;
            return;
        }
        // Drop after the last row whose vertical midpoint lies above the mouse.
        shopItemDropIndex = itemListScroll;
        for (ItemRow row : itemRows) {
            if (mouseY >= row.y + row.height / 2.0) {
                shopItemDropIndex = row.index + 1;
            }
        }
    }

    /**
     * Applies a drop. The drop index is a slot in the list before removal, so moving down needs
     * one less once the item is taken out: moving item 1 to slot 4 in a five-item list removes it
     * and inserts at 3, right after the old item 3. Dropping into its own slot only reselects it.
     */
    private void finishShopItemDrag() {
        int source = draggedShopItemIndex;
        int target = shopItemDropIndex;
        resetShopItemDrag();
        List<ShopItem> activeItems = activeItems();
        if (source < 0 || source >= activeItems.size() || target < 0) {
            return;
        }
        int insertIndex = target > source ? target - 1 : target;
        insertIndex = clamp(insertIndex, 0, activeItems.size());
        if (insertIndex == source) {
            setActiveSelectedIndex(source);
            return;
        }
        ShopItem moved = activeItems.remove(source);
        insertIndex = clamp(insertIndex, 0, activeItems.size());
        activeItems.add(insertIndex, moved);
        setActiveSelectedIndex(insertIndex);
        showStatus("Moved shop item to #" + (insertIndex + 1) + ".");
        init();
    }

    private void resetShopItemDrag() {
        draggingShopItem = false;
        draggedShopItemIndex = -1;
        shopItemDropIndex = -1;
    }

    /**
     * The marker sits at the bottom edge of the last drawn row before the drop slot, or at the
     * list top.
     */
    private void drawShopItemDropMarker(GuiGraphics graphics, int x, int y, int width, int visible) {
        if (!draggingShopItem || shopItemDropIndex < 0) return;
        int yy = y;
        for (ItemRow row : itemRows) {
            if (row.index >= shopItemDropIndex) break;
            yy = row.y + row.height;
        }
        EditorListDragUi.drawInsertionMarker(graphics, x, yy, width);
    }

    private int shopItemListX() {
        return 24;
    }

    private int shopItemListY() {
        return 124;
    }

    private int shopItemListContentY() {
        return shopItemListY() + shopItemListPaddingTop();
    }

    private int shopItemListHeight() {
        return editorHeight() - 154;
    }

    private int shopItemListContentHeight() {
        return Math.max(1, shopItemListHeight() - shopItemListPaddingTop() - shopItemListPaddingBottom());
    }

    private int shopItemListWidth() {
        return 224;
    }

    private int shopItemListPaddingLeft() {
        return 4;
    }

    private int shopItemListPaddingRight() {
        return 4;
    }

    private int shopItemListPaddingTop() {
        return 4;
    }

    private int shopItemListPaddingBottom() {
        return 4;
    }

    private int shopItemRowStep() {
        return 34;
    }

    /**
     * Counts rows that fit in the list's content height from the current scroll, using each row's
     * own height; at least one even when the first row is taller than the space.
     */
    private int visibleShopItemRows() {
        int h = 0;
        int n = 0;
        List<ShopItem> source = activeItems();
        for (int i = Math.min(itemListScroll, Math.max(0, source.size() - 1)); i < source.size(); i++) {
            int rh = productRowHeight(source.get(i));
            if (h + rh > shopItemListContentHeight() && n > 0) break;
            h += rh;
            n++;
        }
        return Math.max(1, n);
    }

    /**
     * Clamps the selection and moves the scroll so it is among the visible rows, then keeps the
     * scroll in range.
     */
    private void ensureSelectedItemVisible() {
        int visible = visibleShopItemRows();
        List<ShopItem> activeItems = activeItems();
        int maxScroll = Math.max(0, activeItems.size() - visible);
        if (activeItems.isEmpty()) {
            itemListScroll = 0;
            return;
        }
        int selected = clamp(activeSelectedIndex(), 0, activeItems.size() - 1);
        setActiveSelectedIndex(selected);
        if (selected < itemListScroll) itemListScroll = selected;
        else if (selected >= itemListScroll + visible) itemListScroll = selected - visible + 1;
        itemListScroll = clamp(itemListScroll, 0, maxScroll);
    }

    /**
     * The scrollbar hit area is 12 pixels wide at the list's right edge and exists only when items
     * overflow.
     */
    private boolean shopItemScrollbarContains(double mouseX, double mouseY) {
        int visible = visibleShopItemRows();
        return activeItems().size() > visible
                && inside(mouseX, mouseY, shopItemListX() + shopItemListWidth() - 10, shopItemListContentY(), 12, shopItemListContentHeight());
    }

    /**
     * Maps the mouse to a first row with the thumb centered under it; thumb height is proportional
     * to visible over total rows but at least 18.
     */
    private void updateItemListScrollFromMouse(double mouseY) {
        int visible = visibleShopItemRows();
        List<ShopItem> activeItems = activeItems();
        int maxScroll = Math.max(0, activeItems.size() - visible);
        if (maxScroll <= 0) {
            itemListScroll = 0;
            return;
        }
        int trackY = shopItemListContentY();
        int trackH = shopItemListContentHeight();
        int thumbH = Math.max(18, trackH * visible / Math.max(1, activeItems.size()));
        int travel = Math.max(1, trackH - thumbH);
        float relative = (float) clamp((int) Math.round(mouseY) - trackY - thumbH / 2, 0, travel) / travel;
        itemListScroll = clamp(Math.round(relative * maxScroll), 0, maxScroll);
    }
    /**
     * Proportional thumb; nothing is drawn when every row fits.
     */
    private void drawShopItemScrollbar(GuiGraphics graphics, int x, int y, int width, int height, int total, int visible) {
        if (total <= visible || visible <= 0) {
            return;
        }
        int max = Math.max(1, total - visible);
        int thumb = Math.max(18, height * visible / Math.max(1, total));
        int travel = Math.max(1, height - thumb);
        int thumbY = y + travel * clamp(itemListScroll, 0, max) / max;
        if (DrmUiSkinRenderer.drawClientScrollbar(
                graphics,
                x,
                y,
                width,
                height,
                thumbY,
                thumb,
                true,
                itemListScrollbarDragging)) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, 0x66202A36);
        graphics.fill(x, thumbY, x + width, thumbY + thumb, itemListScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    /**
     * Draws the 104 pixel tall inventory panel, recording a hit rectangle per slot, and returns
     * the hovered stack; without a player it draws nothing and returns EMPTY.
     */
    private ItemStack drawPlayerInventoryPanel(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return ItemStack.EMPTY;
        }
        int panelW = Math.max(184, width);
        int panelH = 104;
        drawPanel(graphics, x, y, panelW, panelH);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.player_inventory_92352b"), x + 10, y + 10, 0x8DB7FF, false);
        Inventory inventory = client.player.getInventory();
        ItemStack focused = ItemStack.EMPTY;
        int slotX0 = x + 10;
        int slotY0 = y + 28;
        // Only the first 36 entries of items are shown, laid out 9 per row; a shorter list
        // draws fewer slots.
        for (int slot = 0; slot < 36 && slot < inventory.items.size(); slot++) {
            int col = slot % 9;
            int row = slot / 9;
            int slotX = slotX0 + col * 18;
            int slotY = slotY0 + row * 18;
            boolean selected = inside(mouseX, mouseY, slotX, slotY, 18, 18);
            if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, slotX, slotY, 18, 18)) {
                graphics.fill(slotX, slotY, slotX + 18, slotY + 18, selected ? 0xCC243650 : 0xAA121923);
                graphics.renderOutline(slotX, slotY, 18, 18, selected ? 0xFFA7FF70 : 0xFF3A3F4A);
            }
            ItemStack stack = inventory.items.get(slot);
            if (stack != null && !stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, this.font, stack, slotX + 1, slotY + 1);
                if (selected) {
                    // The hovered non-empty stack is returned; an empty or hovered-empty slot
                    // leaves the result as EMPTY.
                    focused = stack;
                }
            }
            inventorySlots.add(new InventorySlotHit(slotX, slotY, 18, 18, slot));
        }
        return focused;
    }

    /**
     * Starts a panel drag only inside the last drawn panel; the grab offset keeps the panel from
     * jumping to the pointer.
     */
    private boolean startInventoryPanelDrag(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, renderedInventoryPanelX, renderedInventoryPanelY, renderedInventoryPanelW, renderedInventoryPanelH)) {
            return false;
        }
        draggingInventoryPanel = true;
        inventoryDragOffsetX = (int) Math.round(mouseX) - renderedInventoryPanelX;
        inventoryDragOffsetY = (int) Math.round(mouseY) - renderedInventoryPanelY;
        inventoryPanelX = renderedInventoryPanelX;
        inventoryPanelY = renderedInventoryPanelY;
        return true;
    }

    /**
     * Stack at a main inventory index; EMPTY when out of range or without a player.
     */
    private ItemStack inventoryStackAt(int index) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return ItemStack.EMPTY;
        }
        Inventory inventory = client.player.getInventory();
        if (index < 0 || index >= inventory.items.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = inventory.items.get(index);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * Appends a stone product, priced 10 when buying or 0 when selling, with stock -1 (unlimited),
     * selects it and reopens the screen through reopenSelf instead of init. A sync failure is
     * reported but does not stop the add.
     */
    private void addItem() {
        try {
            syncFields();
        } catch (RuntimeException e) {
            showStatus("Kept existing shop fields while adding item.");
        }
        List<ShopItem> items = activeItems();
        if (editingSellItems()) {
            items.add(new ShopItem("minecraft:stone", 1, 0, -1, ""));
        } else {
            items.add(new ShopItem("minecraft:stone", 1, 10, -1, ""));
        }
        setActiveSelectedIndex(items.size() - 1);
        ensureSelectedItemVisible();
        reopenSelf();
    }

    /**
     * Copies a clicked inventory stack into the selected product: item id and NBT always, and the
     * stack's count (1 to 64) for buy products only; sell products keep their own count.
     */
    private void applyInventorySlot(int slotIndex) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return;
        }
        Inventory inventory = client.player.getInventory();
        if (slotIndex < 0 || slotIndex >= inventory.items.size()) {
            return;
        }
        ItemStack stack = inventory.items.get(slotIndex);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        syncFields();
        ShopItem item = selectedItem();
        if (item == null) {
            showStatus("Add a shop item first.");
            return;
        }
        ResourceLocation id = DochiRegistryUtil.itemId(stack.getItem());
        if (id == null) {
            return;
        }
        item.itemId = id.toString();
        item.count = editingSellItems() ? clamp(item.count <= 0 ? 1 : item.count, 1, 64) : clamp(stack.getCount(), 1, 64);
        item.nbt = nbtString(stack);
        if (editingSellItems()) {
            showStatus("Selected sell item: " + item.itemId);
        } else {
            showStatus("Selected inventory item: " + item.itemId);
        }
        init();
    }

    /**
     * Handles copy and paste shortcuts. Cost rows are copied or pasted while the barter editor is
     * open, or while the cost list has focus on a product with required items; otherwise the
     * selected product is copied or pasted products are appended. Returns false when the key is
     * not such a shortcut or the close confirm is open.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if (!EditorListClipboard.shortcut(this, key, modifiers) || closeConfirmOpen) {
            return false;
        }
        // Costs are used in the barter editor or when a required-items list has focus.
        boolean costClipboard = barterOpen || !shopOverlayOpen() && clipboardCostsFocus
                && selectedItem() != null && ShopBarterCosts.enabled(selectedItem().source);
        if (!costClipboard) {
            if (shopOverlayOpen()) {
                return false;
            }
            syncFields();
            if (key == GLFW.GLFW_KEY_C) {
                ShopItem item = selectedItem();
                if (item != null) {
                    // Products travel through the clipboard as Gson trees of ShopItem; pasted
                    // items pass through copy(), which drops their product id so toJson assigns
                    // unique ones.
                    EditorListClipboard.copy("shop.products", List.of(GSON.toJsonTree(item.copy())));
                }
            } else {
                for (JsonElement element : EditorListClipboard.read("shop.products")) {
                    activeItems().add(GSON.fromJson(element, ShopItem.class).copy());
                }
                setActiveSelectedIndex(Math.max(0, activeItems().size() - 1));
                ensureSelectedItemVisible();
                init();
            }
            return true;
        }
        if (barterOpen) {
            syncBarterFields();
        } else {
            syncFields();
        }
        // An invalid draft blocks cost copy and paste, but the key is still consumed.
        if (!validateRequiredItemDraft(true)) {
            return true;
        }
        if (key == GLFW.GLFW_KEY_C) {
            List<JsonElement> selected = new ArrayList<>();
            for (JsonElement element : barterDraft) {
                if (barterChecked.contains(element)) {
                    selected.add(element);
                }
            }
            EditorListClipboard.copy("shop.costs", selected);
        } else {
            for (JsonElement element : EditorListClipboard.read("shop.costs")) {
                // Pasting stops at 8 rows, and pasted rows arrive checked.
                if (barterDraft.size() >= 8) {
                    break;
                }
                barterDraft.add(element);
                barterChecked.add(element.getAsJsonObject());
            }
            init();
        }
        return true;
    }

    /**
     * Appends a copy of the selected product without its product id and selects it.
     */
    private void duplicateItem() {
        syncFields();
        ShopItem item = selectedItem();
        if (item == null) {
            return;
        }
        activeItems().add(item.copy());
        setActiveSelectedIndex(activeItems().size() - 1);
        ensureSelectedItemVisible();
        init();
    }

    /**
     * Removes the selected product and clamps the selection; deleting the last of five products
     * moves the selection to index 3.
     */
    private void deleteItem() {
        List<ShopItem> items = activeItems();
        if (items.isEmpty()) {
            return;
        }
        syncFields();
        items.remove(clamp(activeSelectedIndex(), 0, items.size() - 1));
        setActiveSelectedIndex(clamp(activeSelectedIndex(), 0, items.size() - 1));
        itemDetailsScroll = 0;
        ensureSelectedItemVisible();
        init();
    }

    /**
     * Returns the selected product of the active list after clamping the index; a clamp that
     * changes the index also resets the form scroll through setActiveSelectedIndex.
     */
    private ShopItem selectedItem() {
        List<ShopItem> items = activeItems();
        if (items.isEmpty()) {
            return null;
        }
        int selected = clamp(activeSelectedIndex(), 0, items.size() - 1);
        setActiveSelectedIndex(selected);
        return items.get(selected);
    }

    /**
     * Flips between default and custom; choosing default also resets the file name.
     */
    private void toggleShopGuiSource() {
        syncFields();
        shopGuiSource = "custom".equals(shopGuiSource) ? "default" : "custom";
        if ("default".equals(shopGuiSource)) {
            shopGuiJsonFileName = "default_shop_gui.json";
        }
        showStatus("Shop GUI source: " + shopGuiSource);
        init();
    }

    /**
     * Opens the GUI picker and requests the file list; the preselection uses the list held right
     * now, and the arriving reply clamps it.
     */
    private void openShopGuiPicker() {
        syncFields();
        refreshShopGuiFiles();
        shopGuiPickerOpen = true;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        shopGuiScroll = 0;
        shopGuiSearch = "";
        shopGuiIndex = indexOfShopGuiFile(shopGuiJsonFileName);
        init();
    }

    /**
     * Opens an inline dropdown of currency modes under the last clicked button. Options skip
     * INHERIT for the shop, COBBLEDOLLARS when its compat is not installed, and NUMISMATICS unless
     * installed or already in use. The product menu adds a required-items entry after INHERIT and
     * the shop menu an individual required-items entry after ITEM. Sell products and an empty
     * selection open nothing.
     */
    private void openCurrencyModeFlyout(String target) {
        syncFields();
        final String safeTarget = "item".equals(target) ? "item" : "shop";
        if ("item".equals(safeTarget) && (editingSellItems() || selectedItem() == null)) {
            return;
        }
        currencyModeFlyoutTarget = safeTarget;
        currencyModeFlyoutOpen = false;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopGuiPickerOpen = false;
        shopPreviewOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        clearDeleteConfirm();
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        for (ShopCurrencySpec.Mode mode : List.of(
                ShopCurrencySpec.Mode.INHERIT,
                ShopCurrencySpec.Mode.ITEM,
                ShopCurrencySpec.Mode.CURRENCY,
                ShopCurrencySpec.Mode.COBBLEDOLLARS,
                ShopCurrencySpec.Mode.CURRENCY_SYSTEM,
                ShopCurrencySpec.Mode.NUMISMATICS)) {
            if (mode == ShopCurrencySpec.Mode.NUMISMATICS
                    && !NumismaticsCompat.isInstalled()
                    && currentCurrencyModeForFlyout() != ShopCurrencySpec.Mode.NUMISMATICS) {
                continue;
            }
            if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS && !CobbleDollarsCompat.isInstalled()) {
                continue;
            }
            if ("shop".equals(safeTarget) && mode == ShopCurrencySpec.Mode.INHERIT) {
                continue;
            }
            String key = ("item".equals(safeTarget) ? "item_currency.mode." : "shop_currency.mode.")
                    + mode.name().toLowerCase(Locale.ROOT);
            options.add(new EditorInlineDropdown.Option(mode.name(),
                    "shop".equals(safeTarget) && mode == ShopCurrencySpec.Mode.ITEM
                            ? ui("same_required_items")
                            : shopEditorText(key, mode.name())));
            if ("item".equals(safeTarget) && mode == ShopCurrencySpec.Mode.INHERIT) {
                options.add(new EditorInlineDropdown.Option("required", ui("required_items")));
            }
            if ("shop".equals(safeTarget) && mode == ShopCurrencySpec.Mode.ITEM) {
                options.add(new EditorInlineDropdown.Option("individual", ui("individual_required_items")));
            }
        }
        // A product with required items shows that entry as current.
        String selectedKey = "item".equals(safeTarget) && ShopBarterCosts.enabled(selectedItem().source)
                ? "required"
                : currentCurrencyModeForFlyout().name();
        EditorDropdownLayer.open(this, font, currencyModeAnchor, options, selectedKey, editorWidth(), editorHeight(), renderScale(), id -> {
            currencyModeFlyoutTarget = safeTarget;
            if ("individual".equals(id)) {
                openIndividualRequiredItems();
            } else if ("required".equals(id)) {
                openBarterEditor();
            } else {
                selectCurrencyMode(ShopCurrencySpec.Mode.valueOf(id));
            }
        });
    }

    /**
     * Applies the chosen mode to the product or the shop, then closes the flyout. For a product
     * the requiredItems list is removed first, so the currency choice takes over from the barter
     * list.
     */
    private void selectCurrencyMode(ShopCurrencySpec.Mode mode) {
        syncFields();
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS && !CobbleDollarsCompat.isInstalled()) {
            currencyModeFlyoutOpen = false;
            currencyModeFlyoutTarget = "shop";
            init();
            return;
        }
        if ("item".equals(currencyModeFlyoutTarget)) {
            ShopItem selected = selectedItem();
            if (selected != null) {
                selected.source.remove("requiredItems");
            }
            applyItemCurrencyMode(mode);
            showStatus(shopEditorText("item_currency.status", "Buy item currency") + ": " + itemCurrencyModeLabel(selectedItem()));
        } else {
            applyShopCurrencyMode(mode);
            showStatus(shopEditorText("shop_currency.label", "Shop Currency") + ": " + currencyModeLabel());
        }
        currencyModeFlyoutOpen = false;
        currencyModeFlyoutTarget = "shop";
        init();
    }

    /**
     * Sets the shop currency mode. currency_system clears the id and opens the system picker;
     * currency keeps the current definition or takes the first known one, copying its icon and
     * NBT, and requests the index when none is loaded yet.
     */
    private void applyShopCurrencyMode(ShopCurrencySpec.Mode mode) {
        if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || mode == ShopCurrencySpec.Mode.NUMISMATICS) {
            markRootCurrencyExplicit();
            currencyMode = mode.wireName();
            currencyId = "";
            if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM) {
                openCurrencyPicker("shop");
            }
            return;
        }
        markRootCurrencyExplicit();
        if (mode == ShopCurrencySpec.Mode.ITEM) {
            currencyMode = "item";
            currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS) {
            currencyMode = "cobbledollars";
            currencyId = "";
            return;
        }
        if (mode != ShopCurrencySpec.Mode.CURRENCY) {
            return;
        }
        currencyMode = "currency";
        if (currencyPickerEntries.isEmpty()) {
            jsonPipeline.requestLoad("currency_index", "");
        }
        CurrencyDefinition selected = selectedCurrencyDefinition();
        if (selected == null) {
            selected = firstCurrencyDefinition();
        }
        if (selected != null) {
            currencyId = selected.id();
            currency = sanitizeResource(selected.itemIcon());
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(selected.itemNbt());
        }
    }

    /**
     * Sets a product's currency override. INHERIT and COBBLEDOLLARS clear the item and id; ITEM
     * keeps or seeds the item from the shop currency; CURRENCY takes the product's definition or
     * the first known one; currency_system clears all three and opens its picker.
     */
    private void applyItemCurrencyMode(ShopCurrencySpec.Mode mode) {
        if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || mode == ShopCurrencySpec.Mode.NUMISMATICS) {
            ShopItem item = selectedItem();
            if (item == null || editingSellItems()) {
                return;
            }
            item.currencyMode = mode;
            item.currencyKind = mode == ShopCurrencySpec.Mode.NUMISMATICS
                    ? ShopCurrencySpec.Kind.NUMISMATICS
                    : ShopCurrencySpec.Kind.CURRENCY;
            item.currencyId = "";
            item.currencyItem = "";
            item.currencyItemNbt = "";
            if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM) {
                openCurrencyPicker("item");
            }
            return;
        }
        ShopItem item = selectedItem();
        if (item == null || editingSellItems()) {
            return;
        }
        if (mode == ShopCurrencySpec.Mode.INHERIT) {
            item.currencyMode = ShopCurrencySpec.Mode.INHERIT;
            item.currencyKind = ShopCurrencySpec.Kind.NONE;
            item.currencyItem = "";
            item.currencyItemNbt = "";
            item.currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.ITEM) {
            item.currencyMode = ShopCurrencySpec.Mode.ITEM;
            item.currencyKind = ShopCurrencySpec.Kind.ITEM;
            item.currencyItem = sanitizeResource(firstNonBlank(item.currencyItem, currency, "minecraft:emerald"));
            item.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(firstNonBlank(item.currencyItemNbt, currencyItemNbt));
            item.currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS) {
            item.currencyMode = ShopCurrencySpec.Mode.COBBLEDOLLARS;
            item.currencyKind = ShopCurrencySpec.Kind.COBBLEDOLLARS;
            item.currencyId = "";
            item.currencyItem = "";
            item.currencyItemNbt = "";
            return;
        }
        if (mode != ShopCurrencySpec.Mode.CURRENCY) {
            return;
        }
        item.currencyMode = ShopCurrencySpec.Mode.CURRENCY;
        item.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
        CurrencyDefinition selected = selectedItemCurrencyDefinition(item);
        if (selected == null) {
            selected = firstCurrencyDefinition();
        }
        item.currencyId = selected == null ? item.currencyId : selected.id();
        item.currencyItem = selected == null ? "" : sanitizeResource(selected.itemIcon());
        item.currencyItemNbt = selected == null ? "" : ShopCurrencySpec.sanitizeItemNbt(selected.itemNbt());
    }

    /**
     * Toggles buying, refusing to switch it off while selling is already off.
     */
    private void toggleTradeModeBuy() {
        syncFields();
        boolean buy = ShopDocument.tradeModeBuyEnabled(tradeMode);
        boolean sell = ShopDocument.tradeModeSellEnabled(tradeMode);
        if (buy && !sell) {
            showStatus("At least Buy or Sell must stay enabled.");
            return;
        }
        tradeMode = ShopDocument.tradeModeFromBooleans(!buy, sell);
        currencyModeFlyoutOpen = false;
        showStatus("NPC shop buy: " + (!buy ? "enabled." : "disabled."));
        init();
    }

    /**
     * Toggles selling, refusing to switch it off while buying is already off.
     */
    private void toggleTradeModeSell() {
        syncFields();
        boolean buy = ShopDocument.tradeModeBuyEnabled(tradeMode);
        boolean sell = ShopDocument.tradeModeSellEnabled(tradeMode);
        if (!buy && sell) {
            showStatus("At least Buy or Sell must stay enabled.");
            return;
        }
        tradeMode = ShopDocument.tradeModeFromBooleans(buy, !sell);
        currencyModeFlyoutOpen = false;
        showStatus("NPC shop sell: " + (!sell ? "enabled." : "disabled."));
        init();
    }

    /**
     * Switches to the buy list and the payment tab before opening the required-items list of the
     * selected product.
     */
    private void openIndividualRequiredItems() {
        syncFields();
        itemEditMode = "buy";
        shopTab = ShopTab.PAYMENT;
        itemDetailsScroll = 0;
        init();
        if (selectedItem() != null) openBarterEditor();
    }

    // Preserve legacy singular item costs so they can be edited in the list.
    private void openBarterEditor() {
        // Seeds an empty requiredItems array when the product has none; a product paying a
        // positive price in an item gets that item and price as the first row, so paying 5 of an
        // item becomes one row of 5. The list is then edited inline on the payment tab.
        syncFields();
        ShopItem item = selectedItem();
        if (item == null || editingSellItems()) return;
        if (!ShopBarterCosts.enabled(item.source)) {
            // Remember a scalar item price before it is hidden by the item-cost UI.
            JsonArray costs = new JsonArray();
            ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
            if (spec.kind() == ShopCurrencySpec.Kind.ITEM && item.price > 0) {
                costs.add(ShopBarterCosts.row(spec.itemId(), spec.itemNbt(), item.price));
            }
            item.source.add("requiredItems", costs);
        }
        barterOpen = false;
        barterChecked.clear();
        barterError = "";
        shopTab = ShopTab.PAYMENT;
        itemDetailsScroll = 0;
        init();
    }

    /**
     * Copies barter editor boxes back into barterDraft by row index. Changing the item drops the
     * row's NBT, and the count is stored as text only when it changed. Boxes that do not exist
     * fall back to the row's own values, so nothing changes for them.
     */
    private void syncBarterFields() {
        for (int i = 0; i < barterDraft.size(); i++) {
            JsonObject row = barterDraft.get(i).getAsJsonObject();
            String item = rawFieldOr("barterItem" + i, ShopDocument.string(row, "item", "")).trim();
            if (!item.equals(ShopDocument.string(row, "item", ""))) row.remove("nbt");
            row.addProperty("item", item);
            String rawCount = ShopDocument.string(row, "count", "1");
            String count = rawFieldOr("barterCount" + i, rawCount).trim();
            if (!count.equals(rawCount)) row.addProperty("count", count);
        }
    }

    /**
     * Opens the item picker for a cost row, or for a new row when row is negative. A new row
     * starts at count 1; an existing row keeps its count and takes the picked item, losing its NBT
     * when the pick has none.
     */
    private void pickRequiredItem(int row) {
        clipboardCostsFocus = true;
        syncFields(); // Commit inline field edits before the picker opens.
        // When adding a row, a draft that fails validation stops the picker from opening.
        if (row < 0 && !validateRequiredItemDraft(true)) return;
        ShopItem item = selectedItem(); if (item == null) return;
        JsonObject target = row < 0 ? null : barterDraft.get(row).getAsJsonObject();
        DochiRpgMakerClientApi.openItemStackPicker(this,
                target == null ? "" : ShopDocument.string(target, "item", ""),
                target == null ? "" : ShopDocument.string(target, "nbt", ""),
                target == null ? 1 : ShopDocument.intValue(target, "count", 1),
                result -> {
                    if (target == null) barterDraft.add(ShopBarterCosts.row(result.itemId(), result.nbt(), 1));
                    else {
                        target.addProperty("item", result.itemId());
                        if (result.nbt().isBlank()) target.remove("nbt"); else target.addProperty("nbt", result.nbt());
                    }
                    init();
                });
    }

    /**
     * Full-panel required-items editor drawn as an overlay, with rows 26 pixels apart like their
     * boxes in init. Apply validates a copy of the draft and stores another copy in the product
     * only when every row resolves to an item; Cancel closes without storing.
     */
    private void drawBarterEditor(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorFlyoutUi.LoadLayout panel = layout;
        int px = panel.x(); int py = panel.y();
        EditorFlyoutUi.drawPanel(graphics, px, py, panel.width(), panel.height());
        graphics.flush();
        graphics.pose().pushPose(); graphics.pose().translate(0.0F, 0.0F, 100.0F);
        try {
            String title = ui("required_items");
            graphics.drawString(font, title, px + 18, py + 16, 0xFFA7FF70, false);
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, px + 465, py + 64, 230, 0xFF3A4654);
            String add = ui("add");
            int addW = ShopEditorControls.width(add);
            if (barterDraft.size() < 8) {
                addOverlayButtonRect(px + 18, py + 38, addW, 20, add, () -> pickRequiredItem(-1));
            }
            addOverlayButtonRect(px + 24 + addW, py + 38, 24, 20, "X", () -> {
                syncBarterFields();
                // Bulk delete walks backwards so indices stay valid.
                for (int i = barterDraft.size() - 1; i >= 0; i--) if (barterChecked.contains(barterDraft.get(i).getAsJsonObject())) barterDraft.remove(i);
                barterChecked.clear(); init();
            });
            boolean allChecked = barterDraft.size() > 0 && barterChecked.size() == barterDraft.size();
            addOverlayButtonRect(px + 18, py + 64, 20, 20, allChecked ? "[x]" : "[ ]", () -> { if (allChecked) barterChecked.clear(); else for (var value : barterDraft) barterChecked.add(value.getAsJsonObject()); });
            graphics.drawString(font, ui("item"), px + 70, py + 70, DrmUiTextColors.primary(), false);
            graphics.drawString(font, ui("quantity"), px + 470, py + 70, DrmUiTextColors.primary(), false);
            for (int i = 0; i < barterDraft.size(); i++) {
                final int row = i; JsonObject data = barterDraft.get(i).getAsJsonObject(); int rowY = py + 88 + i * 26;
                graphics.fill(px + 18, rowY - 3, px + 604, rowY - 2, 0xFF3A4654);
                addOverlayButtonRect(px + 18, rowY - 1, 20, 20, barterChecked.contains(data) ? "[x]" : "[ ]", () -> { if (!barterChecked.remove(data)) barterChecked.add(data); });
                ItemStack stack = ShopItemFactory.currencyStack(ShopDocument.string(data, "item", ""), ShopDocument.string(data, "nbt", ""));
                ItemRenderUtil.renderWithCount(graphics, font, stack, px + 44, rowY + 1);
                drawOverlayBox(graphics, "barterItem" + i, mouseX, mouseY, partialTick);
                drawOverlayBox(graphics, "barterCount" + i, mouseX, mouseY, partialTick);
                addOverlayButtonRect(px + 540, rowY - 1, 24, 20, EditorControlStyle.findLabel(ui("item")), () -> pickRequiredItem(row));
                addOverlayButtonRect(px + 570, rowY - 1, 20, 20, "X", () -> { syncBarterFields(); barterChecked.remove(data); barterDraft.remove(row); init(); });
            }
            if (!barterError.isBlank()) graphics.drawWordWrap(font, DochiGameEditorText.literal(barterError), px + 18, py + 306, panel.width() - 36, 0xFFFF7777);
            String cancel = DochiGameEditorText.translate("dochi.controls.cancel"), apply = DochiGameEditorText.translate("dochi.controls.apply");
            int by = py + panel.height() - 30, cancelX = px + panel.width() - 18 - ShopEditorControls.width(cancel), applyX = cancelX - 6 - ShopEditorControls.width(apply);
            addOverlayButtonRect(applyX, by, ShopEditorControls.width(apply), 20, apply, () -> {
                syncBarterFields(); JsonObject candidate = new JsonObject(); candidate.add("requiredItems", barterDraft.deepCopy());
                try {
                    for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(candidate)) if (ShopItemFactory.currencyStack(cost.item(), cost.nbt()).isEmpty()) throw new IllegalArgumentException();
                    selectedItem().source.add("requiredItems", barterDraft.deepCopy()); barterOpen = false; init();
                } catch (RuntimeException ignored) { barterError = shopEditorText("barter.invalid", "Invalid required items"); }
            });
            addOverlayButtonRect(cancelX, by, ShopEditorControls.width(cancel), 20, cancel, this::closeShopOverlay);
            drawOverlayButtons(graphics, mouseX, mouseY);
        } finally { graphics.flush(); graphics.pose().popPose(); }
    }

    /**
     * Syncs, closes every overlay and drag, then opens the runtime shop screen on a document built
     * from the draft, passing this screen along.
     */
    private void openShopPreview() {
        syncFields();
        shopLoadOpen = shopSaveAsOpen = shopGuiPickerOpen = shopPreviewOpen = false;
        currencyModeFlyoutOpen = currencyPickerOpen = currencyJsonPickerOpen = currencyItemPickerOpen = false;
        clearDeleteConfirm();
        resetShopItemDrag();
        showStatus("NPC shop preview opened.");
        Minecraft.getInstance().setScreen(new NpcShopRuntimeScreen(
                entityId, toShopDocument(), "editor_preview", true, this));
    }

    /**
     * Label for the restock toggle.
     */
    private String restockButtonLabel(ShopItem item) {
        return item != null && item.restockEnabled
                ? shopEditorText("restock.button.on", "Restock: ON")
                : shopEditorText("restock.button.off", "Restock: OFF");
    }

    /**
     * Turns restock on or off for the selected buy product. The wanted state is read before
     * syncing, since syncing can change restockEnabled. Enabling needs stock of 0 or more, raises
     * max stock to at least stock and 1, sets a 24000 tick interval when none is set, and clamps
     * the amount to 1..max: stock 0 with max 0 gives max 1 and amount 1.
     */
    private void toggleSelectedRestock() {
        ShopItem before = selectedItem();
        if (before == null || editingSellItems()) return;
        boolean enable = !before.restockEnabled;
        syncFields();
        ShopItem item = selectedItem();
        if (item == null) return;
        if (!enable) {
            item.restockEnabled = false;
            item.nextRestockGameTime = 0L;
            showStatus(shopEditorText("restock.status.disabled", "Restock disabled."));
            init();
            return;
        }
        if (item.stock < 0) {
            showStatus(shopEditorText("restock.status.requires_finite_stock",
                    "Set Stock to 0 or higher before enabling restock."));
            return;
        }
        boolean newlyInitializedMax = item.maxStock <= 0;
        item.maxStock = Math.max(
                1,
                Math.max(item.stock, item.maxStock));
        if (item.restockIntervalTicks <= 0) {
            item.restockIntervalTicks = 24000;
        }
        item.restockAmount = clamp(
                item.restockAmount <= 0 ? 1 : item.restockAmount,
                1,
                item.maxStock);
        item.restockEnabled = true;
        item.nextRestockGameTime = 0L;
        showStatus(shopEditorText(
                newlyInitializedMax
                        ? "restock.status.enabled_initialized"
                        : "restock.status.enabled",
                newlyInitializedMax
                        ? "Restock enabled. Max initialized to 1."
                        : "Restock enabled."));
        init();
    }

    private void openCurrencyPicker() {
        openCurrencyPicker("shop");
    }

    /**
     * Picks the product's item; the callback writes its id and NBT and rebuilds.
     */
    private void openShopItemPicker() {
        syncFields();
        ShopItem item = selectedItem();
        if (item == null) return;
        DochiRpgMakerClientApi.openItemStackPicker(this, item.itemId, item.nbt, item.count, result -> {
            item.itemId = result.itemId();
            item.nbt = result.nbt();
            init();
        });
    }

    private void openItemCurrencyPicker() {
        openCurrencyPicker("item");
    }

    private void openItemCurrencyItemPicker() {
        openCurrencyItemPicker("item");
    }

    /**
     * Opens the currency picker screen for the shop or the selected buy product, listing currency
     * systems when that side uses currency_system and plain currencies otherwise. The callback
     * writes the id and, when the definition is known locally, its icon and NBT.
     */
    private void openCurrencyPicker(String target) {
        syncFields();
        boolean itemTarget = "item".equals(target);
        ShopItem item = itemTarget ? selectedItem() : null;
        if (itemTarget && (item == null || editingSellItems())) return;
        boolean currencySystem =
                itemTarget ? item.currencyMode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM
                           : "currency_system".equals(currencyMode);
        Consumer<String> select = selectedId -> {
            CurrencyDefinition definition = editorCurrencyDefinitionById(selectedId);
            if (itemTarget) {
                item.currencyMode = currencySystem
                        ? ShopCurrencySpec.Mode.CURRENCY_SYSTEM
                        : ShopCurrencySpec.Mode.CURRENCY;
                item.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
                item.currencyId = selectedId;
                if (definition != null) {
                    item.currencyItem = definition.itemIcon();
                    item.currencyItemNbt = definition.itemNbt();
                }
            } else {
                markRootCurrencyExplicit();
                currencyMode = currencySystem ? "currency_system" : "currency";
                currencyId = selectedId;
                if (definition != null) {
                    currency = definition.itemIcon();
                    currencyItemNbt = definition.itemNbt();
                }
            }
        };
        if (currencySystem) {
            EditorCurrencyPickerScreen.openSystems(
                    this, itemTarget ? item.currencyId : currencyId, null, select);
        } else {
            EditorCurrencyPickerScreen.open(
                    this, itemTarget ? item.currencyId : currencyId, null, select);
        }
    }

    /**
     * Opens the currency JSON picker and requests the file list; a product target needs a selected
     * buy product.
     */
    private void openCurrencyJsonPicker() {
        syncFields();
        if ("item".equals(currencyPickerTarget)) {
            ShopItem item = selectedItem();
            if (item == null || editingSellItems()) return;
        }
        refreshCurrencyJsonFiles();
        currencyJsonPickerOpen = true;
        currencyPickerOpen = currencyItemPickerOpen = false;
        shopLoadOpen = shopSaveAsOpen = shopGuiPickerOpen = shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyJsonSearch = ""; currencyJsonPickerScroll = 0; currencyJsonPickerIndex = 0;
        init();
    }

    private void openCurrencyItemPicker() {
        openCurrencyItemPicker("shop");
    }

    /**
     * Picks a payment item for the shop or the selected product; a shop pick also ends the legacy
     * root form.
     */
    private void openCurrencyItemPicker(String target) {
        syncFields();
        ShopItem item = selectedItem();
        boolean itemTarget = "item".equals(target);
        if (itemTarget && item == null) return;
        DochiRpgMakerClientApi.openItemStackPicker(this,
                itemTarget ? item.currencyItem : currency,
                itemTarget ? item.currencyItemNbt : currencyItemNbt,
                1,
                result -> {
                    if (itemTarget) {
                        item.currencyItem = result.itemId();
                        item.currencyItemNbt = result.nbt();
                    } else {
                        currency = result.itemId();
                        currencyItemNbt = result.nbt();
                        markRootCurrencyExplicit();
                    }
                    init();
                });
    }

    /**
     * Steps to the next known currency after the current id, wrapping around; an unknown id starts
     * at the first. With a, b and c and current c, the next is a.
     */
    private void cycleCurrencyId() {
        syncFields();
        markRootCurrencyExplicit();
        if (currencyPickerEntries.isEmpty()) {
            jsonPipeline.requestLoad("currency_index", "");
        }
        List<CurrencyDefinition> definitions = currencyDefinitions();
        if (definitions.isEmpty()) {
            showStatus("No Dochi currency definitions found.");
            return;
        }
        int index = 0;
        for (int i = 0; i < definitions.size(); i++) {
            if (definitions.get(i).id().equals(currencyId)) {
                index = (i + 1) % definitions.size();
                break;
            }
        }
        CurrencyDefinition selected = definitions.get(index);
        currencyMode = "currency";
        currencyId = selected.id();
        currency = sanitizeResource(selected.itemIcon());
        currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(selected.itemNbt());
        showStatus("NPC shop currency: " + currencyDisplayName(selected));
        init();
    }

    /**
     * Definition for the shop currency id, looked up in the loaded index only; null until the
     * index arrives.
     */
    private CurrencyDefinition selectedCurrencyDefinition() {
        for (CurrencyDefinition definition : currencyPickerEntries) {
            if (definition.id().equals(currencyId)) return definition;
        }
        return null;
    }

    private CurrencyDefinition selectedItemCurrencyDefinition(ShopItem item) {
        return item == null ? null : editorCurrencyDefinitionById(item.currencyId);
    }

    /**
     * Trimmed id lookup in the loaded index; blank ids match nothing.
     */
    private CurrencyDefinition editorCurrencyDefinitionById(String currencyId) {
        String target = currencyId == null ? "" : currencyId.trim();
        if (target.isBlank()) return null;
        for (CurrencyDefinition definition : currencyPickerEntries) {
            if (definition != null && target.equals(definition.id())) return definition;
        }
        return null;
    }

    private CurrencyDefinition editorCurrencyDefinitionByItem(String itemIcon) {
        return editorCurrencyDefinitionByItem(itemIcon, "");
    }

    /**
     * Finds an item-backed definition with this icon: one whose NBT equals the given NBT wins,
     * otherwise the first whose NBT is blank. Definitions carrying other NBT never match.
     */
    private CurrencyDefinition editorCurrencyDefinitionByItem(String itemIcon, String itemNbt) {
        String target = itemIcon == null ? "" : itemIcon.trim();
        String targetNbt = ShopCurrencySpec.sanitizeItemNbt(itemNbt);
        if (target.isBlank()) return null;
        CurrencyDefinition fallback = null;
        for (CurrencyDefinition definition : currencyPickerEntries) {
            if (definition == null || !definition.itemBacked()
                    || !target.equals(definition.itemIcon())) {
                continue;
            }
            if (!definition.itemNbt().isBlank() && definition.itemNbt().equals(targetNbt)) {
                return definition;
            }
            if (definition.itemNbt().isBlank() && fallback == null) fallback = definition;
        }
        return fallback;
    }

    /**
     * Re-derives the root currency mode, id, item and NBT from the matching currency
     * definition once a legacy currency save is loaded. Returns whether anything changed.
     */
    private boolean refreshLegacyRootCurrencyPresentation() {
        if (!preserveLegacyRootCurrency) return false;
        CurrencyDefinition definition = legacyRootCurrencyId.isBlank()
                ? editorCurrencyDefinitionByItem(currency, currencyItemNbt)
                : editorCurrencyDefinitionById(legacyRootCurrencyId);
        if (definition == null) return false;
        String presentedItem = sanitizeResource(
                firstNonBlank(definition.itemIcon(), currency, "minecraft:emerald"));
        String presentedNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        // Counts as changed when the mode was neither currency nor currency_system, or when the
        // id, item or NBT differ from what the definition gives.
        boolean changed = !"currency".equals(currencyMode)
                && !"currency_system".equals(currencyMode)
                || !definition.id().equals(currencyId)
                || !presentedItem.equals(currency)
                || !presentedNbt.equals(currencyItemNbt);
        currencyMode = "currency";
        currencyId = definition.id();
        currency = presentedItem;
        currencyItemNbt = presentedNbt;
        return changed;
    }

    /**
     * The product pays with its own item: ITEM mode, or LEGACY with kind ITEM.
     */
    private boolean itemCurrencyUsesItem(ShopItem item) {
        return item != null
                && (item.currencyMode == ShopCurrencySpec.Mode.ITEM
                || item.currencyMode == ShopCurrencySpec.Mode.LEGACY
                && item.currencyKind == ShopCurrencySpec.Kind.ITEM);
    }

    /**
     * The product pays with a currency definition: CURRENCY or CURRENCY_SYSTEM mode, or LEGACY
     * with kind CURRENCY.
     */
    private boolean itemCurrencyUsesDefinition(ShopItem item) { return item != null && (item.currencyMode == ShopCurrencySpec.Mode.CURRENCY || item.currencyMode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || item.currencyMode == ShopCurrencySpec.Mode.LEGACY && item.currencyKind == ShopCurrencySpec.Kind.CURRENCY); }

    /**
     * Label order: system and numismatic modes first, then required items, then the override
     * modes, then legacy labels, with Inherit for everything else.
     */
    private String itemCurrencyModeLabel(ShopItem item) {
        if (item != null && (item.currencyMode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || item.currencyMode == ShopCurrencySpec.Mode.NUMISMATICS))
            return shopEditorText("item_currency.mode." + item.currencyMode.wireName(), item.currencyMode.wireName());
        if (item != null && ShopBarterCosts.enabled(item.source)) return shopEditorText("barter.edit", "Item trade materials");
        ShopCurrencySpec.Mode shown = item == null || item.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : item.currencyMode;
        if (shown == ShopCurrencySpec.Mode.ITEM) return shopEditorText("item_currency.mode.item", "Override: Item");
        if (shown == ShopCurrencySpec.Mode.CURRENCY) return shopEditorText("item_currency.mode.currency", "Override: Currency");
        if (shown == ShopCurrencySpec.Mode.COBBLEDOLLARS) return shopEditorText("item_currency.mode.cobbledollars", "Override: CobbleDollars");
        if (shown == ShopCurrencySpec.Mode.LEGACY) return item != null && item.currencyKind == ShopCurrencySpec.Kind.CURRENCY
                ? shopEditorText("item_currency.mode.legacy_currency", "Legacy: Currency")
                : shopEditorText("item_currency.mode.legacy_item", "Legacy: Item");
        return shopEditorText("item_currency.mode.inherit", "Inherit Shop");
    }

    /**
     * Resolves the currency a product really uses by building a small root object with the same
     * currency keys toJson writes, plus the product's own currency keys, and letting
     * ShopCurrencySpec.resolve combine them. The legacy root form keeps its id and omits
     * currencyType, as the saved file would.
     */
    private ShopCurrencySpec effectiveItemCurrencySpec(ShopItem item) {
        JsonObject root = new JsonObject();
        String rootMode = normalizeCurrencyMode(currencyMode);
        root.addProperty("currencyItem", sanitizeResource(firstNonBlank(currency, "minecraft:emerald")));
        root.addProperty("currency", sanitizeResource(firstNonBlank(currency, "minecraft:emerald")));
        if (!currencyItemNbt.isBlank()) {
            root.addProperty("currencyItemNbt", currencyItemNbt);
        }
        if (preserveLegacyRootCurrency) {
            if (!legacyRootCurrencyId.isBlank()) {
                root.addProperty("currencyId", legacyRootCurrencyId);
            }
        } else {
            root.addProperty("currencyType", rootMode);
        }
        if (!preserveLegacyRootCurrency && ("currency".equals(rootMode) || "currency_system".equals(rootMode))) {
            root.addProperty("currencyId", sanitizeCurrencyId(currencyId));
        } else if (!preserveLegacyRootCurrency) {
            root.remove("currencyId");
        }
        JsonObject itemJson = new JsonObject();
        writeItemCurrency(itemJson, item);
        return ShopCurrencySpec.resolve(root, itemJson);
    }

    /**
     * Read-only payment summary: required items, an invalid note, currency:id for definitions, a
     * fixed name for COBBLEDOLLARS, or item:id with [NBT] when the item carries NBT.
     */
    private String effectiveItemCurrencyLabel(ShopItem item) {
        if (item != null && ShopBarterCosts.enabled(item.source)) {
            return shopEditorText("barter.title", "Required items per trade");
        }
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return shopEditorText("item_currency.invalid", "Invalid currency override");
        }
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(spec.currencyId())
                : spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt())
                : null;
        if (definition != null) {
            return "currency:" + definition.id();
        }
        if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            return "CobbleDollars";
        }
        return spec.kind() == ShopCurrencySpec.Kind.ITEM
                ? "item:" + spec.itemId() + (spec.itemNbt().isBlank() ? "" : " [NBT]")
                : "currency:" + spec.currencyId();
    }

    /**
     * Whether a product's effective currency is usable: definitions must be known, COBBLEDOLLARS
     * needs its compat available, and items need valid NBT and must resolve to a non-air item
     * unless a legacy definition matches.
     */
    private boolean itemCurrencyValid(ShopItem item) {
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return false;
        }
        if (spec.kind() == ShopCurrencySpec.Kind.CURRENCY) {
            return editorCurrencyDefinitionById(spec.currencyId()) != null;
        }
        if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            return CobbleDollarsCompat.isAvailable();
        }
        if (!ShopItemFactory.isValidNbt(spec.itemNbt())) {
            return false;
        }
        if (spec.mode() == ShopCurrencySpec.Mode.LEGACY && editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt()) != null) {
            return true;
        }
        return !"minecraft:air".equals(spec.itemId()) && itemFromId(spec.itemId()) != null;
    }

    /**
     * Translation under the dochi_rpg_maker.editor.shop prefix with an English fallback.
     */
    private static String shopEditorText(String suffix, String fallback) {
        return DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.shop." + suffix, fallback);
    }

    private CurrencyDefinition firstCurrencyDefinition() {
        List<CurrencyDefinition> definitions = currencyDefinitions();
        return definitions.isEmpty() ? null : definitions.get(0);
    }

    /**
     * Returns a copy so callers cannot change the picker entries.
     */
    private List<CurrencyDefinition> currencyDefinitions() {
        return new ArrayList<>(currencyPickerEntries);
    }

    /**
     * Results arrive later in receiveServerJsonData under currency_index.
     */
    private void refreshCurrencyPickerEntries() {
        jsonPipeline.requestLoad("currency_index", "");
    }

    /**
     * The list is cleared and requested; the clamp here sees the empty list, and the reply clamps
     * again.
     */
    private void refreshCurrencyJsonFiles() {
        currencyJsonFiles.clear();
        jsonPipeline.requestList("currency");
        currencyJsonPickerIndex = clamp(currencyJsonPickerIndex, 0, Math.max(0, currencyJsonFiles.size() - 1));
    }

    /**
     * Fills the item picker from the inventory currency items supplied by EditorValueProvider.
     */
    private void refreshCurrencyItemPickerEntries() {
        currencyItemPickerEntries.clear();
        for (EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems()) {
            currencyItemPickerEntries.add(new InventoryItemEntry(entry.itemId(), entry.nbt(), entry.count(), entry.displayName()));
        }
        currencyItemPickerIndex = clamp(currencyItemPickerIndex, 0, Math.max(0, currencyItemPickerEntries.size() - 1));
    }

    /**
     * Case-insensitive substring search over id, display name and NBT together; a blank search
     * returns every entry.
     */
    private List<InventoryItemEntry> filteredCurrencyItemEntries() {
        String search = rawFieldOr("currencyItemSearch", currencyItemSearch).toLowerCase(Locale.ROOT).trim();
        if (search.isBlank()) {
            return new ArrayList<>(currencyItemPickerEntries);
        }
        List<InventoryItemEntry> out = new ArrayList<>();
        for (InventoryItemEntry entry : currencyItemPickerEntries) {
            String searchable = entry.itemId() + " " + firstNonBlank(entry.displayName(), "") + " " + firstNonBlank(entry.nbt(), "");
            if (searchable.toLowerCase(Locale.ROOT).contains(search)) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Case-insensitive substring search over the slash-normalized path.
     */
    private List<Path> filteredCurrencyJsonFiles() {
        String search = rawFieldOr("currencyJsonSearch", currencyJsonSearch).toLowerCase(Locale.ROOT).trim();
        if (search.isBlank()) {
            return new ArrayList<>(currencyJsonFiles);
        }
        List<Path> out = new ArrayList<>();
        for (Path file : currencyJsonFiles) {
            String label = file.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
            if (label.contains(search)) {
                out.add(file);
            }
        }
        return out;
    }

    private void syncCurrencyItemSearch() {
        currencyItemSearch = rawFieldOr("currencyItemSearch", currencyItemSearch).trim();
    }

    private void syncCurrencyJsonSearch() {
        currencyJsonSearch = rawFieldOr("currencyJsonSearch", currencyJsonSearch).trim();
    }

    /**
     * Index of a currency id, 0 when absent.
     */
    private int indexOfCurrency(String id) {
        String clean = id == null ? "" : id.trim();
        for (int i = 0; i < currencyPickerEntries.size(); i++) {
            if (currencyPickerEntries.get(i).id().equals(clean)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Index of an item and NBT pair, 0 when absent.
     */
    private int indexOfCurrencyItem(String itemId, String itemNbt) {
        String clean = sanitizeResource(firstNonBlank(itemId, ""));
        String cleanNbt = ShopCurrencySpec.sanitizeItemNbt(itemNbt);
        for (int i = 0; i < currencyItemPickerEntries.size(); i++) {
            InventoryItemEntry entry = currencyItemPickerEntries.get(i);
            if (entry.itemId().equals(clean) && entry.nbt().equals(cleanNbt)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Applies the highlighted currency definition to the product or the shop, choosing
     * currency_system for system definitions, then closes the pickers and resets the target to
     * shop.
     */
    private void applySelectedCurrency() {
        if (currencyPickerEntries.isEmpty()) {
            showStatus("No Dochi currency definitions found.");
            return;
        }
        currencyPickerIndex = clamp(currencyPickerIndex, 0, currencyPickerEntries.size() - 1);
        CurrencyDefinition definition = currencyPickerEntries.get(currencyPickerIndex);
        if ("item".equals(currencyPickerTarget)) {
            ShopItem selected = selectedItem();
            if (selected == null || editingSellItems()) {
                return;
            }
            selected.currencyMode = definition != null && definition.isCurrencySystem()
                    ? ShopCurrencySpec.Mode.CURRENCY_SYSTEM
                    : ShopCurrencySpec.Mode.CURRENCY;
            selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
            selected.currencyId = definition.id();
            selected.currencyItem = sanitizeResource(definition.itemIcon());
            selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        } else {
            markRootCurrencyExplicit();
            currencyMode = definition != null && definition.isCurrencySystem() ? "currency_system" : "currency";
            currencyId = definition.id();
            currency = sanitizeResource(definition.itemIcon());
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        }
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        showStatus(("item".equals(currencyPickerTarget)
                ? shopEditorText("item_currency.status", "Buy item currency")
                : "NPC shop currency") + ": " + currencyDisplayName(definition));
        currencyPickerTarget = "shop";
        init();
    }

    /**
     * Requests the highlighted currency JSON file; the definition is applied when its content
     * arrives with a matching path.
     */
    private void applySelectedCurrencyJson() {
        syncCurrencyJsonSearch();
        List<Path> files = filteredCurrencyJsonFiles();
        if (files.isEmpty()) {
            showStatus(currencyJsonFiles.isEmpty() ? "No currency JSON files found." : "No matching currency JSON files.");
            return;
        }
        currencyJsonPickerIndex = clamp(currencyJsonPickerIndex, 0, files.size() - 1);
        Path file = files.get(currencyJsonPickerIndex);
        String path = file.toString().replace('\\', '/');
        requestedCurrencyJsonPath = path;
        showStatus("Loading currency JSON: " + path);
        jsonPipeline.requestLoad("currency", path);
    }

    /**
     * Applies a loaded currency JSON to the product or the shop and adds its definition to the
     * picker entries when the id is new, keeping them sorted by id. A definition without an id is
     * rejected.
     */
    private void applyCurrencyJsonDefinition(String path, JsonObject root) {
        CurrencyDefinition definition = root == null ? null : CurrencyDefinition.fromJson(GSON.toJson(root));
        if (definition == null || definition.id().isBlank()) {
            showStatus("Currency JSON load failed: missing currency id.");
            return;
        }
        if ("item".equals(currencyPickerTarget)) {
            ShopItem selected = selectedItem();
            if (selected == null || editingSellItems()) {
                return;
            }
            selected.currencyMode = definition != null && definition.isCurrencySystem()
                    ? ShopCurrencySpec.Mode.CURRENCY_SYSTEM
                    : ShopCurrencySpec.Mode.CURRENCY;
            selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
            selected.currencyId = definition.id();
            selected.currencyItem = sanitizeResource(firstNonBlank(definition.itemIcon(), "minecraft:emerald"));
            selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        } else {
            markRootCurrencyExplicit();
            currencyMode = definition != null && definition.isCurrencySystem() ? "currency_system" : "currency";
            currencyId = definition.id();
            currency = sanitizeResource(firstNonBlank(definition.itemIcon(), currency, "minecraft:emerald"));
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        }
        // Remember definitions loaded from a file so the picker can offer them again.
        boolean known = false;
        for (CurrencyDefinition candidate : currencyPickerEntries) {
            if (candidate.id().equals(definition.id())) {
                known = true;
                break;
            }
        }
        if (!known) {
            currencyPickerEntries.add(definition);
            currencyPickerEntries.sort(Comparator.comparing(CurrencyDefinition::id));
        }
        currencyJsonPickerOpen = false;
        currencyPickerOpen = false;
        currencyItemPickerOpen = false;
        requestedCurrencyJsonPath = "";
        showStatus(("item".equals(currencyPickerTarget)
                ? shopEditorText("item_currency.status", "Buy item currency")
                : "NPC shop currency JSON") + ": " + path + " -> " + currencyDisplayName(definition));
        currencyPickerTarget = "shop";
        init();
    }

    /**
     * Applies the highlighted inventory item. When the picker was opened for a barter row it fills
     * that row and returns to the barter view; otherwise it becomes the item currency of the
     * product or the shop.
     */
    private void applySelectedCurrencyItem() {
        syncCurrencyItemSearch();
        List<InventoryItemEntry> entries = filteredCurrencyItemEntries();
        if (entries.isEmpty()) {
            showStatus(currencyItemPickerEntries.isEmpty() ? "No inventory items." : "No matching inventory items.");
            return;
        }
        currencyItemPickerIndex = clamp(currencyItemPickerIndex, 0, entries.size() - 1);
        InventoryItemEntry entry = entries.get(currencyItemPickerIndex);
        if (barterPickerIndex >= 0) {
            JsonObject row = barterDraft.get(barterPickerIndex).getAsJsonObject();
            row.addProperty("item", entry.itemId());
            if (entry.nbt().isBlank()) {
                row.remove("nbt");
            } else {
                row.addProperty("nbt", entry.nbt());
            }
            currencyItemPickerOpen = false;
            barterOpen = true;
            barterPickerIndex = -1;
            init();
            return;
        }
        if ("item".equals(currencyPickerTarget)) {
            ShopItem selected = selectedItem();
            if (selected == null || editingSellItems()) {
                return;
            }
            selected.currencyMode = ShopCurrencySpec.Mode.ITEM;
            selected.currencyKind = ShopCurrencySpec.Kind.ITEM;
            selected.currencyItem = sanitizeResource(entry.itemId());
            selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(entry.nbt());
            selected.currencyId = "";
        } else {
            markRootCurrencyExplicit();
            currencyMode = "item";
            currency = sanitizeResource(entry.itemId());
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(entry.nbt());
            currencyId = "";
        }
        currencyItemPickerOpen = false;
        showStatus(("item".equals(currencyPickerTarget)
                ? shopEditorText("item_currency.status", "Buy item currency")
                : "NPC shop currency item") + ": " + entry.itemId());
        currencyPickerTarget = "shop";
        init();
    }

    /**
     * Item written as the shop currency: in the currency modes the selected definition's icon,
     * which is also stored back into currency; otherwise the current item with emerald as
     * fallback.
     */
    private String resolvedCurrencyItemForSave() {
        if ("currency".equals(normalizeCurrencyMode(currencyMode)) || "currency_system".equals(normalizeCurrencyMode(currencyMode))) {
            CurrencyDefinition definition = selectedCurrencyDefinition();
            if (definition != null && !definition.itemIcon().isBlank()) {
                currency = sanitizeResource(definition.itemIcon());
                return currency;
            }
        }
        return sanitizeResource(firstNonBlank(currency, "minecraft:emerald"));
    }

    /**
     * NBT written with the shop currency; in the currency modes the definition's NBT replaces the
     * field.
     */
    private String resolvedCurrencyItemNbtForSave() {
        if ("currency".equals(normalizeCurrencyMode(currencyMode)) || "currency_system".equals(normalizeCurrencyMode(currencyMode))) {
            CurrencyDefinition definition = selectedCurrencyDefinition();
            if (definition != null) {
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
        }
        return ShopCurrencySpec.sanitizeItemNbt(currencyItemNbt);
    }

    /**
     * Replaces this screen with a new one built from the current draft, keeping the saved
     * snapshot, selections, list mode, scroll and undo history, so the reopened editor still knows
     * what is unsaved.
     */
    private void reopenSelf() {
        NpcShopEditorScreen next = new NpcShopEditorScreen(entityId, document, toShopDocument(), savedSnapshot);
        next.selectedIndex = selectedIndex;
        next.selectedSellIndex = selectedSellIndex;
        next.itemEditMode = itemEditMode;
        next.itemListScroll = itemListScroll;
        next.undoHistory.copyFrom(undoHistory);
        Minecraft.getInstance().setScreen(next);
    }

    /**
     * Copies every text box back into the fields. Boxes that do not exist read as blank, and
     * firstNonBlank then keeps the stored value, so fields of other tabs are untouched; clearing
     * the title box likewise keeps the old title. Shop currency fields are read per mode, then the
     * selected product is updated: sell products lose stock, restock and description, while buy
     * products go through currency sync and restock normalization.
     */
    private void syncFields() {
        String previousRootCurrency = currency;
        String previousRootCurrencyNbt = currencyItemNbt;
        String previousRootCurrencyId = currencyId;
        boolean wasPreservingLegacyRootCurrency = preserveLegacyRootCurrency;
        shopId = sanitize(firstNonBlank(field("shopId"), shopId, "npc_shop"));
        title = firstNonBlank(field("title"), title, "NPC Shop");
        titleTranslationKey = DochiGameEditorText.looksLikeTranslationKey(title);
        shopGuiSource = normalizeShopGuiSource(shopGuiSource);
        shopGuiJsonFileName = sanitizeGuiJsonFile(firstNonBlank(field("shopGuiJson"), shopGuiJsonFileName,
                "default_shop_gui.json"));
        shopGuiJsonFileName = shopGuiJsonFileName;
        currencyMode = normalizeCurrencyMode(currencyMode);
        tradeMode = ShopDocument.normalizeTradeMode(tradeMode);
        // In the currency modes the item and NBT follow the chosen definition when it is known.
        if ("currency".equals(currencyMode) || "currency_system".equals(currencyMode)) {
            currencyId = sanitizeCurrencyId(firstNonBlank(field("currencyId"), currencyId));
            CurrencyDefinition definition = selectedCurrencyDefinition();
            if (definition != null && !definition.itemIcon().isBlank()) {
                currency = sanitizeResource(definition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
        } else if ("item".equals(currencyMode)) {
            currency = sanitizeResource(firstNonBlank(field("currency"), currency, "minecraft:emerald"));
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rawFieldOr("currencyItemNbt", currencyItemNbt));
            currencyId = "";
        } else {
            currencyId = "";
        }
        // Any edit to the root currency ends the preserved legacy form.
        if (wasPreservingLegacyRootCurrency && (!currency.equals(previousRootCurrency)
                || !currencyItemNbt.equals(previousRootCurrencyNbt)
                || !currencyId.equals(previousRootCurrencyId))) {
            markRootCurrencyExplicit();
        }
        ShopItem selected = selectedItem();
        if (selected == null) {
            return;
        }
        selected.itemId = sanitizeResource(firstNonBlank(field("itemId"), selected.itemId, "minecraft:stone"));
        selected.name = rawFieldOr("name", selected.name).trim();
        selected.nameTranslationKey = DochiGameEditorText.looksLikeTranslationKey(selected.name);
        // Price and count parse with the old value as fallback, so non-numeric text is ignored;
        // price stays at 0 or above.
        selected.price = Math.max(0, parseInt(field("price"), selected.price));
        selected.nbt = rawFieldOr("nbt", selected.nbt).trim();
        if (editingSellItems()) {
            selected.count = clamp(parseInt(field("count"), selected.count), 1, 64);
            selected.stock = -1;
            selected.maxStock = -1;
            selected.restockEnabled = false;
            selected.restockIntervalTicks = 0;
            selected.restockAmount = 0;
            selected.nextRestockGameTime = 0L;
            selected.description = "";
            return;
        }
        syncSelectedItemCurrency(selected);
        selected.count = clamp(parseInt(field("count"), selected.count), 1, 64);
        // Stock -1 means unlimited; anything lower becomes -1.
        selected.stock = Math.max(-1, parseInt(field("stock"), selected.stock));
        selected.maxStock = Math.max(-1, parseInt(rawFieldOr("maxStock", String.valueOf(selected.maxStock)), selected.maxStock));
        selected.restockIntervalTicks = Math.max(0, parseInt(rawFieldOr("restockTicks", String.valueOf(selected.restockIntervalTicks)), selected.restockIntervalTicks));
        selected.restockAmount = Math.max(0, parseInt(rawFieldOr("restockAmount", String.valueOf(selected.restockAmount)), selected.restockAmount));
        normalizeRestockFields(selected);
        String nextDescription = rawFieldOr("description", selected.description);
        // An edited description drops its separate key and is rechecked for looking like a
        // translation key.
        if (!nextDescription.equals(selected.description)) {
            selected.descriptionKey = "";
            selected.descriptionTranslationKey = DochiGameEditorText.looksLikeTranslationKey(nextDescription);
        }
        selected.description = nextDescription;
        // Inline cost boxes exist only on the payment tab of a product with required items.
        if (shopTab == ShopTab.PAYMENT && ShopBarterCosts.enabled(selected.source)) {
            syncBarterFields();
        }
    }

    /**
     * Normalizes a product's currency fields for its mode: INHERIT and COBBLEDOLLARS clear item
     * and id, item modes read the override boxes, currency modes read the id box, and CURRENCY
     * also copies the definition's icon and NBT.
     */
    private void syncSelectedItemCurrency(ShopItem selected) {
        if (selected == null) return;
        ShopCurrencySpec.Mode mode = selected.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : selected.currencyMode;
        if (mode == ShopCurrencySpec.Mode.INHERIT) {
            selected.currencyKind = ShopCurrencySpec.Kind.NONE;
            selected.currencyItem = "";
            selected.currencyItemNbt = "";
            selected.currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS) {
            selected.currencyKind = ShopCurrencySpec.Kind.COBBLEDOLLARS;
            selected.currencyItem = "";
            selected.currencyItemNbt = "";
            selected.currencyId = "";
            return;
        }
        // Legacy entries pay with an item unless they were already bound to a currency.
        if (mode == ShopCurrencySpec.Mode.ITEM || (mode == ShopCurrencySpec.Mode.LEGACY && selected.currencyKind != ShopCurrencySpec.Kind.CURRENCY)) {
            selected.currencyKind = ShopCurrencySpec.Kind.ITEM;
            selected.currencyItem = ShopCurrencySpec.sanitizeItemId(rawFieldOr("itemCurrencyItem", selected.currencyItem));
            selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rawFieldOr("itemCurrencyNbt", selected.currencyItemNbt));
            selected.currencyId = "";
            return;
        }
        selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
        selected.currencyId = ShopCurrencySpec.sanitizeCurrencyId(rawFieldOr("itemCurrencyId", selected.currencyId));
        if (mode == ShopCurrencySpec.Mode.CURRENCY) {
            CurrencyDefinition definition = selectedItemCurrencyDefinition(selected);
            selected.currencyItem = definition == null ? "" : ShopCurrencySpec.sanitizeItemId(definition.itemIcon());
            selected.currencyItemNbt = definition == null ? "" : ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        }
    }

    /**
     * Localized label for the list mode.
     */
    private String itemListModeLabel() {
        return "page".equals(ShopDocument.normalizeItemListMode(itemListMode))
                ? DochiGameEditorText.translate("dochi.editor.labels.page_fb0627")
                : DochiGameEditorText.translate("dochi.editor.labels.scroll_090a3c");
    }

    /**
     * Localized label for the normalized trade mode, with buy_only as the default branch.
     */
    private String tradeModeLabel() {
        return switch (ShopDocument.normalizeTradeMode(tradeMode)) {
            case "sell_only" -> DochiGameEditorText.translate("dochi.editor.labels.sell_only_982e3a");
            case "buy_sell" -> DochiGameEditorText.translate("dochi.editor.labels.buy_sell_cc4fbf");
            default -> DochiGameEditorText.translate("dochi.editor.labels.buy_only_3cd126");
        };
    }

    /**
     * Saves after NBT validation: with an entity the document goes to the server for that NPC and
     * counts as saved at once; without one it is written as a JSON file.
     */
    private void saveShop() {
        if (currentShopSaveProtected()) {
            showStatus("Default NPC shop JSON is read-only. Use Save As.");
            return;
        }
        if (!validatePaymentNbt()) {
            return;
        }
        if (entityId >= 0) {
            DochiGameEditorNetwork.saveShop(entityId, toShopDocument());
            savedSnapshot = currentSnapshot();
            showStatus("NPC shop save sent.");
        } else {
            saveShopJson();
        }
    }

    /**
     * Protected when the loaded file was a protected default or the current id names one.
     */
    private boolean currentShopSaveProtected() {
        return loadedShopSaveProtected || ServerJsonStorage.isProtectedDefault("npc_shop", sanitize(shopId) + ".json");
    }

    /**
     * Checks both the full normalized path and its file name against the protected defaults.
     */
    private boolean protectedShopPath(String path) {
        if (path == null || path.isBlank()) return false;
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String fileName = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return ServerJsonStorage.isProtectedDefault("npc_shop", normalized) ||
                ServerJsonStorage.isProtectedDefault("npc_shop", fileName);
    }

    /**
     * Sends the shop as <id>.json and records the path and snapshot, so
     * receiveServerJsonSaveResult can mark it saved once the server confirms.
     */
    private void saveShopJson() {
        if (!validatePaymentNbt()) {
            return;
        }
        String fileName = sanitize(shopId) + ".json";
        if (currentShopSaveProtected() || ServerJsonStorage.isProtectedDefault("npc_shop", fileName)) {
            showStatus("Default NPC shop JSON is read-only. Use Save As.");
            return;
        }
        EditorSessionMemory.rememberJsonSourceForActive("npc_shop", fileName, "");
        pendingJsonSavePath = fileName;
        pendingJsonSaveSnapshot = currentSnapshot();
        showStatus("Saving NPC shop: " + fileName);
        jsonPipeline.save("npc_shop", fileName, GSON.toJson(toJson()));
    }

    /**
     * Renames the shop id to the sanitized Save As name, lifts protection from a loaded default,
     * and saves; failures are shown as status.
     */
    private void saveShopJsonAs(String rawName) {
        try {
            if (!validatePaymentNbt()) {
                return;
            }
            shopId = sanitize(firstNonBlank(rawName, shopSaveAsName, shopId, "npc_shop"));
            shopSaveAsName = shopId;
            loadedShopSaveProtected = false;
            saveShopJson();
            shopSaveAsOpen = false;
            init();
        } catch (RuntimeException e) {
            showStatus("NPC shop Save As failed: " + e.getMessage());
        }
    }

    /**
     * Checks product NBT, buy products' required-item lists, the shop currency NBT and product
     * currency NBT, stopping at the first problem. Along the way it rewrites valid non-blank
     * currency NBT in canonical form, so a passing check can change the draft.
     */
    private boolean validatePaymentNbt() {
        syncFields();
        for (ShopItem product : items) {
            if (!ShopItemFactory.isValidNbt(product.nbt)) {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid NBT"));
                return false;
            }
            if (ShopBarterCosts.enabled(product.source) && !ShopBarterCosts.valid(product.source)) {
                showStatus(shopEditorText("barter.invalid", "Invalid required items"));
                return false;
            }
        }
        for (ShopItem product : sellItems) {
            if (!ShopItemFactory.isValidNbt(product.nbt)) {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid NBT"));
                return false;
            }
        }
        if (!ShopItemFactory.isValidNbt(currencyItemNbt)) {
            showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid payment NBT") + ": shop");
            return false;
        }
        if (!currencyItemNbt.isBlank()) {
            currencyItemNbt = ShopItemFactory.canonicalNbt(currencyItemNbt);
        }
        for (int i = 0; i < items.size(); i++) {
            ShopItem item = items.get(i);
            if (item != null && !ShopItemFactory.isValidNbt(item.currencyItemNbt)) {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid payment NBT") + ": " + firstNonBlank(item.productId, "item_" + (i + 1)));
                return false;
            }
            if (item != null && !item.currencyItemNbt.isBlank()) {
                item.currencyItemNbt = ShopItemFactory.canonicalNbt(item.currencyItemNbt);
            }
        }
        return true;
    }

    /**
     * The list clears at once and refills when receiveServerJsonList runs.
     */
    private void refreshShopLoadFiles() {
        shopLoadFiles.clear();
        jsonPipeline.requestList("npc_shop");
    }

    private void refreshShopGuiFiles() {
        shopGuiFiles.clear();
        jsonPipeline.requestList("gui");
    }

    /**
     * Finds the GUI file by full relative path or by file name, ignoring case; 0 when neither
     * matches.
     */
    private int indexOfShopGuiFile(String selectedPath) {
        String relative = EditorJsonViewer.normalizeRelativeJsonPath(selectedPath, "default_shop_gui.json");
        String clean = sanitizeGuiJsonFile(EditorJsonViewer.fileName(relative));
        for (int i = 0; i < shopGuiFiles.size(); i++) {
            Path file = shopGuiFiles.get(i);
            String candidate = file.toString().replace('\\', '/');
            if (candidate.equalsIgnoreCase(relative) || file.getFileName().toString().equalsIgnoreCase(clean)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Indices of GUI files whose name or path contains the search text, ignoring case.
     */
    private List<Integer> filteredShopGuiIndices() {
        String search = rawFieldOr("shopGuiSearch", shopGuiSearch).trim().toLowerCase(Locale.ROOT);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < shopGuiFiles.size(); i++) {
            Path file = shopGuiFiles.get(i);
            String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
            String path = file.toString().replace('\\', '/');
            if (search.isBlank() || name.toLowerCase(Locale.ROOT).contains(search) || path.toLowerCase(Locale.ROOT).contains(search)) {
                out.add(i);
            }
        }
        return out;
    }

    private List<Integer> filteredShopLoadIndices() {
        String search = rawFieldOr("shopLoadSearch", shopLoadSearch).trim().toLowerCase(Locale.ROOT);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < shopLoadFiles.size(); i++) {
            Path file = shopLoadFiles.get(i);
            String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
            String path = file.toString().replace('\\', '/');
            if (search.isBlank() || name.toLowerCase(Locale.ROOT).contains(search) || path.toLowerCase(Locale.ROOT).contains(search)) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * Starts a load-list scrollbar drag when the pointer is on the bar; the grab offset keeps the
     * thumb from jumping.
     */
    private boolean beginShopLoadScrollbarDrag(double mouseX, double mouseY) {
        if (!shopLoadOpen) return false;
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        List<Integer> filtered = filteredShopLoadIndices();
        EditorFlyoutUi.Scrollbar bar = EditorJsonViewer.scrollbar(layout, filtered.size(), shopLoadScroll);
        if (!bar.contains(mouseX, mouseY)) return false;
        shopLoadScrollbarDragging = true;
        shopLoadScrollbarGrabOffsetY = bar.grabOffset(mouseY);
        updateShopLoadScrollFromMouse(mouseY);
        return true;
    }

    private void updateShopLoadScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int total = filteredShopLoadIndices().size();
        shopLoadScroll = EditorJsonViewer.scrollFromMouse(layout, total, mouseY, shopLoadScrollbarGrabOffsetY);
    }

    private boolean beginShopGuiScrollbarDrag(double mouseX, double mouseY) {
        if (!shopGuiPickerOpen) return false;
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int total = filteredShopGuiIndices().size();
        EditorFlyoutUi.Scrollbar bar = EditorJsonViewer.scrollbar(layout, total, shopGuiScroll);
        if (!bar.contains(mouseX, mouseY)) return false;
        shopGuiScrollbarDragging = true;
        shopGuiScrollbarGrabOffsetY = bar.grabOffset(mouseY);
        updateShopGuiScrollFromMouse(mouseY);
        return true;
    }

    private void updateShopGuiScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        shopGuiScroll = EditorJsonViewer.scrollFromMouse(layout, filteredShopGuiIndices().size(), mouseY, shopGuiScrollbarGrabOffsetY);
    }

    /**
     * Requests the highlighted file; the shop is loaded when its content arrives.
     */
    private void loadSelectedShopJson() {
        if (shopLoadFiles.isEmpty()) {
            showStatus("No NPC shop files to load.");
            return;
        }
        shopLoadIndex = clamp(shopLoadIndex, 0, shopLoadFiles.size() - 1);
        Path file = shopLoadFiles.get(shopLoadIndex);
        jsonPipeline.requestLoad("npc_shop", file.toString().replace('\\', '/'));
    }

    /**
     * Rejects protected defaults before asking for confirmation.
     */
    private void deleteSelectedShopJson() {
        if (shopLoadFiles.isEmpty()) {
            showStatus("No NPC shop files to delete.");
            return;
        }
        shopLoadIndex = clamp(shopLoadIndex, 0, shopLoadFiles.size() - 1);
        Path file = shopLoadFiles.get(shopLoadIndex);
        if (ServerJsonStorage.isProtectedDefault("npc_shop", file.getFileName() == null ? file.toString() : file.getFileName().toString())) {
            showStatus("Default NPC shop JSON cannot be deleted.");
            return;
        }
        promptDeleteJson(file, "shop");
    }

    private void promptDeleteShopJson() {
        deleteSelectedShopJson();
    }

    /**
     * Opens the delete confirmation for a file and kind.
     */
    private void promptDeleteJson(Path file, String kind) {
        if (file == null) {
            showStatus("No JSON file selected.");
            return;
        }
        deleteConfirmPath = file;
        deleteConfirmKind = kind;
        deleteConfirmLabel = file.getFileName() == null ? file.toString() : file.getFileName().toString();
        deleteConfirmOpen = true;
    }

    /**
     * Rechecks protection, requests the delete and drops the file from the local list at once,
     * without waiting for the reply.
     */
    private void deleteSelectedShopJsonConfirmed(Path file) {
        if (file == null) {
            showStatus("No NPC shop files to delete.");
            return;
        }
        if (ServerJsonStorage.isProtectedDefault("npc_shop", file.getFileName() == null ? file.toString() : file.getFileName().toString())) {
            showStatus("Default NPC shop JSON cannot be deleted.");
            this.init();
            return;
        }
        jsonPipeline.delete("npc_shop", file.toString().replace('\\', '/'));
        shopLoadFiles.removeIf(path -> path.toString().replace('\\', '/').equals(file.toString().replace('\\', '/')));
        shopLoadIndex = clamp(shopLoadIndex, 0, Math.max(0, shopLoadFiles.size() - 1));
        showStatus("NPC shop delete requested: " + file.getFileName());
        this.init();
    }

    /**
     * Requests the highlighted GUI file for validation; it is selected only if the content turns
     * out to be an NPC shop GUI.
     */
    private void applySelectedShopGuiJson() {
        if (shopGuiFiles.isEmpty()) {
            showStatus("No GUI JSON files found.");
            return;
        }
        shopGuiIndex = clamp(shopGuiIndex, 0, shopGuiFiles.size() - 1);
        Path file = shopGuiFiles.get(shopGuiIndex);
        String selectedPath = file.toString().replace('\\', '/');
        requestedShopGuiJsonPath = selectedPath;
        showStatus("Validating shop GUI: " + selectedPath);
        jsonPipeline.requestLoad("gui", selectedPath);
    }

    /**
     * Keeps only the file name of the chosen GUI and switches the source to custom.
     */
    private void applyShopGuiSelection(String selectedPath) {
        shopGuiJsonFileName = EditorJsonViewer.normalizeRelativeJsonPath(selectedPath, "default_shop_gui.json");
        shopGuiJsonFileName = sanitizeGuiJsonFile(EditorJsonViewer.fileName(shopGuiJsonFileName));
        shopGuiSource = "custom";
        shopGuiPickerOpen = false;
        requestedShopGuiJsonPath = "";
        showStatus("Selected shop GUI: " + shopGuiJsonFileName);
        init();
    }

    private void deleteSelectedShopGuiJson() {
        if (shopGuiFiles.isEmpty()) {
            showStatus("No GUI JSON files to delete.");
            return;
        }
        shopGuiIndex = clamp(shopGuiIndex, 0, shopGuiFiles.size() - 1);
        Path file = shopGuiFiles.get(shopGuiIndex);
        promptDeleteJson(file, "gui");
    }

    private void promptDeleteShopGuiJson() {
        deleteSelectedShopGuiJson();
    }

    private void deleteSelectedShopGuiJsonConfirmed(Path file) {
        if (file == null) {
            showStatus("No GUI JSON files to delete.");
            return;
        }
        jsonPipeline.delete("gui", file.toString().replace('\\', '/'));
        shopGuiFiles.removeIf(path -> path.toString().replace('\\', '/').equals(file.toString().replace('\\', '/')));
        shopGuiIndex = clamp(shopGuiIndex, 0, Math.max(0, shopGuiFiles.size() - 1));
        showStatus("GUI delete requested: " + file.getFileName());
        this.init();
    }

    /**
     * Fills the shop, GUI or currency file list from a server reply, clamps its selection, and
     * rebuilds only when that list's picker is open. Currency files are sorted by lower-cased
     * path; other kinds are ignored.
     */
    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (!isServerJsonKind(kind)) return;
        List<String> safeEntries = entries == null ? List.of() : entries;
        if ("npc_shop".equals(kind)) {
            shopLoadFiles.clear();
            for (String entry : safeEntries) shopLoadFiles.add(Path.of(entry));
            shopLoadIndex = clamp(shopLoadIndex, 0, Math.max(0, shopLoadFiles.size() - 1));
            if (shopLoadOpen) this.init();
        } else if ("gui".equals(kind)) {
            shopGuiFiles.clear();
            for (String entry : safeEntries) shopGuiFiles.add(Path.of(entry));
            shopGuiIndex = clamp(shopGuiIndex, 0, Math.max(0, shopGuiFiles.size() - 1));
            if (shopGuiPickerOpen) this.init();
        } else if ("currency".equals(kind)) {
            currencyJsonFiles.clear();
            for (String entry : safeEntries) currencyJsonFiles.add(Path.of(entry));
            currencyJsonFiles.sort(Comparator.comparing(path -> path.toString().toLowerCase(Locale.ROOT)));
            currencyJsonPickerIndex = clamp(currencyJsonPickerIndex, 0, Math.max(0, currencyJsonFiles.size() - 1));
            if (currencyJsonPickerOpen) this.init();
        }
    }

    /**
     * Reacts only to failed loads of the kinds this editor requests, clearing the matching
     * requested path and showing the error.
     */
    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        if (!success && ("npc_shop".equals(kind)
                || "gui".equals(kind)
                || "currency".equals(kind)
                || "currency_index".equals(kind)
                || "settings".equals(kind))) {
            if ("gui".equals(kind)) {
                requestedShopGuiJsonPath = "";
            } else if ("currency".equals(kind)) {
                requestedCurrencyJsonPath = "";
            }
            showStatus("JSON load failed: " + errorDetail(message));
            return;
        }
    }

    /**
     * Completes a JSON shop save only for the pending path; on success the snapshot taken when it
     * was sent becomes the saved state.
     */
    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if ("npc_shop".equals(kind)
                && (path == null ? "" : path).replace('\\', '/').equalsIgnoreCase(pendingJsonSavePath.replace('\\', '/'))) {
            String savedPath = pendingJsonSavePath;
            String snapshot = pendingJsonSaveSnapshot;
            pendingJsonSavePath = "";
            pendingJsonSaveSnapshot = "";
            if (success) {
                savedSnapshot = snapshot;
                showStatus("Saved NPC shop: " + savedPath);
            } else {
                showStatus("NPC shop save failed: " + errorDetail(message));
            }
            return;
        }
    }

    /**
     * Applies loaded JSON by kind. settings stores the server defaults; npc_shop loads the shop,
     * resets undo and saved state and closes the load picker; gui and currency are used only for
     * the path that was requested; currency_index replaces the definition list and refreshes the
     * HUD definitions.
     */
    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("settings".equals(kind)) {
            editorDefaults = EditorDefaultSettings.fromJson(json);
            EditorDefaultSettings.setClientRoot(editorDefaults);
            serverDefaultsRequested = true;
            // Defaults replace the currency only when nothing is unsaved, the draft still has the
            // default id and title, and the mode is not currency_system or numismatics.
            if (savedSnapshot.equals(currentSnapshot()) && shopDraftLooksNew()
                    && !"currency_system".equals(currencyMode)
                    && !"numismatics".equals(currencyMode)) {
                applyDefaultCurrencyToDraft();
                savedSnapshot = currentSnapshot();
                init();
            }
            return;
        }
        if ("npc_shop".equals(kind)) {
            try {
                loadShop(ShopDocument.fromJson(json));
                loadedShopSaveProtected = protectedShopPath(path);
                shopLoadOpen = false;
                savedSnapshot = currentSnapshot();
                undoHistory.reset(savedSnapshot);
                EditorSessionMemory.rememberJsonSourceForActive("npc_shop", path, "");
                showStatus("Loaded server NPC shop: " + path);
                init();
            } catch (RuntimeException e) {
                showStatus("Server NPC shop load failed: " + e.getMessage());
            }
        } else if ("gui".equals(kind)) {
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // Replies for a GUI nobody asked for are ignored.
            if (requestedShopGuiJsonPath.isBlank() || !requestedShopGuiJsonPath.equals(cleanPath)) {
                return;
            }
            if (!EditorJsonViewer.matchesGuiTypeJson(json, "npc_shop")) {
                requestedShopGuiJsonPath = "";
                showStatus("Selected GUI JSON is not an NPC Shop GUI: " + cleanPath);
                return;
            }
            applyShopGuiSelection(cleanPath);
        } else if ("currency".equals(kind)) {
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            if (!requestedCurrencyJsonPath.isBlank() && !requestedCurrencyJsonPath.equals(cleanPath)) {
                return;
            }
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                applyCurrencyJsonDefinition(cleanPath, root);
            } catch (RuntimeException e) {
                requestedCurrencyJsonPath = "";
                showStatus("Server currency JSON load failed: " + e.getMessage());
            }
        } else if ("currency_index".equals(kind)) {
            currencyPickerEntries.clear();
            List<String> definitionJsons = new ArrayList<>();
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                JsonArray files = root == null ? new JsonArray() : ShopDocument.array(root, "files");
                for (JsonElement element : files) {
                    if (element != null && element.isJsonObject()) {
                        JsonObject entry = element.getAsJsonObject();
                        JsonObject definitionJson = ShopDocument.object(entry, "json");
                        String definitionText = GSON.toJson(definitionJson);
                        CurrencyDefinition definition = CurrencyDefinition.fromJson(definitionText);
                        if (definition != null) {
                            currencyPickerEntries.add(definition);
                            definitionJsons.add(definitionText);
                        }
                    }
                }
                CurrencyHudOverlay.update(CurrencyHudOverlay.snapshot(), definitionJsons, false);
                currencyPickerEntries.sort(Comparator.comparing(CurrencyDefinition::id));
                currencyPickerIndex = clamp(currencyPickerIndex, 0, Math.max(0, currencyPickerEntries.size() - 1));
                // Rebuilds when a legacy currency now resolves differently or when the open picker
                // needs the new entries.
                if (refreshLegacyRootCurrencyPresentation() || currencyPickerOpen) {
                    init();
                }
            } catch (RuntimeException e) {
                showStatus("Server currency list failed: " + e.getMessage());
            }
        }
    }

    /**
     * List kinds this screen accepts.
     */
    private boolean isServerJsonKind(String kind) {
        return "npc_shop".equals(kind) || "gui".equals(kind) || "currency".equals(kind);
    }

    private static String errorDetail(String message) {
        return message == null || message.isBlank() ? "unknown error" : message.trim();
    }

    /**
     * Reads a shop document into the fields. The currency item comes from currencyItem, then
     * currency, then the previous value, then emerald; guiJsonPath overrides guiJsonFileName; an
     * absent tradeMode is built from buyEnabled (default true) and sellEnabled (default false).
     * The root currency is sorted into cobbledollars, currency, item, currency_system or
     * numismatics. Products are rebuilt from both arrays, skipping non-object entries, and both
     * selections are clamped.
     */
    private void loadShop(ShopDocument document) {
        itemDetailsScroll = 0;
        ShopDocument source = document == null ? ShopDocument.defaults() : document.copy();
        JsonObject root = source.root();
        // The original root is kept so unknown keys survive saving.
        sourceRoot = root.deepCopy();
        shopId = firstNonBlank(ShopDocument.string(root, "id", ""), shopId, "npc_shop");
        title = firstNonBlank(ShopDocument.string(root, "title", ""), title, "NPC Shop");
        titleTranslationKey = ShopDocument.boolValue(root, "titleTranslationKey", false)
                || DochiGameEditorText.looksLikeTranslationKey(title);
        currency = firstNonBlank(ShopDocument.string(root, "currencyItem", ""), ShopDocument.string(root, "currency", ""), currency, "minecraft:emerald");
        JsonObject shopGui = ShopDocument.object(root, "shopDefaultGui");
        shopGuiSource = normalizeShopGuiSource(ShopDocument.string(shopGui, "guiSource", "default"));
        shopGuiJsonFileName = sanitizeGuiJsonFile(firstNonBlank(ShopDocument.string(shopGui, "guiJsonFileName", ""), "default_shop_gui.json"));
        shopGuiJsonFileName = sanitizeGuiJsonFile(firstNonBlank(ShopDocument.string(shopGui, "guiJsonPath", ""), shopGuiJsonFileName));
        tradeMode = ShopDocument.normalizeTradeMode(ShopDocument.string(root, "tradeMode",
                ShopDocument.tradeModeFromBooleans(ShopDocument.boolValue(root, "buyEnabled", true),
                        ShopDocument.boolValue(root, "sellEnabled", false))));
        JsonObject display = ShopDocument.object(root, "display");
        itemDescriptionEnabled = ShopDocument.boolValue(display, "itemDescription", true);
        itemSearchEnabled = ShopDocument.boolValue(display, "itemSearchBar", true);
        itemListMode = ShopDocument.normalizeItemListMode(ShopDocument.string(display, "itemListMode", "scroll"));
        restockTimeMode = ShopRestockClock.of(source);

        ShopCurrencySpec rootCurrency = ShopCurrencySpec.parseRoot(root);
        currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rootCurrency.itemNbt());
        preserveLegacyRootCurrency = rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY;
        legacyRootCurrencyId = preserveLegacyRootCurrency ? rootCurrency.currencyId() : "";
        // Definitions may not be loaded yet; the index is requested, and
        // refreshLegacyRootCurrencyPresentation updates legacy shops when it arrives.
        if (currencyPickerEntries.isEmpty()) {
            jsonPipeline.requestLoad("currency_index", "");
        }
        CurrencyDefinition definition = rootCurrency.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(rootCurrency.currencyId()) : null;
        if (definition == null && rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY
                && rootCurrency.kind() == ShopCurrencySpec.Kind.ITEM) {
            definition = editorCurrencyDefinitionByItem(currency, currencyItemNbt);
        }
        // A legacy item currency that matches a known definition is treated as that definition's
        // currency.
        boolean virtualCurrency = rootCurrency.kind() == ShopCurrencySpec.Kind.CURRENCY
                || (rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY && definition != null);
        if (rootCurrency.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            currencyMode = "cobbledollars";
            currencyId = "";
        } else if (virtualCurrency) {
            currencyMode = "currency";
            currencyId = definition == null ? rootCurrency.currencyId() : definition.id();
            if (definition != null && !definition.itemIcon().isBlank()) {
                currency = sanitizeResource(definition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
        } else {
            currencyMode = "item";
            currencyId = "";
        }
        if (rootCurrency.mode() == ShopCurrencySpec.Mode.CURRENCY_SYSTEM) {
            currencyMode = "currency_system";
            currencyId = rootCurrency.currencyId();
        }
        if (rootCurrency.mode() == ShopCurrencySpec.Mode.NUMISMATICS) {
            currencyMode = "numismatics";
            currencyId = "";
        }

        items.clear();
        JsonArray array = source.items();
        for (int i = 0; i < array.size(); i++) {
            if (!array.get(i).isJsonObject()) {
                continue;
            }
            JsonObject item = array.get(i).getAsJsonObject();
            JsonObject restock = ShopDocument.object(item, "restock");
            // Stock of -1 or less means unlimited; maxStock defaults to the stock value.
            int stock = Math.max(-1, ShopDocument.intValue(item, "stock", -1));
            ShopCurrencySpec itemCurrency = ShopCurrencySpec.parseItem(item);
            items.add(new ShopItem(ShopDocument.string(item, "productId", ""),
                    sanitizeResource(ShopDocument.string(item, "item", "minecraft:stone")),
                    clamp(ShopDocument.intValue(item, "count", 1), 1, 64),
                    Math.max(0, ShopDocument.intValue(item, "price", 0)),
                    stock,
                    Math.max(-1, ShopDocument.intValue(item, "maxStock", stock)),
                    ShopDocument.boolValue(restock, "enabled", false),
                    Math.max(0, ShopDocument.intValue(restock, "intervalTicks", 0)),
                    ShopRestockService.restockAmount(item),
                    Math.max(0L, ShopDocument.longValue(restock, "nextGameTime", 0L)),
                    ShopDocument.string(item, "action", ""),
                    ShopDocument.string(item, "nbt", ""),
                    ShopDocument.string(item, "name", ""),
                    ShopDocument.boolValue(item, "nameTranslationKey", false),
                    "",
                    firstNonBlank(ShopDocument.string(item, "descriptionKey", ""),
                            ShopDocument.string(item, "description", ""),
                            ShopDocument.string(item, "text", "")), itemCurrency.mode(), itemCurrency.kind(), itemCurrency.itemId(), itemCurrency.itemNbt(), itemCurrency.currencyId(),
                    item));
        }
        // Sell products keep only id, item, count, price, NBT and name; their stock, restock and
        // currency take fixed values.
        sellItems.clear();
        JsonArray sellArray = source.sellItems();
        for (int i = 0; i < sellArray.size(); i++) {
            if (!sellArray.get(i).isJsonObject()) {
                continue;
            }
            JsonObject item = sellArray.get(i).getAsJsonObject();
            sellItems.add(new ShopItem(ShopDocument.string(item, "productId", ""),
                    sanitizeResource(ShopDocument.string(item, "item", "minecraft:stone")),
                    clamp(ShopDocument.intValue(item, "count", 1), 1, 64),
                    Math.max(0, ShopDocument.intValue(item, "price", 0)),
                    -1, -1, false, 0, 0, 0L, "",
                    ShopDocument.string(item, "nbt", ""),
                    ShopDocument.string(item, "name", ""),
                    ShopDocument.boolValue(item, "nameTranslationKey", false),
                    "", "", ShopCurrencySpec.Mode.INHERIT,
                    ShopCurrencySpec.Kind.NONE, "", "", "", item));
        }
        // clamp(x, 0, -1) returns 0, so an empty list leaves index 0.
        selectedIndex = clamp(selectedIndex, 0, items.size() - 1);
        selectedSellIndex = clamp(selectedSellIndex, 0, sellItems.size() - 1);
    }

    /**
     * Replaces the draft with the default shop plus the default currency and GUI, clears
     * protection and closes all overlays.
     */
    private void resetShopDraft() {
        syncFields();
        loadShop(ShopDocument.defaults());
        loadedShopSaveProtected = false;
        applyDefaultCurrencyToDraft();
        selectedIndex = 0;
        itemListScroll = 0;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopGuiPickerOpen = false;
        shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        deleteConfirmOpen = false;
        shopSaveAsName = shopId;
        showStatus("NPC shop draft reset to defaults.");
        init();
    }

    /**
     * A round trip through JSON text gives an independent document.
     */
    private ShopDocument toShopDocument() {
        return ShopDocument.fromJson(GSON.toJson(toJson()));
    }

    /**
     * Builds the shop JSON on a copy of the loaded root, so unknown keys survive. It writes ids,
     * title, currency keys (the legacy form keeps only currencyId), trade flags, display settings
     * and the GUI choice, which is also copied into the buy and sell entries under shopGuis, then
     * rebuilds both product arrays from each product's own source. Product ids are made unique
     * within each array and stored back into the products, so calling it also assigns ids.
     */
    private JsonObject toJson() {
        JsonObject root = sourceRoot == null ? new JsonObject() : sourceRoot.deepCopy();
        String resolvedCurrency = resolvedCurrencyItemForSave();
        String resolvedCurrencyNbt = resolvedCurrencyItemNbtForSave();
        root.addProperty("type", "npc_shop");
        root.addProperty("schemaVersion", 2);
        root.addProperty("id", sanitize(shopId));
        root.addProperty("title", title);
        root.addProperty("titleTranslationKey", titleTranslationKey || DochiGameEditorText.looksLikeTranslationKey(title));
        root.addProperty("currency", resolvedCurrency);
        root.addProperty("currencyItem", resolvedCurrency);
        if (resolvedCurrencyNbt.isBlank()) root.remove("currencyItemNbt");
        else root.addProperty("currencyItemNbt", resolvedCurrencyNbt);
        if (preserveLegacyRootCurrency) {
            root.remove("currencyType");
            if (legacyRootCurrencyId.isBlank()) {
                root.remove("currencyId");
            } else {
                root.addProperty("currencyId", legacyRootCurrencyId);
            }
        } else {
            root.addProperty("currencyType", normalizeCurrencyMode(currencyMode));
            root.addProperty("currencyId",
                    "currency".equals(currencyMode) || "currency_system".equals(currencyMode) ? currencyId : "");
        }
        String normalizedTradeMode = ShopDocument.normalizeTradeMode(tradeMode);
        root.addProperty("tradeMode", normalizedTradeMode);
        root.addProperty("restockTimeMode", restockTimeMode.id());
        root.addProperty("buyEnabled", ShopDocument.tradeModeBuyEnabled(normalizedTradeMode));
        root.addProperty("sellEnabled", ShopDocument.tradeModeSellEnabled(normalizedTradeMode));
        JsonObject display = ShopDocument.object(root, "display");
        display.addProperty("itemDescription", itemDescriptionEnabled);
        display.addProperty("itemSearchBar", itemSearchEnabled);
        display.addProperty("itemListMode", ShopDocument.normalizeItemListMode(itemListMode));
        root.add("display", display);
        JsonObject shopGui = ShopDocument.object(root, "shopDefaultGui");
        shopGui.addProperty("guiSource", normalizeShopGuiSource(shopGuiSource));
        shopGui.addProperty("guiJsonFileName", sanitizeGuiJsonFile(shopGuiJsonFileName));
        shopGui.addProperty("guiJsonPath", sanitizeGuiJsonFile(shopGuiJsonFileName));
        JsonObject shopGuis = ShopDocument.object(root, "shopGuis");
        updateShopGuiObject(ShopDocument.object(shopGuis, "buy"), shopGui);
        updateShopGuiObject(ShopDocument.object(shopGuis, "sell"), shopGui);
        JsonArray array = new JsonArray();
        Set<String> usedProductIds = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            ShopItem item = items.get(i);
            JsonObject object = item.source == null ? new JsonObject() : item.source.deepCopy();
            item.productId = uniqueProductId(item.productId, i, usedProductIds);
            object.addProperty("productId", item.productId);
            object.addProperty("item", item.itemId);
            object.addProperty("count", item.count);
            object.addProperty("price", item.price);
            normalizeRestockFields(item);
            object.addProperty("stock", item.stock);
            object.addProperty("maxStock", item.maxStock);
            JsonObject restock = ShopDocument.object(object, "restock");
            restock.addProperty("enabled", item.restockEnabled);
            restock.addProperty("amount", item.restockAmount);
            restock.addProperty("intervalTicks", item.restockIntervalTicks);
            restock.addProperty("nextGameTime", item.nextRestockGameTime);
            if (item.nbt.isBlank()) object.remove("nbt");
            else object.addProperty("nbt", item.nbt);
            if (item.name.isBlank()) {
                object.remove("name");
                object.remove("nameTranslationKey");
            } else {
                object.addProperty("name", item.name);
                object.addProperty("nameTranslationKey", item.nameTranslationKey
                        || DochiGameEditorText.looksLikeTranslationKey(item.name));
            }
            // Older description keys are dropped; only description and its translation flag are
            // written.
            object.remove("descriptionKey");
            object.remove("text");
            if (item.description.isBlank()) {
                object.remove("description");
                object.remove("descriptionTranslationKey");
            } else {
                object.addProperty("description", item.description);
                object.addProperty("descriptionTranslationKey", item.descriptionTranslationKey
                        || DochiGameEditorText.looksLikeTranslationKey(item.description));
            }
            writeItemCurrency(object, item);
            array.add(object);
        }
        root.add("items", array);
        JsonArray sellArray = new JsonArray();
        Set<String> usedSellProductIds = new HashSet<>();
        for (int i = 0; i < sellItems.size(); i++) {
            ShopItem item = sellItems.get(i);
            JsonObject object = item.source == null ? new JsonObject() : item.source.deepCopy();
            item.productId = uniqueProductId(firstNonBlank(item.productId, "sell_item_" + (i + 1)), i, usedSellProductIds);
            object.addProperty("productId", item.productId);
            object.addProperty("item", item.itemId);
            object.addProperty("count", clamp(item.count, 1, 64));
            object.addProperty("price", Math.max(0, item.price));
            if (item.nbt.isBlank()) object.remove("nbt");
            else object.addProperty("nbt", item.nbt);
            if (item.name.isBlank()) {
                object.remove("name");
                object.remove("nameTranslationKey");
            } else {
                object.addProperty("name", item.name);
                object.addProperty("nameTranslationKey", item.nameTranslationKey
                        || DochiGameEditorText.looksLikeTranslationKey(item.name));
            }
            sellArray.add(object);
        }
        root.add("sellItems", sellArray);
        return root;
    }

    /**
     * Copies the shared GUI choice into a per-side GUI object.
     */
    private static void updateShopGuiObject(JsonObject target, JsonObject source) {
        if (target == null || source == null) return;
        target.addProperty("guiSource", ShopDocument.string(source, "guiSource", "default"));
        target.addProperty("guiJsonFileName", ShopDocument.string(source, "guiJsonFileName", "default_shop_gui.json"));
        target.addProperty("guiJsonPath", ShopDocument.string(source, "guiJsonPath", "default_shop_gui.json"));
    }

    /**
     * Writes the product's currency keys; when ShopCurrencySpec.writeItem does not handle the
     * mode, the override is cleared and only currencyType is written.
     */
    private static void writeItemCurrency(JsonObject object, ShopItem item) {
        if (object == null || item == null) return;
        ShopCurrencySpec.Mode mode = item.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : item.currencyMode;
        if (ShopCurrencySpec.writeItem(object, mode, item.currencyItem, item.currencyItemNbt, item.currencyId)) return;
        ShopCurrencySpec.clearItemOverride(object);
        object.addProperty("currencyType", mode.wireName());
    }

    // Appends _2, _3, ... to the base id until it is not yet in usedProductIds.
    private static String uniqueProductId(String productId, int index, Set<String> usedProductIds) {
        // A blank or fully stripped id becomes item_<position>; ids sword, sword and blank at
        // positions 0 to 2 come out as sword, sword_2 and item_3.
        String base = sanitizeProductId(firstNonBlank(productId, "item_" + (index + 1)));
        if (base.isBlank()) base = "item_" + (index + 1);
        String value = base;
        int suffix = 2;
        while (usedProductIds != null && !usedProductIds.add(value)) value = base + "_" + suffix++;
        return value;
    }

    /**
     * Characters other than letters, digits, underscore, dash and dot become underscores: my item!
     * becomes my_item_.
     */
    private static String sanitizeProductId(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return "";
        StringBuilder out = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        return out.toString();
    }

    /**
     * Asks to close, confirming first when there are unsaved changes.
     */
    private void requestClose() {
        returnToApplyUiPending = false;
        requestLeaveEditor();
    }

    /**
     * Asks to leave for the NPC Apply UI; only available with an entity.
     */
    private void requestApplyUi() {
        if (entityId < 0) return;
        returnToApplyUiPending = true;
        requestLeaveEditor();
    }

    /**
     * Syncs fields, then shows the discard confirmation when the snapshot differs from the saved
     * one, otherwise leaves at once.
     */
    private void requestLeaveEditor() {
        syncFields();
        if (hasUnsavedChanges()) {
            closeConfirmOpen = true;
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyJsonPickerOpen = false;
            currencyItemPickerOpen = false;
            init();
            return;
        }
        leaveEditorWithoutPrompt();
    }

    /**
     * Returns to the Apply UI when that was requested, otherwise force-closes.
     */
    private void leaveEditorWithoutPrompt() {
        if (returnToApplyUiPending) {
            returnToApplyUiPending = false;
            closeConfirmOpen = false;
            DochiGameEditorClient.returnToNpcApplyScreen(entityId);
            return;
        }
        closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        forceClosing = true;
        onClose();
    }

    /**
     * Compares snapshots as JSON text.
     */
    private boolean hasUnsavedChanges() {
        return !currentSnapshot().equals(savedSnapshot);
    }

    private String currentSnapshot() {
        return GSON.toJson(toJson());
    }

    /**
     * Undo and redo sync first so the current state handed to the history includes unsynced
     * typing.
     */
    private void undoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(currentSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(currentSnapshot()));
    }

    /**
     * Loads a history state and closes every overlay; a state that fails to parse is ignored.
     * restoringUndoSnapshot keeps init from recording the restored state again.
     */
    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) return;
        try {
            restoringUndoSnapshot = true;
            loadShop(ShopDocument.fromJson(snapshot));
            closeConfirmOpen = false;
            deleteConfirmOpen = false;
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            init();
        } catch (RuntimeException ignored) {
            // Ignore broken history states.
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    /**
     * Modal: clicks outside both buttons are consumed without effect.
     */
    private boolean handleCloseConfirmClick(double mouseX, double mouseY) {
        if (inside(mouseX, mouseY, closeDiscardX, closeDiscardY, closeDiscardW, closeDiscardH)) {
            leaveEditorWithoutPrompt();
            return true;
        }
        if (inside(mouseX, mouseY, closeCancelX, closeCancelY, closeCancelW, closeCancelH)) {
            closeConfirmOpen = false;
            returnToApplyUiPending = false;
            init();
            return true;
        }
        return true;
    }

    /**
     * Position of a label and its box in a four-column metrics row.
     */
    @Environment(EnvType.CLIENT)
    private record MetricCell(int labelX, int fieldX, int fieldW) {
    }

    @Environment(EnvType.CLIENT)
    private record MetricGrid(MetricCell count, MetricCell price, MetricCell stock, MetricCell max) {
    }

    /**
     * Fixed vertical positions of product form sections; sell products mark their absent sections
     * with -1.
     */
    @Environment(EnvType.CLIENT)
    private record ShopItemFormLayout(int itemSectionY, int itemIdY, int nameY, int offerSectionY, int metricsY,
            int paymentSectionY, int paymentY, int paymentNbtY, int effectiveY, int restockSectionY,
            int timeModeY, int restockY, int contentSectionY, int nbtY, int descriptionY, int contentHeight,
            MetricGrid metrics) {
    }

    @Environment(EnvType.CLIENT)
    private record ShopRootFormLayout(int identitySectionY, int shopIdY, int titleY, int guiY, int guiPathY,
            int tradeSectionY, int currencyY, int currencyDetailY, int tradeModeY,
            int displayY, int selectedSectionY, int detailsViewportY, int itemBaseY) {
    }

    /**
     * Adds an invisible clickable widget and a matching StyledButton for drawing. Returns null
     * when the active clip excludes it, so callers inside the form must allow for that. The
     * message is the control description, which narration reads.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, safeWidth, 20)) return null;
        Button button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 20, press));
        if (EditorControlStyle.isFind(label)) button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, 20, label == null ? "" : label, false));
        return button;
    }

    /**
     * A disabled button has no widget, so it takes neither clicks nor focus.
     */
    private void addDisabledButton(int x, int y, int width, String label) {
        width = EditorControlStyle.actionWidth(label, width);
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, Math.max(24, width), 20)) return;
        styledButtons.add(new StyledButton(null, x, y, Math.max(24, width), 20, label == null ? "" : label, true));
    }

    /**
     * Creates a borderless 18 pixel box with the value and length limit and always stores it by
     * key, so its value can be read even when the clip keeps it from being registered and drawn.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        int safeWidth = Math.max(24, width);
        EditBox box = new EditorTextField(font, x, y, safeWidth, 18,
                DochiGameEditorText.literal(key));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        boxes.put(key, box);
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, safeWidth, 18)) return box;
        fieldStyles.add(new FieldStyle(box, x, y, safeWidth, 18));
        addRenderableWidget(box);
        return box;
    }

    /**
     * Button y one pixel above a field.
     */
    private static int centeredButtonToFieldY(int fieldY) {
        return fieldY - 1;
    }

    /**
     * Boxes registered in this build, in creation order.
     */
    private List<EditBox> visibleFieldBoxes() {
        List<EditBox> visible = new ArrayList<>();
        for (FieldStyle field : fieldStyles) {
            if (field != null && field.box != null) {
                visible.add(field.box);
            }
        }
        return visible;
    }

    private void drawFieldBackdrops(GuiGraphics graphics) {
    }

    /**
     * Paints every styled button: checkbox content first, then a skinned toolbar button, an arrow
     * button or a plain button, with a drawn fallback when no skin is available. The tooltip of a
     * hovered skinned toolbar button is drawn after all buttons so it sits on top.
     */
    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        StyledButton hoveredToolbarButton = null;
        for (StyledButton button : styledButtons) {
            boolean hovered = !button.disabled
                    && mouseX >= button.x && mouseX <= button.x + button.width
                    && mouseY >= button.y && mouseY <= button.y + button.height;
            int fill = button.disabled ? -14999771 : hovered ? -13880256 : -14670547;
            int border = button.disabled ? -13617342 : hovered ? -6437377 : -12037793;
            if (DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, button.x, button.y,
                    button.width, button.height, button.label, DrmUiTextColors.primary())) {
                continue;
            }
            boolean toolbarTextured = DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x, button.y,
                    button.width, button.height, button.label, !button.disabled, hovered, false);
            if (toolbarTextured && hovered) {
                hoveredToolbarButton = button;
            }
            DrmUiSkinRenderer.ArrowDirection arrow = DrmUiSkinRenderer.arrowDirection(button.label);
            boolean arrowTextured = arrow != null
                    && DrmUiSkinRenderer.drawClientArrowButton(graphics, button.x, button.y, button.width, button.height,
                            arrow, !button.disabled);
            if (!toolbarTextured && !arrowTextured && !DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y,
                    button.width, button.height, !button.disabled, hovered)) {
                // Fallback when no skin texture is available.
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4,
                        button.disabled ? 287267994 : hovered ? 860786175 : 572480666);
                graphics.renderOutline(button.x, button.y, button.width, button.height, border);
            }
            if (!toolbarTextured && !arrowTextured) {
                int color = button.disabled ? -8419178 : hovered ? -1 : DrmUiTextColors.primary();
                if (!DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, button.x, button.y,
                        button.width, button.height, button.label, color)) {
                    String text = button.label;
                    int textX = button.x + Math.max(4, (button.width - font.width(text)) / 2);
                    graphics.drawString(font, text, textX, button.y + 6, color, false);
                }
            }
        }
        if (hoveredToolbarButton != null) {
            DrmUiSkinRenderer.drawClientToolbarTooltip(graphics, font, hoveredToolbarButton.x, hoveredToolbarButton.y,
                    hoveredToolbarButton.width, hoveredToolbarButton.height, hoveredToolbarButton.label,
                    !hoveredToolbarButton.disabled, true);
        }
    }

    /**
     * Panel with fixed fill and border colours.
     */
    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    /**
     * Sets the scrollable form area: 8 pixels in from the main panel, always starting at y 108, at
     * least 80 wide and 24 tall. On an editor 540 tall the bottom is 516, giving 408 pixels. The
     * scroll is clamped to the new limit.
     */
    private void updateItemDetailsViewport(int mainX, int formW, int top, int panelBottom) {
        itemDetailsViewportX = mainX + 8;
        itemDetailsViewportY = 108;
        itemDetailsViewportW = Math.max(80, formW - 20);
        itemDetailsViewportH = Math.max(24, panelBottom - 108);
        itemDetailsScroll = clamp(itemDetailsScroll, 0, itemDetailsMaxScroll());
    }

    /**
     * Fixed section positions for the product form relative to the root form's base, minus the
     * scroll.
     */
    private ShopItemFormLayout shopItemFormLayout(int mainX, int formW, int top) {
        int baseY = shopRootFormLayout(top).itemBaseY() - itemDetailsScroll;
        MetricGrid metrics = metricGrid(mainX, formW);
        if (editingSellItems()) {
            return new ShopItemFormLayout(baseY, baseY + 24, baseY + 54, baseY + 90, baseY + 116,
                    -1, -1, -1, -1, -1, -1, -1, baseY + 154, baseY + 180, -1, itemFormContentHeight(true), metrics);
        }
        return new ShopItemFormLayout(baseY, baseY + 24, baseY + 54, baseY + 90, baseY + 116,
                baseY + 154, baseY + 180, baseY + 208, baseY + 236, baseY + 268, baseY + 294,
                baseY + 322, baseY + 360, baseY + 386, baseY + 414, itemFormContentHeight(false), metrics);
    }

    /**
     * Fixed content height: 208 for sell products, 442 for buy products.
     */
    private static int itemFormContentHeight(boolean sellMode) {
        return sellMode ? 208 : 442;
    }

    private static ShopRootFormLayout shopRootFormLayout(int top) {
        return new ShopRootFormLayout(top + 12, top + 42, top + 74, top + 106, top + 128, top + 150,
                top + 176, top + 204, top + 234, top + 266, top + 304, top + 328, top + 334);
    }

    /**
     * Four metric cells across at most 520 pixels. With a 600 wide form each cell is (520 - 36) /
     * 4 = 121 wide with a 40 pixel label; the first box is capped at 48, the others at 75.
     */
    private static MetricGrid metricGrid(int mainX, int formW) {
        int rowX = mainX + 12;
        int rowW = Math.min(520, Math.max(320, formW - 24));
        int gap = 12;
        int cellW = Math.max(68, (rowW - gap * 3) / 4);
        MetricCell[] cells = new MetricCell[4];
        for (int i = 0; i < cells.length; i++) {
            int labelX = rowX + i * (cellW + gap);
            int labelW = Math.min(44, Math.max(34, cellW / 3));
            int fieldX = labelX + labelW + 6;
            int fieldW = Math.min(i == 0 ? 48 : 80, Math.max(24, cellW - labelW - 6));
            cells[i] = new MetricCell(labelX, fieldX, fieldW);
        }
        return new MetricGrid(cells[0], cells[1], cells[2], cells[3]);
    }

    /**
     * Clip equal to the form viewport.
     */
    private WidgetClip itemDetailsWidgetClip() {
        return new WidgetClip(itemDetailsViewportX, itemDetailsViewportY, itemDetailsViewportW, itemDetailsViewportH);
    }

    /**
     * Scrolling room is the content height minus the viewport height, never negative.
     */
    private int itemDetailsMaxScroll() {
        return Math.max(0, itemDetailsContentHeight - Math.max(1, itemDetailsViewportH));
    }

    private boolean itemDetailsViewportContains(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, itemDetailsViewportX, itemDetailsViewportY, itemDetailsViewportW, itemDetailsViewportH);
    }

    private int itemDetailsScrollbarX() {
        return itemDetailsViewportX + itemDetailsViewportW + 2;
    }

    /**
     * Thumb size is proportional to the visible part, at least 18; a 400 pixel viewport over 800
     * pixels of content gives 200.
     */
    private int itemDetailsScrollbarThumbHeight() {
        if (itemDetailsMaxScroll() <= 0 || itemDetailsContentHeight <= 0) return itemDetailsViewportH;
        return Math.max(18, itemDetailsViewportH * itemDetailsViewportH / itemDetailsContentHeight);
    }

    /**
     * Thumb offset is proportional to the scroll; with travel 200 and scroll 200 of 400 the thumb
     * is 100 pixels down.
     */
    private int itemDetailsScrollbarThumbY() {
        int travel = Math.max(1, itemDetailsViewportH - itemDetailsScrollbarThumbHeight());
        return itemDetailsViewportY + travel * itemDetailsScroll / Math.max(1, itemDetailsMaxScroll());
    }

    private void drawItemDetailsScrollbar(GuiGraphics graphics) {
        if (itemDetailsMaxScroll() <= 0) return;
        int x = itemDetailsScrollbarX();
        int thumbY = itemDetailsScrollbarThumbY();
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, itemDetailsViewportY, 6, itemDetailsViewportH,
                thumbY, itemDetailsScrollbarThumbHeight(), true, itemDetailsScrollbarDragging)) {
            return;
        }
        graphics.fill(x, itemDetailsViewportY, x + 6, itemDetailsViewportY + itemDetailsViewportH, 1712396320);
        graphics.fill(x, thumbY, x + 6, thumbY + itemDetailsScrollbarThumbHeight(), -9459457);
    }

    /**
     * Clicking on the thumb keeps the grab point, clicking the track grabs the thumb's middle; the
     * hit area is 12 pixels wide around the 6 pixel bar.
     */
    private boolean beginItemDetailsScrollbarDrag(double mouseX, double mouseY) {
        if (itemDetailsMaxScroll() <= 0 || !inside(mouseX, mouseY, itemDetailsScrollbarX() - 4, itemDetailsViewportY, 12, itemDetailsViewportH)) {
            return false;
        }
        int thumbY = itemDetailsScrollbarThumbY();
        int thumbH = itemDetailsScrollbarThumbHeight();
        itemDetailsScrollbarGrabOffsetY = mouseY >= thumbY && mouseY <= thumbY + thumbH
                ? clamp((int) Math.round(mouseY) - thumbY, 0, thumbH)
                : thumbH / 2;
        itemDetailsScrollbarDragging = true;
        updateItemDetailsScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Turns the pointer position into a scroll offset: with travel 200, maxScroll 400 and the
     * thumb 50 pixels down, the scroll becomes 100. Fields are synced before the rebuild only when
     * the value changes.
     */
    private void updateItemDetailsScrollFromMouse(double mouseY) {
        int maxScroll = itemDetailsMaxScroll();
        if (maxScroll <= 0) {
            itemDetailsScroll = 0;
            return;
        }
        int thumbH = itemDetailsScrollbarThumbHeight();
        int travel = Math.max(1, itemDetailsViewportH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - itemDetailsViewportY - itemDetailsScrollbarGrabOffsetY, 0, travel);
        int next = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        if (next == itemDetailsScroll) return;
        syncFields();
        itemDetailsScroll = next;
        init();
    }

    /**
     * Scissor coordinates are in screen pixels, so editor coordinates are multiplied by the scale,
     * flooring the start and taking the ceiling of the end so edge pixels are kept.
     */
    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale),
                (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale));
    }

    private void disableEditorScissor(GuiGraphics graphics) {
        graphics.disableScissor();
    }

    /**
     * Inventory panel space is reserved only when the main area is at least 760 wide.
     */
    private int inventoryPanelWidth(int mainW) {
        return mainW >= 760 ? 204 : 0;
    }

    /**
     * Form width leaves room for the panel when it is shown, but never drops below 240.
     */
    private int formWidth(int mainW) {
        int inventoryW = inventoryPanelWidth(mainW);
        return inventoryW > 0 ? Math.max(240, mainW - inventoryW - 24) : mainW;
    }

    /**
     * Saved position or default, kept at least 16 pixels from the sides and below y 56.
     */
    private int resolvedInventoryPanelX(int defaultX, int panelW, int screenWidth) {
        int raw = inventoryPanelX == Integer.MIN_VALUE ? defaultX : inventoryPanelX;
        return clamp(raw, 16, Math.max(16, screenWidth - panelW - 16));
    }

    private int resolvedInventoryPanelY(int defaultY, int panelH, int screenHeight) {
        int raw = inventoryPanelY == Integer.MIN_VALUE ? defaultY : inventoryPanelY;
        return clamp(raw, 56, Math.max(56, screenHeight - panelH - 16));
    }

    /**
     * Trimmed text of a single-line box, blank when the box does not exist.
     */
    private String field(String key) {
        EditBox box = boxes.get(key);
        return box == null ? "" : getBoxValue(box).trim();
    }

    /**
     * Multiline fields return their untrimmed value after pushing pending style edits into the
     * product; single-line boxes return trimmed text; an absent box returns the fallback, or blank
     * for null.
     */
    private String rawFieldOr(String key, String fallback) {
        if (multilineBoxes.containsKey(key)) {
            EditorMultilineField field = multilineBoxes.get(key);
            if (field instanceof EditorStyledMultilineField styled) {
                styled.flushStyles();
            }
            return field.value();
        }
        EditBox box = boxes.get(key);
        if (box == null) return fallback == null ? "" : fallback;
        String value = getBoxValue(box);
        return value == null ? "" : value.trim();
    }

    /**
     * A style exists only for boxes that were registered.
     */
    private FieldStyle fieldStyleFor(String key) {
        EditBox box = boxes.get(key);
        if (box == null) return null;
        for (FieldStyle field : fieldStyles) {
            if (field.box == box) return field;
        }
        return null;
    }

    /**
     * Game folder, or the working directory when there is no client instance.
     */
    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    /**
     * Editor UI settings live in the NPC shops folder as editor_ui.json.
     */
    private Path npcShopEditorUiFile() {
        return DochiEditorPaths.npcShops(gameDirectory()).resolve("editor_ui.json").normalize();
    }

    /**
     * Reads the saved inventory panel position; an absent file changes nothing and an unreadable
     * one resets to the default position.
     */
    private void loadInventoryPanelUi() {
        Path file = npcShopEditorUiFile();
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            if (root == null) return;
            inventoryPanelX = jsonInt(root, "inventoryPanelX", Integer.MIN_VALUE);
            inventoryPanelY = jsonInt(root, "inventoryPanelY", Integer.MIN_VALUE);
        } catch (IOException | RuntimeException ignored) {
            inventoryPanelX = Integer.MIN_VALUE;
            inventoryPanelY = Integer.MIN_VALUE;
        }
    }
    private static final String DEFAULT_CURRENCY_ITEM = "minecraft:emerald";

    /**
     * Writes the position only when both coordinates are set, creating the folder first; failures
     * are shown as status.
     */
    private void saveInventoryPanelUi() {
        if (this.inventoryPanelX == Integer.MIN_VALUE || this.inventoryPanelY == Integer.MIN_VALUE) return;
        try {
            Path file = npcShopEditorUiFile();
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("inventoryPanelX", this.inventoryPanelX);
            root.addProperty("inventoryPanelY", this.inventoryPanelY);
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            showStatus("NPC shop inventory panel position save failed: " + exception.getMessage());
        }
    }

    private void showStatus(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        // The message is dropped when there is no client or no player.
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(DochiGameEditorText.literal(message), false);
        }
    }

    /**
     * Scale from the screen size and GUI scale, computed by ShopEditorViewport.
     */
    private double renderScale() {
        return ShopEditorViewport.scale(width, height, Minecraft.getInstance().getWindow().getGuiScale());
    }

    /**
     * Requests server defaults once; the reply arrives as settings in receiveServerJsonData.
     */
    private void requestEditorDefaultsIfNeeded() {
        if (serverDefaultsRequested) return;
        serverDefaultsRequested = true;
        jsonPipeline.requestLoad("settings", "defaults.json");
    }

    /**
     * Applies the default GUI and currency to the draft and ends any legacy root form. With
     * currencies disabled or no default id the shop pays in the default item; with an id it
     * switches to currency mode and takes the definition's icon and NBT when known.
     */
    private void applyDefaultCurrencyToDraft() {
        markRootCurrencyExplicit();
        applyDefaultShopGuiToDraft();
        String defaultCurrencyId = EditorDefaultSettings.defaultCurrencyId(editorDefaults);
        String defaultCurrencyItem = EditorDefaultSettings.defaultCurrencyItem(editorDefaults);
        currency = sanitizeResource(firstNonBlank(defaultCurrencyItem, currency, DEFAULT_CURRENCY_ITEM));
        currencyItemNbt = "";

        if (!EditorDefaultSettings.currencyEnabled(editorDefaults)) {
            currencyMode = "item";
            currencyItemNbt = "";
            currencyId = "";
            return;
        }

        if (!defaultCurrencyId.isBlank()) {
            currencyMode = "currency";
            currencyId = defaultCurrencyId;
            CurrencyDefinition currencyDefinition = selectedCurrencyDefinition();
            if (currencyDefinition != null && !currencyDefinition.itemIcon().isBlank()) {
                currency = sanitizeResource(currencyDefinition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(currencyDefinition.itemNbt());
            }
        } else {
            currencyMode = "item";
            currencyItemNbt = "";
            currencyId = "";
        }
    }

    /**
     * Default GUI source and file, with the file name preferred over the path.
     */
    private void applyDefaultShopGuiToDraft() {
        JsonObject defaultGui = EditorDefaultSettings.defaultShopGui(editorDefaults);
        shopGuiSource = normalizeShopGuiSource(ShopDocument.string(defaultGui, "guiSource", "default"));
        shopGuiJsonFileName = sanitizeGuiJsonFile(firstNonBlank(ShopDocument.string(defaultGui, "guiJsonFileName", ""),
                ShopDocument.string(defaultGui, "guiJsonPath", ""), "default_shop_gui.json"));
    }

    /**
     * A draft counts as new while it keeps the default id and title.
     */
    private boolean shopDraftLooksNew() {
        return "npc_shop".equalsIgnoreCase(shopId) && "NPC Shop".equals(title);
    }

    /**
     * Screen pixels to editor units: at scale 2, screen x 300 is editor x 150.
     */
    private double toEditorMouse(double screenMouse) {
        return screenMouse / renderScale();
    }

    /**
     * Editor sizes are the window size expressed in editor units.
     */
    private int editorWidth() {
        return ShopEditorViewport.width(width, renderScale());
    }

    private int editorHeight() {
        return ShopEditorViewport.height(height, renderScale());
    }


    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxValue(EditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    /**
     * Focus is compared by identity.
     */
    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    /**
     * Null listeners never take clicks.
     */
    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Focuses one child and unfocuses all others, so only one box shows a cursor.
     */
    private void invokeFocus(GuiEventListener target) {
        for (GuiEventListener child : children()) {
            child.setFocused(child == target);
        }
        setFocused(target);
    }

    /**
     * First value with visible text, trimmed; blank when there is none.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Turns text into a flat file stem: disallowed characters become underscores, .. runs collapse
     * to one dot, slashes become underscores, and blank becomes npc_shop. ../shops/a b becomes
     * ._shops_a_b.
     */
    private static String sanitize(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        // Collapse any ".." runs so the id cannot climb directories.
        for (value = value.replaceAll("[^a-zA-Z0-9_./-]", "_"); value.contains(".."); value = value.replace("..", ".")) {
        }
        value = value.replace("/", "_");
        return value.isBlank() ? "npc_shop" : value;
    }

    /**
     * Replaces characters not allowed in resource ids with underscores; blank becomes
     * minecraft:stone.
     */
    private static String sanitizeResource(String raw) {
        String value = raw == null ? "" : raw.trim();
        value = value.replaceAll("[^a-zA-Z0-9_:.\\-/]", "_");
        return value.isBlank() ? "minecraft:stone" : value;
    }

    /**
     * Reduces a GUI reference to a plain file name: strips the GUI display folder, keeps the last
     * path part, replaces disallowed characters, collapses .. runs and ensures .json. gui/sub/My
     * Shop becomes My_Shop.json, and blank becomes the default file.
     */
    private static String sanitizeGuiJsonFile(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        String prefix = DochiEditorPaths.display("gui") + "/";
        if (value.startsWith(prefix)) {
            value = value.substring(prefix.length());
        }
        // Keep only the file name part.
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        for (value = value.replaceAll("[^a-zA-Z0-9_.-]", "_"); value.contains(".."); value = value.replace("..", ".")) {
        }
        if (value.isBlank()) {
            value = "default_shop_gui.json";
        }
        if (!value.toLowerCase().endsWith(".json")) {
            value = value + ".json";
        }
        // Legacy default file name maps onto the current one.
        if ("shop_gui_default.json".equalsIgnoreCase(value)) {
            return "default_shop_gui.json";
        }
        return value;
    }

    /**
     * Replaces characters other than letters, digits, underscore, dot and dash; blank stays blank.
     */
    private static String sanitizeCurrencyId(String raw) {
        String value = raw == null ? "" : raw.trim();
        return value.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    private static String normalizeCurrencyMode(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return Set.of("currency", "currency_system", "numismatics", "cobbledollars").contains(value) ? value : "item";
    }

    /**
     * Leaves the legacy root form, so the next save writes currencyType.
     */
    private void markRootCurrencyExplicit() {
        preserveLegacyRootCurrency = false;
        legacyRootCurrencyId = "";
    }

    /**
     * custom in any letter case stays custom; everything else becomes default.
     */
    private static String normalizeShopGuiSource(String raw) {
        return "custom".equalsIgnoreCase(raw == null ? "" : raw.trim()) ? "custom" : "default";
    }

    /**
     * Label of the shop currency mode: item or cobbledollars labels, the currency label for
     * currency, and a translated mode name for currency_system and numismatics.
     */
    private String currencyModeLabel() {
        if (!"currency_system".equals(currencyMode) && !"numismatics".equals(currencyMode)) {
            if (!"currency".equals(currencyMode) && !"currency_system".equals(currencyMode)) {
                return "cobbledollars".equals(currencyMode)
                        ? shopEditorText("shop_currency.mode.cobbledollars", "CobbleDollars")
                        : shopEditorText("shop_currency.mode.item", "Item");
            }
            return shopEditorText("shop_currency.mode.currency", "DRM Currency");
        }
        return shopEditorText("shop_currency.mode." + currencyMode, currencyMode);
    }

    private String shopGuiSourceLabel() {
        return "custom".equals(shopGuiSource) ? "Custom" : "Default";
    }

    /**
     * Blank text parses the fallback, and text that is not a number returns it too, so 12a keeps
     * the old value.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw != null && !raw.isBlank() ? raw.trim() : String.valueOf(fallback));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Reads an int member, using the fallback when it is absent or not a number.
     */
    private static int jsonInt(JsonObject object, String key, int fallback) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * When min exceeds max the result is min; clamp(5, 0, -1) is 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Inclusive on every edge.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Sanitizes the id before looking it up in the item registry.
     */
    private static Item itemFromId(String itemId) {
        return DochiRegistryUtil.item(ResourceLocation.tryParse(sanitizeResource(itemId)));
    }

    private static ItemStack stackFromItemId(String itemId) {
        Item item = itemFromId(itemId);
        // An id that resolves to no item gives EMPTY instead of null.
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Count clamped to 1..64.
     */
    private static ItemStack stackFromItemId(String itemId, int count) {
        Item item = itemFromId(itemId);
        return item == null ? ItemStack.EMPTY : new ItemStack(item, clamp(count, 1, 64));
    }

    /**
     * The tag is applied to the given stack in place, and that same stack is returned. A null
     * stack becomes EMPTY.
     */
    private static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        if (stack != null && !stack.isEmpty() && nbt != null && !nbt.isBlank()) {
            DochiItemStackCompat.applyLegacyTag(stack, nbt);
            return stack;
        }
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * Serialized data of a stack; blank for an empty stack.
     */
    private static String nbtString(ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            return DochiItemStackCompat.stackDataString(stack);
        }
        return "";
    }

    private static String displayName(ItemStack stack, String fallback) {
        return ItemDisplayNameResolver.displayName(stack, fallback);
    }

    /**
     * Negative stock reads as unlimited.
     */
    private static String stockText(int stock) {
        return stock < 0 ? DochiGameEditorText.translate("dochi.editor.shop.unlimited") : String.valueOf(stock);
    }

    /**
     * Keeps restock fields consistent. Max stock is at least stock; the amount lies in 1..max when
     * max is positive and is 0 otherwise; restock stays enabled only with positive max, amount and
     * interval, and the next restock time resets when disabled or already full. Stock 5, max 3,
     * amount 0, interval 0 gives max 5, amount 1 and restock off.
     */
    private static void normalizeRestockFields(ShopItem item) {
        if (item == null) {
            return;
        }
        // Negative stock means unlimited, which never restocks.
        if (item.stock < 0) {
            item.maxStock = -1;
            item.restockEnabled = false;
            item.restockIntervalTicks = 0;
            item.restockAmount = 0;
            item.nextRestockGameTime = 0L;
            return;
        }
        item.maxStock = Math.max(item.stock, item.maxStock);
        item.restockAmount = item.maxStock <= 0 ? 0
                : clamp(item.restockAmount <= 0 ? 1 : item.restockAmount, 1, item.maxStock);
        if (item.maxStock > 0 && item.restockAmount > 0 && item.restockIntervalTicks > 0) {
            if (!item.restockEnabled || item.stock >= item.maxStock) {
                item.nextRestockGameTime = 0L;
            }
        } else {
            item.restockEnabled = false;
            item.nextRestockGameTime = 0L;
        }
    }

    /**
     * Short amount text with k, m or b; 1250 is 1.2k and 150000 is 150k.
     */
    private static String compactAmount(int amount) {
        long safe = Math.max(0L, amount);
        if (safe >= 1000000000L) {
            return compactUnit(safe, 1000000000L, "b");
        }
        if (safe >= 1000000L) {
            return compactUnit(safe, 1000000L, "m");
        }
        if (safe >= 1000L) {
            return compactUnit(safe, 1000L, "k");
        }
        return Long.toString(safe);
    }

    /**
     * One decimal digit only while the whole part is below 100 and the digit is not 0.
     */
    private static String compactUnit(long amount, long unit, String suffix) {
        long whole = amount / unit;
        long decimal = amount * 10L / unit % 10L;
        // One decimal digit only while the whole part is short.
        if (whole < 100L && decimal != 0L) {
            return whole + "." + decimal + suffix;
        }
        return whole + suffix;
    }

    /**
     * Removes every widget and clears focus before a rebuild.
     */
    private void clearScreenWidgets() {
        clearWidgets();
        setFocused(null);
    }

    /**
     * Mutable product. source keeps the product's original JSON, so keys this editor does not
     * manage, and the requiredItems list, survive into toJson.
     */
    @Environment(EnvType.CLIENT)
    private static final class ShopItem {
        String productId;
        String itemId;
        int count;
        int price;
        int stock;
        int maxStock;
        boolean restockEnabled;
        int restockIntervalTicks;
        int restockAmount;
        long nextRestockGameTime;
        String action;
        String nbt;
        String name;
        boolean nameTranslationKey;
        String descriptionKey;
        boolean descriptionTranslationKey;
        String description;
        ShopCurrencySpec.Mode currencyMode;
        ShopCurrencySpec.Kind currencyKind;
        String currencyItem;
        String currencyItemNbt;
        String currencyId;
        JsonObject source;

        /**
         * Short constructors: restock starts on when stock is 0 or more, with a 24000 tick
         * interval and amount equal to stock, and normalization then adjusts it; stock -1 ends
         * with restock off.
         */
        ShopItem(String itemId, int count, int price, int stock, String action) {
            this("", itemId, count, price, stock, stock, stock >= 0,
                    24000, Math.max(0, stock), 0L, action, "", "", false, "", "");
        }

        ShopItem(String itemId, int count, int price, int stock, String action, String nbt) {
            this("", itemId, count, price, stock, stock, stock >= 0,
                    24000, Math.max(0, stock), 0L, action, nbt, "", false, "", "");
        }

        ShopItem(String productId, String itemId, int count, int price, int stock, String action, String nbt) {
            this(productId, itemId, count, price, stock, stock, stock >= 0,
                    24000, Math.max(0, stock), 0L, action, nbt, "", false, "", "");
        }

        ShopItem(String productId, String itemId, int count, int price, int stock, String action, String nbt, String descriptionKey, String description) {
            this(productId, itemId, count, price, stock, stock, stock >= 0,
                    24000, Math.max(0, stock), 0L, action, nbt, "", false, descriptionKey, description);
        }

        ShopItem(String productId,
                 String itemId,
                 int count,
                 int price,
                 int stock,
                 int maxStock,
                 boolean restockEnabled,
                 int restockIntervalTicks,
                 int restockAmount,
                 long nextRestockGameTime,
                 String action,
                 String nbt,
                 String name,
                 boolean nameTranslationKey,
                 String descriptionKey,
                 String description) {
            this(productId, itemId, count, price, stock, maxStock, restockEnabled, restockIntervalTicks, restockAmount, nextRestockGameTime,
                    action, nbt, name, nameTranslationKey, descriptionKey, description,
                    ShopCurrencySpec.Mode.INHERIT, ShopCurrencySpec.Kind.NONE, "", "", "", new JsonObject());
        }

        /**
         * Full constructor: nulls become blank or defaults, restock fields are normalized, and
         * source is deep copied so the product never shares JSON with the document it came from.
         */
        ShopItem(String productId,
                 String itemId,
                 int count,
                 int price,
                 int stock,
                 int maxStock,
                 boolean restockEnabled,
                 int restockIntervalTicks,
                 int restockAmount,
                 long nextRestockGameTime,
                 String action,
                 String nbt,
                 String name,
                 boolean nameTranslationKey,
                 String descriptionKey,
                 String description,
                 ShopCurrencySpec.Mode currencyMode,
                 ShopCurrencySpec.Kind currencyKind,
                 String currencyItem,
                 String currencyItemNbt,
                 String currencyId,
                 JsonObject source) {
            this.productId = productId == null ? "" : productId;
            this.itemId = itemId;
            this.count = count;
            this.price = price;
            this.stock = stock;
            this.maxStock = maxStock;
            this.restockEnabled = restockEnabled;
            this.restockIntervalTicks = restockIntervalTicks;
            this.restockAmount = restockAmount;
            this.nextRestockGameTime = nextRestockGameTime;
            normalizeRestockFields(this);
            this.action = action == null ? "" : action;
            this.nbt = nbt == null ? "" : nbt;
            this.name = name == null ? "" : name;
            this.nameTranslationKey = nameTranslationKey || DochiGameEditorText.looksLikeTranslationKey(this.name);
            this.descriptionKey = descriptionKey == null ? "" : descriptionKey;
            this.description = description == null ? "" : description;
            this.currencyMode = currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : currencyMode;
            this.currencyKind = currencyKind == null ? ShopCurrencySpec.Kind.NONE : currencyKind;
            this.currencyItem = currencyItem == null ? "" : currencyItem;
            this.currencyItemNbt = currencyItemNbt == null ? "" : currencyItemNbt;
            this.currencyId = currencyId == null ? "" : currencyId;
            this.source = source == null ? new JsonObject() : source.deepCopy();
            // The description counts as a key when flagged in source, when a separate key exists,
            // or when the text looks like one.
            this.descriptionTranslationKey = ShopDocument.boolValue(this.source, "descriptionTranslationKey", false) || !this.descriptionKey.isBlank() || DochiGameEditorText.looksLikeTranslationKey(this.description);
        }

        /**
         * Copy without product id, removed from its source too, so toJson assigns a fresh unique
         * id; the description translation flag is written into the copy's source so the
         * constructor keeps it.
         */
        ShopItem copy() {
            JsonObject copiedSource = source == null ? new JsonObject() : source.deepCopy();
            copiedSource.addProperty("descriptionTranslationKey", descriptionTranslationKey);
            copiedSource.remove("productId");
            copiedSource.remove("id");
            return new ShopItem("", itemId, count, price, stock, maxStock, restockEnabled, restockIntervalTicks,
                    restockAmount, nextRestockGameTime, action, nbt, name, nameTranslationKey, descriptionKey, description,
                    currencyMode, currencyKind, currencyItem, currencyItemNbt, currencyId, copiedSource);
        }
    }

	/**
	 * Minimal GUI layout for the preview: stage size plus elements sorted by z.
	 */
	@Environment(EnvType.CLIENT)
	private static final class PreviewShopGui {
		private final int stageWidth;
		private final int stageHeight;
		private final List<PreviewGuiElement> elements;

		private PreviewShopGui(int stageWidth, int stageHeight, List<PreviewGuiElement> elements) {
			this.stageWidth = Math.max(1, stageWidth);
			this.stageHeight = Math.max(1, stageHeight);
			this.elements = elements == null ? List.of() : List.copyOf(elements);
		}

		/** Fits the stage into the given area, keeping its aspect ratio and centering it. */
		private PreviewFrame frame(int x, int y, int width, int height) {
			// An 800 by 450 stage in a 400 by 300 area gives scale 0.5, a 400 by 225 frame and a
			// 37 pixel top offset; the scale stays between 0.05 and 6.
			double scale = Math.min((double) width / stageWidth, (double) height / stageHeight);
			scale = Math.max(0.05, Math.min(6.0, scale));
			int frameW = Math.max(1, (int) Math.round(stageWidth * scale));
			int frameH = Math.max(1, (int) Math.round(stageHeight * scale));
			return new PreviewFrame(x + Math.max(0, (width - frameW) / 2), y + Math.max(0, (height - frameH) / 2),
					frameW, frameH, scale);
		}

		/**
		 * Reads the stage size (width 320..1600, default 800; height 240..1200, default 450) and
		 * every object element, dropping search bars bound to another shop section.
		 */
		private static PreviewShopGui fromJson(JsonObject root, String mode) {
			if (root == null) return null;
			JsonObject stage = ShopDocument.object(root, "stage");
			int stageWidth = NpcShopEditorScreen.clamp(ShopDocument.intValue(stage, "width", 800), 320, 1600);
			int stageHeight = NpcShopEditorScreen.clamp(ShopDocument.intValue(stage, "height", 450), 240, 1200);
			List<PreviewGuiElement> elements = new ArrayList<>();
			JsonArray array = ShopDocument.array(root, "elements");
			for (JsonElement element : array) {
				if (element != null && element.isJsonObject()) {
					JsonObject object = element.getAsJsonObject();
					PreviewGuiElement draft = PreviewGuiElement.fromJson(object);
					String section = ShopDocument.string(object, "shopSection", "").trim();
					// Search bars bound to another shop section are not shown in this mode.
					if (draft.searchBar() && !section.isBlank() && !section.equalsIgnoreCase(mode)) continue;
					elements.add(draft);
				}
			}
			// Sorted by z so higher elements are drawn later, on top.
			elements.sort(Comparator.comparingInt(PreviewGuiElement::z));
			return new PreviewShopGui(stageWidth, stageHeight, elements);
		}
	}

	/**
	 * Element read from GUI JSON with lower-cased id, type and role. The role predicates test
	 * role, type or id substrings; drawShopGuiLayoutPreview uses the first predicate that matches,
	 * so an element matching several is drawn as the earliest in that order.
	 */
	@Environment(EnvType.CLIENT)
	private record PreviewGuiElement(String id, String type, String role, int x, int y, int w, int h, int z,
			int opacity, String fill, String border, String text, boolean textTranslationKey) {
		private static PreviewGuiElement fromJson(JsonObject object) {
			String id = ShopDocument.string(object, "id", "").toLowerCase(Locale.ROOT);
			String type = ShopDocument.string(object, "type", "").toLowerCase(Locale.ROOT);
			String role = ShopDocument.string(object, "shopRole", "").toLowerCase(Locale.ROOT);
			// fillOpacity overrides opacity; the default is 74, kept within 0..100.
			int opacity = NpcShopEditorScreen.clamp(ShopDocument.intValue(object, "fillOpacity",
					ShopDocument.intValue(object, "opacity", 74)), 0, 100);
			return new PreviewGuiElement(id, type, role,
					ShopDocument.intValue(object, "x", 0),
					ShopDocument.intValue(object, "y", 0),
					Math.max(1, ShopDocument.intValue(object, "w", 80)),
					Math.max(1, ShopDocument.intValue(object, "h", 24)),
					ShopDocument.intValue(object, "z", 0),
					opacity,
					NpcShopEditorScreen.firstNonBlank(ShopDocument.string(object, "fillColor", ""),
							ShopDocument.string(object, "fill", "")),
					NpcShopEditorScreen.firstNonBlank(ShopDocument.string(object, "borderColor", ""),
							ShopDocument.string(object, "border", "")),
					ShopDocument.string(object, "text", ""),
					ShopDocument.boolValue(object, "textTranslationKey", false));
		}

		private boolean itemSlots() {
			// Item rows are recognized by role, by the shop_rows id, or by an item_slot type
			// without a different role.
			return "item_slots".equals(role) || "shop_rows".equals(id)
					|| "item_slot".equals(type) && (role.isBlank() || "item_slots".equals(role));
		}

		private boolean itemDescription() {
			return "item_description".equals(role) || "shop_item_description".equals(type) || id.contains("description");
		}

		private boolean pageSelector() {
			return "page_selector".equals(role) || "shop_page_selector".equals(type) || id.contains("page_selector")
					|| id.contains("page_nav");
		}

		private boolean searchBar() {
			return "search_bar".equals(role) || "shop_search_bar".equals(type) || id.contains("search");
		}

		private boolean quantitySelector() {
			return "quantity_selector".equals(role) || id.contains("quantity");
		}

		private boolean buyButton() {
			return "action_button".equals(role) || "shop_action_button".equals(type) || "buy_button".equals(role)
					|| "shop_buy_button".equals(type) || id.contains("action_button") || id.contains("buy_button")
					|| "buy".equalsIgnoreCase(text);
		}

		private boolean currencyIcon() {
			// Any id containing currency counts, so ids such as currency_label are drawn as the
			// currency display.
			return id.contains("currency") || "currency_icon".equals(role);
		}

		private boolean playerInventory() {
			return "player_inventory".equals(role) || "player_inventory".equals(type) || id.contains("inventory");
		}

		private boolean transactionViewer() {
			return "transaction_viewer".equals(role) || "shop_transaction_viewer".equals(type)
					|| id.contains("transaction_viewer") || id.contains("trade_preview");
		}

		private boolean entityPreview() {
			return "entity".equals(type) || id.contains("npc_render") || id.contains("entity");
		}

		private boolean panel() {
			return "panel".equals(type);
		}
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		// The dropdown and the description style popup consume typed characters.
		if (EditorDropdownLayer.character(this)) return true;
		return descriptionStyleOpen() || super.charTyped(codePoint, modifiers);
	}

	@Override
	public void removed() {
		// Closes any dropdown belonging to this screen when it is removed.
		EditorDropdownLayer.close(this);
		super.removed();
	}
}
