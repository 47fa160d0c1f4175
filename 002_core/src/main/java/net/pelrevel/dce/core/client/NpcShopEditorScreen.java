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

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    @Environment(EnvType.CLIENT)
    private enum ShopTab {
        SHOP,
        PRODUCT,
        PAYMENT,
        RESTOCK
    }

    /**
     * The editor opens on the product tab.
     */
    private ShopTab shopTab = ShopTab.PRODUCT;

    @Environment(EnvType.CLIENT)
    private record FormLabel(String text, int x, int y, int width, int color) {
    }

    private final List<FormLabel> formLabels = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    private record FormCostRow(JsonObject row, int x, int y, int width, int height) {
    }

    private final List<FormCostRow> formCostRows = new ArrayList<>();

    /** Field separators: x, y, w, h. */
    private final List<int[]> formRules = new ArrayList<>();
    /**
     * Rows are tracked by object identity, not JSON equality, so two required-item rows with
     * identical content can be checked and unchecked separately.
     */
    private final Set<JsonObject> barterChecked = Collections.newSetFromMap(new IdentityHashMap<>());
    private WidgetClip activeWidgetClip;
    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String currencyId = "";
    private String tradeMode = "buy_only";
    private ShopRestockClock restockTimeMode = ShopRestockClock.REAL_TICKS;
    private String itemEditMode = "buy";
    private boolean itemDescriptionEnabled = true;
    private boolean itemSearchEnabled = true;
    private String itemListMode = "scroll";
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private Button currencyModeAnchor;
    private boolean clipboardCostsFocus;
    private JsonArray barterDraft = new JsonArray();
    private String barterError = "";
    private int itemDetailsScroll;
    private int itemDetailsContentHeight;
    private int itemDetailsViewportY;
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    private final List<EditorLabelList> activeCompleteLists = new ArrayList<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int SHOP_EDITOR_MIN_WIDTH = 960;
    private static final int SHOP_EDITOR_MIN_HEIGHT = 540;
    private static final int ITEM_DETAILS_SCROLL_STEP = 24;

    private String ui(String key) {
        return DochiGameEditorText.translate("dochi.shop_editor." + key);
    }

    private void rebuildShop() {
        init();
    }

    private void changeTab(ShopTab tab) {
        // Save the typed field values before the rebuild, or they are lost. The scroll resets
        // because the new tab has a different height.
        syncFields();
        shopTab = tab;
        itemDetailsScroll = 0;
        init();
    }

    private Button control(
            int x,
            int y,
            String label,
            ShopEditorControls.Kind kind,
            BooleanSupplier state,
            Runnable action
    ) {
        // Width is the text width plus room for the kind's marker: 28 for a switch, 24 for a
        // checkbox, 14 for a choice, none otherwise.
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
                    // Every control records the clicked button before running its action, so a
                    // flyout opened by that action can be placed against the button that opened
                    // it.
                    currencyModeAnchor = clicked;
                    action.run();
                });
        if (kind == ShopEditorControls.Kind.ICON) {
            b.setMessage(DochiGameEditorText.literal(ui("delete")));
        }
        // Inside a clip, a widget is only registered when its full 20-pixel-high box fits. A
        // partly scrolled-out control is still built and returned, so callers can keep measuring
        // its width for layout.
        if (activeWidgetClip == null || activeWidgetClip.fullyContains(x, y, w, 20)) addRenderableWidget(b);
        return b;
    }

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
                        // Toggle only when a different mode is chosen, so clicking the active tab
                        // leaves the mode unchanged.
                        if (!itemEditMode.equals(selectedMode)) toggleItemEditMode();
                    });
            x += tab.getWidth() + 6;
        }
        Button add = control(24, 94, ui("add"), ShopEditorControls.Kind.ACTION, () -> false, this::addItem);
        Button duplicate = control(24 + add.getWidth() + 6, 94, ui("duplicate"), ShopEditorControls.Kind.ACTION, () -> false, this::duplicateItem);
        control(24 + add.getWidth() + duplicate.getWidth() + 12, 94, ui("delete"), ShopEditorControls.Kind.ACTION, () -> false, this::deleteItem);
        x = 272;
        for (ShopTab tab : ShopTab.values()) {
            String label = ui("tab." + tab.name().toLowerCase(java.util.Locale.ROOT));
            Button b = control(x, 66, label, ShopEditorControls.Kind.TAB, () -> shopTab == tab, () -> changeTab(tab));
            x += b.getWidth() + 6;
        }
        updateItemDetailsViewport(272, editorWidth() - 296, 108, editorHeight() - 24);
        // The clip applies only while the details form is built. The tabs and item buttons above
        // are created before it, so they are never clipped.
        activeWidgetClip = itemDetailsWidgetClip();
        try {
            // The form starts 112 pixels down, shifted up by the current scroll. Everything below
            // is laid out in scrolled screen coordinates.
            ShopForm f = new ShopForm(288, 112 - itemDetailsScroll, editorWidth() - 326);
            ShopItem selected = selectedItem();
            if (shopTab == ShopTab.SHOP) {
            f.heading(ui("identity"));
            f.field("shopId", ui("shop_id"), shopId, 240, 96, null);
            f.field("title", ui("title"), title, 360, 128, null);
            f.choice(ui("shop_gui"), ui("gui." + shopGuiSource), this::toggleShopGuiSource);
            f.field("shopGuiJson", ui("gui_file"), shopGuiJsonFileName, 420, 160, this::openShopGuiPicker);
            f.heading(ui("trade_policy"));
            f.choice(ui("shop_currency"), "item".equals(currencyMode) ? ui("same_required_items") : currencyModeLabel(),
                    () -> openCurrencyModeFlyout("shop"));
            if ("item".equals(currencyMode)) {
                f.field("currency", ui("payment_item"), currency, 360, 160, this::openCurrencyItemPicker);
                f.multiline("currencyItemNbt", ui("payment_nbt"), currencyItemNbt, 90, 16384);
            } else if ("currency".equals(currencyMode) || "currency_system".equals(currencyMode)) {
                f.field("currencyId", ui("currency_id"), currencyId, 320, 96, this::openCurrencyPicker);
            }
            f.checks();
            // Each toggle syncs the fields first, because the rebuild recreates every box from the
            // stored values.
            f.toggle(ui("show_description"), () -> itemDescriptionEnabled, () -> { syncFields(); itemDescriptionEnabled = !itemDescriptionEnabled; rebuildShop(); });
            f.toggle(ui("show_search"), () -> itemSearchEnabled, () -> { syncFields(); itemSearchEnabled = !itemSearchEnabled; rebuildShop(); });
            f.choice(ui("item_list"), ui("page".equals(itemListMode) ? "pages" : "scroll"), () -> { syncFields(); itemListMode = "page".equals(itemListMode) ? "scroll" : "page"; rebuildShop(); });
            } else if (selected == null) f.text(ui("empty"));
            else if (shopTab == ShopTab.PRODUCT) {
            f.heading(ui(editingSellItems() ? "sell_product" : "buy_product"));
            f.field("itemId", ui("item"), selected.itemId, 360, 160, this::openShopItemPicker);
            f.field("name", ui("name"), selected.name, 360, 160, null);
            // Sell items only have a quantity. Stock fields appear only for buy items.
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
                f.choice(ui("payment_method"),
                        ShopBarterCosts.enabled(selected.source) ? ui("required_items") : itemCurrencyModeLabel(selected),
                        () -> openCurrencyModeFlyout("item"));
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
            if (editingSellItems()) f.text(ui("sell_no_restock"));
            else {
            f.toggle(ui("enable_restock"), () -> selected.restockEnabled, this::toggleSelectedRestock);
            f.choice(ui("timer_basis"),
                    shopEditorText("time_mode." + restockTimeMode.id(), restockTimeMode.id()),
                    () -> {
                        syncFields();
                        // The timer basis flips between only the real-tick and world-tick clocks.
                        restockTimeMode = restockTimeMode == ShopRestockClock.REAL_TICKS
                                ? ShopRestockClock.WORLD_TICKS
                                : ShopRestockClock.REAL_TICKS;
                        rebuildShop();
                    });
            f.text(shopEditorText("time_mode." + restockTimeMode.id() + ".hint", ""));
            f.metrics(new String[] {"restockTicks", "restockAmount"}, new String[] {ui("restock_interval"), ui("restock_amount")}, new String[] {"" + selected.restockIntervalTicks, "" + selected.restockAmount});
            f.text(ui("restock_hint"));
            }
            }
            // Adding the scroll back gives the unscrolled bottom of the form. For example, with
            // scroll 40, a final y of 500 and a viewport top of 108, the height is 500 + 40 - 108
            // + 12 = 444.
            itemDetailsContentHeight = f.y + itemDetailsScroll - itemDetailsViewportY + 12;
        } finally { activeWidgetClip = null; }
    }

    @Environment(EnvType.CLIENT)
    private final class ShopForm {
        private final int x;
        private final int w;
        private int y;

        ShopForm(int x, int y, int w) {
            this.x = x;
            this.y = y;
            this.w = w;
        }

        private int label(String text, int xx, int yy, int width, int color) {
            // The height is the wrapped line count times the line height, with a floor of 9 so an
            // empty label still takes space.
            int h = Math.max(9, font.split(DochiGameEditorText.literal(text), width).size() * font.lineHeight);
            formLabels.add(new FormLabel(text, xx, yy, width, color));
            return h;
        }

        void heading(String text) {
            y += label(text, x, y, w, 0xFF8DB7FF) + 12;
        }

        void text(String text) {
            y += label(text, x, y, w, DrmUiTextColors.secondary()) + 12;
        }

        void field(String key, String title, String value, int width, int length, Runnable find) {
            y += label(title, x, y, w, DrmUiTextColors.primary()) + 5;
            // Any requested width of 200 or more snaps to 360. The result is capped to leave 30
            // pixels for the find button.
            int fw = Math.min(width >= 200 ? 360 : width, w - 30);
            addBox(key, x, y, fw, value, length);
            if (find != null) addButton(x + fw + 6, y, 24, EditorControlStyle.findLabel(title), b -> find.run());
            y += 30;
        }

        void choice(String title, String value, Runnable choose) {
            y += label(title, x, y, w, DrmUiTextColors.primary()) + 5;
            control(x, y, value, ShopEditorControls.Kind.CHOICE, () -> false, choose);
            y += 32;
        }

        void action(String title, Runnable action) { control(x, y, title, ShopEditorControls.Kind.ACTION, () -> false, action); y += 32; }
        void toggle(String title, BooleanSupplier value, Runnable action) { control(x, y, title, ShopEditorControls.Kind.SWITCH, value, action); y += 30; }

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

        void multiline(String key, String title, String value, int height, int length) {
            y += label(title, x, y, w, DrmUiTextColors.primary()) + 5;
            addMultilineBox(key, x, y, Math.min(360, w - 30), height, value, length);
            y += height + 14;
        }

        void requiredItems(ShopItem product) {
            // The draft is the array held in the product's source object, so row edits go through
            // to the product rather than to a separate list.
            barterDraft = product.source.getAsJsonArray("requiredItems");
            // Drop checked rows that are no longer in the current array by identity. Otherwise
            // stale entries from a removed row or another product stay in the set, and select-all,
            // which compares sizes, would report the wrong state.
            barterChecked.removeIf(checkedRow -> {
                for (JsonElement cost : barterDraft) if (cost == checkedRow) return false;
                return true;
            });
            // An empty list counts as valid here. Only a non-empty list that fails validation
            // shows the error below the rows.
            barterError = barterDraft.isEmpty() || ShopBarterCosts.valid(product.source) ? "" : shopEditorText("barter.invalid", "Invalid required items");
            y += label(ui("required_items"), x, y, w, 0xFF8DB7FF) + 5;
            formRules.add(new int[] {x, y, w, 1});
            y += 10;
            Button add = control(x, y, ui("add"), ShopEditorControls.Kind.ACTION, () -> false, () -> pickRequiredItem(-1));
            // At most 8 required items can be added.
            add.active = barterDraft.size() < 8;
            Button remove = control(x + add.getWidth() + 6, y, ui("delete"), ShopEditorControls.Kind.ACTION, () -> false, () -> removeRequiredItems(null));
            // Delete-selected is enabled only while at least one row is checked.
            remove.active = !barterChecked.isEmpty();
            y += 28;
            int countX = x + w - 142;
            int findX = x + w - 64;
            int deleteX = x + w - 28;
            int nameX = x + 62;
            int nameWidth = Math.max(80, countX - nameX - 12);
            // Select-all shows as checked only for a non-empty list where every row is checked.
            // Clicking it then clears all; in any other state it checks all.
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
            for (int i = 0; i < barterDraft.size(); i++) {
                int index = i;
                JsonObject row = barterDraft.get(i).getAsJsonObject();
                String id = ShopDocument.string(row, "item", "");
                String name = EditorValueProvider.itemDisplayName(id);
                int nameH = label(name, nameX, y + 3, nameWidth, DrmUiTextColors.primary());
                int idH = label(id, nameX, y + nameH + 5, nameWidth, DrmUiTextColors.secondary());
                // Each row is at least 36 pixels tall, and taller when the name or id wraps.
                int height = Math.max(36, nameH + idH + 10);
                formCostRows.add(new FormCostRow(row, x, y, w, height));
                listCheckbox(x, y + 4, ui("select_item") + ": " + name, () -> barterChecked.contains(row), () -> {
                    clipboardCostsFocus = true;
                    // The remove call returns false when the row was not checked, so one call
                    // toggles the row.
                    if (!barterChecked.remove(row)) barterChecked.add(row);
                    syncFields();
                    rebuildShop();
                });
                // Count boxes are keyed by row position, so removing a row shifts the keys of the
                // rows after it.
                addBox("barterCount" + i, countX, y + 6, 64, ShopDocument.string(row, "count", "1"), 10);
                // The row index tells the picker which row to replace. The add button passes -1 to
                // append instead.
                addButton(findX, y + 5, 24, EditorControlStyle.findLabel(ui("item")), b -> pickRequiredItem(index));
                control(deleteX, y + 5, "X", ShopEditorControls.Kind.ICON, () -> false, () -> removeRequiredItems(row));
                y += height + 4;
                // The separator sits 2 pixels up, inside the 4-pixel gap between rows.
                formRules.add(new int[] {x, y - 2, w, 1});
            }
            // The vertical divider before the count column is drawn only when at least one row
            // exists.
            if (y > top) formRules.add(new int[] {countX - 8, top, 1, y - top});
            if (barterDraft.isEmpty()) text(ui("required_items_empty"));
            if (!barterError.isBlank()) y += label(barterError, x, y, w, 0xFFFF7777) + 12;
        }

        void metrics(String[] ids, String[] titles, String[] values) {
            int xx = x;
            int rowY = y;
            int rowH = 0;
            for (int i = 0; i < ids.length; i++) {
                int cell = 156;
                // Cells are 156 wide with a 12-pixel gap. With w = 300, the second cell would end
                // at x + 324, so it wraps to a new row.
                if (xx + cell > x + w) { xx = x; rowY += rowH + 12; rowH = 0; }
                int h = label(titles[i], xx, rowY, cell, DrmUiTextColors.primary());
                addBox(ids[i], xx, rowY + h + 5, 96, values[i], 24);
                rowH = Math.max(rowH, h + 23);
                xx += cell + 12;
            }
            // Continue below the tallest row of the last line of cells.
            y = rowY + rowH + 14;
        }
    }
}
