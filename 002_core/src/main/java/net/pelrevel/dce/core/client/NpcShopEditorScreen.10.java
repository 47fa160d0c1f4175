package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    @Environment(EnvType.CLIENT)
    private enum ShopTab { SHOP, PRODUCT, PAYMENT, RESTOCK }

    private ShopTab shopTab = ShopTab.PRODUCT;
    // Identity-based so equal-looking rows stay independently selectable.
    private final Set<JsonObject> barterChecked = Collections.newSetFromMap(new IdentityHashMap<>());
    private final int entityId;
    private final EditorJsonPipeline jsonPipeline;

    private String currency = "minecraft:emerald";

    private String currencyItemNbt = "";

    private String currencyMode = "item";

    private String currencyId = "";

    private boolean preserveLegacyRootCurrency;

    private String legacyRootCurrencyId = "";

    private String itemEditMode = "buy";

    private boolean shopLoadOpen;

    private boolean shopSaveAsOpen;

    private boolean shopGuiPickerOpen;

    private boolean shopPreviewOpen;

    private boolean currencyModeFlyoutOpen;

    private boolean currencyPickerOpen;

    private boolean currencyItemPickerOpen;

    private boolean currencyJsonPickerOpen;

    private String currencyPickerTarget = "shop";

    private boolean barterOpen;

    private boolean clipboardCostsFocus;

    private JsonArray barterDraft = new JsonArray();

    private String barterError = "";

    private String currencyJsonSearch = "";

    private int currencyJsonPickerScroll;

    private int currencyJsonPickerIndex;

    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();

    private int itemDetailsScroll;

    /**
     * Switches to the payment tab first, and opens the cost editor only when an item is selected.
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
        syncFields();
        ShopItem item = selectedItem();
        // Sell items never get item costs.
        if (item == null || editingSellItems()) return;
        if (!ShopBarterCosts.enabled(item.source)) {
            // Remember a scalar item price before it is hidden by the item-cost UI.
            JsonArray costs = new JsonArray();
            ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
            // Only an item-kind currency with a positive price becomes a cost row. Otherwise an
            // empty requiredItems array is still written.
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

    private void syncBarterFields() {
        for (int i = 0; i < barterDraft.size(); i++) {
            JsonObject row = barterDraft.get(i).getAsJsonObject();
            String item = rawFieldOr("barterItem" + i, ShopDocument.string(row, "item", "")).trim();
            // A changed item id drops the row's NBT, since that NBT belonged to the previous item.
            if (!item.equals(ShopDocument.string(row, "item", ""))) row.remove("nbt");
            row.addProperty("item", item);
            String rawCount = ShopDocument.string(row, "count", "1");
            String count = rawFieldOr("barterCount" + i, rawCount).trim();
            // Count is rewritten only when the field text differs from the stored string, so an
            // untouched count keeps its original JSON form.
            if (!count.equals(rawCount)) row.addProperty("count", count);
        }
    }

    private void pickRequiredItem(int row) {
        clipboardCostsFocus = true;
        syncFields(); // Commit inline field edits before the picker opens.
        // A draft that fails validation stops the picker from opening.
        if (!validateRequiredItemDraft(true)) return;
        ShopItem item = selectedItem(); if (item == null) return;
        // A negative row means "add a new row"; otherwise the existing row object is edited in
        // place.
        JsonObject target = row < 0 ? null : barterDraft.get(row).getAsJsonObject();
        DochiRpgMakerClientApi.openItemStackPicker(this,
                target == null ? "" : ShopDocument.string(target, "item", ""),
                target == null ? "" : ShopDocument.string(target, "nbt", ""),
                target == null ? 1 : ShopDocument.intValue(target, "count", 1),
                result -> {
                    // The picker's returned count is not used. New rows start at 1 and existing
                    // rows keep their count.
                    if (target == null) barterDraft.add(ShopBarterCosts.row(result.itemId(), result.nbt(), 1));
                    else {
                        target.addProperty("item", result.itemId());
                        // Blank NBT removes the key instead of storing an empty string.
                        if (result.nbt().isBlank()) target.remove("nbt"); else target.addProperty("nbt", result.nbt());
                    }
                    init();
                });
    }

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
            // The add button is hidden once the draft holds 8 rows, which caps the list at 8.
            if (barterDraft.size() < 8) {
                addOverlayButtonRect(px + 18, py + 38, addW, 20, add, () -> pickRequiredItem(-1));
            }
            addOverlayButtonRect(px + 24 + addW, py + 38, 24, 20, "X", () -> {
                syncBarterFields();
                // Walks backwards so removing a row never shifts the indices still to be visited.
                // Membership is by identity, so only the exact rows that were ticked are dropped.
                for (int i = barterDraft.size() - 1; i >= 0; i--) if (barterChecked.contains(barterDraft.get(i).getAsJsonObject())) barterDraft.remove(i);
                barterChecked.clear(); init();
            });
            // An empty draft never counts as all checked.
            boolean allChecked = barterDraft.size() > 0 && barterChecked.size() == barterDraft.size();
            // allChecked is captured when this frame is drawn, so the click acts on the state that
            // was shown.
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
                // The row is removed by index after syncing fields, and is also dropped from the
                // checked set so no stale identity remains.
                addOverlayButtonRect(px + 570, rowY - 1, 20, 20, "X", () -> { syncBarterFields(); barterChecked.remove(data); barterDraft.remove(row); init(); });
            }
            if (!barterError.isBlank()) graphics.drawWordWrap(font, DochiGameEditorText.literal(barterError), px + 18, py + 306, panel.width() - 36, 0xFFFF7777);
            String cancel = DochiGameEditorText.translate("dochi.controls.cancel"), apply = DochiGameEditorText.translate("dochi.controls.apply");
            int by = py + panel.height() - 30, cancelX = px + panel.width() - 18 - ShopEditorControls.width(cancel), applyX = cancelX - 6 - ShopEditorControls.width(apply);
            addOverlayButtonRect(applyX, by, ShopEditorControls.width(apply), 20, apply, () -> {
                // Validation runs on a deep copy, so a failed apply leaves the selected item's
                // requiredItems unchanged.
                syncBarterFields(); JsonObject candidate = new JsonObject(); candidate.add("requiredItems", barterDraft.deepCopy());
                try {
                    // Any cost that resolves to an empty stack counts as invalid; this and any
                    // other RuntimeException from parsing end up as the same error message.
                    for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(candidate)) if (ShopItemFactory.currencyStack(cost.item(), cost.nbt()).isEmpty()) throw new IllegalArgumentException();
                    // A second deep copy is stored, so later edits to the draft do not alias the
                    // saved costs.
                    selectedItem().source.add("requiredItems", barterDraft.deepCopy()); barterOpen = false; init();
                } catch (RuntimeException ignored) { barterError = shopEditorText("barter.invalid", "Invalid required items"); }
            });
            addOverlayButtonRect(cancelX, by, ShopEditorControls.width(cancel), 20, cancel, this::closeShopOverlay);
            drawOverlayButtons(graphics, mouseX, mouseY);
        } finally { graphics.flush(); graphics.pose().popPose(); }
    }

    private void openShopPreview() {
        syncFields();
        // Every flyout is closed before the preview screen opens, with this screen passed as its
        // parent.
        shopLoadOpen = shopSaveAsOpen = shopGuiPickerOpen = shopPreviewOpen = false;
        currencyModeFlyoutOpen = currencyPickerOpen = currencyJsonPickerOpen = currencyItemPickerOpen = false;
        clearDeleteConfirm();
        resetShopItemDrag();
        showStatus("NPC shop preview opened.");
        Minecraft.getInstance().setScreen(new NpcShopRuntimeScreen(
                entityId, toShopDocument(), "editor_preview", true, this));
    }

    private String restockButtonLabel(ShopItem item) {
        return item != null && item.restockEnabled
                ? shopEditorText("restock.button.on", "Restock: ON")
                : shopEditorText("restock.button.off", "Restock: OFF");
    }

    private void toggleSelectedRestock() {
        ShopItem before = selectedItem();
        if (before == null || editingSellItems()) return;
        // The target state is read before syncFields, so the toggle flips what was on screen. The
        // item is fetched again afterwards because syncFields may change what selectedItem
        // returns.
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
        // Negative stock is refused here, so restock is only enabled on stock of 0 or more.
        if (item.stock < 0) {
            showStatus(shopEditorText("restock.status.requires_finite_stock",
                    "Set Stock to 0 or higher before enabling restock."));
            return;
        }
        boolean newlyInitializedMax = item.maxStock <= 0;
        // Max is at least 1 and never below current stock. Stock 5, max 0 gives 5; stock 0, max 0
        // gives 1.
        item.maxStock = Math.max(
                1,
                Math.max(item.stock, item.maxStock));
        if (item.restockIntervalTicks <= 0) {
            item.restockIntervalTicks = 24000;
        }
        // Amount is kept in [1, maxStock]. Amount 0 with max 5 gives 1; amount 9 with max 5 gives
        // 5.
        item.restockAmount = clamp(
                item.restockAmount <= 0 ? 1 : item.restockAmount,
                1,
                item.maxStock);
        item.restockEnabled = true;
        // The next restock time is reset to 0 on both enable and disable.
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

    private void openShopItemPicker() {
        syncFields();
        ShopItem item = selectedItem();
        if (item == null) return;
        // The count from the picker is not written back; only the item id and NBT change.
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

    private void openCurrencyPicker(String target) {
        syncFields();
        boolean itemTarget = "item".equals(target);
        ShopItem item = itemTarget ? selectedItem() : null;
        if (itemTarget && (item == null || editingSellItems())) return;
        // The system/plain choice is fixed when the picker opens, and the select callback applies
        // that captured value.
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
                // With no matching definition, only the mode, kind and id change; the icon and NBT
                // stay as they were.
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

    private void openCurrencyItemPicker(String target) {
        syncFields();
        ShopItem item = selectedItem();
        boolean itemTarget = "item".equals(target);
        // The item picker target needs a selected item, but unlike openCurrencyPicker it does not
        // check for sell items.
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

    private void cycleCurrencyId() {
        syncFields();
        markRootCurrencyExplicit();
        // An empty list triggers a load request, but this cycle still uses whatever definitions
        // are available now.
        if (currencyPickerEntries.isEmpty()) {
            jsonPipeline.requestLoad("currency_index", "");
        }
        List<CurrencyDefinition> definitions = currencyDefinitions();
        if (definitions.isEmpty()) {
            showStatus("No Dochi currency definitions found.");
            return;
        }
        // If the current id is not found, the cycle starts at the first definition. With 3
        // definitions and the current one at index 2, it wraps to index 0.
        int index = 0;
        for (int i = 0; i < definitions.size(); i++) {
            if (definitions.get(i).id().equals(currencyId)) {
                index = (i + 1) % definitions.size();
                break;
            }
        }
        CurrencyDefinition selected = definitions.get(index);
        // Cycling always switches to plain "currency" mode, even from currency_system.
        currencyMode = "currency";
        currencyId = selected.id();
        currency = sanitizeResource(selected.itemIcon());
        currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(selected.itemNbt());
        showStatus("NPC shop currency: " + currencyDisplayName(selected));
        init();
    }

    /**
     * Matches the id exactly, with no trimming, unlike editorCurrencyDefinitionById. Returns null
     * when nothing matches.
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
     * A null or blank id returns null without searching.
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
     * An exact non-blank NBT match wins at once. Otherwise the first item-backed definition with
     * blank NBT is returned. A definition whose NBT is set but different never matches, so a blank
     * target only finds blank-NBT definitions.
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
        // Does nothing unless a legacy root currency is being preserved.
        if (!preserveLegacyRootCurrency) return false;
        // A stored legacy id takes precedence; without one, the definition is looked up by the
        // current item and NBT.
        CurrencyDefinition definition = legacyRootCurrencyId.isBlank()
                ? editorCurrencyDefinitionByItem(currency, currencyItemNbt)
                : editorCurrencyDefinitionById(legacyRootCurrencyId);
        if (definition == null) return false;
        // The icon falls back to the current item, then to emerald, when the definition's icon is
        // blank.
        String presentedItem = sanitizeResource(
                firstNonBlank(definition.itemIcon(), currency, "minecraft:emerald"));
        String presentedNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        // && binds tighter than ||: this is "changed" when the mode is neither currency nor
        // currency_system, or when the id, item or NBT differs. A currency_system mode with equal
        // fields reports no change even though the mode is rewritten below.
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

    private boolean itemCurrencyUsesItem(ShopItem item) {
        // && binds tighter than ||: true for ITEM mode, or for LEGACY mode whose kind is ITEM.
        return item != null
                && (item.currencyMode == ShopCurrencySpec.Mode.ITEM
                || item.currencyMode == ShopCurrencySpec.Mode.LEGACY
                && item.currencyKind == ShopCurrencySpec.Kind.ITEM);
    }

    /**
     * True for CURRENCY or CURRENCY_SYSTEM mode, or for LEGACY mode whose kind is CURRENCY.
     */
    private boolean itemCurrencyUsesDefinition(ShopItem item) { return item != null && (item.currencyMode == ShopCurrencySpec.Mode.CURRENCY || item.currencyMode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || item.currencyMode == ShopCurrencySpec.Mode.LEGACY && item.currencyKind == ShopCurrencySpec.Kind.CURRENCY); }

    private String itemCurrencyModeLabel(ShopItem item) {
        // Currency-system and Numismatics labels take precedence over the item-trade label, even
        // when item costs are enabled.
        if (item != null && (item.currencyMode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || item.currencyMode == ShopCurrencySpec.Mode.NUMISMATICS))
            return shopEditorText("item_currency.mode." + item.currencyMode.wireName(), item.currencyMode.wireName());
        if (item != null && ShopBarterCosts.enabled(item.source)) return shopEditorText("barter.edit", "Item trade materials");
        // A missing item or null mode is labelled as inheriting the shop currency.
        ShopCurrencySpec.Mode shown = item == null || item.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : item.currencyMode;
        if (shown == ShopCurrencySpec.Mode.ITEM) return shopEditorText("item_currency.mode.item", "Override: Item");
        if (shown == ShopCurrencySpec.Mode.CURRENCY) return shopEditorText("item_currency.mode.currency", "Override: Currency");
        if (shown == ShopCurrencySpec.Mode.COBBLEDOLLARS) return shopEditorText("item_currency.mode.cobbledollars", "Override: CobbleDollars");
        if (shown == ShopCurrencySpec.Mode.LEGACY) return item != null && item.currencyKind == ShopCurrencySpec.Kind.CURRENCY
                ? shopEditorText("item_currency.mode.legacy_currency", "Legacy: Currency")
                : shopEditorText("item_currency.mode.legacy_item", "Legacy: Item");
        return shopEditorText("item_currency.mode.inherit", "Inherit Shop");
    }

}
